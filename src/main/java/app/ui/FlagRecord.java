/*
 * Record whose enabled flag stays true unless a presence bit brings a stored value.
 */
package app.ui;

import mojo.ByteReader;

public final class FlagRecord extends BaseRecord
{
	public boolean enabled = true;

	@Override
	public final void read(ByteReader reader)
	{
		super.read(reader);
		int n = reader.readBits(1);
		if ((n & 1) != 0) enabled = reader.readBool();
	}
}
