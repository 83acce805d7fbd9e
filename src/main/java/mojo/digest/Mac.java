/*
 * MAC contract; finish allocates an output of getMacLength bytes and fills it through finishInto.
 */
package mojo.digest;

public abstract class Mac {
  public abstract int getMacLength();

  public abstract void update(byte[] input, int length);

  public abstract boolean verify(byte[] digest);

  public abstract void finishInto(byte[] output, int outputOffset);

  public final byte[] finish() {
    byte[] output = new byte[getMacLength()];
    finishInto(output, 0);
    return output;
  }
}
