/*
 * Base scene node with position, scale, a rotation kept as a cosine and sine pair, color, layer
 * and optional vertex data, all mirrored into a Matrix used for drawing. read decodes the optional
 * fields behind a presence mask. copyFrom and copyTransformFrom clone another node. Each transform
 * setter writes its fields and refreshes the matching part of the matrix, so fields and matrix
 * agree only while changes go through these methods. onTick and onDraw are empty hooks that
 * subclasses such as AnimatedSprite override.
 */
package app.ui;

import mojo.ByteReader;
import mojo.geom.Matrix;
import mojo.geom.MatrixWriter;

public class Sprite extends mojo.PooledNode {
  protected float boundLeft;
  protected float boundTop;
  protected float boundRight;
  protected float boundBottom;
  public int id;
  public float x;
  public float y;
  public float scaleX = 1.0F;
  public float scaleY = 1.0F;
  public float cos = 1.0F;
  public float sin;
  public int color = -1;
  public MatrixWriter vertices;
  public byte anchorX;
  public byte layer;
  public boolean visible = true;
  protected final Matrix transform = new Matrix();
  public void onTick() {
  }

  /**
   * Copies appearance and transform fields but not id or the bounds, then rebuilds the matrix from
   * them.
   */
  protected void copyFrom(Sprite source) {
    this.scaleX = source.scaleX;
    this.scaleY = source.scaleY;
    this.cos = source.cos;
    this.sin = source.sin;
    this.x = source.x;
    this.y = source.y;
    this.color = source.color;
    this.vertices = source.vertices;
    this.anchorX = source.anchorX;
    this.layer = source.layer;
    this.visible = source.visible;
    this.updateTransform();
  }

  @Override
  public void read(ByteReader r) {
    // one presence bit per optional field
    int mask = r.readBits(7);
    // Bits in order are id, scaleX, scaleY, rotation, color, layer, vertices; x and y have no bit
    // and are read every time.
    if ((mask & 1) != 0) {
      this.id = r.readShort();
    }

    if (((mask >>= 1) & 1) != 0) {
      this.scaleX = r.readFloat();
    }

    if (((mask >>= 1) & 1) != 0) {
      this.scaleY = r.readFloat();
    }

    if (((mask >>= 1) & 1) != 0) {
      // The stored angle is in degrees; e.g. 90 gives cos about 0 and sin 1.
      double rad = (float)Math.toRadians(r.readFloat());
      float cos = (float)Math.cos(rad);
      float sin = (float)Math.sin(rad);
      this.cos = cos;
      this.sin = sin;
    }

    // x and y come between the rotation and color fields, so this read order must match the data.
    this.x = r.readFloat();
    this.y = r.readFloat();
    if (((mask >>= 1) & 1) != 0) {
      this.color = r.readInt();
    }

    if (((mask >>= 1) & 1) != 0) {
      this.layer = (byte)r.readByte();
    }

    if (((mask >>= 1) & 1) != 0) {
      float[] v = r.readFloatArray();
      this.vertices = new MatrixWriter();
      this.vertices.load(v);
    }

    this.updateTransform();
  }

  /**
   * angle is in radians, unlike the degrees read from data; only the rotation and scale part of
   * the matrix changes.
   */
  public final void setRotation(float angle) {
    this.cos = (float)Math.cos((double)angle);
    this.sin = (float)Math.sin((double)angle);
    this.transform.setRotationScale(this.cos, this.sin, this.scaleX, this.scaleY);
  }

  public final void setScale(float x, float y) {
    this.scaleX = x;
    this.scaleY = y;
    this.transform.setRotationScale(this.cos, this.sin, x, y);
  }

  public final void setUniformScale(float scale) {
    this.setScale(scale, scale);
  }

  public final void setRotationVector(float cos, float sin) {
    this.cos = cos;
    this.sin = sin;
    this.transform.setRotationScale(this.cos, this.sin, this.scaleX, this.scaleY);
  }

  public final void resetRotationAndSetScale(float x, float y) {
    this.cos = 1.0F;
    this.sin = 0.0F;
    this.scaleX = x;
    this.scaleY = y;
    this.transform.setRotationScale(this.cos, this.sin, this.scaleX, this.scaleY);
  }

  private void updateTransform() {
    this.transform.setTranslation(this.x, this.y);
    this.transform.setRotationScale(this.cos, this.sin, this.scaleX, this.scaleY);
  }

  /**
   * Only the translation changes; the rotation and scale in the matrix are kept.
   */
  public final void setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    this.transform.setTranslation(x, y);
  }

  public void onDraw() {
  }

  public final void setAlpha(int a) {
    // Replaces the top byte of the ARGB color and keeps the RGB; e.g. a = 128 on 0xFFFF0000 gives
    // 0x80FF0000.
    this.color = a << 24 | this.color & 16777215;
  }

  /**
   * Copies the matrix itself instead of rebuilding it, and leaves color, layer and vertices
   * unchanged.
   */
  public final void copyTransformFrom(Sprite source) {
    this.scaleX = source.scaleX;
    this.scaleY = source.scaleY;
    this.cos = source.cos;
    this.sin = source.sin;
    this.x = source.x;
    this.y = source.y;
    this.transform.set(source.transform);
  }
}
