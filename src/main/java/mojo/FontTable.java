/*
 * Reads the table of font entries and picks, into a static shared by every table, the first entry
 * that lists the current language or lists none. findByCode then maps a kind code to a loaded font
 * through that entry.
 */
package mojo;

public final class FontTable extends PooledNode {
	private FontEntry[] entries;
	private static FontEntry matched;
	
	/**
	 * Kinds are signed bytes, so only codes from -128 to 127 can match; returns null before any
	 * table has matched.
	 */
	public static Font findByCode(int code) {
		FontEntry items = matched;
		if (items == null) return null;
		for (int i = 0, len = items.ids.length; i < len; i++) {
			if (items.kinds[i] == code) {
				return Font.byIndex(items.ids[i]);
			}
		}
		return null;
	}
	
	@Override public void read(ByteReader in) {
		FontEntry[] list = entries = new FontEntry[in.readShort()];
		for (int i = 0; i < list.length; i++) {
			FontEntry entry = new FontEntry();
			entry.read(in);
			list[i] = entry;
		}
		
		// an entry without names matches every language
		String name = Localizer.language;
		for (int i = 0, len = entries.length; i < len; i++) {
			FontEntry entry = entries[i];
			boolean hasName = entry.names.length == 0;
			
			if (!hasName) {
				for (int j = 0; j < entry.names.length; j++) {
					if (name.equals(entry.names[j])) {
						hasName = true;
						break;
					}
				}
			}
			// When no entry matches, the entry chosen by an earlier read is kept.
			if (hasName) {
				matched = entry;
				break;
			}
		}
	}
	
}
