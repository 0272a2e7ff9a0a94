package client.framework.network.parser;

import java.io.IOException;

/**
 * A MessageParser interprets incoming network messages and creates new network
 * messages from client action objects.
 */
public interface MessageParser {
	
	public ActionTriplet parseMessage(Object message) throws IOException;

	/**
	 * Values may be null for an action without attributes; otherwise one inner array per attribute
	 * group.
	 */
	public Object createMessage(Action action, Object[][] values);

}
