package client.brickblock.objects;

import client.brickblock.fwimpl.BBPlayer;
import client.framework.Utils;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Abstract class for powerup sprites.
 */
public abstract class Powerup extends Sprite {
	protected int increment;

	protected Powerup(String imageAddress, int xPos, int yPos, int increment)
			throws IOException {
		// Loads the image from the resource path; a load failure throws IOException to the caller.
		super(Image.createImage(imageAddress));
		setPosition(xPos, yPos);
		this.increment = increment;
	}

	/**
	 * Activates this powerup
	 */
	public abstract void activate(BBPlayer player);

	/**
	 * De-activates this powerup
	 */
	public abstract void deactivate(BBPlayer player);

	/**
	 * @return 3 letter name of powerup
	 */
	public abstract String getPowerUpName();

	/**
	 * Creates a powerup based on parameters
	 * @param type  3 letter tag (SPD, SIZ, STR)
	 * @param xPos x-position
	 * @param yPos y-position
	 * @param value increment value
	 * @return Powerup specified, null if type is invalid
	 */
	public static Powerup createPowerup(String type, int xPos, int yPos,
			int value) {
		try{
			if (type.equals("SPD")) {
				return new SpeedUp(xPos, yPos, value);
			} else if (type.equals("SIZ")) {
				return new SizeUp(xPos, yPos, value);
			} else if (type.equals("STR")) {
				return new StrengthUp(xPos, yPos, value);
			}
		}catch (IOException e) {
			// An image load failure returns null without logging; only an unknown type is logged
			// below.
			return null;
		}
		System.err.println(Utils.buildString(new Object[] { "Illegal: ", type, ", ", 
				new Integer(xPos), ", ", new Integer(yPos), ", ", new Integer(value) }));
		return null;
	}

	/**
	 * @return Values array for sending powerup messages.
	 */
	public Object[] getValues() {
		// No increment is included, so this fits the type, x, y layout of removal and inactive
		// messages.
		return new Object[] { getPowerUpName(), new Integer(getX()),
				new Integer(getY())};
	}
}
