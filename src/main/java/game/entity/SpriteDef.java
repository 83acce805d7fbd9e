/*
 * Sprite definition decoded from a binary record, building its LayerDef array during read. Callers
 * address layers by a 1-based slot: addWeights, checkCondition, drawLayer and sumWeight all index
 * layers[slot - 1]. The weight helpers unpack entries that LayerDef.read packed as weight << 8 |
 * id, either adding every weight into a per-id array or summing those for one id.
 */
package game.entity;

import app.ui.MainScreen;
import mojo.PooledNode;
import mojo.ByteReader;

/**
 * One sprite definition record: holds its layers and the helpers that
 * test and sum their weighted entries.
 */
public final class SpriteDef extends PooledNode {
    public String name;
    public String label;
    public int typeId;
    public int subId;
    public int flags;
    public int extra;
    public LayerDef[] layers;
    /**
     * The union of every layer's usageMask, accumulated in read.
     */
    int combinedMask;

    public final void addWeights(int slot, float[] weights) {
        LayerDef layer = layers[slot - 1];
        int[] p = layer.entries;
        for (int i = 0; i < p.length; i++) {
            int weighted = p[i];
            int id = weighted & 0xff;
            // The arithmetic shift keeps the weight's sign.
            int w = weighted >> 8;
            weights[id] += (float) w;
        }
    }

    /** @return true if {@code mask} matches the layer's required/exclude tests. */
    public final boolean checkCondition(int slot, int mask) {
        LayerDef layer = layers[slot - 1];
        int required = layer.requiredBits;
        int excluded = layer.excludeBits;
        boolean pass = (mask & required) == required;
        // Every required bit must be set, and when exclude bits exist, at least one must also be
        // in mask. For example, with required 0b011 and excluded 0b100, mask 0b111 passes but
        // 0b011 fails.
        return pass & (excluded == 0 || (excluded & mask) != 0);
    }

    public final void drawLayer(int slot, Actor actor, float x, float y) {
        layers[slot - 1].render(actor, x, y);
    }

    @Override
    public final void read(ByteReader in) {
        // Three flag bits, lowest first, gate extra, a label override and a template string.
        int flagBits = in.readBits(3) << 1;
        typeId = in.readByte();
        subId = in.readByte();
        flags = in.readShort();
        int intFlags = flagBits >> 1;
        // extra is built from two shorts. Masking the first keeps its sign from spreading into the
        // high half.
        if ((intFlags & 1) != 0) extra = (in.readShort() & 0xffff) | (in.readShort() << 16);
        name = NLS(in.readLatin1String());
        String labelText = name;
        int extraFlags = intFlags >> 1;
        if ((extraFlags & 1) != 0) labelText = NLS(in.readLatin1String());
        // An empty text leaves label unset. Otherwise it is wrapped in tildes unless
        // nativeFallback is on.
        if (labelText.length() > 0) {
            label = labelText;
            if (!MainScreen.nativeFallback) label = "~ " + labelText + " ~";
        }
        String template = null;
        if (((extraFlags >> 1) & 1) != 0) template = NLS(in.readString());
        int lc = in.readShort();
        layers = new LayerDef[lc];
        for (int i = 0; i < lc; i++) {
            LayerDef layer = new LayerDef();
            layer.owner = this;
            // Each layer receives its owner, type, index and sub before reading, and the template
            // becomes its default text.
            layer.layerIndex = (byte) typeId;
            layer.index = (byte) i;
            layer.sub = (byte) subId;
            layer.read(in, template);
            layers[i] = layer;
            combinedMask |= layer.usageMask;
        }
    }

    /** Sums weights matching {@code key} within the entries of the given layer. */
    public final float sumWeight(int key, int slot) {
        LayerDef layer = layers[slot - 1];
        int[] p = layer.entries;
        float sum = 0;
        for (int i = 0; i < p.length; i++) {
            int weighted = p[i];
            int w = weighted >> 8;
            int id = weighted & 0xff;
            if (id == key) sum += w;
        }
        return sum;
    }
}
