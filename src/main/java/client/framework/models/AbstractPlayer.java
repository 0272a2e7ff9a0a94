/*
 * Models one game player: its id, name, random starting color, team, score, ready flag, square
 * size, speed and a Sprite that draws it. setImage rebuilds the sprite image whenever color, team
 * color or size changes, and every position setter also moves the sprite, so the two stay in step.
 * setPosition derives a one-step movement vector from the previous setPosition, and move() replays
 * it on each call. getAttributeValues and setAttributeValues turn the state into eleven strings in
 * a fixed order and back, and compareTo ranks players by score, then by name.
 */
package client.framework.models;

import client.framework.Utils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class AbstractPlayer implements Comparable {

	private String id;
	private String name;
	/**
	 * RGB components, each drawn at random from 0 to 255 in the constructor and clamped to that
	 * range by setColor.
	 */
	private int[] color;
	private int team;
	/**
	 * Stays null until the first setTeamColor; later calls keep the first array.
	 */
	private int[] teamColor;
	private Integer score;
	private boolean ready;
	private int size;
	private int speed;
	private Sprite sprite;
	/**
	 * Both start at -1, -1; lastPosition changes only in setPosition, so move, setX and setY leave
	 * it behind.
	 */
	private int[] position;
	private int[] lastPosition;
	/**
	 * Per-step offset for move(); each component is -speed, 0 or speed.
	 */
	private int[] movement;
	private int[] screenResolution;

	protected AbstractPlayer (String id, String name, int size, int speed) {
		this.id = id;
		this.name = name;
		this.size = size;
		this.speed = speed;
		this.ready = false;
		this.team = -1;
		this.position = new int[]{-1, -1};
		this.lastPosition = new int[]{-1, -1};
		this.movement = new int[2];
		this.score = new Integer(0);

		Random r = new Random();
		color = new int[3];
		color[0] = r.nextInt(256);
		color[1] = r.nextInt(256);
		color[2] = r.nextInt(256);

		// Must come after color is filled, because createSprite reads color and size to build the
		// first image.
		this.sprite = createSprite();
		this.screenResolution = new int[2];
	}

	public AbstractPlayer (String id, String name) {
		this(id, name, 10, 1);
	}

	public AbstractPlayer (String id) {
		this(id, "");
	}

	public String getId () {
		return id;
	}

	public String getName () {
		return name;
	}

	public void setName (String name) {
		this.name = name;
	}

	/**
	 * Returns the stored array itself; writing into it changes the color, but nothing is redrawn
	 * until setImage runs.
	 */
	public int[] getColor () {
		return color;
	}

	public void setColor (int red, int green, int blue) {
		color[0] = checkColor(red);
		color[1] = checkColor(green);
		color[2] = checkColor(blue);

		setImage();
	}

	/**
	 * Stores the caller's array, not a copy, and only when none is set yet; every call still
	 * redraws.
	 */
	public void setTeamColor (int[] color) {
		if (teamColor == null) {
			teamColor = color;
		}

		setImage();
	}

	public void setImage () {
		Image image = Utils.createImage(size, size, color[0], color[1], color[2]);

		if (teamColor != null) {
			Graphics graphics = image.getGraphics();
			graphics.setColor(teamColor[0], teamColor[1], teamColor[2]);
			// Both triangles share the diagonal from (0, size/2) to (size/2, 0), so together they
			// fill the top-left quarter; with size 10 that is the 5 by 5 square at the origin.
			graphics.fillTriangle(0, size / 2, size / 2, 0, size / 2, size / 2);
			graphics.fillTriangle(0, size / 2, size / 2, 0, 0, 0);
		}

		sprite.setImage(image, size, size);
	}

	public String toString () {
		// Example: name "Ann" with score 3 gives "Ann   [3]".
		return new StringBuffer(getName()).append("   [").append(getScore()).append("]").toString();
	}

	public Integer getScore () {
		return score;
	}

	public void setScore (int score) {
		this.score = new Integer(score);
	}

	public boolean isReady () {
		return ready;
	}

	public void setReady (boolean ready) {
		this.ready = ready;
	}

	public int getTeam () {
		return team;
	}

	public void setTeam (int team) {
		this.team = team;
	}

	/**
	 * Matches on id and name; the argument's id and name must be non-null, because equals is
	 * called on them.
	 */
	public boolean equals (Object object) {
		if (!(object instanceof AbstractPlayer)) {
			return false;
		}

		AbstractPlayer p2 = (AbstractPlayer) object;
		return p2.getId().equals(getId()) && p2.getName().equals(getName());
	}

	public Sprite getSprite () {
		return sprite;
	}

	public void setScreenResolution (int [] screenResolution) {
		this.screenResolution = screenResolution;
	}

	public int[] getScreenResolution () {
		return screenResolution;
	}

	public void setX (int x) {
		position[0] = x;
		sprite.setPosition(x, position[1]);
	}

	public void setY (int y) {
		position[1] = y;
		sprite.setPosition(position[0], y);
	}

	/**
	 * The vector is computed from lastPosition before it is overwritten, so it points from the
	 * previous setPosition to this one.
	 */
	public void setPosition (int x, int y) {
		calculateMovementVector(x, y);

		position[0] = x;
		position[1] = y;
		lastPosition[0] = x;
		lastPosition[1] = y;

		sprite.setPosition(x, y);
	}

	/**
	 * Compound assignment narrows the sum to int, so from x = 5 a dx of 0.7 leaves x at 5.
	 */
	public void move (double dx, double dy) {
		position[0] += dx;
		position[1] += dy;
		sprite.setPosition(position[0], position[1]);
	}

	public void move () {
		move(movement[0], movement[1]);
	}

	public int[] getPosition () {
		return position;
	}

	public void setSize (int size) {
		this.size = size;
		setImage();
	}

	public int getSize () {
		return size;
	}

	public int getSpeed(){
		return speed;
	}

	public void setSpeed (int speed){
		this.speed = speed;
	}

	/**
	 * The order is name, red, green, blue, score, team, ready, x, y and the two screen resolution
	 * values; setAttributeValues reads the same indexes.
	 */
	public String[] getAttributeValues () {
		return new String[] {
				name,
				Integer.toString(color[0]),
				Integer.toString(color[1]),
				Integer.toString(color[2]),
				score.toString(),
				Integer.toString(team),
				ready ? "true" : "false",
				Integer.toString(position[0]),
				Integer.toString(position[1]),
				Integer.toString(screenResolution[0]),
				Integer.toString(screenResolution[1]),
		};
	}

	/**
	 * Needs at least eleven entries with numbers at 1 to 5 and 7 to 10, or parsing throws. Only
	 * the exact text "true" sets ready, and resetMovement at the end clears the vector setPosition
	 * derived, so a received position never starts the player moving.
	 */
	public void setAttributeValues (String[] values) {
		name = values[0];
		int red = Integer.parseInt(values[1]);
		int green = Integer.parseInt(values[2]);
		int blue = Integer.parseInt(values[3]);
		setColor(red, green, blue);
		setScore(Integer.parseInt(values[4]));
		setTeam(Integer.parseInt(values[5]));
		setReady("true".equals(values[6]));

		int xPos = Integer.parseInt(values[7]);
		int yPos = Integer.parseInt(values[8]);
		setPosition(xPos, yPos);

		int screenX = Integer.parseInt(values[9]);
		int screenY= Integer.parseInt(values[10]);
		setScreenResolution(new int[] {screenX, screenY });

		resetMovement();
	}

	/**
	 * Sorts ascending by score, e.g. scores 5 and 3 give 2; on equal scores the names compare in
	 * reverse, and a non-player argument makes this player rank higher.
	 */
	public int compareTo (Comparable object) {
		if (!(object instanceof AbstractPlayer)) {
			return 1;
		}

		AbstractPlayer otherPlayer = (AbstractPlayer) object;
		if (getScore().intValue() != otherPlayer.getScore().intValue()) {
			return getScore().intValue() - otherPlayer.getScore().intValue();
		} else {
			return otherPlayer.getName().compareTo(getName());
		}
	}

	protected void resetMovement () {
		movement[0] = 0;
		movement[1] = 0;
	}

	/**
	 * Keeps only the sign of each delta, scaled by speed: dx = -7 with speed 2 gives 7 / -7 * 2 =
	 * -2. While the last x is negative, as before the first setPosition, the vector is left
	 * unchanged.
	 */
	private void calculateMovementVector (int newX, int newY) {
		if (lastPosition[0] >= 0) {
			int oldX = lastPosition[0];
			int oldY = lastPosition[1];

			int dx = (newX - oldX);
			int dy = (newY - oldY);

			movement[0] = Math.abs(dx) > 0 ? Math.abs(dx) / dx * getSpeed() : 0;
			movement[1] = Math.abs(dy) > 0 ? Math.abs(dy) / dy * getSpeed() : 0;
		}
	}

	private Sprite createSprite () {
		return new Sprite(Utils.createImage(size, size, color[0], color[1], color[2]));
	}

	/**
	 * Clamps to 0..255, e.g. 300 becomes 255 and -5 becomes 0.
	 */
	private int checkColor (int amount) {
		if (amount <= 0) {
			return 0;
		} else if (amount >= 255) {
			return 255;
		}
		return amount;
	}

}
