/*
 * Checks that a payload written into PacketCodec's flush() buffer comes back whole from decode()
 * with the same key, and that decode() returns null for a flipped byte, a cut packet or another
 * key.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import mojo.util.ByteBuffer2;
import org.junit.Test;

public class PacketCodecTest {
	@Test
	public void packetsRoundTripAndTamperedOnesAreRefused() {
		PacketCodec codec = new PacketCodec("key");
		ByteBuffer2 out = codec.flush();
		out.putInt(123456789);
		out.putShort(42);
		out = codec.encode();
		// 4 header bytes, 6 payload bytes and the 32-byte MAC
		assertEquals(42, out.position);
		byte[] packet = Arrays.copyOf(out.buffer, out.position);

		ByteBuffer2 in = codec.decode(packet.clone());
		assertEquals(123456789, in.getInt());
		assertEquals(42, in.getShort());
		assertEquals(0, in.remaining());

		// Offsets 5, 20 and 41 fall in the payload, inside the MAC and on the MAC's last byte.
		for (int i : new int[] {5, 20, 41}) {
			byte[] tampered = packet.clone();
			tampered[i] ^= 1;
			assertNull(codec.decode(tampered));
		}
		assertNull(codec.decode(Arrays.copyOf(packet, 41)));
		assertNull(new PacketCodec("other").decode(packet.clone()));
	}
}
