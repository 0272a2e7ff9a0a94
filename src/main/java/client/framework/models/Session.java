/*
 * Describes a game session by id, name, current and maximum player count, built from values or
 * from a four-string array in that order. toString shows the counts only for ids of zero or more,
 * e.g. "Room (2/4)", and the bare name otherwise.
 */
package client.framework.models;

import client.framework.Utils;

public class Session {

	private int id;
	private String name;
	private int nofPlayers;
	private int maxPlayers;

	public Session (int id, String name, int nofPlayers, int maxPlayers) {
		this.id = id;
		this.name = name;
		this.maxPlayers = maxPlayers;
		this.nofPlayers = nofPlayers;
	}

	public Session (String[] values) {
		id = Integer.parseInt(values[0]);
		name = values[1];
		nofPlayers = Integer.parseInt(values[2]);
		maxPlayers = Integer.parseInt(values[3]);
	}

	public String toString () {
		String s = name;
		if (id >= 0) {
			s = Utils.buildString(new Object[] { name, " (", new Integer(nofPlayers), "/", new Integer(maxPlayers), ")" });
		}
		return s;
	}

	public int getId () {
		return id;
	}

	public String getName () {
		return name;
	}

	public int getNofPlayers () {
		return nofPlayers;
	}

	public int getMaxPlayers () {
		return maxPlayers;
	}
}
