package client.brickblock.objects;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Model Class.
 * Sprite that is a hole.
 */
public class Trap extends Sprite {
	public Trap(int x, int y) throws IOException {
		// A failed image load throws IOException, which the caller must handle.
		super(Image.createImage("/client/brickblock/objects/hole.png"));
		setPosition(x, y);
	}
}
