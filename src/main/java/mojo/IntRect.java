/*
 * Holds four integer edges that set() assigns together; equals compares all four by value.
 */
package mojo;

public final class IntRect extends Base
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public IntRect()
    {
    }

    public final void set(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final boolean equals(Object other)
    {
        // instanceof is false for null, so null and non-IntRect arguments give false.
        if(other instanceof IntRect)
        {
            IntRect o = (IntRect)other;

            return this == o || left == o.left && top == o.top && right == o.right && bottom == o.bottom;
        }
        else
            return false;
    }
}
