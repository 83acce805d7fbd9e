/*
 * Shows a bottom-docked text panel that steps through the entries of a TemplateTable one at a time
 * and reports the outcome as events. open selects the first entry; each later tap or advance key
 * calls nextChoice, which shows the next entry until the table runs out. The panel then fades out,
 * or dispatches event 2 at once. state drives both onUpdate and paint: 2 fades in over 10 frames,
 * 1 holds steady, and 3 fades out before reset. dismiss, reached by key 10 or a corner tap, ends
 * the sequence early with event 1.
 */
package app.ui;

import mojo.Font;
import mojo.GameBase;
import mojo.Image;
import mojo.Platform;
import mojo.Renderer;
import mojo.Sprite3;
import mojo.util.GridPainter;
import mojo.util.SeededMath;
import mojo.widget.LayoutParams;
import mojo.widget.Widget;

public final class ConfirmDialog extends Widget {
    private GridPainter rule;
    private Image textFont;
    private Decoration yesButton;
    private Decoration noButton;
    private Image noLabel;
    private Image yesLabel;
    private int dialogWidth;
    private int contentHeight;
    /**
     * 2 = fading in, 1 = steady, 3 = fading out; paint and onUpdate measure elapsed frames against
     * stateStart.
     */
    private int state;
    private String message;
    private boolean multiChoice;
    /**
     * Frame of the first entry's setup; onPointerEvent ignores input for 20 frames after it.
     */
    private int openedAt;
    private Sprite3 fillSprite;
    private int stateStart;
    private TemplateTable options;
    private boolean buttonsVisible;
    /**
     * Index into options.entries; open sets it to -1 so the first nextOption call yields entry 0.
     */
    private int choiceIndex;
    private boolean dismissing;

    public ConfirmDialog() {
        this.setSelectable(true);
        this.setLayoutParams(LayoutParams.DEFAULT);
        (this.textFont = MainScreen.iconFont.createImage()).setPalette(Palettes.PALETTE_B);
        (this.fillSprite = Sprite3.regionOf(16)).setBlendMode(0x66666666);
        final Font mediumFont = MainScreen.buttonFont;
        this.noLabel = mediumFont.createImage();
        this.yesLabel = mediumFont.createImage();
        this.noLabel.setText(NLS("NO"), 0);
        this.yesLabel.setText(NLS("YES"), 0);
        (this.rule = new GridPainter()).setLayout(Sprite3.regionOf(38));
    }

    private void setupChoices(final TemplateText template) {
        this.yesButton = template.getRef(0);
        this.noButton = template.getRef(1);
        // Only the first entry fades in; later entries switch to steady state directly, so there
        // is no fade between steps.
        if (this.choiceIndex == 0) {
            this.state = 2;
            this.openedAt = GameBase.frameCount;
            this.stateStart = GameBase.frameCount;
        }
        else {
            this.state = 1;
            if (this.yesButton != null) {
                this.yesButton.stopSound();
            }
        }
        // layout must follow the message change because wrapping and height derive from it.
        this.message = template.expandInput();
        this.layout();
    }

    private void nextChoice() {
        final TemplateText nextOption = this.nextOption();
        if (nextOption != null) {
            this.setupChoices(nextOption);
        }
        else if (this.dismissing) {
            this.state = 3;
            this.stateStart = GameBase.frameCount;
        }
        else {
            this.dispatchEvent(2, null);
        }
    }

    // Top-right 128x128 area acts as the skip button.
    public static boolean isCornerTap(final int n, final int n2) {
        return n >= GameBase.viewWidth - 128 && n2 <= 128;
    }

    private TemplateText nextOption() {
        Platform.hasFlag(5);
        ++this.choiceIndex;
        final TemplateText[] entries = this.options.entries;
        final int choiceIndex = this.choiceIndex;
        // Returns null once the index passes the last entry, which nextChoice treats as the end of
        // the sequence.
        return (choiceIndex < entries.length) ? entries[choiceIndex] : null;
    }

    private void layout() {
        final int viewWidth = GameBase.viewWidth;
        final int viewHeight = GameBase.viewHeight;
        // The width stays within 570..650. For example, a 1280-wide view gives 938, clamped to
        // 650; an 800-wide view gives 458, raised to 570.
        this.dialogWidth = SeededMath.clampInt(viewWidth - 342, 570, 650);
        final Font font = this.textFont.getFont();
        final String wrapText = font.wrapText(this.dialogWidth - 40, this.message);
        this.textFont.setText(wrapText, 16);
        this.contentHeight = this.textFont.getHeight() + 40 + MainScreen.barPadding;
        // Text without a line feed gets two extra line heights, so a single-line message still has
        // a taller panel.
        if (wrapText.indexOf(10) == -1) {
            this.contentHeight += font.getLineHeight() * 2;
        }
        // Centred horizontally and docked to the bottom edge; both buttons get the same panel
        // rectangle.
        final int n = (viewWidth - this.dialogWidth) / 2;
        final int n2 = viewHeight - this.contentHeight;
        if (this.yesButton != null) {
            this.yesButton.layout(n, n2, this.dialogWidth, this.contentHeight);
        }
        if (this.noButton != null) {
            this.noButton.layout(n, n2, this.dialogWidth, this.contentHeight);
        }
        this.rule.updateGrid(viewWidth, 25 + this.contentHeight);
    }

    @Override
    public void paint() {
        final int timeInState = GameBase.frameCount - this.stateStart;
        int interpolateInt = 0;
        switch (this.state) {
            case 2: {
                // Fades up to 191 rather than 255; the steady state uses full 255.
                interpolateInt = SeededMath.interpolateInt(0, 191, timeInState, 10);
                break;
            }
            default: {
                interpolateInt = 255;
                break;
            }
            case 3: {
                interpolateInt = SeededMath.interpolateInt(191, 0, timeInState, 10);
                break;
            }
        }
        final int replicateByte = Renderer.replicateByte(interpolateInt);
        final int viewWidth = GameBase.viewWidth;
        final int viewHeight = GameBase.viewHeight;
        this.rule.lastX = replicateByte;
        // lastX carries the blend value just computed, so the rule fades together with the text.
        this.rule.draw(0, viewHeight - this.rule.lastY);
        final int n = viewWidth / 2;
        final int n2 = viewHeight - this.contentHeight / 2;
        this.textFont.setBlendMode(replicateByte);
        this.textFont.drawAligned(n, n2, 48);
        if (this.yesButton != null) {
            this.yesButton.draw(interpolateInt);
        }
        if (this.noButton != null) {
            this.noButton.draw(interpolateInt);
        }
        if (this.multiChoice) {
            this.fillSprite.setBlendMode(0x66666666);
            this.fillSprite.drawAligned(GameBase.viewWidth - 30, 30.0f, 6);
        }
        if (this.buttonsVisible) {
            final float n3 = (float)GameBase.viewHeight;
            this.noLabel.drawAligned(16.0f, n3, 9);
            this.yesLabel.drawAligned(GameBase.viewWidth - 16, n3, 10);
        }
    }

    @Override
    public void arm(final int n, final int n2) {
    }

    @Override
    public void onKey(final int n) {
        switch (n) {
            case 65568:
            case 6:
            case 7:
            case 8: {
                this.nextChoice();
                break;
            }
            case 10: {
                this.dismiss();
                GameBase.instance.onUiAction();
                break;
            }
        }
    }

    @Override
    public void onPointerEvent(final int n, final int n2) {
        // Taps in the first 20 frames after opening are dropped so the tap that opened the panel
        // does not act on it.
        if (GameBase.frameCount < this.openedAt + 20) {
            return;
        }
        if (this.multiChoice && isCornerTap(n, n2)) {
            this.dismiss();
            GameBase.instance.onUiAction();
            return;
        }
        if (this.buttonsVisible) {
            // The hit zones are a bottom strip one label height plus 16 tall. With a 1280 view and
            // an 80-wide YES label, n4 = 1280 - 112 = 1168, so a tap at x=1200 in the strip gives
            // 1 and dispatches TRUE.
            final int height = GameBase.viewHeight - this.yesLabel.getHeight() - 16;
            final int n3 = this.noLabel.getWidth() + 16 + 16;
            final int n4 = GameBase.viewWidth - (this.yesLabel.getWidth() + 16 + 16);
            int n5;
            if (n2 >= height && (n <= n3 || n >= n4)) {
                n5 = ((n > n3) ? 1 : -1);
            }
            else {
                n5 = 0;
            }
            if (n5 != 0) {
                this.reset();
                this.dispatchEvent(2, (n5 > 0) ? Boolean.TRUE : Boolean.FALSE);
                GameBase.instance.onUiAction();
            }
        }
        else if (this.state == 1) {
            this.nextChoice();
        }
    }

    @Override
    public void onAttach() {
        this.setBounds(0, 0, GameBase.viewWidth, GameBase.viewHeight);
        // Re-runs layout on reattach so wrapping follows the current view size, but only while a
        // message is showing.
        if (this.message != null) {
            this.layout();
        }
    }

    /**
     * The table needs at least one entry, since setupChoices dereferences the first one directly.
     */
    public final void open(final TemplateTable table) {
        this.options = table;
        this.dismissing = true;
        ColorUtil.enableFlag(0);
        this.setBounds(0, 0, GameBase.viewWidth, GameBase.viewHeight);
        this.multiChoice = (table.entries.length > 1);
        this.buttonsVisible = false;
        this.choiceIndex = -1;
        this.yesButton = null;
        this.noButton = null;
        this.setupChoices(this.nextOption());
    }

    public final void reset() {
        // Clearing message stops onAttach from laying out stale text if the widget is attached
        // again.
        this.message = null;
        this.removeFromParent();
        if (MainScreen.nativeFallback) {
            this.textFont.dispose();
        }
    }

    public final void dismiss() {
        this.reset();
        this.dispatchEvent(1, null);
    }

    @Override
    public void onUpdate() {
        final int n = GameBase.frameCount - this.stateStart;
        switch (this.state) {
            case 2: {
                if (n < 10) {
                    break;
                }
                this.state = 1;
                this.stateStart = GameBase.frameCount;
                if (this.yesButton != null) {
                    this.yesButton.stopSound();
                    break;
                }
                break;
            }
            case 3: {
                if (n < 10) {
                    break;
                }
                this.state = 1;
                // reset removes the widget after the fade, then event 2 reports that the sequence
                // completed.
                this.reset();
                this.dispatchEvent(2, null);
                break;
            }
        }
    }
}
