package mojo.screen;

import mojo.Platform;
import mojo.Utf8TextBuilder;
import mojo.digest.DigestState;
import mojo.digest.Hmac;
import mojo.digest.Mac;
import mojo.digest.Sha1;
import mojo.net.HttpRequest;
import mojo.net.Json;
import mojo.util.Base64;
import mojo.util.ObjectHashMap;
import mojo.util.StringCodec;

public final class RequestSigner {
	// HMAC-SHA1 keys shared with the cloud server: one signs requests, the other replies.
	public static Mac signer = new Hmac(new Sha1(), StringCodec.toLatin1Bytes("cloud-request-key"));
	public static Mac verifier = new Hmac(new Sha1(), StringCodec.toLatin1Bytes("cloud-reply-key"));
	static private final String[] requestParams = new String[4];
	// Source of the random bytes for request nonces.
	public static DigestState randomPool = new DigestState(
		StringCodec.toLatin1Bytes(Platform.getUdid() + Platform.now()), 8);

	public static HttpRequest buildSignedRequest(int type, String url,
			ObjectHashMap p) {
		// Send a unique nonce to prevent replay attacks.
		DigestState prng = randomPool;
		byte[] out = prng.data;
		int i = prng.length;

		if (i >= prng.key.length) {
			prng.copyState();
			i = 0;
		}
		int j = 0;
		int bytes = 8;

		while (j < bytes) {
			int amount = Math.min(prng.key.length - i, bytes - j);
			Platform.copyBytes(prng.key, i, out, j + 0, amount);
			j += amount;
			i += amount;
			if (i >= prng.key.length) {
				prng.copyState();
				i = 0;
			}
		}

		prng.length = i;
		long nonce = 0;
		for (j = 0; j < 8; ++j) {
			nonce = (nonce << 8) | (out[j] & 255);
		}
		p.put("nonce", Long.toHexString(nonce));

		// Serialize the parameters and mask them.
		Utf8TextBuilder buffer = new Utf8TextBuilder();
		Json.write(buffer, 0, p);
		byte[] data = StringCodec.toUtf8Bytes(buffer.toString());
		xorKeystream(0x74F73BB5, data, 0, data.length);

		// Sign the masked data and send both in the "sc" parameter.
		Mac signer = RequestSigner.signer;
		signer.update(data, data.length);
		byte[] sig = signer.finish();

		Utf8TextBuilder b = new Utf8TextBuilder();
		b.appendObject(Base64.encode(data, data.length));
		b.appendChar('.');
		b.appendObject(Base64.encode(sig, sig.length));

		String content = b.toString();
		String[] requestParams = RequestSigner.requestParams;
		requestParams[0] = "sc";
		requestParams[1] = content;
		return HttpRequest.create(type, url, requestParams, 1);
	}

	public static ObjectHashMap parseSignedResponse(ObjectHashMap request, String content) {
		if (content == null) {
			return null;
		}
		content = content.trim();
		ObjectHashMap r = null;
		byte[] data = null;
		Mac digest = RequestSigner.verifier;
		int i = content.indexOf('.');
		if (i != -1) {
			data = Base64.decode(content.substring(0, i));
			byte[] sig = Base64.decode(content.substring(i + 1));

			digest.update(data, data.length);
			if (!digest.verify(sig)) {
				data = null;
			}
		}
		if (data != null) {
			xorKeystream(0x74F73BB5, data, 0, data.length);
			r = Json.parseObject(StringCodec.fromUtf8(data, data.length));
		}
		if (r == null) {
			return null;
		}
		// Reject responses that don't echo the nonce of the request.
		Object requestNonce = request.get("nonce");
		String responseNonce = Json.getString(r, "nonce");
		if (!Platform.safeEquals(responseNonce, requestNonce)) {
			return null;
		}
		return r;
	}

	/**
	 * Masks data in place by XOR with a multiply-with-carry keystream;
	 * NEVER EVER ASSUME THIS PROVIDES ANY SECURITY!
	 */
	public static void xorKeystream(int u32, byte[] data, int offset, int length) {
		int x = u32 & 0xFFFF;
		int y = (u32 >> 16) & 0xFFFF;
		int e = length / 4;
		int r = length & 3;
		for (int i = 0; i < e; ++i) {
			int t = (y << 16) + x;
			data[offset++] ^= t >> 0;
			data[offset++] ^= t >> 8;
			data[offset++] ^= t >> 16;
			data[offset++] ^= t >> 24;
			y = ((y >> 16) & 0xFFFF) + (y & 0xFFFF) * 36969; // Mutate the XOR
			x = ((x >> 16) & 0xFFFF) + (x & 0xFFFF) * 18000;
		}
		int s = (y << 16) + x;
		for (int i = 0; i < r; ++i, ++offset) {
			data[offset] ^= s >> (i << 3);
		}
	}
}
