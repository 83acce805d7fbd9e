/*
 * An editable text widget whose characters live in a GapBuffer, with cursor as the insertion index
 * and length as the character count. Edits set dirty; updateLayout then copies the text into a
 * shared Utf8TextBuilder, re-renders the painter image and recomputes cursorX, the rendered width
 * of the text before the cursor. paint draws the image by the alignment bits, plus a blinking
 * cursor bar two units wide. Enter ('\r') and key 7 dispatch event 0.
 */
package mojo.widget;

import mojo.Font;
import mojo.IntRect;
import mojo.Image;
import mojo.Utf8TextBuilder;
import mojo.util.GapBuffer;

public final class TextField extends Widget {

    private static boolean isNewline(char ch) {
        return ch == '\n';
    }

    /**
     * Does nothing unless dirty. The painter is created lazily from font, so font must be set
     * before the first paint, measure or key.
     */
    private void updateLayout() {
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
        if (this.painter == null) {
            this.painter = this.font.createImage();
        }
        Utf8TextBuilder tb = textBuffer;
        tb.length = 0;
        this.buffer.writeTo(tb, this.length);
        this.painter.setText(textBuffer, this.alignment);
        this.cursorX = this.font.measureChars(textBuffer, this.cursor);
    }

    /**
     * Refreshes only cursorX after a cursor move, keeping the rendered image.
     */
    private void updateCursor() {
        Utf8TextBuilder tb = textBuffer;
        tb.length = 0;
        this.buffer.writeTo(tb, this.length);
        this.cursorX = this.font.measureChars(textBuffer, this.cursor);
    }

    public final void paint() {
        int tx;
        int ty;
        int offsetX = 0;
        int offsetY = 0;
        updateLayout();
        int x = this.posX + originX;
        int y = this.posY + originY;
        int width = this.width;
        int height = this.height;
        int align = this.alignment;
        // Alignment bits: 0x10 horizontal center, 2 right, 0x20 vertical center, 8 bottom.
        if ((align & 0x10) != 0) {
            offsetX = 0x10;
            tx = x + (width >> 1);
        }
        else if ((align & 2) != 0) {
            offsetX = 2;
            tx = x + width;
        }
        else {
            tx = x;
        }
        if ((align & 0x20) != 0) {
            offsetY = 0x20;
            ty = y + (height >> 1);
        }
        else if ((align & 8) != 0) {
            offsetY = 8;
            ty = y + height;
        }
        else {
            ty = y;
        }
        this.painter.setBlendMode(this.color);
        this.painter.drawAligned(tx, ty, offsetX | offsetY);
        // The counter rises once per paint and bit 16 flips every 16 paints: values 16 to 31 draw
        // the bar, 32 to 47 do not.
        this.blinkCounter++;
        if ((this.blinkCounter & 16) != 0) {
            drawRegion(this.color, this.cursorX + x, y, 2, height);
        }
    }

    public final void onChar(char ch) {
        if (ch == '\r') {
            dispatchEvent(0, null);
            return;
        }
        if (ch >= 0x20) {
            boolean valid = false;
            // Refused once length reaches maxChars; only ASCII letters, digits and the characters
            // in " .,*+-" are accepted.
            if (this.length < this.maxChars) {
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || " .,*+-".indexOf(ch) != -1) {
                    valid = true;
                    GapBuffer buffer = this.buffer;
                    int index = this.cursor;
                    if (index != buffer.gapStart) {
                        buffer.moveGap(index);
                    }
                    // The character goes in at the cursor index and gapStart steps past it, which
                    // needs the gap to begin at the cursor; hence the moveGap above.
                    buffer.chars[index] = ch;
                    buffer.gapStart += 1;
                    if (buffer.gapStart == buffer.gapEnd) {
                        // Gap is full
                        buffer.moveGap(buffer.gapStart);
                    }
                    this.cursor++;
                    this.length++;
                }
                this.dirty |= valid;
            }
            // Runs for any printable character, even a refused one, but re-renders only when
            // dirty.
            updateLayout();
        }
    }

    public final void measure(IntRect result, int available_width, int available_height) {
        updateLayout();
        result.left = this.painter.getWidth();
        // Width comes from the rendered image, height from the font's ascent.
        result.top = this.font.getAscent();
    }

    public final String getText() {
        return this.buffer.substring(this.length);
    }

    public final boolean handlesKey(int keyCode) {
        return true;
    }

    public final void onBoundsChanged() {
        updateLayout();
    }

    public final void onKey(int keyCode) {
        switch (keyCode) {
        case 7:
            dispatchEvent(0, null);
            updateLayout();
            return;
        case 5:
            if (this.cursor > 0) {
                this.cursor--;
            }
            // Cursor moves leave dirty alone, so the image is kept and only cursorX changes.
            updateCursor();
            break;
        case 6:
            if (this.cursor < this.length) {
                this.cursor++;
            }
            updateCursor();
            break;
        case 3:
            // Move back to the previous line break.
            while (this.cursor > 0) {
                // onChar never inserts '\n', so with none in the buffer this walk ends at 0;
                // otherwise the cursor rests on that newline.
                this.cursor--;
                if (TextField.isNewline(this.buffer.charAt(this.cursor))) {
                    break;
                }
            }
            updateCursor();
            break;
        case 4:
            // Move forward to the next line break.
            while (this.cursor < this.length) {
                if (TextField.isNewline(this.buffer.charAt(this.cursor))) {
                    break;
                }
                this.cursor++;
            }
            updateCursor();
            break;
        case 65544:
            // Remove the character before the cursor.
            boolean changed = this.dirty;
            if (this.cursor > 0) {
                GapBuffer buffer = this.buffer;
                int index = --this.cursor;
                // buffer.insert gets the new cursor index and length drops by one; dirty turns
                // true only when something was removed, else it keeps its earlier value.
                buffer.insert(index);
                this.length--;
                changed = true;
            }
            this.dirty = changed;
            break;
        case 65663:
            // Remove the character at the cursor.
            changed = this.dirty;
            if (this.cursor < this.length) {
                this.buffer.insert(this.cursor);
                this.length--;
                changed = true;
            }
            this.dirty = changed;
            break;
        default:
            updateLayout();
            return;
        }
        updateLayout();
    }
    
    public TextField() {
        this.selectable = true;
        this.layoutParams = LayoutParams.DEFAULT;
        this.buffer = new GapBuffer();
    }
    
    /**
     * Static and shared by every TextField; each use resets its length to 0 before writing.
     */
    private static Utf8TextBuilder textBuffer = new Utf8TextBuilder();

    private int cursorX;
    private int blinkCounter;
    private int alignment;

    public Image painter;
    public Font font;
    public boolean dirty = true;
    public int color = 0xFFFFFFFF;
    public int maxChars = Integer.MAX_VALUE;
    public GapBuffer buffer;
    public int length;
    /**
     * Insertion index, kept between 0 and length by the edit paths here.
     */
    public int cursor;
}
