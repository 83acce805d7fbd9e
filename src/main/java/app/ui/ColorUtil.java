/*
 * Static color and drawing helpers plus shared scratch objects. Helpers that return tmpRect,
 * tmpVec or vecA hand back the same instance on every call, so a caller must use the result before
 * the next call. The four color matrices are filled by initColorMatrices, which GameScene runs at
 * startup.
 */
package app.ui;

import mojo.IntRect;
import mojo.Figure;
import mojo.GameBase;
import mojo.PooledNode;
import mojo.ResourceCache;
import mojo.Sprite;
import mojo.Utf8TextBuilder;
import mojo.geom.Interpolator;
import mojo.geom.Matrix;
import mojo.geom.MatrixWriter;
import mojo.widget.Screen;
import mojo.widget.Widget;

public final class ColorUtil
{
	public static final Utf8TextBuilder hashCache = new Utf8TextBuilder(64);
	public static final Matrix vecA = new Matrix();
	public static final Matrix vecB = new Matrix();
	public static final Matrix tmpVec = new Matrix();
	public static final Matrix vecE = new Matrix();
	public static final MatrixWriter matrixSepia = new MatrixWriter();
	public static final MatrixWriter matrixGrayscale = new MatrixWriter();
	public static final MatrixWriter matrixContrast = new MatrixWriter();
	public static final MatrixWriter matrixDimSepia = new MatrixWriter();
	public static final IntRect tmpRect = new IntRect();
	
	/**
	 * Samples an RGB color from a palette at the given index, scaling each
	 * fixed-point channel down to the 0-255 range before packing.
	 */
	public static int colorFromPalette(int paletteId, int gradientIndex)
	{
		Interpolator palette = (Interpolator)PooledNode.getFromPool(paletteId);
		// The index wraps modulo the palette's endValue. Channels are 16.16 fixed point, so 65536
		// maps to 255 and 32768 to 127, and the result is packed as RGB with a zero alpha byte.
		int[] rgb = palette.sample(gradientIndex % palette.endValue);
		int r = rgb[0] * 255 >> 16;
		int g = rgb[1] * 255 >> 16;
		return rgb[2] * 255 >> 16 | (r << 16 | g << 8);
	}
	
	/**
	 * Multiplies an ARGB color by a 4x4 color transform matrix.
	 */
	public static int applyColorMatrix(MatrixWriter matrix, int color)
	{
		float a = (color >> 24 & 255) / 255.0F;
		float r = (color >> 16 & 255) / 255.0F;
		float g = (color >> 8 & 255) / 255.0F;
		float b = (color >> 0 & 255) / 255.0F;
		// Row i of the matrix gives output channel i from r, g, b and a in 0..1; an identity
		// matrix returns the input, since 128/255 scaled back and rounded gives 128.
		float ro = matrix.m00 * r + matrix.m01 * g + matrix.m02 * b + matrix.m03 * a;
		float go = matrix.m10 * r + matrix.m11 * g + matrix.m12 * b + matrix.m13 * a;
		float bo = matrix.m20 * r + matrix.m21 * g + matrix.m22 * b + matrix.m23 * a;
		float ao = matrix.m30 * r + matrix.m31 * g + matrix.m32 * b + matrix.m33 * a;
		// floor(x + 0.5) rounds to the nearest integer, so 127.5 becomes 128.
		int ri = (int)Math.floor(ro * 255.0F + 0.5F);
		int gi = (int)Math.floor(go * 255.0F + 0.5F);
		int bi = (int)Math.floor(bo * 255.0F + 0.5F);
		int ai = (int)Math.floor(ao * 255.0F + 0.5F);
		return ai << 24 | ri << 16 | gi << 8 | bi;
	}
	
	public static IntRect measureComponent(Widget widget, int width, int height)
	{
		IntRect rect = tmpRect;
		widget.measure(rect, width, height);
		return rect;
	}
	
	public static Matrix tmpVectorA(float x, float y)
	{
		tmpVec.set(x, y);
		return tmpVec;
	}
	
	/** Loads the global color-adjustment matrices from their presets. */
	public static void initColorMatrices()
	{
		loadMatrix(matrixSepia, Palettes.SEPIA);
		loadMatrix(matrixGrayscale, Palettes.LUMA);
		loadMatrix(matrixContrast, Palettes.CONTRAST);
		loadMatrix(matrixDimSepia, Palettes.DIM_SEPIA);
	}
	
	public static void enableFlag(int elementId)
	{
		// Sets the mask bit numbered by the atlas frame index of the sprite's first part, so index
		// 3 sets bit value 8; disableFlag clears the same bit.
		int displayList = Sprite.getSprite(elementId).getPartIndex(0);
		ResourceCache cache = Sprite.getAtlas();
		int bits = cache.mask;
		bits = bits | 1 << cache.frameIndices[displayList];
		cache.setMask(bits);
	}
	
	public static void disableFlag(int elementId)
	{
		int displayList = Sprite.getSprite(elementId).getPartIndex(0);
		ResourceCache cache = Sprite.getAtlas();
		int mask = cache.mask;
		mask = mask & ~(1 << cache.frameIndices[displayList]);
		cache.setMask(mask);
	}
	
	/**
	 * Draws the figure part chosen by the global frame counter.
	 */
	public static void updateSlot(int figureId, int x, int y)
	{
		Figure figure = Figure.getFigure(figureId);
		// Cycles through parts 0..lastIndex, one per frame: lastIndex 3 at frame 10 draws part 2.
		int partCount = figure.lastIndex + 1;
		figure.drawPartAt(GameBase.frameCount % partCount, x, y);
	}
	
	/** Like updateSlot, but positioned by a matrix. */
	public static void setSlotPosition(int figureId, Matrix pos)
	{
		Figure figure = Figure.getFigure(figureId);
		int partCount = figure.lastIndex + 1;
		figure.drawPart(GameBase.frameCount % partCount, pos);
	}
	
	private static void loadMatrix(MatrixWriter matrix, float[] values)
	{
		// Picks the setter by length: 9 values as 3x3, 12 as 3x4, 16 as 4x4. Any other length
		// leaves the matrix unchanged.
		int length = values.length;
		if (length != 9)
		{
			if (length != 12)
			{
				if (length == 16) matrix.setMatrix4(values);
			}
			else
			{
				matrix.setMatrix34(values);
			}
		}
		else
		{
			matrix.setMatrix3(values);
		}
	}
	
	/** Adds a widget to the screen or removes it from its parent. */
	public static void updateChildVisibility(Screen screen, Widget widget, boolean visible)
	{
		if (visible)
		{
			// Only a widget without a parent is added, so repeated visible calls do not add it
			// twice.
			if (!widget.hasParent())
			{
				screen.add(widget);
				if (widget.isSelectable()) screen.setActive(widget);
			}
		}
		else
		{
			widget.removeFromParent();
		}
	}
	
	public static Matrix tmpVectorB(float x, float y)
	{
		vecA.assign(x, y);
		return vecA;
	}
}
