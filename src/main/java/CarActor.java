/**
 * Track object whose sprite follows its anchor. Type 16 follows a small state machine in
 * updateState.
 */
public class CarActor extends TrackObject {

    Vec3        entity;
    Car route         = null;
    byte        spriteId;
    boolean     toggleFlag    = false;
    Sprite      motion;

    public CarActor() {
        // Both constructors pass 2 to the superclass. The second one also sets the subtype
        // afterwards.
        super((byte)2);
    }
    
    public CarActor(byte type) {
        super((byte)2);
        this.kind = type;
    }

    // 기준 좌표를 화면 좌표로 바꿔 스프라이트를 그린다
    public void draw(Vec3[] targets) {
        // The targets argument is not used. Only the anchor's x and z are projected.
        motion.paint(RaceGameCanvas.toScreenX(screenPos.x), RaceGameCanvas.toScreenY(screenPos.z));
    }

    public boolean init() {
        boolean result = super.init();
        motion = new Sprite(spriteId);
        motion.visible = true;
        // toggleFlag inverts the mirroring set by the new Sprite.
        if (toggleFlag) {
            if (motion.mirrored == 0) {
                motion.mirrored = 1;
            }
            else {
                motion.mirrored = 0;
            }
        }
        return result;
    }
    
    public void update() {
        super.step();
        switch (kind) {
            case 16: {
                // state[0] is the phase: 0 moves along the track, 1 is attached to a Car, and
                // 3 is finished and removed. state[1] is the speed and state[2] is the
                // countdown.
                switch (state[0]) {
                    case 0: {
                        // The segment is wrapped with modulo segmentCount, so indexes past the end
                        // loop to the start of the track.
                        entity.x = RaceGameCanvas.activeRaceInstance.segmentVerts[super.segment % RaceGameCanvas.segmentCount][2].x;
                        entity.y = RaceGameCanvas.activeRaceInstance.segmentVerts[super.segment % RaceGameCanvas.segmentCount][2].y;
                        entity.z -= RaceGameCanvas.GRAVITY;
                        entity.normalize();
                        position.addScaled(entity, state[1]);
                        // Once z reaches the segment's first point, z is clamped there and the
                        // object looks for a car to attach to.
                        if (position.z <= RaceGameCanvas.activeRaceInstance.segmentVerts[super.segment % RaceGameCanvas.segmentCount][0].z) {
                            position.z = RaceGameCanvas.activeRaceInstance.segmentVerts[super.segment % RaceGameCanvas.segmentCount][0].z;
                            route = RaceGameCanvas.activeRaceInstance.findCar(super.id, position.x, position.y, super.segment, RaceGameCanvas.activeRaceInstance.triggerTable[16][2], false);
                            if (route != null) {
                                state[0] = 1;
                                motion = new Sprite(RaceGameCanvas.activeRaceInstance.bonusTable[16][1]);
                                state[2] = RaceGameCanvas.activeRaceInstance.triggerTable[16][3];
                            }
                            else {
                                state[0] = 3;
                                motion = new Sprite(RaceGameCanvas.activeRaceInstance.bonusTable[16][2]);
                                paused = false;
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        entity.copy(route.heading).negate();
                        // The object is placed 6553 units behind the car along its direction,
                        // which is about 0.1 in 16.16 fixed point, and then lifted by 65536, which
                        // is 1.0.
                        position.copy(route.position).addScaled(entity, 6553);
                        position.z += 65536;
                        // When the countdown drops below zero, the car is set to FINISHED and this
                        // object removes itself.
                        if (--state[2] < 0) {
                            state[0] = 3;
                            route.setState(Car.FINISHED);
                            motion = new Sprite(RaceGameCanvas.activeRaceInstance.bonusTable[16][2]);
                            paused = false;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void reset() {
        super.reset();
        route = null;
        // Hidden instead of released, so the object can be reused. release() drops the references.
        motion.visible = false;
    }

    public final void restore() {
        super.restore();
        motion = null;
        entity = null;
    }
    
    public void setMode(byte signal) {
        
    }

    public void setState(int target) {
        // Hidden sprites are not updated.
        if (!motion.visible) {
            return ;
        }
        int frameIndex = motion.getFrameNumber();
        int idx = RaceGameCanvas.laneBounds.length;
        // Picks the first lane bound greater than target. If none is greater, the index is the
        // number of bounds, which is then clamped to the last sequence.
        for (int i = 0; i < RaceGameCanvas.laneBounds.length; i++) {
            if (target < RaceGameCanvas.laneBounds[i]) {
                idx = i;
                break;
            } 
        }
        
        if (idx >= motion.getSequenceCount()) {
            idx = motion.getSequenceCount() - 1;
        } 
        applyLane(motion, idx, frameIndex);
    }

    protected static void applyLane(Sprite sprite, int laneIndex, int frameIndex) {
        Sprite copy = sprite;
        // The current frame is kept when the sequence changes, but only if it fits the new
        // sequence.
        if (laneIndex != sprite.sequenceIndex) {
            sprite.setAnim(laneIndex);
            if (frameIndex >= 0 && frameIndex < sprite.getFrameCount()) {
                sprite.setFrame(laneIndex, frameIndex);
            }
        } 
        sprite.update();
    }

}
