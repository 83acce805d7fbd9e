package mojo;

import mojo.util.SeededMath;

// Picks an output size for a texture from a table of 7-short ranges.
final class ResolutionPicker
{
    protected int outWidth;
    protected int outHeight;
    protected int srcWidth;
    protected int srcHeight;
    protected float scale;
    protected short[] ranges; // assigned before each fit() call
    protected boolean dirty; // cleared by setRanges
    protected boolean allowUpscale; // when false, fit() rejects sizes larger than the source

    public final void setRanges(short[] ranges)
    {
        this.ranges = ranges;
        // Each setRanges call clears allowUpscale, so upscaling must be enabled again afterwards.
        this.allowUpscale = false;
        this.dirty = false;
    }

    // Returns true if outWidth/outHeight differ from inputs (and either downscale or allowUpscale
    // is set). The loop picks the FIRST range whose minimum diagonal and minimum scale the
    // current texture passes.
    public final boolean fit(int w, int h, float s)
    {
        srcWidth = w;
        srcHeight = h;
        scale = s;
        outWidth = w;
        outHeight = h;

        // Range-table lookup. The minimum diagonal is stored ×10 and compared against √(w²+h²) / scale.
        int chosen = -1;
        if(ranges != null)
        {
            // w*w + h*h is int arithmetic, so each side must stay below 46341 for the diagonal to
            // be valid.
            float diag = (float)Math.sqrt(w * w + h * h) / s;
            for(int i = 0, n = ranges.length / 7; i < n; i++)
            {
                int o = i * 7;
                // For example, a stored 1500 means a minimum diagonal of 150.0.
                float minDiag = (float)ranges[o + 0] / 10.0f;
                float minScale = (float)ranges[o + 1];
                if(diag >= minDiag && s >= minScale)
                {
                    chosen = i;
                    break;
                }
            }
        }
        // With no table or no matching row, this returns false and outWidth and outHeight stay w
        // and h.
        if(chosen == -1) return false;

        short paddedScale = ranges[chosen * 7 + 2];
        short minWidth = ranges[chosen * 7 + 3];
        short minHeight = ranges[chosen * 7 + 4];
        short maxWidth = ranges[chosen * 7 + 5];
        short maxHeight = ranges[chosen * 7 + 6];
        // A zero maximum falls back to 4096.
        if(maxWidth == 0) maxWidth = 4096;
        if(maxHeight == 0) maxHeight = 4096;

        // Avoid double-scaling when the source was already rendered directly at the padded scale
        // (ratio within 0.1 of unity): use the src dims as-is as the candidate.
        int reqW = srcWidth, reqH = srcHeight;
        if(paddedScale != 0)
        {
            float psF = paddedScale;
            // For example, paddedScale 2 with scale 2 keeps the source size. With scale 1, a
            // 100-wide source requests 200.
            if(Math.abs(psF / scale - 1.0f) >= 0.1f)
            {
                reqW = (int)Math.floor(srcWidth * psF / scale + 0.5f);
                reqH = (int)Math.floor(srcHeight * psF / scale + 0.5f);
            }
        }

        // Clamp to range bounds, then preserve aspect from the clamped side.
        int clampW = SeededMath.clampInt(reqW, minWidth, maxWidth);
        // dirW is the height that matches clampW at the source aspect. For example, a 200×100
        // source with clampW 300 gives dirW 150.
        int dirW = (int)Math.floor(clampW * (float)srcHeight / srcWidth + 0.5f);
        int clampH = SeededMath.clampInt(reqH, minHeight, maxHeight);
        int dirH = (int)Math.floor(clampH * (float)srcWidth / srcHeight + 0.5f);

        // Pick the pair that preserves aspect when at least one direction lands inside the range.
        // If only one direction fits, take that. If neither, fit() reports false. If both fit,
        // take whichever pair diverges LEAST from the requested size.
        boolean okW = dirW >= minHeight && dirW <= maxHeight;
        boolean okH = dirH >= minWidth && dirH <= maxWidth;
        int packed; // width in the low 16 bits, height in the high 16 bits
        if(!okW && !okH) packed = 0; // both out of range → give up
        else
        {
            int outW;
            int outH;
            if(okW && !okH)
            {
                outW = clampW;
                outH = dirW;
            }
            else if(okH && !okW)
            {
                outW = dirH;
                outH = clampH;
            }
            else
            {
                // Both fit — pick by divergence (smaller wins). Ties keep the width-clamped pair.
                int divW = Math.min(Math.abs(clampW - reqW), Math.abs(dirW - reqH));
                int divH = Math.min(Math.abs(dirH - reqW), Math.abs(clampH - reqH));
                if(divW <= divH)
                {
                    outW = clampW;
                    outH = dirW;
                }
                else
                {
                    outW = dirH;
                    outH = clampH;
                }
            }

            // If the chosen width differs from the src width by ≥10%, try rounding it up to the
            // next 16-multiple; kept only if both sides stay inside the range.
            int ratioPct = outW * 100 / srcWidth;
            // The percentage is truncated. For example, 109.9% becomes 109, which is below the 10%
            // threshold.
            if(Math.abs(ratioPct - 100) >= 10)
            {
                // For example, 200 rounds to 208, and an existing multiple of 16 such as 208 is
                // unchanged.
                int candW = (outW + 15) & ~15;
                int candH = (int)Math.floor(candW * (float)srcHeight / srcWidth + 0.5f);
                if(candW >= minWidth && candW <= maxWidth && candH >= minHeight && candH <= maxHeight)
                {
                    outW = candW;
                    outH = candH;
                }
            }

            // Both sides must fit in 16 bits for the unpack below to recover them.
            packed = outW | (outH << 16);
        }

        if(packed == 0) return false;

        int newW = packed & 0xFFFF;
        int newH = packed >> 16;
        if(newW == w && newH == h) return false;
        // With allowUpscale false, growth on either side rejects the result.
        if(!allowUpscale && (newW > w || newH > h)) return false;
        outWidth = newW;
        outHeight = newH;
        return true;
    }

    public final int getOutWidth()
    {
        return outWidth;
    }

    public final int getOutHeight()
    {
        return outHeight;
    }
}
