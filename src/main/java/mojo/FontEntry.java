/*
 * Reads one font choice from the stream in this order: language names, then a count of pairs, each
 * a font index and a kind code.
 */
package mojo;

public final class FontEntry extends PooledNode {
	short[] ids;
	byte[] kinds;
	String[] names;
	
	@Override public void read(ByteReader in) {
		names = in.readLatin1StringArray();
		int count = in.readShort();
		short[] idList = ids = new short[count];
		byte[] kindList = kinds = new byte[count];
		for (int i = 0; i < count; i++) {
			idList[i] = (short)in.readShort();
			kindList[i] = (byte)in.readByte();
		}
	}
}
