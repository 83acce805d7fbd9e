/*
 * Reads big-endian values from a byte array through one cursor, pos, which every read advances;
 * limit is consulted only by remaining(). Strings and arrays carry a 2-byte unsigned count, so
 * each holds at most 65535 elements. Object references resolve through entries or build a new node
 * that goes on reading from this same stream, so entries must be filled before readObject or
 * readIndexedObject runs. A separate bit cursor reads a word array that beginBits pulls from the
 * byte stream, so beginBits must run before readBit or readBits.
 */
package mojo;

import proguard.annotation.Keep;

public final class ByteReader extends Base
{
    /**
     * Lookup table indexed by the non-negative 2-byte references that readObject and
     * readIndexedObject read.
     */
    public PooledNode[] entries;
    public int entryCount;
    public TypeTable typeTable;

    /**
     * Filled by beginBits; bitPos counts the bits consumed from its start, with bit 0 of word 0
     * first.
     */
    public int[] bitWords;
    public int bitPos;

    protected byte[] data;
    protected int pos;
    protected int limit;

    /**
     * The proguard Keep annotation stops shrinking from removing or renaming this constructor; pos
     * and limit are absolute indices into data, not offsets from start.
     */
    @Keep
    protected ByteReader(byte[] data, int start, int limit)
    {
        this.data = data;
        this.pos = start;
        this.limit = limit;
    }

    public final void release()
    {
        // Every read dereferences data, so any read after this throws NullPointerException.
        data = null;
    }

    public final void skip(int n)
    {
        // Moves the cursor without reading anything; a negative n steps back.
        pos += n;
    }

    public final void readBytes(byte[] buf, int offset, int count)
    {
        Platform.copyBytes(data, pos, buf, offset, count);
        pos += count;
    }

    // Writes the value read for index j into buf[j + 1].
    public final void readInts(int[] buf, int count)
    {
        int p = pos;
        byte[] d = data;
        pos += count * 4;
        // buf needs at least count + 1 slots, and buf[0] is left untouched.
        for(int j = 0; j < count; j++, p += 4)
            buf[j + 1] = (d[p] << 24) | ((d[p+1] & 0xff) << 16) | ((d[p+2] & 0xff) << 8) | (d[p+3] & 0xff);
    }

    public final void readShorts(short[] buf, int start, int count)
    {
        int p = pos;
        byte[] d = data;
        pos += count * 2;
        // The high byte keeps its sign here, but the cast to short drops everything above bit 15.
        for(int j = 0; j < count; j++, p += 2)
            buf[start + j] = (short)((d[p] << 8) | (d[p+1] & 0xff));
    }

    public final int remaining()
    {
        return limit - pos;
    }

    // ========================================================================
    // Bit-level reader — reads LSB-first from the word array loaded by beginBits.
    // ========================================================================

    public final int readBits(int bits)
    {
        int p = bitPos;
        bitPos += bits;
        int off = p & 31;
        int wi = p >> 5;
        int rem = 32 - off;
        int hi;
        // Example: with bitPos 30 and bits 4, off is 30, wi 0 and rem 2, so the top two bits of
        // word 0 become bits 0–1 and the low two bits of word 1 become bits 2–3; the mask (1 <<
        // rem) - 1 clears the sign bits the arithmetic shift drags in.
        if(bits > rem) hi = (bitWords[wi + 1] << rem) | ((bitWords[wi] >> off) & ((1 << rem) - 1));
        else hi = bitWords[wi] >> off;
        // Keeps only the requested width, so the result is unsigned for widths of 1 to 31.
        return hi & ((1 << bits) - 1);
    }

    // ========================================================================
    // Header + primitive reads
    // ========================================================================

    public final void skipHeader()
    {
        // Jumps to absolute offset 2, not to an offset from the constructor's start;
        // ShaderProgramBase.load uses this to return to just after its leading 2-byte count.
        pos = 2;
    }

    public final boolean readBool()
    {
        return data[pos++] != 0;
    }

    public final int readByte()
    {
        // Sign-extended, so byte 0xFF gives -1 where readUnsignedByte gives 255.
        return data[pos++];
    }

    public final int readUnsignedByte()
    {
        return data[pos++] & 0xff;
    }

    public final int readShort()
    {
        int p = pos;
        pos += 2;
        byte[] d = data;
        // The first byte keeps its sign, so bytes 0xFF 0xFE give -2, while readUnsignedShort gives
        // 65534 for the same bytes.
        return (d[p] << 8) | (d[p + 1] & 0xff);
    }

    public final int readUnsignedShort()
    {
        int p = pos;
        pos += 2;
        byte[] d = data;
        return ((d[p] & 0xff) << 8) | (d[p + 1] & 0xff);
    }

    public final int readInt()
    {
        int p = pos;
        pos += 4;
        byte[] d = data;
        return (d[p] << 24) | ((d[p + 1] & 0xff) << 16) | ((d[p + 2] & 0xff) << 8) | (d[p + 3] & 0xff);
    }

    public final float readFloat()
    {
        // Reinterprets the 4 bytes as IEEE 754 bits, so 0x3F800000 reads as 1.0f.
        return Float.intBitsToFloat(readInt());
    }

    // For each byte whose top nibble is 0–7 (ASCII), its value IS the char. For leading nibbles
    // 12–13 (2-byte) and 14 (3-byte), codes are assembled big-endian.
    public final String readString()
    {
        // The prefix counts payload bytes, not chars.
        int len = readUnsignedShort();
        if(len == 0) return "";

        int i = pos;
        pos += len;

        int end = i + len;
        char[] out = new char[len]; // payload bytes always >= output chars
        int k = 0;

        byte[] d = data;
        while(i < end)
        {
            int b = d[i++] & 0xff;
            int hi = b >> 4;

            if(hi < 8) out[k++] = (char)b;
            else if(hi == 12 || hi == 13)
            {
                int b2 = d[i++] & 0xff;
                // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                out[k++] = (char)(((b & 0x1f) << 6) | (b2 & 0x3f));
            }
            else if(hi == 14)
            {
                int b2 = d[i++] & 0xff;
                int b3 = d[i++] & 0xff;
                // Example: bytes 0xE2 0x82 0xAC give (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                out[k++] = (char)(((b & 0x0f) << 12) | ((b2 & 0x3f) << 6) | (b3 & 0x3f));
            }
        }

        // k falls below len whenever multi-byte sequences occur, so only the first k chars form
        // the result.
        return Platform.charsToString(out, k);
    }

    // Each byte maps directly to the char with the same value (0x80 → U+0080).
    public final String readLatin1String()
    {
        int len = readUnsignedShort();
        if(len == 0) return "";

        int start = pos;
        pos += len;

        byte[] d = data;
        char[] ch = new char[len];
        for(int i = 0; i < ch.length; i++) ch[i] = (char)(d[i + start] & 0xff);
        return Platform.charsToString(ch, ch.length);
    }

    // UTF-8 bytes up to a terminating 0, which is consumed.
    public final String readUtf8CString()
    {
        int start = pos;
        while(data[pos] != 0) pos++;
        // pos++ supplies the terminator's index for the length and then steps past it; a zero byte
        // at pos gives an empty string and advances pos by one.
        return new String(data, start, pos++ - start, java.nio.charset.StandardCharsets.UTF_8);
    }

    // ========================================================================
    // Arrays — return a shared empty array for zero length
    // ========================================================================

    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * These shared zero-length results have no elements, so a caller has nothing in them to
     * change.
     */
    private static final short[] EMPTY_SHORTS = new short[0];
    private static final int[] EMPTY_INTS = new int[0];
    private static final float[] EMPTY_FLOATS = new float[0];
    private static final String[] EMPTY_STRINGS = new String[0];

    public final byte[] readByteArray()
    {
        int len = readUnsignedShort();
        if(len == 0) return EMPTY_BYTES;

        byte[] dst = new byte[len];
        Platform.copyBytes(data, pos, dst, 0, len);
        pos += len;
        return dst;
    }

    public final short[] readShortArray()
    {
        int len = readUnsignedShort();
        if(len == 0) return EMPTY_SHORTS;

        int p = pos;
        // len counts elements, not bytes: a len of 3 advances pos by 6.
        pos += len * 2;

        byte[] d = data;
        short[] v = new short[len];
        for(int i = 0; i < v.length; i++, p += 2) v[i] = (short)((d[p] << 8) | (d[p+1] & 0xff));

        return v;
    }

    public final int[] readIntArray()
    {
        int len = readUnsignedShort();
        if(len == 0) return EMPTY_INTS;

        int p = pos;
        pos += len * 4;

        byte[] d = data;
        int[] v = new int[len];
        for(int i = 0; i < v.length; i++, p += 4)
            v[i] = (d[p] << 24) | ((d[p+1] & 0xff) << 16) | ((d[p+2] & 0xff) << 8) | (d[p+3] & 0xff);

        return v;
    }

    public final float[] readFloatArray()
    {
        int len = readUnsignedShort();
        if(len == 0) return EMPTY_FLOATS;

        int p = pos;
        pos += len * 4;

        byte[] d = data;
        float[] v = new float[len];
        for(int i = 0; i < v.length; i++, p += 4)
        {
            int bits = (d[p] << 24) | ((d[p+1] & 0xff) << 16) | ((d[p+2] & 0xff) << 8) | (d[p+3] & 0xff);
            v[i] = Float.intBitsToFloat(bits);
        }

        return v;
    }

    public final String[] readStringArray()
    {
        int len = readUnsignedShort();
        if(len == 0) return EMPTY_STRINGS;

        String[] v = new String[len];
        // After the outer count, each element carries its own 2-byte byte length.
        for(int i = 0; i < len; i++) v[i] = readString();

        return v;
    }

    // Variant that uses readLatin1String
    public final String[] readLatin1StringArray()
    {
        int len = readUnsignedShort();
        if(len == 0) return EMPTY_STRINGS;

        String[] v = new String[len];
        for(int i = 0; i < len; i++) v[i] = readLatin1String();

        return v;
    }

    // Reads a count of bit indices and returns them OR-ed together as a mask.
    public final int readBitMask()
    {
        int len = readUnsignedShort();
        int v = 0;

        for(int i = 0; i < len; i++)
        {
            int b = data[pos++] & 0xff;
            // 1 << b uses only the low 5 bits of b, so indices 0 and 3 give 9, and index 33 sets
            // bit 1 just as index 1 does.
            v |= 1 << b;
        }

        return v;
    }

    // Reads a 2-byte reference. Without the high bit it indexes entries; with it, a new node is
    // created from the low 15 bits and then reads its own data from this stream.
    public final PooledNode readObject()
    {
        // readShort sign-extends, so a reference such as 0x8005 arrives negative; the 0x8000 test
        // and the 0x7fff mask below still yield 5.
        int g = readShort();

        // A clear high bit puts g in 0..32767, and it indexes entries directly.
        if((g & 0x8000) == 0) return entries[g];

        PooledNode node = GameBase.instance.createScene(g & 0x7fff);
        node.read(this);
        return node;
    }

    // Reads a 2-byte index into entries.
    public final PooledNode readIndexedObject()
    {
        // Unlike readObject there is no high-bit branch; the signed 2-byte value is the index.
        return entries[readShort()];
    }

    // ========================================================================
    // Bit reader
    // ========================================================================

    public final void beginBits()
    {
        // Resetting bitPos discards any earlier bit stream; the word count comes from a 2-byte
        // prefix, so there are at most 65535 words.
        bitPos = 0;
        bitWords = readIntArray();
    }

    public final boolean readBit()
    {
        int p = bitPos;
        bitPos = p + 1;
        // Bit p lies in word p >> 5 at position p & 31; for p = 37 that is bit 5 of word 1.
        return ((bitWords[p >> 5] >> (p & 31)) & 1) != 0;
    }
}
