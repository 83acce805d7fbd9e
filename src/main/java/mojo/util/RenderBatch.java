/*
 * Plain data for one draw range: vertex span, index start, material and render state. geometry is
 * static and shared by all batches.
 */
package mojo.util;

import mojo.GeometryData;
import mojo.VertexBuffer;

public final class RenderBatch {
	public int vertexStart, vertexCount;
	public int indexStart;
	public int materialId = -1;
	public VertexBuffer renderState;
	public static GeometryData geometry;
}
