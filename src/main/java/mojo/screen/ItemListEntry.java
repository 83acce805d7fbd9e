/*
 * A pooled entry holding a string array that read loads from a byte stream and passes through NLS.
 * The static getters cast the pool slot for the given id, so that slot must hold an ItemListEntry.
 */
package mojo.screen;

import mojo.ByteReader;
import mojo.PooledNode;

public final class ItemListEntry extends PooledNode {
	public String[] items;

	public static String getItem(int id, int index) {
		return ((ItemListEntry) PooledNode.pool[id]).items[index];
	}

	public static String[] getItems(int id) {
		return ((ItemListEntry) PooledNode.pool[id]).items;
	}

	@Override
	public final void read(ByteReader in) {
		items = NLS(in.readLatin1StringArray());
	}
}
