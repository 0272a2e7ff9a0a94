package client.brickblock.fwimpl;

import client.brickblock.objects.Powerup;
import client.framework.models.AbstractPlayer;

import java.util.Vector;

/**
 * Model class that represents a brickblock player.
 */
public class BBPlayer extends AbstractPlayer {
	private int strength;
	private Vector powerups;

	/**
	 * Constructs a new brickblock player.
	 * @see AbstractPlayer#AbstractPlayer(String, String)
	 */
	public BBPlayer(String id, String name, int strength) {
		super(id, name);
		this.strength = strength;
		this.powerups = new Vector();
	}
	
	/**
	 * Constructs a new brickblock player.
	 * @see AbstractPlayer#AbstractPlayer(String, String)
	 */
	public BBPlayer(String id, String name) {
		// Default strength is 2.
		this(id, name, 2);
	}
	
	/**
	 * Constructs a new brickblock player.
	 * @see AbstractPlayer#AbstractPlayer(String, String)
	 */
	public BBPlayer(String id){
		this(id, "");
	}
	
	/**
	 * Accessor for the strength.
	 */
	public int getStrength() {
		return strength;
	}
	
	/**
	 * Mutator for the strength.
	 */
	public void setStrength(int strength){
		this.strength = strength;
	}
	
	/**
	 * Picks up a powerup.
	 */
	public void pickupPowerup(Powerup powerup){
		// Activation changes the player's stats at once; the powerup is kept so the same increment
		// can be reversed later.
		powerup.activate(this);
		powerups.addElement(powerup);
	}

	/**
	 * Removes the powerup from the list of powerups, and de-activates the
	 * powerup.
	 */
	private void removePowerup(Powerup powerup){
		powerup.deactivate(this);
		powerups.removeElement(powerup);
	}

	/**
	 * Removes a powerup by searching for it using the params.
	 */
	public void removePowerup(String type, int posX, int posY){
		// The lookup returns null for a powerup not in this player's list; nothing is removed then.
		Powerup powerup = findPowerup(type, posX, posY);
		if (powerup != null) {
			removePowerup(powerup);
		}
	}

	/**
	 * Finds a powerup in this players list of powerups. Null if not found.
	 */
	private Powerup findPowerup(String type, int posX, int posY){
		for (int i = 0; i < powerups.size(); i++) {
			Powerup powerup = (Powerup) powerups.elementAt(i);
			// Matches on the name plus the position the powerup had on the board when it was
			// picked up.
			if (type.equals(powerup.getPowerUpName()) && posX == powerup.getX()
					&& posY == powerup.getY()) {
				return powerup;
			}
		}
		return null;
	}
}
