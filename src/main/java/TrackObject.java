/**
 * Base class for objects placed on the track. Subclasses supply draw, setMode, setState and
 * update, while this class holds position, transform and screen vectors, 16.16 scale factors
 * starting at 1.0, a segment index and status flags. init marks the object active and paused,
 * reset unpauses it, and restore deactivates it and drops its state array. step looks up the
 * segment modulo segmentCount, so any index past the last segment wraps around.
 */
public abstract class TrackObject {
    byte id = -1;
    final Vec3 position = new Vec3();
    final Vec3 transform = new Vec3();
    final Vec3 screenPos = new Vec3();
    int[] state;
    byte renderType;
    byte kind;
    int scaleX = 1 << 16;
    int scaleY = 1 << 16;
    int prevSegment = -1;
    int depthOffset = -1;
    int radius;
    int segment;
    int animFrame;
    boolean moving;
    boolean active;
    boolean paused;

    public TrackObject(byte facing) {
        this.renderType = facing;
    }

    public boolean init() {
        paused = true;
        active = true;
        return false;
    }

    public abstract void draw(Vec3[] pose);

    public abstract void setMode(byte direction);

    public abstract void setState(int step);

    public abstract void update();

    /**
     * While moving, lowers z by 3.0 per call and clamps it to the height of the start of its track
     * segment, stopping there.
     */
    protected final void step() {
        if (moving) {
            position.z -= 196608;  // fixed-point 3.0
            int baseZ = RaceGameCanvas.activeRaceInstance.segmentVerts[segment % RaceGameCanvas.segmentCount][0].z;
            
            if (position.z < baseZ) {
                position.z = baseZ;
                moving = false;
            }
        }
    }

    public void reset() {
        paused = false;
    }

    public void restore() {
        active = false;
        paused = false;

        state = null;
    }
}
