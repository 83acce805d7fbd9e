/*
 * Abstract step a sequence runs; reset does nothing unless overridden.
 */
package game.entity;

public abstract class Action extends Entity {
	protected boolean enabled;

	protected short index;

	protected short chance;

	public abstract void execute(ActionSequence sequence);

	public void reset() {}
}
