package mojo.store;

/**
 * An achievement of the data: its table id, the games service's id for it, its label and the
 * value that completes it; percent and steps are the progress known to the service.
 */
public final class Achievement {
	public byte id;
	public String serviceId;
	public String label;
	public int value;
	public int percent;
	public int steps;
}
