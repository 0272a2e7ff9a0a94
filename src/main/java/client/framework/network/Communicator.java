package client.framework.network;

/**
 * Transport used by the game to send and receive text messages.
 */
public interface Communicator {

	public boolean connect (String[] addresses);

	public void disconnect (String[] adresses);

	/**
	 * confirm asks for delivery confirmation where an implementation supports it.
	 */
	public void sendMessage (Object action, boolean confirm);

	public void notifyAboutMessageReceived (Object action);

	public void close();

	public void searchForNodes ();
}
