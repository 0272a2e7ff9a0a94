package client.brickblock.fwimpl;

import client.framework.network.parser.Action;

/**
 * This class defines the actions that the brickblock game knows of.
 */
public class BBAction extends Action {
	public static final BBAction FORCE = new BBAction("FRC");
	public static final BBAction POWERUP_ADDED = new BBAction("PUA");
	public static final BBAction POWERUP_REMOVED = new BBAction("PUR");
	public static final BBAction POWERUP_INACTIVE = new BBAction("PIN");
	public static final BBAction TRAP_ADDED = new BBAction("TRA");
	
	/**
	 * Private, so the five constants above are the only instances; each name is the three-letter
	 * tag matched against incoming actions.
	 */
	private BBAction(String name) {
		super(name);
	}

}
