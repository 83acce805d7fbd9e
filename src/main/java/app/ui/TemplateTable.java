/*
 * Reads a count-prefixed list of text rows, each with two optional decoration references and a
 * localized string.
 */
package app.ui;

/** A table of {@link TemplateText} rows. */
public final class TemplateTable {
    public TemplateText[] entries;

    public final void readFrom(mojo.ByteReader r) {
        int count = r.readShort();
        entries = new TemplateText[count];
        for (int i = 0; i < count; i++) {
            TemplateText txt = new TemplateText();
            // Bit 0 marks primaryRef and bit 1 secondaryRef; a reference that is not present keeps
            // its default of -1.
            int flags = r.readBits(2);
            if ((flags & 1) != 0) txt.primaryRef = (short) r.readShort();
            if (((flags >> 1) & 1) != 0) txt.secondaryRef = (short) r.readShort();
            txt.text = mojo.ByteReader.NLS(r.readString());
            entries[i] = txt;
        }
    }
}
