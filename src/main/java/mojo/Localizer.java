/*
 * Maps source strings to translated text for the platform language. loadStrings fills a table
 * keyed by 64-bit string hashes from two parallel asset string arrays, and translate looks strings
 * up in it, returning the input when nothing matches.
 */
package mojo;

import mojo.util.LongHashMap;
import mojo.util.SeededMath;

public final class Localizer {

	public static String language;
	static LongHashMap translations;
	
	/**
	 * Returns s unchanged until loadStrings has built a table, and also when s's hash has no
	 * entry.
	 */
	static String translate(String s) {
		LongHashMap map = translations;
		if (map == null)
			return s;
		long loc = hashKey(s);
		Object o = map.get(loc);
		return o == null ? s : (String) o;
	}

	static void loadStrings() {
		// language is reset to "en" first; if the platform language is also "en", no assets are
		// read.
		String oldLang = language = "en";
		String newLang = Platform.getLanguage();
		if (oldLang.equals(newLang))
			return;
		ByteReader is1 = Platform.loadAsset("nls");
		if (is1 == null)
			return;
		ByteReader is2 = Platform.loadAsset("nls_" + newLang);
		if (is2 == null) {
			is1.release();
			return;
		}
		String[] keys = is1.readStringArray();
		String[] texts = is2.readStringArray();
		is1.release();
		is2.release();
		if (keys.length != texts.length)
			return; // bad resource file
		LongHashMap map = translations = new LongHashMap(keys.length, 70);
		for (int i = 0; i < keys.length; i++) {
			String item = texts[i];
			// Empty translations are left out, so translate falls back to the source text for
			// them.
			if (item.length() == 0)
				continue;
			long loc = SeededMath.hashString(keys[i]);
			map.put(loc, item);
		}
		language = newLang;
		Manifest.applyAliases(newLang);
	}

	private static long hashKey(String s) {
		// computes 64-bit hash value of string
		int n = s.length();
		long seed = -1431655766L;
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			// A form feed is skipped together with the character after it, so neither affects the
			// hash; the parity test still uses the original index.
			if (c == '\f') {
				i++;
				continue;
			}
			if ((i & 1) == 0) {
				seed ^= (seed >> 3) * c ^ (seed << 7);
			} else {
				seed ^= (seed << 11) + c ^ (seed >> 5) ^ -1L;
			}
		}
		return seed;
	}
}
