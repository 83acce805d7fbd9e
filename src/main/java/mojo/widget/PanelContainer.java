package mojo.widget;

public class PanelContainer extends Container
{
	public boolean paused;
	private int baseY;
	public int pendingY;
	private int mouseY;

	public PanelContainer() {
		setSelectable(true);
		setLayoutParams(LayoutParams.DEFAULT);
	}
	/**
	 * Sets the region drawn behind the children while the panel is neither armed nor paused.
	 */
	public final void setPadding(int region) {
		baseY = region;
	}
	public void paint() {
		// paused takes precedence over armed, which takes precedence over baseY; zero draws no
		// region.
		int y = baseY;
		if(armed) {
			y = pendingY;
		}
		if(paused) {
			y = mouseY;
		}
		if(y != 0) {
			drawRegion(y, posX, posY, width, height);
		}
		super.paint();
	}
}
