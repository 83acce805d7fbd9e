/*
 * Adds to ItemDef2 an optional count byte and an optional name, each behind its own presence bit
 * that is read after the parent's fields.
 */
package app.ui;

import mojo.ByteReader;
import mojo.util.StringCodec;

public final class ItemExt extends ItemDef2
{
	public int count;
	public String name;

	@Override
	public final void read(ByteReader reader)
	{
		super.read(reader);
		int n = reader.readBits(2);
		if ((n & 1) != 0) count = reader.readByte();
		if ((n >> 1 & 1) != 0) name = StringCodec.trimToNull(reader.readLatin1String());
	}
}
