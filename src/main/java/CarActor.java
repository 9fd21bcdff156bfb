/**
 * Track object whose sprite follows its anchor. Type 16 follows a small state machine in
 * updateState.
 */
public class CarActor extends TrackObject {

    Vec3        entity;
    private Car route         = null;
    byte        speedLevel;
    boolean     toggleFlag    = false;
    Sprite      motion;

    public CarActor() {
        // Both constructors pass 2 to the superclass. The second one also sets the subtype
        // afterwards.
        super((byte)2);
    }
    
    public CarActor(byte type) {
        super((byte)2);
        this.type = type;
    }

    // 기준 좌표를 화면 좌표로 바꿔 스프라이트를 그린다
    public void moveToTarget(Vec3[] targets) {
        // The targets argument is not used. Only the anchor's x and z are projected.
        motion.paint(World.toScreenX(anchor.x), World.toScreenY(anchor.z));
    }

    public final boolean initMotion() {
        boolean result = super.initMotion();
        motion = new Sprite(speedLevel);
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
    
    public void updateState() {
        super.tick();
        switch (type) {
            case 16: {
                // stateData[0] is the phase: 0 moves along the track, 1 is attached to a Car, and
                // 3 is finished and removed. stateData[1] is the speed and stateData[2] is the
                // countdown.
                switch (stateData[0]) {
                    case 0: {
                        // The segment is wrapped with modulo segmentCount, so indexes past the end
                        // loop to the start of the track.
                        entity.x = World.current.trackPoints[(super.segment % World.segmentCount)][2].x;
                        entity.y = World.current.trackPoints[(super.segment % World.segmentCount)][2].y;
                        entity.z -= World.scrollSpeed;
                        entity.normalize();
                        position.addScaled(entity, stateData[1]);
                        // Once z reaches the segment's first point, z is clamped there and the
                        // object looks for a car to attach to.
                        if (position.z <= World.current.trackPoints[(super.segment % World.segmentCount)][0].z) {
                            position.z = World.current.trackPoints[(super.segment % World.segmentCount)][0].z;
                            route = World.current.findCar(super.id, position.x, position.y, heading, World.current.typeParams[16][2], false);
                            if (route != null) {
                                stateData[0] = 1;
                                motion = new Sprite(World.current.typeSprites[16][1]);
                                stateData[2] = World.current.typeParams[16][3];
                            }
                            else {
                                stateData[0] = 3;
                                motion = new Sprite(World.current.typeSprites[16][2]);
                                World.current.removeObject(this);
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        entity.set(route.direction).negate();
                        // The object is placed 6553 units behind the car along its direction,
                        // which is about 0.1 in 16.16 fixed point, and then lifted by 65536, which
                        // is 1.0.
                        position.set(route.position).addScaled(entity, 6553);
                        position.z += 65536;
                        // When the countdown drops below zero, the car is set to FINISHED and this
                        // object removes itself.
                        if (--stateData[2] < 0) {
                            stateData[0] = 3;
                            route.setState(Car.FINISHED);
                            motion = new Sprite(World.current.typeSprites[16][2]);
                            World.current.removeObject(this);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void resetMotion() {
        super.resetMotion();
        route = null;
        // Hidden instead of released, so the object can be reused. release() drops the references.
        motion.visible = false;
    }

    public final void release() {
        super.release();
        motion = null;
        entity = null;
    }
    
    public void onSignal(byte signal) {
        
    }

    public void steerToward(int target) {
        // Hidden sprites are not updated.
        if (!motion.visible) {
            return ;
        }
        int frameIndex = motion.getFrameNumber();
        int idx = World.laneBounds.length;
        // Picks the first lane bound greater than target. If none is greater, the index is the
        // number of bounds, which is then clamped to the last sequence.
        for (int i = 0; i < World.laneBounds.length; i++) {
            if (target < World.laneBounds[i]) {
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
            sprite.setSequence(laneIndex);
            if (frameIndex >= 0 && frameIndex < sprite.getFrameCount()) {
                sprite.setFrame(laneIndex, frameIndex);
            }
        } 
        sprite.update();
    }

}
