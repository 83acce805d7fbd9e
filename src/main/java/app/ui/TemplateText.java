package app.ui;

import mojo.PooledNode;

/** A localized text row with two optional decoration references. The text may
    contain a `$input` token which {@link #expandInput()} replaces with the
    platform's input prompt label. */
public final class TemplateText {
    String  text;
    short   primaryRef   = -1;
    short   secondaryRef = -1;

    /** Returns the pooled decoration for the primary (0) or secondary reference,
        or null when that reference is unset. */
    public final Decoration getRef(int locale) {
        // Locale 0 selects the primary reference; every other value selects the secondary one.
        short idx = locale == 0 ? primaryRef : secondaryRef;
        if (idx == -1) return null;
        return (Decoration) PooledNode.getFromPool(idx);
    }

    /** Returns the text with the `$input` token after its first '$' replaced by
        the input prompt label, or the raw text if no such token is present. */
    public final String expandInput() {
        int hit = text.indexOf('$');
        if (hit == -1) return text;
        // Only the first '$' is checked, so text like "a$b $input" is returned unchanged.
        if (!text.regionMatches(hit + 1, "input", 0, 5)) return text;
        // The builder is a shared static, so its length is reset before use and the result is
        // copied out with toString before returning.
        mojo.Utf8TextBuilder sb = ColorUtil.hashCache;
        sb.length = 0;
        String template = text;
        int end    = template.length();
        if (hit > 0)
            sb.appendRange(template, 0, hit);
        sb.appendObject(inputLabel());
        // Skips the '$' and the five letters of "input": in "Press $input now", hit is 6, rest is
        // 12 and " now" is appended.
        int rest   = hit + 1 + 5;
        if (rest < end)
            sb.appendRange(template, rest, end);
        return sb.toString();
    }

    /** The input prompt label, chosen by platform flags 3 to 5. */
    private static String inputLabel() {
        boolean a = mojo.Platform.hasFlag(3);
        boolean b = mojo.Platform.hasFlag(4);
        boolean c = mojo.Platform.hasFlag(5);
        int key;
        // Flag 3 takes priority; the second key needs flag 4 set and flag 5 clear.
        if (a)            key = 0x2D6;
        else if (b && !c) key = 0x2D7;
        else             key = 0x2D8;
        return mojo.screen.LabelEntry.getLabel(key);
    }
}
