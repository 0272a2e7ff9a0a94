package client.framework.views;

import client.framework.Utils;
import client.framework.models.AbstractGame;
import client.framework.models.AbstractPlayer;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * GameView must be extended by games based on the simple sprite-and-collision
 * framework, offering support for automatic movement and collision detection.
 */
public abstract class GameView extends GameCanvas implements CommandListener {

	protected AbstractGame model;
	protected LayerManager layerManager;
	protected TiledLayer background;
	private boolean showStats;
	private Command exit;
	protected int boardWidth;
	protected int boardHeight;
	private Image bgImage;
	private int offsetY;
	private int offsetX;
	private boolean running = false;

	public GameView(AbstractGame model) {
		// Passing true suppresses key events, so input is read only by polling getKeyStates.
		super(true);
		setFullScreenMode(true);
		this.model = model;
		this.layerManager = new LayerManager();
		// Abstract and called from the constructor, so the subclass implementation runs before the
		// subclass's own fields and constructor body are initialised.
		bgImage = createBackgroundImage();
		setCommandListener(this);
		// Labelled "Lobby" because it returns to the lobby rather than quitting.
		exit = new Command("Lobby", Command.BACK, 0);
		addCommand(exit);
	}

	
	
	/*
	 * Interface for the model
	 */
	
	/**
	 * Notifies the view that the model has changed and the board needs to be
	 * redrawn.
	 */
	public void fireBoardChanged() {
		// GameCanvas returns a new Graphics on each call, so the translation applied in drawBoard
		// does not accumulate.
		drawBoard(getGraphics());
	}

	/*
	 * The internal player engine
	 */
	
	/**
	 * Runs one game step: checks the input, moves the opponents and the own
	 * player, handles collisions and redraws the board.
	 */
	public void check() {
		// Opponents move before the own movement is computed, so collisions are tested against
		// their updated positions.
		specialCheck();
		checkInput();
		moveOpponents();
		int[] movement = calculateMovement();
		if (movement[0] != 0 || movement[1] != 0) {
			// All three detectors test the proposed position. The own player is moved only when
			// none reports a hit; otherwise the handlers decide.
			AbstractPlayer collidesWithPlayer = detectPlayerCollision(model.getSelf(), movement);
			Object collidesWithObject = detectObjectCollision(model.getSelf(), movement);
			int collidesWithWall = detectWallCollision(model.getSelf(), movement);
			if (collidesWithObject == null && collidesWithPlayer == null
					&& collidesWithWall == 0)
				model.fireSelfMoved(movement);
			else {
				// start flash and vibration
				model.flashAndVibrate();
				// notify subclass
				if (collidesWithPlayer != null)
					handlePlayerCollision(collidesWithPlayer, movement);
				if (collidesWithObject != null)
					handleObjectCollision(collidesWithObject, movement);
				// Wall bits are 0x10 left, 8 right, 4 top and 2 bottom. Each hit snaps the player
				// to that edge. For example, with boardWidth 176 and size 16 the player goes to x
				// = 160.
				if (collidesWithWall > 0) {
					if ((collidesWithWall & 0x10) > 0)
						model.getSelf().setX(0);
					if ((collidesWithWall & 8) > 0) {
						model.getSelf().setX(
								boardWidth - model.getSelf().getSize());
					}
					if ((collidesWithWall & 4) > 0) {
						model.getSelf().setY(0);
					}
					if ((collidesWithWall & 2) > 0) {
						model.getSelf().setY(
								boardHeight - model.getSelf().getSize());
					}
				}
			}
		}
		// Redraws on every step, even when nothing moved.
		fireBoardChanged();
	}

	public int[] getSize() {
		return new int[] { boardWidth, boardHeight };
	}

	/**
	 * Moves all opponent sprites using their movement prediction algorithm (or
	 * no algorithm at all).
	 */
	private void moveOpponents() {
		Hashtable players = model.getPlayerlist();
		Enumeration ids = players.keys();
		while(ids.hasMoreElements()) {
			AbstractPlayer player = (AbstractPlayer) players.get(ids.nextElement());
			// The own player is skipped because its movement comes from the keys.
			if (!player.equals(model.getSelf()))
				player.move();
		}
	}

	/**
	 * Polls the key states; while the fire key is pressed drawBoard shows the
	 * player statistics.
	 * <p>
	 * Subclasses are encouraged to call the parent method for platform
	 * indepedent events.
	 */
	public void checkInput() {
		// check if user wants to display the player statistics
		int keyState = getKeyStates();
		// Keeps showStats equal to whether fire is currently held.
		if (((keyState & GameCanvas.FIRE_PRESSED) != 0) != showStats)
			showStats = !showStats;
	}

	/**
	 * Draws the background image, the board border and all layers, then
	 * flushes the off-screen buffer.
	 * 
	 * @param graphics
	 *            the canvas to draw on
	 */
	public void drawBoard(Graphics graphics) {
		// The background is drawn at the screen origin; everything after the translate is relative
		// to the centred board.
		graphics.drawImage(bgImage, 0, 0, 0);
		// The translation stays on the passed Graphics, so callers should pass a fresh Graphics as
		// fireBoardChanged does.
		graphics.translate(offsetX, offsetY);
		graphics.setColor(0x00000000);
		// drawRect covers w+1 by h+1 pixels, so this outline lies one pixel outside the board area
		// on every side.
		graphics.drawRect(-1, -1, boardWidth + 1, boardHeight + 1);
		layerManager.paint(graphics, 0, 0);
		// While fire is held the player statistics are drawn over the board, from the screen origin.
		if (showStats) {
			graphics.translate(-offsetX, -offsetY);
			Utils.drawPlayerList(graphics, getWidth(), getHeight(), model, true);
		}
		flushGraphics();
	}

	/**
	 * Returns to the lobby when the exit command is selected.
	 * 
	 * @param command
	 *            the Command selected by the user
	 * @param displayable
	 *            the Displayable where the Command occurred
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command.equals(exit))
			model.viewLobby();
	}

	/**
	 * Checks for collisions between the specified mover and the other players.
	 * Feel free to override this method to offer more sophisticated collision
	 * detection algorithms: just be sure not to manipulate the positions of
	 * sprites since this might affect movement in various ways.
	 * 
	 * @param mover
	 *            the element to check collision for
	 * @param movement
	 *            movement indicator (0 for not moving, negative for reverse,
	 *            positive for forward movement)
	 * @return the first player the mover would collide with, null otherwise
	 */
	protected AbstractPlayer detectPlayerCollision(AbstractPlayer mover, int[] movement) {
		final Hashtable players = model.getPlayerlist();
		final Sprite moverSprite = mover.getSprite();
		
		// The sprite is shifted only to test the proposed position and is moved back below. Any
		// exit in between would leave it displaced.
		moverSprite.move(movement[0], movement[1]);

		AbstractPlayer collidesWith = null;
		Enumeration ids = players.keys();
		while (ids.hasMoreElements()) {
			AbstractPlayer player = (AbstractPlayer) players.get(ids.nextElement());
			// Uses pixel-level collision. When several players overlap, which one is returned
			// depends on Hashtable enumeration order.
			if (!mover.equals(player) && moverSprite.collidesWith(player.getSprite(), true)) {
				collidesWith = player;
				break;
			}
		}
		moverSprite.move(-movement[0], -movement[1]);
		
		return collidesWith;
	}

	protected void initPlayers() {
		final Hashtable players = model.getPlayerlist();
		Enumeration ids = players.keys();
		while (ids.hasMoreElements()) {
			AbstractPlayer player = (AbstractPlayer) players.get(ids.nextElement());
			Sprite sprite = player.getSprite();
			// Index 0 is the layer closest to the viewer, so players paint over layers added
			// earlier. A sprite inserted before (an earlier game, or a player added meanwhile) is
			// removed first, as not every LayerManager's insert does that itself.
			layerManager.remove(sprite);
			layerManager.insert(sprite, 0);
		}
	}

	/*
	 * All methods required to be implemented by subclasses
	 */

	protected abstract Image createBackgroundImage();

	/**
	 * Subclasses must implement subclass-specific code to be run before the
	 * checkInput, detectCollision and move methods are called.
	 */
	protected abstract void specialCheck();

	/**
	 * Called whenever a player collision is detected.
	 * <p>
	 * Subclasses MUST implement this method.
	 * 
	 * @param collidingPlayer
	 *            the player colliding with the current player
	 * @param movement
	 *            movement indicator
	 */
	protected abstract void handlePlayerCollision(AbstractPlayer collidingPlayer, int[] movement);

	/**
	 * Called whenever the current player collides with an object. This method
	 * must decide what to do with the player, i.e. if the player should be
	 * moved in case of pushable objects or other complicated
	 * animation-dependent stuff.
	 * <p>
	 * This method is called before the current player is moved for collision
	 * prevention.
	 * <p>
	 * Subclasses MUST implement this method.
	 * 
	 * @param collidingObject
	 *            the object colliding with the current player
	 * @param movement
	 *            movement indicator
	 */
	public abstract void handleObjectCollision(Object collidingObject, int[] movement);

	/**
	 * Detects collisions between player and objects. Subclasses must provide
	 * the collision detection algorithm for object collision checking.
	 * <p>
	 * Important: Do not move the player inside this method, use the sprites
	 * move() method for this step instead! Otherwise, animation flickering may
	 * occur.
	 * 
	 * @param mover
	 *            the element to check collision for
	 * @param movement
	 *            movement indicator (0 for not moving, negative for reverse,
	 *            positive for forward movement)
	 * 
	 * @return the object if a collision was detected, null otherwise. The
	 *         returned object itself depends on the underlying game.
	 */
	public abstract Object detectObjectCollision(AbstractPlayer mover, int[] movement);

	
	
	/*
	 * Calculation methods
	 */
	
	/**
	 * Calculates the movement for the current player by analyzing user input.
	 */
	private int[] calculateMovement() {
		// Opposite keys cancel and diagonals combine. For example, left and up at speed 3 give
		// {-3, -3}.
		int keyState = getKeyStates();
		int x = 0;
		int y = 0;
		if ((keyState & LEFT_PRESSED) != 0)
			x--;
		if ((keyState & RIGHT_PRESSED) != 0)
			x++;
		if ((keyState & UP_PRESSED) != 0)
			y--;
		if ((keyState & DOWN_PRESSED) != 0)
			y++;
		int speed = model.getSelf().getSpeed();
		return new int[] { x * speed, y * speed };
	}

	/*
	 * CollisionDetection methods
	 */
	
	/**
	 * Detects wall collisions for the specified mover, i.e. border conditions for
	 * an element.
	 * 
	 * @return a bit mask of the walls hit, 0 if none
	 */
	protected int detectWallCollision(AbstractPlayer mover, int[] movement) {
		Sprite sprite = mover.getSprite();
		// Tests the position after the proposed movement. Bits combine, so a top-left corner gives
		// 0x14.
		int xPos = sprite.getX() + movement[0];
		int yPos = sprite.getY() + movement[1];
		int width = sprite.getWidth();
		int height = sprite.getHeight();
		int collisions = 0;
		if (xPos < 0)
			collisions |= 0x10; // left
		if (xPos > boardWidth - width)
			collisions |= 8; // right
		if (yPos < 0)
			collisions |= 4; // top
		if (yPos > boardHeight - height)
			collisions |= 2; // bottom
		return collisions;
	}


	/**
	 * Notifies the view about a disconnected player. The implementation handles
	 * everything for you.
	 * 
	 * @param player
	 *            the player that the model notified to be removed
	 */
	public void removePlayer(AbstractPlayer player) {
		layerManager.remove(player.getSprite());
		fireBoardChanged();
	}

	public void notifyAboutPlayerAdded(AbstractPlayer player) {
		// No redraw here; the sprite appears on the next board change.
		layerManager.insert(player.getSprite(), 0);
	}
	
	/**
	 * screenResolution is the board size, which is centred on the screen. For example, a 240-wide
	 * screen and a 176-wide board give offsetX 32. A board larger than the screen gives negative
	 * offsets.
	 */
	public void startGame(int[] screenResolution) {
        setFullScreenMode(true);
        running = true;
        this.boardWidth = screenResolution[0];
        this.boardHeight = screenResolution[1];
        offsetX = (getWidth() - boardWidth) / 2;
		offsetY = (getHeight() - boardHeight) / 2;
		// initPlayers removes each sprite before inserting it, so players added earlier via
		// notifyAboutPlayerAdded or in an earlier game are not duplicated.
		initPlayers();
	}

	public boolean isRunning() {
		return running;
	}


	public void stopGame() {
		running = false;
		// Subclasses release their game-specific state in clean().
		clean();
	}


	protected abstract void clean();

}
