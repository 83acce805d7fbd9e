package mojo.net;

import mojo.NumberFormatter;
import mojo.Platform;
import mojo.Utf8TextBuilder;
import mojo.util.ObjectHashMap;
import mojo.util.ObjectList;

final class JsonParser {
	private static final ObjectList EMPTY_ARRAY = new ObjectList(0);

	private String text;
	private int index = 0;

	public JsonParser(String jsonString) {
		this.text = jsonString;
	}

	private String nextChars(int n) throws JsonException {
		int i = this.index;
		int j = i + n;
		if (j >= text.length()) {
			throw new JsonException(errorMessage("Substring bounds error"));
		}
		this.index += n;

		return text.substring(i, j);
	}

	private String errorMessage(String s) {
		Utf8TextBuilder b = new Utf8TextBuilder(s);
		b.appendObject(" at character ");
		NumberFormatter.appendInt(b, index);
		b.appendObject(" of ");
		b.appendObject(text);
		return b.toString();
	}

	/**
	 * Steps the cursor back by a single character and never below zero, so it undoes only the last
	 * single read.
	 */
	private void back() {
		if (index > 0) --index;
	}

	/**
	 * Returns 0 once the input is exhausted, and callers treat 0 as end of input.
	 */
	private char nextChar() {
		char c;
		if (index < text.length()) {
			c = text.charAt(index++);
		} else {
			c = 0;
		}
		return c;
	}

	/**
	 * Skips whitespace, control characters and comments, then returns the first other character,
	 * or 0 at the end. A '/' that does not start a comment has its follower unread and is
	 * returned.
	 */
	private char nextClean() throws JsonException {
		for (;;) {
			char c = nextChar();
			if (c == '/') {
				switch (nextChar()) {
				case '*':
					for (;;) {
						c = nextChar();
						if (c == 0) {
							throw new JsonException(errorMessage("Unclosed comment."));
						} else if (c == '*') {
							if (nextChar() == '/') {
								break;
							}
							back();
						}
					}
					break;
				case '/':
					do {
						c = nextChar();
					} while (c != '\n' && c != '\r' && c != 0);
					break;
				default:
					back();
					return '/';
				}
			} else if (c == '#') {
				do {
					c = nextChar();
				} while (c != '\n' && c != '\r' && c != 0);
			} else if (c == 0 || c > ' ') {
				return c;
			}
		}
	}

	public final Object nextValue() throws JsonException {
		char c = nextClean();
		char q;
		// Chooses the kind of value from its first significant character: quotes start a string,
		// '[' an array and '{' an object. Anything else falls through to the bare-value scan
		// below.
		switch (c) {
		case '"':
		case '\'':
			q = c;
			Utf8TextBuilder sb = new Utf8TextBuilder();

			for (;;) {
				c = nextChar();
				switch (c) {
				case 0:
				case '\n':
				case '\r':
					throw new JsonException(errorMessage("Unterminated string"));
				case '\\':
					c = nextChar();
					switch (c) {
					case 'b':
						sb.appendChar('\b');
						break;
					case 't':
						sb.appendChar('\t');
						break;
					case 'n':
						sb.appendChar('\n');
						break;
					case 'f':
						sb.appendChar('\f');
						break;
					case 'r':
						sb.appendChar('\r');
						break;
					case 'u':
						sb.appendChar((char) Integer.parseInt(nextChars(4), 16));
						break;
					case 'x':
						sb.appendChar((char) Integer.parseInt(nextChars(2), 16));
						break;
					default:
						sb.appendChar(c);
					}
					break;
				default:
					if (c == q) {
						return sb.toString();
					}
					sb.appendChar(c);
				}
			}
		case '[':
			back();
			ObjectList array = new ObjectList();
			if (nextClean() == '[') {
				c = nextClean();
				if (c == ']') {
					return EMPTY_ARRAY;
				}
				for (;;) {
					// Each pass unreads the first character of the element, which the previous
					// nextClean already consumed, so it can be examined again here. An empty slot
					// such as the middle of "[1,,2]" becomes null, giving [1, null, 2].
					back();
					c = nextClean();
					if (c == ',') {
						back();
						array.add(null);
					} else {
						back();
						array.add(nextValue());
					}
					switch (nextClean()) {
					case ',':
					case ';':
						// A separator directly before ']' ends the array, so "[1,2,]" gives two
						// elements.
						if (nextClean() == ']') {
							return array;
						}
						break;
					case ']':
						return array;
					default:
						throw new JsonException(errorMessage("Expected a ',' or ']'"));
					}
				}
			} else {
				throw new JsonException(errorMessage("A JSONArray text must start with '['"));
			}
		case '{':
			back();
			ObjectHashMap p = new ObjectHashMap();
			if (nextClean() == '{') {
				for (;;) {
					c = nextClean();
					switch (c) {
					case 0:
						throw new JsonException(errorMessage("A JSONObject text must end with '}'"));
					case '}':
						return p;
					default:
						back();
						String key = Platform.toStringSafe(nextValue());
						c = nextClean();
						// Accepts '=' and '=>' in place of ':'; the '>' is optional and is unread
						// when absent.
						if (c == '=') {
							if (nextChar() != '>') {
								back();
							}
						} else if (c != ':') {
							throw new JsonException(errorMessage("Expected a ':' after a key"));
						}
						p.put(key, nextValue());
					}
					switch (nextClean()) {
					case ',':
					case ';':
						if (nextClean() == '}') {
							return p;
						}
						// The character after the separator starts the next key, so it is unread
						// for the next pass.
						back();
						break;
					case '}':
						return p;
					default:
						throw new JsonException(errorMessage("Expected a ',' or '}'"));
					}
				}
			} else {
				throw new JsonException(errorMessage("A JSONObject text must begin with '{'"));
			}
		}

		// The type of a bare value is decided by its first character.
		char first = c;
		Utf8TextBuilder sb = new Utf8TextBuilder();
		// Collects characters up to a control character or a delimiter, then unreads the delimiter
		// so the enclosing array or object parser sees it.
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
			sb.appendChar(c);
			c = nextChar();
		}
		back();
		String string = sb.toString().trim();
		if (string.equals("")) {
			throw new JsonException(errorMessage("Missing value."));
		}
		if (string.equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		}
		if (string.equalsIgnoreCase("false")) {
			return Boolean.FALSE;
		}
		if (string.equalsIgnoreCase("null")) {
			return null;
		}
		// Numbers containing '.', 'e' or 'E' become Float. Others become Integer when they fit and
		// Long otherwise, so "12" gives an Integer and "3000000000" a Long.
		if ((first >= '0' && first <= '9') || first == '.' || first == '-' || first == '+') {
			if (string.indexOf('.') > -1 || string.indexOf('e') > -1 || string.indexOf('E') > -1) {
				return Float.parseFloat(string);
			} else {
				long n = NumberFormatter.parseLong(string);
				if (n <= Integer.MAX_VALUE && n >= Integer.MIN_VALUE) {
					return new Integer((int) n);
				} else {
					return new Long(n);
				}
			}
		}

		// If it is a word with no type, it might be
		// an undefined variable or object, so we
		// will return it as is instead of erroring.
		return string;
	}
}
