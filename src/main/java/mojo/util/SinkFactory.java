/*
 * Creates a looping sound from the string that GameBase.lookupString returns for uid.
 */
package mojo.util;

import mojo.GameBase;
import mojo.Platform;
import mojo.SoundSource;

public final class SinkFactory {
	public static SoundSource create(int uid) {
		var source = Platform.createSound(0, GameBase.lookupString(uid));
		source.setLooping(true);
		return source;
	}
}
