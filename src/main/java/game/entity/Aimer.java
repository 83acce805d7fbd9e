/*
 * Shows two arrow sprites at a unit's position, turns the arrows toward a chosen direction, and
 * writes that direction back to a unit as a heading angle. initAt must run first. It records the
 * origin that aimAt measures from. It also sets delayTicks to Integer.MAX_VALUE, so onFrame does
 * not shrink the arrows until delayTicks is lowered to a real tick. Only arrowLeft is ever
 * rotated, and readAngle reads its stored sine and cosine.
 */
package game.entity;

import app.ui.Ticker;

public final class Aimer extends Entity {
    protected final Ticker arrowLeft = new Ticker();
    protected final Ticker arrowRight = new Ticker();
    private float originX;
    private float originY;
    int delayTicks;

    final void setDirection(float x, float y) {
        float invLength = 1 / (float) Math.sqrt(x * x + y * y);
        arrowLeft.setRotationVector(x * invLength, y * invLength);
    }

    public final void rotateBy(int steps) {
        // Gets the current angle back from the stored sine and cosine, then adds steps × π/8
        // (22.5° per step, so 16 steps make a full turn).
        double d = (float) Math.atan2(arrowLeft.sin, arrowLeft.cos);
        d += steps * Math.PI / 8;
        arrowLeft.setRotation((float) d);
    }


    public final void initAt(Unit unit) {
        originX = unit.posX;
        originY = unit.posY;
        Ticker arrow = arrowLeft;
        arrow.layer = 0;
        arrow.setSheet(808, 0);
        // Both arrows sit 17 units above the origin on the y axis.
        arrowLeft.setPosition(originX, -17 + originY);
        arrowLeft.setScale(1, 1);
        Ticker arrowB = arrowRight;
        arrowB.layer = 0;
        arrowB.setSheet(809, 0);
        arrowRight.setScale(1, 1);
        arrowRight.setPosition(originX, -17 + originY);
        delayTicks = Integer.MAX_VALUE;
        byte facing = unit.facing;
        // The facing value becomes the x part of the rotation vector, so the arrow starts along
        // the x axis on the unit's side.
        arrowLeft.setRotationVector(facing, 0);
    }

    public final void aimAt(int x, int y) {
        setDirection(x - originX, y - originY);
    }

    public final void readAngle(Unit unit) {
        float dirX = arrowLeft.cos;
        unit.heading = (float)Math.atan2(
                arrowLeft.sin, dirX
        );
    }


    @Override
    public final void onFrame() {
        int elapsed;
        // Once delayTicks has passed, the arrows shrink by 0.1 per tick: elapsed 3 gives scale
        // 0.7, and elapsed 10 gives 0, which removes the node.
        elapsed = GameScreen.currentTime - delayTicks;
        if (elapsed > 0) {
            float f = 1 - elapsed * 0.1f;
            if (f <= 0) {
                GameScreen.current.removeNode(this);
                return;
            }
            arrowLeft.setScale(f, f);
            arrowRight.setScale(f, f);
        }
        arrowLeft.advance();
        arrowRight.advance();
    }

    @Override
    public final void onBoundsChanged() {
        GameScreen.addSprite(arrowLeft);
        GameScreen.addSprite(arrowRight);
    }
}
