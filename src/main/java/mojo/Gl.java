/*
 * Static wrapper over OpenGL ES 2.0 that forwards transform, texture and color settings to the
 * current render state and caches global GL state to skip repeated calls. init must run first,
 * since it creates the default sprite batch that the setters fall back to. Draw calls first switch
 * batches by finishing the last one and preparing the current one, then flush pending state before
 * issuing the GL draw. It also allocates textures and vertex or index buffers whose storage starts
 * without data.
 */
package mojo;

import static android.opengl.GLES20.*;

import mojo.geom.Matrix;
import mojo.geom.MatrixWriter;
import mojo.geom.Point;
import mojo.geom.Transform;

public final class Gl extends GlBase {
	static final int[] tmpIds = new int[1];

	private static final IntRect scissorRect = new IntRect();
	
	private static int clearColor;
	private static boolean scissorEnabled;
	private static int blendState;
	
	// source/destination factor pairs
	private final static int[] blendFactors = {
		GL_ONE,
		GL_ZERO,
		GL_ONE,
		GL_ONE,
		GL_SRC_ALPHA,
		GL_ONE_MINUS_SRC_ALPHA,
		GL_ONE,
		GL_ONE_MINUS_SRC_ALPHA,
		GL_ZERO,
		GL_SRC_COLOR,
	};
	
	private static String rendererName;
	
	/**
	 * Batch that last drew; compared with currentBatch to detect a switch.
	 */
	private static RenderState lastBatch;
	private static RenderState currentBatch;
	private static SpriteBatch defaultBatch;

	public static void setTexture(Texture texture) {
		currentBatch.setTexture(texture);
	}

	public static void setStroke(Transform stroke) {
		currentBatch.setMatrix(stroke);
	}
	
	public static void setFill(MatrixWriter writer) {
		currentBatch.setViewMatrix(writer);
	}
	
	public static void setStrokePaint(Transform paint) {
		currentBatch.setProjection(paint);
	}
	
	public static void setPaint(Matrix paint) {
		currentBatch.setTransform2D(paint);
	}
	
	
	public static void setMask(Point paint) {
		currentBatch.setTransform3D(paint);
	}
	
	/**
	 * Passing null returns to the default batch.
	 */
	public static void setBatch(RenderState base) {
		currentBatch = (base == null) ? defaultBatch : base;
	}

	public static void translate(float x, float y) {
		currentBatch.setTranslation(x, y);
	}
	
	public static void resetTranslation() {
		currentBatch.setTranslation(0, 0);
	}
	
	public static void setOrigin(float x, float y) {
		currentBatch.setOffset(x, y);
	}
	
	public static void resetOrigin() {
		currentBatch.setOffset(0,0);
	}
	
	public static void flush() {
		currentBatch.resetViewMatrix();
	}
	
	public static void scale(float x, float y) {
		currentBatch.setOrtho(x, y);
	}
	
	
	public static void setColor(int color) {
		currentBatch.setProgram(color);
	}
	
	/**
	 * These three tables are indexed by texture format, 0 to 4; any other format throws.
	 */
	public final static int[] byteTypes = {
		GL_UNSIGNED_BYTE,
		GL_UNSIGNED_BYTE,
		GL_UNSIGNED_BYTE,
		GL_UNSIGNED_BYTE,
		GL_UNSIGNED_BYTE,
	};
	
	public final static int[] pixelFormats = {
		GL_ALPHA,
		GL_LUMINANCE, 			// Lum
		GL_LUMINANCE_ALPHA, 	// LumAlpha
		GL_RGB, 				// RGB
		GL_RGBA,				// RGBA
	};
	
	public final static int[] internalFormats = {
			GL_ALPHA,
			GL_LUMINANCE, 		// Lum
			GL_LUMINANCE_ALPHA, 	// LumAlpha
			GL_RGB, 				// RGB
			GL_RGBA,				// RGBA
		};
	
	/**
	 * Sets the texture up on unit 1 and then activates unit 0 again, leaving the binding on unit 0
	 * untouched. Storage gets no data, so contents are undefined until uploaded.
	 */
	public static Texture createTexture(
		int width,
		int height,
		int format) {
		
		glGenTextures(1, tmpIds, 0);
		int id = tmpIds[0];
		
		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, id);
		glTexParameteri(
			GL_TEXTURE_2D,
			GL_TEXTURE_MAG_FILTER,
			GL_LINEAR);
		
		glTexParameteri(
			GL_TEXTURE_2D,
			GL_TEXTURE_MIN_FILTER,
			GL_LINEAR);
		
		glTexParameteri(
			GL_TEXTURE_2D,
			GL_TEXTURE_WRAP_S,
			GL_CLAMP_TO_EDGE); 
		
		glTexParameteri(
			GL_TEXTURE_2D,
			GL_TEXTURE_WRAP_T,
			GL_CLAMP_TO_EDGE);

		int elemType = byteTypes[format];
		int pixelFormat = pixelFormats[format];
		int internalFormat = internalFormats[format];

		glTexImage2D(
			GL_TEXTURE_2D,
			0,
			internalFormat,
			width,
			height,
			0, // border
			pixelFormat,
			elemType,
			null);
		
		Texture texture = new Texture();
		texture.handle.id = id;
		texture.format = format;
		texture.width = width;
		texture.height = height;
		glActiveTexture(GL_TEXTURE0);
		return texture;
	}
	
	// type 0 - indexed
	public static VertexBuffer createBuffer(int length, int type, boolean dynamic) {
		VertexBuffer buffer = new VertexBuffer();
		
		buffer.count       = length;
		buffer.type        = type;
		buffer.vertexSize  = BufferSizes.packedSize(type);
		buffer.target      = (type == 0) ? GL_ELEMENT_ARRAY_BUFFER : GL_ARRAY_BUFFER;
		buffer.binding     = (type == 0) ? GL_ELEMENT_ARRAY_BUFFER_BINDING : GL_ARRAY_BUFFER_BINDING;
		
		buffer.indexed = (BufferSizes.nibbleAt(type, 1) > 0) ? 1 : 0;
		
		
		int[] tmpList = tmpIds;
		glGenBuffers( 1, tmpList, 0 );
		buffer.bufferId = tmpList[0];
		buffer.state.id = buffer.bufferId;
		
		
		// Storage is allocated without data; contents come later through VertexBuffer.upload.
		int bufferSize = length * buffer.vertexSize;
		
		glBindBuffer( buffer.target, buffer.bufferId );
		glBufferData(
			buffer.target,
			bufferSize,
			null,
			dynamic? GL_DYNAMIC_DRAW : GL_STATIC_DRAW);
		
		applyBufferFlags(buffer);
		return buffer;
	}
	
	static void init() {
		rendererName = glGetString(GL_RENDERER);
		// Bit 2 is what GlBase.isFlagSet reports.
		flags = 0x2;
		
		// Byte alignment lets rows of any width, such as 3-byte RGB rows, move without padding.
		glPixelStorei(GL_PACK_ALIGNMENT, 1);
		glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
		glEnable( GL_BLEND );
		// initial state
		int blendIndex = 3;
		int blendTarget = ((blendIndex != -1) ? blendIndex : 0) * 2;
		// blendState starts at 0, so the first init always sets the blend function.
		if (blendState != blendIndex) {
			blendState = blendIndex;
			glBlendFunc(
				blendFactors[blendTarget + 0],
				blendFactors[blendTarget + 1]);
		}
		
		(defaultBatch = new SpriteBatch()).init();
		
		lastBatch = currentBatch = defaultBatch;
	}
	
	/**
	 * Color is ARGB: 0xFF336699 gives red 0.2, green 0.4, blue 0.6 and alpha 1. The initial cached
	 * 0 equals GL's default clear color, so a first clear(0) needs no set.
	 */
	public static void clear(int color) {
		if (clearColor != color) {
			clearColor = color;
			glClearColor(
				(color >> 16 & 0xFF) / 255.0f,
				(color >> 8 & 0xFF) / 255.0f,
				(color >> 0 & 0xFF) / 255.0f,
				(color >> 24 & 0xFF) / 255.0f
			);
		}
		
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
	}
	
	public static void setScissor(int x, int y, int width, int height) {
		IntRect rect = scissorRect;
		// The rect's right and bottom fields hold width and height here.
		if (rect.left != x ||
			rect.top != y ||
			rect.right != width ||
			rect.bottom != height) {

			// For example, a screen 800 pixels high with y 100 and height 200 gives a GL y of 500.
			rect.set(x, y, width, height);

			// GL measures y from the bottom of the surface
			glScissor(x, GameSurfaceView.screenHeight - (y + height), width, height);
		}
	}

	/**
	 * Marks the current batch dirty with 0x400000 only for index buffers (type 0) while
	 * RenderState.pendingBuffer is set.
	 */
	static void applyBufferFlags(VertexBuffer buffer) {
		int flags = 0;
		if (RenderState.pendingBuffer != null) {
			flags = 0x400000;
		}
		if (buffer.type != 0) {
			flags = 0;
		}
		currentBatch.dirtyFlags |= flags;
	}
	
	public static void drawBuffer(VertexBuffer buffer, int length) {
		currentBatch.setVertexBuffer(buffer, length);
	}

	public static void bindBuffer(VertexBuffer buffer) {
		currentBatch.setBuffer(buffer);
	}
	
	public static void setScissorEnabled(boolean flag) {
		if (scissorEnabled == flag) return;
		scissorEnabled = flag;
		if (flag) {
			glEnable(GL_SCISSOR_TEST);
		} else {
			glDisable(GL_SCISSOR_TEST);
		}
	}
	
	public static String getRendererName() {
		return rendererName;
	}
	
	/**
	 * The old batch finishes before the new one prepares, and flush runs on every draw even
	 * without a switch.
	 */
	private static final void bindCurrent() {
		RenderState oldState = lastBatch;
		if (oldState != currentBatch) {
			oldState.finish();
			currentBatch.prepare();
			
			lastBatch = currentBatch;
		}
		lastBatch.flush();
	}
	
	public static void drawElements(int mode, int offset, int length) {
		bindCurrent();
		// offset counts indices; times 2 gives the byte offset of 16-bit entries.
		glDrawElements(mode, length, GL_UNSIGNED_SHORT, offset * 2);
	}
	
	public static void drawArrays(int mode, int start, int len) {
		bindCurrent();
		glDrawArrays(mode, start, len);
	}
	
}
