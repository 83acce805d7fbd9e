/*
 * Reads a record's owning sprite; subclasses call super.read first and then read their own fields.
 */
package app.ui;

import mojo.ByteReader;
import mojo.PooledNode;

public class BaseRecord extends PooledNode
{
	public byte kind;
	public Segment segment;
	public Sprite owner;

	@Override
	public void read(ByteReader reader)
	{
		owner = (Sprite)reader.readObject();
	}
}
