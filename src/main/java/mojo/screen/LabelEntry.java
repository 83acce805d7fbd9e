/*
 * A pooled entry holding one string read as Latin-1 and passed through NLS. getLabel casts the
 * pool slot at the given id to this type.
 */
package mojo.screen;

import mojo.ByteReader;
import mojo.PooledNode;

public final class LabelEntry extends PooledNode {
	public String label;

	public static String getLabel(int id) {
		return ((LabelEntry) PooledNode.pool[id]).label;
	}
	@Override
	public final void read(ByteReader in) {
		label = NLS(in.readLatin1String());
	}
}
