package client.brickblock.objects;

import client.brickblock.fwimpl.BBPlayer;

import java.io.IOException;

/**
 * Model Class.
 * StrengthUp -- Adds increment to player strength. (when picked up)
 */
public class StrengthUp extends Powerup {
	/**
	 * Resource path of the sprite image, loaded on each construction.
	 */
	protected static String imageAddress = "/client/brickblock/objects/strength.png";

	public StrengthUp(int xPos, int yPos, int increment) throws IOException {
		super(imageAddress, xPos, yPos, increment);
	}

	/**
	 * @see Powerup#activate(BBPlayer)
	 */
	public void activate(BBPlayer player) {
		// Strength feeds the push ratio in BBBoard. Deactivate subtracts the same increment,
		// cancelling this.
		player.setStrength(player.getStrength() + increment);
	}

	/**
	 * @see Powerup#deactivate(BBPlayer)
	 */
	public void deactivate(BBPlayer player) {
		player.setStrength(player.getStrength() - increment);
	}

	/**
	 * @return 3 letter name of powerup.
	 */
	public String getPowerUpName() {
		return "STR";
	}
}
