package mojo.widget;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BoxLayoutTest {
	private static Spacer add(Container parent, LayoutParams lp) {
		Spacer child = new Spacer();
		child.setLayoutParams(lp);
		parent.add(child);
		return child;
	}

	private static int[] bounds(Widget w) {
		return new int[] { w.posX, w.posY, w.width, w.height };
	}

	@Test
	public void rowPlacesChildrenBySizeModeAlignmentAndMargins() {
		Container row = new Container();
		row.layout = new BoxLayout2(10, 1);
		LayoutParams rowParams = new LayoutParams();
		rowParams.setPadding(5);
		row.setLayoutParams(rowParams);

		LayoutParams fixed = LayoutParams.create(1, 3);
		fixed.setSize(40, 0);
		LayoutParams percent = LayoutParams.create(5, 5);
		percent.setSize(25, 1);
		percent.setMargins(0, 5, 0, 5);
		LayoutParams light = LayoutParams.create(5, 0);
		light.setSize(1, 2);
		LayoutParams heavy = LayoutParams.create(2, 4);
		heavy.setSize(3, 2);

		Spacer a = add(row, fixed);
		Spacer b = add(row, percent);
		Spacer c = add(row, new LayoutParams());
		Spacer d = add(row, light);
		Spacer e = add(row, heavy);
		// Inside the padding: 400 x 100 at (5, 5), less four gaps of 10 leaves 360.
		row.setBounds(0, 0, 410, 110);

		// Fixed 40, left and top; the spacer's measured height is 1.
		assertArrayEquals(new int[] { 5, 5, 40, 1 }, bounds(a));
		// 25% of 360 is 90, stretched on both axes inside its side margins of 5.
		assertArrayEquals(new int[] { 60, 5, 80, 100 }, bounds(b));
		// Measured at 1 x 1 and centred in its share.
		assertArrayEquals(new int[] { 155, 54, 1, 1 }, bounds(c));
		// Weights 1 and 3 split the 229 left: 57 stretched, then 171 with the child right and bottom.
		assertArrayEquals(new int[] { 166, 54, 57, 1 }, bounds(d));
		assertArrayEquals(new int[] { 403, 104, 1, 1 }, bounds(e));
	}

	@Test
	public void fillLayoutLeavesIgnoredChildrenWhereTheyAre() {
		Screen screen = new Screen();
		screen.layout = new FillLayout();
		Spacer placed = add(screen, LayoutParams.create(5, 5));
		Spacer ignored = add(screen, LayoutParams.IGNORED);
		ignored.setBounds(7, 8, 9, 10);
		screen.setBounds(0, 0, 300, 200);

		assertArrayEquals(new int[] { 0, 0, 300, 200 }, bounds(placed));
		assertArrayEquals(new int[] { 7, 8, 9, 10 }, bounds(ignored));
	}
}
