package client.framework.views;

import client.framework.models.AbstractGame;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * View for a session window. Lists the available sessions and allows the user
 * to join a session or refresh the list.
 */
public class SessionWindow extends Form implements CommandListener {

	private AbstractGame model;
	private Command select;
	private Command refresh;
	private Command exit;
	private ChoiceGroup choices;
	
	/**
	 * Started at the end of the constructor, once the commands that run() uses exist.
	 */
	private ConnectionTimer connectionTimer = new ConnectionTimer();
	
	private class ConnectionTimer extends Thread {
		private StringItem message = new StringItem("", "");
		// True from the start, so that a stopSearch that comes before run() begins is kept.
		private volatile boolean searching = true;
		
		public ConnectionTimer() {
		}
		
		public void run() {
			// do start up stuff
			int nofDots = 1;
			// Gives up ten seconds after start, checking every 500 ms.
			long stopTime = System.currentTimeMillis() + 10000; //timeout
			// deleteAll, append and the command methods act on the enclosing SessionWindow form.
			// Once the sessions are shown, they are left on the form.
			synchronized (this) {
				if (searching) {
					deleteAll();
					append(message);
					removeCommand(refresh);
				}
			}
			while(searching) {
				// Cycles 2, 3, 0, 1, so the label shows one to four dots.
				nofDots = (nofDots + 1) % 4;
				StringBuffer label = new StringBuffer("Connecting to server.");
				for(int i = 0; i < nofDots; ++i)
					label.append(".");
				message.setLabel(label.toString());
				try {
					Thread.sleep(500);
				} catch (InterruptedException exception) {
					// ignored
				}
				// Rechecks searching because stopSearch may have been called during the sleep; in
				// that case no failure text is shown.
				if(System.currentTimeMillis() >= stopTime && searching) {
					message.setLabel("Connection failed");
					message.setText("Connection to server could not be established. " +
							"Try refreshing the session list. " +
							"If this does not work, please restart the application " +
							"and check your server settings.");
					searching = false;
				}
			}
			// Refresh comes back whether the search timed out or was stopped.
			addCommand(refresh);
		}
		
		public synchronized void stopSearch() {
			searching = false;
		}
	}
	
	
	/**
	 * Creates a new session view window using a form containing a list of
	 * available sessions as content. These sessions are queried from the model.
	 * 
	 * @param model
	 *            the model representing the current game
	 */
	public SessionWindow(AbstractGame model) {
		super("Available sessions");
		this.model = model;
		
		select = new Command("Connect", Command.OK, 0);
		refresh = new Command("Refresh", "Refresh list", Command.SCREEN, 1);
		exit = new Command("Exit", "Exit", Command.EXIT, 2);
		// set command listener
		setCommandListener(this);
		// add commands to form; the connection timer adds refresh when it ends, so the commands
		// do not change while the window is first shown
		addCommand(exit);
		connectionTimer.start();
	}

	/**
	 * Notifies the user about all available sessions
	 */
	private void showSessions() {
		// The timer loop ends within about 500 ms and then re-adds refresh.
		connectionTimer.stopSearch();
		deleteAll();
		// Connect is only offered when at least one session exists, so choices is non-null
		// whenever select can fire.
		removeCommand(select);
		Vector sessions = model.getSessions();
		String[] sessionNames = new String[sessions.size()];
		for(int i = 0; i < sessionNames.length; i++)
			sessionNames[i] = sessions.elementAt(i).toString();

		if(sessionNames.length > 0) {
			choices = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, sessionNames, null);
			append(choices);
			addCommand(select);
		}
	}

	/**
	 * Called when the user selects a command.
	 * 
	 * @param command
	 *            the Command selected by the user
	 * @param displayable
	 *            the Displayable where the Command occurred
	 */
	public void commandAction(Command command, Displayable displayable) {
		if(command.equals(select)) {
			final int selectedSession = choices.getSelectedIndex();
			// The index matches the order of model.getSessions(), which is the display order.
			model.fireSessionSelected(selectedSession);
		} else if(command.equals(refresh)) {
			// Connect comes back with the new list.
			removeCommand(select);
			// Each refresh starts a new timer thread, since a Thread cannot be restarted.
			connectionTimer = new ConnectionTimer();
			connectionTimer.start();
			deleteAll();
			model.refreshSessionList();
		} else if(command.equals(exit))
			model.quit();
	}

	/**
	 * Notify the view windows that the model's session list has changed. The
	 * user view lists all active sessions after the announcement server
	 * responded.
	 */
	public void fireSessionsUpdated() {
		showSessions();
	}

}
