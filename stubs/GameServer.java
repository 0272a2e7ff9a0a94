/*
 * Stand-in for BrickBlock's game server, which is not part of this repository. It plays the
 * server's side of the client's wire format just far enough for every client job to run:
 * sessions, settings, teams, ready flags, game start, positions, pushes, powerups, traps, game
 * over, keep-alive and disconnects. While a game runs it sends each of its players the positions
 * of all of them every 100 ms. It keeps nothing on disk and checks nothing of its own.
 *
 * Start: java stubs/GameServer.java [port]   (port 15000 by default, TCP and UDP)
 */

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class GameServer {

	private static final int MAX_PLAYERS = 4;
	private static final int SIZE = 10;

	private DatagramSocket udp;
	private Hashtable udpClients = new Hashtable();
	private Vector clients = new Vector();
	private Vector sessions = new Vector();
	private Timer timer = new Timer(true);
	private int nextClientId = 1;
	private int nextSessionId = 1;
	private int nextAliveRequest = 1;

	/** One client: a TCP connection or a UDP source address. */
	private class Client {
		int id;
		Socket socket;
		SocketAddress address;
		String[] values;
		Session session;
		int team;
		boolean ready;
		int score;
		int x, y, startX, startY;

		Client(Socket socket, SocketAddress address) {
			this.id = nextClientId++;
			this.socket = socket;
			this.address = address;
		}

		/** The client's player values with its current score, team, ready flag and position. */
		String playerValues() {
			String[] v = (String[]) values.clone();
			v[4] = Integer.toString(score);
			v[5] = Integer.toString(team);
			v[6] = ready ? "true" : "false";
			v[7] = Integer.toString(x);
			v[8] = Integer.toString(y);
			return join(v, ",");
		}
	}

	private class Session {
		int id = nextSessionId++;
		Vector members = new Vector();
		/** Settings in the order they are sent: Teams enabled, Time, Name. */
		String[][] settings = { { "Teams enabled", "false" }, { "Time", "60" }, { "Name", "Ses" + id } };
		/** Powerups on the board, as "type,x,y". */
		Vector powerups = new Vector();
		/** The players the running game started with and who are still here; null between games. */
		Vector game;

		String setting(String name) {
			for (int i = 0; i < settings.length; i++)
				if (settings[i][0].equals(name))
					return settings[i][1];
			return null;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 15000;
		new GameServer().start(port);
	}

	private void start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port);
		udp = new DatagramSocket(port);
		System.out.println("BrickBlock stand-in server on port " + port + " (TCP and UDP)");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				synchronized (GameServer.this) {
					for (int i = 0; i < clients.size(); i++) {
						Client client = (Client) clients.elementAt(i);
						send(client, "DIS:" + client.id + "@");
					}
				}
			}
		});
		new Thread() {
			public void run() {
				receiveDatagrams();
			}
		}.start();
		while (true) {
			final Socket socket = server.accept();
			new Thread() {
				public void run() {
					receiveStream(socket);
				}
			}.start();
		}
	}

	private void receiveDatagrams() {
		byte[] buffer = new byte[1024];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength());
				int end = text.indexOf('|');
				synchronized (this) {
					Client client = (Client) udpClients.get(packet.getSocketAddress());
					if (client == null) {
						client = new Client(null, packet.getSocketAddress());
						udpClients.put(client.address, client);
						clients.addElement(client);
					}
					handle(client, end >= 0 ? text.substring(0, end) : text);
				}
			} catch (IOException e) {
				System.out.println("UDP: " + e.getMessage());
			}
		}
	}

	private void receiveStream(Socket socket) {
		Client client;
		synchronized (this) {
			client = new Client(socket, null);
			clients.addElement(client);
		}
		try {
			InputStreamReader reader = new InputStreamReader(socket.getInputStream());
			StringBuffer message = new StringBuffer();
			int c;
			while ((c = reader.read()) >= 0) {
				if (c == '|') {
					synchronized (this) {
						handle(client, message.toString());
					}
					message = new StringBuffer();
				} else {
					message.append((char) c);
				}
			}
		} catch (IOException e) {
			// a closed connection is a disconnect
		}
		synchronized (this) {
			leave(client);
		}
	}

	private void send(Client client, String message) {
		System.out.println(client.id + " -> " + message);
		byte[] bytes = (message + "|").getBytes();
		try {
			if (client.socket != null) {
				OutputStream out = client.socket.getOutputStream();
				out.write(bytes);
				out.flush();
			} else {
				udp.send(new DatagramPacket(bytes, bytes.length, client.address));
			}
		} catch (IOException e) {
			System.out.println(client.id + ": " + e.getMessage());
		}
	}

	private void sendOthers(Client sender, String message) {
		for (int i = 0; i < sender.session.members.size(); i++) {
			Client member = (Client) sender.session.members.elementAt(i);
			if (member != sender)
				send(member, message);
		}
	}

	private void sendAll(Vector players, String message) {
		for (int i = 0; i < players.size(); i++)
			send((Client) players.elementAt(i), message);
	}

	private void handle(Client client, String message) {
		System.out.println(client.id + " <- " + message);
		if (message.length() > 0 && Character.isDigit(message.charAt(0))) {
			System.out.println(client.id + " round trip "
					+ (System.currentTimeMillis() - Long.parseLong(message)) + " ms");
			return;
		}
		int colon = message.indexOf(':');
		if (colon < 0)
			return;
		String action = message.substring(0, colon);
		String rest = message.substring(colon + 1);
		String[] values = rest.length() > 0 ? split(rest, ',') : new String[0];
		Session session = client.session;

		if (action.equals("PLR")) {
			client.values = values;
			client.x = Integer.parseInt(values[7]);
			client.y = Integer.parseInt(values[8]);
			StringBuffer list = new StringBuffer("SSL:");
			for (int i = 0; i < sessions.size(); i++) {
				Session s = (Session) sessions.elementAt(i);
				list.append(i > 0 ? ";" : "").append(s.id).append(',').append(s.setting("Name"))
						.append(',').append(s.members.size()).append(',').append(MAX_PLAYERS);
			}
			send(client, list.toString());
			send(client, Long.toString(System.currentTimeMillis()));
		} else if (action.equals("SES")) {
			join(client, Integer.parseInt(values[0]));
		} else if (action.equals("ARQ")) {
			System.out.println(client.id + " alive " + values[0]);
		} else if (action.equals("DIS")) {
			leave(client);
		} else if (session == null) {
			return;
		} else if (action.equals("RDY")) {
			client.ready = "true".equals(values[0]);
			sendOthers(client, "RDY:" + client.id + "@" + values[0]);
		} else if (action.equals("SET")) {
			for (int i = 0; i < session.settings.length; i++)
				if (session.settings[i][0].equals(values[0]))
					session.settings[i][1] = values[1];
			sendOthers(client, message);
		} else if (action.equals("STA")) {
			if (session.game == null)
				startGame(session);
		} else if (action.equals("POS")) {
			client.x = Integer.parseInt(values[0]);
			client.y = Integer.parseInt(values[1]);
		} else if (action.equals("FRC")) {
			sendAll(session.members, message);
		} else if (action.equals("PUR")) {
			if (session.powerups.removeElement(rest)) {
				final Session s = session;
				final String taken = client.id + "@" + rest;
				sendAll(session.members, "PUR:" + taken);
				timer.schedule(new TimerTask() {
					public void run() {
						synchronized (GameServer.this) {
							sendAll(s.members, "PIN:" + taken);
						}
					}
				}, 10000);
			}
		} else if (action.equals("SCR")) {
			client.score--;
			client.x = client.startX;
			client.y = client.startY;
			sendAll(session.members, "SCR:" + client.id + "@" + client.score + "," + client.x + "," + client.y);
		}
	}

	private void join(Client client, int sessionId) {
		Session session = null;
		for (int i = 0; i < sessions.size(); i++)
			if (((Session) sessions.elementAt(i)).id == sessionId)
				session = (Session) sessions.elementAt(i);
		if (sessionId == -1) {
			session = new Session();
			sessions.addElement(session);
		}
		if (session == null || session.members.size() >= MAX_PLAYERS)
			return;

		client.team = session.members.size() % 2;
		client.session = session;
		session.members.addElement(client);

		StringBuffer settings = new StringBuffer("STL:");
		for (int i = 0; i < session.settings.length; i++)
			settings.append(i > 0 ? ";" : "").append(session.settings[i][0]).append(',')
					.append(session.settings[i][1]);
		send(client, settings.toString());
		send(client, "TEA:" + client.team);
		for (int i = 0; i < session.members.size(); i++) {
			Client member = (Client) session.members.elementAt(i);
			if (member != client)
				send(client, "PLR:" + member.id + "@" + member.playerValues());
		}
		send(client, "ARQ:" + nextAliveRequest++);
		sendOthers(client, "PLR:" + client.id + "@" + client.playerValues());
	}

	private void leave(Client client) {
		if (client.session != null) {
			sendOthers(client, "DIS:" + client.id + "@");
			client.session.members.removeElement(client);
			if (client.session.game != null)
				client.session.game.removeElement(client);
			if (client.session.members.isEmpty())
				sessions.removeElement(client.session);
			client.session = null;
		}
		clients.removeElement(client);
		if (client.address != null)
			udpClients.remove(client.address);
	}

	private void startGame(final Session session) {
		int width = Integer.MAX_VALUE, height = Integer.MAX_VALUE;
		for (int i = 0; i < session.members.size(); i++) {
			Client member = (Client) session.members.elementAt(i);
			if (!member.ready)
				return;
			width = Math.min(width, Integer.parseInt(member.values[9]));
			height = Math.min(height, Integer.parseInt(member.values[10]));
		}
		// Players start spread along the middle row; powerups and traps lie on the rows a quarter
		// of the board above and below it.
		int n = session.members.size();
		for (int i = 0; i < n; i++) {
			Client member = (Client) session.members.elementAt(i);
			member.x = member.startX = (i + 1) * width / (n + 1) - SIZE / 2;
			member.y = member.startY = height / 2 - SIZE / 2;
			send(member, "STA:" + width + "," + height + "," + member.x + "," + member.y);
		}
		String[] types = { "SPD", "SIZ", "STR" };
		String[] increments = { "1", "4", "2" };
		session.powerups.removeAllElements();
		for (int i = 0; i < types.length; i++) {
			String powerup = types[i] + "," + ((i + 1) * width / 4 - SIZE / 2) + "," + (height / 4 - SIZE / 2);
			session.powerups.addElement(powerup);
			sendAll(session.members, "PUA:" + powerup + "," + increments[i]);
		}
		for (int i = 1; i <= 2; i++)
			sendAll(session.members, "TRA:" + (i * width / 3 - SIZE / 2) + "," + (3 * height / 4 - SIZE / 2));

		// The game belongs to the players it started with: a player who joins meanwhile waits in
		// the lobby and hears neither its positions nor its end.
		final Vector game = (Vector) session.members.clone();
		session.game = game;
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				synchronized (GameServer.this) {
					if (session.game != game) {
						cancel();
						return;
					}
					StringBuffer positions = new StringBuffer("POS:");
					for (int i = 0; i < game.size(); i++) {
						Client player = (Client) game.elementAt(i);
						positions.append(i > 0 ? ";" : "").append(player.id).append(',').append(player.x)
								.append(',').append(player.y);
					}
					sendAll(game, positions.toString());
				}
			}
		}, 100, 100);
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (GameServer.this) {
					session.game = null;
					sendAll(game, "GAM:Time is up");
				}
			}
		}, Integer.parseInt(session.setting("Time")) * 1000L);
	}

	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0, end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static String join(String[] values, String separator) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			buffer.append(i > 0 ? separator : "").append(values[i]);
		return buffer.toString();
	}
}
