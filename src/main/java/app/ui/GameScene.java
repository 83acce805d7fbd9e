/*
 * Top-level game object. It builds every data object from its numeric type id, loads assets over
 * several calls, and saves progress both to local storage and to a games service snapshot. The
 * pause, resume and save paths check loaded, so they act only after loadNextStep completes.
 * finished acts as a dirty flag: onKeyState sets it on a real change, saves and the end of loading
 * clear it, and it gates the save in onPause. Option bits live in flags, which onKeyState writes,
 * the local save persists and isKeyHandled reads.
 */
package app.ui;

import game.entity.AnimationDraw;
import game.entity.ActionSequence;
import game.entity.AttackState;
import game.entity.AutoCastBehavior;
import game.entity.Bomb;
import game.entity.DelayedStrike;
import game.entity.DrawCommand;
import game.entity.Entity;
import game.entity.EnemyUnit;
import game.entity.Explosion;
import game.entity.Explosion2;
import game.entity.ExtendedUnitData;
import game.entity.GameScreen;
import game.entity.HomingProjectile;
import game.entity.IndirectDraw;
import game.entity.LaserBeam;
import game.entity.MultiEffect;
import game.entity.Monster;
import game.entity.PaletteData;
import game.entity.Pickup;
import game.entity.Projectile;
import game.entity.Projectile2;
import game.entity.ShadeMap;
import game.entity.ShapeDraw;
import game.entity.Spell;
import game.entity.SpawnAction;
import game.entity.Stage;
import game.entity.TextDraw;
import game.entity.TriggerAction;
import game.entity.Trigger;
import game.entity.Turret;
import game.entity.Turret2;
import game.entity.Unit2;
import game.entity.Unit3;
import game.entity.UnitData;
import game.entity.WeightedTable;
import mojo.Activity;
import mojo.BitmapFont;
import mojo.BitmapTextRenderer;
import mojo.ByteReader;
import mojo.Figure;
import mojo.Font;
import mojo.FontTable;
import mojo.GameBase;
import mojo.Gl;
import mojo.PooledNode;
import mojo.Platform;
import mojo.ResourceCache;
import mojo.Sprite;
import mojo.Sprite3;
import mojo.TypeTable;
import mojo.geom.Interpolator;
import mojo.iap.ProductListParser;
import mojo.iap.PurchaseService;
import mojo.screen.ItemListEntry;
import mojo.screen.LabelEntry;
import mojo.screen.MenuScreen;
import mojo.screen.PageViewer;
import mojo.screen.PurchaseScreen;
import mojo.screen.SplashScreen;
import mojo.screen.TermsScreen;
import mojo.store.AbstractGamesService;
import mojo.store.AchievementTable;
import mojo.store.SnapshotData;
import mojo.util.ByteBuffer2;
import mojo.util.LongHashMap;
import mojo.util.SeededMath;
import effects.Effect;
import effects.EffectPool;
import effects.ParticleEmitter;
import effects.ParticleState;

public final class GameScene extends GameBase {

	public static GameScene instance2;
	/**
	 * Maps a name's hash to a value; registerKey returns the hash used as the key.
	 */
	private static final LongHashMap keyMap = new LongHashMap(150, 70);
	public static boolean adFree;
	public static boolean premium;
	private PacketCodec store;
	private int flags;
	private boolean loadFailed;
	public static long registerKey(String name, Object value) {
		long key = SeededMath.hashString(name);
		keyMap.put(key, value);
		return key;
	}

	/**
	 * Hash of the device id mixed with the install time. Snapshots written by sendProgress carry
	 * it, so handleEvent can skip this install's own saves.
	 */
	private long sessionKey;
	private boolean loaded;
	private int loadStep;
	/**
	 * Levels written to volume channels 0 and 1 and stored in the local save; they default to 50
	 * and 100.
	 */
	int savedHealth, savedStage;

	private AbstractGamesService findReadyAd() {
		// Returns the games service only when option bit 8 is on, the service exists, is signed in
		// and supports(4) holds; otherwise returns null.
		if (!isKeyHandled(8)) return null;
		AbstractGamesService ready = Platform.getGamesService();
		if (ready == null || !ready.isSignedIn()) return null;
		if (!ready.supports(4)) return null;
		return ready;
	}

	@Override
	public final void onKeyState(int flag, boolean pressed) {
		// Unchanged bits are ignored, so finished is set only by a real change, and turning bit 8
		// on starts a cloud sync.
		if (pressed == ((flags & flag) != 0)) return;
		finished = true;
		int newBits = pressed ? flag : 0;
		// Example: flags 10 with flag 2 released gives 10 & ~2 | 0 = 8.
		flags = flags & ~flag | newBits;
		if (flag == 8 && pressed) instance2.syncAd();
	}

	@Override
	protected final void onActivitySwitch(Activity activity, Activity activity1) {
		// ScrambledIntStore is scrambled again on every activity switch, before the base switch
		// runs.
		ScrambledIntStore.scramble();
		super.onActivitySwitch(activity, activity1);
	}

	@Override
	public final PooledNode createScene(int type) {
		// Several ids share one class and store the id in priority, layer or kind so the instance
		// still carries it. An id with no case throws IllegalArgumentException, which aborts the
		// game-data step of loadNextStep.
		switch (type) {
			case 3: return new Interpolator();
			case 4: return new BitmapFont();
			case 5: return new BitmapTextRenderer();
			case 6: return new FontTable();
			case 7: return new ProductListParser();
			case 9: return new MenuScreen();
			case 10: return new TermsScreen();
			case 11: return new PurchaseScreen();
			case 12: return new PageViewer();
			case 13: return new AchievementTable();
			case 17: return new CutsceneScreen();
			case 18: return new ShadeMap();
			case 19: return new GameActivity();
			case 20: return new Decoration();
			case 21: return new Stage();
			case 23:
			case 24: {
				DrawCommand cmd = new MultiEffect();
				cmd.priority = (byte)type;
				return cmd;
			}
			case 25: {
				DrawCommand cmd = new IndirectDraw();
				cmd.priority = (byte)type;
				return cmd;
			}
			case 27:
			case 28:
			case 29:
			case 30:
			case 31: {
				DrawCommand cmd = new SpawnAction();
				cmd.priority = (byte)type;
				return cmd;
			}
			case 32: {
				DrawCommand cmd = new TriggerAction();
				cmd.priority = (byte)type;
				return cmd;
			}
			case 33: {
				DrawCommand cmd = new TextDraw();
				cmd.priority = (byte)type;
				return cmd;
			}
			case 34: {
				DrawCommand cmd = new ShapeDraw();
				cmd.priority = (byte)type;
				return cmd;
			}
			case 35: {
				DrawCommand cmd = new AnimationDraw();
				cmd.priority = (byte)type;
				return cmd;
			}
			case 36: return new WeightedTable();
			case 37: return new Pickup();
			case 38: return new Explosion2();
			case 39: return new Monster();
			case 40: return new Trigger();
			case 41: return new Turret2();
			case 42: return new EnemyUnit();
			case 43: return new Unit2();
			case 44: return new Turret();
			case 45: return new AttackState();
			case 46: return new Projectile2();
			case 47: return new Bomb();
			case 49: return new Explosion();
			case 50: return new UnitData();
			case 51: return new ExtendedUnitData();
			case 52: return new ActionSequence();
			case 65: return new AutoCastBehavior();
			case 68: return new Projectile();
			case 69: return new HomingProjectile();
			case 70: return new LaserBeam();
			case 71: return new DelayedStrike();
			case 72: return new Spell();
			case 73:
			case 74:
			case 75: {
				Entity entity = new Unit3();
				entity.layer = (byte)type;
				return entity;
			}
			case 76: return new Animation();
			case 77:
			case 78:
			case 80:
			case 81: {
				BaseRecord record = new BaseRecord();
				record.kind = (byte)type;
				return record;
			}
			case 79: {
				BaseRecord record = new ShortRecord();
				record.kind = (byte)type;
				return record;
			}
			case 82: {
				BaseRecord record = new FlagRecord();
				record.kind = (byte)type;
				return record;
			}
			case 83: {
				BaseRecord record = new NamedRecord();
				record.kind = (byte)type;
				return record;
			}
			case 84: {
				BaseRecord record = new ItemDef2();
				record.kind = (byte)type;
				return record;
			}
			case 85: {
				BaseRecord record = new ItemExt();
				record.kind = (byte)type;
				return record;
			}
			case 86: {
				BaseRecord record = new StringRecord();
				record.kind = (byte)type;
				return record;
			}
			case 87: return new AnimatedSprite();
			case 88: return new Ticker();
			case 89: return new CounterState();
			case 90: return new AnimFrame();
			case 91: return new EffectActor();
			case 92: return new TileChunk();
			case 93: return new ShortArrayData();
			case 102: return new PaletteData();
			case 103: return new StoreScreen();
			case 108: return new MusicPlayer();
			case 109: return new SoundQueue();
			case 110: return new LabelEntry();
			case 111: return new ItemListEntry();
			default: throw new IllegalArgumentException("unknown type " + type);
		}
	}

	@Override
	public final void initialize() {
		super.initialize();
		instance2 = this;
		// onStop computes premium and adFree here, before the menus are built.
		onStop();
		ColorUtil.initColorMatrices();
		new MainScreen();
		applyDefaultViewport();
		ScrambledIntStore.init();
		SplashScreen splash = new SplashScreen();
		splash.setPaused(true);
		activity = splash;
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Saves only after loading has completed, when not paused, and when something has changed
		// since the last save.
		if (!loaded) return;
		if (paused) return;
		if (!finished) return;
		saveProgress();
		sendProgress();
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (!loaded) return;
		if (paused) return;
		syncAd();
		// A resumed game in state 2 is paused.
		if (getCurrentActivity() == GameScreen.current) {
			GameScreen current = GameScreen.current;
			int mode = GameScreen.state;
			if (mode == 2) {
				current.pauseGame(true);
			}
		}
	}

	// 점진/증분 로더.
	@Override
	public final boolean loadNextStep() {
		// Runs one stage per call and returns true once loadStep passes 7; after that, the loaded
		// check returns true at once.
		if (loaded) return true;

		switch (loadStep) {
			case 0: {
				// ── 아틀라스 인덱스 파싱 ──
				ByteReader atlasData = Platform.loadAsset("atlas");
				int atlasCount = atlasData.readShort();
				ResourceCache.caches = new ResourceCache[atlasCount];
				atlasData.skip(atlasCount * 2 + 2); // 엔트리별 2바이트 테이블 건너뜀
				for (int i = 0; i < atlasCount; i++) {
					ResourceCache atlas = new ResourceCache();
					atlas.name = atlasData.readLatin1String();
					atlas.sheetId = atlasData.readShort();
					atlas.uvs = new short[atlasData.readShort() * 2];
					atlasData.readShorts(atlas.uvs, 0, atlas.uvs.length);
					if (!Gl.isFlagSet()) {
						for (int j = 0; j < atlas.uvs.length; j++) {
							// Without the GL flag, each uv value is replaced by
							// SeededMath.nextPowerOfTwo of itself.
							atlas.uvs[j] = (short) SeededMath.nextPowerOfTwo(atlas.uvs[j]);
						}
					}
					int frameCount = atlasData.readShort();
					// Each frame has one index and a rect of 4 shorts. sprites is sized to the
					// largest index plus one, so indices 0, 3 and 1 give four slots.
					atlas.frameIndices = new short[frameCount * 1];
					atlas.frameRects = new short[frameCount * 4];
					int maxIndex = 0;
					for (int j = 0; j < frameCount; j++) {
						int index = atlasData.readShort();
						atlasData.readShorts(atlas.frameRects, j * 4, 4);
						atlas.frameIndices[j] = (short)index;
						maxIndex = Math.max(maxIndex, index);
					}
					maxIndex = maxIndex + 1;
					atlas.sprites = new Sprite3[maxIndex];
					atlas.cursor = 0;
					ResourceCache.caches[i] = atlas;
				}
				atlasData.release();
				Font.loadAll();
				loadStep = 1;
				break;
			}

			case 1:
				Sprite3.loadImageAtlas();
				loadStep = 2;
				break;

			case 2:
				Sprite.loadAll();
				ColorUtil.enableFlag(104);
				loadStep = 3;
				break;

			case 3:
				Figure.load();
				loadStep = 4;
				break;

			case 4:
				Figure.initAtlas();
				loadStep = 5;
				break;

			case 5: {
				// ── 타일 사전 파싱 ──
				ByteReader tileData = Platform.loadAsset("tiles");
				tileData.skip(tileData.readUnsignedShort() * 2); // [u16]엔트리 수 → 엔트리별 2바이트 건너뜀
				tileData.beginBits();
				int tileCount = tileData.readUnsignedShort();
				Cell.pool = new Cell[tileCount];
				for (int i = 0; i < tileCount; i++) {
					Cell cell = new Cell();
					cell.row = tileData.readShort();
					cell.column = tileData.readShort();
					cell.level = tileData.readShort();
					Cell.pool[i] = cell;
				}
				tileData.release();
				// Takes the first tile's row as the count, so the tiles asset needs at least one
				// entry.
				Cell.instanceCount = Cell.pool[0].row;

				// ── 파티클 설정 파싱 ──
				ParticleEmitter.sharedData = ResourceCache.get("particles");
				ByteReader particleData = Platform.loadAsset("particles");
				particleData.skip(particleData.readUnsignedShort() * 2);
				particleData.beginBits();
				byte[] keyTimes = particleData.readByteArray();
				float[] keyValues = particleData.readFloatArray();
				// Commands are stored as triples of shorts, so the count read is tripled.
				int commandCount = particleData.readUnsignedShort() * 3;
				short[] commandData = new short[commandCount];
				particleData.readShorts(commandData, 0, commandData.length);
				ParticleEmitter.commandData = commandData;
				ParticleEmitter.keyTimes = keyTimes;
				ParticleEmitter.keyValues = keyValues;
				int emitterCount = particleData.readUnsignedShort(); // 이미터 설정 엔트리 수
				ParticleEmitter.commandIndices  = new short[emitterCount * 4];
				ParticleEmitter[] emitters = new ParticleEmitter[emitterCount];
				for (int i = 0; i < emitterCount; i++) {
					ParticleEmitter emitter = new ParticleEmitter();
					emitter.zOrder = (short)i;
					emitter.deserialize(particleData);
					emitters[i] = emitter;
				}
				int effectCount = particleData.readUnsignedShort(); // 효과 그룹 수
				EffectPool.pool = new Effect[effectCount];
				int offset = 0;
				// Effects take emitters in file order: counts 2 and 3 give effect 0 emitters 0 to
				// 1 and effect 1 emitters 2 to 4.
				for (int i = 0; i < effectCount; i++) {
					int n = particleData.readUnsignedShort();
					ParticleEmitter[] layers = new ParticleEmitter[n];
					// 이 효과가 쓰는 이미터 구간(offset..offset+n-1) 복사
					Platform.copyObjects(emitters, offset, layers, 0, n);
					offset += n;
					Effect effect = new Effect();
					effect.x = (short)i;
					effect.layers = layers;
					effect.y = (short) particleData.readByte();
					effect.width = (short) particleData.readShort();
					effect.height = (short) particleData.readByte();
					EffectPool.pool[i] = effect;
				}
				int indexCount = particleData.readUnsignedShort(); // 인덱스 엔트리 수
				EffectPool.indices = new int[indexCount];
				int running = 0;
				// 상위 16비트 = 세그먼트 길이, 하위 16비트 = 누적 오프셋.
				for (int i = 0; i < indexCount; i++) {
					int len = particleData.readUnsignedShort();
					// Lengths 4 and 6 give the entries 4<<16|0 and 6<<16|4; the low half holds the
					// offset only while the total stays below 65536.
					EffectPool.indices[i] = len << 16 | running;
					running += len;
				}
				particleData.release();
				ParticleEmitter.sharedData.load();
				ParticleState.getInstance();
				loadStep = 6;
			}
			break;

			case 6: {
				// ── 게임 리소스 파싱 ──
				TypeTable types = new TypeTable();
				ByteReader gameData = Platform.loadAsset("game");
				int recordCount = gameData.readUnsignedShort();
				// Every entry is created before any is read, so a read can refer to any entry
				// through gameData.entries, including later ones.
				PooledNode[] entries = new PooledNode[recordCount];
				for (int i = 0; i < entries.length; i++) {
					int typeId = gameData.readShort();
					entries[i] = GameBase.instance.createScene(typeId);
				}
				// Resets the bit cursor and installs the bit words before the second pass.
				gameData.bitPos = 0;
				gameData.bitWords = gameData.readIntArray();
				gameData.entries = entries;
				gameData.typeTable = types;
				for (int i = 0; i < recordCount; i++) {
					// entryCount holds the index of the entry being read.
					gameData.entryCount = i;
					PooledNode entry = entries[i];
					entry.read(gameData);
				}
				// Clears the reader's references before release; PooledNode.pool then serves pool
				// lookups such as those in CutsceneScreen and MusicPlayer.
				gameData.entries = null;
				gameData.typeTable = null;
				gameData.bitWords = null;
				PooledNode.pool = entries;
				gameData.release();
				MainScreen.initStyles();
				SoundQueue.resolvePending();
				loadStep = 7;
				break;
			}

			case 7: {
				loaded = true;
				store = new PacketCodec("ritual");
				sessionKey = SeededMath.hashString(Platform.getUdid()) ^ Platform.getInstallTime();
				GameActivity.instance.init();
				// -65 is every bit except 64, so all options but that one start on until a save
				// overrides them.
				flags = -65; // onKeyState가 갱신
				savedHealth = 50;
				savedStage = 100;
				// Save layout: an unsigned kind byte, two level bytes, a flags short and a payload
				// length short, then the payload that saveProgress writes.
				ByteBuffer2 buffer = store.decode(Platform.loadState());
				if (buffer == null) {
					loadFailed = true;
					// With no decodable save, restore gets no buffer and kind 3.
					GameActivity.instance.restore(null, 3);
				} else {
					try {
						int kind = 255 & buffer.getByte();
						savedHealth = buffer.getByte();
						savedStage = buffer.getByte();
						flags = buffer.getShort();
						int payloadSize = buffer.getShort();
						// 본문 길이 너머는 읽지 않도록 제한
						buffer.limit = buffer.position + payloadSize;
						GameActivity.instance.restore(buffer, kind);
					} catch (Exception e) {
						Platform.logWarning(e);
						// Any read failure resets the game rather than keeping a partial restore.
						GameActivity.instance.resetGame(true);
					}
				}
				// 저장된 레벨을 플랫폼에 적용
				Platform.setVolumeLevel(0, savedHealth);
				Platform.setVolumeLevel(1, savedStage);
				MusicPlayer.setEnabled(savedHealth);
				// IAP 서비스에 리스너를 붙이고 연결
				if (!GameActivity.instance.hasMaxTier()) {
					PurchaseService service = Platform.getPurchaseService();
					if (service != null) {
						service.addListener(instance2);
						service.addListener(GameActivity.instance);
						service.connect();
					}
				}
				// Loading itself does not count as a change that needs saving.
				finished = false;
				loadStep++;
			}
		}
        return loadStep > 7;
    }

	@Override
	public final boolean isKeyHandled(int flag) {
		// True if any bit of flag is set.
		return (flag & flags) != 0;
	}

	@Override
	public final void onStart() {
		TermsScreen.show(new MainMenuScreen());
		super.onStart();
	}

	@Override
	public final void onStop() {
		boolean v = Platform.hasFlag(12);
		boolean f2 = Platform.hasFlag(2);
		boolean f3 = Platform.hasFlag(3);
		boolean f5 = Platform.hasFlag(5);
		boolean f4 = Platform.hasFlag(4);
		// premium needs platform flags 2 and 5 off and either 3 or 4 on. adFree then also needs
		// flag 12, or else a matching device model.
		premium = (!f2 && !f5 && f3 | f4);
		adFree = v & premium;
		adFree |= "SHIELD".equals(Platform.getDeviceModel());
		boolean flag3 = ProgressBar.enabled;
		ProgressBar.enabled = f3;
		if (!flag3 || f3) return;
		// 플래그 3이 꺼졌을 때만 현재 게임 화면 갱신
		if ((getCurrentActivity() == GameScreen.current)) {
			GameScreen.current.pauseGame(false);
		}
	}

	@Override
	public final void handleEvent(int code, Object o1, Object o2) {
		if (o1 instanceof PurchaseService) {
			PurchaseService ctl = Platform.getPurchaseService();
			// Purchase code 2 keeps the listener and queries purchases; any other code detaches
			// it.
			if (code == 2) {
				ctl.queryPurchases();
				return;
			}
			ctl.removeListener(this);
			return;
		}
		if (o1 == Platform.getGamesService()) {
			AbstractGamesService d1 = Platform.getGamesService();
			if (code == 5) {
				SnapshotData result = (SnapshotData) o2;
				int status = result.status;
				byte[] payload = result.payload;
				if (payload != null) {
					ByteBuffer2 buf = store.decode(payload);
					if (buf != null) {
						try {
							int kind = 255 & buf.getByte();
							// For kind 3 and above, the session key is read and the snapshot is
							// accepted only when the key differs, so a save this install sent is
							// skipped; lower kinds skip that check. In both cases status must be
							// 1.
							if ((kind < 3 || buf.getLong() != sessionKey)
								&& status == 1) {
								GameActivity.instance.onCloudData(buf, kind);
							}
						} catch (Exception e) {
							Platform.logWarning(e);
						}
					}
				}
				// Codes 5 and 4 end the exchange by detaching the listener.
				d1.removeListener(this);
			} else if (code == 4) {
				d1.removeListener(this);
			}
			return;
		}
	}

	@Override
	public final void onUiAction() {
		SoundQueue.play(652, 0);
	}

	@Override
	public final void applyDefaultViewport() {
		fitTarget(1280, 720, 1600, 1000);
	}

	/** 진행 상태 저장. */
	public final void saveProgress() {
		finished = false;
		// The header matches what step 7 of loadNextStep reads back.
		ByteBuffer2 buffer = store.flush();
		buffer.putByte(3);
		buffer.putByte(savedHealth);
		buffer.putByte(savedStage);
		buffer.putShort(flags);
		int lengthPos = buffer.position;
		// Reserves space for the payload length, which is patched below: with lengthPos p and 40
		// bytes appended, endPos is p + 42 and the stored length is 40.
		buffer.skip(2);
		GameActivity.instance.appendSaveData(buffer);

		int endPos = buffer.position;
		buffer.position = lengthPos;
		buffer.putShort(endPos - lengthPos - 2);
		buffer.position = endPos;
		store.encode();
		Platform.saveState(buffer.buffer, buffer.position);
	}

	/**
	 * 게임 서비스 동기화를 요청한다.
	 */
	public final void syncAd() {
		// 네트워크 사용 불가면 즉시 빠져나옴.
		if (!Platform.isNetworkAvailable()) return;
		AbstractGamesService d1 = findReadyAd();
		if (d1 == null) return;
		// Removing before adding keeps a single registration; loadSnapshot answers through
		// handleEvent code 5.
		d1.removeListener(this);
		d1.addListener(this);
		d1.loadSnapshot();
	}

	public final void sendProgress() {
		AbstractGamesService d1 = findReadyAd();
		if (d1 == null) return;
		// Skips while the game is loading or before the player has played.
		if (GameActivity.instance.loading) return;
		if (!GameActivity.instance.hasPlayed()) return;
		ByteBuffer2 buffer = store.flush();
		// Cloud snapshots carry kind 3 and the session key in place of the local save's levels,
		// flags and length.
		buffer.putByte(3);
		buffer.putLong(sessionKey);
		GameActivity.instance.appendSaveData(buffer);
		store.encode();
		d1.saveSnapshot(buffer.buffer, buffer.position);
	}
}
