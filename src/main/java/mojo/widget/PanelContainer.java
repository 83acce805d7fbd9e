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
