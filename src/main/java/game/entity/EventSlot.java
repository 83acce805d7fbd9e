/*
 * Plain holder pairing an event definition with flags and a priority.
 */
package game.entity;

import app.ui.ItemDef;

public final class EventSlot {
    public ItemDef event;

    public boolean active;

    public boolean paused;

    public int priority;
}
