package client.brickblock.objects;

import client.brickblock.fwimpl.BBPlayer;

import java.io.IOException;

/**
 * Model class.
 * A powerup the increases player size.
 */
public class SizeUp extends Powerup {
	/**
	 * Resource path of the sprite image, loaded on each construction.
	 */
	protected static String imageAddress = "/client/brickblock/objects/size.png";

	public SizeUp(int xPos, int yPos, int increment) throws IOException {
		super(imageAddress, xPos, yPos, increment);
	}

	/**
	 * @see Powerup#activate(BBPlayer)
	 */
	public void activate(BBPlayer player) {
		// Deactivate subtracts the same increment, so the pair cancels as long as increment is
		// unchanged.
		player.setSize(player.getSize() + increment);
	}

	/**
	 * @see Powerup#deactivate(BBPlayer)
	 */
	public void deactivate(BBPlayer player) {
		player.setSize(player.getSize() - increment);
	}

	/**
	 * @return  3 letter name of powerup
	 */
	public String getPowerUpName() {
		return "SIZ";
	}
}
