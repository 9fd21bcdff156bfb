/**
 * A track entity with 16.16 fixed-point position and scale.
 */
public abstract class TrackObject {
    byte index = -1;
    final Vec3 position = new Vec3();
    final Vec3 velocity = new Vec3();
    final Vec3 acceleration = new Vec3();
    int[] pathNodes;
    byte facing;
    byte state;
    /**
     * Scale 1.0 in 16.16.
     */
    int scaleX = 1 << 16;
    int scaleY = 1 << 16;
    int targetFrame = -1;
    int targetIndex = -1;
    int timer;
    int stepIndex;
    int animFrame;
    boolean moving;
    boolean active;
    boolean paused;

    public TrackObject(byte facing) {
        this.facing = facing;
    }

    public boolean beginAction() {
        paused = true;
        active = true;
        return false;
    }

    public abstract void applyPose(Vec3[] pose);

    public abstract void setDirection(byte direction);

    public abstract void applyStep(int step);

    public abstract void update();

    /**
     * While moving, lowers z by 3.0 per call and clamps it to the base z of sprite stepIndex
     * modulo sizeSelector, stopping there. sizeSelector must be nonzero.
     */
    protected final void decayVelocity() {
        if (moving) {
            position.z -= 196608;  // fixed-point 3.0
            int baseZ = RaceGameCanvas.mainScreen.digitSprites[stepIndex % RaceGameCanvas.sizeSelector][0].z;
            
            if (position.z < baseZ) {
                position.z = baseZ;
                moving = false;
            }
        }
    }

    public void resumeAction() {
        paused = false;
    }

    public void stopAction() {
        active = false;
        paused = false;

        pathNodes = null;
    }
}
