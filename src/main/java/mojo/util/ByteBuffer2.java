/*
 * Reads and writes big-endian integers and length-prefixed strings at position in buffer, stopping
 * at limit. Each put and get checks for room first and throws RuntimeException without moving
 * position when there is not enough. The no-argument constructor leaves buffer unset, so wrap must
 * supply an array before that instance is used. mark and reset save and swap a single position.
 */
package mojo.util;

import mojo.Platform;

/// Describes a byte queue for reading and writing to/from bytes in a network format.
public final class ByteBuffer2 {
	private static final int[] EMPTY_INTS = {};
	private static final short[] EMPTY_SHORTS = {};
	private static final byte[] EMPTY_BYTES = {};
	private static final String[] EMPTY_STRINGS = {};

	/// Constructs an empty buffer.
	public ByteBuffer2() {}
	/**
	 * markPosition is left unchanged.
	 */
	public final void wrap(byte[] data, int size) {
		buffer = data;
		this.position = 0;
		this.limit = size;
	}

	/// Constructs a buffer backed by a new 4096-byte array.
	public ByteBuffer2(byte dummy) {
		buffer = new byte[0x1000];
		limit = buffer.length;
	}

	public final void clear() {
		this.position = this.markPosition = 0;
		this.limit = buffer.length;
	}

	public final void mark() {
		markPosition = position;
	}
	public final void reset() {
		int mark = markPosition;
		// Swaps rather than restores, so a second reset returns to the position held before the
		// first.
		markPosition = position;
		position = mark;
	}

	public final void skip(int count) {
		if (count + position > limit) throw new RuntimeException();
		position += count;
	}

	public final int remaining() {
		return limit - position;
	}

	public final void putShort(int v) {
		if (position + 2 > limit) throw new RuntimeException();
		buffer[position++] = ((byte) (v >> 8 & 0xFF));
		buffer[position++] = ((byte) (v >> 0 & 0xFF));
	}

	public final void putByte(int v) {
		if (position >= limit) throw new RuntimeException();
		buffer[position++] = (byte) v;
	}

	public final void putBytes(byte[] data, int off, int len) {
		int nAvail = data.length - (off + len);
		// OR-ing the values gives a negative result if any of off, len, the room left after the
		// copy, or an overflowed off + len is negative.
		if ((off | len | nAvail | (off + len)) < 0 || position + len > limit) throw new RuntimeException();
		Platform.copyBytes(data, off, buffer, position, len);
		position += len;
	}

	public final void putLong(long v) {
		if (position + 8 > limit) throw new RuntimeException();
		buffer[position + 0] = ((byte) (v >> 56 & 0xFF));
		buffer[position + 1] = ((byte) (v >> 48 & 0xFF));
		buffer[position + 2] = ((byte) (v >> 40 & 0xFF));
		buffer[position + 3] = ((byte) (v >> 32 & 0xFF));
		buffer[position + 4] = ((byte) (v >> 24 & 0xFF));
		buffer[position + 5] = ((byte) (v >> 16 & 0xFF));
		buffer[position + 6] = ((byte) (v >> 8 & 0xFF));
		buffer[position + 7] = ((byte) (v >> 0 & 0xFF));
		position += 8;
	}

	public final void putInt(int v) {
		if (position + 4 > limit) throw new RuntimeException();
		buffer[position + 0] = ((byte) (v >> 24 & 0xFF));
		buffer[position + 1] = ((byte) (v >> 16 & 0xFF));
		buffer[position + 2] = ((byte) (v >> 8 & 0xFF));
		buffer[position + 3] = ((byte) (v >> 0 & 0xFF));
		position += 4;
	}

	/**
	 * Writes a 2-byte byte count, then the chars in modified UTF-8 as java.io.DataOutput.writeUTF
	 * lays them out. Char 0 takes two bytes and each surrogate half takes three. A null string is
	 * written as length 0, the same as an empty one.
	 */
	public final void putString(String str) {
		if (str == null) {
			putShort(0);
			return;
		}
		int strLen = str.length();
		int utf8Len = 0;
		for (int i = 0; i < strLen; ++i) {
			char c = str.charAt(i);
			if (c > 0 && c <= 0x007F) utf8Len++;
			else if (c == 0 || (c >= 0x0080 && c <= 0x07FF)) utf8Len += 2;
			else utf8Len += 3;
			// The count must fit the 2-byte prefix. Because room is checked before putShort, a
			// failure writes nothing.
			if (utf8Len > 0xFFFF) throw new RuntimeException();
		}
		if (position + 2 + utf8Len > limit) throw new RuntimeException();
		putShort(utf8Len);
		var buff = buffer;
		int bi = position;
		for (int i = 0; i < strLen; ++i) {
			char c = str.charAt(i);
			if (c > 0 && c <= 0x007F) buff[bi++] = (byte) c;
			else if (c == 0 || (c >= 0x0080 && c <= 0x07FF)) {
				buff[bi++] = (byte) ((c >> 6 & 0x1F) | 0xC0);
				buff[bi++] = (byte) ((c & 0x3F) | 0x80);
			} else {
				buff[bi++] = (byte) ((c >> 12 & 0x0F) | 0xE0);
				buff[bi++] = (byte) ((c >> 6 & 0x3F) | 0x80);
				buff[bi++] = (byte) ((c) & 0x3F | 0x80);
			}
		}
		this.position = bi;
	}

	public final int getUnsignedShort() {
		if (remaining() < 2) throw new RuntimeException();
		var buffer = this.buffer;
		int ret = (buffer[position++] & 0xFF) << 8;
		ret |= buffer[position++] & 0xFF;
		return ret;
	}

	/**
	 * The result is sign-extended; for example, byte 0xFF reads as -1 here but as 255 from
	 * getUnsignedByte.
	 */
	public final int getByte() {
		if (remaining() < 1) throw new RuntimeException();
		return buffer[position++];
	}

	public final int getInt() {
		if (remaining() < 4) throw new RuntimeException();
		var buffer = this.buffer;
		int ret = (buffer[position++]) << 24;
		ret |= (buffer[position++] & 0xFF) << 16;
		ret |= (buffer[position++] & 0xFF) << 8;
		ret |= (buffer[position++] & 0xFF) << 0;
		return ret;
	}

	public final int getUnsignedByte() {
		if (remaining() < 1) throw new RuntimeException();
		return buffer[position++] & 0xFF;
	}

	public final int getShort() {
		if (remaining() < 2) throw new RuntimeException();
		var buffer = this.buffer;
		// The first byte is left unmasked so the result is sign-extended; getUnsignedShort masks
		// it instead.
		int ret = (buffer[position++]) << 8;
		ret |= buffer[position++] & 0xFF;
		return ret;
	}

	public final long getLong() {
		if (remaining() < 8) throw new RuntimeException();
		var buff = buffer;
		long ret = ((long) (buff[position++] & 0xFF) << 56);
		ret |= (long) (buff[position++] & 0xFF) << 48;
		ret |= (long) (buff[position++] & 0xFF) << 40;
		ret |= (long) (buff[position++] & 0xFF) << 32;
		ret |= (long) (buff[position++] & 0xFF) << 24;
		ret |= (long) (buff[position++] & 0xFF) << 16;
		ret |= (long) (buff[position++] & 0xFF) << 8;
		ret |= (long) (buff[position++] & 0xFF);
		return ret;
	}

	public byte[] buffer;
	public int position, limit;
	public int markPosition;
}
