/**
 * Draws a flat-coloured triangle model, optionally cycling its face palettes, and runs one of two
 * track behaviours picked by kind. Kind 13 slides sideways across its track segment, turning back
 * near the edges, while it picks up a nearby car or object, carries it for a while and drops it.
 * Its phases and timers live in state[], filled by init and read back by restore. Kind 23 closes
 * in on its target in the plane and puts that car into its crash state once within one step.
 * sortRange orders faces by depth so draw can start from the largest.
 */
public final class BattleUnit extends TrackObject {

    /**
     * Game frames per palette frame; 0 keeps defaultFrame. With 3, frameIndex advances whenever
     * frameCounter is a multiple of 3.
     */
    byte     stepFlag = 0;
    int[]    defaultFrame;
    int[][]  frames;
    byte[][] faces;
    /**
     * sortRange keeps each depth beside the face number held in the same slot of faceIndices.
     */
    int[]    faceDepths;
    byte[]   faceIndices;
    int[]    verts;
    int      chunkSize = 65536;
    private byte     frameIndex;
    TrackObject target = null;
    private Vec3 scratch;
    private final Vec3 workA = new Vec3();
    private final Vec3 workB = new Vec3();

    public BattleUnit(byte type) {
        super(type);
    }

    public final void draw(Vec3[] vertices) {
        int  face;
        int[] palette;
        if (this.stepFlag != 0) {
            if (RaceGameCanvas.frameCounter % this.stepFlag == 0) this.frameIndex = (byte)((this.frameIndex + 1) % this.frames.length);
            palette = this.frames[this.frameIndex];
        } else palette = this.defaultFrame;

        // Faces are sorted by depth; draw from the deepest one until the depth limit is reached
        for (face = this.faceIndices.length - 1; face >= 0 && (this.renderType != 0 || this.faceDepths[face] > 0) ; face--) {
            byte first = this.faces[this.faceIndices[face]][0];
            byte second = this.faces[this.faceIndices[face]][1];
            byte third = this.faces[this.faceIndices[face]][2];
            // Colours are looked up by face number, not by sorted slot, so each colour follows its
            // face after sorting.
            RaceGameCanvas.graphics.setColor(palette[this.faceIndices[face]]);
            RaceGameCanvas.graphics.fillTriangle(RaceGameCanvas.toScreenX(vertices[first].x), RaceGameCanvas.toScreenY(vertices[first].z),  RaceGameCanvas.toScreenX(vertices[second].x), RaceGameCanvas.toScreenY(vertices[second].z),RaceGameCanvas.toScreenX(vertices[third].x), RaceGameCanvas.toScreenY(vertices[third].z));
        }
    }

    public final boolean init() {
        boolean initialized = super.init();
        switch(this.kind) {
            case 13:
                // Slots: 0 phase, 1 sideways speed, 2 phase countdown, 3 hold or cooldown timer,
                // 4-6 start position, 7 height over the track, 8 value passed to findCar and
                // findObject, 9 whether the target is a car, 10 sideways direction.
                this.state = new int[11];
                initialized = true;
                this.scratch = new Vec3();
                RaceGameCanvas.activeRaceInstance.objectList.addElement(this);
                this.state[4] = this.position.x;
                this.state[5] = this.position.y;
                this.state[6] = this.position.z;
                // x and y are snapped to the segment's first vertex while z keeps its offset; for
                // example z 120 over a vertex at 100 keeps 20.
                this.state[7] = this.position.z - RaceGameCanvas.activeRaceInstance.segmentVerts[super.segment % RaceGameCanvas.segmentCount][0].z;
                this.position.copy(RaceGameCanvas.activeRaceInstance.segmentVerts[super.segment % RaceGameCanvas.segmentCount][0]);
                this.position.z += this.state[7];
                this.state[10] = ArrayUtil.random(10) % 2;
                this.state[0] = 0;
                this.state[1] = RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][0];
                this.state[2] = RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][1];
                this.state[8] = RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][7];
                break;
            default:
                break;
        }

        return initialized;
    }

    public final void setState(int state) {
    }

    public final void update() {
        super.step();
        switch(this.kind) {
            case 13:
                switch(this.state[0]) {
                    case 0:
                        // Phase 0 may grab targets for triggerTable[kind][1] updates, then phase 1
                        // starts with a new count.
                        if (--this.state[2] >= 0) {
                            this.tryAcquireTarget();
                        } else {
                            this.state[0] = 1;
                            this.state[2] = RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][2];
                        }
                        break;
                    case 1:
                        if (--this.state[2] >= 0) {
                            int segment = super.segment % RaceGameCanvas.segmentCount;
                            Vec3 direction = RaceGameCanvas.activeRaceInstance.segmentVerts[segment][2];
                            Vec3 origin = RaceGameCanvas.activeRaceInstance.segmentVerts[segment][0];
                            // scratch is direction turned a quarter in the xy plane, one way or
                            // the other by state[10].
                            if (this.state[10] != 0) this.scratch.set(-direction.y, direction.x, 0); else this.scratch.set(direction.y, -direction.x, 0);
                            this.position.addScaled(this.scratch, this.state[1]);
                            this.position.addScaled(this.workB.copy(direction).perpendicular(), Image2.percentOf(RaceGameCanvas.playerCar.speed, RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][3]));
                            this.workA.copy(this.position).sub(origin);
                            // Dot product in xy of the offset from the segment origin with
                            // direction, which is the distance along the segment.
                            int along = Image2.mulFixed(this.workA.x , direction.x) - Image2.mulFixed(this.workA.y , -direction.y);
                            // Reverse the sideways direction once the unit drifts too far from the track centre
                            if (Image2.abs(Image2.mulFixed(this.workA.x , -direction.y) + Image2.mulFixed(this.workA.y , direction.x)) >= Image2.percentOf(RaceGameCanvas.edgeLimit, 80)) this.state[10] = ++this.state[10] % 2;

                            // The cross term tested above is the sideways offset, so with
                            // edgeLimit 1000 the unit turns at 800. Here z follows the segment's
                            // slope over the along distance, plus the saved offset.
                            this.position.z = Image2.mulFixed(direction.z, along) + RaceGameCanvas.activeRaceInstance.segmentVerts[segment][0].z + this.state[7];
                            this.tryAcquireTarget();
                        } else {
                            // Any held target is made movable again before phase 2.
                            if (this.target != null) {
                                this.target.moving = true;
                                this.target = null;
                            }

                            this.state[0] = 2;
                        }
                        break;
                    case 2:
                        // Once the segment falls behind segIdxB the unit rises by twice its
                        // sideways speed and parks in phase 3, which no case handles.
                        if (this.segment < RaceGameCanvas.activeRaceInstance.segIdxB) {
                            this.position.z += this.state[1] << 1;
                            this.state[0] = 3;
                            this.reset();
                        }
                }
                break;
            case 23:
                // target is read and cast to Car here, so it must already be a Car.
                int maxStep = RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][3];
                Vec3 delta = this.workA.copy(this.target.position).sub(this.position);
                int distance = Image2.length2(delta.x, delta.y);
                if (distance != 0) {
                    delta.x = Image2.divFixed(delta.x, distance);
                    delta.y = Image2.divFixed(delta.y, distance);
                    delta.z = Image2.divFixed(delta.z, distance);
                }
                // Distance is measured in x and y only. Beyond maxStep the unit steps toward the
                // target and rides triggerTable[kind][2] above the segment; otherwise the car gets
                // a crash sprite, flag 1024, a timer from triggerTable[kind][4] and the crash
                // state, and this unit resets.
                if (distance > maxStep) {
                    this.workA.z = 0;
                    this.position.addScaled(this.workA, maxStep);
                    this.position.z = RaceGameCanvas.activeRaceInstance.segmentVerts[super.segment % RaceGameCanvas.segmentCount][0].z + RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][2];
                } else {
                    ((Car)this.target).crashSprite = new Sprite(RaceGameCanvas.activeRaceInstance.bonusTable[this.kind][0]);
                    ((Car)this.target).crashSprite.setAnim(((Car)this.target).spawnPoint);
                    ((Car)this.target).crashSprite.update();
                    ((Car)this.target).stateFlags |= 1024;
                    ((Car)this.target).crashed = true;
                    ((Car)this.target).crashTimer = RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][4];
                    this.target.setState(Car.CRASH_STATE);
                    this.reset();
                }
        }

    }

    public final void reset() {
        super.reset();
        this.target = null;
    }

    /**
     * scratch is dropped here, so init must run again before a kind 13 unit updates.
     */
    public final void restore() {
        switch(this.kind) {
            case 13:
                this.position.x = this.state[4];
                this.position.y = this.state[5];
                this.position.z = this.state[6];
                break;
            default:
                break;
        }
        super.restore();
        this.scratch = null;
    }

    /**
     * state[3] serves as the hold time while carrying and as the cooldown after a drop; searching
     * starts only once it falls below zero.
     */
    private void tryAcquireTarget() {
        Car car;
        if (--this.state[3] < 0) {
            this.state[3] = 0;
            if (this.target == null) {
                // A car wins unless it has flag 512; state[9] remembers it was a car so the flag
                // is rechecked while carrying.
                if ((car = RaceGameCanvas.activeRaceInstance.findCar(super.id, this.position.x, this.position.y, super.segment, this.state[8], false)) != null && !car.hasFlag(512)) {
                    this.target = car;
                    this.state[9] = 1;
                } else this.state[9] = 0;

                if (this.target == null) this.target = RaceGameCanvas.activeRaceInstance.findObject(this.position, this.state[8]);
                // With a hold of 30 the target is carried on the next 30 calls and let go on the
                // call that brings the counter to 0.
                if (this.target != null) this.state[3] = RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][4];
            }
        } else if (this.target != null) {
            if (this.state[9] != 0 && (car = (Car)this.target).hasFlag(512)) {
                this.target.moving = true;
                this.target = null;
                this.state[3] = RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][6];
            } else {
                // The target follows the unit in x and y and climbs by triggerTable[kind][5] on
                // every call.
                this.target.position.set(this.position.x, this.position.y, this.target.position.z + RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][5]);
                if (this.state[3] == 0) {
                    this.target.moving = true;
                    this.target.setState(Car.EXIT_STATE);
                    if (this.target == RaceGameCanvas.playerCar) this.state[0] = 2;

                    this.target = null;
                    this.state[3] = RaceGameCanvas.activeRaceInstance.triggerTable[this.kind][6];
                }
            }
        }

    }

    /**
     * The mode value is ignored: kind 13 lets go of any target and jumps to phase 2.
     */
    public final void setMode(byte mode) {
        switch(this.kind) {
            case 13:
                if (this.target != null) {
                    this.target.moving = true;
                    this.target = null;
                }

                this.state[0] = 2;
        }

    }

    // Quicksort of the faces by depth, keeping faceIndices in step with faceDepths
    public final void sortRange(int low, int high) {
        // Sorts ascending over low..high inclusive, recursing on the left part and looping on the
        // right. Example: depths 5,2,8,1 with pivot 5 swap 8 and 1 into 5,2,1,8; the pivot then
        // swaps into index 2, giving 1,2,5,8.
        while(high - low > 0) {
            int left = low;
            int right = high;
            int pivot = this.faceDepths[low];

            while(right > left) {
                for(; this.faceDepths[left] <= pivot && left <= high && right > left; ++left) {}

                for(; this.faceDepths[right] > pivot && right >= low && right >= left; --right) {}

                if (right > left) this.swap(left, right);

            }

            this.swap(low, right);
            this.sortRange(low, right - 1);
            low = right + 1;
        }

    }

    private void swap(int first, int second) {
        byte index = this.faceIndices[first];
        this.faceIndices[first] = this.faceIndices[second];
        this.faceIndices[second] = index;
        int depth = this.faceDepths[first];
        this.faceDepths[first] = this.faceDepths[second];
        this.faceDepths[second] = depth;
    }
}
