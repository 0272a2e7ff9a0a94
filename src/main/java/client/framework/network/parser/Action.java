/*
 * Defines the fixed set of message actions, each a shared instance holding a three-letter code;
 * StringParser writes that code before the action separator, and a parsed action string is matched
 * against an instance through equals(String).
 */
package client.framework.network.parser;

/**
 * Contains constants representing the various actions a network message may
 * indicate to the client.
 */
public class Action {
	public static final Action PLAYER = new Action("PLR");
	public static final Action ALIVE_REQUEST = new Action("ARQ");
	public static final Action SESSION_LIST = new Action("SSL");
	public static final Action SESSION_SELECTED = new Action("SES");
	public static final Action SETTINGS_LIST = new Action("STL");
	public static final Action SETTING_CHANGED = new Action("SET");
	public static final Action READY = new Action("RDY");
	public static final Action START = new Action("STA");
	public static final Action POSITION = new Action("POS");
	public static final Action SCORE = new Action("SCR");
	public static final Action DISCONNECT = new Action("DIS");
	public static final Action GAME_OVER = new Action("GAM");
	public static final Action TEAM = new Action("TEA");

	
	protected String name;
	
	protected Action(String name) {this.name = name;}
	
	public String toString() {return name;}
	
	public String getName() {return name;}
	
	/**
	 * Overloads rather than overrides Object.equals, so it compares the code with a raw string,
	 * while comparing two Action objects still uses identity.
	 */
	public boolean equals(String action) {
		return getName().equals(action);
	}

}
