/*
 * Native side of mojo.GeometryData: a block of vertex or index memory and the writes into it.
 * Handles are the block addresses. Offsets are byte offsets where the Java side scales them,
 * vertex (or index) numbers where a function is named after its vertex format:
 * P is two position floats (8 bytes); PCT is position, a packed colour and two texture
 * coordinates (20 bytes); indices are 16 bits.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define PCT_STRIDE 20
#define MEM(h) ((uint8_t *) (intptr_t) (h))

typedef struct {
	float x, y;
	int32_t color;
	float u, v;
} VertexPCT;

static void putPCT(jlong h, jint v, float x, float y, float u, float t, jint color)
{
	VertexPCT *p = (VertexPCT *) (MEM(h) + (size_t) v * PCT_STRIDE);
	p->x = x;
	p->y = y;
	p->color = color;
	p->u = u;
	p->v = t;
}

JNIEXPORT jlong JNICALL Java_mojo_GeometryData_Alloc(JNIEnv *env, jclass cls, jint size)
{
	return (jlong) (intptr_t) calloc(size > 0 ? size : 1, 1);
}

JNIEXPORT jlong JNICALL Java_mojo_GeometryData_Realloc(JNIEnv *env, jclass cls, jlong h, jint size)
{
	return (jlong) (intptr_t) realloc(MEM(h), size > 0 ? size : 1);
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_Release(JNIEnv *env, jclass cls, jlong h)
{
	free(MEM(h));
}

JNIEXPORT jobject JNICALL Java_mojo_GeometryData_Buffer(JNIEnv *env, jclass cls, jlong h, jint size)
{
	return (*env)->NewDirectByteBuffer(env, MEM(h), size);
}

/* Compares size bytes at two byte offsets of one block; 0 when equal. */
JNIEXPORT jint JNICALL Java_mojo_GeometryData_Compare(JNIEnv *env, jclass cls, jlong h, jint a, jint b, jint size)
{
	return memcmp(MEM(h) + a, MEM(h) + b, size);
}

/* Bounds of the positions of count vertices from vertex first: minX, minY, maxX, maxY. */
JNIEXPORT void JNICALL Java_mojo_GeometryData_Bounds(JNIEnv *env, jclass cls, jlong h, jint first, jint stride, jint count, jfloatArray out)
{
	float b[4] = {0, 0, 0, 0};
	for (jint i = 0; i < count; i++) {
		const float *p = (const float *) (MEM(h) + (size_t) (first + i) * stride);
		if (i == 0 || p[0] < b[0]) b[0] = p[0];
		if (i == 0 || p[1] < b[1]) b[1] = p[1];
		if (i == 0 || p[0] > b[2]) b[2] = p[0];
		if (i == 0 || p[1] > b[3]) b[3] = p[1];
	}
	(*env)->SetFloatArrayRegion(env, out, 0, 4, b);
}

/* Writes count 16-bit indices from index offset, the lowest 16 bits of packed first. */
JNIEXPORT void JNICALL Java_mojo_GeometryData_Index(JNIEnv *env, jclass cls, jlong h, jint offset, jlong packed, jint count)
{
	uint16_t *p = (uint16_t *) MEM(h) + offset;
	for (jint i = 0; i < count; i++)
		p[i] = (uint16_t) ((uint64_t) packed >> (16 * i));
}

/* Index list for quads drawn as triangles: 0 1 2, 2 1 3 per quad of four vertices. */
JNIEXPORT void JNICALL Java_mojo_GeometryData_Quads(JNIEnv *env, jclass cls, jlong h, jint offset, jint count)
{
	static const uint16_t corner[6] = {0, 1, 2, 2, 1, 3};
	uint16_t *p = (uint16_t *) MEM(h);
	for (jint i = offset; i < offset + count; i++)
		p[i] = (uint16_t) (i / 6 * 4 + corner[i % 6]);
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_Vec2(JNIEnv *env, jclass cls, jlong h, jint offset, jfloat x, jfloat y)
{
	float *p = (float *) (MEM(h) + offset);
	p[0] = x;
	p[1] = y;
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_Vec4(JNIEnv *env, jclass cls, jlong h, jint offset, jfloat x, jfloat y, jfloat z, jfloat w)
{
	float *p = (float *) (MEM(h) + offset);
	p[0] = x;
	p[1] = y;
	p[2] = z;
	p[3] = w;
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_VertexP(JNIEnv *env, jclass cls, jlong h, jint v, jfloat x, jfloat y)
{
	float *p = (float *) MEM(h) + (size_t) v * 2;
	p[0] = x;
	p[1] = y;
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_VertexPCT(JNIEnv *env, jclass cls, jlong h, jint v, jfloat x, jfloat y, jfloat u, jfloat t, jint color)
{
	putPCT(h, v, x, y, u, t, color);
}

/*
 * The quads: four vertices from vertex v, corners (x0,y0) (x1,y0) (x0,y1) (x1,y1) in
 * triangle-strip order with texture coordinates (u0,v0) to (u1,v1) to match, each corner
 * mapped by the affine transform x' = a*x + c*y + e, y' = b*x + d*y + f.
 */
static void quad(jlong h, jint v, const float m[6], float x0, float y0, float x1, float y1,
		float u0, float v0, float u1, float v1, jint color)
{
	const float xs[4] = {x0, x1, x0, x1}, ys[4] = {y0, y0, y1, y1};
	const float us[4] = {u0, u1, u0, u1}, vs[4] = {v0, v0, v1, v1};
	for (int i = 0; i < 4; i++)
		putPCT(h, v + i, m[0] * xs[i] + m[2] * ys[i] + m[4], m[1] * xs[i] + m[3] * ys[i] + m[5],
				us[i], vs[i], color);
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_QuadPCT(JNIEnv *env, jclass cls, jlong h, jint v,
		jfloat x0, jfloat y0, jfloat x1, jfloat y1, jfloat u0, jfloat v0, jfloat u1, jfloat v1, jint color)
{
	static const float identity[6] = {1, 0, 0, 1, 0, 0};
	quad(h, v, identity, x0, y0, x1, y1, u0, v0, u1, v1, color);
}

/* The matrix comes as its x axis (a, b), y axis (c, d) and translation (e, f). */
JNIEXPORT void JNICALL Java_mojo_GeometryData_QuadPCTxM(JNIEnv *env, jclass cls, jlong h, jint v,
		jfloat a, jfloat b, jfloat c, jfloat d, jfloat e, jfloat f,
		jfloat x0, jfloat y0, jfloat x1, jfloat y1, jfloat u0, jfloat v0, jfloat u1, jfloat v1, jint color)
{
	const float m[6] = {a, b, c, d, e, f};
	quad(h, v, m, x0, y0, x1, y1, u0, v0, u1, v1, color);
}

/* Translation (tx, ty) and a rotation given as its cosine and sine. */
JNIEXPORT void JNICALL Java_mojo_GeometryData_QuadPCTxRT(JNIEnv *env, jclass cls, jlong h, jint v,
		jfloat tx, jfloat ty, jfloat cs, jfloat sn,
		jfloat x0, jfloat y0, jfloat x1, jfloat y1, jfloat u0, jfloat v0, jfloat u1, jfloat v1, jint color)
{
	const float m[6] = {cs, sn, -sn, cs, tx, ty};
	quad(h, v, m, x0, y0, x1, y1, u0, v0, u1, v1, color);
}
