package game.entity;

import app.ui.Sprite;
import app.ui.Ticker;
import mojo.ByteReader;

/**
 * A stage layer of animated decorations. Stage reads it with the stage, updates it once every
 * object is placed (each decoration is shaded by the stage's light, as the stage's enabled markers
 * are) and then finishes it, which puts its decorations on the running screen.
 */
public final class Renderer {
	private Sprite[] sprites;
	private int[] colors;
	private boolean shaded;

	/** Field order: shaded flag (1 bit), decoration count, each decoration record. */
	public final void read(ByteReader reader) {
		shaded = reader.readBit();
		sprites = new Sprite[reader.readShort()];
		colors = new int[sprites.length];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = (Sprite) reader.readObject();
		}
	}

	public final void update(Stage stage) {
		for (int i = 0; i < sprites.length; i++) {
			colors[i] = shaded ? stage.mapIndex(sprites[i]) : sprites[i].color;
		}
	}

	public final void finish() {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] instanceof Ticker) {
				IdleState state = IdleState.get();
				state.enter((Ticker) sprites[i]);
				state.body.color = colors[i];
				GameScreen.current.addNode(state);
			}
		}
	}
}
