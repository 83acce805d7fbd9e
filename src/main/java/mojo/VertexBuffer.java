/*
 * Holds a GL buffer object created by Gl.createBuffer, with its size per vertex and the state
 * registered for platform cleanup.
 */
package mojo;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class VertexBuffer extends BufferSizes {
	int binding;
	int type;
	int vertexSize;
	
	int bufferId;
	public int count;
	
	int target;
	int indexed;
	
	final BufferState state = new BufferState();

	VertexBuffer() {
		Platform.registerCleanup(this, state);
	}
	
	public final void reset() {
		bufferId = 0;
		state.reset();
	}
	
	/**
	 * Copies len vertices from vertex offset2 of the data to vertex offset of the GL buffer; with
	 * vertexSize 16, offsets 2 and 5 and len 3 it reads from byte 32 and writes 48 bytes at byte
	 * 80.
	 */
	public final void upload(GeometryData data, int offset2, int offset, int len) {
		ByteBuffer buffer = data.buffer();
		((Buffer) buffer).position(vertexSize * offset2);
		
		GLES20.glBindBuffer(target, bufferId);
		GLES20.glBufferSubData(target, offset * vertexSize, len * vertexSize, buffer);
		
		Gl.applyBufferFlags(this);
	}
	
	/**
	 * Follows bufferId, so the hash changes when reset clears it.
	 */
	@Override public final int hashCode() {
		return bufferId;
	}
	
}
