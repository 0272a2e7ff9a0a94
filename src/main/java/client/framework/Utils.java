/*
 * Provides static helpers for drawing the player list on a MIDP Graphics context. drawPlayerList
 * first orders the game's player table with sort, and when teams are enabled it regroups that
 * order under per-team header rows built by createTeamList. It then paints one row per entry,
 * using buildString for the text and LINE_HEIGHT for the layout. createImage separately produces a
 * solid-colour mutable image. Nothing is stored between calls; each call reads its state from the
 * AbstractGame passed in.
 */
package client.framework;

import client.framework.models.AbstractGame;
import client.framework.models.AbstractPlayer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Utils {

    /**
     * Row height in pixels for the list layout: row n starts at y = n * 15, and both the row
     * rectangles and the text positions use it.
     */
    public static final int LINE_HEIGHT = 15;

    /**
     * Insertion sort over the table's values, each of which must implement
     * client.framework.models.Comparable, so the cost grows with the square of the count. Each
     * value is inserted before the first element already placed whose compareTo against it returns
     * a negative number; if there is none, it is appended. An empty table yields an empty Vector.
     */
    @SuppressWarnings("unchecked")
	public static Vector sort(final Hashtable list) {
		final Vector result = new Vector(list.size());
		Enumeration keys = list.keys();
		// The first value is added without any comparison. Because the enumeration has already
		// moved past it, the loop below starts with the second key.
		if (list.size() > 0) {
            result.addElement(list.get(keys.nextElement()));
        }

		while (keys.hasMoreElements()) {
			final client.framework.models.Comparable object = (client.framework.models.Comparable) list
					.get(keys.nextElement());

			boolean added = false;
			for (int j = 0; j < result.size(); j++) {
				if (((client.framework.models.Comparable) result.elementAt(j))
						.compareTo(object) < 0) {
                    result.insertElementAt(object, j);
                    added = true;
                    break;
                }
			}

            if (!added) {
                result.addElement(object);
            }
		}
		return result;
	}

	/**
	 * Builds header-then-members order for each row of TEAMCOLORS. A header is a fresh player
	 * named "Team #k" with that team's colour, and its score is the sum of its members' scores.
	 * Members keep the order of playerlist, and a player whose team number has no TEAMCOLORS row
	 * appears nowhere in the result.
	 */
	@SuppressWarnings("unchecked")
    private static Vector createTeamList(Vector playerlist, AbstractGame model) {
		int[][] teams = AbstractGame.TEAMCOLORS;
		Vector result = new Vector(playerlist.size() + teams.length);

		for (int team_no = 0; team_no < teams.length; team_no++) {
			// Team numbers start at 0 but labels start at 1, so team 0 gets "Team #1".
			// drawPlayerList detects headers by this name prefix.
			AbstractPlayer team = model.newPlayer("", Utils
                    .buildString(new Object[] { "Team #", new Integer(team_no + 1) }));
			team.setColor(teams[team_no][0], teams[team_no][1], teams[team_no][2]);

			result.addElement(team);

			int nofPlayers = playerlist.size();
			int teamScore = 0;
            for (int player_no = 0; player_no < nofPlayers; player_no++) {
                AbstractPlayer player = (AbstractPlayer) playerlist.elementAt(player_no);
                if (player.getTeam() == team_no) {
                    teamScore += player.getScore().intValue();
                    result.addElement(player);
                }
            }

			team.setScore(teamScore);
		}
		return result;
	}

	/**
	 * Paints the sorted or team-grouped list as LINE_HEIGHT rows, each showing the name on the
	 * left and the score in brackets on the right. Outside the game (inGame false) each row is
	 * filled with the player's colour, a green or red ready dot is drawn, and the text uses the
	 * inverted colour. In game, only the text is drawn, in the player's own colour.
	 */
	public static void drawPlayerList(final Graphics graphics,
			final int screenWidth, final int screenHeight, final AbstractGame model,
			boolean inGame) {

		final int readySize = 7;

		Vector sortedlist = Utils.sort(model.getPlayerlist());
        if (model.isTeamsEnabled()) {
            sortedlist = Utils.createTeamList(sortedlist, model);
        }

		// Entry count
		int line = 0;

		boolean teamsEnabled = model.isTeamsEnabled();
		for (int i = 0; i < sortedlist.size(); i++) {
			// Only rows that end strictly above screenHeight are drawn; with a height of 100, rows
			// 0 to 5 fit (5*15+15 = 90) and row 6 (105) is skipped.
			if (line * LINE_HEIGHT + LINE_HEIGHT < screenHeight) {
				int offset = 2;
				int r, g, b;

				AbstractPlayer player = (AbstractPlayer) sortedlist.elementAt(i);

				// Blank line before each further team header
				if (teamsEnabled && line != 0
						&& player.getName().startsWith("Team #")) {
                    line++;
                }

				r = player.getColor()[0];
				g = player.getColor()[1];
				b = player.getColor()[2];

				graphics.setColor(r, g, b);
                if (!inGame) {
                    graphics.fillRect(0, line * LINE_HEIGHT, screenWidth, LINE_HEIGHT);
                }

				if (!inGame) {
					// Ready indicator
					boolean ready = player.isReady();
					graphics.setColor(ready ? 0 : 255,
							ready ? 255 : 0, 0);
					// The dot is centred in the row: (15 - 7) / 2 = 4, so row n gets a 7-pixel
					// circle at x 4, y n*15+4, filled and then outlined in black.
					graphics.fillArc((LINE_HEIGHT - readySize) / 2, line
							* LINE_HEIGHT + (LINE_HEIGHT - readySize) / 2,
							readySize, readySize, 0, 360);
					graphics.setColor(0, 0, 0);
					graphics.drawArc((LINE_HEIGHT - readySize) / 2, line
							* LINE_HEIGHT + (LINE_HEIGHT - readySize) / 2,
							readySize, readySize, 0, 360);

					// Inverting each channel keeps the text readable on the filled row, for
					// example a red row (255,0,0) gets cyan text (0,255,255). The name is moved
					// right by 14 pixels to clear the dot.
					r = 255 - r;
					g = 255 - g;
					b = 255 - b;
					offset += 2 * readySize;
				}

				graphics.setColor(r, g, b);
				String name = player.getName();
                if (player.equals(model.getSelf())) {
                    name = Utils.buildString(new Object[] { name, " (Me)" });
                }
				graphics.drawString(name, offset, line * LINE_HEIGHT,
						0);
				graphics.drawString(Utils.buildString(new Object[] { "[",
						player.getScore(), "]" }), screenWidth - 2, line
						* LINE_HEIGHT, Graphics.RIGHT | Graphics.TOP);
			}
			// The counter advances for skipped rows too, so once one row falls below the screen
			// every later row is skipped as well.
			line++;
		}
	}

	/**
	 * Returns a mutable image of the given size filled entirely with one RGB colour.
	 */
	public static Image createImage(final int width, final int height,
			final int red, final int green, final int blue) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(red, green, blue);
		g.fillRect(0, 0, width, height);
		return image;
	}

	/**
	 * Concatenates the toString results in array order; a null element makes the toString call
	 * throw a NullPointerException.
	 */
	public static String buildString(final Object[] objects) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < objects.length; i++) {
            buffer.append(objects[i].toString());
        }
		return buffer.toString();
	}
}
