/*
 * Sizes and positions a container's children in a single row or column. Both arrange and measure
 * first call distributeWidth (for a row) or distributeHeight (for a column), which writes one
 * main-axis size per child into the per-instance childSizes array. The caller reads that array
 * right away: arrange uses it to place children one after another with spacing between them, and
 * measure uses it to measure them for the container's total size. Only arrange subtracts the
 * container's own padding.
 */
package mojo.widget;

import mojo.IntRect;

public final class BoxLayout2 extends Layout {
    // 1 places children left to right, any other value top to bottom.
    private int orientation = 1;
    /**
     * Gap placed between neighbouring children, so n children reserve (n - 1) * spacing before the
     * rest is shared out.
     */
    private int spacing;
    /**
     * Main-axis size of each child from the latest distribute call. It grows to fit the child
     * count and never shrinks, so entries past container.count hold old values.
     */
    private int[] childSizes = new int[0];

    public BoxLayout2(int spacing, int orientation) {
        this.spacing = spacing;
        this.orientation = orientation;
    }

    // Size modes: 0 is a fixed size, 1 a percentage of the available space, 2 a weighted share
    // of what is left (a weight of 0 means the child is measured instead).
    private int distributeWidth(Container container, int availableWidth, int availableHeight) {
        // Returns the sum of all child widths and leaves each width in childSizes. There are three
        // passes, in order: fixed and percentage sizes first, then zero-weight children measured
        // against what is left, then weighted children sharing whatever remains. Each pass depends
        // on the total built by the passes before it.
        int[] sizes = this.childSizes;
        int count = container.count;
        int totalFlex = 0, fixedWidth = 0, greedyIndex = 0, i = 0;
        
        if (sizes.length < count) sizes = this.childSizes = new int[count];
        for (; i < count; i++) {
            LayoutParams params = container.children[i].layoutParams;
            int mode = params.widthMode;
            int value = params.widthValue;
            switch (mode) {
            case 0:
                sizes[i] = value;
                fixedWidth += sizes[i];
                break;
            case 1:
                // Multiplies before dividing, truncating: a value of 25 with 300 available gives
                // 75.
                sizes[i] = value * availableWidth / 100;
                fixedWidth += sizes[i];
                break;
            case 2:
                totalFlex += value;
                if (value == 0) greedyIndex++;
                break;
            }
        }
        if (greedyIndex > 0) {
            // The leftover is split evenly, but each measured child's limit is its running share
            // minus what earlier ones took, so unused room rolls forward. Example: 300 available,
            // 100 fixed and two such children give extraWidth 100; the first is measured within
            // 100 and takes 60, so the second may take up to 200 - 60 = 140.
            int extraWidth = (availableWidth - fixedWidth) / greedyIndex;
            int nextExtra = extraWidth;
            int availExtra = 0;
            for (i = 0; i < count; i++) {
                LayoutParams params = container.children[i].layoutParams;
                int mode = params.widthMode;
                int value = params.widthValue;
                if (mode == 2 && value == 0) {
                    sizes[i] = measureWidth(container.children[i], nextExtra - availExtra, availableHeight);
                    availExtra += sizes[i];
                    nextExtra += extraWidth;
                }
            }
            fixedWidth += availExtra;
        }
        if (totalFlex > 0) {
            // Weighted children divide what the earlier passes left. Truncation can leave units
            // unused: 100 left with weights 1 and 2 gives 33 and 66. If earlier sizes exceed the
            // width, this value and the shares are negative.
            int extraSpace = availableWidth - fixedWidth;
            for (i = 0; i < count; i++) {
                LayoutParams params = container.children[i].layoutParams;
                int mode = params.widthMode;
                int flexWeight = params.widthValue;
                if (mode == 2 && flexWeight != 0) {
                    sizes[i] = flexWeight * extraSpace / totalFlex;
                    fixedWidth += sizes[i];
                }
            }
        }
        return fixedWidth;
    }

    /**
     * Measures one child into the shared scratch rect and returns its width, which measure results
     * carry in the left field.
     */
    private static int measureWidth(Widget widget, int maxWidth, int maxHeight) {
        IntRect tmp = scratch;
        measureChild(widget, tmp, maxWidth, maxHeight);
        return tmp.left;
    }

    /**
     * Column counterpart of distributeWidth, using the same three passes over heightMode and
     * heightValue; measured children get the full availableWidth and a running share of the
     * leftover height.
     */
    private int distributeHeight(Container container, int availableWidth, int availableHeight) {
        int[] sizes = this.childSizes;
        int count = container.count;
        int totalFlex = 0, fixedHeight = 0, greedyIndex = 0, i = 0;
        if (sizes.length < count) {
            sizes = this.childSizes = new int[count];
        }
        for (; i < count; i++) {
            LayoutParams params = container.children[i].layoutParams;
            int mode = params.heightMode;
            int value = params.heightValue;
            switch (mode) {
            case 0:
                sizes[i] = value;
                fixedHeight += sizes[i];
                break;
            case 1:
                sizes[i] = value * availableHeight / 100;
                fixedHeight += sizes[i];
                break;
            case 2:
                totalFlex += value;
                if (value == 0) greedyIndex++;
                break;
            }
        }
        if (greedyIndex > 0) {
            int extraSpace = (availableHeight - fixedHeight) / greedyIndex;
            int nextSpace = extraSpace;
            int availSpace = 0;
            for (i = 0; i < count; i++) {
                LayoutParams params = container.children[i].layoutParams;
                int mode = params.heightMode;
                int value = params.heightValue;
                if (mode == 2 && value == 0) {
                    sizes[i] = measureHeight(
                        container.children[i], availableWidth, nextSpace - availSpace);
                    availSpace += sizes[i];
                    nextSpace += extraSpace;
                }
            }
            fixedHeight += availSpace;
        }
        if (totalFlex > 0) {
            int extraSpace = availableHeight - fixedHeight;
            for (i = 0; i < count; i++) {
                LayoutParams params = container.children[i].layoutParams;
                int mode = params.heightMode;
                int flexWeight = params.heightValue;
                if (mode == 2 && flexWeight != 0) {
                    sizes[i] = flexWeight * extraSpace / totalFlex;
                    fixedHeight += sizes[i];
                }
            }
        }
        return fixedHeight;
    }

    /**
     * Returns the height, which measure results carry in the top field.
     */
    private static int measureHeight(Widget widget, int maxWidth, int maxHeight) {
        IntRect tmp = scratch;
        measureChild(widget, tmp, maxWidth, maxHeight);
        return tmp.top;
    }

    public final void arrange(Container container) {
        // Returning early for an empty container keeps (count - 1) below from going negative.
        if (container.isEmpty()) {
            return;
        }
        if (this.orientation == 1) {
            int posX = container.posX;
            int posY = container.posY;
            int childPosY = posY;
            int count = container.count;
            int spacingTotal = (count - 1) * this.spacing;
            int index = 0;
            
            LayoutParams params = container.layoutParams;
            posX += params.paddingLeft;
            childPosY += params.paddingTop;
            int availableHeight = container.height - params.paddingTop - params.paddingBottom;
            int availableWidth = container.width - params.paddingLeft - params.paddingRight;
            
            // Gaps come out of the width before it is shared, so percentages apply to the space
            // between them: 3 children with spacing 5 in an inner width of 320 share 310.
            distributeWidth(container, availableWidth - spacingTotal, availableHeight);
            for (; index < count; index++) {
                Widget child = container.children[index];
                int childWidth = this.childSizes[index];
                // Each child gets its computed width and the full inner height; posX then moves
                // past it plus one gap.
                place(child, posX, childPosY, childWidth, availableHeight);
                posX += childWidth + this.spacing;
            }
        }
        else {
            int posX = container.posX;
            int posY = container.posY;
            int childPosX = posX;
            int count = container.count;
            int spacingTotal = (count - 1) * this.spacing;
            int index = 0;
            
            LayoutParams params = container.layoutParams;
            childPosX += params.paddingLeft;
            posY += params.paddingTop;
            int availableWidth = container.width - params.paddingLeft - params.paddingRight;
            int availableHeight = container.height - params.paddingTop - params.paddingBottom;
            
            // Column case: gaps come out of the height, and every child gets the full inner width.
            distributeHeight(container, availableWidth, availableHeight - spacingTotal);
            for (; index < count; index++) {
                Widget child = container.children[index];
                int childHeight = this.childSizes[index];
                place(child, childPosX, posY, availableWidth, childHeight);
                posY += childHeight + this.spacing;
            }
        }
    }

    /**
     * Writes the needed size into result, width in left and height in top; an empty container
     * reports 0 by 0. Padding is not applied here.
     */
    public final void measure(Container container, IntRect result, int availableWidth, int availableHeight) {
        if (container.isEmpty()) {
            result.left = 0;
            result.top = 0;
            return;
        }
        if (this.orientation == 1) {
            int count = container.count;
            int index = 0;
            int spacingTotal = (count - 1) * this.spacing;
            int maxWidth = 0;
            int usedWidth = distributeWidth(container, availableWidth - spacingTotal, availableHeight);
            IntRect tmp = scratch;
            
            for (; index < count; index++) {
                Widget child = container.children[index];
                int childWidth = this.childSizes[index];
                measureChild(child, tmp, childWidth, availableHeight);
                // maxWidth keeps the largest height (top) any child reports when held to its
                // assigned width.
                maxWidth = Math.max(maxWidth, tmp.top);
            }
            result.left = usedWidth + spacingTotal;
            result.top = maxWidth;
            return;
        }
        else {
            int count = container.count;
            int index = 0;
            int spacingTotal = (count - 1) * this.spacing;
            int maxHeight = 0;
            int totalHeight = distributeHeight(container, availableWidth, availableHeight - spacingTotal);
            IntRect tmp = scratch;
            
            for (; index < count; index++) {
                Widget child = container.children[index];
                int childHeight = this.childSizes[index];
                measureChild(child, tmp, availableWidth, childHeight);
                // maxHeight keeps the largest width (left) any child reports at its assigned
                // height.
                maxHeight = Math.max(maxHeight, tmp.left);
            }
            result.left = maxHeight;
            result.top = totalHeight + spacingTotal;
        }
    }
    
    /**
     * Static, so one rect is reused by every BoxLayout2 and overwritten by each measuring call.
     */
    private static final IntRect scratch = new IntRect();
}
