package client.framework.network.parser;

/**
 * An ActionTriplet represents the result of a network message parser, when the
 * network message is seen as a triplet consisting of an action, an optional
 * sender and zero or more attributes.
 */
public class ActionTriplet {
	
	private String action;
	/**
	 * Null when the message has no '@' sender separator.
	 */
	private String sender;
	/**
	 * One inner array per ';'-separated group of ','-separated values, or null when nothing
	 * follows the action and sender.
	 */
	private String[][] values;
	
	public ActionTriplet(String action, String sender, String[][] value) {
		this.action = action;
		this.sender = sender;
		this.values = value;
	}
	
	public String getAction() {return action;}
	
	public String getSender() {return sender;}
	
	public String[][] getValues() {return values;}
	
}
