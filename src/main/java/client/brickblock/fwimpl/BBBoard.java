package client.brickblock.fwimpl;

import client.brickblock.objects.Powerup;
import client.brickblock.objects.Trap;
import client.framework.models.AbstractGame;
import client.framework.models.AbstractPlayer;
import client.framework.views.GameView;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * View (layer) that holds the grid for the brick block game. Where the players can move and powerups can be picked up.
 */
public class BBBoard extends GameView {
	private Vector objects = new Vector();

	/**
	 * @see GameView#GameView(AbstractGame)
	 */
	public BBBoard(AbstractGame model) {
		super(model);
	}

	/**
	 * Add's an object to the layermanager
	 * Top layer, first element
	 */
	public void addObject(Sprite object) {
		objects.addElement(object);
		// Index 0 is the top layer, so the new sprite is drawn above every layer already in the
		// manager.
		layerManager.insert(object, 0);
		fireBoardChanged();
	}

	/**
	 * Finds a powerup of a specific type and position, returns null otherwise.
	 */
	public Powerup findPowerup(String name, int posX, int posY) {
		for (int i = 0; i < objects.size(); i++) {
			Sprite object = (Sprite) objects.elementAt(i);
			if (object instanceof Powerup) {
				Powerup powerup = (Powerup) object;
				if (powerup.getX() == posX && powerup.getY() == posY
						&& name.equals(powerup.getPowerUpName())) {
					return powerup;
				}
			}
		}
		return null;
	}

	/**
	 * Creates a vertical gradient background image, spreading a range of 512 over getHeight rows.
	 */
	public Image createBackgroundImage() {

		// Example for a height of 256: inc is 2, so amount falls from 255 to 0 at the middle row
		// and climbs back to about 255. Blue then goes from 64 up to 191 and back, with red and
		// green fixed at 255.
		double inc = 512.0 / getHeight(); // 512 is the overall color range.
		double counter = 0;
		int amount;
		int blue;
		int red = 255 << 16;
		int green = 255 << 8;

		int[] colors = new int[getHeight() * getWidth()];

		for (int row = 0; row < getHeight(); row++) {
			amount = (int) Math.abs(255 - counter);
			counter += inc;
			blue = (255 - amount + 128) / 2;
			for (int column = 0; column < getWidth(); column++) {
				// The alpha bits stay 0, but createRGBImage is called with processAlpha false, so
				// every pixel is opaque.
				colors[row * getWidth() + column] = 0 | red | green | blue;
			}
		}
		return Image.createRGBImage(colors, getWidth(), getHeight(), false);
	}

	/**
	 * @see GameView#handlePlayerCollision(AbstractPlayer, int[]) Extra
	 *      functionality for player strength
	 */
	protected void handlePlayerCollision(AbstractPlayer collidesWith,
			int[] movement) {

		BBPlayer self = (BBPlayer) model.getSelf();
		BBPlayer other = (BBPlayer) collidesWith;

		// Cast first to avoid integer division. Example: strengths 4 and 2 give ratio 2, so the
		// push doubles the movement. A weaker self (ratio below 1) moves nobody.
		double ratio = (double) self.getStrength() / other.getStrength();
		if (ratio >= 1) {
			// Compound assignment with a double truncates back to int: 3 * 1.5 gives 4.
			movement[0] *= ratio;
			movement[1] *= ratio;
			// 0 means no wall collision
			if (detectWallCollision(collidesWith, movement) == 0) {
				model.fireSelfMoved(movement);
				((BrickBlock) model).fireForceMove(other, movement);
			}
		}
	}

	/**
	 * Handles collisions with any object that is not a player:
	 */
	public void handleObjectCollision(Object collidesWith, int[] movement) {
		BBPlayer self = (BBPlayer) model.getSelf();

		if (collidesWith instanceof Trap) {
			model.fireHitTrap();
		} else if (collidesWith instanceof Powerup) {
			((BrickBlock) model).firePowerupPickedUp((Powerup) collidesWith);
		}

		// Traps and powerups never block. The move happens after the event is fired, whatever the
		// object was.
		self.move(movement[0], movement[1]);
	}

	/**
	 * No special checks for this game.
	 */
	protected void specialCheck() {
	}

	/**
	 * Detect object collision by moving the player's sprite and scanning the
	 * objects vector for an object it collides with.
	 */
	public Object detectObjectCollision(AbstractPlayer player, int[] movement) {
		Sprite sprite = player.getSprite();

		// Moves the sprite to the target position only for the test. It is moved back below, so
		// the position is unchanged on return.
		sprite.move(movement[0], movement[1]);

		Object collidesWith = null;
		for (int i = 0; i < objects.size(); i++) {
			Sprite object = (Sprite) objects.elementAt(i);

			// Pixel-level test. The first match in insertion order wins, and later overlapping
			// objects are ignored.
			if (sprite.collidesWith(object, true)) {
				collidesWith = object;
				break;
			}
		}
		sprite.move(-movement[0], -movement[1]);

		return collidesWith;
	}

	/**
	 * Clear all extra objects from the board
	 */
	protected void clean() {
		// Detach every sprite from the layer manager before dropping the references, or they would
		// stay drawn.
		for (int i = 0; i < objects.size(); i++) {
			layerManager.remove((Sprite) objects.elementAt(i));
		}
		objects.removeAllElements();
	}

	/**
	 * Removes a powerup from the board
	 */
	public void removePowerup(Powerup powerup) {
		layerManager.remove(powerup);
		objects.removeElement(powerup);
	}

	/**
	 * Handles pushing players around with some (force) magic.
	 */
	public void handleSelfPushed(int[] movement) {
		// Pushes pass through the same object check as normal moves, so being shoved onto a trap
		// or powerup still triggers it.
		Object collidesWith = detectObjectCollision(model.getSelf(), movement);
		if (collidesWith != null) {
			handleObjectCollision(collidesWith, movement);
		} else {
			model.getSelf().move(movement[0], movement[1]);
		}
	}
}
