/*
 * Converts between in-memory values and JSON text. write dispatches on the runtime type of a
 * value. It sends strings to writeString and Float to writeNumber. ObjectHashMap goes to
 * writeObject and ObjectList to writeArray, and both call write back for each member, so nesting
 * recurses. padding is the tab depth that writeNewline emits. parseObject and parseArray run a
 * JsonParser over the string and keep the top-level value only when it has the requested container
 * type.
 */
package mojo.net;

import mojo.NumberFormatter;
import mojo.Platform;
import mojo.Utf8TextBuilder;
import mojo.util.ObjectHashMap;
import mojo.util.ObjectList;

public final class Json {

	/**
	 * An Integer is returned as is. Any other value is parsed from its toString text, so the
	 * string "42" yields 42, and unparsable text yields defaultValue. The parsed long is narrowed
	 * with a plain int cast, which keeps only the low 32 bits.
	 */
	public static int getInt(ObjectHashMap map, String name, int defaultValue) {
		Object value = map.get(name);
		if (value == null) {
			return defaultValue;
		} else if (value instanceof Integer) {
			return (Integer) value;
		}
		try {
			return (int) NumberFormatter.parseLong(value.toString(), 0);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String getString(ObjectHashMap map, String name) {
		// A missing key and a stored null both give null.
		Object value = map.get(name);
		return value == null ? null : Platform.toStringSafe(value);
	}

	/**
	 * Appends v at the given tab depth and returns the same builder for chaining. Any type outside
	 * the listed ones throws IllegalArgumentException.
	 */
	public static Utf8TextBuilder write(Utf8TextBuilder out, int padding, Object v) {
		if (v == null) {
			out.appendObject("null");
		} else if (v instanceof String) {
			writeString(out, Platform.toStringSafe(v));
		} else if (v instanceof Boolean) {
			out.appendBoolean(((Boolean) v).booleanValue());
		} else if (v instanceof Byte) {
			NumberFormatter.appendNumber(out, ((Byte) v).byteValue());
		} else if (v instanceof Short) {
			NumberFormatter.appendNumber(out, ((Short) v).shortValue());
		} else if (v instanceof Integer) {
			NumberFormatter.appendNumber(out, ((Integer) v).intValue());
		} else if (v instanceof Long) {
			NumberFormatter.appendNumber(out, ((Long) v).longValue());
		} else if (v instanceof Float) {
			writeNumber(out, v);
		} else if (v instanceof ObjectHashMap) {
			writeObject(out, padding, (ObjectHashMap) v);
		} else if (v instanceof ObjectList) {
			writeArray(out, padding, (ObjectList) v);
		} else {
			throw new IllegalArgumentException();
		}
		return out;
	}

	private static Utf8TextBuilder writeObject(Utf8TextBuilder r, int padding, ObjectHashMap o) {
		// The first entry is written before the loop, so commas only go between entries. At
		// padding 0, a map holding a=1 becomes {, newline, one tab, "a":1, newline, }. The closing
		// brace sits back at the outer depth because padding is decremented before the last
		// newline.
		if (o.isEmpty()) r.appendObject("{}");
		else {
			r.appendChar('{');
			padding++;
			writeNewline(r, padding);
			Object[] keys = o.keyArray();
			Object key = keys[0];
			writeString(r, Platform.toStringSafe(key));
			r.appendChar(':');
			write(r, padding, o.get(key));
			final int l = keys.length;
			for (int i = 1; i < l; i++) {
				r.appendChar(',');
				writeNewline(r, padding);
				key = keys[i];
				writeString(r, Platform.toStringSafe(key));
				r.appendChar(':');
				write(r, padding, o.get(key));
			}
			writeNewline(r, --padding);
			r.appendChar('}');
		}
		return r;
	}

	private static Utf8TextBuilder writeArray(Utf8TextBuilder r, int padding, ObjectList a) {
		// Mirrors writeObject: items[0] is written alone and each later item is preceded by a
		// comma. Only the first size slots of items are read.
		final int l = a.size;
		if (l == 0) r.appendObject("[]");
		else {
			r.appendChar('[');
			padding++;
			writeNewline(r, padding);
			write(r, padding, a.items[0]);
			for (int i = 1; i < l; i++) {
				r.appendObject(",");
				writeNewline(r, padding);
				write(r, padding, a.items[i]);
			}
			writeNewline(r, --padding);
			r.appendChar(']');
		}
		return r;
	}

	private static Utf8TextBuilder writeString(Utf8TextBuilder r, String s) {
		if (s == null || s.length() == 0) {
			r.appendObject("\"\"");
			return r;
		}
		final int l = s.length();
		// lastChar remembers the previous character so the '/' case can tell whether it follows
		// '<'; this turns </ into <\/.
		char lastChar = '\0';
		r.appendChar('"');
		for (int i = 0; i < l; i++) {
			char c = s.charAt(i);
			String cAsString;

			switch (c) {
			case '"':
			case '\\':
				r.appendChar('\\');
				r.appendChar(c);
				lastChar = c;
				continue;
			case '/':
				// escape "</" so the output can be embedded in HTML
				if (lastChar == '<') r.appendChar('\\');
				r.appendChar(c);
				lastChar = c;
				continue;
			case '\b':
				cAsString = "\\b";
				break;
			case '\t':
				cAsString = "\\t";
				break;
			case '\n':
				cAsString = "\\n";
				break;
			case '\f':
				cAsString = "\\f";
				break;
			case '\r':
				cAsString = "\\r";
				break;
			default:
				if (c < ' ') {
					r.appendObject("\\u");
					r.appendZeroPadded(c);
					lastChar = c;
					continue;
				}
				r.appendChar(c);
				lastChar = c;
				continue;
			}
			r.appendObject(cAsString);
			lastChar = c;
		}
		r.appendChar('"');
		return r;
	}

	private static Utf8TextBuilder writeNumber(Utf8TextBuilder r, Object o) {
		// Float text such as "2.0" is cut back to "2". i walks left past the zeros to the dot,
		// steps over it, and the substring ends there. "1.5" has no trailing zero and stays
		// unchanged, and text with an exponent is left alone.
		String number = Platform.toStringSafe(o);
		// strip trailing zeros (and a trailing dot) of plain decimal numbers
		if (number.indexOf('.') > 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
			final int l = number.length();
			int i = l - 1;
			while (i > 0 && number.charAt(i) == '0') {
				i--;
			}
			if (number.charAt(i) == '.') i--;
			i++;
			if (i < l) number = number.substring(0, i);
		}
		r.appendObject(number);
		return r;
	}

	public static ObjectHashMap parseObject(String json) {
		Object o = parse(json);
		return o instanceof ObjectHashMap ? (ObjectHashMap) o : null;
	}

	public static ObjectList parseArray(String json) {
		Object o = parse(json);
		return o instanceof ObjectList ? (ObjectList) o : null;
	}

	private static Object parse(String json) {
		// Any exception from the parser, including one from malformed input, is swallowed and
		// reported as null. Callers therefore see the same null for bad JSON as for a top-level
		// value of the wrong type.
		try {
			return new JsonParser(json).nextValue();
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeNewline(Utf8TextBuilder r, int n) {
		r.appendChar('\n');
		for (int i = 0; i < n; i++) {
			r.appendChar('\t');
		}
	}

}
