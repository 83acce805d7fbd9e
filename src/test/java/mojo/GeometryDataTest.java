/*
 * Checks GeometryData's natively held vertex data, read back through its buffer in native byte
 * order. Quads are written as corners of position, colour and texture coordinates. Bounds and byte
 * comparison run over vertex ranges. Single positions and quad index patterns land at their
 * vertex.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import mojo.geom.Matrix;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// A JVM loads libmojo into one class loader only: the sandbox of the tests that start the game.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryDataTest {
	@BeforeClass
	public static void loadLibrary() {
		System.loadLibrary("mojo");
	}

	private static ByteBuffer read(GeometryData data) {
		return data.buffer().order(ByteOrder.nativeOrder());
	}

	@Test
	public void quadsAreWrittenAsPositionColourTexture() {
		GeometryData data = new GeometryData();
		data.allocate(8, 578);
		data.setQuad(0, 0, 0, 2, 3, 0, 0, 1, 1, 0x11223344);
		Matrix m = new Matrix();
		m.setTranslation(10, 20);
		data.setTexturedQuad(4, m, 0, 0, 2, 3, 0.5f, 0, 1, 0.5f, -1);
		ByteBuffer b = read(data);
		// 8 vertices of 20 bytes each, with x, y, colour, u and v as four-byte values.
		assertEquals(160, b.capacity());
		// the third corner: x0, y1, colour, u0, v1
		assertEquals(0, b.getFloat(40), 0);
		assertEquals(3, b.getFloat(44), 0);
		assertEquals(0x11223344, b.getInt(48));
		assertEquals(1, b.getFloat(56), 0);
		// the last corner of the moved quad
		assertEquals(12, b.getFloat(140), 0);
		assertEquals(23, b.getFloat(144), 0);
		assertEquals(1, b.getFloat(152), 0);

		float[] bounds = GeometryData.scratch;
		// The four vertices from vertex 4 give the moved quad's minimum x and y, then its maximum
		// x and y.
		GeometryData.Bounds(data.handle, 4, data.stride, 4, bounds);
		assertArrayEquals(new float[] {10, 20, 12, 23}, bounds, 0);
		// The first 80 bytes (four vertices) differ from the next 80 until vertex 4 is rewritten
		// as the same plain quad. Compare then returns 0.
		assertNotEquals(0, GeometryData.Compare(data.handle, 0, 80, 80));
		data.setQuad(4, 0, 0, 2, 3, 0, 0, 1, 1, 0x11223344);
		assertEquals(0, GeometryData.Compare(data.handle, 0, 80, 80));
		data.free();
	}

	@Test
	public void positionsAndIndicesAreWrittenAtTheirVertex() {
		GeometryData data = new GeometryData();
		data.allocate(3, 2);
		data.setVertex(2, 5, 6);
		// Vertex 2 lies at offset 16, so these vertices hold only x and y, 8 bytes each.
		assertEquals(5, read(data).getFloat(16), 0);
		assertEquals(6, read(data).getFloat(20), 0);
		data.free();

		data.allocate(12, 0);
		GeometryData.Quads(data.handle, 0, 12);
		// Quads writes 0, 1, 2, 2, 1, 3 for each group of four vertices. setIndices then
		// overwrites from index 8 onward, as the expected array shows.
		data.setIndices(8, 9, 8, 7, 6);
		short[] indices = new short[12];
		read(data).asShortBuffer().get(indices);
		assertArrayEquals(new short[] {0, 1, 2, 2, 1, 3, 4, 5, 9, 8, 7, 6}, indices);
		data.free();
	}
}
