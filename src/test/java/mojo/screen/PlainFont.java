package mojo.screen;

import mojo.Font;
import mojo.Image;

/** Text at 10 px a character on 20 px lines, drawn nowhere: the game's fonts need GL. */
final class PlainFont extends Font {
	@Override
	public int getDescent() {
		return 4;
	}

	@Override
	public int getLineHeight() {
		return 20;
	}

	@Override
	public int getAscent() {
		return 16;
	}

	@Override
	public int measureRun(char[] chars, int offset, int len) {
		return 10 * len;
	}

	@Override
	public Image createImage() {
		return new Image() {
			@Override
			public Image setText(char[] chars, int length, int align) {
				width = 10 * length;
				height = 20;
				return this;
			}

			@Override
			protected void draw() {
			}
		};
	}
}
