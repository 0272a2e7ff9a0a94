package client.framework.views;

import client.framework.Utils;
import client.framework.models.AbstractGame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * View for the game lobby. The game lobby screen is similar for all games:
 * Information about the current session is displayed and if the game has not
 * already started it's possible to change settings and select whether you are
 * ready to start the game.
 */
public class LobbyView extends GameCanvas implements CommandListener {

	private Command startGame;
	private Command exit;
	private Command ready;
	private Command changeSettings;
	private AbstractGame model;
	private Command returnToGame;

	/**
	 * Creates the lobby view for the given game.
	 * 
	 * @param model
	 *            the model representing the current game
	 */
	public LobbyView(AbstractGame model) {
		// Passing false keeps normal key event delivery.
		super(false);
		this.model = model;
		setCommandListener(this);
		activateCommands();
	}

	/*
	 * Overridden methods from GameCanvas
	 */

	/**
	 * Called when the user selects a command, calls the method of the model
	 * corresponding to the underlying command object.
	 * 
	 * @param command
	 *            the Command selected by the user
	 * @param canvas
	 *            the Displayable (Canvas) where the Command occurred
	 */
	public void commandAction(Command command, Displayable canvas) {
		// Identity comparison works because each command object is created once in
		// activateCommands.
		if(command == ready)
			model.fireReadySelected();
		else if(command == startGame)
			model.startGame();
		else if(command == changeSettings)
			model.fireChangeSettingsSelected();
		else if(command == exit)
			model.quit();
		else if(command == returnToGame)
			model.fireReturnToGameSelected();
	}

	public void paint(Graphics graphics) {
		super.paint(graphics);
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		graphics.setColor(0x00FFFFFF);
		// Fills the whole canvas white so that the previous frame does not show through behind the
		// player list.
		graphics.fillRect(0, 0, getWidth(), getHeight());
		
		Utils.drawPlayerList(graphics, getWidth(), getHeight(), model, false);
	}

	private void activateCommands() {
		startGame = new Command("Start game", "Start", Command.SCREEN, 2);
		exit = new Command("Exit", "Exit", Command.EXIT, 5);
		ready = new Command("Ready", "Ready", Command.OK, 6);
		changeSettings = new Command("Change settings", "Settings", Command.SCREEN, 9);
		// Created here but only added once setGameStarted(true) is called.
		returnToGame = new Command("Return to game", "Return", Command.OK, 11);

		addCommand(startGame);
		addCommand(exit);
		addCommand(ready);
		addCommand(changeSettings);
	}

	/**
	 * Safe to call repeatedly, since adding a command already present or removing an absent one
	 * has no effect.
	 */
	public void setGameStarted(boolean started) {
		if(started) {
			removeCommand(changeSettings);
			removeCommand(ready);
			removeCommand(startGame);
			addCommand(returnToGame);
		} else {
			addCommand(changeSettings);
			addCommand(ready);
			addCommand(startGame);
			removeCommand(returnToGame);
		}
	}

	public void notifyAboutPlayerListChanged() {
		// repaint() only schedules paint(); the list is redrawn asynchronously.
		repaint();
	}

}
