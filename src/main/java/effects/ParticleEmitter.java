/*
 * Runs a particle emitter whose particles live in a ring of slots inside shared vertex and float
 * arrays. deserialize reads the settings and derives texture coordinates, quad corners, packed
 * state words and a bounds padding. reserveCapacity sizes the ring, and setBuffers attaches the
 * storage at bufferBase. startWithSeed resets the ring and the emitter's own random generator,
 * then step runs once per 1/30 s frame: it retires expired particles at the head, writes new ones
 * at writeIndex and uploads them. render draws the live slots, and updateBounds rebuilds a padded
 * box only when something marked it dirty.
 */
package effects;

import mojo.Base;
import mojo.ByteReader;
import mojo.GeometryData;
import mojo.VertexBuffer;
import mojo.Gl;
import mojo.Renderer;
import mojo.ResourceCache;
import mojo.geom.Color4;
import mojo.geom.FloatBox;
import mojo.geom.Matrix;
import mojo.util.SeededMath;

/**
 * Methods assume deserialize, reserveCapacity and setBuffers have run, in that order, before
 * startWithSeed. step writes into geometry and particleData, so a missing setBuffers call fails at
 * the first emission.
 */
public final class ParticleEmitter extends Base {
    public short zOrder;
    private float scale = 1.0F;
    private float angle;
    private float originX;
    private float originY;
    short emitRateBase;
    short emitRateSpread;
    private short burstMin;
    private short burstRange;
    private short delayFrames;
    /**
     * step and reserveCapacity use endFrame & Integer.MAX_VALUE. The short -1 widens to the int
     * -1, so the mask gives 2147483647 and emission never stops by frame count.
     */
    private short endFrame = -1;
    private short lifeMin;
    private short lifeRange;
    private float sizeCenter = 1.0F;
    private float sizeSpread;
    private float speedCenter;
    private float speedSpread;
    private short rotationCenter;
    private short rotationSpread;
    private short offsetCenter;
    private short offsetSpread;
    private short angleMode;
    private short angleCenter;
    private short angleSpread;
    private float gravity;
    private float drag;
    /**
     * solveTravelTime searches only when this is at most 9999, so the default 10000 leaves every
     * particle's travel time equal to its life.
     */
    private short spawnRangeCenter = 10000;
    private short spawnRangeSpread;
    /**
     * These four values feed CurveMath.catmullRom in solveTravelTime, the drift term of the bounds
     * padding and setColorStart. When present in the stream they pass through
     * CurveMath.solveControlPoints first.
     */
    private float colorRedScale = 1.0F;
    private float colorGreenScale = 1.0F;
    private float colorBlueScale = 1.0F;
    private float colorAlphaScale = 1.0F;
    private float colorRedStart = 1.0F;
    private float colorGreenStart = 1.0F;
    private float colorBlueStart = 1.0F;
    private float colorAlphaStart = 1.0F;
    private float colorRedEnd = 1.0F;
    private float colorGreenEnd = 1.0F;
    private float colorBlueEnd = 1.0F;
    private float colorAlphaEnd = 1.0F;
    private float tintRed = 1.0F;
    private float tintGreen = 1.0F;
    private float tintBlue = 1.0F;
    private float tintAlpha = 1.0F;
    /**
     * deserialize copies this into colorMid when no value for colorMid is read, then replaces the
     * top byte of all three words with the layer bits.
     */
    private int colorBegin = -1;
    private int colorMid;
    private int colorEnd;
    private short minSize;
    private short maxSize;
    private short targetSize;
    private byte layer;
    /**
     * Divides the frame height into equal strips. The default 1 keeps the whole height as one
     * strip.
     */
    private byte columnCount = 1;
    private short textureIndex;
    private boolean animLoop;
    private short offsetX;
    private short offsetY;
    private byte pattern;
    private byte rowCount;
    private byte frameCount;
    protected boolean oneShot;
    private short directionSpread;
    private short offsetXSpread;
    private short offsetYSpread;
    // command count in the top byte, start offset into commandIndices in the low 24 bits
    private int commandWord;
    /**
     * Next free position in the static commandIndices table. Each deserialize that reads commands
     * appends its slice there and advances this, so slices never overlap.
     */
    private static int sharedOffset;
    /**
     * Distance added on every side of the particle box. It is derived in deserialize from the
     * largest travel and particle radius.
     */
    private float boundsPadding;
    /**
     * Particles added per frame while emission is active. startWithSeed draws it once per start
     * from emitRateBase ± emitRateSpread divided by 30.
     */
    float emitRate;
    /**
     * Seconds since start. It begins at -1/30 so the first step lands on 0.
     */
    private float time;
    /**
     * Carries fractional particles between frames. Only whole units are emitted, and the remainder
     * stays.
     */
    private float emitAccumulator;
    /**
     * Ring bookkeeping: slots run from firstLive (oldest) for liveCount entries, and writeIndex is
     * the next slot to fill. All three are relative to bufferBase and wrap at capacity.
     */
    private int liveCount;
    private int writeIndex;
    private int firstLive;
    private VertexBuffer bufferObject;
    private GeometryData geometry;
    /**
     * Four floats per slot: birth time, death time, world x and world y.
     */
    private float[] particleData;
    private int bufferBase;
    private float boundsMinX;
    private float boundsMinY;
    private float boundsMaxX;
    private float boundsMaxY;
    /**
     * Set when a spawn falls outside the stored box or a retired point lay on one of its edges.
     * updateBounds clears it after rebuilding.
     */
    private boolean boundsDirty;
    protected int capacity;
    private float quadLeft;
    private float quadBottom;
    private float quadRight;
    private float quadTop;
    private float uMin;
    private float vMin;
    private float uMax;
    private float vMax;
    private float fadeInStart;
    private float fadeInEnd;
    private float fadeOutStart;
    private float fadeOutEnd;
    /**
     * Seeded by startWithSeed. Every randomInRange and randomRange call advances it, so the order
     * of draws fixes the result for a given seed.
     */
    private long randomState;
    private float frameOffset;
    private float frameScale;
    /**
     * Frames since start, counted from 0 on the first step. applyCommands uses it as the key time.
     */
    int frameCounter;
    Effect context;
    public static ResourceCache sharedData;
    /**
     * Key tables shared by all emitters: keyTimes holds unsigned byte times, keyValues the
     * matching values, and commandData three shorts per command.
     */
    public static byte[] keyTimes;
    public static float[] keyValues;
    public static short[] commandData;
    public static short[] commandIndices;

    /**
     * One static temporary reused by every deserialize call to read and post-process the
     * four-value curves.
     */
    private static final Color4 scratchParams = new Color4();
    /**
     * Pairs (sx, sy) picked by shape & 3: 0 gives (1,0), 1 gives (0,1), 2 gives (-1,0) and 3 gives
     * (0,-1). writeQuad turns these into quarter-turn rotations.
     */
    private static final int[] quadSigns = new int[]{1, 0, 0, 1, -1, 0, 0, -1};

    /**
     * nextRandom(16) yields 0..65535, so the fraction runs from 0 to 1 and the result spans
     * center-spread to center+spread. For example, center 10 with spread 2 and a draw of 65535
     * gives 12.
     */
    final float randomInRange(float center, float spread) {
        return center - spread + (float)this.nextRandom(16) / 65535.0F * 2.0F * spread;
    }

    // 48-bit linear congruential generator
    private int nextRandom(int bits) {
        // Multiplies and adds, then masks to the low 48 bits, so the state always stays in
        // 0..2^48-1.
        this.randomState = (this.randomState * 25214903917L + 11L) & 281474976710655L;
        // Returns the highest `bits` of the 48-bit state. For bits 16 the shift is 32, giving
        // 0..65535. For bits 31 the shift is 17, giving a non-negative int.
        return (int)(this.randomState >> (48 - bits));
    }

    /**
     * Picks one of spread+spread+1 integers from center-spread to center+spread. With center 5 and
     * spread 2 the modulus is 5 and the result is 3..7. A spread of 0 always returns center.
     */
    private int randomRange(int center, int spread) {
        return center - spread + this.nextRandom(31) % (spread + spread + 1);
    }

    /**
     * Reads the four floats in r, g, b, a order. The stream layout in deserialize depends on this
     * order.
     */
    private static void readVec4(ByteReader reader, Color4 out) {
        out.r = reader.readFloat();
        out.g = reader.readFloat();
        out.b = reader.readFloat();
        out.a = reader.readFloat();
    }

    /**
     * Spawns one particle. particleIndex is the particle's position in the geometry staging area
     * (0 for the first particle of this frame), while the ring slot comes from writeIndex. The
     * spawn point is the origin plus random offsets, pushed along a random direction around
     * angle-90 degrees, then mapped to world space with the transform.
     */
    private void updateParticle(int particleIndex, Matrix transform, float emitAngle) {
        float creationTime = this.time;
        // Life is drawn in frames and converted to seconds. For example, lifeMin 30 with lifeRange
        // 0 gives 1.0 s.
        float life = this.randomInRange((float)this.lifeMin, (float)this.lifeRange) * (1.0F / 30.0F);
        float s = this.scale;
        float localX = this.randomInRange(0.0F, (float)this.offsetXSpread) * s + this.originX;
        float localY = this.randomInRange(0.0F, (float)this.offsetYSpread) * s + this.originY;
        // Subtracting 90 degrees makes angle 0 point along local -y, because cos is 0 and sin is
        // -1 there. The factor converts degrees to radians.
        float a = this.randomInRange(this.angle - 90.0F, (float)this.directionSpread) * 0.017453292F;
        float dx = (float)Math.cos((double)a) * s;
        float dy = (float)Math.sin((double)a) * s;
        float spawnDistance = this.randomInRange((float)this.offsetCenter, (float)this.offsetSpread);
        localX += dx * spawnDistance;
        localY += dy * spawnDistance;

        // The point uses the translation terms m02 and m12, but the direction below does not, so
        // velocity ignores the emitter's position.
        float worldX = transform.m00 * localX + transform.m01 * localY + transform.m02;
        float worldY = transform.m10 * localX + transform.m11 * localY + transform.m12;
        float dirX = transform.m00 * dx + transform.m01 * dy;
        float dirY = transform.m10 * dx + transform.m11 * dy;
        // The transformed direction's length carries both scale and the matrix's own scaling. With
        // scale 2 and an identity matrix it is 2, which doubles the particle size.
        float dirLength = (float)Math.sqrt((double)(dirX * dirX + dirY * dirY));
        float size = this.randomInRange(this.sizeCenter, this.sizeSpread) * dirLength;
        float speed = this.randomInRange(this.speedCenter, this.speedSpread);
        float velX = dirX * speed;
        float velY = dirY * speed;
        float particleAngle = this.computeAngle(velX, velY, emitAngle);
        float spin = this.randomInRange((float)this.rotationCenter, (float)this.rotationSpread) * 0.017453292F;

        // When frames do not loop, each particle gets a fixed random frame. The index is turned
        // into a v offset by frameScale and applied in writeQuad.
        float frameSel = 0.0F;
        if (!this.animLoop && this.frameCount > 1) {
            frameSel = this.frameScale * (float)SeededMath.nextModulo(this.frameCount - 1);
        }

        // Patterns of 8 and above are resolved to a concrete shape per particle. Lower values are
        // used as the shape directly.
        int pat = this.pattern;
        if (pat >= 8) {
            pat = randomShape(pat);
        }

        // fieldY is a level measured from the emitter's y translation. solveTravelTime compares
        // the particle's travel against the gap between fieldY and the spawn y.
        float spawnX = this.randomInRange((float)this.spawnRangeCenter, (float)this.spawnRangeSpread);
        float fieldY = transform.m12 + spawnX;
        float burstLife = this.solveTravelTime(fieldY, worldY, velY, life);
        this.writeQuad(particleIndex, creationTime, life, burstLife, worldX, worldY, velX, velY, size, particleAngle, spin, pat, frameSel);

        // Records birth, death and spawn position in the ring slot. retireParticles and
        // updateBounds read these four floats.
        int pos = (this.bufferBase + this.writeIndex) * 4;
        this.particleData[pos] = creationTime;
        this.particleData[pos + 1] = creationTime + life;
        this.particleData[pos + 2] = worldX;
        this.particleData[pos + 3] = worldY;
        // A point inside the stored box cannot widen it, so only points outside it force a
        // rebuild.
        this.boundsDirty |= worldX < this.boundsMinX || worldX > this.boundsMaxX || worldY < this.boundsMinY || worldY > this.boundsMaxY;
        ++this.writeIndex;
        if (this.writeIndex >= this.capacity) {
            this.writeIndex = 0;
        }
    }

    /**
     * Draws from SeededMath, not from randomState, so this choice does not shift the emitter's own
     * random sequence. Pattern 8 gives 0, 4 or 6, pattern 9 gives 0 or 4, pattern 10 gives 0 or 6,
     * and any other value gives 0.
     */
    private static int randomShape(int pattern) {
        int roll = SeededMath.nextBits(16);
        int shape = 0;
        switch (pattern) {
            case 8:
                int choice = roll % 3;
                if (choice == 0) {
                    shape = 0;
                } else if (choice == 1) {
                    shape = 4;
                } else {
                    shape = 6;
                }
                break;
            case 9:
                shape = (roll & 1) == 0 ? 0 : 4;
                break;
            case 10:
                shape = (roll & 1) == 0 ? 0 : 6;
        }

        return shape;
    }

    /**
     * Mode 0 starts from the context angle plus the emitter angle. Mode 2 starts from the velocity
     * direction in degrees. Mode 1 and unknown modes start from 0. A random offset from
     * angleCenter ± angleSpread is then added and the sum is converted to radians. For example,
     * mode 2 with velocity (0,1) and no offset gives π/2.
     */
    private float computeAngle(float velX, float velY, float emitAngle) {
        float base = 0.0F;
        switch(this.angleMode) {
            case 0:
                base = emitAngle;
                base += this.angle;
                break;
            case 1:
            default:
                break;
            case 2:
                base = (float)Math.atan2((double)velY, (double)velX) * 57.295776F;
        }

        float spread = this.randomInRange((float)this.angleCenter, (float)this.angleSpread);
        return (base + spread) * 0.017453292F;
    }

    /**
     * Steps back from life-1/30 in 1/30 s steps. At each step it evaluates the curve at
     * remaining/life and forms distance = velY·life·curve + drag/2·remaining². It stops at the
     * first step where distance falls below depth and returns the step scanned just before it. If
     * the very first step fails, it returns life-1/30. If none fails, it returns the smallest
     * positive step.
     */
    private float solveTravelTime(float emitterY, float spawnY, float velY, float life) {
        // Both drag > 0 and spawnRangeCenter <= 9999 must hold. Otherwise the full life is
        // returned.
        if (!(this.drag <= 0.0F) && this.spawnRangeCenter <= 9999) {
            float surface = velY * life;
            float halfDrag = this.drag * 0.5F;
            float lifeInv = 1.0F / life;
            float remaining = life - 0.033333335F;
            float depth = emitterY - spawnY;
            float bestLife = remaining;

            for(; remaining > 0.0F; remaining -= 0.033333335F) {
                float velocity = CurveMath.catmullRom(remaining * lifeInv, this.colorRedScale, this.colorGreenScale, this.colorBlueScale, this.colorAlphaScale);
                float distance = surface * velocity + halfDrag * remaining * remaining;
                if (distance < depth) {
                    return bestLife;
                }

                bestLife = remaining;
            }

            return bestLife;
        } else {
            return life;
        }
    }

    /**
     * Fills the four vertices of one particle. Component 0 gets position, start angle and birth
     * time. Component 2 gets the total displacement over the life (life × velocity), spin and
     * 1/life. Every vertex gets the travel time through setUv. Component 3 gets each corner's
     * offset and texture coordinate.
     */
    private void writeQuad(int triangleIndex, float t, float life, float deltaTime, float x, float y, float velX, float velY, float size, float angle, float spin, int shape, float uvOffset) {
        this.writeVertex(triangleIndex, 0, x, y, angle, t);
        this.writeVertex(triangleIndex, 2, life * velX, life * velY, spin, 1.0F / life);
        this.geometry.setUv(triangleIndex * 4 + 0, deltaTime);
        this.geometry.setUv(triangleIndex * 4 + 1, deltaTime);
        this.geometry.setUv(triangleIndex * 4 + 2, deltaTime);
        this.geometry.setUv(triangleIndex * 4 + 3, deltaTime);
        float uA = this.uMin;
        float vA = this.vMin + uvOffset;
        float uB = this.uMax;
        float vB = this.vMax + uvOffset;
        float minX = this.quadLeft;
        float minY = this.quadBottom;
        float maxX = this.quadRight;
        float maxY = this.quadTop;
        // The low two bits pick a quarter-turn: corner 0 keeps the quad upright, 1 turns it 90
        // degrees, 2 turns it 180 and 3 turns it 270.
        int corner = shape & 3;
        float sx = (float)quadSigns[corner * 2 + 0];
        float sy = (float)quadSigns[corner * 2 + 1];
        // bit 2 of the shape mirrors the quad along its x axis
        float mirroredSize = (shape & 4) == 0 ? size : -size;

        // corner signs pass through an identity rotation before scaling
        float ax = (sx - sy * 0.0F) * mirroredSize;
        float ay = (-sx * 0.0F - sy) * size;
        float bx = mirroredSize * (sy + sx * 0.0F);
        float by = size * (-sy * 0.0F + sx);
        // Corners go in the order (left,bottom), (right,bottom), (left,top), (right,top). For
        // shape 1 the first corner becomes (-size·bottom, size·left), its texture coordinates
        // travelling with it.
        this.geometry.setVec4(triangleIndex * 4 + 0, 3, ax * minX + ay * minY, bx * minX + by * minY, uA, vA);
        this.geometry.setVec4(triangleIndex * 4 + 1, 3, ax * maxX + ay * minY, bx * maxX + by * minY, uB, vA);
        this.geometry.setVec4(triangleIndex * 4 + 2, 3, ax * minX + ay * maxY, bx * minX + by * maxY, uA, vB);
        this.geometry.setVec4(triangleIndex * 4 + 3, 3, ax * maxX + ay * maxY, bx * maxX + by * maxY, uB, vB);
    }

    /**
     * Writes the same four values into all four vertices of a particle, so per-particle attributes
     * read the same at every corner.
     */
    private void writeVertex(int index, int component, float a, float b, float c, float d) {
        this.geometry.setVec4(index * 4 + 0, component, a, b, c, d);
        this.geometry.setVec4(index * 4 + 1, component, a, b, c, d);
        this.geometry.setVec4(index * 4 + 2, component, a, b, c, d);
        this.geometry.setVec4(index * 4 + 3, component, a, b, c, d);
    }

    /**
     * Linear interpolation over count keys whose times are unsigned bytes in ascending order.
     * Times before the first key or after the last are clamped to the end values. The binary
     * search narrows until times[probe] <= time < times[probe+1]. For example, times {0,10,20}
     * with values {0,1,3} at time 15 finds probe 1 and returns 1 + 5·2/10 = 2.0.
     */
    private static float interpolateKey(int time, byte[] times, int timeOff, float[] values, int valueOff, int count) {
        int rangeStart = times[timeOff] & 255;
        int rangeEnd = times[timeOff + count - 1] & 255;
        if (time <= rangeStart) {
            return values[valueOff];
        } else if (time >= rangeEnd) {
            return values[valueOff + count - 1];
        } else {
            int lo = 0;
            int hi = count - 1;

            int probe;
            for(probe = (lo + hi) / 2; time < (times[timeOff + probe] & 255) || time >= (times[timeOff + probe + 1] & 255); probe = (lo + hi) / 2) {
                if (time < (times[timeOff + probe] & 255)) {
                    hi = probe;
                } else {
                    lo = probe;
                }
            }

            int t0 = times[timeOff + probe] & 255;
            int t1 = times[timeOff + probe + 1] & 255;
            float v0 = values[valueOff + probe];
            return v0 + (float)(time - t0) * (values[valueOff + probe + 1] - v0) / (float)(t1 - t0);
        }
    }

    /**
     * Pops particles from the ring head while the oldest slot's death time has passed; a particle
     * exactly at its death time stays live. Lifetimes differ, so a younger particle that is
     * already dead stays in the live range until every slot ahead of it expires. The head moves
     * here, but the caller must subtract the returned count from liveCount.
     */
    private int retireParticles(float currentTime) {
        int dead = 0;
        int remaining = this.liveCount;
        int pos = (this.bufferBase + this.firstLive) * 4;

        while (remaining > 0 && currentTime > this.particleData[pos + 1]) {
            float px = this.particleData[pos + 2];
            float py = this.particleData[pos + 3];
            // A removed point lying on an edge of the stored box may have defined that edge, so
            // the box must be rebuilt.
            this.boundsDirty |= px == this.boundsMinX || px == this.boundsMaxX || py == this.boundsMinY || py == this.boundsMaxY;
            --remaining;
            ++dead;
            ++this.firstLive;
            pos += 4;
            if (this.firstLive >= this.capacity) {
                this.firstLive = 0;
                pos = this.bufferBase * 4;
            }
        }

        return dead;
    }

    /**
     * Each index in this emitter's slice of commandIndices names a three-short record in
     * commandData. The record holds an info word (low byte key count, high byte target), a time
     * offset and a value offset. Targets 1 to 4 overwrite scale, angle, originX and originY; other
     * targets are ignored.
     */
    private void applyCommands(int time) {
        short[] indexTable = commandIndices;
        short[] commands = commandData;
        byte[] times = keyTimes;
        float[] values = keyValues;
        int commandCount = this.commandWord >> 24;
        int indexPos = this.commandWord & 16777215;

        for(int i = 0; i < commandCount; ++i) {
            int cmdRef = indexTable[indexPos++] & 0xFFFF;
            int base = cmdRef * 3;
            int info = commands[base];
            int timeOff = commands[base + 1] & 0xFFFF;
            int valueOff = commands[base + 2] & 0xFFFF;
            float value = interpolateKey(time, times, timeOff, values, valueOff, info & 255);
            switch (info >> 8) {
                case 1:
                    this.scale = value;
                    break;
                case 2:
                    this.angle = value;
                    break;
                case 3:
                    this.originX = value;
                    break;
                case 4:
                    this.originY = value;
            }
        }

    }

    /**
     * Attaches the shared storage. Slot i of this emitter maps to vertex (bufferBase+i)·4 and to
     * particleData index (bufferBase+i)·4.
     */
    final void setBuffers(int bufferBase, VertexBuffer buffer, GeometryData geometry, float[] particleData) {
        this.bufferBase = bufferBase;
        this.bufferObject = buffer;
        this.geometry = geometry;
        this.particleData = particleData;
    }

    /**
     * Sizes the ring for the worst case: the largest burst for each batch plus the largest
     * per-frame emission over the active frames. maxEmitters is a divisor, so it must be positive.
     * For example, rate 30, burst 5, life 60, maxEmitters 30, no limit, delay 0 and endFrame -1
     * give 2 batches and 61 active frames, so capacity = 10 + 61 = 71.
     */
    final int reserveCapacity(int maxEmitters, int liveEmitters) {
        int maxBurst = this.emitRateBase + this.emitRateSpread;
        int maxBurstSize = this.burstMin + this.burstRange;
        int maxLifetime = this.lifeMin + this.lifeRange;
        int liveCapacity = liveEmitters <= 0 ? Integer.MAX_VALUE : liveEmitters;
        int batches = Math.min((maxLifetime + maxEmitters - 1) / maxEmitters, liveCapacity);
        int activeFrames = Math.min(this.endFrame & Integer.MAX_VALUE, maxEmitters);
        activeFrames = Math.min((activeFrames - Math.min(this.delayFrames, activeFrames)) * batches, maxLifetime) + 1;
        this.capacity = batches * maxBurstSize + (int)Math.ceil((float)(activeFrames * maxBurst) / 30.0F);
        return this.capacity;
    }

    /**
     * An empty emitter issues no draw. Otherwise the uniforms are set and the live slots are drawn
     * with six indices per particle. When the range wraps it is drawn in two parts. With capacity
     * 10, firstLive 8 and 5 live particles, the draws cover slots 8–9 and then slots 0–2.
     */
    public final void render(ParticleState dst) {
        if (this.liveCount != 0) {
            dst.setProgram(this.colorBegin);
            dst.setShape(this.colorMid);
            dst.setType(this.colorEnd);
            dst.setGravity(this.fadeInStart, this.fadeInEnd, this.fadeOutStart, this.fadeOutEnd);
            dst.setSpread(this.time);
            dst.setPosition(this.frameOffset, this.frameScale);
            dst.setSize(this.gravity, this.drag);
            dst.setColorStart(this.colorRedScale, this.colorGreenScale, this.colorBlueScale, this.colorAlphaScale);
            dst.setColorEnd(this.colorRedStart, this.colorGreenStart, this.colorBlueStart, this.colorAlphaStart);
            dst.setAlphaRange(this.colorRedEnd, this.colorGreenEnd, this.colorBlueEnd, this.colorAlphaEnd);
            dst.setRotation(this.tintRed, this.tintGreen, this.tintBlue, this.tintAlpha);
            // Offsets the buffer by this emitter's first vertex, so index offsets in the draws are
            // relative to slot 0 of this ring.
            dst.setVertexBuffer(this.bufferObject, this.bufferBase * 4);
            int count = this.liveCount;
            int firstIndex = this.firstLive;
            if (firstIndex + count <= this.capacity) {
                Gl.drawElements(4, firstIndex * 6, count * 6);
            } else {
                int tail = this.capacity - firstIndex;
                Gl.drawElements(4, firstIndex * 6, tail * 6);
                count -= tail;
                Gl.drawElements(4, 0, count * 6);
            }

        }
    }

    /**
     * New particles sit at the start of the geometry staging area and are copied to ring slot
     * startIndex. If they run past capacity, the rest go to slot 0. With capacity 10, start 8 and
     * count 5, two particles (8 vertices) go to slot 8 and three go from staging vertex 8 to slot
     * 0.
     */
    private void uploadRange(VertexBuffer buffer, int startIndex, int count) {
        int capacity = this.capacity;
        int dstFirst = this.bufferBase + startIndex;
        int dstBase = dstFirst * 4;
        if (startIndex + count <= capacity) {
            buffer.upload(this.geometry, 0, dstBase, count * 4);
        } else {
            int firstCount = capacity - startIndex;
            buffer.upload(this.geometry, 0, dstBase, firstCount * 4);
            buffer.upload(this.geometry, firstCount * 4, this.bufferBase * 4, (count - firstCount) * 4);
        }

    }

    /**
     * Adds the largest burst to one frame's largest rate and rounds up. Burst 5 with rate 30 gives
     * ceil(5 + 1) = 6.
     */
    final int maxLifetimeFrames() {
        float emitSum = (float)(this.emitRateBase + this.emitRateSpread);
        int startLife = this.burstMin + this.burstRange;
        return (int)Math.ceil((float)startLife + emitSum / 30.0F);
    }

    /**
     * Order matters: time advances first, so spawns get the current time as their birth. The burst
     * fires once, on the frame equal to delayFrames, and the rate is added from then until
     * endFrame. Retirement runs before emission, so freed slots are counted. Without emitting, no
     * new amount is added, but a carried amount of 1 or more is still spent.
     */
    protected final boolean step(boolean emitting) {
        this.time += 0.033333335F;
        ++this.frameCounter;
        if (emitting) {
            if (this.frameCounter == this.delayFrames) {
                this.emitAccumulator += (float)this.randomRange(this.burstMin, this.burstRange);
            }

            if (this.frameCounter >= this.delayFrames && this.frameCounter < (this.endFrame & Integer.MAX_VALUE)) {
                this.emitAccumulator += this.emitRate;
            }
        }

        int retired = this.retireParticles(this.time);
        this.liveCount -= retired;
        if (this.emitAccumulator >= 1.0F) {
            // Keyed values change only on frames that emit, and take effect before this frame's
            // particles are built.
            if (this.commandWord != 0) {
                this.applyCommands(this.frameCounter);
            }

            // Saved before updateParticle advances writeIndex, so the upload targets the first new
            // slot.
            int writeOffset = this.writeIndex;
            int toEmit = (int)this.emitAccumulator;
            this.emitAccumulator -= (float)toEmit;
            // The accumulator has already been reduced, so on overflow this frame's whole batch is
            // dropped rather than partly emitted.
            if (this.liveCount + toEmit > this.capacity) {
                return this.liveCount > 0;
            }

            float emitAngle = this.context.angle;
            Matrix transform = this.context.transform;

            for(int i = 0; i < toEmit; ++i) {
                this.updateParticle(i, transform, emitAngle);
            }

            this.liveCount += toEmit;
            this.uploadRange(this.bufferObject, writeOffset, toEmit);
        }

        return this.liveCount > 0;
    }

    /**
     * Rebuilds the box only when dirty, walking the live range in two runs when it wraps. Slots
     * already past their death time are skipped even though they are still in the range. With no
     * unexpired particle the starting extremes remain, so min ends above max before padding is
     * applied.
     */
    protected final void updateBounds(FloatBox dest) {
        if (this.boundsDirty) {
            int liveCount = this.liveCount;
            int tailStart = this.capacity;
            int head = this.firstLive;
            int wrapCount;
            if (head + liveCount > tailStart) {
                wrapCount = liveCount - (tailStart - head);
                liveCount = tailStart - head;
            } else {
                wrapCount = 0;
            }

            float time = this.time;
            float[] particleData = this.particleData;
            int first = (this.bufferBase + head) * 4;
            float minX = 3.4028235E38F;
            float minY = 3.4028235E38F;
            float maxX = -3.4028235E38F;
            float maxY = -3.4028235E38F;

            int index;
            for(index = 0; index < liveCount; ++index) {
                if (!(time > particleData[first + 1])) {
                    float x = particleData[first + 2];
                    float y = particleData[first + 3];
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }

                first += 4;
            }

            first = this.bufferBase * 4;

            for(index = 0; index < wrapCount; ++index) {
                if (!(time > particleData[first + 1])) {
                    float x = particleData[first + 2];
                    float y = particleData[first + 3];
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }

                first += 4;
            }

            this.boundsDirty = false;
            this.boundsMinX = minX - this.boundsPadding;
            this.boundsMinY = minY - this.boundsPadding;
            this.boundsMaxX = maxX + this.boundsPadding;
            this.boundsMaxY = maxY + this.boundsPadding;
        }

        dest.set(this.boundsMinX, this.boundsMinY, this.boundsMaxX, this.boundsMaxY);
    }

    public final boolean isEmpty() {
        return this.liveCount == 0;
    }

    /**
     * Sets the seed before drawing emitRate, so the same seed reproduces the same rate and
     * particles. Starting at time -1/30 and frame -1 makes the final step run frame 0, where a
     * delayFrames of 0 fires the burst.
     */
    public final boolean startWithSeed(long seed) {
        this.randomState = seed;
        this.liveCount = 0;
        this.writeIndex = 0;
        this.firstLive = 0;
        this.boundsDirty = true;
        this.emitAccumulator = 0.0F;
        this.emitRate = this.randomInRange((float)this.emitRateBase, (float)this.emitRateSpread) * (1.0F / 30.0F);
        this.time = -0.033333335F;
        this.frameCounter = -1;
        return this.step(true);
    }

    /**
     * Reads two presence masks, of 15 and then 29 bits. Each bit, lowest first, says whether the
     * next optional field follows in the stream. Some fields are read unconditionally between
     * them, so the reads must keep this exact order. Absent fields keep their current values, and
     * derived values are recomputed at the end.
     */
    public final void deserialize(ByteReader reader) {
        int fields = reader.readBits(15);
        if ((fields & 1) != 0) {
            this.scale = reader.readFloat();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.angle = reader.readFloat();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.originX = reader.readFloat();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.originY = reader.readFloat();
        }

        this.textureIndex = (short)reader.readShort();
        this.columnCount = (byte)reader.readByte();
        this.animLoop = reader.readBool();
        fields >>= 1;
        if ((fields & 1) != 0) {
            this.offsetX = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.offsetY = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.pattern = (byte)reader.readByte();
        }

        // frameCount defaults to columnCount unless its own bit is set.
        this.frameCount = this.columnCount;
        fields >>= 1;
        if ((fields & 1) != 0) {
            this.rowCount = (byte)reader.readByte();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.frameCount = (byte)reader.readByte();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.colorBegin = reader.readInt();
        }

        this.colorMid = this.colorBegin;
        fields >>= 1;
        if ((fields & 1) != 0) {
            this.colorMid = reader.readInt();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.colorEnd = reader.readInt();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.minSize = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.maxSize = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.targetSize = (short)reader.readShort();
        }

        this.layer = (byte)reader.readByte();
        fields = reader.readBits(29);
        if ((fields & 1) != 0) {
            this.directionSpread = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.offsetXSpread = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.offsetYSpread = (short)reader.readShort();
        }

        this.emitRateBase = (short)reader.readShort();
        fields >>= 1;
        if ((fields & 1) != 0) {
            this.emitRateSpread = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.burstMin = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.burstRange = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.delayFrames = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.endFrame = (short)reader.readShort();
        }

        this.lifeMin = (short)reader.readShort();
        fields >>= 1;
        if ((fields & 1) != 0) {
            this.lifeRange = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.sizeCenter = reader.readFloat();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.sizeSpread = reader.readFloat();
        }

        this.speedCenter = reader.readFloat();
        fields >>= 1;
        if ((fields & 1) != 0) {
            this.speedSpread = reader.readFloat();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.rotationCenter = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.rotationSpread = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.offsetCenter = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.offsetSpread = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            // angleMode is stored in the stream as a single byte.
            this.angleMode = (short)reader.readByte();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.angleCenter = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.angleSpread = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.gravity = reader.readFloat();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.drag = reader.readFloat();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.spawnRangeCenter = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.spawnRangeSpread = (short)reader.readShort();
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            this.oneShot = reader.readBool();
        }

        Color4 params = scratchParams;

        fields >>= 1;
        if ((fields & 1) != 0) {
            readVec4(reader, params);
            CurveMath.solveControlPoints(params);
            this.colorRedScale = params.r;
            this.colorGreenScale = params.g;
            this.colorBlueScale = params.b;
            this.colorAlphaScale = params.a;
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            readVec4(reader, params);
            CurveMath.solveControlPoints(params);
            this.colorRedStart = params.r;
            this.colorGreenStart = params.g;
            this.colorBlueStart = params.b;
            this.colorAlphaStart = params.a;
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            readVec4(reader, params);
            CurveMath.solveControlPoints(params);
            this.colorRedEnd = params.r;
            this.colorGreenEnd = params.g;
            this.colorBlueEnd = params.b;
            this.colorAlphaEnd = params.a;
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            readVec4(reader, params);
            CurveMath.solveControlPoints(params);
            this.tintRed = params.r;
            this.tintGreen = params.g;
            this.tintBlue = params.b;
            this.tintAlpha = params.a;
        }

        fields >>= 1;
        if ((fields & 1) != 0) {
            // Appends count indices to the shared table at sharedOffset and packs both into
            // commandWord. For example, 3 commands at offset 100 give (3 << 24) | 100.
            // commandIndices must have room for every emitter's slice.
            int count = reader.readShort();
            int offset = sharedOffset;
            this.commandWord = count << 24 | offset;
            reader.readShorts(commandIndices, offset, count);
            sharedOffset += count;
        }

        // Padding combines the farthest travel, |speed·t·drift + ½·accel·t²| using the average of
        // the first curve as drift, with half the largest particle extent. This keeps the box
        // around particle centers large enough for moving, sized quads.
        float lifeSeconds = (float)(this.lifeMin + this.lifeRange) * 0.033333335F;
        float maxSpeed = this.scale * (this.speedCenter + this.speedSpread);
        float maxAccel = Math.max(this.gravity, this.drag);
        Color4 p = scratchParams;
        p.set(this.colorRedScale, this.colorGreenScale, this.colorBlueScale, this.colorAlphaScale);
        float drift = p.r * 0.25F + p.g * 0.25F + p.b * 0.25F + p.a * 0.25F;
        float engulf = Math.abs(maxSpeed * lifeSeconds * drift + maxAccel * 0.5F * lifeSeconds * lifeSeconds);
        float particleRadius = (this.sizeCenter + this.sizeSpread) * (this.scale * Math.max(Math.max(Math.max(this.colorRedStart, this.colorGreenStart), this.colorBlueStart), this.colorAlphaStart)) * (float)Math.max(sharedData.frameRects[this.textureIndex * 4 + 2], sharedData.frameRects[this.textureIndex * 4 + 3] / this.columnCount) / 2.0F;
        this.boundsPadding = engulf + particleRadius;
        int atlasX = sharedData.frameRects[this.textureIndex * 4 + 0];
        int atlasY = sharedData.frameRects[this.textureIndex * 4 + 1];
        int quadWidth = sharedData.frameRects[this.textureIndex * 4 + 2];
        int quadHeight = sharedData.frameRects[this.textureIndex * 4 + 3];
        int textureId = sharedData.frameIndices[this.textureIndex];
        float texWidth = (float)sharedData.uvs[textureId * 2 + 0];
        float texHeight = (float)sharedData.uvs[textureId * 2 + 1];
        // frameScale is one strip's height in v units, used to shift v per frame. Looping
        // animations start their offset at frameCount-1.
        if (this.frameCount > 1) {
            float frames = (float)(quadHeight / this.columnCount);
            this.frameScale = frames / texHeight;
            this.frameOffset = this.animLoop ? (float)(this.frameCount - 1) : 0.0F;
        }

        // The frame height is split into columnCount strips and rowCount selects one of them. With
        // atlasY 0, height 64, columnCount 4 and rowCount 2, the strip is 16 pixels tall, so v
        // runs from 32 to 48 over texHeight.
        quadHeight /= this.columnCount;
        int top = atlasY + this.rowCount * quadHeight;
        this.uMin = (float)atlasX / texWidth;
        this.vMin = (float)top / texHeight;
        this.uMax = (float)(atlasX + quadWidth) / texWidth;
        this.vMax = (float)(top + quadHeight) / texHeight;
        // Corners are centered on the particle and shifted by offsetX and offsetY. Width 32 with
        // offsetX 4 gives halfW 20, so the quad spans -20 to 12.
        int halfW = quadWidth / 2 + this.offsetX;
        int halfH = quadHeight / 2 + this.offsetY;
        this.quadLeft = (float)(-halfW);
        this.quadBottom = (float)(-halfH);
        this.quadRight = (float)(-halfW + quadWidth);
        this.quadTop = (float)(-halfH + quadHeight);
        if (this.maxSize <= this.minSize) {
            this.colorEnd = this.colorBegin;
        }

        // The top byte of layer-1 is 0xFF when layer is 0 or negative and 0 when layer is 1 to
        // 127. It replaces the top byte of all three packed words while their low 24 bits are
        // kept.
        int alphaBits = this.layer - 1 & -16777216;
        this.colorBegin = this.colorBegin & 16777215 | alphaBits;
        this.colorEnd = this.colorEnd & 16777215 | alphaBits;
        this.colorMid = alphaBits | this.colorMid & 16777215;
        float life = (float)this.lifeMin;
        int fadeEnd = this.lifeMin;
        if (this.targetSize != 0) {
            fadeEnd = Math.max(this.targetSize, this.minSize);
        }

        int clampedSize = SeededMath.clampInt(this.maxSize, this.minSize, fadeEnd);
        // All four ratios use lifeMin in frames. For example, lifeMin 60, minSize 6, fadeEnd 60
        // and a clamped value of 30 give 0.1, 0.5, 60/24 = 2.5 and 60/30 = 2. The conditionals
        // give 0 instead of dividing by a zero or negative gap.
        this.fadeInStart = (float)this.minSize / life;
        this.fadeInEnd = (float)clampedSize / life;
        this.fadeOutStart = clampedSize > this.minSize ? life / (float)(clampedSize - this.minSize) : 0.0F;
        this.fadeOutEnd = clampedSize < fadeEnd ? life / (float)(fadeEnd - clampedSize) : 0.0F;
    }

    /**
     * Copies settings and derived values only. Buffers, ring indices, random state, time,
     * frameCounter, emitRate, context and the bounds box are not copied, so the copy needs
     * setBuffers, a context and startWithSeed before it can step. It shares the original's command
     * slice.
     */
    public final ParticleEmitter copy() {
        ParticleEmitter e = new ParticleEmitter();
        e.zOrder = this.zOrder;
        e.scale = this.scale;
        e.angle = this.angle;
        e.originX = this.originX;
        e.originY = this.originY;
        e.emitRateBase = this.emitRateBase;
        e.emitRateSpread = this.emitRateSpread;
        e.burstMin = this.burstMin;
        e.burstRange = this.burstRange;
        e.delayFrames = this.delayFrames;
        e.endFrame = this.endFrame;
        e.lifeMin = this.lifeMin;
        e.lifeRange = this.lifeRange;
        e.sizeCenter = this.sizeCenter;
        e.sizeSpread = this.sizeSpread;
        e.speedCenter = this.speedCenter;
        e.speedSpread = this.speedSpread;
        e.rotationCenter = this.rotationCenter;
        e.rotationSpread = this.rotationSpread;
        e.offsetCenter = this.offsetCenter;
        e.offsetSpread = this.offsetSpread;
        e.angleMode = this.angleMode;
        e.angleCenter = this.angleCenter;
        e.angleSpread = this.angleSpread;
        e.gravity = this.gravity;
        e.drag = this.drag;
        e.spawnRangeCenter = this.spawnRangeCenter;
        e.spawnRangeSpread = this.spawnRangeSpread;
        e.colorBegin = this.colorBegin;
        e.colorMid = this.colorMid;
        e.colorEnd = this.colorEnd;
        e.minSize = this.minSize;
        e.targetSize = this.targetSize;
        e.maxSize = this.maxSize;
        e.layer = this.layer;
        e.textureIndex = this.textureIndex;
        e.columnCount = this.columnCount;
        e.animLoop = this.animLoop;
        e.offsetX = this.offsetX;
        e.offsetY = this.offsetY;
        e.pattern = this.pattern;
        e.rowCount = this.rowCount;
        e.frameCount = this.frameCount;
        e.oneShot = this.oneShot;
        e.directionSpread = this.directionSpread;
        e.offsetXSpread = this.offsetXSpread;
        e.offsetYSpread = this.offsetYSpread;
        e.commandWord = this.commandWord;
        e.colorRedScale = this.colorRedScale;
        e.colorGreenScale = this.colorGreenScale;
        e.colorBlueScale = this.colorBlueScale;
        e.colorAlphaScale = this.colorAlphaScale;
        e.colorRedStart = this.colorRedStart;
        e.colorGreenStart = this.colorGreenStart;
        e.colorBlueStart = this.colorBlueStart;
        e.colorAlphaStart = this.colorAlphaStart;
        e.colorRedEnd = this.colorRedEnd;
        e.colorGreenEnd = this.colorGreenEnd;
        e.colorBlueEnd = this.colorBlueEnd;
        e.colorAlphaEnd = this.colorAlphaEnd;
        e.tintRed = this.tintRed;
        e.tintGreen = this.tintGreen;
        e.tintBlue = this.tintBlue;
        e.tintAlpha = this.tintAlpha;
        e.boundsPadding = this.boundsPadding;
        e.capacity = this.capacity;
        e.frameOffset = this.frameOffset;
        e.frameScale = this.frameScale;
        e.quadLeft = this.quadLeft;
        e.quadBottom = this.quadBottom;
        e.quadRight = this.quadRight;
        e.quadTop = this.quadTop;
        e.uMin = this.uMin;
        e.vMin = this.vMin;
        e.uMax = this.uMax;
        e.vMax = this.vMax;
        e.fadeInStart = this.fadeInStart;
        e.fadeInEnd = this.fadeInEnd;
        e.fadeOutStart = this.fadeOutStart;
        e.fadeOutEnd = this.fadeOutEnd;
        return e;
    }
}
