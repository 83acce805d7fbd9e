/*
 * Converts between strings and bytes: hex from NumberFormatter.DIGITS, a two-pass UTF-8 decoder
 * for sequences of up to three bytes, the matching encoder and Latin-1 truncation. It also checks
 * for blank text and formats integers with commas through a shared scratch builder.
 */
package mojo.util;

import mojo.NumberFormatter;
import mojo.Platform;
import mojo.Utf8TextBuilder;

public final class StringCodec {
  /**
   * Each byte becomes two chars, high nibble first; 0x3C gives DIGITS[3] and then DIGITS[12].
   */
  public static String toHex(byte[] bytes) {
    final char[] digitsLower = NumberFormatter.DIGITS;
    char[] hex = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i];
      hex[i * 2 + 0] = digitsLower[(b >> 4) & 0xF];
      hex[i * 2 + 1] = digitsLower[b & 0xF];
    }
    return Platform.charsToString(hex, hex.length);
  }

  public static String fromUtf8(byte[] data, int length) {
    int end = length;
    // Returns null when length exceeds the array; bytes past length are ignored.
    if (end > data.length) return null;
    int count = 0;
    int i = 0;
    // The first pass sizes the output from lead bytes alone, skipping continuation bytes
    // unchecked. Bounds and continuation bytes are validated in the second pass.
    while (i < end) {
      int c = data[i++] & 0xFF;
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          // 0xxxxxxx
          count++;
          break;
        case 12:
        case 13:
          // 110x xxxx, 10xx xxxx
          i += 1;
          count++;
          break;
        case 14: // 1110 xxxx, 10xx xxxx, 10xx xxxx
          i += 2;
          count++;
          break;
        default:
          // Rejected by the decoding pass below.
          count++;
          break;
      }
    }
    char[] text = new char[count];
    i = 0;
    int j = 0;
    while (i < end) {
      int c = data[i++] & 0xFF;
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          // 0xxxxxxx
          text[j++] = (char) c;
          break;
        case 12:
        case 13:
          // 110x xxxx, 10xx xxxx
          if (i + 1 > end) return null;
          var y = data[i++];
          if ((y & 0xC0) != 0x80) return null;
          // For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
          text[j++] = (char) (((c & 0x1F) << 6) | (y & 0x3F));
          break;
        case 14:
          if (i + 2 > end) return null;
          // 1110 xxxx, 10xx xxxx, 10xx xxxx
          var y1 = data[i++];
          var z = data[i++];
          if ((y1 & 0xC0) != 0x80 || (z & 0xC0) != 0x80) return null;
          text[j++] = (char) (((c & 0x0F) << 12) | ((y1 & 0x3F) << 6) | ((z & 0x3F) << 0));
          break;
        // Lead bytes 0x80-0xBF and 0xF0-0xFF land here, so four-byte sequences are rejected.
        default:
          // 10xx xxxx, 1111 xxxx
          return null;
      }
    }
    return Platform.charsToString(text, text.length);
  }

  // Scratch buffer for formatting integers with thousands separators.
  private static Utf8TextBuilder scratchBuilder = new Utf8TextBuilder(32);

  public static void appendThousands(Utf8TextBuilder buf, int value) {
    if (Math.abs(value) < 1000) {
      NumberFormatter.appendInt(buf, value);
      return;
    }
    scratchBuilder.length = 0;
    NumberFormatter.appendInt(scratchBuilder, value);

    int nchars = scratchBuilder.length;
    // The count excludes a minus sign: -1234567 has 8 chars, giving (8-2)/3 = 2 separators and 2
    // leading chars, which prints -1,234,567.
    int separators = (value >= 0 ? nchars - 1 : nchars - 2) / 3;
    int trailing = nchars - (separators * 3);
    int i = 0;

    buf.appendBuffer(scratchBuilder, i, i += trailing);
    while (separators-- > 0) {
      buf.appendCharFast(',');
      buf.appendBuffer(scratchBuilder, i, i += 3);
    }
  }

  public static boolean isBlank(String text) {
    if (text == null) return true;
    for (int i = 0, len = text.length(); i < len; i++) {
      // Any char at or below space, control chars included, counts as blank.
      if (text.charAt(i) > ' ') return false;
    }
    return true;
  }

  public static String trimToNull(String text) {
    if (text == null) return null;
    text = text.trim();
    if (text.length() == 0) return null;
    return text;
  }

  public static byte[] toUtf8Bytes(String s) {
    int strLen = s.length();

    int utf8len = 0;
    for (int i = 0; i < strLen; i++) {
      var c = s.charAt(i);
      // Char 0 becomes the two bytes 0xC0 0x80 rather than a zero byte, and each char, surrogates
      // included, is encoded on its own in up to three bytes.
      if (c > 0 && c <= 0x7f) {
        utf8len++;
      } else if (c == 0 || (c >= 0x80 && c <= 0x7ff)) {
        utf8len += 2;
      } else {
        utf8len += 3;
      }
    }

    byte[] sink = new byte[utf8len];
    for (int i = 0, j = 0; i < strLen; i++) {
      var c = s.charAt(i);
      if (c > 0 && c <= 0x7f) {
        sink[j++] = (byte) c;
      } else if (c == 0 || (c >= 0x80 && c <= 0x7ff)) {
        sink[j++] = (byte) (0xc0 | (0x1f & (c >> 6)));
        sink[j++] = (byte) (0x80 | (0x3f & c));
      } else {
        sink[j++] = (byte) (0xe0 | (0x0f & (c >> 12)));
        sink[j++] = (byte) (0x80 | (0x3f & (c >> 6)));
        sink[j++] = (byte) (0x80 | (0x3f & c));
      }
    }
    return sink;
  }

  public static byte[] toLatin1Bytes(String s) {
    byte[] sink = new byte[s.length()];
    for (int i = 0; i < sink.length; i++) {
      // Keeps the low 8 bits of each char, so chars above 0xFF lose their high bits.
      sink[i] = (byte) (s.charAt(i) & 0xFF);
    }
    return sink;
  }
}
