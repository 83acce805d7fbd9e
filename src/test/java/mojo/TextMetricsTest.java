/*
 * Checks that measureBlock reports the same width and height that updateLinesCache laid out for
 * text with a blank line. Also checks that Platform.languageMatches accepts a language only when
 * it equals a whole comma-separated item of the list.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextMetricsTest {
	@Test
	public void measuredTextIsAsHighAsItsLayout() {
		BitmapTextRenderer font = new BitmapTextRenderer();
		font.fontSize = 20;
		font.ascentPercent = 100;
		font.descentPercent = 100;
		font.lineSpacingPercent = 50;
		font.extraSpacing = 3;
		char[] text = "ab\n\ncd\nef".toCharArray();
		font.updateLinesCache(new TextSprite(), text, 0, text.length);
		IntRect size = font.measureBlock(text, text.length);
		assertEquals(font.totalHeight, size.bottom);
		assertEquals(font.maxWidth, size.right);
	}

	@Test
	public void languageMatchesWholeItemsOfTheList() {
		assertTrue(Platform.languageMatches("zh_Hans", "ja,zh_Hans"));
		assertTrue(Platform.languageMatches("de", "de"));
		// zh is a prefix of zh_Hans and ja is a prefix of jav, yet neither matches, since only
		// whole items count.
		assertFalse(Platform.languageMatches("zh", "zh_Hans,ja"));
		assertFalse(Platform.languageMatches("ja", "jav"));
	}
}
