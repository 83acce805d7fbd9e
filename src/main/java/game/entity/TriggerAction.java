/*
 * Draw command with no stored data that adds a mine to the stage when its priority is 32.
 */
package game.entity;

import mojo.ByteReader;

public final class TriggerAction extends DrawCommand {

	@Override
	public void read(ByteReader reader) {
	}

	@Override
	protected void drawNow(Actor attacker, float x, float y) {
		if (priority == 32) {
			Stage stage = GameScreen.stage;
			stage.addMine();
		}
	}
}
