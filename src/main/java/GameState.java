/**
 * The race screen. Its statics hold the game-wide tables read from /l and the progress defaults.
 */
public final class GameState extends RaceGameCanvas {

    /** The player's finishing place, 1-based. */
    static int racePosition;
    /** Segments drawn ahead of the player. */
    static final int VIS = 16;
    /** The race starts at segment number segmentCount, so numbers stay positive behind the line. */
    private int startSegment;
    private int finishSegment;
    private int lapStart;
    private boolean results;
    private int[] segmentLengths;
    private int laps;
    private int topSpeedFrames;
    private int playerTop;
    private final Vec3 side = new Vec3();
    private static int[][] triggers;
    private static byte[] items;
    private static byte[] carSprites;
    private static byte[] goalMinimums;
    private static int[][] steering;
    private static int[][] counterSteering;
    private static byte[][] defaultCharStats;
    private static int[][] defaultMapData;

    /**
     * The global block of /l: characters (default stats and owned flag, stat limits), the rating
     * base, default map records, the sizes of the flag tables, par times, the menu sprite ids and
     * the per-map targets, sky data and tip tables.
     */
    static void loadData(DataInput in) {
        // Each character entry is 4 default stat bytes (speed, acceleration, handling, owned flag
        // at index 3) followed by 3 limit bytes.
        Car.charCount = in.readByte();
        defaultCharStats = new byte[Car.charCount][4];
        charStatLimits = new byte[Car.charCount][3];
        for (int c = 0; c < Car.charCount; c++) {
            in.readFully(defaultCharStats[c]);
            in.readFully(charStatLimits[c]);
        }
        ratingBase = in.readByte();
        // mapCount must already be set. Each map record holds 5 ints, which finishRace uses as
        // unlocked, best lap, best place, most coins and goal met.
        defaultMapData = new int[mapCount][5];
        for (int m = 0; m < mapCount; m++) {
            for (int j = 0; j < 5; j++) {
                defaultMapData[m][j] = in.readInt();
            }
        }
        // finishRace sets achievements 0 to 9, so this table needs at least 10 entries.
        // rewardFlags needs 3 entries per map.
        achievements = new boolean[in.readByte()];
        progressFlags = new boolean[in.readByte()];
        rewardFlags = new boolean[in.readByte()];
        hintFlags = new boolean[in.readByte()];
        parTimes = ArrayUtil.readIntArray(in);
        RacerScreens.menuSpriteId = in.readByte();
        RacerScreens.iconSpriteId = in.readByte();
        RacerScreens.mapSpriteId = in.readByte();
        RacerScreens.charSpriteId = in.readByte();
        RacerScreens.cursorSpriteId = in.readByte();
        RacerScreens.loadingSpriteId = in.readByte();
        RacerScreens.ratingSpriteIds = ArrayUtil.readByteArray(in);
        RacerScreens.mapTargets = ArrayUtil.readByteArray(in);
        RacerScreens.auxData = ArrayUtil.readByteArray(in);
        AreaData.tipTables = ArrayUtil.readByteArray(in);
        Car.levelCount = in.readByte();
        Car.speedCurve = ArrayUtil.readIntArray(in);
        Car.maxSpeed = ArrayUtil.readIntArray(in);
        Car.rampLimit = in.readByte();
        Car.steerRange = in.readByte();
        steering = readRows(in);
        counterSteering = readRows(in);
        Car.brakeTable = readRows(in);
        Car.skidThreshold = in.readByte();
        // The same int seeds both horizonY and targetSpeed.
        horizonY = targetSpeed = in.readInt();
        cameraYaw = in.readInt();
        cameraZ = in.readInt();
        baseHeight = in.readInt();
        triggers = readRows(in);
        items = ArrayUtil.readByteArray(in);
        carSprites = ArrayUtil.readByteArray(in);
        goalMinimums = ArrayUtil.readByteArray(in);
        soundIdA = in.readByte();
        soundIdB = in.readByte();
        // Both names refer to one array, so a write through either is seen by the other.
        speedTable = wobbleTable = new short[]{0};
        // This must come last, because the defaults it installs come from the tables read above.
        save();
    }

    /**
     * The row count is a short, and each row is an int array read by ArrayUtil.readIntArray.
     */
    private static int[][] readRows(DataInput in) {
        int[][] rows = new int[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ArrayUtil.readIntArray(in);
        }
        return rows;
    }

    /** Sets the default progress: the maps and characters of /l, no flags, par times as best times. */
    static void save() {
        resetProgress();
        resetRecords();
    }

    static void resetProgress() {
        mapData = new int[mapCount][];
        for (int m = 0; m < mapCount; m++) {
            // finishRace writes into the mapData rows, and defaultMapData is the source
            // resetProgress rebuilds them from.
            mapData[m] = (int[]) ArrayUtil.copy(defaultMapData[m]);
        }
        charStats = new byte[Car.charCount][];
        for (int c = 0; c < Car.charCount; c++) {
            charStats[c] = (byte[]) ArrayUtil.copy(defaultCharStats[c]);
        }
        // The arrays are cleared in place, so the sizes read from /l are kept.
        clear(achievements);
        clear(progressFlags);
        clear(rewardFlags);
        clear(hintFlags);
    }

    static void resetRecords() {
        // Best times start at par, and finishRace only lowers them, so a stored best never exceeds
        // par.
        bestTimes = (int[]) ArrayUtil.copy(parTimes);
        extraUnlocked = false;
    }

    private static void clear(boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
    }

    /** Ends the race with the given exit code. */
    static void quit(int code) {
        exitCode = code;
    }

    static byte getCharPalette() {
        return 0;
    }

    static byte getMapPalette() {
        return 0;
    }

    /** Loads the selected map's track and places the cars; runs while the loading screen shows. */
    public void prepare() {
        super.prepare();
        activeRaceInstance = this;
        graphics = Main.getGraphics2();
        screenWidth = GameMain.screenWidth;
        screenHeight = GameMain.screenHeight;
        originX = screenWidth >> 1;
        horizonBase = screenHeight >> 1;
        // This is the half width in 16.16 fixed point. For example, a 240 pixel screen gives
        // originX 120 and scaleShift 7864320.
        scaleShift = originX << 16;
        goalType = selectedMap;
        minCondition = goalMinimums[selectedMap];
        triggerTable = triggers;
        messageTable = items;
        pendingSoundId = -1;
        raceTime = frameCounter = 0;
        firstReward = secondReward = thirdReward = boostActive = false;
        RacerScreens.clearMessages();
        if (!quickRace) {
            lastMap = selectedMap;
        }
        skidPattern = smokePattern = new int[]{0};
        cooldownTimers = new byte[2];
        lapIcon = RacerScreens.loadImage(8);
        positionIcon = RacerScreens.loadImage(9);
        speedIcon = RacerScreens.loadImage(10);
        titleIcon = RacerScreens.loadImage(11);
        gaugeLeft = RacerScreens.loadImage(12);
        gaugeRight = RacerScreens.loadImage(13);
        gaugeFill = RacerScreens.loadImage(14);
        gaugeWidth = gaugeLeft.image.getWidth();
        gaugeHeight = gaugeLeft.image.getHeight();
        iconSpacing = lapIcon.image.getWidth() / 12;
        // The track must load before the cars are placed, because startSegment, segmentVerts and
        // trackHalfWidth come from it.
        loadTrack(Main.openDataResource(ResourcePaths.paths[0] + selectedMap));
        // This is paired with acquireSprites(carSprites, false) in release.
        acquireSprites(carSprites, true);
        Sprite.refreshImages();
        byte[] stats = charStats[selectedChar];
        cars = new Car[4];
        for (int i = 0; i < cars.length; i++) {
            Car car = cars[i] = new Car((byte) (i == 0 ? 1 : 0));
            car.id = (byte) i;
            // Sprites rotate from the selected character. With 3 characters and character 2
            // selected, the cars get characters 2, 0, 1 and 2.
            car.spriteId = carSprites[(selectedChar + i) % Car.charCount];
            car.radius = halfWidthOf(6);
            car.init();
            // (i + 1) / 2 puts car 0 on the start segment, cars 1 and 2 one segment ahead, and car
            // 3 two segments ahead.
            resetCarAt(car, startSegment + (i + 1) / 2, 0, 0);
            // the player in the middle, the rivals in the side lanes
            car.slip = i == 0 ? 0 : (i % 2 == 0 ? -2 : 2) * halfWidthOf(5);
            Vec3 along = segmentVerts[car.segment % segmentCount][2];
            // (along.y, -along.x) is the segment direction turned a quarter turn in the ground
            // plane, so slip moves the car across the road. Cars 1 and 3 take +2/5 of the half
            // width, and car 2 takes -2/5.
            car.position.addScaled(side.set(along.y, -along.x, 0), car.slip);
            // levelCount must be at least 2.
            int reference = Car.speedCurve[Car.levelCount - 2];
            if (i == 0) {
                // the character's speed, acceleration and handling
                car.targetSpeed = playerTop = Math.min(Car.maxSpeed[Car.levelCount - 1], Image2.percentOf(reference, 100 + 10 * stats[0]));
                car.acceleration = Image2.percentOf(reference, 2 + stats[1]);
                car.respawnable = true;
                car.nitroCharge = 3;
                // This is 100 in 16.16 fixed point.
                car.nitroGauge = 100 << 16;
            } else {
                // rivals by the chosen mode: easy, normal, hard
                car.targetSpeed = Image2.percentOf(reference, 105 + 15 * selectedMode - 5 * i);
                car.acceleration = Image2.percentOf(reference, 3);
                car.lookAhead = 2;
            }
        }
        playerCar = leadCar = cars[0];
        // the character's handling scales the player's steering
        Car.steerTable = scaled(steering, 80 + 10 * stats[2]);
        Car.steerTableAlt = scaled(counterSteering, 80 + 10 * stats[2]);
        for (int k = 0; k < 3; k++) {
            TrackObject[] objects = trackObjects[k];
            // Only groups 0 and 2 may be null. Group 1 is sized below and used every frame.
            for (int i = 0; objects != null && i < objects.length; i++) {
                objects[i].init();
            }
        }
        // This holds every car and every group-1 object, the same bound project loops over.
        overlayObjects = new Object[cars.length + trackObjects[1].length];
        scratchVecs = new Vec3[Math.max(2, maxVertexCount)];
        for (int i = 0; i < scratchVecs.length; i++) {
            scratchVecs[i] = new Vec3();
        }
        setCameraTarget(playerCar);
        // Each count lasts 14 frames. onUpdate shows 3 for 42 to 29, 2 for 28 to 15, and 1 for 14
        // to 1.
        countdownValue = 3 * 14;
        tireWear = (byte) laps;
        // For example, with 40 segments and 3 laps the race starts at segment 40 and finishes at
        // segment 160.
        finishSegment = startSegment + laps * segmentCount;
        lapStart = 0;
        lapTotal = 0;
        // This projects once, so frames drawn during the countdown have positions.
        project();
    }

    private static int[][] scaled(int[][] table, int percent) {
        int[][] rows = new int[table.length][];
        for (int i = 0; i < table.length; i++) {
            rows[i] = new int[table[i].length];
            for (int j = 0; j < rows[i].length; j++) {
                // The multiply comes before the divide, and the result truncates: 25 at 90% gives
                // 22. New rows are built, so the base tables are unchanged.
                rows[i][j] = table[i][j] * percent / 100;
            }
        }
        return rows;
    }

    /** The road's half width divided by n. */
    private int halfWidthOf(int n) {
        return trackHalfWidth / n;
    }

    /**
     * A track file: the segment start points of a closed loop, the road half width, the road, sky
     * and ground colours, the side colours by distance, the lap count, then the object models and
     * the track objects (model, x, y, z, kind, scale, colour row).
     */
    private void loadTrack(DataInput in) {
        segmentCount = in.readShort();
        // Each segment has 4 vectors: [0] the world start point, [1] its camera-space projection,
        // [2] the direction to the next start, and [3] the screen centre, half width and height
        // set by scale.
        segmentVerts = new Vec3[segmentCount][4];
        segmentScales = new int[segmentCount];
        segmentLengths = new int[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            for (int j = 0; j < 4; j++) {
                segmentVerts[i][j] = new Vec3();
            }
            segmentVerts[i][0].set(in.readInt(), in.readInt(), in.readInt());
        }
        for (int i = 0; i < segmentCount; i++) {
            // The last segment runs to the first, which closes the loop.
            Vec3 from = segmentVerts[i][0], to = segmentVerts[(i + 1) % segmentCount][0];
            int length = segmentLengths[i] = Image2.length2(to.x - from.x, to.y - from.y);
            // The direction is divided by the horizontal length only. Its x and y form a unit
            // vector in the ground plane, and z is the rise per unit run that moveCar uses.
            // Consecutive starts must differ in x or y, because the length is a divisor.
            segmentVerts[i][2].set(Image2.divFixed(to.x - from.x, length), Image2.divFixed(to.y - from.y, length), Image2.divFixed(to.z - from.z, length));
        }
        int halfWidth = in.readInt();
        trackHalfWidth = halfWidth;
        edgeLimit = Image2.percentOf(halfWidth, 90);
        drawStepX = halfWidth >> 1;
        roadColor = in.readInt();
        skyColor = in.readInt();
        groundColor = in.readInt();
        sectorIndexes = ArrayUtil.readIntArray(in);
        laps = in.readByte();
        FrameData[] models = new FrameData[in.readShort()];
        for (int i = 0; i < models.length; i++) {
            // Arguments evaluate left to right, so the kind byte is read before readObjectModel
            // reads the model data.
            readObjectModel(in, models[i] = new FrameData(), in.readByte());
        }
        // Each object row has 7 ints: model, x, y, z, kind, scale and colour row.
        int[][] rows = new int[in.readShort()][7];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < 7; j++) {
                rows[i][j] = in.readInt();
            }
        }
        in.close();
        startSegment = segmentCount;
        trackObjects = new TrackObject[3][];
        loadTrackObjects(rows, models);
        for (int i = 0; i < rows.length; i++) {
            // This expects group 1 to hold at least one object per row, in row order.
            trackObjects[1][i].segment = nearestSegment(trackObjects[1][i].position);
        }
    }

    private int nearestSegment(Vec3 p) {
        int best = 0;
        // Only x and y are compared. A tie keeps the lower index, and a one-segment track gives 0.
        for (int i = 1; i < segmentCount; i++) {
            Vec3 a = segmentVerts[i][0], b = segmentVerts[best][0];
            if (Image2.length2(p.x - a.x, p.y - a.y) < Image2.length2(p.x - b.x, p.y - b.y)) {
                best = i;
            }
        }
        return best;
    }

    public void release() {
        acquireSprites(carSprites, false);
        activeRaceInstance = null;
    }

    /** On the results screen the confirm keys end the race; otherwise the keys drive. */
    public void handleKeyDown(int key) {
        // While results show, every other key is ignored.
        if (results && (key == 14 || key == 16 || key == 6)) {
            exitCode = 1;
        } else if (!results) {
            super.handleKeyDown(key);
        }
    }

    public void updateGame() {
        frameCounter++;
        // Frames are still counted here, but nothing moves.
        if (results) {
            return;
        }
        boolean running = countdownValue == 0;
        if (!running) {
            // The post-decrement tests the old value, so the sound plays at 42, 28 and 14, three
            // times in all.
            if (countdownValue-- % 14 == 0) {
                pendingSoundId = soundIdA;
            }
        } else {
            raceTime++;
            updateSteering(playerCar);
            if (playerCar.speedLevel == Car.levelCount - 1) {
                topSpeedFrames++;
            }
        }
        for (int i = 0; i < cars.length; i++) {
            Car car = cars[i];
            if (running) {
                // Rivals pick their own target, while the player is steered by updateSteering.
                if (car != playerCar) {
                    updateCarTarget(car);
                }
                moveCar(car);
            }
            // This runs during the countdown as well, while nothing moves.
            updateCarPosition(car);
        }
        for (int i = 0; i < cars.length; i++) {
            TrackObject[] objects = trackObjects[1];
            for (int j = 0; j < objects.length; j++) {
                if (objects[j].paused) {
                    checkPickup(cars[i], objects[j]);
                }
            }
            // Starting at j = i + 1 checks each pair of cars once.
            for (int j = i + 1; j < cars.length; j++) {
                if (isClose(cars[i], cars[j])) {
                    applySkidFlags(cars[i], cars[j]);
                }
            }
        }
        rankCars();
        project();
        // This is checked after rankCars, so the place recorded in finishRace is this frame's
        // place.
        if (playerCar.segment >= finishSegment) {
            finishRace();
        }
    }

    /**
     * Moves a car along its heading by its speed (and up or down while airborne), advances its
     * segment and runs its timers: skid, bump, speed pad, nitro boost.
     */
    private void moveCar(Car car) {
        Vec3 dir = car.heading;
        if (car == playerCar && car.boostActive && car.nitroGauge > 0) {
            // nitro: beyond the character's speed, up to the top level's
            car.speed = Math.min(car.speed + 2 * car.acceleration, Car.maxSpeed[Car.levelCount - 1]);
        }
        car.position.x += Image2.mulFixed(dir.x, car.speed);
        car.position.y += Image2.mulFixed(dir.y, car.speed);
        car.prevSegment = car.segment;
        int roadZ = 0;
        // The walk is capped at segmentCount steps. The car.segment > 1 guard stops stepping back
        // at segment 1.
        for (int i = 0; i < segmentCount; i++) {
            int idx = car.segment % segmentCount;
            Vec3 start = segmentVerts[idx][0], along = segmentVerts[idx][2];
            // d is the car's distance along the segment, the dot product of its offset from the
            // start with the segment direction.
            int d = Image2.mulFixed(car.position.x - start.x, along.x) + Image2.mulFixed(car.position.y - start.y, along.y);
            roadZ = start.z + Image2.mulFixed(along.z, d);
            if (d >= segmentLengths[idx]) {
                car.segment++;
            } else if (d < 0 && car.segment > 1) {
                car.segment--;
            } else {
                break;
            }
        }
        // over a crest, or off a ramp, the car flies and falls until updateCarPosition lands it
        if (!car.hasFlag(0x100) && car.position.z > roadZ + GRAVITY) {
            car.stateFlags |= 0x100;
            // Falling starts from zero vertical speed. Position moves first, then vertical speed
            // drops by GRAVITY each frame.
            dir.z = 0;
        }
        if (car.hasFlag(0x100)) {
            car.position.z += dir.z;
            dir.z -= GRAVITY;
        }
        car.nextSegment = car.segment + 1;
        car.speedLevel = 0;
        // The level is the first curve entry at or above speed, capped at levelCount - 1. With
        // curve {10, 20} and levelCount 3, speed 15 gives 1 and speed 25 gives 2.
        while (car.speedLevel < Car.levelCount - 1 && car.speed > Car.speedCurve[car.speedLevel]) {
            car.speedLevel++;
        }
        // A timer at 0 means off. Reaching 0 clears its flag: skid clears 2, bump clears 1,
        // ruleTime clears 0x10, boost clears 0x2000.
        if (car.skidTimer > 0 && --car.skidTimer == 0) {
            car.stateFlags &= ~2;
        }
        if (car.bumpTimer > 0 && --car.bumpTimer == 0) {
            car.stateFlags &= ~1;
        }
        if (car.ruleTime > 0 && --car.ruleTime == 0) {
            car.stateFlags &= ~0x10;
            if (car == playerCar) {
                car.targetSpeed = playerTop;
            }
        }
        if (car.boostTime > 0 && --car.boostTime == 0) {
            car.stateFlags &= ~0x2000;
            car.slip = car.prevSlip;
        }
        car.facing.copy(dir);
        // The facing keeps the heading's x and y but takes the road slope as z.
        car.facing.z = segmentVerts[car.segment % segmentCount][2].z;
        car.facing.normalize();
    }

    /** Places: the cars ordered by segment, then by the distance along it; place is 0-based. */
    private void rankCars() {
        for (int i = 0; i < cars.length; i++) {
            int place = 0;
            for (int j = 0; j < cars.length; j++) {
                // Ties go to the lower index, so the places are always distinct, 0 to cars.length
                // - 1.
                if (j != i && (cars[j].segment > cars[i].segment || cars[j].segment == cars[i].segment && (cars[j].alongOffset > cars[i].alongOffset || cars[j].alongOffset == cars[i].alongOffset && j < i))) {
                    place++;
                }
            }
            cars[i].place = place;
            if (place == 0) {
                leadCar = cars[i];
            }
        }
        // For example, with 40 segments, starting at 40, segment 95 gives lap 1.
        int lap = Math.min((playerCar.segment - startSegment) / segmentCount, laps);
        if (lap > lapDisplay) {
            int time = raceTime - lapStart;
            // lapTotal holds the fastest lap in frames, and 0 means none yet. The last lap counts
            // too, because lap reaches laps while lapDisplay is capped at laps - 1.
            if (lapTotal == 0 || time < lapTotal) {
                lapTotal = time;
            }
            lapStart = raceTime;
        }
        lapDisplay = Math.min(lap, laps - 1);
    }

    /**
     * Projects the track ahead of the camera and the cars and objects on it, nearest first in the
     * overlay list that drawSegments paints from its end.
     */
    private void project() {
        updateCamera(playerCar.position, playerCar.facing);
        int from = playerCar.segment - 2;
        segIdxB = -1;
        for (int s = from; s <= playerCar.segment + VIS; s++) {
            Vec3[] v = segmentVerts[s % segmentCount];
            projectPoint(v[0], v[1]);
            // v[1].y is depth. Points at or nearer than horizonY are skipped until the first
            // visible one, and after that the first such point ends the walk.
            if (v[1].y <= horizonY) {
                if (segIdxB >= 0) {
                    break;
                }
                continue;
            }
            if (segIdxB < 0) {
                segIdxB = s;
                Vec3 near = segmentVerts[(s - 1) % segmentCount][1];
                // This is 1.125 times horizonY, for example 288 for a horizonY of 256.
                int clip = horizonY + (horizonY >> 3);
                // s > from ensures the previous segment was projected this frame.
                if (s > from && v[1].y > clip) {
                    // the segment that reaches behind the camera, cut where it crosses near the
                    // focal plane, so the road runs to the bottom of the screen
                    int t = Image2.divFixed(clip - near.y, v[1].y - near.y);
                    near.set(near.x + Image2.mulFixed(v[1].x - near.x, t), clip, near.z + Image2.mulFixed(v[1].z - near.z, t));
                    scale(s - 1);
                    segIdxB = s - 1;
                }
            }
            currentSegment = s;
            scale(s);
        }
        // This keeps at least one segment beyond segIdxB for drawing.
        if (currentSegment <= segIdxB) {
            currentSegment = segIdxB + 1;
        }
        int farthest = segmentVerts[currentSegment % segmentCount][1].y;
        overlayCount = 0;
        for (int i = 0; i < cars.length + trackObjects[1].length; i++) {
            TrackObject obj = i < cars.length ? cars[i] : trackObjects[1][i - cars.length];
            if (i >= cars.length && !obj.paused) {
                continue;
            }
            projectPoint(obj.position, obj.transform);
            // Objects beyond the farthest drawn segment are culled. Cars in front of the camera
            // are always kept.
            if (obj.transform.y > horizonY && (obj.transform.y <= farthest || i < cars.length)) {
                int at = overlayCount++;
                // This is an insertion sort by ascending depth. Equal depths keep their loop
                // order.
                while (at > 0 && ((TrackObject) overlayObjects[at - 1]).transform.y > obj.transform.y) {
                    overlayObjects[at] = overlayObjects[at - 1];
                    at--;
                }
                overlayObjects[at] = obj;
            }
            if (i < cars.length) {
                // Direction and state are updated for every car, even one left off the overlay.
                computeCarDir(cars[i]);
                cars[i].setState(cars[i].forwardDot);
            }
        }
    }

    /** The screen-plane road centre and half width of a projected segment start. */
    private void scale(int s) {
        Vec3[] v = segmentVerts[s % segmentCount];
        // This is horizonY / depth in 16.16 fixed point, so twice horizonY's depth gives half
        // scale.
        int sc = segmentScales[s % segmentCount] = Image2.divFixed(horizonY, v[1].y);
        v[3].set(Image2.mulFixed(sc, v[1].x), Image2.mulFixed(sc, trackHalfWidth), Image2.mulFixed(sc, v[1].z));
    }

    /**
     * The race is over for the player: the results screen, the place, and what the race leaves:
     * the map's records, the rewards (goal met, par time beaten, all coins; each once), the next
     * map when the goal is met, the next character for a win, the achievements and their messages.
     */
    private void finishRace() {
        results = pitchLocked = true;
        boostActive = true;
        racePosition = playerCar.place + 1;
        int map = goalType;
        int[] record = mapData[map];
        boolean goal = checkGoal();
        // Equalling par does not count.
        boolean par = raceTime < parTimes[map];
        boolean coins = coinCount >= RacerScreens.mapTargets[map];
        // In record[1] and record[2], 0 means no value yet.
        if (record[1] == 0 || lapTotal < record[1]) {
            record[1] = lapTotal;
        }
        if (record[2] == 0 || racePosition < record[2]) {
            record[2] = racePosition;
        }
        record[3] = Math.max(record[3], coinCount);
        bestTimes[map] = Math.min(bestTimes[map], raceTime);
        // Each map owns flags map*3 (goal), map*3 + 1 (par) and map*3 + 2 (coins). reward returns
        // true only the first time a flag is set.
        firstReward = reward(map * 3, goal);
        secondReward = reward(map * 3 + 1, par);
        thirdReward = reward(map * 3 + 2, coins);
        if (goal && record[4] == 0) {
            record[4] = 1;
            if (map + 1 < mapCount) {
                mapData[map + 1][0] = 1;
                RacerScreens.addRecord((byte) 1, map + 1);
            } else {
                RacerScreens.addRecord((byte) 3, 0);
                RacerScreens.showCreditsNext = true;
            }
        }
        // A win on map m unlocks character m + 1, if that character exists.
        if (racePosition == 1 && map + 1 < Car.charCount && charStats[map + 1][3] == 0) {
            charStats[map + 1][3] = 1;
            RacerScreens.addRecord((byte) 0, map + 1);
        }
        boolean allMaps = true, allChars = true, allWins = true;
        for (int m = 0; m < mapCount; m++) {
            allMaps &= mapData[m][0] != 0;
            allWins &= mapData[m][2] == 1;
        }
        for (int c = 0; c < Car.charCount; c++) {
            allChars &= charStats[c][3] != 0;
        }
        // Index 0 is earned by any finish, and index 8 is never earned here. Index 3 needs every
        // nitro charge used, and index 7 needs 140 frames at top level.
        boolean[] earned = {true, racePosition == 1, coins, playerCar.nitroCharge == 0, !playerFinished, allMaps, allChars, topSpeedFrames >= 140, false, allWins};
        for (int i = 0; i < earned.length; i++) {
            if (earned[i] && !achievements[i]) {
                achievements[i] = true;
                RacerScreens.addRecord((byte) 2, i);
            }
        }
        // This saves after all progress changes above.
        GameMain.instance.saveRecord(1);
    }

    private static boolean reward(int flag, boolean earned) {
        if (earned && !rewardFlags[flag]) {
            rewardFlags[flag] = true;
            return true;
        }
        return false;
    }

    protected void onUpdate() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (results) {
            graphics.setColor(6830531);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawResultsScreen();
            drawTitleBar();
            return;
        }
        drawSky();
        drawSmoke();
        drawSegments();
        drawCarDisplay();
        drawLapDisplay();
        gearDisplay = packTime(raceTime);
        drawGearDisplay();
        drawPositionDisplay();
        drawGauges();
        // The clip is reset because the gauge drawing may have narrowed it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSpeedBars();
        drawPickupIcon();
        drawHud();
        drawTitleBar();
        if (countdownValue > 0) {
            Font2.drawString(1, "" + (countdownValue + 13) / 14, screenWidth >> 1, screenHeight / 3, 17);
        }
    }

    /** The nearest car to (x, y) within range, other than the one with the given id. */
    Car findCar(int id, int x, int y, int segment, int range, boolean any) {
        Car best = null;
        for (int i = 0; i < cars.length; i++) {
            int d = Image2.length2(cars[i].position.x - x, cars[i].position.y - y);
            if (cars[i].id != id && d <= range && (best == null || d < Image2.length2(best.position.x - x, best.position.y - y))) {
                best = cars[i];
            }
        }
        return best;
    }

    /** The nearest visible track object within range of p. */
    TrackObject findObject(Vec3 p, int range) {
        TrackObject[] objects = trackObjects[1];
        for (int i = 0; i < objects.length; i++) {
            // This returns the first matching object in list order, not the nearest one.
            if (objects[i].paused && Image2.length2(objects[i].position.x - p.x, objects[i].position.y - p.y) <= range) {
                return objects[i];
            }
        }
        return null;
    }
}
