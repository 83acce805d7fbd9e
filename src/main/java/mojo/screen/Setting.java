/*
 * Plain holder for a keyed setting: its text value, allowed integer range and enabled flag.
 */
package mojo.screen;

public final class Setting {
	public int minValue;
	public int maxValue;
	public String key;
	public String value;
	public boolean enabled;
}
