/*
 * Checks the rules under the user jobs: the wire parser on its own, skipping of bad messages,
 * typed settings, lobby ordering, the board overlay, walls, pushes against strength, size
 * powerups, sprite layers and the trap interval. Most tests first build a lobby with Ann and Bob
 * over UDP without teams through the lobby helper, then drive the client as JobsTest does. The
 * device is made inside lobby, so the parser test runs without an emulator, and stop must check
 * for null.
 */
package client.brickblock;

import static client.brickblock.TestDevice.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import client.brickblock.fwimpl.BBPlayer;
import client.framework.models.AbstractPlayer;
import client.framework.network.parser.Action;
import client.framework.network.parser.ActionTriplet;
import client.framework.network.parser.StringParser;
import client.framework.views.GameView;
import client.framework.views.LobbyView;
import client.framework.views.SettingsWindow;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;

import org.junit.After;
import org.junit.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest {

	/**
	 * Stays null for tests that never call lobby.
	 */
	private TestDevice device;

	@After
	public void stop() throws Exception {
		if (device != null)
			device.close();
	}

	private void lobby() throws Exception {
		device = new TestDevice();
		device.lobby(false, false);
	}

	private AbstractPlayer self() {
		return device.game.getSelf();
	}

	@Test
	public void parserReadsAndWritesTheWireFormat() throws Exception {
		StringParser parser = new StringParser();
		// Records are split at ';' and values at ','; without '@' the sender is null.
		ActionTriplet triplet = parser.parseMessage("POS:7,1,2;8,3,4");
		assertEquals("POS", triplet.getAction());
		assertNull(triplet.getSender());
		assertArrayEquals(new String[][] { { "7", "1", "2" }, { "8", "3", "4" } }, triplet.getValues());

		triplet = parser.parseMessage("PUR:7@SPD,5,6");
		assertEquals("7", triplet.getSender());
		assertArrayEquals(new String[][] { { "SPD", "5", "6" } }, triplet.getValues());

		// Nothing after '@' or ':' gives null values, not an empty array.
		triplet = parser.parseMessage("DIS:7@");
		assertEquals("7", triplet.getSender());
		assertNull(triplet.getValues());
		assertNull(parser.parseMessage("STA:").getValues());

		try {
			parser.parseMessage("garbage");
			fail("a message without ':' was taken");
		} catch (IOException expected) {
		}

		// createMessage appends the '|' end mark and writes Integer and String values alike.
		assertEquals("STA:|", parser.createMessage(Action.START, null));
		assertEquals("POS:3,4;5|", parser.createMessage(Action.POSITION,
				new Object[][] { { new Integer(3), new Integer(4) }, { "5" } }));
	}

	@Test
	public void aMessageThatCannotBeParsedIsSkipped() throws Exception {
		lobby();
		// The unparsable message must be skipped without stopping the client, which still answers
		// the ARQ sent after it.
		device.send("garbage");
		device.send("ARQ:3");
		assertEquals("ARQ:3", device.expect("ARQ:"));
	}

	@Test
	public void settingsKeepTheirKindBothWays() throws Exception {
		lobby();
		Hashtable settings = device.game.getSettings();
		// STL delivers text, yet the table must hold a Boolean for Teams enabled, an Integer for
		// Time and a String for Name.
		assertEquals(Boolean.FALSE, settings.get("Teams enabled"));
		assertEquals(new Integer(60), settings.get("Time"));
		assertEquals("Room1", settings.get("Name"));

		// A SET for a key the session never listed must not be added.
		device.send("SET:Colour,red");
		device.send("SET:Time,5");
		until("the new time", () -> new Integer(5).equals(settings.get("Time")));
		assertFalse(settings.containsKey("Colour"));

		device.press(device.game.getView(), "Change settings");
		device.view(SettingsWindow.class);
		final SettingsWindow window = (SettingsWindow) device.game.getView();
		device.onDevice(() -> {
			for (int i = 0; i < window.size(); i++)
				if (window.get(i) instanceof ChoiceGroup)
					((ChoiceGroup) window.get(i)).setSelectedIndex(0, true);
				else if ("Name".equals(window.get(i).getLabel()))
					((TextField) window.get(i)).setString("Hall");
		});
		device.press(window, "OK");
		String first = device.expect("SET:");
		String second = device.expect("SET:");
		// The two SET messages may come in either order, so both joinings are accepted.
		assertTrue(first + second, (first + second).equals("SET:Name,HallSET:Teams enabled,true")
				|| (second + first).equals("SET:Name,HallSET:Teams enabled,true"));
		assertEquals(Boolean.TRUE, settings.get("Teams enabled"));
	}

	@Test
	public void lobbyOrdersPlayersByScoreThenName() throws Exception {
		lobby();
		// Cid's fifth value is his score, 0; Bob then gets 3.
		device.send("PLR:8@Cid,0,0,0,3,0,false,60,60,176,220");
		device.send("SCR:7@3,30,30");
		until("the scores", () -> device.player("8") != null && device.player("7").getScore().intValue() == 3);
		TestDevice.Screen screen = new TestDevice.Screen();
		((LobbyView) device.game.getView()).paint(screen);
		String text = screen.text.toString();
		// Bob with 3 must come first; Cid and Ann both have 0, and the expected order puts Cid
		// before Ann.
		assertTrue(text, text.indexOf(" Bob\n") < text.indexOf(" Cid\n")
				&& text.indexOf(" Cid\n") < text.indexOf(" Ann (Me)\n"));
	}

	/**
	 * Draws the board into a recording Screen on the device's event thread; an empty result means
	 * no text or dot was drawn.
	 */
	private String board() throws Exception {
		final TestDevice.Screen screen = new TestDevice.Screen();
		device.onDevice(() -> device.game.getGameBoard().drawBoard(screen));
		return screen.text.toString();
	}

	@Test
	public void fireHeldShowsThePlayerListOverTheBoard() throws Exception {
		lobby();
		device.start();
		assertEquals("", board());
		// While Fire is held the player list is drawn over the board; once released, nothing is
		// drawn again.
		device.key(Canvas.FIRE, true);
		until("the list", () -> board().contains(" Ann (Me)\n"));
		device.key(Canvas.FIRE, false);
		until("the board alone", () -> board().isEmpty());
	}

	@Test
	public void wallsStopTheOwnPlayerAtEachEdge() throws Exception {
		lobby();
		device.start();
		// Bob is removed so he cannot block the walk; the speed powerup with increment 9 raises
		// Ann's speed from 1 to 10.
		device.send("DIS:7@");
		device.send("PUA:SPD,100,100,9");
		device.send("PUR:99@SPD,100,100");
		until("the speed", () -> self().getSpeed() == 10);
		// Each row is key, x and y: on the 176x220 board with size 10 the right wall stops at x
		// 166, the bottom at y 210, then left at 0 and top at 0.
		int[][] moves = { { Canvas.RIGHT, 166, 30 }, { Canvas.DOWN, 166, 210 }, { Canvas.LEFT, 0, 210 },
				{ Canvas.UP, 0, 0 } };
		for (int i = 0; i < moves.length; i++) {
			final int[] move = moves[i];
			device.key(move[0], true);
			until("the wall at " + move[1] + "," + move[2],
					() -> self().getPosition()[0] == move[1] && self().getPosition()[1] == move[2]);
			// Waiting for two equal position reports while the key is still held proves Ann stays
			// at the wall before the next key is pressed.
			device.stopped();
			device.key(move[0], false);
		}
	}

	@Test
	public void aStrongerPlayerIsNotPushed() throws Exception {
		lobby();
		device.start();
		// Giving Bob the strength powerup with increment 2 raises his strength from 2 to 4.
		device.send("PUA:STR,100,100,2");
		device.send("PUR:7@STR,100,100");
		until("Bob's strength", () -> ((BBPlayer) device.player("7")).getStrength() == 4);
		// The push moves Ann from 20 to 15, so the key below has room to walk her back into Bob.
		device.send("FRC:99,-5,0");
		until("own player pushed back", () -> self().getPosition()[0] == 15);
		device.key(Canvas.RIGHT, true);
		until("own player at Bob", () -> self().getPosition()[0] == 20);
		device.stopped();
		device.key(Canvas.RIGHT, false);
		assertEquals(20, self().getPosition()[0]);
		// Ann stops against Bob at 20 and Bob stays at 30; count covers every message the client
		// sent, so no push was sent at all.
		assertEquals(30, device.player("7").getPosition()[0]);
		assertEquals(0, device.count("FRC:"));
		device.send("PIN:7@STR,100,100");
		until("Bob's strength back", () -> ((BBPlayer) device.player("7")).getStrength() == 2);
	}

	@Test
	public void sizeUpGrowsThePlayerUntilItEnds() throws Exception {
		lobby();
		device.start();
		// The size powerup with increment 4 grows both the player and its sprite from 10 to 14;
		// PIN brings both back to 10.
		device.send("PUA:SIZ,100,100,4");
		device.send("PUR:99@SIZ,100,100");
		until("the size", () -> self().getSize() == 14 && self().getSprite().getWidth() == 14);
		device.send("PIN:99@SIZ,100,100");
		until("the size back", () -> self().getSize() == 10 && self().getSprite().getWidth() == 10);
	}

	/**
	 * Reads GameView's private layerManager by reflection and counts how often the given layer
	 * appears in it.
	 */
	private int layers(Layer layer) throws Exception {
		Field field = GameView.class.getDeclaredField("layerManager");
		field.setAccessible(true);
		LayerManager layers = (LayerManager) field.get(device.game.getGameBoard());
		int count = 0;
		for (int i = 0; i < layers.getSize(); i++)
			if (layers.getLayerAt(i) == layer)
				count++;
		return count;
	}

	@Test
	public void eachGameHoldsEveryPlayersSpriteOnce() throws Exception {
		lobby();
		device.start();
		// A second game is started after the first ends, so the sprites must not be added again.
		device.send("GAM:Time is up");
		device.view(LobbyView.class);
		device.send("STA:176,220,20,30");
		until("the second game", () -> device.game.getGameBoard().isRunning());
		Layer bob = device.player("7").getSprite();
		device.send("DIS:7@");
		// The ARQ:3 reply is awaited so that Bob's removal has been handled before the layers are
		// counted.
		device.send("ARQ:3");
		device.expect("ARQ:3");
		assertEquals(1, layers(self().getSprite()));
		assertEquals(0, layers(bob));
	}

	@Test
	public void aTrapCountsOnceInTwoSeconds() throws Exception {
		lobby();
		long first = System.currentTimeMillis();
		// Two hits in a row must produce one SCR: the next message after it is the ARQ:4 reply.
		device.game.fireHitTrap();
		device.game.fireHitTrap();
		device.expect("SCR:");
		device.send("ARQ:4");
		assertEquals("ARQ:4", device.expect(""));
		// Hits are repeated every 10 ms until a second SCR appears, which must take at least 2000
		// ms from before the first hit.
		until("the second hit", () -> {
			device.game.fireHitTrap();
			return device.count("SCR:") == 2;
		});
		assertTrue(System.currentTimeMillis() - first >= 2000);
	}
}
