/*
 * One run of an Animation's nodes, from start for length entries, with its own scale and offset.
 */
package app.ui;

public final class Segment
{
	public int index;
	public Animation owner;
	public int start;
	public int length;
	public float scaleX = 1.0F;
	public float scaleY = 1.0F;
	public float offsetX;
	public float offsetY;
}
