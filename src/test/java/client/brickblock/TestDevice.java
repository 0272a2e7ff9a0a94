/*
 * Hosts the BrickBlock MIDlet in MicroEmulator's headless device and acts as its server, so tests
 * can drive the client and read what it sends. connect opens a loopback TCP or UDP socket and
 * starts a receive thread that stores each '|'-ended client message in received; expect walks that
 * list from the cursor seen, while count and stopped read all of it. onDevice and press run user
 * actions on the emulator's event thread, and until polls a condition every 10 ms for up to 20 s.
 * connect must come before send, since send needs the socket and client address it sets up; lobby
 * and start chain the steps from the startup form to a running game.
 */
package client.brickblock;

import static org.junit.Assert.fail;

import client.brickblock.fwimpl.BrickBlock;
import client.framework.models.AbstractPlayer;
import client.framework.views.LobbyView;
import client.framework.views.SessionWindow;
import client.framework.views.StartupWindow;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs BrickBlock in MicroEmulator's headless device and plays the game server's side over a
 * loopback socket. The player "Bob" has the id 7; "99" is an id the client does not know, which
 * it takes for its own.
 */
public class TestDevice {

	/**
	 * Bob's player values; by GameServer's reading, fields 4 to 8 are score, team, ready, x and y,
	 * and 9 and 10 the board size, so Bob is at 30,30, right beside Ann's start at 20,30.
	 */
	public static final String BOB = "Bob,0,128,0,0,1,false,30,30,176,220";

	/**
	 * A condition polled by until; an exception from it ends the wait and reaches the test.
	 */
	public interface Check {
		boolean ok() throws Exception;
	}

	public interface Action {
		void run() throws Exception;
	}

	public final BrickBlock game;
	/**
	 * Every client message without its '|', appended by the receive thread while the test thread
	 * reads it; Vector's synchronized methods allow that.
	 */
	private final Vector received = new Vector();
	/**
	 * Index just past the message expect last returned; only expect moves it.
	 */
	private int seen;
	private ServerSocket tcpServer;
	/**
	 * Set by the receive thread and read by send on the test thread, hence volatile.
	 */
	private volatile Socket tcp;
	private DatagramSocket udp;
	/**
	 * Known only after the client's first datagram has arrived, so sending over UDP relies on the
	 * client having spoken first.
	 */
	private volatile SocketAddress peer;
	public volatile boolean closedByClient;

	public TestDevice() throws Exception {
		// Remembered so that the wait below does not take a MIDlet left over from an earlier test.
		final Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--appclassloader", "system", BrickBlock.class.getName() });
		until("the startup form", () -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet() instanceof BrickBlock
				&& ((BrickBlock) MIDletBridge.getCurrentMIDlet()).getView() instanceof StartupWindow);
		game = (BrickBlock) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Checks first and sleeps only when the condition is false, so a condition already met returns
	 * at once.
	 */
	public static void until(String what, Check check) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Does what the user does on the device's event thread, where the device itself does it. */
	public void onDevice(final Action action) throws Exception {
		// The lambda cannot assign a local variable, so the event thread's throwable is kept in
		// this array and rethrown below.
		final Throwable[] failure = { null };
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(game).callSerially(() -> {
			try {
				action.run();
			} catch (Throwable e) {
				failure[0] = e;
			}
			done.countDown();
		});
		// A hung event thread fails the test after 20 s instead of blocking it.
		until("the device", () -> done.getCount() == 0);
		// Errors such as JUnit's AssertionError keep their type, so a failed assertion inside the
		// action fails the test as an assertion.
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw (Exception) failure[0];
	}

	/** Opens the server's socket on loopback and connects to it from the startup form. */
	public void connect(final String name, final boolean overTcp) throws Exception {
		final int port;
		if (overTcp) {
			// Port 0 lets the system pick a free port, which is then typed into the form.
			tcpServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			port = tcpServer.getLocalPort();
		} else {
			udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			port = udp.getLocalPort();
		}
		// Started before Connect is pressed so the client's first message is collected.
		new Thread(this::receive).start();
		final StartupWindow form = (StartupWindow) game.getView();
		// Items are taken by index: name, server, port and protocol, where choice 0 is UDP and 1
		// is TCP.
		onDevice(() -> {
			((TextField) form.get(0)).setString(name);
			((TextField) form.get(1)).setString("127.0.0.1");
			((TextField) form.get(2)).setString(Integer.toString(port));
			((ChoiceGroup) form.get(3)).setSelectedIndex(overTcp ? 1 : 0, true);
		});
		press(form, "Connect");
	}

	private void receive() {
		try {
			if (udp != null) {
				// Only the text before a datagram's first '|' is kept.
				byte[] buffer = new byte[512];
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					udp.receive(packet);
					// Replies go to the address the latest datagram came from.
					peer = packet.getSocketAddress();
					String text = new String(packet.getData(), 0, packet.getLength());
					received.addElement(text.substring(0, text.indexOf('|')));
				}
			}
			// Reached only over TCP, since the UDP loop is left only by an exception; one
			// connection is accepted.
			tcp = tcpServer.accept();
			InputStream in = tcp.getInputStream();
			StringBuffer message = new StringBuffer();
			int c;
			while ((c = in.read()) >= 0) {
				if (c == '|') {
					received.addElement(message.toString());
					message = new StringBuffer();
				} else
					message.append((char) c);
			}
			// End of stream means the client closed its side of the connection.
			closedByClient = true;
		} catch (Exception e) {
			// the socket was closed
		}
	}

	/** Sends messages as the server does, each ended by '|'. */
	public void send(String message) throws Exception {
		byte[] bytes = (message + "|").getBytes();
		if (udp != null)
			udp.send(new DatagramPacket(bytes, bytes.length, peer));
		else {
			OutputStream out = tcp.getOutputStream();
			out.write(bytes);
			out.flush();
		}
	}

	/** Waits for the client's next message that starts with prefix; earlier ones are passed. */
	public String expect(final String prefix) throws Exception {
		// Search starts at seen and takes the first match, e.g. with received [PLR:Ann,..., SES:5]
		// and seen 0, expect("SES:") returns index 1 and sets seen to 2, so the PLR is passed over
		// for good.
		final int[] found = { -1 };
		until(prefix, () -> {
			for (int i = seen; i < received.size() && found[0] < 0; i++)
				if (((String) received.elementAt(i)).startsWith(prefix))
					found[0] = i;
			return found[0] >= 0;
		});
		seen = found[0] + 1;
		return (String) received.elementAt(found[0]);
	}

	/** How many of the client's messages start with prefix. */
	public int count(String prefix) {
		int count = 0;
		for (int i = 0; i < received.size(); i++)
			if (((String) received.elementAt(i)).startsWith(prefix))
				count++;
		return count;
	}

	/** Waits until the client has sent its own position twice where it now stands still. */
	public void stopped() throws Exception {
		until("the stop reported", () -> {
			String here = "POS:" + game.getSelf().getPosition()[0] + "," + game.getSelf().getPosition()[1];
			int found = 0;
			// Walks back from the newest position report: each one equal to the current position
			// adds one, and the first different one sets 3 to stop; e.g. "POS:20,44", "POS:20,45",
			// "POS:20,45" at 20,45 gives 2.
			for (int i = received.size() - 1; i >= 0 && found < 2; i--)
				if (((String) received.elementAt(i)).startsWith("POS:"))
					found = here.equals(received.elementAt(i)) ? found + 1 : 3;
			return found == 2;
		});
	}

	/**
	 * Reads the emulator Displayable's non-public getCommands by reflection and returns the first
	 * command with that label, or null.
	 */
	public static Command command(Displayable view, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector) commands.invoke(view);
		for (int i = 0; i < list.size(); i++)
			if (((Command) list.elementAt(i)).getLabel().equals(label))
				return (Command) list.elementAt(i);
		return null;
	}

	public void press(final Displayable view, final String label) throws Exception {
		// The command's action is called directly on the view, which must therefore be its own
		// CommandListener.
		onDevice(() -> {
			Command command = command(view, label);
			if (command == null)
				fail("no command " + label + " on " + view);
			((CommandListener) view).commandAction(command, view);
		});
	}

	public void view(final Class type) throws Exception {
		until(type.getName(), () -> type.isInstance(game.getView()));
	}

	/** Presses or releases a key of the game canvas, given by its game action. */
	public void key(int gameAction, boolean pressed) {
		GameCanvas board = game.getGameBoard();
		if (pressed)
			MIDletBridge.getGameCanvasKeyAccess(board).recordKeyPressed(board, gameAction);
		else
			MIDletBridge.getGameCanvasKeyAccess(board).recordKeyReleased(board, gameAction);
	}

	/**
	 * Null for an id the client does not hold.
	 */
	public AbstractPlayer player(String id) {
		return (AbstractPlayer) game.getPlayerlist().get(id);
	}

	/** Connects as Ann, lists one session, joins it and receives its settings, a team and Bob. */
	public void lobby(boolean overTcp, boolean teams) throws Exception {
		connect("Ann", overTcp);
		expect("PLR:");
		send("SSL:1,Room1,1,4");
		view(SessionWindow.class);
		// Connect exists only once the session list has arrived, and press fails on a missing
		// command.
		until("the session list", () -> command(game.getView(), "Connect") != null);
		press(game.getView(), "Connect");
		expect("SES:1");
		send("STL:Teams enabled," + teams + ";Time,60;Name,Room1");
		// Ann is placed on team 0; Bob, from BOB, is on team 1.
		send("TEA:0");
		send("PLR:7@" + BOB);
		until("Bob", () -> player("7") != null && player("7").getName().equals("Bob"));
	}

	/** From the lobby: both ready, Start game, and the server starts the game with Ann at 20,30. */
	public void start() throws Exception {
		view(LobbyView.class);
		press(game.getView(), "Ready");
		expect("RDY:true");
		// Bob must be ready too, or Start game gives an alert instead of sending STA.
		send("RDY:7@true");
		until("Bob ready", () -> player("7").isReady());
		press(game.getView(), "Start game");
		expect("STA:");
		// The values are board width, height and Ann's x and y; the game counts as started once
		// the board is shown, running and Ann's first position report has come.
		send("STA:176,220,20,30");
		until("the game", () -> game.getView() == game.getGameBoard() && game.getGameBoard().isRunning());
		expect("POS:20,30");
	}

	public void close() throws Exception {
		// A test may already have closed the MIDlet, as in the disconnect and exit jobs, so it is
		// quit only while still current.
		if (MIDletBridge.getCurrentMIDlet() == game)
			game.quit();
		if (udp != null)
			udp.close();
		if (tcpServer != null)
			tcpServer.close();
	}

	/** Graphics that keeps the text drawn, each line with the colour it was drawn in. */
	public static class Screen extends Graphics {
		public final StringBuffer text = new StringBuffer();
		private int color;

		public void setColor(int rgb) { color = rgb; }
		public int getColor() { return color; }
		public void setFont(Font font) { }
		public void drawString(String s, int x, int y, int anchor) {
			text.append(Integer.toHexString(color)).append(' ').append(s).append('\n');
		}
		public void fillArc(int x, int y, int w, int h, int start, int arc) {
			text.append(Integer.toHexString(color)).append(" dot\n");
		}
		public void drawArc(int x, int y, int w, int h, int start, int arc) { }
		public void fillRect(int x, int y, int w, int h) { }
		public void drawRect(int x, int y, int w, int h) { }
		public void drawImage(Image image, int x, int y, int anchor) { }
		public void drawRegion(Image image, int xs, int ys, int w, int h, int t, int x, int y, int a) { }
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return 1000; }
		public int getClipHeight() { return 1000; }
		public void setClip(int x, int y, int w, int h) { }
		public void clipRect(int x, int y, int w, int h) { }
	}
}
