/**
 * The race screen. Its statics hold the game-wide tables read from /l and the progress defaults.
 */
public final class GameState extends RaceGameCanvas {

    /** The player's finishing place, 1-based. */
    static int racePosition;
    private static byte[][] defaultCharStats;
    private static int[][] defaultMapData;

    /**
     * The global block of /l: characters (default stats and owned flag, stat limits), the rating
     * base, default map records, the sizes of the flag tables, par times, the menu sprite ids and
     * the per-map targets, sky data and tip tables.
     */
    static void loadData(DataInput in) {
        Car.charCount = in.readByte();
        defaultCharStats = new byte[Car.charCount][4];
        charStatLimits = new byte[Car.charCount][3];
        for (int c = 0; c < Car.charCount; c++) {
            in.readFully(defaultCharStats[c]);
            in.readFully(charStatLimits[c]);
        }
        ratingBase = in.readByte();
        defaultMapData = new int[mapCount][5];
        for (int m = 0; m < mapCount; m++) {
            for (int j = 0; j < 5; j++) {
                defaultMapData[m][j] = in.readInt();
            }
        }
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
        save();
    }

    /** Sets the default progress: the maps and characters of /l, no flags, par times as best times. */
    static void save() {
        resetProgress();
        resetRecords();
    }

    static void resetProgress() {
        mapData = new int[mapCount][];
        for (int m = 0; m < mapCount; m++) {
            mapData[m] = (int[]) ArrayUtil.copy(defaultMapData[m]);
        }
        charStats = new byte[Car.charCount][];
        for (int c = 0; c < Car.charCount; c++) {
            charStats[c] = (byte[]) ArrayUtil.copy(defaultCharStats[c]);
        }
        clear(achievements);
        clear(progressFlags);
        clear(rewardFlags);
        clear(hintFlags);
    }

    static void resetRecords() {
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

    public void updateGame() {
        frameCounter++;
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
            if (objects[i].paused && Image2.length2(objects[i].position.x - p.x, objects[i].position.y - p.y) <= range) {
                return objects[i];
            }
        }
        return null;
    }
}
