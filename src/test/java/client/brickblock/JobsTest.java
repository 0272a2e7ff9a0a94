/*
 * Runs each user job of the BrickBlock client end to end: every test gets a fresh TestDevice,
 * which starts the MIDlet headless and plays the server over loopback. A test drives the client
 * through its forms, commands and keys, feeds it server messages with send, and waits for the
 * client's replies with expect or for its state with until. Server messages are written here in
 * the client's wire format, "ACT:values" or "ACT:sender@values", with ';' between records and ','
 * between values. The helpers field and rgb read a form item's text and pack a colour for
 * comparison with drawn output.
 */
package client.brickblock;

import static client.brickblock.TestDevice.command;
import static client.brickblock.TestDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import client.brickblock.fwimpl.BBBoard;
import client.framework.models.AbstractPlayer;
import client.framework.network.ClientSocketCommunicator;
import client.framework.views.LobbyView;
import client.framework.views.SessionWindow;
import client.framework.views.SettingsWindow;
import client.framework.views.StartupWindow;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of BrickBlock, as a user runs it on the device.
 */
public class JobsTest {

	/**
	 * Replaced before every test, so one test's sockets and MIDlet never reach the next.
	 */
	private TestDevice device;

	/**
	 * Returns only once the startup form is shown, so every test starts on StartupWindow.
	 */
	@Before
	public void start() throws Exception {
		device = new TestDevice();
	}

	@After
	public void stop() throws Exception {
		// Quits the MIDlet if it is still current and closes whichever server socket the test
		// opened.
		device.close();
	}

	private AbstractPlayer self() {
		return device.game.getSelf();
	}

	/**
	 * Gives the selected entry of a ChoiceGroup and the text of anything else; an item that is
	 * neither a ChoiceGroup nor a TextField makes the cast throw ClassCastException.
	 */
	static String field(Form form, int index) {
		if (form.get(index) instanceof ChoiceGroup)
			return ((ChoiceGroup) form.get(index)).getString(((ChoiceGroup) form.get(index)).getSelectedIndex());
		return ((TextField) form.get(index)).getString();
	}

	/**
	 * Packs three components into 0xRRGGBB, e.g. {255, 0, 0} gives 0xff0000; each component must
	 * lie in 0..255 or it spills into its neighbour.
	 */
	static int rgb(int[] color) {
		return (color[0] << 16) + (color[1] << 8) + color[2];
	}

	@Test
	public void j1StartShowsTheFormWithDefaults() {
		Form form = (Form) device.game.getView();
		// Labels and default values are paired by index with the form's items, so reordering the
		// form's items breaks this check.
		String[] labels = { "Name:", "Server:", "Port:", "Transfer Protocol:", "Packet Size:" };
		String[] values = { "Player", "", "15000", "UDP", "128" };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], form.get(i).getLabel());
			assertEquals(values[i], field(form, i));
		}
	}

	@Test
	public void j2ConnectStoresTheValuesAndGivesUpWhenNoServerAnswers() throws Exception {
		final Form start = (Form) device.game.getView();
		// With an empty packet size, the connect call below casts the current view to
		// StartupWindow, so the test passes only if Connect leaves the client on the startup form.
		device.onDevice(() -> ((TextField) start.get(4)).setString(""));
		device.press(start, "Connect");
		device.onDevice(() -> ((TextField) start.get(4)).setString("128"));
		// Over UDP the test server never answers PLR with a session list, so the session window
		// shows "Connecting to server." and later "Connection failed" with a Refresh command.
		device.connect("Ann", false);
		assertTrue(device.expect("PLR:").startsWith("PLR:Ann,"));
		device.view(SessionWindow.class);
		final Form sessions = (Form) device.game.getView();
		until("Connecting", () -> sessions.size() == 1
				&& sessions.get(0).getLabel().startsWith("Connecting to server."));
		until("Connection failed", () -> sessions.size() == 1
				&& "Connection failed".equals(sessions.get(0).getLabel())
				&& command(sessions, "Refresh") != null);

		// Restarting the MIDlet brings back the startup form, which must now show the name, server
		// and protocol from the last connect rather than the defaults.
		device.onDevice(() -> MIDletBridge.getMIDletAccess(device.game).startApp());
		device.view(StartupWindow.class);
		Form form = (Form) device.game.getView();
		assertEquals("Ann", field(form, 0));
		assertEquals("127.0.0.1", field(form, 1));
		assertEquals("UDP", field(form, 3));

		// Binding port 0 picks a free port; closing it at once leaves a loopback port with nothing
		// listening, so the TCP connect (choice 1) is refused.
		final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		device.onDevice(() -> {
			((TextField) form.get(2)).setString(Integer.toString(closed.getLocalPort()));
			((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		});
		device.press(form, "Connect");
		// Passes once no thread is running code at the top of its stack in
		// ClientSocketCommunicator or a class named with it as prefix, such as its nested classes,
		// i.e. the failed connection left no communicator thread behind.
		until("the communicator's threads to end", () -> {
			for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
				if (trace.length > 0 && trace[0].getClassName().startsWith(ClientSocketCommunicator.class.getName()))
					return false;
			return true;
		});
	}

	@Test
	public void j3SessionListAndRefresh() throws Exception {
		device.connect("Ann", true);
		device.expect("PLR:");
		device.view(SessionWindow.class);
		final Form sessions = (Form) device.game.getView();
		// Each record is id,name,players,max; the list shows "name (players/max)", e.g.
		// "1,Full,4,4" becomes "Full (4/4)", and always ends with "New session".
		device.send("SSL:0,Room1,1,4;1,Full,4,4");
		until("the sessions", () -> sessions.size() == 1 && sessions.get(0) instanceof ChoiceGroup);
		ChoiceGroup list = (ChoiceGroup) sessions.get(0);
		assertEquals(3, list.size());
		assertEquals("Room1 (1/4)", list.getString(0));
		assertEquals("Full (4/4)", list.getString(1));
		assertEquals("New session", list.getString(2));

		// Refresh appears only after the list has been built, and press fails on a missing
		// command, so it is awaited first.
		until("Refresh", () -> command(sessions, "Refresh") != null);
		device.press(sessions, "Refresh");
		device.expect("PLR:Ann,");
		// An empty list leaves "New session" as the only entry.
		device.send("SSL:");
		until("an empty list", () -> sessions.size() == 1 && sessions.get(0) instanceof ChoiceGroup
				&& ((ChoiceGroup) sessions.get(0)).size() == 1);
		assertEquals("New session", ((ChoiceGroup) sessions.get(0)).getString(0));
	}

	@Test
	public void j4JoinSkipsAFullSession() throws Exception {
		device.connect("Ann", false);
		device.expect("PLR:");
		device.send("SSL:4,Full,4,4;5,Room1,3,4");
		device.view(SessionWindow.class);
		final Form sessions = (Form) device.game.getView();
		until("the sessions", () -> sessions.size() == 1 && sessions.get(0) instanceof ChoiceGroup);
		// The first entry is full, so this Connect must keep the session window and send nothing.
		device.press(sessions, "Connect");
		assertTrue(device.game.getView() instanceof SessionWindow);
		device.onDevice(() -> ((ChoiceGroup) sessions.get(0)).setSelectedIndex(1, true));
		device.press(sessions, "Connect");
		// expect("") returns the very next message after PLR, so getting SES:5 here also shows
		// that the first Connect sent nothing.
		assertEquals("SES:5", device.expect(""));
		device.view(LobbyView.class);
	}

	@Test
	public void j5LobbyShowsPlayersAndTeams() throws Exception {
		device.lobby(false, true);
		// Sets Bob's score to 3 and his position to 30,30, then marks him ready.
		device.send("SCR:7@3,30,30");
		device.send("RDY:7@true");
		until("Bob's score and ready flag", () -> device.player("7").getScore().intValue() == 3
				&& device.player("7").isReady());
		TestDevice.Screen screen = new TestDevice.Screen();
		((LobbyView) device.game.getView()).paint(screen);
		// Ann's text is drawn in the inverse of her colour; Bob's expected 0xff7fff is likewise
		// 0xffffff - 0x008000, the colour 0,128,0 given in BOB.
		String ann = Integer.toHexString(0xffffff - rgb(self().getColor()));
		// toHexString drops leading zeros, so cyan 0x00ffff appears as "ffff" and green 0x00ff00
		// as "ff00"; Bob, who is ready, is the only dot in 0xff00, and each team line shows its
		// summed score in brackets.
		assertEquals("ff0000 dot\nffff Team #1\nffff [0]\n"
				+ "ff0000 dot\n" + ann + " Ann (Me)\n" + ann + " [0]\n"
				+ "ff0000 dot\nffff00 Team #2\nffff00 [3]\n"
				+ "ff00 dot\nff7fff Bob\nff7fff [3]\n", screen.text.toString());

		device.send("DIS:7@");
		until("Bob gone", () -> device.player("7") == null);
	}

	@Test
	public void j6ReadyToggles() throws Exception {
		device.lobby(false, false);
		// Each Ready press flips the own flag and sends it; pressing twice must return to false.
		device.press(device.game.getView(), "Ready");
		assertEquals("RDY:true", device.expect("RDY:"));
		assertTrue(self().isReady());
		device.press(device.game.getView(), "Ready");
		assertEquals("RDY:false", device.expect("RDY:"));
		assertFalse(self().isReady());
	}

	@Test
	public void j7SettingsSendsWhatChangedAndTakesOverTheServers() throws Exception {
		device.lobby(false, false);
		// Once the lobby has Rounds, the settings window is built from all three keys.
		device.send("STL:Time,60;Rounds,3;Name,Room1");
		until("the rounds", () -> device.game.getSettings().containsKey("Rounds"));
		device.press(device.game.getView(), "Change settings");
		device.view(SettingsWindow.class);
		final SettingsWindow settings = (SettingsWindow) device.game.getView();
		assertEquals("Settings Editor", settings.getTitle());
		// Time is changed and Rounds emptied; Name is left as it was.
		device.onDevice(() -> {
			for (int i = 0; i < settings.size(); i++)
				if ("Time".equals(settings.get(i).getLabel()))
					((TextField) settings.get(i)).setString("90");
				else if ("Rounds".equals(settings.get(i).getLabel()))
					((TextField) settings.get(i)).setString("");
		});
		device.press(settings, "OK");
		device.view(LobbyView.class);
		assertEquals("SET:Time,90", device.expect("SET:"));
		device.press(device.game.getView(), "Ready");
		// The message after SET:Time,90 is the Ready reply, so neither the emptied Rounds nor the
		// unchanged Name produced a SET.
		assertEquals("RDY:true", device.expect(""));

		// A SET from the server replaces that key in the client's settings table.
		device.send("SET:Name,Hall");
		until("the new name", () -> "Hall".equals(device.game.getSettings().get("Name")));
	}

	@Test
	public void j8StartGameNeedsEveryoneReady() throws Exception {
		device.lobby(false, true);
		// Ann is not ready yet, so Start game must give the "Unable to start game." alert instead
		// of sending STA.
		device.press(device.game.getView(), "Start game");
		device.view(Alert.class);
		assertEquals("Unable to start game.", device.game.getView().getTitle());
		device.start();
		// STA carries width, height, x and y: a 176x220 board with Ann at 20,30.
		assertEquals(20, self().getPosition()[0]);
		assertEquals(30, self().getPosition()[1]);
		assertEquals(176, device.game.getGameBoard().getSize()[0]);
		assertEquals(220, device.game.getGameBoard().getSize()[1]);
		Image image = Image.createImage(10, 10);
		Graphics graphics = image.getGraphics();
		// Shifting the origin by -20,-30 draws the sprite at 20,30 into the 10x10 image's 0,0; the
		// pixel at 1,1 is read and the alpha byte masked off before comparing with red.
		graphics.translate(-20, -30);
		self().getSprite().paint(graphics);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);

		// A finished game followed by new settings and a new STA must start the board again.
		device.send("GAM:Time is up");
		device.send("STL:Time,60");
		device.send("STA:176,220,20,30");
		// The reply to ARQ:8 is awaited before isRunning is checked, so the messages sent ahead of
		// it have had time to take effect.
		device.send("ARQ:8");
		device.expect("ARQ:8");
		assertTrue(device.game.getGameBoard().isRunning());
	}

	@Test
	public void j9MoveSendsPositionsAndOthersFollowTheirs() throws Exception {
		device.lobby(false, false);
		device.start();
		device.key(Canvas.DOWN, true);
		// Down is held until Ann is at least 15 pixels below her start at 30.
		until("moving", () -> self().getPosition()[1] >= 45);
		device.key(Canvas.DOWN, false);
		device.stopped();
		String moved = device.expect("POS:20,");
		// "POS:20," has seven characters, so substring(7) is the reported y, which must lie below
		// the start at 30.
		assertTrue(moved, Integer.parseInt(moved.substring(7)) > 30);

		// The two reports move Bob from 40 to 42; Bob must then be seen past 45, beyond the last
		// reported x.
		device.send("POS:7,40,80");
		device.send("POS:7,42,80");
		until("Bob moving on", () -> device.player("7").getPosition()[0] > 45);

		// Going to the lobby mid-game must offer Return to game, which shows the board again.
		device.press(device.game.getView(), "Lobby");
		device.view(LobbyView.class);
		device.press(device.game.getView(), "Return to game");
		device.view(BBBoard.class);
	}

	@Test
	public void j10PushMovesTheOtherAndAPushMovesSelf() throws Exception {
		device.lobby(false, false);
		device.start();
		// Ann at 20 and Bob at 30 with size 10 touch, so moving right must push Bob: FRC with his
		// id and a step of 1,0.
		device.key(Canvas.RIGHT, true);
		assertEquals("FRC:7,1,0", device.expect("FRC:"));
		device.key(Canvas.RIGHT, false);
		device.stopped();
		int bobX = device.player("7").getPosition()[0];
		// After the push Bob stands right against Ann, ten pixels to her right.
		assertEquals(self().getPosition()[0] + 10, bobX);
		device.send("FRC:7,1,0");
		// The server's echo of Ann's push must not move Bob a second time, while a push naming the
		// own id moves Ann from y 30 to 80.
		device.send("FRC:99,0,50");
		until("own player pushed", () -> self().getPosition()[1] == 80);
		assertEquals(bobX, device.player("7").getPosition()[0]);
	}

	@Test
	public void j11PowerupGivesItsEffectAndTakesItBack() throws Exception {
		device.lobby(false, false);
		device.start();
		// The powerup lies just below Ann, so holding Down makes her touch it and report it by
		// type and position.
		device.send("PUA:SPD,20,45,1");
		until("the powerup", () -> device.game.getGameBoard().findPowerup("SPD", 20, 45) != null);
		device.key(Canvas.DOWN, true);
		assertEquals("PUR:SPD,20,45", device.expect("PUR:"));
		device.key(Canvas.DOWN, false);
		// The server's grant raises the speed from 1 by the increment 1 and removes the powerup;
		// PIN ends it and restores 1.
		device.send("PUR:99@SPD,20,45");
		until("the speed", () -> self().getSpeed() == 2);
		assertNull(device.game.getGameBoard().findPowerup("SPD", 20, 45));
		device.send("PIN:99@SPD,20,45");
		until("the speed back", () -> self().getSpeed() == 1);
		// A second PIN and an unknown powerup type are sent, followed by ARQ:6; its answer shows
		// the client still handles messages after them.
		device.send("PIN:99@SPD,20,45");
		device.send("PUA:BAD,60,60,1");
		device.send("ARQ:6");
		assertEquals("ARQ:6", device.expect("ARQ:"));
	}

	@Test
	public void j12TrapCostsAPointAndSendsThePlayerBack() throws Exception {
		device.lobby(false, false);
		device.start();
		// The trap lies just below Ann; walking into it must make the client report a score
		// change.
		device.send("TRA:20,45");
		device.key(Canvas.DOWN, true);
		device.expect("SCR:");
		device.key(Canvas.DOWN, false);
		device.stopped();
		// The server's reply sets the score to -1 and puts Ann back at her start 20,30.
		device.send("SCR:99@-1,20,30");
		until("own player back", () -> self().getPosition()[1] == 30);
		assertEquals(-1, self().getScore().intValue());
	}

	@Test
	public void j13GameOverReturnsToTheLobby() throws Exception {
		device.lobby(false, false);
		device.start();
		// The powerup placed before the game ends must be gone from the board afterwards.
		device.send("PUA:SIZ,100,100,4");
		device.send("GAM:Time is up");
		device.view(Alert.class);
		Alert alert = (Alert) device.game.getView();
		assertEquals("Game Over", alert.getTitle());
		// The alert shows the text that follows GAM.
		assertEquals("Time is up", alert.getString());
		device.view(LobbyView.class);
		LobbyView lobby = (LobbyView) device.game.getView();
		assertNotNull(command(lobby, "Ready"));
		assertNotNull(command(lobby, "Start game"));
		assertNotNull(command(lobby, "Change settings"));
		assertNull(command(lobby, "Return to game"));
		assertFalse(device.game.getGameBoard().isRunning());
		assertNull(device.game.getGameBoard().findPowerup("SIZ", 100, 100));
	}

	@Test
	public void j14KeepAliveIsAnswered() throws Exception {
		device.lobby(false, false);
		device.send("ARQ:5");
		assertEquals("ARQ:5", device.expect("ARQ:"));
		// A message of digits only must be sent back unchanged; GameServer sends such a timestamp
		// after the session list and times the reply.
		device.send("1797508441344");
		device.expect("1797508441344");
	}

	@Test
	public void j15DisconnectsRemoveOthersAndCloseOnSelf() throws Exception {
		device.lobby(false, false);
		device.start();
		device.send("DIS:7@");
		until("Bob gone", () -> device.player("7") == null);
		// A DIS for the own id must make the client answer "DIS:" and close the MIDlet.
		device.send("DIS:99@");
		assertEquals("DIS:", device.expect("DIS:"));
		until("the MIDlet closed", () -> MIDletBridge.getCurrentMIDlet() != device.game);
	}

	@Test
	public void j16ExitSendsDisconnectAndCloses() throws Exception {
		device.connect("Ann", true);
		device.expect("PLR:");
		device.view(SessionWindow.class);
		device.press(device.game.getView(), "Exit");
		assertEquals("DIS:", device.expect("DIS:"));
		// Exit must send DIS: and then close the TCP connection, which the receive thread sees as
		// end of stream.
		until("the connection closed", () -> device.closedByClient);
		assertTrue(MIDletBridge.getCurrentMIDlet() != device.game);
	}
}
