/*
 * Draws text into an Android bitmap with a sans-serif Paint and uploads it into a GL texture owned
 * by a TextSprite. Metrics come lazily from the font parameters inherited from TextLayout, and
 * each overriding method calls initMetrics before using them. renderText first asks
 * updateLinesCache for the flat line and run records. It then draws every run at its line's
 * baseline, colored from the sprite's palette, and passes the texture and text size to
 * sprite.init.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import javax.microedition.khronos.opengles.GL10;
import mojo.util.SeededMath;

public final class BitmapTextRenderer extends TextLayout {

	/**
	 * baseline is the scaled ascent, the y of the first line's baseline. lineHeight is the scaled
	 * ascent plus descent plus extraSpacing. blankLineHeight is what an empty line advances.
	 */
	private int lineHeight, baseline, blankLineHeight;
	private Paint paint;

	/**
	 * A non-null paint marks the metrics as computed, so the work runs once. Example: a raw ascent
	 * of 18.3 at 100 percent gives 19, a descent of 4.1 gives 5, and a spacing of 2 gives a
	 * lineHeight of 26. A lineSpacingPercent of 50 then gives a blankLineHeight of 13, by integer
	 * division.
	 */
	private void initMetrics() {
		if (paint != null) return;
		paint = createPaint();
		int ascent = (int) Math.ceil(-paint.ascent() * ascentPercent / 100.0f);
		int descent = (int) Math.ceil(paint.descent() * descentPercent / 100.0f);
		baseline = ascent;
		lineHeight = ascent + descent + extraSpacing;
		blankLineHeight = lineHeight * lineSpacingPercent / 100;
	}

	private Paint createPaint() {
		Typeface tf = createTypeface();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG
			| Paint.DEV_KERN_TEXT_FLAG);
		paint.setTypeface(tf);
		paint.setTextSize(fontSize);
		paint.setColor(0xffffffff);
		return paint;
	}

	private Typeface createTypeface() {
		Typeface tf = Typeface.SANS_SERIF;
		// fontStyle 1 means bold and 2 means italic; any other value gives a normal face.
		return Typeface.create(tf, fontStyle == 1 ? Typeface.BOLD : fontStyle == 2 ? Typeface.ITALIC : Typeface.NORMAL);
	}

	/**
	 * Returns the full line height, which updateLinesCache adds for each non-empty line.
	 */
	@Override
	public final int getAscent() {
		initMetrics();
		return lineHeight;
	}

	/**
	 * The width is rounded up to whole pixels; this is the advance renderText later adds after
	 * each run.
	 */
	@Override
	public final int measureRun(char[] chars, int offset, int length) {
		initMetrics();
		return (int) Math.ceil(paint.measureText(chars, offset, length));
	}

	@Override
	protected final void renderText(TextSprite sprite, char[] chars, int length, int align) {
		initMetrics();
		updateLinesCache(sprite, chars, 0, length);
		int lineCount = this.lineCount, maxWidth = this.maxWidth, totalHeight = this.totalHeight;
		// A widest line of 0, as with text made only of newlines, draws nothing, so the sprite
		// keeps the zero size that setText gave it.
		if (maxWidth == 0) return;
		int width = maxWidth, height = totalHeight, tw, th;
		// Unless Gl.isFlagSet(), the texture is rounded up to powers of two and the bitmap gets
		// one spare pixel where it fits. Example: a width of 100 gives tw 128 and a bitmap width
		// of 101, while 128 stays 128.
		if (!Gl.isFlagSet()) {
			tw = SeededMath.nextPowerOfTwo(width);
			th = SeededMath.nextPowerOfTwo(height);
			width = Math.min(width + 1, tw);
			height = Math.min(height + 1, th);
		} else {
			tw = width;
			th = height;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// drawText takes y as the baseline, so the first line starts one scaled ascent down.
		int left = 0, top = this.baseline;
		Canvas canvas = new Canvas(bitmap);
		int[] lineData = this.lineData, runData = this.runData;
		Paint paint = this.paint;
		int lineIndex = 0, runIndex = 0;
		int[] colors = sprite.palette;
		// Each line record is 4 ints (start, end, width, run count), and each run record is 4 ints
		// (start, end, width, color index).
		for (int i = 0; i < lineCount; i++) {
			// skip the line's start and end offsets
			lineIndex += 2;
			int lineOffset = lineData[lineIndex++];
			int lineRuns = lineData[lineIndex++];
			// A zero width marks an empty line; it advances by the same blankLineHeight that
			// updateLinesCache counted for it.
			if (lineOffset == 0) {
				top += blankLineHeight;
				continue;
			}
			width = maxWidth;
			int x = left;
			// Flag 0x10 shifts the line by half the slack (centered), and 0x02 alone shifts it by
			// the full slack (right-aligned). Example: with maxWidth 200 and a line of 120,
			// centering gives x 40 and right alignment gives x 80.
			if ((align & 0x12) != 0) x += (width - lineOffset) >> ((align & 0x10) != 0 ? 1 : 0);
			for (int j = 0; j < lineRuns; j++) {
				int st = runData[runIndex++], e = runData[runIndex++], off = runData[runIndex++], cr =
					runData[runIndex++], col = (colors != null) ? colors[cr] : 0xffffffff;
				paint.setColor(col);
				canvas.drawText(chars, st, e - st, x, top, paint);
				// Runs are placed one after another by their measured widths.
				x += off;
			}
			top += lineHeight;
		}
		// The bitmap goes into the top-left corner of a texture that may be larger.
		Texture texture = Gl.createTexture(tw, th, 4);
		bitmap.getWidth();
		bitmap.getHeight();
		texture.bind();
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		bitmap.recycle();
		Texture.unbind();
		// The sprite gets the text's size, not the texture's size.
		sprite.init(texture, maxWidth, totalHeight);
	}

	/**
	 * An empty line adds the blank line height, as in updateLinesCache.
	 */
	@Override
	public final int getLineHeight() {
		initMetrics();
		return blankLineHeight;
	}

	/**
	 * The last line's extra spacing, which updateLinesCache leaves out of the height, so
	 * measureBlock gives the height that renderText draws.
	 */
	@Override
	public final int getDescent() {
		initMetrics();
		return extraSpacing;
	}

	/**
	 * Returns the same value as getDescent; updateLinesCache subtracts it once from the total
	 * height.
	 */
	@Override
	public final int getExtraSpacing() {
		initMetrics();
		return extraSpacing;
	}

	@Override
	public final int getBlankLineHeight() {
		initMetrics();
		return blankLineHeight;
	}
}
