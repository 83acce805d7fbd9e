/*
 * Frames packets in one reusable buffer, keyed by the constructor string taken as Latin-1 bytes
 * for HMAC-SHA256. flush rewinds the shared reader to just after the 4-byte header so a payload
 * can be written. encode then fills in the header, appends the tag and masks everything with an
 * XOR keystream. decode reverses this, returning the same reader limited to the payload, or null
 * on any mismatch. Every method returns the one shared reader, so a result stays valid only until
 * the next call.
 */
package app.ui;

import mojo.Platform;
import mojo.digest.Digest;
import mojo.digest.Hmac;
import mojo.digest.Sha256;
import mojo.screen.RequestSigner;
import mojo.util.BitArrays;
import mojo.util.ByteBuffer2;
import mojo.util.StringCodec;

public final class PacketCodec {
  private ByteBuffer2 reader;
  private byte[] buffer;
  private Hmac cipher;
  private static final int XOR_SEED = 466090533 + 1496269200;
  private static final byte[] SCRATCH = new byte[32];

  public PacketCodec(String a) {
    this.reader = new ByteBuffer2((byte) 0);
    this.buffer = this.reader.buffer;
    Digest digest = new Sha256();
    byte[] key = StringCodec.toLatin1Bytes(a);
    this.cipher = new Hmac(digest, key);
  }

  public final ByteBuffer2 flush() {
    this.reader.wrap(this.buffer, this.buffer.length);
    this.reader.skip(4);
    return this.reader;
  }

  public final ByteBuffer2 decode(byte[] packet) {
    if (packet == null) {
      return null;
    }
    int len = packet.length;
    // Packets shorter than the header or larger than the buffer are rejected before anything is
    // copied.
    if (len >= 4 && len <= this.buffer.length) {
      Platform.copyBytes(packet, 0, this.buffer, 0, len);
      RequestSigner.xorKeystream(XOR_SEED, this.buffer, 0, len);
      this.reader.wrap(this.buffer, len);
      int magic = (this.reader.getShort() & 0xffff);
      if (magic != 64206) {
        return null;
      }
      int payloadLength = (this.reader.getShort() & 0xffff);
      // The length field counts header plus payload and the tag follows it, so length 20 needs at
      // least 52 bytes.
      if (len < payloadLength + 32) {
        return null;
      }
      this.cipher.update(this.buffer, payloadLength);
      this.cipher.finishInto(SCRATCH, 0);
      if (!BitArrays.matchesAt(SCRATCH, this.buffer, payloadLength)) {
        return null;
      }
      // The reader is left at position 4, just past the header, and the limit hides the tag.
      this.reader.limit = payloadLength;
      return this.reader;
    }
    return null;
  }

  // Writes the header (magic, payload length) and appends the 32-byte MAC before masking.
  public final ByteBuffer2 encode() {
    // position counts header plus payload because flush started writing at offset 4, so the tag
    // covers the header too.
    int payloadLength = this.reader.position;
    this.reader.clear();
    this.reader.putShort(64206);
    this.reader.putShort(payloadLength);
    this.cipher.update(this.buffer, payloadLength);
    this.cipher.finishInto(this.buffer, payloadLength);
    RequestSigner.xorKeystream(XOR_SEED, this.buffer, 0, payloadLength + 32);
    this.reader.position = payloadLength + 32;
    return this.reader;
  }
}
