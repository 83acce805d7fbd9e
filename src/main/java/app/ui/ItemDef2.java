/*
 * Record with a label and a value, an extra short that stays -1 unless presence bit 0 is set, and
 * a tag that holds bit 1 as 0 or 1.
 */
package app.ui;

import mojo.ByteReader;

public class ItemDef2 extends BaseRecord
{
	public String label;
	public short value;
	public short tag;
	public short extra = -1;

	@Override
	public void read(ByteReader reader)
	{
		super.read(reader);
		int n = reader.readBits(2);
		label = reader.readLatin1String();
		value = (short)reader.readShort();
		if ((n & 1) != 0) extra = (short)reader.readShort();
		n = n >> 1;
		tag = (short)n;
	}
}
