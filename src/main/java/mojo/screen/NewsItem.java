/*
 * A mutable record for one news entry; NewsScreen renders its text fields and fills in image and
 * loaded.
 */
package mojo.screen;

import mojo.Sprite3;

public final class NewsItem {
	public long timestamp;
	public String title;
	public String url;
	public String body;
	public String source;
	public Sprite3 image;
	public int sortOrder;
	public boolean loaded;
}
