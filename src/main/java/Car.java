/**
 * A racing car: a CarActor whose sprite is drawn by the race, plus its motion state. Speeds are
 * 16.16 units per frame; heading is the direction of travel (x, y unit, z vertical speed) and
 * facing the direction with the road's slope, which the camera follows.
 */
public final class Car extends CarActor {

    static final int EVENT_BUMP = 1;
    static final int FINISHED = 1;
    static final int CRASH_STATE = 2;
    static final int EXIT_STATE = 3;

    static int charCount;
    static int levelCount;
    static int[] speedCurve;
    static int[] maxSpeed;
    static int rampLimit;
    static int steerRange;
    static int[][] steerTable;
    static int[][] steerTableAlt;
    static int[][] brakeTable;
    static int skidThreshold;

    int speed;
    int acceleration;
    int targetSpeed;
    int steerAngle;
    boolean steerLatched;
    int lateralSpeed;
    int alongOffset;
    int speedLevel;
    final Vec3 heading = new Vec3();
    final Vec3 facing = new Vec3();
    int nextSegment;
    int lookAhead;
    int slip;
    int prevSlip;
    int boostTime;
    int ruleTime;
    int stateFlags;
    boolean respawnable;
    int nextCheckpoint = -1;
    int finishedIndex;
    int rankKey = -1;
    int forwardDot;
    boolean aligned;
    int pickupType;
    int place;
    boolean boostActive;
    int nitroCharge;
    int nitroGauge;
    int skidTimer;
    Sprite crashSprite;
    int spawnPoint;
    boolean crashed;
    int crashTimer;
    int bumpTimer;

    public Car(byte kind) {
        super(kind);
    }

    boolean hasFlag(int mask) {
        return (stateFlags & mask) != 0;
    }

    /** A bump against a wall, an obstacle or a hazard: the car loses half its speed for a while. */
    void onEvent(int event) {
        if (event == EVENT_BUMP) {
            // Halved at once; bit 1 of stateFlags and bumpTimer of 10 frames mark the bump.
            speed >>= 1;
            stateFlags |= 1;
            bumpTimer = 10;
        }
    }

    /** One frame of nitro: 2% of the gauge; each started third of it counts as a charge. */
    void decrementNitro() {
        // The gauge is 16.16 with 100 << 16 as full, so 2 << 16 is 2 %, floored at 0.
        nitroGauge = Math.max(0, nitroGauge - (2 << 16));
        // Ceiling division by a third: a gauge of 50 gives 2 charges and 0 gives 0.
        nitroCharge = (nitroGauge + (100 << 16) / 3 - 1) / ((100 << 16) / 3);
    }
}
