/*
 * Measures and lays out text for a bitmap font. read decodes the font's metrics, kerning table and
 * glyph table, and builds baseChars, whose character positions are glyph indices. lookupChar maps
 * a character to a glyph, or to a base glyph plus an accent glyph, and kerning adjusts the advance
 * between two glyphs. measureWidth, measureRun and layout all add up that same per-glyph advance.
 * createImage loads the page texture once and returns a BitmapText, whose setText calls layout to
 * build quads in a static GeometryData and upload them into the image. read must run first, and
 * createImage must run before layout, because quad texture coordinates divide by the page size.
 */
package mojo;

/**
 * A bitmap font that lays out text as textured quads, with kerning pairs and accented letters composed from a base
 * glyph and an accent glyph.
 */
public final class BitmapFont extends Font {
	/**
	 * Vertex scratch space shared by all instances; each layout call overwrites it from offset 0
	 * before uploading.
	 */
	private static GeometryData sharedGeometry;
 	/**
 	 * Size given to the last allocate of sharedGeometry; it only grows.
 	 */
 	private static int          bufferCapacity;

 	private int    ascent, charSpacing, spaceWidth, descent, lineSpacing, offsetX, offsetY, topPadding;
    /**
     * Two shorts per glyph: a vertical offset added to the line's y, then the index of the glyph's
     * rectangle in glyphMetrics.
     */
    private short[] glyphTable;
    /**
     * Every supported character in glyph order, so a character's index here is its glyph index.
     */
    private String baseChars;
    /**
     * Indices below upperCount are plain glyphs; accented uppercase follows, then accented
     * lowercase from lowerStart. kernFirst to kernLast bounds the glyphs that can start a kerning
     * pair.
     */
    private int    upperCount, lowerStart, kernFirst, kernLast;
    /**
     * glyphMetrics holds four shorts per rectangle (x, y, width, height). A kernIndex entry holds
     * the pair count in its high byte and the kernPairs offset in its low byte. A kernPairs entry
     * holds the amount in its high byte and the second glyph in its low byte.
     */
    private short[] glyphMetrics, kernIndex, kernPairs;
    private String lowerAccented, upperAccented, extraChars;
    private Texture page;
    private int pageWidth, pageHeight;
    private boolean hasDigits, hasAccents, hasLower, hasUpper;

	@Override
	public final int getAscent () {
		return topPadding + ascent + descent;
	}

    @Override
    public final int measureWidth (String str) {
        int length = str.length();
        if (length == 0) { return 0; }

        int spaceWidth = this.spaceWidth;
        int charSpacing = this.charSpacing;
        short[] glyphMetrics = this.glyphMetrics;
		int tx = 0, lastCode = -1, code, glyph;
		// With only uppercase glyphs, lowercase letters, accented ones included, are measured as
		// their uppercase forms.
		boolean convertCase = hasUpper && !hasLower;

		for (int i = 0; i < length; ++i) {
			char ch = str.charAt(i);
			// A '\f' is followed by one code character, and neither adds width.
			if (ch == '\f') { i++; continue; }

			// The advance is the glyph's rectangle width, plus charSpacing after an earlier glyph,
			// plus kerning. An accented character advances by its base glyph alone, and
			// unsupported characters add nothing. Example: widths 5 and 6 with charSpacing 1 give
			// 12.
			if ((code = lookupChar(ch, convertCase)) != -1) {
				// A space adds spaceWidth and resets lastCode, so no spacing or kerning joins it
				// to the next glyph.
				if (code == -2) { tx += spaceWidth; lastCode = -1; continue; }
				// Advance.
				tx += glyphMetrics[glyphTable[((glyph = code & 0xFFFF) << 1) + 1] << 2 | 2] + (lastCode != -1 ? charSpacing : 0) + kerning(lastCode, glyph);
				lastCode = glyph;
			}
		}
        return tx;
    }

	@Override
	public final int measureRun (char[] chars, int start, int length) {
	    // Uses the same rules as measureWidth, over chars from start.
	    if (length == 0) { return 0; }

	    int spaceWidth = this.spaceWidth;
	    int charSpacing = this.charSpacing;
	    short[] glyphMetrics = this.glyphMetrics;
		int tx = 0, lastCode = -1, code, glyph;
		boolean convertCase = hasUpper && !hasLower;

		for (int i = 0; i < length; ++i) {
			char ch = chars[start + i];
			if (ch == '\f') { i++; continue; }

			if ((code = lookupChar(ch, convertCase)) != -1) {
				if (code == -2) { tx += spaceWidth; lastCode = -1; continue; }
				// Advance.
				tx += glyphMetrics[glyphTable[((glyph = code & 0xFFFF) << 1) + 1] << 2 | 2] + (lastCode != -1 ? charSpacing : 0) + kerning(lastCode, glyph);
				lastCode = glyph;
			}
		}
		return tx;
	}
    
    @Override
    public final void read (ByteReader reader) {
        // Six flag bits, taken from the low bit up, gate these fields in turn: alphabet, addCase,
        // offsetX, offsetY, topPadding and the kerning table. Fields must be read in stream order.
        int flags           = reader.readBits(6);
        int alphabet        = (flags & 1) != 0 ? reader.readByte() : 0;
        hasDigits           = reader.readBool();
        hasAccents          = reader.readBool();
        hasUpper            = reader.readBool();
        hasLower            = reader.readBool();
        boolean addCase     = ((flags >>= 1) & 1) != 0 ? reader.readBool() : false;
        extraChars          = reader.readString();
        ascent              = reader.readUnsignedByte();
        charSpacing         = reader.readByte();
        spaceWidth          = reader.readByte();
        descent             = reader.readByte();
        lineSpacing         = reader.readByte();
        if (((flags >>= 1) & 1) != 0) { offsetX = reader.readByte(); }
        if (((flags >>= 1) & 1) != 0) { offsetY = reader.readByte(); }
        if (((flags >>= 1) & 1) != 0) { topPadding = reader.readByte(); }

		// Kerning pairs.
		kernFirst = Integer.MAX_VALUE;
		// Without a kerning table, kernFirst stays at Integer.MAX_VALUE, so kerning returns 0 for
		// every glyph.
		if (((flags >>= 1) & 1) != 0) {
			int tableSize = reader.readShort();
			int numFirsts = reader.readShort();
			int packed = reader.readShort();
			int first = (packed >> 8) & 0xFF;
			int last = packed & 0xFF;

			short[] index = new short[last - first + 1];
			int idx = 0;
			for (int i = 0; i < numFirsts; ++i) {
				int info = reader.readShort();
				int count = info >> 8;
				// Each header gives a first glyph in its low byte and a pair count in its high
				// byte. idx is a running offset into kernPairs, so counts of 3 and then 2 give
				// offsets 0 and 3.
				index[(info & 0xFF) - first] = (short)((count << 8) | idx);
				idx += count;
			}
			// The pair count is what remains of tableSize after two header shorts and one short
			// per first glyph.
			int numPairs = tableSize - 2 - numFirsts;
			short[] pairs = new short[numPairs];
			reader.readShorts(pairs, 0, numPairs);

			kernFirst = first;
			kernLast = last;
			kernIndex = index;
			kernPairs = pairs;
		}

		// Glyph table.
        int glyphCount = reader.readShort() * 2;
		glyphTable = new short[glyphCount];
		reader.readShorts(glyphTable, 0, glyphCount);

        // The lowercase and uppercase strings match by position, so case conversion swaps
        // characters at the same index.
        lowerAccented = "abcdefghijklmnopqrstuvwxyz" +
                        "ëãõäüöňáéíóúàèìòùâêîôűěščřŕžýůňñďťľĺźśćńżïãõûçąęłşıœ";
        upperAccented = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                        "ËÃÕÄÜÖŇÁÉÍÓÚÀÈÌÒÙÂÊÎÔŰĚŠČŘŔŽÝŮŇÑĎŤĽĹŹŚĆŃŻÏÃÕÛÇĄĘŁŞIŒ";

        String lowerable = "abcdefghijklmnopqrstuvwxyz";
        String upperable = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Alphabet 1 replaces the letter sets and also uses them as the case-conversion tables.
        if (alphabet == 1) {
            lowerable      = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
            upperable      = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
            lowerAccented = lowerable;
            upperAccented = upperable;
        }
        // The append order fixes each glyph's index, which is why the glyph table has to follow
        // the same order.
        Utf8TextBuilder sb = new Utf8TextBuilder();
        if (hasUpper)          sb.appendObject(upperable);
        if (hasLower)          sb.appendObject(lowerable);
        if (alphabet != 0 && addCase) {
            if (hasUpper)      sb.appendObject("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            if (hasLower)      sb.appendObject("abcdefghijklmnopqrstuvwxyz");
        }
        if (hasDigits)         sb.appendObject("0123456789");
                               sb.appendObject(extraChars);
        upperCount = sb.length;
        if (hasAccents) {
            if (hasUpper)      sb.appendObject("ËÃÕÄÜÖŇÁÉÍÓÚÀÈÌÒÙÂÊÎÔŰĚŠČŘŔŽÝŮŇÑĎŤĽĹŹŚĆŃŻÏÃÕÛ");
            // lowerStart splits accented uppercase from accented lowercase for lookupChar.
            lowerStart = sb.length;
            if (hasLower)      sb.appendObject("ëãõäüöňáéíóúàèìòùâêîôűěščřŕžýůňñďťľĺźśćńżïãõû");
        }
        baseChars = sb.toString();

        // Glyph metrics shared through the font cache.
        glyphMetrics = fontCache.frameRects;
        
        if (alphabet == 1) { wrapLimit = Integer.MAX_VALUE; }
    }

    @Override
    public final boolean acceptsImage (Image image) {
    	return image instanceof BitmapText;
    }

    @Override
    public final boolean acceptsChars (char [] chars, int length) {
		// Returns true only when every character, skipping '\f' code pairs, is a space or has a
		// glyph.
		boolean convertCase = hasUpper && !hasLower;   
    	for (int i = 0; i < length; ++i) {
    		char ch = chars[i];
    		if (ch == '\f') { i++; continue; }
    		if (lookupChar(ch, convertCase) == -1) { return false; }
    	}
        return true;
    }

    @Override
    public final Image createImage () {
    	// The texture comes from the cache entry named by the first glyph's rectangle index, and
    	// its size is kept for texture coordinates.
    	if (page == null) {
	        // Look up the page texture through the font cache.
    		page = fontCache.get(glyphTable[1]).texture;
			pageWidth = page.width;
			pageHeight = page.height;
    	}
    	
    	BitmapText image = new BitmapText();
    	image.setFont(this);
    	return image;
    }

	/**
	 * Writes one quad per glyph, plus a second one for an accent, into sharedGeometry, then sets
	 * the image's size, texture and buffers.
	 */
	final void layout (BitmapText image, char[] chars, int start, int length, int align) {
		boolean convertCase = hasUpper && !hasLower;   
        short[] glyphMetrics = this.glyphMetrics;
        int i = start, ty = topPadding, lineHeight = ascent + ty + descent, tx = 0, lastCode, code, glyph,
            length_ = length, incr;
    	 
    	int spaceWidth = this.spaceWidth, charSpacing = this.charSpacing;
    	int endX = 0, shiftX = 0;

    	// Centered (0x10) or right-aligned (2) lines are shifted against the widest line.
    	if ((align & 0x12) != 0) {
    		if ((align & 0x10) != 0) {
        		shiftX = 1;
    		}
    		IntRect block = measureBlock(chars, length);
            // If the block's bottom does not exceed ascent, endX stays 0 and every line starts at
            // x 0.
            if (block.bottom > ascent) {
            	endX = block.right;
                tx = endX - measureRun(chars, 0, indexOfNewline(chars, 0, length_)) >> shiftX;
            }
    	}

        int[] tabStops = image.tabStops;
    	int tabl = tabStops == null ? 0 : tabStops.length;

        int[] paletteCodes = image.palette;
    	int paletteColor = paletteCodes == null ? -1 : paletteCodes[0];

        int upperCount = this.upperCount;
        // Worst case is four vertices per character, doubled when accents may add a second quad.
        int size = (length << (hasAccents ? 1 : 0)) * 4;
        if (size > BitmapFont.bufferCapacity) {
            if (BitmapFont.sharedGeometry == null) {
                BitmapFont.sharedGeometry = new GeometryData();
            } else {
            	BitmapFont.sharedGeometry.free();
            }
            // Rounds up to a multiple of 128; for example, 300 becomes 384.
            size = (size + 127) & ~127;
            BitmapFont.sharedGeometry.allocate(size, 578);
            BitmapFont.bufferCapacity = size;
        }
        GeometryData vertices = BitmapFont.sharedGeometry;

        int maxX = tx, minX = tx;
        int id = 0, lastW = 0, ts = 0, offset = 0;
        lastCode = -1;

		for (; i < length_; ++i) {
			char ch = chars[i];
			if (ch == '\n') {
				// A newline after glyphs steps down by lineHeight, and a newline straight after
				// another steps by lineSpacing.
				ty += lastW != 0 ? lineSpacing : lineHeight;
				tx = endX != 0
							? endX - measureRun(chars, i + 1, indexOfNewline(chars, i + 1, length_) - i - 1) >> shiftX
							: 0;
			  minX = Math.min(minX, tx);
				lastCode = -1;
				lastW = 1;
				// The tab stop index and the pending spacing restart on each line.
				ts = id = 0;
			} else if (ch == '\t' && id < tabl) {
				// A tab sets x to the next stop. Tabs beyond the last stop fall through to the
				// glyph lookup.
				tx = tabStops[id++];
			} else if (ch == '\f') {
				++i;
				// chars[i] - 48 turns a digit into a palette index, so '0' selects entry 0.
				if (paletteCodes != null) { paletteColor = paletteCodes[chars[i] - 48]; }
			} else {
				if ((code = lookupChar(ch, convertCase)) != -1) {
					if (code == -2) {
						tx += spaceWidth;
						lastCode = -1;
						lastW = 0;
						ts = 0;
						continue;
					}
					// ts is the charSpacing owed before this glyph; it is 0 at a line start and
					// after a space.
					tx += ts;
					if (code < upperCount) {
						tx += kerning(lastCode, code);
						int j = code << 1;
						int y = ty + glyphTable[j++];
						int w = glyphMetrics[(incr = (glyphTable[j] << 2)) + 2];
						addGlyphQuad(vertices, offset, tx, y,
						    glyphMetrics[incr], glyphMetrics[incr + 1], w, glyphMetrics[incr + 3], paletteColor);
						tx += w;
						maxX = Math.max(maxX, tx);
						offset += 4;
						lastCode = code;
						ts = charSpacing;
					} else {
						// Base glyph in the low 16 bits, accent glyph above it.
						tx += kerning(lastCode, glyph = code & 0xFFFF);
						int j = glyph << 1;
						int y = ty + glyphTable[j++];
						int w = glyphMetrics[(incr = (glyphTable[j] << 2)) + 2];
						addGlyphQuad(vertices, offset, tx, y,
							glyphMetrics[incr], glyphMetrics[incr + 1], w, glyphMetrics[incr + 3], paletteColor);
						// The accent quad is centered over the base width and sits ah + 1 above
						// the base's y, shifted by offsetX and offsetY. Example: with w 8 and aw
						// 4, its x is tx + 2 + offsetX.
						incr = glyphTable[((code >> 16) << 1) + 1] << 2;
						int aw = glyphMetrics[incr + 2];
						int ah = glyphMetrics[incr + 3];
						addGlyphQuad(vertices, offset + 4, offsetX + tx + (w - aw) / 2f, offsetY + y - ah - 1,
							glyphMetrics[incr], glyphMetrics[incr + 1], aw, ah, paletteColor);
						tx += w;
						maxX = Math.max(maxX, tx);
						offset += 8;
						// Kerning with the next glyph uses the base glyph.
						lastCode = glyph;
						ts = charSpacing;
					}
				}
				lastW = 0;
			}
		}
		// Width spans minX to maxX, because aligned lines can start left of the first line.
		i = maxX - minX;
		// Ascent is added only if the last line ended past x 0; an empty width gives height 0.
		tx = ty + (tx > 0 ? ascent : 0);
		ty = i == 0 ? 0 : tx;
		
        Texture t = page;
    	int contentCount = offset / 4;
    	image.width = i;
    	image.height = ty;
		image.texture = t;
		image.vertexCount = contentCount * 4;
		// When the image needs more vertex space, the cursor is flushed and then moved to a new
		// region of the next multiple of 128. Otherwise the existing space is reused.
		if (image.vertexCount > image.capacity) {
			image.cursor.flush();
			image.capacity = image.vertexCount + 127 & ~127;
			image.cursor.seek(image.capacity);
			image.vertices = image.cursor.getPage();
			image.vertexOffset = image.cursor.getOffset();
		}
		image.indexCount = contentCount * 6;
		if (image.indexCount > 0) {
			// Uses six indices per quad; nothing is uploaded for empty text.
			image.indices = Renderer.getQuadMesh(contentCount);
			image.vertices.upload(vertices, 0, image.vertexOffset, image.vertexCount);
		}
    }

    @Override
    public final int getDescent () { return descent; }

	@Override
	public final int getLineHeight() { return lineSpacing; }

    /**
     * Returns -2 for a space, -1 for an unsupported character, the glyph index for a plain character, or for an
     * accented character the base glyph index with the accent glyph index shifted left by 16.
     */
    private int lookupChar (char ch, boolean convertCase) {
        // 160 is the no-break space, which is treated like a space.
        if (ch == ' ' || ch == 160) { return -2; }

        int id;

		if (convertCase) {
        	if ((id = lowerAccented.indexOf(ch)) != -1) { ch = upperAccented.charAt(id); }
		}

        if ((id = baseChars.indexOf(ch)) == -1) { return -1; }

        int upperCount = this.upperCount;
        if (id < upperCount) { return id; }

        int num;
        String bases;
        // An accented character's offset num, counted from upperCount or from lowerStart, indexes
        // a base-letter string. The same offset into the digit string, minus 48 and plus
        // upperCount, gives the accent glyph.
        if (id < lowerStart) {
            num = id - upperCount;
            bases = "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIAOU";
        } else {
            num = id - lowerStart;
            bases = "eaoauonae\u0131ouae\u0131ouae\u0131ouescrrzyunndtllzscnz\u0131aou";
        }
        char base = bases.charAt(num);
        int accent = this.upperCount + "477444200000111116666522220203272210000084776".charAt(num) - 48;
        // Packs the base glyph into the low 16 bits and the accent above them, so packed codes are
        // never below upperCount.
        return baseChars.indexOf(base) | accent << 16;
    }

    /**
     * Returns the negated amount stored for the pair. It returns 0 when prev is -1, lies outside
     * kernFirst to kernLast, or has no pair with target. Example: entry 0x0305 for target 5 gives
     * -3.
     */
    private int kerning (int prev, int target) {
        int table = prev - kernFirst;
        if ((prev < kernFirst) || (prev > kernLast)) { return 0; }

        int entry = kernIndex[table];
        int num = entry >> 8;
        int off = entry & 0xFF;

        for (int i = 0; i < num; ++i) {
            entry = kernPairs[off + i];
            if ((entry & 0xFF) == target) { return -(entry >> 8); }
        }
        return 0;
    }
    
    /**
     * The texture rectangle is divided by the page size: x 32 and width 16 on a 256-wide page span
     * u 0.125 to 0.1875.
     */
    private void addGlyphQuad (GeometryData data, int index, float tx, float ty, int rx, int ry, int rw, int rh, int color) {
		data.setQuad(index, tx, ty, tx + rw, ty + rh, rx / (float) pageWidth, ry / (float) pageHeight, 
			(rx + rw) / (float) pageWidth, (ry + rh) / (float) pageHeight, color);
	}
}
