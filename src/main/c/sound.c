/*
 * Native side of mojo.SoundEngineSL. It would drive OpenSL ES, the device's audio, which this
 * host does not have: startup reports failure, so SoundEngine.createEngine falls back to
 * AndroidSoundEngine, and the other functions do nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_startup(JNIEnv *env, jclass cls, jobject assets, jstring apkPath, jint sampleRate, jboolean fastPath)
{
	return -1; /* no OpenSL ES engine */
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_shutdown(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_pause(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_resume(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_EffectLoad(JNIEnv *env, jclass cls, jstring path) { return 0; }
JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_EffectPlay(JNIEnv *env, jclass cls, jint id, jboolean looping, jint volume, jint pan) { return 0; }
JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_EffectStop(JNIEnv *env, jclass cls, jint stream) {}
JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_MusicPlay(JNIEnv *env, jclass cls, jstring path, jint volume, jboolean looping) {}
JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_MusicStop(JNIEnv *env, jclass cls) {}
JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_MusicUpdate(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_MusicVolume(JNIEnv *env, jclass cls, jint volume) {}
