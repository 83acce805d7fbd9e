import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes the program's data assets in their plainest working form, in the formats that the
 * loaders read (big-endian; strings as a u16 byte length and the bytes; a bit block as a u16
 * word count and the words, read lowest bit first). Missing art is one solid colour per image
 * or atlas frame, and sounds are short plain tones.
 * Run by the build: java -cp target/classes datagen/DataGen.java target/assets
 */
public class DataGen {
	static File out;

	// Manifest.fileNames: the file of each index that the code names.
	static final String[] FILES = new String[304];
	// Atlases (GameScene load step 0): name, first page's file index, frame count. Each atlas is
	// one page, a grid of 32x32 frames, each frame one solid colour.
	static final Object[][] ATLASES = {
		{"image", 0, 64}, {"sprite", 1, 16}, {"figure", 2, 16}, {"particles", 3, 4}};
	static final int TILESET = 4;
	// Sound effects (SoundQueue ids 16-280) and music tracks (MusicPlayer).
	static final int[] SOUNDS = {16, 17, 18, 19};
	static final int[] MUSIC = {20, 21};
	// Figures (Figure.getFigure up to 821) and sprites (Sprite.getSprite up to 104).
	static final int FIGURES = 822, SPRITES = 120;

	public static void main(String[] args) throws Exception {
		out = new File(args[0]);
		out.mkdirs();
		writeFiles();
		writeManifest();
		writeNls();
		writeShaders();
		writeAtlas();
		writeFonts();
		writeSprites();
		writeFigures();
		writeTiles();
		writeParticles();
		writeGame();
	}

	/** The images and sounds that the manifest names. */
	static void writeFiles() throws IOException {
		for (int i = 0; i < FILES.length; i++) FILES[i] = "";
		for (Object[] atlas : ATLASES) {
			int file = (Integer) atlas[1], frames = (Integer) atlas[2];
			FILES[file] = "atlas_" + atlas[0] + ".png";
			int columns = (int) Math.ceil(Math.sqrt(frames));
			BufferedImage page = new BufferedImage(32 * columns, pageHeight(file, columns), BufferedImage.TYPE_INT_ARGB);
			for (int f = 0; f < frames; f++) {
				int[] r = frame(file, f, columns);
				for (int j = 0; j < r[3]; j++)
					for (int k = 0; k < r[2]; k++) page.setRGB(r[0] + k, r[1] + j, colour(file * 64 + f));
			}
			ImageIO.write(page, "png", new File(out, FILES[file]));
		}
		FILES[TILESET] = "tiles.png";
		image(TILESET, 160, 160);
		// 294 and 302 the splash, 295 the map's and 296 the menu's backgrounds, 297-298 the
		// cutscenes', 298-299 the pages and news, 300 the quit icon, 303 the stage's shading image;
		// the map's picture fills the 1280 x 768 view, so every level on it can be tapped
		for (int i = 294; i <= 303; i++) {
			FILES[i] = "image" + i + ".png";
			image(i, i == 295 ? 1280 : 128, i == 295 ? 768 : 128);
		}
		for (int i : SOUNDS) {
			FILES[i] = "sound" + i + ".wav";
			tone(i, 440 + 110 * (i - SOUNDS[0]), 0.2);
		}
		for (int i : MUSIC) {
			FILES[i] = "music" + i + ".wav";
			tone(i, 220 + 55 * (i - MUSIC[0]), 2);
		}
	}

	static int colour(int i) {
		return Color.HSBtoRGB(i * 0.618034f % 1, 0.7f, 0.9f);
	}

	/** A placeholder image: one solid rectangle. */
	static void image(int file, int w, int h) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) image.setRGB(x, y, colour(file));
		ImageIO.write(image, "png", new File(out, FILES[file]));
	}

	/** A sine tone as a 16-bit mono PCM WAV, for SoundPool and MediaPlayer (AndroidSoundEngine). */
	static void tone(int file, int hz, double seconds) throws IOException {
		int rate = 22050, n = (int) (rate * seconds);
		Data d = new Data();
		d.writeBytes("RIFF");
		d.writeInt(Integer.reverseBytes(36 + n * 2));
		d.writeBytes("WAVEfmt ");
		d.writeInt(Integer.reverseBytes(16));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeInt(Integer.reverseBytes(rate));
		d.writeInt(Integer.reverseBytes(rate * 2));
		d.writeShort(Short.reverseBytes((short) 2));
		d.writeShort(Short.reverseBytes((short) 16));
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(n * 2));
		for (int i = 0; i < n; i++)
			d.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate))));
		d.save(FILES[file]);
	}

	/**
	 * "mf" (Manifest.load): u16 0xACDC, u16 size, i32 CRC32 of the encoded body, then the body
	 * encoded by the program's own Manifest.decrypt: title, version, package, locale, no
	 * resolution rows, no checked entries, the file names, no aliases.
	 */
	static void writeManifest() throws Exception {
		Data body = new Data();
		body.latin1("Game");
		body.latin1("1.0");
		body.latin1("app.game");
		body.latin1("en");
		body.writeShort(0);
		body.writeShort(0);
		body.writeShort(FILES.length);
		for (String name : FILES) body.latin1(name);
		body.writeShort(0);
		byte[] b = body.bytes();
		decrypt(b);
		CRC32 crc = new CRC32();
		crc.update(b);
		Data d = new Data();
		d.writeShort(0xACDC);
		d.writeShort(8 + b.length);
		d.writeInt((int) crc.getValue());
		d.write(b);
		d.save("mf");
	}

	/** Runs the program's own mojo.Manifest.decrypt (a symmetric XOR) over the whole array. */
	static void decrypt(byte[] b) throws Exception {
		Method m = Class.forName("mojo.Manifest").getDeclaredMethod("decrypt", byte[].class, int.class, int.class);
		m.setAccessible(true);
		m.invoke(null, b, 0, b.length);
	}

	/** "nls": the localized string keys; English needs no table, so there are none. */
	static void writeNls() throws IOException {
		Data d = new Data();
		d.writeShort(0);
		d.save("nls");
	}

	/**
	 * "shaders" (ShaderProgramBase.load, the whole file through Manifest.decrypt): the GLSL
	 * sources as i32-length strings, then the programs: name, vertex and fragment source index,
	 * attributes and uniforms with their slots. "sprite" is SpriteBatch's (attributes 0 position,
	 * 1 colour, 2 texture coordinate; uniforms 0 matrix, 1 colour, 2 texture); "particles" is
	 * ParticleState's (uniforms 3-11 as its applyChanges sets them).
	 */
	static void writeShaders() throws Exception {
		String[] sources = {
			"uniform mat4 u_matrix;\nattribute vec4 a_position;\nattribute vec4 a_color;\n"
				+ "attribute vec2 a_texCoord;\nvarying vec4 v_color;\nvarying vec2 v_texCoord;\n"
				+ "void main() {\n\tgl_Position = u_matrix * a_position;\n\tv_color = a_color;\n"
				+ "\tv_texCoord = a_texCoord;\n}\n",
			"precision mediump float;\nuniform vec4 u_color;\nuniform sampler2D u_texture;\n"
				+ "varying vec4 v_color;\nvarying vec2 v_texCoord;\n"
				+ "void main() {\n\tgl_FragColor = texture2D(u_texture, v_texCoord) * v_color * u_color;\n}\n"};
		Data d = new Data();
		d.writeShort(sources.length);
		for (String s : sources) {
			byte[] b = s.getBytes("UTF-8");
			d.writeInt(b.length);
			d.write(b);
		}
		String[] particleUniforms = {"u_matrix", "u_color", "u_texture", "u_shape", "u_position",
			"u_size", "u_colorStart", "u_colorEnd", "u_rotation", "u_alphaRange", "u_type", "u_gravity"};
		d.writeShort(2);
		d.write(new byte[2 * 2 + 2]);
		program(d, "sprite", new String[] {"a_position", "a_color", "a_texCoord"},
			new String[] {"u_matrix", "u_color", "u_texture"});
		program(d, "particles", new String[] {"a_position", "a_color", "a_texCoord"}, particleUniforms);
		byte[] b = d.bytes();
		decrypt(b);
		save("shaders", b);
	}

	/** One program of "shaders": both use sources 0 and 1; slot i is the i-th name. */
	static void program(Data d, String name, String[] attributes, String[] uniforms) throws IOException {
		d.latin1(name);
		d.writeShort(0);
		d.writeShort(1);
		for (String[] names : new String[][] {attributes, uniforms}) {
			d.writeShort(names.length);
			for (int i = 0; i < names.length; i++) {
				d.latin1(names[i]);
				d.writeByte(0);
				d.writeByte(i);
			}
		}
	}

	/**
	 * "atlas" (GameScene load step 0 into ResourceCache): s16 count, a skipped table of 2 bytes
	 * per atlas plus 2, then each atlas: name, first page's file index, page sizes, frames (page,
	 * x, y, width, height).
	 */
	static void writeAtlas() throws IOException {
		Data d = new Data();
		d.writeShort(ATLASES.length);
		d.write(new byte[ATLASES.length * 2 + 2]);
		for (Object[] atlas : ATLASES) {
			int frames = (Integer) atlas[2], columns = (int) Math.ceil(Math.sqrt(frames));
			d.latin1((String) atlas[0]);
			d.writeShort((Integer) atlas[1]);
			d.writeShort(1);
			d.shorts(32 * columns, pageHeight((Integer) atlas[1], columns));
			d.writeShort(frames);
			for (int f = 0; f < frames; f++) {
				d.writeShort(0);
				d.shorts(frame((Integer) atlas[1], f, columns));
			}
		}
		d.save("atlas");
	}

	/**
	 * A frame's place on its atlas page (x, y, width, height): 32 x 32 on a grid, but frames 29 and
	 * 30 of "image" (file 0), the options' slider track and fill, are 160 wide in rows of their own
	 * below the grid, as SliderWidget needs a track wider than its padding (37 on each side).
	 */
	static int[] frame(int file, int f, int columns) {
		if (file == 0 && (f == 29 || f == 30)) return new int[] {0, 32 * columns + (f - 29) * 32, 160, 32};
		return new int[] {f % columns * 32, f / columns * 32, 32, 32};
	}

	static int pageHeight(int file, int columns) {
		return 32 * columns + (file == 0 ? 64 : 0);
	}

	/**
	 * "fonts" (Font.loadAll): s16 count, the class ids, a bit block, then each font's read().
	 * Fonts 0-12 are BitmapTextRenderer (5; TextLayout.read: one variant with only a size), drawn
	 * with the system sans-serif font. The style table that names them is record 8 of "game".
	 */
	static void writeFonts() throws IOException {
		int[] sizes = {24, 40, 32, 28, 24, 20, 20, 24, 20, 20, 20, 20, 24};
		Data d = new Data();
		d.writeShort(sizes.length);
		for (int i = 0; i < sizes.length; i++) d.writeShort(5);
		Data body = new Data();
		for (int size : sizes) {
			body.writeShort(1);
			body.bits(0, 6);
			body.writeByte(size);
		}
		d.bitBlock(body);
		d.save("fonts");
	}

	/**
	 * "sprites" (Sprite.loadAll): s16 count, a skipped table of 2 bytes per sprite plus 2, then
	 * each sprite: hull point count, one part (x, y, region of the "sprite" atlas, centre x and
	 * y, unused), no hulls, no names.
	 */
	static void writeSprites() throws IOException {
		Data d = new Data();
		d.writeShort(SPRITES);
		d.write(new byte[SPRITES * 2 + 2]);
		for (int i = 0; i < SPRITES; i++) {
			// sprite 0 (the loadout board draws its part 1) has two parts
			d.writeShort(0);
			d.writeShort(i == 0 ? 2 : 1);
			d.shorts(0, 0, i % 16, 16, 16, 0);
			if (i == 0) d.shorts(0, 0, 1, 16, 16, 0);
			d.writeShort(0);
			d.writeShort(0);
		}
		d.save("sprites");
	}

	/**
	 * "figures" (Figure.load): a skipped table (none), a bit block, no tint points, no paths,
	 * sizes, no curves, then each figure: an anchor block (813 only), no curve list, one part
	 * drawing one frame of the "figure" atlas; then one group holding every figure, in one packet.
	 */
	static void writeFigures() throws IOException {
		Data body = new Data();
		body.writeShort(0);
		body.writeShort(0);
		body.writeInt(FIGURES);
		body.writeInt(FIGURES);
		body.writeInt(0);
		body.writeShort(0);
		body.writeShort(0);
		body.writeShort(0);
		body.writeShort(FIGURES);
		for (int i = 0; i < FIGURES; i++) {
			// 813, a reward card turning over, runs its one frame 20 times (anchor block: first
			// and last frame, loops); the others have no anchor
			body.bit(i == 813);
			if (i == 813) body.write(new byte[] {0, 0, 20});
			body.bit(false);
			body.writeShort(1);
			body.bits(0, 10);
			body.writeShort(i % 16);
			body.shorts(16, 16);
		}
		body.writeShort(1);
		body.writeShort(FIGURES);
		body.writeShort(1);
		body.writeShort(1);
		Data d = new Data();
		d.writeShort(0);
		d.bitBlock(body);
		d.save("figures");
	}

	/**
	 * "tiles" (GameScene load step 5 into Cell.pool): a skipped table (none), a bit block (none),
	 * then one tileset: its image's file index (also Cell.instanceCount, the tileset id base),
	 * and its tile width and height (TileLayer.buildTiles).
	 */
	static void writeTiles() throws IOException {
		Data d = new Data();
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(1);
		d.shorts(TILESET, 80, 80);
		d.save("tiles");
	}

	/**
	 * "particles" (GameScene load step 5): a skipped table (none), a bit block, key times and
	 * values, command triples (none), emitters (ParticleEmitter.deserialize), effects (each a run
	 * of emitters, then its frame range start, end and a byte) and index lengths. Effects up to
	 * 311 are named (EffectPool.acquire); each has one emitter of its own.
	 */
	static void writeParticles() throws IOException {
		int effects = 320;
		Data body = new Data();
		body.writeShort(0);
		body.writeShort(0);
		body.writeShort(0);
		body.writeShort(effects);
		for (int i = 0; i < effects; i++) {
			// no optional fields: texture 0, one column, no loop, layer 0, rate 10, life 15
			// frames, speed 1
			body.bits(0, 15);
			body.writeShort(0);
			body.writeByte(1);
			body.writeBoolean(false);
			body.writeByte(0);
			body.bits(0, 29);
			body.writeShort(10);
			body.writeShort(15);
			body.writeFloat(1);
		}
		body.writeShort(effects);
		for (int i = 0; i < effects; i++) {
			body.writeShort(1);
			body.writeByte(0);
			body.writeShort(29);
			body.writeByte(0);
		}
		body.writeShort(1);
		body.writeShort(1);
		Data d = new Data();
		d.writeShort(0);
		d.bitBlock(body);
		d.save("particles");
	}


	/** One record of "game": its type id (GameScene.createScene) and what its read() reads. */
	interface Body {
		void write(Data d) throws IOException;
	}

	static final int RECORDS = 780;
	static final int[] TYPES = new int[RECORDS];
	static final Body[] BODIES = new Body[RECORDS];

	static void put(int index, int type, Body body) {
		TYPES[index] = type;
		BODIES[index] = body;
	}

	/**
	 * "game" (GameScene load step 6): u16 count, each record's s16 type id, a bit block, then
	 * each record's read() in order. The indices that the code names hold records of their kind;
	 * every other index holds an empty label (LabelEntry, 110).
	 */
	static void writeGame() throws IOException {
		for (int i = 0; i < RECORDS; i++) put(i, 110, d -> d.latin1(""));
		writeMenuRecords();
		writeSoundRecords();
		writeLevelRecords();
		writeRoundRecords();
		Data body = new Data();
		for (int i = 0; i < RECORDS; i++) BODIES[i].write(body);
		Data d = new Data();
		d.writeShort(RECORDS);
		for (int type : TYPES) d.writeShort(type);
		d.bitBlock(body);
		d.save("game");
	}

	/** LabelEntry (110): one Latin-1 string. */
	static void label(int index, String text) {
		put(index, 110, d -> d.latin1(text));
	}

	/** ItemListEntry (111): a Latin-1 string array. */
	static void list(int index, String... items) {
		put(index, 111, d -> d.latin1Array(items));
	}

	/**
	 * Interpolator (3): key times, values (componentCount per key), componentCount, mode 0
	 * (linear). Two keys, 30 frames apart, four 16.16 channels each.
	 */
	static void interpolator(int index, int... values) {
		put(index, 3, d -> {
			d.intArray(0, 30);
			d.intArray(values);
			d.writeByte(4);
			d.writeByte(0);
		});
	}

	/** The menus, their texts and lists, the store, the offers and the cutscenes. */
	static void writeMenuRecords() throws IOException {
		int one = 0x10000;
		// 9-28: curves; 16-22 are the menu's background palettes (ColorUtil.colorFromPalette),
		// the others scale and alpha curves that stay at 1
		for (int i = 9; i <= 28; i++) interpolator(i, one, one, one, one, one, one, one, one);
		for (int i = 16; i <= 22; i++) {
			int c = colour(i), r = (c >> 16 & 255) * one / 255, g = (c >> 8 & 255) * one / 255,
				b = (c & 255) * one / 255;
			interpolator(i, r, g, b, one, b, r, g, one);
		}
		// 2: the store's products (ProductListParser, 7): type, id, title, no separate SKU
		String[][] products = {{"tier1", "Tier 1"}, {"tier2", "Tier 2"}, {"tier21", "Tier 2 upgrade"},
			{"trial", "Trial"}};
		put(2, 7, d -> {
			d.writeShort(products.length);
			for (String[] p : products) {
				d.writeByte(0);
				d.latin1(p[0]);
				d.latin1(p[1]);
				d.bit(false);
			}
		});
		// 8: the font styles (FontTable, 6): one entry, for every language, giving style codes
		// 1-7 (MainScreen.initStyles) as fonts 1-7 of "fonts"
		put(8, 6, d -> {
			d.writeShort(1);
			d.writeShort(0);
			d.writeShort(7);
			for (int code = 1; code <= 7; code++) {
				d.writeShort(code);
				d.writeByte(code);
			}
		});
		// 3: the about screen (MenuScreen, 9; MenuScreen.readData): lines, titled links, bits
		put(3, 9, d -> {
			d.latin1Array("Game", "A placeholder build of the game's data.");
			d.writeShort(1);
			d.writeUTF("Website");
			d.writeUTF("http://localhost/");
			d.bits(1, 1);
		});
		// 4: the terms (TermsScreen, 10)
		put(4, 10, d -> {
			d.latin1Array("Play fair.");
			d.writeShort(0);
		});
		// 5: the trial offer (PurchaseScreen, 11): the heading, then the lines
		put(5, 11, d -> d.latin1Array("Try the full game", "All levels", "For a limited time"));
		// 6: the page list (PageViewer, 12): title, then name, image file, caption, URL per page
		put(6, 12, d -> {
			d.writeUTF("More");
			d.writeShort(2);
			for (int i = 0; i < 2; i++) {
				d.writeUTF("page" + i);
				d.writeShort(298 + i);
				d.writeUTF("Page " + (i + 1));
				d.writeUTF("http://localhost/" + i);
			}
		});
		// 7: achievements and leaderboards (AchievementTable, 13): id, service id, label, target
		put(7, 13, d -> {
			d.writeShort(2);
			for (int i = 0; i < 2; i++) {
				d.writeByte(i);
				d.latin1("achievement" + i);
				d.latin1("Achievement " + (i + 1));
				d.writeInt(i + 1);
			}
			d.writeShort(1);
			d.writeByte(0);
			d.latin1("leaderboard0");
			d.latin1("Score");
		});
		// 51-53: cutscenes (CutsceneScreen, 17): no end tint; background file; one text frame
		String[] scenes = {"The story begins.", "The level is won.", "This level needs a tier."};
		for (int i = 0; i < 3; i++) {
			String text = scenes[i];
			int file = 297 + i % 2;
			put(51 + i, 17, d -> {
				d.bits(0, 1);
				d.writeShort(file);
				d.writeShort(1);
				d.bits(1, 4);
				d.writeUTF(text);
				d.writeShort(0);
			});
		}
		// 695: the store (StoreScreen, 103): tier, icon figure, title and description as
		// zero-terminated UTF-8 (StoreScreen.read)
		put(695, 103, d -> {
			d.writeShort(2);
			for (int tier = 1; tier <= 2; tier++) {
				d.writeByte(tier);
				d.writeShort(790 + tier);
				d.cString("Tier " + tier);
				d.cString("Unlocks the levels of tier " + tier + ".");
			}
		});
		// 729-761 and 763: texts (LabelEntry) and lists (ItemListEntry) of the screens
		for (int i = 729; i <= 761; i++) label(i, "Text " + i);
		label(729, "CLOSE");
		label(731, "LEVEL $1");
		label(732, "PLAY");
		label(733, "REWARDS");
		label(735, "LEVEL UP");
		label(744, "POINTS");
		label(745, "TOTAL");
		label(753, "Start again?");
		label(754, "Take the newer cloud save (level $2)?");
		label(755, "Take the older cloud save (level $2)?");
		label(756, "YES");
		label(757, "NO");
		label(758, "Connecting to the store...");
		label(759, "Connecting...");
		label(760, "Restoring purchases...");
		label(761, "Store unavailable");
		list(736, "Tap to continue");
		list(739, "News", "Read what is new.");
		list(740, "A new offer", "Unlock more levels.");
		list(741, "", "Tier 1 first", "Tier 2 first");
		list(742, "Reset the game?", "All progress will be lost.");
		list(743, "Start a new game?", "Your progress starts over.");
		list(746, "Card 1", "Card 2", "Card 3", "Card 4");
		list(750, "WON", "LOST");
		list(752, "Cloud save", "ON", "OFF");
		list(763, "Sign in", "Sign in to load your game.");
	}

	/**
	 * The music (MusicPlayer, 108: 368 a round, 369 the menu) and sound lists (SoundQueue, 109:
	 * 609, 652, 671, 672, 691), each a count and file indices.
	 */
	static void writeSoundRecords() {
		put(368, 108, d -> d.shortArray(MUSIC[1]));
		put(369, 108, d -> d.shortArray(MUSIC[0]));
		int[] queues = {609, 652, 671, 672, 691};
		for (int i = 0; i < queues.length; i++) {
			int sound = SOUNDS[i % SOUNDS.length];
			put(queues[i], 109, d -> d.shortArray(sound));
		}
	}

	/**
	 * The level map and what a round is played on: the map (GameActivity, 19, at 1), its layout
	 * (Animation 775), two tier sequences (103-104), the stages (Stage 100-101, layout Animation
	 * 102), a hazard (Turret 105), the enemies and what brings them (112-117), the shading
	 * (ShadeMap 159), the orbs (Unit2 468-470) and the player (UnitData 564).
	 */
	static void writeLevelRecords() {
		String[] levels = {"level1", "level2"};
		// 1: the map: the starting levels' names (both, so the selection moves between them), fade
		// 0.5, no skipped shorts, the tier sequences, then the levels (ItemDef.read: name, title,
		// description, stage index, presence bits of price, unlock list and swap list, then the
		// story table). The first level's unlock list names the second, which has price 1: it needs a
		// tier.
		put(1, 19, d -> {
			d.latin1(String.join(",", levels));
			d.writeFloat(0.5f);
			d.writeShort(0);
			d.writeShort(2);
			d.ref(103);
			d.ref(104);
			d.writeShort(levels.length);
			for (int i = 0; i < levels.length; i++) {
				d.latin1(levels[i]);
				d.writeUTF("Level " + (i + 1));
				d.writeUTF(i == 0 ? "The first level." : "Needs a tier.");
				d.writeShort(100 + i);
				if (i == 0) {
					d.bits(2, 3);
					d.latin1(levels[1]);
				} else {
					d.bits(1, 3);
					d.writeByte(1);
				}
				// the story box of the level's first showing (a table of one line), no other table
				d.bit(true);
				d.writeShort(1);
				d.bits(0, 2);
				d.writeUTF(i == 0 ? "Pick a level and play." : "A new level is open.");
				d.bit(false);
			}
		});
		// 103-104: the tier sequences (ActionSequence, 52): no optional fields, no actions
		for (int i = 103; i <= 104; i++) put(i, 52, d -> {
			d.bits(0, 8);
			d.writeShort(0);
			d.writeShort(0);
		});
		// 775: the map layout (Animation): one segment of a named place per level (StringRecord,
		// 86, whose owner is a CounterState, 89, at the level's x, y)
		put(775, 76, d -> {
			d.writeInt(0);
			d.writeShort(levels.length);
			for (int i = 0; i < levels.length; i++) {
				d.inline(86);
				d.inline(89);
				d.bits(0, 7);
				d.writeFloat(400 + 400 * i);
				d.writeFloat(300 + 100 * i);
				d.writeShort(0);
				d.latin1(levels[i]);
			}
			d.writeShort(1);
			d.writeShort(levels.length);
			d.bits(0, 4);
		});
		// 100-101: the stages (Stage, 21): layout 102, no map size, brightness 1, reward, the
		// progress that wins (two orbs), two colours, no layers
		for (int i = 100; i <= 101; i++) put(i, 21, d -> {
			d.ref(102);
			d.bit(false);
			d.writeFloat(1);
			d.shorts(10, 2, 0, 0);
			d.writeShort(0);
		});
		// 102: the stage layout (Animation; its revision is the background colour) in five
		// segments: 0 one tile layer (BaseRecord kind 77 owning a TileChunk, 92: tileset, 20 x 12
		// tiles, run-length coded tile 0); 2 the player's start (BaseRecord kind 81), the objects
		// (ItemDef2, kind 84: label, pool index), two orbs (468) in the player's path, a hazard
		// (105), a nest (116) and the blast that breaks it when play starts (117), each owning a
		// CounterState (89) at its place, and the nest's spawn grid (NamedRecord, kind 83, owning
		// an AnimFrame, 90, at its corner: one column, two rows); 1, 3 and 4 empty.
		put(102, 76, d -> {
			int[][] objects = {{468, 600, 480}, {468, 960, 480}, {105, 1300, 240}, {116, 400, 664},
				{117, 400, 664}};
			d.writeInt(0xFF304050);
			d.writeShort(3 + objects.length);
			d.inline(77);
			d.inline(92);
			d.bits(0, 7);
			d.writeFloat(0);
			d.writeFloat(0);
			d.shorts(TILESET, 20, 12);
			d.writeShort(6);
			d.write(new byte[] {(byte) (0x80 | 127), 0, 0, (byte) (0x80 | 111), 0, 0});
			d.inline(81);
			d.inline(89);
			d.bits(0, 7);
			d.writeFloat(240);
			d.writeFloat(480);
			d.writeShort(0);
			for (int i = 0; i < objects.length; i++) {
				int[] o = objects[i];
				d.inline(84);
				d.inline(89);
				d.bits(0, 7);
				d.writeFloat(o[1]);
				d.writeFloat(o[2]);
				d.writeShort(0);
				d.bits(0, 2);
				d.latin1("object" + i);
				d.writeShort(o[0]);
			}
			d.inline(83);
			d.inline(90);
			d.bits(0, 7);
			d.writeFloat(368);
			d.writeFloat(600);
			d.writeShort(0);
			d.bit(false);
			d.bit(true);
			d.writeByte(2);
			d.latin1("wave");
			d.writeShort(5);
			for (int length : new int[] {1, 0, 2 + objects.length, 0, 0}) {
				d.writeShort(length);
				d.bits(0, 4);
			}
		});
		// 105: the hazard (Turret, 44): bounds, no options, idle and firing figures, search
		// radius, its blast (ModifierData: no entries, strength 10), no spawn frames
		put(105, 44, d -> {
			d.shorts(-30, -30, 30, 30);
			d.bits(0, 3);
			d.shorts(787, 788, 200);
			d.writeShort(0);
			d.bits(1, 3);
			d.writeShort(10);
			d.bits(0, 6);
			d.bits(0, 6);
		});
		// 112: the stage's enemy, a shooter (Unit3, 74): the walker's fields (see 110) but standing
		// still (so facing left, toward the player's start), then its fire block: no range, kick
		// or effect, an attempt about every 120 ticks, aim span -180..180, firing frames and
		// delays (wounded alike) and its weapon (113)
		put(112, 74, d -> {
			unitFields(d, "shooter", 0);
			d.bits(0, 3);
			d.shorts(120, -180, 180, 785, 8, 785, 8, 113);
		});
		// 113: its weapon (AutoCastBehavior, 65): no header fields, no radii or sound, mode 3 (at
		// its target), one step: shot 114 at once at speed 4
		put(113, 65, d -> {
			d.bits(0, 2);
			d.bits(0, 2);
			d.writeByte(3);
			d.writeShort(1);
			d.writeShort(114);
			d.writeByte(0);
			d.bits(1, 4);
			d.writeFloat(4);
		});
		// 114: the shot (Projectile, 68): figure, hit profile (ModifierData: key 101, cause 57,
		// 10 damage), no impact frame, no bounces, no life limit, no launch height
		put(114, 68, d -> {
			d.writeShort(789);
			d.writeShort(1);
			d.bits(0, 1);
			d.shorts(101, 57, 10);
			d.bits(0, 3);
			d.bits(0, 6);
			d.writeByte(0);
			d.shorts(0, 0);
		});
		// 115: the wave (AnimationDraw, 35): two shooters onto the grid "wave" at once (Spawner)
		put(115, 35, d -> {
			d.writeUTF("wave");
			d.writeShort(1);
			d.writeByte(2);
			d.writeShort(112);
			d.writeByte(0);
			d.bits(0, 3);
		});
		// 116: the nest (EnemyUnit, 42): its draw command when broken is the wave; no ring of orbs,
		// bounds, figure, no steps (the first hit breaks it), no end frame
		put(116, 42, d -> {
			d.bits(2, 2);
			d.writeShort(115);
			d.writeShort(0);
			d.shorts(-20, -20, 20, 20, 789);
			d.writeShort(0);
			d.bits(0, 6);
		});
		// 117: the blast that breaks the nest when play starts (Explosion, 49): one hit of cause 58
		// within 40 pixels, no frame
		put(117, 49, d -> {
			d.writeShort(1);
			d.bits(0, 1);
			d.shorts(101, 58, 1);
			d.bits(2, 3);
			d.writeByte(40);
			d.bits(0, 6);
		});
		// 159: the stage's shading (ShadeMap, 18): 20 x 12 cells, none shaded
		put(159, 18, d -> {
			d.writeByte(20);
			d.writeByte(12);
			byte[] levelsOfShade = new byte[240];
			java.util.Arrays.fill(levelsOfShade, (byte) 255);
			d.writeShort(levelsOfShade.length);
			d.write(levelsOfShade);
		});
		// 468-470: the orbs (Unit2, 43): state, bounds, figure frames, idle frames, no options
		for (int i = 468; i <= 470; i++) {
			int figure = 780 + i - 468;
			put(i, 43, d -> {
				d.writeByte(0);
				d.shorts(-16, -16, 16, 16);
				d.shortArray(figure);
				d.shortArray(figure);
				d.bits(0, 4);
			});
		}
		// 564: the player (UnitData, 50): kind, speed, acceleration, turn rate, its figure (key
		// frames), no key times, ten stats, no drops or rewards, three empty ActionFrames (6 bits each), delay, states,
		// scale, width, 61 HUD thresholds, 61 level thresholds, four perk tables, seven perks
		put(564, 50, d -> {
			d.writeInt(0);
			d.writeInt(8);
			d.writeInt(1);
			d.writeInt(10);
			d.shortArray(800);
			d.writeShort(0);
			for (int stat : new int[] {100, 0, 100, 0, 0, 0, 0, 0, 0, 0}) d.writeInt(stat);
			d.writeShort(0);
			d.writeShort(0);
			for (int i = 0; i < 3; i++) d.bits(0, 6);
			d.writeInt(0);
			d.writeInt(0);
			d.writeInt(0);
			d.writeFloat(1);
			d.writeByte(32);
			d.writeInt(61);
			for (int i = 1; i <= 61; i++) d.writeShort(100 * i);
			// a level every 10 points, so a first won round reaches level 1
			d.writeInt(61);
			for (int i = 1; i <= 61; i++) d.writeInt(10 * i);
			// the starting perks: none always, then one picked from each of three tables
			d.writeShort(0);
			for (int perk = 1; perk <= 3; perk++) {
				d.writeShort(1);
				d.writeByte(perk);
			}
			// the perks (SpriteDef): no options, type id, group, flags, name, one level
			// (LayerDef: its description, no required or excluded bits, no entries, no parts but
			// the effect in group 1); perks 4-7, one of each group, are left for the reward cards
			// to offer
			d.writeInt(7);
			for (int perk = 1; perk <= 7; perk++) {
				int group = perk <= 3 ? perk : perk - 4;
				d.bits(0, 3);
				d.writeByte(perk);
				d.writeByte(group);
				d.writeShort(0);
				d.latin1("Perk " + perk);
				d.writeShort(1);
				d.bits(1, 4);
				d.writeUTF(perk <= 3 ? "A perk held from the start." : "A perk that a reward card offers.");
				d.shorts(0, 0, 0);
				d.bits(group == 1 ? 8 : 0, 4);
				if (group == 1) d.writeShort(564 + perk);
			}
		});
		// 565 and 569: the effects of the group 1 perks, 1 and 5 (ActionSequence, 52): no
		// optional fields, no actions
		for (int i : new int[] {565, 569}) put(i, 52, d -> {
			d.bits(0, 8);
			d.writeShort(0);
			d.writeShort(0);
		});
	}

		/** A Unit3's fields as the walker (110) and the shooter (112) hold them, with its name and speed. */
	static void unitFields(Data d, String name, float speed) throws IOException {
		d.bits(0, 5);
		d.latin1(name);
		d.writeShort(0);
		d.writeByte(1);
		d.shorts(100, 5);
		d.writeFloat(0);
		d.writeFloat(speed);
		d.writeFloat(1);
		d.shorts(-20, -40, 20, 0, -20, -50);
		for (int i = 0; i < 4; i++) {
			d.shortArray(784 + i / 2);
			d.writeShort(8);
		}
		d.writeByte(0);
		d.shorts(0, 786, 10, 787, 11, 12);
	}

/**
	 * What a round's tests add to the stage: an enemy and a contact
	 * hazard, placed by the tests through Spawner.
	 */
	static void writeRoundRecords() {
		// 110: a walker (Unit3, 73): no options, key, no traits, kind, health 100 (the player's),
		// reward 5, no regeneration, speed, mass, bounds, label offsets, idle and walk frames
		// (figures) and delays, both wounded alike, no death delay, no death ring of orbs, death
		// figure, death effect, remains figure, hit and shock effects
		put(110, 73, d -> unitFields(d, "walker", 0.5f));
		// 111: a contact hazard (Explosion2, 38): bounds, figure, an empty ActionFrame, one hit
		// profile (ModifierData: key 101, cause 57, 100 damage; no strength, so it hits what it
		// touches)
		put(111, 38, d -> {
			d.shorts(-20, -20, 20, 20, 789);
			d.bits(0, 6);
			d.writeShort(1);
			d.writeShort(1);
			d.bits(0, 1);
			d.shorts(101, 57, 100);
			d.bits(0, 3);
		});
		// the sound lists (SoundQueue, 109) that game.entity plays by index: impact 586, thaw 610,
		// stage root 621, freeze 635, missile 641, plate 675
		for (int queue : new int[] {586, 610, 621, 635, 641, 675}) put(queue, 109, d -> d.shortArray(SOUNDS[0]));
	}

	static void save(String name, byte[] b) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
			f.write(b);
		}
	}

	/** Big-endian writer mirroring mojo.ByteReader, with the bits that its reads take. */
	static class Data extends DataOutputStream {
		final ArrayList<Boolean> bits = new ArrayList<>();

		Data() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		void save(String name) throws IOException {
			DataGen.save(name, bytes());
		}

		/** readLatin1String */
		void latin1(String s) throws IOException {
			writeShort(s.length());
			writeBytes(s);
		}

		/** readLatin1StringArray */
		void latin1Array(String... items) throws IOException {
			writeShort(items.length);
			for (String s : items) latin1(s);
		}

		/** zero-terminated UTF-8 */
		void cString(String s) throws IOException {
			write(s.getBytes("UTF-8"));
			writeByte(0);
		}

		/** readShortArray */
		void shortArray(int... values) throws IOException {
			writeShort(values.length);
			shorts(values);
		}

		/** readIntArray */
		void intArray(int... values) throws IOException {
			writeShort(values.length);
			for (int v : values) writeInt(v);
		}

		/** readObject: a reference to record index */
		void ref(int index) throws IOException {
			writeShort(index);
		}

		/** readObject: a record created inline; its read() follows */
		void inline(int type) throws IOException {
			writeShort(0x8000 | type);
		}

		void shorts(int... values) throws IOException {
			for (int v : values) writeShort(v);
		}

		/** readBit */
		void bit(boolean b) {
			bits.add(b);
		}

		/** readBits(n), lowest bit first */
		void bits(int value, int n) {
			for (int i = 0; i < n; i++) bits.add((value >> i & 1) != 0);
		}

		/**
		 * beginBits / readIntArray: the bits that body's reads take, as u16 count and i32 words,
		 * then body's bytes
		 */
		void bitBlock(Data body) throws IOException {
			int[] words = new int[(body.bits.size() + 31) / 32];
			for (int i = 0; i < body.bits.size(); i++)
				if (body.bits.get(i)) words[i >> 5] |= 1 << (i & 31);
			writeShort(words.length);
			for (int w : words) writeInt(w);
			write(body.bytes());
		}
	}
}
