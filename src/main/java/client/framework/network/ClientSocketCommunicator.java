/*
 * Implements Communicator over connections opened with Connector. One thread opens the addresses,
 * one writes queued messages, and one reads incoming text and hands each '|'-terminated message to
 * the game model as a string. connect only starts the threads and returns true, so the outcome
 * shows up later through the model's messages. sendMessage and disconnect use the sender that
 * connect creates, so connect must run first. Datagram and stream connections are handled in
 * separate branches, chosen by the connection's type.
 */
package client.framework.network;

import client.framework.models.AbstractGame;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.UDPDatagramConnection;

/**
 * Three threads share one connection. The connector thread sets it, and the sender and receiver
 * spin until it is non-null, or end when the connector found none.
 */
public class ClientSocketCommunicator implements Communicator {

	/**
	 * Milliseconds paused after each send, between receive passes, and while disconnect waits for
	 * the queue to drain.
	 */
	private static final int RECEIVE_SLEEPTIME = 10;

	private volatile Connection connection;
	/**
	 * Stays true until the connector finishes, so the spinning threads can tell "not opened yet"
	 * from "nothing opened".
	 */
	private volatile boolean connecting = true;
	private AbstractGame model;
	protected SenderThread sender;
	/**
	 * Size in bytes of the buffer each datagram is read into.
	 */
	private int packetSize;
	private String[] addresses;

	public ClientSocketCommunicator (AbstractGame abstractGame, int packetSize) {
		model = abstractGame;
		this.packetSize = packetSize;
	}

	public boolean connect (String[] addresses) {
		this.addresses = addresses;
		startThreads();

		return true;
	}

	/**
	 * Waits until the sender has sent what is queued, then clears the connection, which the sender
	 * closes.
	 */
	public void disconnect (String[] addresses) {
		try {
			// sender is null until connect runs, so calling this before connect throws
			// NullPointerException.
			while (isConnected() && !sender.sendQueue.isEmpty()) {
				Thread.sleep(RECEIVE_SLEEPTIME);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// notify needs the sender's monitor, which the sender holds while draining and releases
		// only in wait(), so this block waits for the current batch to finish.
		synchronized (sender) {
			connection = null;
			sender.notify();
		}
	}

	/**
	 * The confirm flag is ignored.
	 */
	public void sendMessage (Object message, boolean confirm) {
		sender.sendMessage(message);
	}

	public void notifyAboutMessageReceived (Object message) {
		model.notifyAboutMessageReceived(message.toString());
	}

	private boolean isConnected () {
		return connection != null;
	}

	public void close () {
		disconnect(null);
	}

	public void searchForNodes () {

	}

	/**
	 * Each call makes a new sender and replaces the field, so messages go to the latest one.
	 */
	private void startThreads () {
		ConnectorThread connectorThread = new ConnectorThread();
		sender = new SenderThread();
		ReceiverThread receiverThread = new ReceiverThread();

		new Thread(connectorThread).start();
		new Thread(sender).start();
		new Thread(receiverThread).start();
	}

	private class ConnectorThread implements Runnable {

		public void run () {
			Connection opened = null;
			try {

				// Opens every address in turn, closing the one before, and keeps only the last
				// connection, which the sender and receiver then share; player info is queued after
				// each. One IOException skips the remaining addresses.
				for(int i = 0; i < addresses.length; i++) {
				if (opened != null)
					opened.close();
				opened = Connector.open(addresses[i]);
				model.sendPlayerInfo();
			}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// connection is set before connecting is cleared, so a spinning thread that sees
			// connecting false also sees the final connection; it stays null when no address
			// opened.
			connection = opened;
			connecting = false;
		}
	}

	protected class SenderThread implements Runnable {

		/**
		 * Vector's methods are synchronized, so sendMessage can add while the sender thread
		 * removes.
		 */
		private Vector sendQueue = new Vector();

		private SenderThread () {
		}

		public void run () {
			while (!isConnected() && connecting) {
			}
			try {
				// The type is checked once; a null connection or any other type ends the thread
				// without sending.
				if (connection instanceof UDPDatagramConnection) {
					UDPDatagramConnection udpConn = (UDPDatagramConnection) connection;

					synchronized (this) {
						while (isConnected()) {
							while (!sendQueue.isEmpty()) {
								Object message = sendQueue.elementAt(0);
								sendQueue.removeElement(message);

								// Encoded with the platform default charset.
								byte[] toSend = message.toString().getBytes();
								Datagram data = udpConn.newDatagram(toSend , toSend.length);

								udpConn.send(data);
								Thread.sleep(RECEIVE_SLEEPTIME);
							}
							// Releases the monitor until sendMessage or disconnect calls notify,
							// then rechecks the connection.
							wait();
						}
					}
					udpConn.close();
				} else if (connection instanceof SocketConnection) {
					model.fireMessagesChanged("connection is SocketConnection", true);
					SocketConnection sConn = (SocketConnection) connection;
					// Messages are written as given; no '|' delimiter is added here.
					OutputStream outputStream = sConn.openOutputStream();
					OutputStreamWriter writer = new OutputStreamWriter(outputStream);

					synchronized (this) {
						while (isConnected()) {
							while (!sendQueue.isEmpty()) {
								Object message = sendQueue.elementAt(0);
								sendQueue.removeElement(message);

								writer.write(message.toString());
								writer.flush();
								Thread.sleep(RECEIVE_SLEEPTIME);
							}
							wait();
						}
					}
					sConn.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
				model.fireMessagesChanged(e.getMessage(), true);
			} catch (InterruptedException e) {
				e.printStackTrace();
				model.fireMessagesChanged(new StringBuffer("Exception: ").append(e.getMessage()).toString(), true);
			}
		}

		/**
		 * The element is added outside the lock, but notify still needs the monitor, so a caller
		 * blocks while the sender is draining.
		 */
		public void sendMessage (Object message) {
			sendQueue.addElement(message);
			synchronized (this) {
				this.notify();
			}
		}
	}

	private class ReceiverThread implements Runnable {

		public void run () {
			try {
				while (!isConnected() && connecting) {
				}

				while (isConnected()) {

					if (connection instanceof UDPDatagramConnection) {
						UDPDatagramConnection udpConn = (UDPDatagramConnection) connection;
						// A fresh zeroed buffer for each datagram. Each byte becomes one char, so
						// multi-byte text is not decoded, and a datagram without '|' gives its
						// text padded with zero chars up to packetSize.
						byte[] bytes = new byte[packetSize];
						Datagram received = udpConn.newDatagram(bytes, bytes.length);
						udpConn.receive(received);

						// messages end at the '|' delimiter
						StringBuffer message = new StringBuffer();
						for (int i = 0; i < bytes.length; i++) {
							char c = (char)bytes[i];
							if (c == '|') {
								break;
							} else {
								message.append(c);
							}
						}
						notifyAboutMessageReceived(message.toString());

					} else if (connection instanceof SocketConnection) {
						SocketConnection socketConn = (SocketConnection) connection;
						// This branch keeps polling reader.ready() until disconnect, so the outer
						// loop and its sleep run again only afterwards; text after the last '|' is
						// dropped when it stops.
						InputStream inputStream = socketConn.openInputStream();
						InputStreamReader reader = new InputStreamReader(inputStream);

						StringBuffer message = new StringBuffer();
						while (isConnected()) {
							while (reader.ready()) {
								char character = (char)reader.read();
								if (character == '|') {
									notifyAboutMessageReceived(message.toString());
									message = new StringBuffer();
								} else {
									message.append(character);
								}
							}
						}
					}
					Thread.sleep(RECEIVE_SLEEPTIME);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
