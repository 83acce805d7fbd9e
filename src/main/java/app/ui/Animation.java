/*
 * Decodes an animation: a list of node records, then segments that split those nodes into
 * consecutive runs, with each node getting a back reference to its segment.
 */
package app.ui;

import game.entity.Entity;
import mojo.ByteReader;

public final class Animation extends Entity
{
	public int revision;
	public Segment[] segments;
	public BaseRecord[] nodes;

	@Override
	public final void read(ByteReader reader)
	{
		revision = reader.readInt();
		int nodeCount = reader.readShort();
		this.nodes = new BaseRecord[nodeCount];
		for (int k = 0; k < nodeCount; k++)
		{
			BaseRecord record = (BaseRecord)reader.readObject();
			this.nodes[k] = record;
		}
		int groupCount = reader.readShort();
		segments = new Segment[groupCount];
		// Running position into nodes. Each segment claims the next length entries, so the lengths
		// must sum to at most nodeCount.
		int nodeIndex = 0;
		for (int n = 0; n < groupCount; n++)
		{
			Segment segment = new Segment();
			segment.index = n;
			segment.owner = this;
			segment.start = nodeIndex;
			segment.length = reader.readShort();
			// Four presence bits, lowest first, for scaleX, scaleY, offsetX and offsetY; an absent
			// value keeps Segment's default of 1, 1, 0 or 0.
			int mask = reader.readBits(4);
			if ((mask & 1) != 0) segment.scaleX = reader.readFloat();
			mask = mask >> 1;
			if ((mask & 1) != 0) segment.scaleY = reader.readFloat();
			mask = mask >> 1;
			if ((mask & 1) != 0) segment.offsetX = reader.readFloat();
			mask = mask >> 1;
			if ((mask & 1) != 0) segment.offsetY = reader.readFloat();
			BaseRecord[] items = this.nodes;
			for (int k = 0; k < segment.length; k++, nodeIndex++)
				items[nodeIndex].segment = segment;
			segments[n] = segment;
		}
	}
}
