/*
 * Holds a native vertex buffer whose layout comes from a format code. allocate derives the
 * per-vertex stride and per-attribute byte offsets from that code and allocates capacity times
 * stride bytes; the setters then forward writes through the handle to native code. resize and free
 * change the same handle and capacity, and buffer exposes the whole region as a ByteBuffer.
 * allocate has to run before setUv or setVec4, since stride and offsets are only set there.
 */
package mojo;

import java.nio.ByteBuffer;

import mojo.geom.Matrix;

/**
 * A wrapper around a native vertex buffer with methods for writing vertex data.
 */
public final class GeometryData {
	static final float[] scratch = new float[4];
	int stride;
	private int capacity;
	private int format;
	public long handle;
	private int[] offsets;

	private static native long Alloc(int size);

	static native void Bounds(long handle, int capacity, int capacity2, int stride, float[] scratch);

	public static native ByteBuffer Buffer(long handle, int capacity);

	static native int Compare(long handle, int capacity, int op, int offset);

	private static native void Index(long handle, int offset, long index0, int vertices);

	private static native void QuadPCT(long handle, int offset, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int color);

	private static native void QuadPCTxM(long handle, int offset, float m0, float m1, float m2, float m3, float m4, float m5, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int color);

	public static native void QuadPCTxRT(long handle, int offset, float p0, float p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, float p9, float p10, float p11, int color);

	static native void Quads(long handle, int offset, int vertices);

	private static native long Realloc(long hndl, int capacity);

	private static native void Release(long handle);

	private static native void Vec2(long handle, int offset, float x, float y);

	private static native void Vec4(long handle, int offset, float offsetX, float offsetY, float xx, float xy);

	private static native void VertexP(long handle, int offset, float x, float px);

	private static native void VertexPCT(long handle, int v0, float x, float cx, float v1, float offsetX, int offset);

	public final void free() {
		// A zero capacity marks a buffer that was never allocated or was already freed, so a
		// second call releases nothing.
		if (capacity != 0) {
			Release(handle);
			capacity = 0;
			handle = 0;
		}
	}

	public final void resize(int requiredSize) {
		// Capacity is counted in vertices, so the native size is requiredSize times stride; with a
		// 24-byte stride, 100 vertices reallocate to 2400 bytes.
		capacity = requiredSize;
		handle = Realloc(handle, requiredSize * stride);
	}

	public final void setUv(int targetVertex, float offsetY) {
		// The byte position is the vertex start plus the offset of attribute slot 4, and the
		// second component is always written as 0.
		Vec2(handle, targetVertex * stride + offsets[4], offsetY, 0);
	}

	public final void setVertex(int StartVertexIndex, float StartPosition, float StartComponent) {
		VertexP(handle, StartVertexIndex, StartPosition, StartComponent);
	}

	public final void setVertexColor(int v, float tx, float ty, float offsetX, float offsetY) {
		VertexPCT(handle, v, tx, ty, offsetX, offsetY, 0xFFFFFFFF);
	}

	public final void setQuad(int v, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int c) {
		QuadPCT(handle, v, ax, ay, bx, by, cx, cy, dx, dy, c);
	}

	public final void allocate(int targetBox, int start) {
		capacity = targetBox;
		format = start;
		// stride is the packed byte size of one vertex and offsets gives each attribute's byte
		// position inside it, both decoded from the format code.
		stride = BufferSizes.packedSize(start);
		offsets = BufferSizes.nibbleSizes(start);
		handle = Alloc(targetBox * stride);
	}

	public final void setVec4(int offset, int length, float index1, float index2, float x, float A) {
		Vec4(handle, offset * stride + offsets[length], index1, index2, x, A);
	}

	public final void setIndices(int targetVertex, int index0, int index1, int index2, int index3) {
		// Packs four 16-bit indices into one long, lowest first, so indices 0, 1, 2, 3 become
		// 0x0003000200010000; each index must fit in 16 bits or it spills into its neighbour.
		Index(handle, targetVertex, index0 | ((long) index1 << 16) | ((long) index2 << 32) | ((long) index3 << 48), 4);
	}

	public final void setTexturedQuad(int index, Matrix mat, float offsetX, float offsetY, float xx, float xy, float at, float ax, float ay, float m, int color) {
		// Passes the matrix's six affine entries in the order m00, m10, m01, m11, m02, m12, ahead
		// of the four corner points.
		QuadPCTxM(handle, index, mat.m00, mat.m10, mat.m01, mat.m11, mat.m02, mat.m12, offsetX, offsetY, xx, xy, at, ax, ay, m, color);
	}

	public final ByteBuffer buffer() {
		// The view spans capacity times stride bytes at the time of the call, so a view taken
		// before resize still covers the old size.
		return Buffer(handle, capacity * stride);
	}
}
