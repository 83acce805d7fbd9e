/*
 * Before painting, copies the label color onto the first child label, which onBoundsChanged picks
 * up; during a paused tutorial its alpha pulses from pooled interpolator 23.
 */
package app.ui;

import mojo.PooledNode;
import mojo.Renderer;
import mojo.geom.Interpolator;
import mojo.screen.GameScreen;
import mojo.widget.PanelContainer;
import mojo.widget.TextLabel;

public final class TintedFrame extends PanelContainer {
	private TextLabel frame;
	int frameIndex;

	@Override
	public final void paint() {
		if (frame != null) {
			int c = MainScreen.labelColor;
			if (GameScreen.tutorialActive && paused) {
				Interpolator phase = (Interpolator) PooledNode.pool[23];
				// Scales the first sample component by 255/65536, so a sample of 65536 gives alpha
				// 255.
				c = Renderer.withAlpha(c, phase.sample(GameScene.frameCount % phase.endValue)[0] * 255 >> 16);
			}
			frame.color = c;
		}
		super.paint();
	}

	@Override
	public final void onBoundsChanged() {
		super.onBoundsChanged();
		if (children[0] instanceof TextLabel) {
			frame = (TextLabel) children[0];
		}
	}
}
