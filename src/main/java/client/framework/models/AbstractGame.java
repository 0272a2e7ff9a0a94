/*
 * Base MIDlet of the client framework, holding the shared session state: players keyed by id,
 * settings, sessions and messages. startFramework must run before any traffic, because it builds
 * the views, registers the local player and connects the communicator. Incoming lines reach
 * notifyAboutMessageReceived, which parses them and dispatches on the action to fire* handlers
 * that update the state and refresh the lobby or game view. A START message calls loadGame, which
 * launches a position-sending thread and a 20 ms check loop, and GAME_OVER calls stopGame to end
 * both threads. Subclasses supply the game view, player objects, special settings and unknown
 * actions.
 */
package client.framework.models;

import client.brickblock.fwimpl.BBPlayer;
import client.framework.Utils;
import client.framework.network.ClientSocketCommunicator;
import client.framework.network.Communicator;
import client.framework.network.parser.Action;
import client.framework.network.parser.ActionTriplet;
import client.framework.network.parser.MessageParser;
import client.framework.network.parser.StringParser;
import client.framework.views.GameView;
import client.framework.views.LobbyView;
import client.framework.views.SessionWindow;
import client.framework.views.SettingsWindow;
import client.framework.views.StartupWindow;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * AbstractGame is hart of the whole framework. It's a subclass of the main-midlet of the application.
 * It contains all information of the game and interacts with all components of the application-framework.
 *
 */
public abstract class AbstractGame extends MIDlet {
    /** Frames per second */
    private static final int GAME_FPS = 50;

    public static final boolean MOVEMENT_PREDICTION = true;

    public static final String SEP_ACTION = ":";

    /**
     * RGB triples indexed by team number; the row count fixes how many teams createTeamList and
     * checkTeams support.
     */
    public static final int[][] TEAMCOLORS = {
		{ 0xff, 0, 0 }, /* red */
		{ 0, 0, 0xff }, /* blue */
    };

    /**
     * Settings key whose Boolean value switches team mode on; isTeamsEnabled reads it.
     */
    private static final String TEAMS_ON = "Teams enabled";

    protected MessageParser parser;

    /**
     * Interval in which the own position is sent to the server (ms).
     */
    private final int sendInterval = 100;
    /** Current Communicator to send data */
    protected Communicator communicator;
    /** Reference to the player itself */
    protected AbstractPlayer self;

    /** Player on the server */
    private Hashtable players;
    /** Settings of the server */
    private Hashtable settings;
    /** Messages on the server */
    private Vector messages;
    /** Lobby View */
    protected LobbyView lobby;
    /** Game View */
    protected GameView game;
    /** Running thread when the game is running */
    private LocalThread localThread;
    /** Position Thread */
    private PositionThread positionThread;
    /** Session List which is send by the server */
    private Vector sessions;
    /** Session Window */
    private SessionWindow sessionWindow;
    /** Time of death */
    private long timeOfDeath;

    /**
     * The order of these steps matters. The tables and the lobby must exist before addPlayer,
     * because it fires a lobby refresh, and the game view must exist because addPlayer queries it
     * and self reads its size. The parser is created before connect, so incoming messages can be
     * parsed.
     */
    public void startFramework(final String playerName,
            final String[] serverString, final int linesPerPacket) {
		players = new Hashtable();
		messages = new Vector();
		sessions = new Vector();
		settings = new Hashtable();

		lobby = new LobbyView(this);
		game = createGameView();

        sessionWindow = new SessionWindow(this);
		setView(sessionWindow);

		// The local player starts with id "-1" until the server supplies details.
		self = newPlayer("-1", playerName);
		addPlayer(self);
		self.setScreenResolution(new int[] { game.getWidth(), game.getHeight() });

        parser = new StringParser();

		communicator = new ClientSocketCommunicator(this, linesPerPacket);
		communicator.connect(serverString);

		timeOfDeath = 0l;
	}

	/**
	 * Creates the view in which the game is played.
	 *
	 * @return the game view.
	 */
	protected abstract GameView createGameView();

	public MessageParser getParser() {
		return parser;
	}

	/**
	 * Return a hashtable which contains all players for the current game.
	 *
	 * @return a hashtable which contains all player for the current item.
	 */
	public Hashtable getPlayerlist() {
		return players;
	}

	/**
	 * Return reference to the hashtable containing all available settings.
	 *
	 * @return reference to the hashtable containing all available settings.
	 */
	public Hashtable getSettings() {
		return settings;
	}

	/**
	 * Add a setting to the internal data structure.
	 *
	 * @param name
	 *            object which containsa setting
	 * @param value
	 *            Integer or Boolean which contains a settings
	 */
	public void addSetting(final String name, final Object value) {
        settings.put(name, value);
    }

	public AbstractPlayer getSelf() {
		return self;
	}

	/**
	 * Stored under its id, so a second player with the same id replaces the first. The game view
	 * is told about the new player only while a game is running.
	 */
	public void addPlayer(final AbstractPlayer player) {
		players.put(player.getId(), player);

        firePlayerListChanged();
        if (game.isRunning()) {
            game.notifyAboutPlayerAdded(player);
        }
	}

	public void removePlayer(final AbstractPlayer player) {
		players.remove(player.getId());

        if (game != null) {
            game.removePlayer(player);
        }
		firePlayerListChanged();
	}

	public int getNumberOfPlayers() {
		return players.size();
	}

	/**
	 * The duration is given in seconds and converted to milliseconds for the alert timeout; once
	 * the alert closes, nextScreen is shown.
	 */
	public void showAlert(final String title, final String message,
			final int duration_secs, final Displayable nextScreen) {
		Alert alert = new Alert(title, message, null, AlertType.ERROR);
		alert.setTimeout(duration_secs * 1000);
		Display.getDisplay(this).setCurrent(alert, nextScreen);
	}

	public void setView(final Displayable view) {
		Display.getDisplay(this).setCurrent(view);
	}

	public Displayable getView() {
		return Display.getDisplay(this).getCurrent();
	}

	/**
	 * With append false the list is cleared first, so it then holds only the new message.
	 */
	public void fireMessagesChanged(final String message, final boolean append) {
        if (!append) {
            messages.removeAllElements();
        }

		messages.addElement(message);
	}

	/**
	 * The local flag is toggled and the lobby is redrawn before the server is told, and the new
	 * state is sent as the text "true" or "false".
	 */
	public void fireReadySelected() {
        self.setReady(!self.isReady());
        firePlayerListChanged();
		String ready = self.isReady() ? "true" : "false";
		Object message = parser.createMessage(Action.READY,
				new Object[][] { { ready } });
		communicator.sendMessage(message, true);
	}

	public void fireChangeSettingsSelected() {
		SettingsWindow settings = new SettingsWindow(this);
		setView(settings);
	}

	/**
	 * Only names that already exist in the settings and whose value differs are stored and sent to
	 * the server; unknown names are ignored. The lobby is shown afterwards in every case.
	 */
	public void fireSettingsUpdated(final Hashtable settings) {
		Enumeration names = settings.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object value = settings.get(name);
            if (fireSettingChanged(name, value)) {
                sendSetting(name, value);
            }
		}
		viewLobby();
	}

	public void viewLobby() {
		setView(lobby);
	}

	public void flashAndVibrate() {
		Display.getDisplay(this).vibrate(50);
		Display.getDisplay(this).flashBacklight(100);
	}

	/**
	 * Counts at most one hit per 2 seconds: a hit at t=10000 sends a score message and blocks
	 * further hits until 12000, so a hit at 11500 is ignored and one at 12001 is counted.
	 */
	public void fireHitTrap() {
		long currentTime = System.currentTimeMillis();
		if (System.currentTimeMillis() > timeOfDeath) {
            sendScore();
            firePlayerListChanged();
			timeOfDeath = currentTime + 2000;
		}
	}

	public void firePlayerReady(final AbstractPlayer player, final String ready) {
		player.setReady("true".equals(ready));
		firePlayerListChanged();
	}

	/**
	 * Checks every player in the table, self included; only when all are ready is a START request
	 * sent, otherwise a 3-second alert returns to the lobby.
	 */
	public void startGame() {
		boolean allReady = true;

		Enumeration ids = players.keys();
		while (ids.hasMoreElements()) {
			AbstractPlayer player = getPlayer(ids.nextElement());
			if (!player.isReady()) {
                allReady = false;
            }
		}

		if (allReady) {
			Object message = parser.createMessage(Action.START, null);
			communicator.sendMessage(message, true);
		} else {
            showAlert("Unable to start game.",
                    "Not all players are ready to start.", 3, lobby);
        }
	}

	/**
	 * data holds width, height, own x and own y, in that order. Scores are reset first, so the new
	 * game starts from zero.
	 */
	public void loadGame(final String[] data) {
		resetScores();
		int[] resolution = { Integer.parseInt(data[0]),
				Integer.parseInt(data[1]) };
		getSelf().setPosition(Integer.parseInt(data[2]),
				Integer.parseInt(data[3]));
		// Team colours are applied before the view starts, so the first frame already uses them.
		handleSettings(true);

		game.startGame(resolution);
		lobby.setGameStarted(true);
		setView(game);

		// New thread objects are created for every game, because stopGame only clears their
		// running flags.
		localThread = new LocalThread();
		positionThread = new PositionThread();
		new Thread(positionThread).start();
		new Thread(localThread).start();
	}

	public void fireSelfMoved(final int[] position) {
		self.move(position[0], position[1]);
        game.fireBoardChanged();
	}

	/**
	 * Entry point for each line from the server. A parse IOException is only printed, so that
	 * message is dropped.
	 */
	public void notifyAboutMessageReceived(final String message) {
		try {
            // Lines beginning with a digit are not parsed; they are sent straight back with "|"
            // appended.
            if (Character.isDigit(message.charAt(0))) {
            	communicator.sendMessage(Utils.buildString(new Object[]{message, "|"}), false);
            }
            else {
                ActionTriplet received = parser.parseMessage(message);

                String action = received.getAction();
                String senderId = received.getSender();
                String[][] values = received.getValues();

                AbstractPlayer sender = null;
                // getPlayer maps an unknown id to self, so sender equals self either for the local
                // id or for an id not yet known. A null sender id leaves sender null.
                if (senderId != null) {
                    sender = getPlayer(senderId);
                }

                if (Action.SESSION_LIST.equals(action)) {
                    fireSessionListReceived(values);
                } else if (Action.SETTINGS_LIST.equals(action)) {
                    fireSettingsListReceived(values);
                } else if (Action.PLAYER.equals(action)) {
                    // A PLAYER message whose sender resolves to self gets a new BBPlayer under
                    // that id, which is added before its attributes are applied.
                    if (sender == getSelf()) {
                        sender = new BBPlayer(senderId);
                        addPlayer(sender);
                    }
                    firePlayerInfoReceived(sender, values[0]);
                } else if (Action.TEAM.equals(action)) {
                    fireTeamAssigned(values[0][0]);
                } else if (Action.SCORE.equals(action)) {
                    fireScoreReceived(sender, values[0]);
                } else if (Action.READY.equals(action)) {
                    firePlayerReady(sender, values[0][0]);
                } else if (Action.START.equals(action)) {
                    loadGame(values[0]);
                } else if (Action.SETTING_CHANGED.equals(action)) {
                    fireSettingReceived(values[0]);
                } else if (Action.POSITION.equals(action)) {
                    if (game != null) {
                        firePositionsReceived(values);
                    }
                } else if (Action.GAME_OVER.equals(action)) {
                    stopGame(values[0][0]);
                } else if (Action.DISCONNECT.equals(action)) {
                    fireDisconnectionReceived(sender);
                } else if (Action.ALIVE_REQUEST.equals(action)) {
                    fireAliveRequestReceived(values[0][0]);
                } else {
                    notifyAboutSpecialActionReceived(sender, action, values);
                }
            }
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}


	/**
	 * Answers a keep-alive by sending the same request id back.
	 */
	private void fireAliveRequestReceived(String requestId) {
        Object message = parser.createMessage(Action.ALIVE_REQUEST, new Object[][] { {requestId} });
        communicator.sendMessage(message, false);
    }

    /**
     * A disconnect that resolves to self, including one from an unknown id, closes the
     * application; any other player is just removed.
     */
    private void fireDisconnectionReceived(AbstractPlayer player) {
        if (player != getSelf()) {
            removePlayer(player);
        } else {
            this.showAlert("Connection Problem", "You were disconnected from the server. The application will close.", 3, lobby);
            quit();
        }
    }

    private void fireTeamAssigned(final String team) {
        getSelf().setTeam(Integer.parseInt(team));
    }

    /**
     * Rebuilds the list from scratch, one Session per row, and a null payload leaves only the
     * entry added below.
     */
    private void fireSessionListReceived(final String[][] values) {
		sessions.removeAllElements();

        if (values != null) {
            int nofSessions = values.length;
            for (int i = 0; i < nofSessions; i++) {
                sessions.addElement(new Session(values[i]));
            }
        }

        // The "New session" entry with id -1 is always placed last, after every session from the
        // server.
        sessions.addElement(new Session(-1, "New session", 0, 1));

		sessionWindow.fireSessionsUpdated();
	}

	/**
	 * Requires that loadGame has run, because it uses both thread objects; each loop ends after
	 * its current sleep.
	 */
	public void stopGame(final String reason) {
		game.stopGame();
		localThread.stop();
		positionThread.stop();
		lobby.setGameStarted(false);
		showAlert("Game Over", reason, 3, lobby);
	}

	public void firePlayerListChanged() {
		lobby.notifyAboutPlayerListChanged();
	}

    public abstract String getGameName();

	public abstract AbstractPlayer newPlayer(String id, String name);

    protected abstract boolean handleSpecialSettings(boolean firstTime);

    protected abstract void notifyAboutSpecialActionReceived(AbstractPlayer sender, String action, String values[][]);

    protected void startApp() throws MIDletStateChangeException {
        StartupWindow startupWindow = new StartupWindow(this);
        setView(startupWindow);
    }

    protected void pauseApp() {
        // Not necessary
    }

    /**
     * The disconnect notice and the close happen only once a communicator has been created by
     * startFramework.
     */
    protected void destroyApp(final boolean unconditional)
            throws MIDletStateChangeException {
        if (communicator != null) {
            Object message = parser.createMessage(Action.DISCONNECT, null);
            communicator.sendMessage(message, true);
            communicator.close();
        }

		notifyDestroyed();
	}

	/**
	 * Handles the settings handed to the framework via the STRAT message A
	 * special presetting can be implemented like teams in BB
	 *
	 * @return true if setting successfull, false if a setting hasn't be
	 *         correctly set
	 */
	private boolean handleSettings(final boolean firstTime) {
        // Team colours are applied only on the first call; every call returns the subclass check,
        // and a false result from the periodic check stops the game.
        if (firstTime) {
            checkTeams();
        }
		return handleSpecialSettings(firstTime);
	}

    /**
     * Returns true only when the name is already known and the new value differs by equals; in
     * that case the value is stored. A Hashtable cannot hold nulls, so oldValue is never null
     * here.
     */
    private boolean fireSettingChanged(final String name, final Object newValue) {
        if (settings.containsKey(name)) {
          Object oldValue = settings.get(name);

          if (!oldValue.equals(newValue)) {
              settings.put(name, newValue);
              return true;
          }
        }
        return false;
    }

    private void firePlayerMoved(AbstractPlayer player,
            final int posX, final int posY) {
        player.setPosition(posX, posY);
        game.fireBoardChanged();
	}

    private void resetScores() {
        Enumeration playerids = players.keys();
        while (playerids.hasMoreElements()) {
            getPlayer(playerids.nextElement()).setScore(0);
        }
    }

    /**
     * An unknown id resolves to self rather than null; several handlers rely on this by comparing
     * the result with getSelf().
     */
    protected AbstractPlayer getPlayer(final Object id) {
        AbstractPlayer player = (AbstractPlayer) players.get(id);
        return player != null ? player : getSelf();
    }

	public void sendPlayerInfo() {
		Object message = parser.createMessage(Action.PLAYER,
				new Object[][] { self.getAttributeValues() });
		communicator.sendMessage(message, true);
	}

	private void sendPosition() {
		Object[] values = { new Integer(self.getPosition()[0]),
				new Integer(self.getPosition()[1]), };
		Object message = parser.createMessage(Action.POSITION,
				new Object[][] { values });
		communicator.sendMessage(message, true);
	}

	private void sendScore() {
		Object message = parser.createMessage(Action.SCORE, null);
		communicator.sendMessage(message, true);
	}

	private void sendSetting(final String name, final Object value) {
		Object message = parser.createMessage(Action.SETTING_CHANGED,
				new Object[][] { { name, value } });
		communicator.sendMessage(message, true);
	}

    private void firePlayerInfoReceived(AbstractPlayer player, final String[] values) {
		player.setAttributeValues(values);
		firePlayerListChanged();
	}

    /**
     * Each row is id, x, y. Rows resolving to self are skipped, which covers both the local player
     * and any unknown id.
     */
    private void firePositionsReceived(final String[][] values) {
        AbstractPlayer player;
        int nofValues = values.length;

        for (int i = 0; i < nofValues; i++) {
            String[] data = values[i];

            player = getPlayer(data[0]);
            if (player != getSelf()) {
                firePlayerMoved(player, Integer.parseInt(data[1]), Integer.parseInt(data[2]));
            }
        }
    }

    /**
     * values holds the score, then x, then y.
     */
    private void fireScoreReceived(AbstractPlayer player,
            final String[] values) {
        player.setScore(Integer.parseInt(values[0]));
        firePlayerMoved(player, Integer.parseInt(values[1]),
                Integer.parseInt(values[2]));

        if (player != getSelf()) {
            firePlayerMoved(player, Integer.parseInt(values[1]), Integer
                    .parseInt(values[2]));
        }

        firePlayerListChanged();
    }

    /**
     * Replaces all settings with the server's list of name and value rows, converted by
     * getSettingObject.
     */
    private void fireSettingsListReceived(final String[][] values) {
        settings.clear();

        int nofSettings = values.length;
        for (int i = 0; i < nofSettings; i++) {
            settings.put(values[i][0], getSettingObject(values[i][1]));
        }
    }

	/**
	 * Converts a wire value: "true" or "false" become Booleans, and a leading digit makes an
	 * Integer, so "12" becomes 12. "-5" stays a String because '-' is not a digit, and "12a"
	 * throws NumberFormatException.
	 */
	private Object getSettingObject(final String value) {
		if ("true".equals(value)) {
			return Boolean.TRUE;
		} else if ("false".equals(value)) {
			return Boolean.FALSE;
		} else if (Character.isDigit(value.charAt(0))) {
			return Integer.valueOf(value);
		} else {
			return value;
		}
	}

    /**
     * Goes through fireSettingChanged, so a setting the client does not already hold is ignored.
     * Nothing is sent back to the server.
     */
    private void fireSettingReceived(final String[] values) {
        fireSettingChanged(values[0], getSettingObject(values[1]));
    }

	/*
	 * private classes
	 */

	/**
	 * Runnable Thread class responsible for sending the player position to all
	 * other player.
	 *
	 */
	private class PositionThread implements Runnable {
		/**
		 * sentStandingStill ensures that a player who stops moving is reported once, not on every
		 * tick; running is volatile so stop() from another thread is seen by the loop.
		 */
		private boolean sentStandingStill = false;
		private volatile boolean running = true;

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			int pos_x, pos_y;
			// Starts from the current position, so on the first tick nothing has moved and the
			// standstill branch sends one initial position.
			int[] lastPos = { self.getPosition()[0], self.getPosition()[1] };

			while (running) {
				try {
					pos_x = self.getPosition()[0];
					pos_y = self.getPosition()[1];

					if (pos_x != lastPos[0] || pos_y != lastPos[1]) {
						sentStandingStill = false;
						sendPosition();

						lastPos[0] = pos_x;
						lastPos[1] = pos_y;
					} else if (!sentStandingStill) {
						sentStandingStill = true;
						sendPosition();
					}

					Thread.sleep(sendInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Stops the thread
		 */
		public void stop() {
			running = false;
		}
	}

	/**
	 * Main thread which periodically checks the settings and lets the game
	 * view check the game state.
	 */
	private class LocalThread implements Runnable {

		private volatile boolean running = true;

		/**
		 * Every tick runs the per-tick settings check and then lets the game view update; a failed
		 * check ends the game with "Illegal setting".
		 */
		public void run() {
			while (running) {
				try {
					if (handleSettings(false)) {
                        game.check();
                    }
					else {
                        stopGame("Illegal setting");
                    }

					// 1000 / 50 gives a 20 ms pause per iteration.
					Thread.sleep(1000 / GAME_FPS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void stop() {
			running = false;
		}
	}

    /**
     * Joining adds one player, so 3 of 4 passes (4 <= 4) and 4 of 4 fails.
     */
    private boolean checkNofPlayers(Session selectedSession) {
        return selectedSession.getNofPlayers() + 1 <= selectedSession.getMaxPlayers();
    }

	/**
	 * Each player's team number indexes TEAMCOLORS directly; nothing happens while team mode is
	 * off.
	 */
	private void checkTeams() {
        if (isTeamsEnabled()) {
            Enumeration playerids = players.keys();
            while (playerids.hasMoreElements()) {
                AbstractPlayer player = getPlayer(playerids.nextElement());
                player.setTeamColor(TEAMCOLORS[player.getTeam()]);
            }
        }
    }

    /**
     * Runs the same shutdown path as the platform; a MIDletStateChangeException is ignored.
     */
    public void quit() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
    }

	public Vector getSessions() {
		return (sessions);
	}

	/**
	 * id is a position in the sessions Vector, not a session id; the chosen Session's own id is
	 * sent. A full session leaves the state unchanged and stays on the current view.
	 */
	public void fireSessionSelected(int id) {
        Session selectedSession = (Session) sessions.elementAt(id);

        if (checkNofPlayers(selectedSession)) {
            sessions.removeAllElements();
            sessions = null;

            Object message = parser.createMessage(Action.SESSION_SELECTED,
                    new Object[][] { { new Integer(selectedSession.getId()) } });
            communicator.sendMessage(message, true);

            setView(lobby);
        }
	}

	public void refreshSessionList() {
		sendPlayerInfo();
	}

    /**
     * A missing setting counts as off; the stored value must be a Boolean, as getSettingObject
     * produces for "true" and "false".
     */
    public boolean isTeamsEnabled() {
		Boolean enabled = (Boolean) settings.get(TEAMS_ON);
		return enabled != null && enabled.booleanValue();
	}

    public void fireReturnToGameSelected() {
        setView(game);
    }

}
