/*
 * Constant tables. The float arrays are color matrix presets that ColorUtil.loadMatrix chooses by
 * length: nine values for 3x3 and twelve for 3x4. The int arrays hold ARGB colors and a threshold
 * list.
 */
package app.ui;

public interface Palettes
{
	float[] DIM_SEPIA = new float[]
	{
		0.235F, 0.461F, 0.113F, 0.206F, 0.411F, 0.1F, 0.163F, 0.32F, 0.079F
	};
	/**
	 * The three rows are identical, so every output channel gets the same weighted sum of the
	 * input.
	 */
	float[] NEUTRAL = new float[]
	{
		0.18F, 0.35F, 0.07F, 0.18F, 0.35F, 0.07F, 0.18F, 0.35F, 0.07F
	};
	float[] CONTRAST = new float[]
	{
		0.42F, 0.3F, 0.4F, 0.2F, 0.6F, 0.73F, 0.84F, 0.29F, 0.84F, 0.84F, 1.0F, 0.38F
	};
	/**
	 * As in NEUTRAL, the rows are equal, so all three output channels come out the same.
	 */
	float[] LUMA = new float[]
	{
		0.299F, 0.587F, 0.114F, 0.299F, 0.587F, 0.114F, 0.299F, 0.587F, 0.114F
	};
	float[] SEPIA = new float[]
	{
		0.393F, 0.769F, 0.189F, 0.349F, 0.686F, 0.168F, 0.272F, 0.534F, 0.131F
	};
	int[] PALETTE_A = new int[]
	{
		0xFFC2B9B0,
		0xFFFFFFFF,
		0xFF00BF99,
		0xFFBA7632,
		0xFFB89264,
		0xFFBA3A92,
		0xFF00ABD6,
		0xFFFF50C7,
		0xFFFFE6BE,
		0xFF998888,
	};
	int[] PALETTE_B = new int[]
	{
		0xFFC2B9B0,
		0xFFFFFFFF,
		0xFFB89264,
		0xFFFFE6BE,
		0xFFAD6F6F,
		0xFFFFADAD,
		0xFF998888,
		0xFF77BBFF,
		0xFFFF9920,
		0xFF40FF60,
	};
	int[] HIGHLIGHT_COLORS = new int[]
	{
		0xFFFFC454, 0xFFCB2937, 0xFFA05533
	};
	int[] THRESHOLDS = new int[]
	{
		70, 140, 200, 260
	};
}
