package client.brickblock.fwimpl;

import client.brickblock.objects.Powerup;
import client.brickblock.objects.Trap;
import client.framework.models.AbstractGame;
import client.framework.models.AbstractPlayer;
import client.framework.views.GameView;

import java.io.IOException;
import java.util.Vector;

/**
 * This is very small, and extends abstract game.
 * @see AbstractGame
 */
public class BrickBlock extends AbstractGame {
	// List of ids of players touched by force calls
	private Vector pushed;
	
	public void startFramework(String name, String[] addresses, int packetSize) {
		super.startFramework(name, addresses, packetSize);
		// pushed exists only after startFramework, so force moves must not run before it.
		pushed = new Vector();
	}

	public AbstractPlayer newPlayer(String id, String name) {
		return new BBPlayer(id, name);
	}

	protected GameView createGameView() {
		return new BBBoard(this);
	}

	/**
	 * @see AbstractGame
	 */
	protected void createSpecialSettings() {
	}

	/**
	 * @see AbstractGame
	 */
	protected boolean handleSpecialSettings(boolean init) {
		return true; // no special settings
	}

	public BBBoard getGameBoard() {
		return (BBBoard) game;
	}

	public String getGameName() {
		return "BrickBlock";
	}

	public void firePowerupPickedUp(Powerup powerup) {
		Object message = parser.createMessage(BBAction.POWERUP_REMOVED,
				new Object[][] { powerup.getValues() });
		communicator.sendMessage(message, true);
	}

	public void fireForceMove(AbstractPlayer other, int movement[]) {
		// Records the id so that when the FORCE message for it comes back, fireForcePushed drops
		// this entry and skips the move already applied here.
		pushed.addElement(other.getId());
		other.move(movement[0], movement[1]);

		Object message = parser.createMessage(BBAction.FORCE, new Object[][]{
				{other.getId(), new Integer(movement[0]), new Integer(movement[1])},
		});
		communicator.sendMessage(message, true);
	}

	protected void notifyAboutSpecialActionReceived(AbstractPlayer sender,
			String action, String[][] values) {

		BBPlayer player = (BBPlayer) sender;

		// Check for all possible messages
		if (BBAction.POWERUP_ADDED.equals(action)
				|| BBAction.POWERUP_REMOVED.equals(action)
				|| BBAction.POWERUP_INACTIVE.equals(action)) {

			// Values follow logic; type, x, y (+ increment when added).
			String type = values[0][0];
			// values[0] holds type, x and y, plus the increment for POWERUP_ADDED only.
			int posX = Integer.parseInt(values[0][1]);
			int posY = Integer.parseInt(values[0][2]);

			if (BBAction.POWERUP_ADDED.equals(action)) {
				int increment = Integer.parseInt(values[0][3]);
				Powerup powerup = Powerup.createPowerup(type, posX, posY, increment);
				// An unknown type or an image that fails to load gives no powerup, and none is added.
				if (powerup != null) {
					getGameBoard().addObject(powerup);
				}
			} else if (BBAction.POWERUP_REMOVED.equals(action)) {
				Powerup powerup = getGameBoard().findPowerup(type, posX, posY);
				if (powerup != null) {
					// With no sender player the powerup still leaves the board, but nobody gains
					// its effect.
					if (player != null) {
						player.pickupPowerup(powerup);
					}

					getGameBoard().removePowerup(powerup);
				}
			} else {
				// POWERUP_INACTIVE needs a known sender; a powerup it does not hold is passed over.
				player.removePowerup(type, posX, posY);
			}

		} else if (BBAction.FORCE.equals(action)) {
			// values[0] holds the player id and the x and y movement.
			fireForcePushed(values[0]);
			game.fireBoardChanged();

		} else if (BBAction.TRAP_ADDED.equals(action)) {

			int xPos = Integer.parseInt(values[0][0]);
			int yPos = Integer.parseInt(values[0][1]);

			try {
				getGameBoard().addObject(new Trap(xPos, yPos));
			} catch (IOException e) {
				// If the hole image fails to load, the trap is simply not added.
				e.printStackTrace();
			}
		}
	}

	private void fireForcePushed(String[] value) {
		String playerId = value[0];

		// Each recorded id absorbs exactly one FORCE message; a player pushed twice is listed
		// twice.
		if (pushed.contains(playerId)) {
			pushed.removeElement(playerId);
		} else {
			int[] movement = new int[2];
			movement[0] = Integer.parseInt(value[1]);
			movement[1] = Integer.parseInt(value[2]);

			AbstractPlayer player = getPlayer(playerId);
			// Our own player goes through the board so collisions with traps and powerups still
			// apply.
			if (player == getSelf()) {
				((BBBoard) game).handleSelfPushed(movement);
			} else {
				player.move(movement[0], movement[1]);
			}
		}
	}

}
