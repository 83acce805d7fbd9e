/*
 * Shows a progress bar whose level bounds come from the level's offsets array. setLevel loads
 * stored progress and level index, then onUpdate feeds pendingSteps into setWidth in small chunks
 * so the bar animates. setWidth moves to the next level when progress reaches levelEnd, and
 * rebuilds the label only when the index changes.
 */
package app.ui;

import game.entity.BitStore;
import mojo.Image;
import mojo.IntRect;
import mojo.NumberFormatter;
import mojo.Renderer;
import mojo.Sprite3;
import mojo.Utf8TextBuilder;
import mojo.screen.LabelEntry;
import mojo.widget.Widget;

public final class LevelMeter extends Widget {
	Image backBar, fillBar;
	Sprite3 levelIcon;
	private int levelIndex, progress, levelEnd;
	private int[] thresholds;
	private BitStore levelData;
	private int levelStart, filledWidth;
	int preferredWidth, preferredHeight, maxValue, lastLevel, pendingSteps;

	// Replaces the two-character placeholder starting at '$' with the number
	private static void appendNumber(Utf8TextBuilder builder, String text, int value) {
		int indexOf = text.indexOf('$');
		int length = text.length();
		if (indexOf > 0)
			builder.appendRange(text, 0, indexOf);
		NumberFormatter.append(builder, value);
		// Skips both the '$' and the character after it.
		indexOf+=2;
		if (indexOf < length)
			builder.appendRange(text, indexOf, length);
	}

	private void setWidth(int delta) {
		progress+=delta;
		// A single call advances at most one level, and thresholds needs an entry at levelIndex +
		// 1.
		if (progress >= levelEnd) {
			levelIndex++;
			levelStart = thresholds[levelIndex];
			levelEnd = thresholds[levelIndex + 1];
			if (delta > 0)
				GameActivity.instance.refreshHud();
		}
		// With maxValue 200, bounds 100 to 300 and progress 150, the width is 200 * 50 / 200 = 50;
		// equal bounds show a full bar.
		filledWidth = levelEnd > levelStart ? maxValue * (progress - levelStart) / (levelEnd - levelStart) : maxValue;
		if (lastLevel != this.levelIndex) {
			lastLevel = this.levelIndex;
			Utf8TextBuilder text = ColorUtil.hashCache;
			text.length = 0;
			// Level 0 leaves the label empty.
			if (levelIndex > 0)
				appendNumber(text, LabelEntry.getLabel(731), this.levelIndex);
			backBar.setText(text, 0);
		}
	}

	@Override
	public final void paint() {
		if (visible) {
			int c = fillBar.getHeight(),
			x = posX + 8,
			y = posY + 20 + c;
			int tc = MainScreen.labelColor;
			fillBar.drawAligned(x, y, 9);
			int alphaWidth = fillBar.getWidth();
			ColorUtil.updateSlot(768, x + alphaWidth + 6 + 20, y - 25);
			y+=5;
			Renderer.drawRect(0x44444444, x, y, maxValue, 4.0F);
			Renderer.drawRect(tc, x, y, filledWidth, 4.0F);
			backBar.drawAligned(x, y + 14, 5);
			if (ProgressBar.enabled) {
				levelIcon.setBlendMode(0xAAAAAAAA);
				levelIcon.drawAligned(x + maxValue, y + 14, 6);
			}
		}
	}

	public final void setLevel(BitStore level) {
		levelData = level;
		thresholds = level.data.offsets;
		progress = ScrambledIntStore.read(level.stateB);
		levelIndex = ScrambledIntStore.read(level.stateA);
		pendingSteps = 0;
		// Decrementing the index and zeroing both bounds makes setWidth(0) step back up and load
		// the real bounds; a zero delta skips the HUD refresh.
		levelIndex--;
		levelStart = levelEnd = 0;
		setWidth(0);
	}

	@Override
	public final void measure(IntRect measurement, int sizeSpecX, int sizeSpecY) {
		measurement.left = preferredWidth;
		measurement.top = preferredHeight;
	}

	@Override
	public final void onUpdate() {
		if (pendingSteps > 0) {
			// Each update moves at most 1/32 of the level span and at least 1, so a span of 320
			// advances 10 per update.
			int maxStep = Math.max((levelEnd - levelStart) / 32, 1);
			int step = Math.min(pendingSteps, maxStep);
			setWidth(step);
			pendingSteps-=step;
		}
	}
}
