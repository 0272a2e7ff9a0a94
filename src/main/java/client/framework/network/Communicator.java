/*
 * Declares the network operations the game uses: connect, disconnect, send, receive callback,
 * close and node search.
 */
package client.framework.network;

public interface Communicator {

	public boolean connect (String[] addresses);

	public void disconnect (String[] addresses);

	public void sendMessage (Object message, boolean confirm);

	public void notifyAboutMessageReceived (Object message);

	public void close();

	public void searchForNodes ();
}
