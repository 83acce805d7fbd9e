/*
 * Native side of mojo.ImageLoader: decodes a PNG with libpng into the loader's width, height,
 * components (1 grey, 2 grey and alpha, 3 RGB, 4 RGBA) and data, a direct buffer of 8-bit
 * samples, rows top first. Colour is premultiplied by alpha, as the engine's default blending
 * (GL_ONE, GL_ONE_MINUS_SRC_ALPHA) expects. Both decoders return 0 on success.
 */
#include <jni.h>
#include <png.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jfieldID widthField, heightField, componentsField, dataField;

JNIEXPORT void JNICALL Java_mojo_ImageLoader_nativeInit(JNIEnv *env, jclass cls)
{
	widthField = (*env)->GetFieldID(env, cls, "width", "I");
	heightField = (*env)->GetFieldID(env, cls, "height", "I");
	componentsField = (*env)->GetFieldID(env, cls, "components", "I");
	dataField = (*env)->GetFieldID(env, cls, "data", "Ljava/nio/ByteBuffer;");
}

static jint decode(JNIEnv *env, jobject self, const void *bytes, size_t length)
{
	png_image image;
	memset(&image, 0, sizeof image);
	image.version = PNG_IMAGE_VERSION;
	if (!png_image_begin_read_from_memory(&image, bytes, length))
		return -1;
	/* Keeps the file's channels (a palette or tRNS chunk gives colour or alpha), 8 bits each. */
	image.format &= PNG_FORMAT_FLAG_ALPHA | PNG_FORMAT_FLAG_COLOR;
	int components = PNG_IMAGE_SAMPLE_CHANNELS(image.format);
	size_t size = PNG_IMAGE_SIZE(image);
	png_bytep pixels = malloc(size ? size : 1);
	if (pixels == NULL || !png_image_finish_read(&image, NULL, pixels, 0, NULL)) {
		free(pixels);
		png_image_free(&image);
		return -2;
	}
	if (image.format & PNG_FORMAT_FLAG_ALPHA) {
		for (png_bytep p = pixels; p < pixels + size; p += components) {
			unsigned a = p[components - 1];
			for (int i = 0; i < components - 1; i++)
				p[i] = (png_byte) ((p[i] * a + 127) / 255);
		}
	}
	jobject data = (*env)->NewDirectByteBuffer(env, pixels, (jlong) size);
	if (data == NULL) {
		free(pixels);
		return -3;
	}
	(*env)->SetIntField(env, self, widthField, (jint) image.width);
	(*env)->SetIntField(env, self, heightField, (jint) image.height);
	(*env)->SetIntField(env, self, componentsField, components);
	(*env)->SetObjectField(env, self, dataField, data);
	return 0;
}

/* Decodes length bytes at offset in the file at path (an asset stored uncompressed in the APK). */
JNIEXPORT jint JNICALL Java_mojo_ImageLoader_decodeFile(JNIEnv *env, jobject self, jstring path, jint offset, jint length)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	if (name == NULL)
		return -1;
	FILE *f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f == NULL)
		return -1;
	void *bytes = malloc(length > 0 ? length : 1);
	int ok = bytes != NULL && fseek(f, offset, SEEK_SET) == 0
			&& fread(bytes, 1, length, f) == (size_t) length;
	fclose(f);
	jint result = ok ? decode(env, self, bytes, length) : -1;
	free(bytes);
	return result;
}

JNIEXPORT jint JNICALL Java_mojo_ImageLoader_decodeBuffer(JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint length)
{
	jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
	if (bytes == NULL)
		return -1;
	jint result = decode(env, self, bytes + offset, length);
	(*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
	return result;
}

JNIEXPORT void JNICALL Java_mojo_ImageLoader_releaseData(JNIEnv *env, jobject self, jobject data)
{
	if (data != NULL)
		free((*env)->GetDirectBufferAddress(env, data));
}
