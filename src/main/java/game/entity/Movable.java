package game.entity;

public abstract class Movable extends Entity {
    public Actor target;
    public Actor owner;

    public float x;
    public float y;
    protected int playerId;
    protected float speedScale;

    public float deltaX, deltaY;
    protected float gravity;
    // direction vx, vy, vz
    protected float velX, velY, velZ;

    protected int lifeTicks;

    /**
     * Integer.MAX_VALUE stands for no time limit.
     */
    public int durationTicks = Integer.MAX_VALUE;
    // sets the travel speed
    public final void setSpeedScale(float d) {
        speedScale = d;
    }

    // sets the start position
    public final void setPosition(float e, float h) {
        this.x = e;
        this.y = h;
    }

    // sets the direction including a vertical component
    public final void setVelocity(float vx, float vy, float vz) {
        velX = vx;
        velY = vy;
        velZ = vz;
    }

    // sets a flat direction without vertical component
    public final void setHorizontalVelocity(float vx, float vy) {
        velX = vx;
        velY = vy;
        velZ = 0;
    }

    /**
     * Only ownership, speed, gravity and timing are cleared; position and velocity keep their old
     * values until set again.
     */
    public final void reset() {
        target = null;
        owner = null;
        playerId = 0;
        speedScale = 0;
        gravity = 0;
        durationTicks = Integer.MAX_VALUE;
        lifeTicks = 0;
    }

    public final void setDefaultGravity() {
        // 0.4 per tick squared, used for arc height.
        gravity = 0.8f / 2;
    }
}
