/*
 * Tile entry whose row, column and level are filled from the tiles asset into the static pool.
 */
package app.ui;

import mojo.Texture;

public final class Cell
{
	static int instanceCount;
	static Cell[] pool;
	
	int	row;
	int column;
	int	level;
	Texture sprite;
}
