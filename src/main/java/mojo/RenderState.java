/*
 * Caches GL drawing state, including projection, transform, translation, vertex and index buffers,
 * texture and an int shader value, and sends only changed pieces to the shader on flush. Each
 * setter sets a bit in dirtyFlags, and most setters first compare against the cached value. flush
 * passes those bits to applyChanges and then clears them. Most cached values are static and so
 * shared by every RenderState, while dirtyFlags, shader and the identity marker belong to each
 * instance. prepare binds the shader and marks its state for re-sending, and finish unbinds it.
 */
package mojo;

import android.opengl.GLES20;

import mojo.geom.Matrix;
import mojo.geom.MatrixWriter;
import mojo.geom.Point;
import mojo.geom.Transform;

public abstract class RenderState {

  /**
   * applyChanges handles bits 0, 1, 2, 21 and 22; bit 3 is set by the view matrix setters.
   */
  protected int dirtyFlags;
  /**
   * Stays true while viewMatrix holds identity, which lets resetViewMatrix skip work.
   */
  private boolean matrixIsIdentity = true;

  protected ShaderProgram shader;

  /**
   * Static, so a value set through one instance is seen by all of them; prepare re-marks the flags
   * so that a newly bound shader still receives these values.
   */
  protected static Texture texture;

  protected static int program;

  /**
   * Points at translateMatrix, affineMatrix or matrix3D, whichever setter ran last.
   */
  private static MatrixWriter transform;

  protected static VertexBuffer vertexBuffer;
  protected static int vertexOffset;
  protected static VertexBuffer pendingBuffer;

  /**
   * Added to and multiplied into transform when the matrix is rebuilt; setTranslation resets scale
   * to 1.
   */
  private static float translateX, translateY, scale;

  private static final MatrixWriter translateMatrix = new MatrixWriter();

  private static final MatrixWriter affineMatrix = new MatrixWriter();

  private static final MatrixWriter matrix3D = new MatrixWriter();

  private static final MatrixWriter projectionMatrix = new MatrixWriter();

  /**
   * Scratch holding projection times transform, sent as uniform 0.
   */
  private static final MatrixWriter combinedMatrix = new MatrixWriter();
  protected static final MatrixWriter viewMatrix = new MatrixWriter();

  {
    // 0x30000f sets bits 0 to 3, 20 and 21, so a new state sends everything on its first flush.
    // The initializer also resets the shared scale and transform for every instance.
    dirtyFlags = 0x30000f;
    scale = 1.0f;
    transform = translateMatrix;
  }

  /**
   * Flush all changes to GL immediately.
   */
  public final void flush() {
    if (dirtyFlags != 0) {
      applyChanges(dirtyFlags);
      // Flags are cleared only after applyChanges returns, so an exception leaves them pending.
      dirtyFlags = 0;
    }
  }

  /**
   * Does nothing by default; subclasses may override it.
   */
  public void onFlush() {
  }

  /**
   * Binds the associated shader program and marks the state for a full re-apply.
   */
  public void prepare() {
    shader.bind();
    // 0x20000f sets bits 0 to 3 and 21. The index buffer is re-bound only if one has been set.
    dirtyFlags |= 0x20000f;
    if (pendingBuffer != null) {
      dirtyFlags |= 1 << 22;
    }
  }

  /**
   * Unbinds the associated shader program.
   */
  public final void finish() {
    shader.unbind();
  }

  protected void applyChanges(int dirtyFlags) {

    // BUFFER_FLAG 22
    if ((dirtyFlags & (1 << 22)) != 0) {
      ShaderProgram.bindIndexBuffer(pendingBuffer);
    }

    // VERTEX_FLAG 21
    if ((dirtyFlags & (1 << 21)) != 0) {
      ShaderProgram shader = this.shader;
      VertexBuffer buffer = vertexBuffer;
      int offset = vertexOffset;
      // pointer starts at offset*stride, so drawing starts at vertexOffset. nibbleAt(format, n)
      // gives the component count of attribute n. Example: counts 2, 1 and 2 with stride 20 put
      // attribute 0 at byte 0, colour at 8 and attribute 2 at 12.
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.bufferId);
      int format = buffer.type;
      int stride = buffer.vertexSize;
      int pointer = offset * stride;
      int size = BufferSizes.nibbleAt(format, 0);
      GLES20.glVertexAttribPointer(shader.attribLocations[0], size, GLES20.GL_FLOAT, false, stride, pointer);
      pointer += size * 4;
      // attribute 1 is a packed colour of four normalized bytes
      if (BufferSizes.nibbleAt(format, 1) > 0) {
        GLES20.glVertexAttribPointer(shader.attribLocations[1], 4, GLES20.GL_UNSIGNED_BYTE, true, stride, pointer);
        pointer += 4;
      }
      // Attributes 2 to 5 are read in order, and the first zero count ends the layout.
      for (int attribute = 2; attribute <= 5; attribute++) {
        int components = BufferSizes.nibbleAt(format, attribute);
        if (components == 0) {
          break;
        }
        GLES20.glVertexAttribPointer(shader.attribLocations[attribute], components, GLES20.GL_FLOAT, false, stride, pointer);
        pointer += components * 4;
      }
    }

    // MATRIX_FLAG 0
    if ((dirtyFlags & (1)) != 0) {
      // A = scale times transform, with (tx, ty) added to the translation column. Only the top
      // three rows of transform are read, the z row is not scaled, and the fourth row is taken as
      // 0 0 0 1. Example: scale 1, tx 10 and translateMatrix m03 5 give a03 15.
      float s = scale;
      float tx = translateX;
      float ty = translateY;
      MatrixWriter t = transform;
      float a00 = t.m00 * s;
      float a01 = t.m01 * s;
      float a02 = t.m02 * s;
      float a03 = t.m03 * s + tx;
      float a10 = t.m10 * s;
      float a11 = t.m11 * s;
      float a12 = t.m12 * s;
      float a13 = s * t.m13 + ty;
      float a20 = t.m20;
      float a21 = t.m21;
      float a22 = t.m22;
      float a23 = t.m23;
      MatrixWriter p = projectionMatrix;
      MatrixWriter c = combinedMatrix;
      // combined = projection times A; A's implicit bottom row supplies the p.m03, p.m13, p.m23
      // and p.m33 terms.
      c.m00 = p.m00 * a00 + p.m01 * a10 + p.m02 * a20;
      c.m01 = p.m00 * a01 + p.m01 * a11 + p.m02 * a21;
      c.m02 = p.m00 * a02 + p.m01 * a12 + p.m02 * a22;
      c.m03 = p.m00 * a03 + p.m01 * a13 + p.m02 * a23 + p.m03;
      c.m10 = p.m10 * a00 + p.m11 * a10 + p.m12 * a20;
      c.m11 = p.m10 * a01 + p.m11 * a11 + p.m12 * a21;
      c.m12 = p.m10 * a02 + p.m11 * a12 + p.m12 * a22;
      c.m13 = p.m10 * a03 + p.m11 * a13 + p.m12 * a23 + p.m13;
      c.m20 = p.m20 * a00 + p.m21 * a10 + p.m22 * a20;
      c.m21 = p.m20 * a01 + p.m21 * a11 + p.m22 * a21;
      c.m22 = p.m20 * a02 + p.m21 * a12 + p.m22 * a22;
      c.m23 = p.m20 * a03 + p.m21 * a13 + p.m22 * a23 + p.m23;
      c.m30 = p.m30 * a00 + p.m31 * a10 + p.m32 * a20;
      c.m31 = p.m30 * a01 + p.m31 * a11 + p.m32 * a21;
      c.m32 = p.m30 * a02 + p.m31 * a12 + p.m32 * a22;
      c.m33 = p.m30 * a03 + p.m31 * a13 + p.m32 * a23 + p.m33;
      shader.setMatrix(0, c);
    }

    // PROGRAM_FLAG 1
    if ((dirtyFlags & (1 << 1)) != 0) {
      // The int program value goes to uniform slot 1 through setColor.
      shader.setColor(1, program);
    }

    // TEXTURE_FLAG 2
    if ((dirtyFlags & (1 << 2)) != 0) {
      ShaderProgram shader = this.shader;
      Texture texture = RenderState.texture;
      // A null texture binds nothing, yet flush still clears the flag. The sampler in uniform slot
      // 2 is set to texture unit 0.
      if (texture != null) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.handle.id);
        GLES20.glUniform1i(shader.uniformLocations[2], 0);
      }
    }
  }

  /**
   * Sets the vertex inputs.
   */
  public void setVertexBuffer(VertexBuffer vertexBuffer, int vertexOffset) {
    // The offset is compared too, because it moves the attribute pointers even within the same
    // buffer.
    if (RenderState.vertexBuffer != vertexBuffer || RenderState.vertexOffset != vertexOffset) {
      dirtyFlags |= 1 << 21;
      RenderState.vertexBuffer = vertexBuffer;
      RenderState.vertexOffset = vertexOffset;
    }
  }

  /**
   * Sets the index buffer that will be used for drawing shapes.
   */
  public final void setBuffer(VertexBuffer buffer) {
    if (pendingBuffer != buffer) {
      dirtyFlags |= 1 << 22;
      pendingBuffer = buffer;
    }
  }

  /**
   * Sets the view matrix.
   */
  public final void setViewMatrix(MatrixWriter matrix) {
    boolean identity = matrix == MatrixWriter.IDENTITY;
    // Identity is recognised only by reference to MatrixWriter.IDENTITY. A non-identity matrix is
    // copied and flagged on every call because contents are not compared, while repeated identity
    // calls are skipped.
    if (matrixIsIdentity != identity || !identity) {
      dirtyFlags |= 1 << 3;
      matrixIsIdentity = identity;
      viewMatrix.set(matrix);
    }
  }

  /**
   * Sets the view matrix to the identity matrix.
   */
  public final void resetViewMatrix() {
    // Identity is written in place, so viewMatrix stays the same object.
    if (!matrixIsIdentity) {
      dirtyFlags |= 1 << 3;
      matrixIsIdentity = true;
      MatrixWriter v = viewMatrix;
      v.m00 = 1.0f;
      v.m01 = 0.0f;
      v.m02 = 0.0f;
      v.m03 = 0.0f;
      v.m10 = 0.0f;
      v.m11 = 1.0f;
      v.m12 = 0.0f;
      v.m13 = 0.0f;
      v.m20 = 0.0f;
      v.m21 = 0.0f;
      v.m22 = 1.0f;
      v.m23 = 0.0f;
      v.m30 = 0.0f;
      v.m31 = 0.0f;
      v.m32 = 0.0f;
      v.m33 = 1.0f;
    }
  }

  /**
   * Sets the orthographic view projection with bounds 0 to x and y to 0.
   */
  public final void setOrtho(float x, float y) {
    dirtyFlags |= 1;
    MatrixWriter p = projectionMatrix;
    float width = x - 0.0f;
    float height = 0.0f - y;
    // Maps 0..x to -1..1 and 0..y to +1..-1. Example: setOrtho(800, 480) gives m00 0.0025, m03 -1,
    // m11 about -0.00417 and m13 1. A zero extent would divide by zero, so it throws.
    if (width == 0.0f || height == 0.0f) {
      throw new IllegalArgumentException();
    }
    p.m00 = 2.0f / width;
    p.m01 = 0.0f;
    p.m02 = 0.0f;
    p.m03 = -(x + 0.0f) / width;
    p.m10 = 0.0f;
    p.m11 = 2.0f / height;
    p.m12 = 0.0f;
    p.m13 = -(y + 0.0f) / height;
    p.m20 = 0.0f;
    p.m21 = 0.0f;
    // Depth is negated with no offset.
    p.m22 = -1.0f;
    p.m23 = -0.0f;
    p.m30 = 0.0f;
    p.m31 = 0.0f;
    p.m32 = 0.0f;
    p.m33 = 1.0f;
  }

  /**
   * Sets the projection matrix that will be concatenated with the view transform.
   */
  public final void setProjection(Transform t) {
    dirtyFlags |= 1;
    MatrixWriter p = projectionMatrix;
    // Transform entries are 16.16 fixed point, so 65536 becomes 1.0f.
    p.m00 = t.m00 / 65536.f;
    p.m01 = t.m01 / 65536.f;
    p.m02 = t.m02 / 65536.f;
    p.m03 = t.m03 / 65536.f;
    p.m10 = t.m10 / 65536.f;
    p.m11 = t.m11 / 65536.f;
    p.m12 = t.m12 / 65536.f;
    p.m13 = t.m13 / 65536.f;
    p.m20 = t.m20 / 65536.f;
    p.m21 = t.m21 / 65536.f;
    p.m22 = t.m22 / 65536.f;
    p.m23 = t.m23 / 65536.f;
    p.m30 = t.m30 / 65536.f;
    p.m31 = t.m31 / 65536.f;
    p.m32 = t.m32 / 65536.f;
    p.m33 = t.m33 / 65536.f;
  }

  /**
   * Sets the 3x4 fixed-point transform that will be multiplied by the projection to form the
   * combined transform for the shader.
   */
  public final void setMatrix(Transform t) {
    // Row 3 is not converted because applyChanges never reads it.
    dirtyFlags |= 1;
    MatrixWriter m = matrix3D;
    m.m00 = t.m00 / 65536.f;
    m.m01 = t.m01 / 65536.f;
    m.m02 = t.m02 / 65536.f;
    m.m03 = t.m03 / 65536.f;
    m.m10 = t.m10 / 65536.f;
    m.m11 = t.m11 / 65536.f;
    m.m12 = t.m12 / 65536.f;
    m.m13 = t.m13 / 65536.f;
    m.m20 = t.m20 / 65536.f;
    m.m21 = t.m21 / 65536.f;
    m.m22 = t.m22 / 65536.f;
    m.m23 = t.m23 / 65536.f;
    transform = matrix3D;
  }

  /**
   * Sets a 2D affine transform; only the x and y rows of the shared matrix are written.
   */
  public final void setTransform2D(Matrix m) {
    dirtyFlags |= 1;
    MatrixWriter a = affineMatrix;
    // Matrix's m02 and m12 go into the m03 and m13 translation column. The other entries of
    // affineMatrix, which setTransform3D also uses, keep their earlier values.
    a.m00 = m.m00;
    a.m01 = m.m01;
    a.m03 = m.m02;
    a.m10 = m.m10;
    a.m11 = m.m11;
    a.m13 = m.m12;
    transform = affineMatrix;
  }

  /**
   * Sets a 2D affine transform given in 16.16 fixed point.
   */
  public final void setTransform3D(Point m) {
    dirtyFlags |= 1;
    MatrixWriter a = affineMatrix;
    // Same layout as setTransform2D, converted from 16.16 fixed point.
    a.m00 = m.m00 / 65536.f;
    a.m01 = m.m01 / 65536.f;
    a.m03 = m.m02 / 65536.f;
    a.m10 = m.m10 / 65536.f;
    a.m11 = m.m11 / 65536.f;
    a.m13 = m.m12 / 65536.f;
    transform = affineMatrix;
  }

  /**
   * Sets an offset matrix translating all of the coordinates that will be drawn.
   */
  public final void setOffset(float x, float y) {
    dirtyFlags |= 1;
    // Only the translation column is written; the other entries of translateMatrix stay as they
    // were.
    translateMatrix.m03 = x;
    translateMatrix.m13 = y;
    transform = translateMatrix;
  }

  /**
   * Sets the translation added to the current transform
   */
  public final void setTranslation(float x, float y) {
    // Unlike setOffset, this leaves transform alone, and applyChanges adds the values after
    // scaling, on top of any transform.
    translateX = x;
    translateY = y;
    scale = 1.0f;
    dirtyFlags |= 1;
  }

  /**
   * Sets the program value passed to the shader.
   */
  public final void setProgram(int program) {
    if (RenderState.program != program) {
      dirtyFlags |= 1 << 1;
      RenderState.program = program;
    }
  }

  /**
   * Sets the pixel texture to sample during fragment processing.
   */
  public void setTexture(Texture texture) {
    if (RenderState.texture != texture) {
      dirtyFlags |= 1 << 2;
      RenderState.texture = texture;
    }
  }
}
