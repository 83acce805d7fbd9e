/*
 * Reads the mf asset through load, which checks a header and CRC32, decrypts the body in place and
 * fills static tables. findEntry checks data against the stored size and checksum pairs, and
 * applyAliases renames files for a chosen alias; both do nothing useful before load.
 */
package mojo;

import mojo.util.Crc32;

import proguard.annotation.Keep;

/**
 * Reads the encoded <code>mf</code> asset: basic app strings, entry data,
 * expected sizes and checksums of named entries, file names and file name aliases.
 */
@Keep
public class Manifest {
	static String title;
	static String versionName;
	static String packageName;
	static String locale;
	static short[] entries;
	public static String[] fileNames;
	static String[] aliases;
	/**	Names of entries with a known size and checksum.		*/
	private static String[] keys;
	/**	Expected sizes of the named entries.		*/
	private static int[] keyValues;
	/**	Expected CRC32 checksums of the named entries.		*/
	private static int[] keyChecks;

	Manifest() {

	}

	static ByteReader findEntry(String nameQuery, ByteReader entry) {
		// Before load every entry passes unchecked; an entry whose name is listed must match both
		// its recorded size and its CRC32, otherwise null is returned.
		if (keys == null) return entry;

		for (int i = 0; i < keys.length; i++) {
			if (nameQuery.equals(keys[i])) {
				final int keyValue = keyValues[i], crc = keyChecks[i];
				if (entry.limit != keyValue) return null;
				if (Crc32.checksum(entry.data, 0, keyValue) != crc) {
					return null;
				}
				return entry;
			}
		}
		return entry;
	}

	/**	Loads, verifies and decodes the manifest asset.		*/
	static void load() {
		ByteReader input = Platform.loadAsset("mf");
		if (input == null) throw new IllegalStateException();

		int length = input.remaining();
		if (length < 8) throw new IllegalStateException();
		// The header is a 16-bit magic value, then the 16-bit total size, which must equal the
		// bytes available, then a CRC32 of everything after the first 8 bytes.
		if ((input.readShort() & 0xFFFF) != 0xACDC) throw new IllegalStateException();

		int size = input.readShort() & 0xFFFF;
		if (length != size) throw new IllegalStateException();
		if (Crc32.checksum(input.data, 8, size - 8) != input.readInt()) throw new IllegalStateException();

		// The checksum is verified before decryption, so it covers the encrypted bytes.
		decrypt(input.data, 8, size - 8);
		title = input.readLatin1String();
		versionName = input.readLatin1String();
		packageName = input.readLatin1String();
		locale = input.readLatin1String();

		int t, w;
		w = input.readShort();
		if (w > 0) {
			entries = new short[7 * w];
			input.readShorts(entries, 0, entries.length);
		}

		w = input.readShort();
		keys = new String[w];
		keyValues = new int[w];
		keyChecks = new int[w];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = input.readLatin1String();
			keyValues[i] = input.readInt();
			keyChecks[i] = input.readInt();
		}

		w = input.readShort();
		fileNames = new String[w];
		for (int i = 0; i < fileNames.length; i++) {
			fileNames[i] = input.readLatin1String();
		}

		t = input.readShort();
		if (t > 0) {
			// The alias table is sized by the file count, and each record first names the file
			// index it belongs to.
			aliases = new String[w];
			for (int i = 0; i < t; i++) {
				w = input.readShort();
				aliases[w] = input.readLatin1String();
			}
		}
	}

	static void applyAliases(String alias) {
		if (aliases == null) return;

		for (int i = 0, t = fileNames.length; i < t; i++) {
			String subName = aliases[i];
			if (subName != null) {
				boolean switched = false;
				int aLen = alias.length(), sLen = subName.length();
				for (int j = 0, k; j < sLen; j = ++k) {
					// Walks the comma-separated alias list one item at a time; for the list hd,sd
					// and alias sd, the item hd fails and the item after the comma matches.
					k = subName.indexOf(',', j + 1);
					if (k == -1) k = sLen;
					if (k - j == aLen && subName.regionMatches(j, alias, 0, aLen)) {
						switched = true;
						break;
					}
				}

				if (switched) {
					subName = fileNames[i];
					int limit = subName.lastIndexOf('.');
					Utf8TextBuilder builder = new Utf8TextBuilder(subName.length() + 1 + alias.length());
					builder.appendRange(subName, 0, limit);
					builder.appendCharFast('@');
					builder.appendObject(alias);
					builder.appendRange(subName, limit, subName.length());
					fileNames[i] = builder.toString();
				}
			}
		}
	}

	static void decrypt(byte[] data, int offset, int length) {
		// XORs the data with a keystream of 32-bit words, low byte first, built from two 16-bit
		// multiply-with-carry states; applying it twice restores the input.
		int j = offset, k = length / 4, m = 362436069, n = 521288629;
		for (int i = 0; i < k; j+=4) {
			int num = (m << 16) + n;
			data[j] ^= num >> 0;
			data[j + 1] ^= num >> 8;
			data[j + 2] ^= num >> 16;
			data[j + 3] ^= num >> 24;
			m = (m & 0xFFFF) * 36969 + (m >> 16 & 0xFFFF);
			n = (n & 0xFFFF) * 18000 + (n >> 16 & 0xFFFF);
			++i;
		}
		int numerator = (m << 16) + n;
		// The 0 to 3 trailing bytes use the next keystream word, one byte per position.
		for (int i1 = 0, t = length & 3; i1 < t; i1++, ++j) {
			data[j] ^= (numerator >> (i1 * 8));
		}
	}
}
