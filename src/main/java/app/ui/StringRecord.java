/*
 * Record that adds a Latin-1 text, read the same way as NamedRecord.
 */
package app.ui;

import mojo.ByteReader;

public final class StringRecord extends BaseRecord
{
	public String text;

	@Override
	public final void read(ByteReader reader)
	{
		super.read(reader);
		text = reader.readLatin1String();
	}
}
