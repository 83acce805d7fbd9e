/*
 * Record with a slot byte that is read only when its presence bit is set and stays 0 otherwise.
 */
package app.ui;

import mojo.ByteReader;

public final class ShortRecord extends BaseRecord
{
	public short slot;

	@Override
	public final void read(ByteReader reader)
	{
		super.read(reader);
		int n = reader.readBits(1);
		if ((n & 1) != 0) slot = (short)reader.readByte();
	}
}
