package mojo;

/**
 * An atlas: image pages and the frames cut from them. GameScene's first load step reads every
 * atlas from the "atlas" asset into {@link #caches}. Page i is the image file
 * {@code Manifest.fileNames[sheetId + i]}; it is loaded on first use, by {@link #load()} or while
 * its bit is set in the mask.
 */
public final class ResourceCache {
	public static ResourceCache[] caches;

	public String name;
	public int sheetId;
	/** Width and height of each page. */
	public short[] uvs;
	/** The page of each frame. */
	public short[] frameIndices;
	/** x, y, width and height of each frame on its page. */
	public short[] frameRects;
	/** The loaded pages, null where not loaded. */
	public Sprite3[] sprites;
	/** The next page that load() loads. */
	public int cursor;
	/** Bit i keeps page i loaded. */
	public int mask;
	/** The frames as sprites, cut from their page on first use. */
	private Sprite3[] frames;

	/**
	 * Returns the atlas of the given name, or null.
	 */
	public static ResourceCache get(String name) {
		ResourceCache[] list = caches;
		if (list == null) return null;
		for (int i = 0; i < list.length; i++) {
			if (name.equals(list[i].name)) return list[i];
		}
		return null;
	}

	/**
	 * Loads every page not loaded yet.
	 */
	public final void load() {
		for (cursor = 0; cursor < sprites.length; cursor++) getPage(cursor);
	}

	/**
	 * Returns page i, loading it when it is missing or its texture was released.
	 */
	final Sprite3 getPage(int i) {
		Sprite3 page = sprites[i];
		if (page == null || page.isReleased()) {
			page = sprites[i] = Platform.loadImage(Manifest.fileNames[sheetId + i]);
		}
		return page;
	}

	/**
	 * Returns frame i as a sprite on its page, which is loaded when needed.
	 */
	public final Sprite3 get(int i) {
		if (frames == null) frames = new Sprite3[frameIndices.length];
		Sprite3 frame = frames[i];
		if (frame != null && !frame.isReleased()) return frame;
		Sprite3 page = getPage(frameIndices[i]);
		int r = i * 4;
		short[] rects = frameRects;
		if (frame == null) {
			frame = frames[i] = page.subSprite(rects[r], rects[r + 1], rects[r + 2], rects[r + 3]);
		} else {
			frame.update(rects[r], rects[r + 1], rects[r + 2], rects[r + 3], page.getTexture());
		}
		return frame;
	}

	/**
	 * Loads the pages whose bit is newly set and releases those whose bit is cleared.
	 */
	public final void setMask(int mask) {
		int changed = this.mask ^ mask;
		this.mask = mask;
		for (int i = 0; i < sprites.length && i < 32; i++) {
			if ((changed & (1 << i)) == 0) continue;
			if ((mask & (1 << i)) != 0) {
				getPage(i);
			} else if (sprites[i] != null) {
				sprites[i].dispose();
				sprites[i] = null;
			}
		}
	}
}
