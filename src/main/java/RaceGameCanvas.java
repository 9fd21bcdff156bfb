/*
 * Runs a pseudo-3D racing screen on fixed-point math in 16.16 format, where 65536 stands for 1.0.
 * Each frame, isGameOver calls the subclass's updateGame, plays any queued sound and sleeps out
 * the rest of a 71 ms period, returning true once exitCode is non-zero. The player's car moves
 * through updateSteering and other cars through updateCarTarget. updateCarPosition then keeps each
 * car on the track or drops and respawns it, and updateCamera derives camOrigin and the rotation
 * terms that projectPoint and projectObject read. drawSegments paints the track strip by strip
 * from segmentVerts, interleaving overlay objects and the edge models drawn by drawStrips, while
 * the other draw methods paint the sky and HUD. Input, screen size, projection scale and race
 * results live in static fields shared by every instance.
 */
import java.util.Vector;

/**
 * Subclasses supply updateGame and may override the onStart, onUpdate, prepare and release hooks.
 * The static resetCarAt reads geometry through activeRaceInstance, so that field must point at the
 * running instance before any car is reset.
 */
public abstract class RaceGameCanvas
{
    static int goalType;
    static int stageIndex;
    /**
     * Mask of the most recent key press alone, while keyState ORs every held key; the reset keys,
     * pause and start clear both.
     */
    static int lastKeyState;
    /**
     * Bit set of held controls built by keyToMask. In updateSteering, 16 brakes, 8 spends nitro,
     * and 2 and 4 steer in opposite directions. handleKeyUp clears one bit at a time.
     */
    static int keyState;
    static boolean paused = false;
    /**
     * Non-zero makes isGameOver return true; prepare puts it back to 0.
     */
    static int exitCode;
    /**
     * While set, isGameOver skips the queued sound, Main.reset and the frame sleep; start clears
     * it.
     */
    static boolean resetFlag;
    static int screenWidth;
    static int screenHeight;
    /**
     * Sound id queued for the next frame; isGameOver plays it once and then stores -1, the value
     * that means nothing is queued.
     */
    static int pendingSoundId;
    public static Graphics2 graphics;
    public static final int[] SEQUENCE_TABLE = {1, 2, 4, 3, 1, 4, 2, 3};
    /**
     * Fractions 0.95 and 0.90 of 1.0 in 16.16.
     */
    public static final int CURVE_LIMIT_A = Image2.percentOf(65536, 95);
    public static final int CURVE_LIMIT_B = Image2.percentOf(65536, 90);
    /** A falling car's vertical speed grows by this much each frame (0.05 in 16.16). */
    public static final int GRAVITY = Image2.percentOf(65536, 5);
    int frameSkip = 3;
    public static byte[][] charStatLimits, trackLayerMasks;
    public static byte soundIdA, soundIdB, soundIdC, soundIdD;
    public static boolean finished;
    public static byte[][] charStats;
    public static int[][] mapData;
    public static boolean[] achievements, hintFlags;
    public static boolean debugOverlay = false;
    public static int raceTime;
    public static boolean steeringLeft, steeringRight, boostActive, brakeActive, raceRunning;
    public static int[] bestTimes, parTimes;
    public static boolean[] progressFlags, rewardFlags;
    public static int gearCount, cameraYaw, horizonY, horizonOffset, cameraZ, baseHeight, penaltyCount, nitroCharge, targetSpeed, wreckCount;
    /**
     * Default largest distance, in 16.16 units, that updateCamera moves camTarget in one frame
     * when checkpointH is null; 22000 is about 0.34.
     */
    private static int MAX_DEPTH = 22000;
    /**
     * Projection parameters for toScreenX and toScreenY: originX and horizonBase are the pixel
     * origin, and scaleShift is the 16.16 factor from view units to pixels.
     */
    public static int originX, horizonBase, scaleShift, minDrawX, maxDrawX, segmentCount, drawStepY, drawStepX;
    public static int[] sectorWidths;
    public static int trackHalfWidth, edgeLimit, cameraTilt, visibleCars, finishedCars;
    /**
     * Instance whose segmentVerts the static resetCarAt reads.
     */
    public static GameState activeRaceInstance = null;
    public static int selectedMap, mapCount, lastMap, ratingBase, frameCounter;
    public static byte selectedChar, selectedMode;
    public static boolean quickRace, firstReward, secondReward, thirdReward, extraUnlocked;
    /** Thresholds that choose a car sprite's sequence by its turn; none keeps sequence 0. */
    public static int[] laneBounds = new int[0];
    static final Vec3 tmpVecA = new Vec3();
    static final Vec3 tmpVecB = new Vec3();
    public boolean[] laneOccupied;
    public static int rankTimer;
    /**
     * When negative, the road triangles take whatever colour the preceding side fills left set;
     * zero or more paints every road trapezoid in this one colour.
     */
    public int roadColor = -1;
    public String[] menuLabels;
    final Vec3 camPosition = new Vec3();
    /**
     * Working copy of the car direction; updateCamera negates it to pull camPosition back and then
     * restores it.
     */
    private Vec3 camVelocity = new Vec3();
    /**
     * Eye point read by projectPoint, projectObject and dotGround: the car position plus
     * camTarget, raised by baseHeight.
     */
    private Vec3 camOrigin = new Vec3();
    /**
     * Offset of the eye from the car. updateCamera eases it toward cameraYaw back along the car
     * direction and cameraZ up, and setCameraTarget snaps it there.
     */
    private Vec3 camTarget = new Vec3();
    /**
     * Unit vector from the eye back toward the car; its horizontal length becomes yawSin.
     */
    final Vec3 viewDirection = new Vec3();
    /**
     * Output vertices for projectObject, read by TrackObject.draw; it needs one entry per vertex
     * of the largest model. drawSegments also uses its first two entries as scratch for screen
     * rectangles.
     */
    protected Vec3[] scratchVecs;
    /**
     * steerAccumX and steerAccumY build up while the player has flag 16 and pull the eye back and
     * down; they wind back to 0 once the flag clears.
     */
    private int steerAccumX, steerAccumY, slipAngle;
    Image2 wheelModelFront, wheelModelBack, skidSprite, smokeSprite;
    int skidFrame, smokeFrame;
    public static short[] speedTable, wobbleTable;
    /**
     * Scroll positions of the two horizon strips in 16.16 pixels, kept within [0, frame width <<
     * 16).
     */
    private int skidOffset, smokeOffset;
    /**
     * Per-slot countdowns that setCooldown starts at 7 and tickCooldown steps down; slot 0 follows
     * item pickups and slot 1 coins.
     */
    byte[] cooldownTimers;
    boolean flagA, flagB;
    private String[] hudLines;
    /**
     * Index of the hint whose text is in hudLines, or -1 when none is shown.
     */
    private int hudIndex = -1;
    FrameData trackModel;
    int[] sectorIndexes, skidPattern, smokePattern;
    int segmentTotal;
    protected Transform[] sprites;
    int visibleSegments, startSegment, renderLimit, drawLimit;
    /**
     * Rotation terms rebuilt by updateCamera: sinCosA and sinCosB are the normalised horizontal
     * view components, and tiltCos is the negated view z. slipAngle is the horizon height that
     * drawSky and drawSmoke project.
     */
    private int sinCosA, sinCosB, tiltCos;
    /**
     * Horizontal length of the view direction; with tiltCos it forms the pitch pair used by
     * projectPoint and projectObject.
     */
    int yawSin;
    boolean pitchLocked, wrapFlag;
    /**
     * Per-segment vectors. [0] is the start point, and [2] is the direction, whose z is the height
     * gained per unit along. [1].y is a view-depth bound that objects must reach before they are
     * drawn. [3] is a view-plane position (x, z) that toScreenX and toScreenY turn into pixels,
     * with y as the half road width.
     */
    Vec3[][] segmentVerts;
    /**
     * 16.16 scale per segment, applied to edge-model vertices in drawStrips and to the checkpointF
     * rectangle.
     */
    int[] segmentScales;
    /**
     * currentSegment is the first segment drawSegments paints and the upper cap for aim and
     * respawn segments; segIdxB is the segment its loop stops before.
     */
    int segIdxA, segIdxB, segIdxC, currentSegment, lastSegment, segmentCursor;
    Checkpoint checkpointA, checkpointB, checkpointC, checkpointD, checkpointE, checkpointF, checkpointG, checkpointH;
    Vector objectList;
    FrameData[] modelList;
    int coinCount;
    /**
     * Position of the last coin counted, so the same coin is not counted again until another one
     * is taken.
     */
    Vec3 lastPickupPos = new Vec3();
    /**
     * Object tables by group: row 1 holds meshes from loadTrackObjects and row 2 holds sprite cars
     * from loadCars.
     */
    TrackObject[][] trackObjects;
    Checkpoint[] trackDecals;
    TrackPart[] trackParts;
    byte[] messageTable;
    byte tireWear;
    /**
     * Threshold that checkGoal compares the race counters against.
     */
    byte minCondition = 0;
    byte defaultCondition = 4;
    /**
     * Trigger numbers per object kind, read by checkPickup: column 0 is a distance range, and
     * later columns hold a side limit, lift, bonus, duration or shift, depending on the kind.
     */
    int[][] triggerTable;
    byte[][] bonusTable;
    /**
     * Objects that drawSegments interleaves with the road. They must be ordered so that the
     * highest index is reached first while walking down from currentSegment.
     */
    Object[] overlayObjects;
    int overlayCount;
    Object[] overlayA;
    int overlayCountA;
    Object[] overlayB;
    int overlayCountB;
    Object[] overlayC;
    int overlayCountC;
    Object[] overlayD;
    int overlayCountD;
    public static Car playerCar;
    public static Car leadCar;
    public Car[] cars;
    protected Car[] rivalCars;
    protected int rivalCount;
    protected Car[] trafficCars;
    protected int trafficCount;
    protected Car[] extraCars;
    protected int extraCount;
    protected boolean playerFinished, playerRecovering, raceFinished;
    public byte hitCounter, bumpCounter, scoreCounter, medalCounter, wreckCounter;
    /**
     * Largest mesh vertex count seen by readObjectModel.
     */
    protected static int maxVertexCount;
    public int lapTotal;
    protected int targetLap;
    protected Sprite backBuffer, hudOverlay;
    /**
     * gearDisplay holds four time digits, one per nibble, in the order packTime builds them.
     */
    protected int countdownValue, speedDisplay, gearDisplay, lapDisplay;
    protected boolean raceStartFlag;
    int skyColor, fogColor, groundColor;
    protected Image2 lapIcon;
    protected int iconSpacing;
    protected Image2 positionIcon, titleIcon, gaugeLeft, gaugeRight, gaugeFill, speedIcon;
    protected int gaugeWidth, gaugeHeight;
    /**
     * Time of the last forced render; maybeRepaint renders again only after more than 80 ms.
     */
    private long lastFrameTime = System.currentTimeMillis();
    /**
     * Wrapped results text, built on the first drawResultsScreen call and reused after that.
     */
    private String[] titleLines = null, subtitleLines = null;
    private final Vec3 tmpDirA = new Vec3();
    private final Vec3 tmpDirB = new Vec3();
    private final Vec3 tmpDirC = new Vec3();
    private final Vec3 tmpDirD = new Vec3();
    private final Vec3 tmpMatrix = new Vec3();
    private final Vec3 tmpPos = new Vec3();
    private Vec3 tmpDeltaA = new Vec3();
    private Vec3 tmpDeltaB = new Vec3();
    /**
     * Time of the last blink toggle in drawBlink.
     */
    private long nextBlinkTime;
    private boolean blinkState;

    /**
     * Maps a 16.16 horizontal coordinate to a pixel column: scale by scaleShift, drop the
     * fraction, then add originX. Example, taking mulFixed as a 16.16 product: with scaleShift 2.0
     * (131072), an input of 10.0 (655360) gives originX + 20.
     */
    public static final int toScreenX(int i)
    {
        return originX + (Image2.mulFixed(i, scaleShift) >> 16);
    }

    /**
     * Like toScreenX but subtracts from horizonBase, so larger heights land higher on screen.
     */
    public static final int toScreenY(int i)
    {
        return horizonBase - (Image2.mulFixed(i, scaleShift) >> 16);
    }

    /**
     * Length in pixels of a 16.16 distance with no origin added, used for widths and heights.
     */
    private static int fixedToPixel(int i)
    {
        return Image2.mulFixed(i, scaleShift) >> 16;
    }

    /**
     * Moves src into camera space. It subtracts camOrigin, turns x and y about the vertical axis
     * with sinCosA and sinCosB, then pitches with yawSin and tiltCos. In dst, x is sideways, y is
     * depth along the view and z is height on the view plane. No perspective divide is done, so
     * callers divide by dst.y themselves.
     */
    public final void projectPoint(Vec3 src, Vec3 dst)
    {
        dst.copy(src);
        dst.sub(camOrigin);
        int x = Image2.mulFixed(dst.x, sinCosB) - Image2.mulFixed(dst.y, sinCosA);
        int z = Image2.mulFixed(dst.x, sinCosA) + Image2.mulFixed(dst.y, sinCosB);
        int height = dst.z;
        dst.x = x;
        dst.y = Image2.mulFixed(z, yawSin) - Image2.mulFixed(height, tiltCos);
        dst.z = Image2.mulFixed(z, tiltCos) + Image2.mulFixed(height, yawSin);
    }

    /**
     * Dot product of the ground-plane offset from camOrigin with (ax, ay), ignoring height. With a
     * segment direction it gives the distance along that segment, which drawSegments uses to place
     * objects between road bands.
     */
    private int dotGround(Vec3 v, int ax, int ay)
    {
        int dx = v.x - camOrigin.x;
        int dy = v.y - camOrigin.y;
        return (Image2.mulFixed(dx, ax) + Image2.mulFixed(dy, ay));
    }

    /**
     * Projects a track object for drawing, with horizonY / transform.y as the perspective scale
     * for screenPos. Render type 0 transforms each mesh vertex as projectPoint does and gives
     * every face a depth. Type 1 places flat vertices around the scaled centre without rotating
     * them. out must hold one entry per vertex.
     */
    public final void projectObject(TrackObject obj, Vec3[] out)
    {
        // Example: horizonY 1.0 and a depth of 4.0 give a scale of 0.25, so a point 2.0 to the
        // side lands 0.5 from the centre.
        int scale = Image2.divFixed(horizonY, obj.transform.y);
        obj.screenPos.x = Image2.mulFixed(scale, obj.transform.x);
        obj.screenPos.z = Image2.mulFixed(scale, obj.transform.z);
        switch (obj.renderType)
        {
        case 0:
        {
            BattleUnit unit;
            int count = (unit = (BattleUnit) obj).verts.length / 3;
            for (int i = 0; i < count; i++)
            {
                int px = unit.verts[i * 3] + unit.position.x - camOrigin.x;
                int py = unit.verts[i * 3 + 1] + unit.position.y - camOrigin.y;
                int pz = unit.verts[i * 3 + 2] + unit.position.z - camOrigin.z;
                int rx = (Image2.mulFixed(px, sinCosB) - Image2.mulFixed(py, sinCosA));
                int rz = (Image2.mulFixed(px, sinCosA) + Image2.mulFixed(py, sinCosB));
                int ry = pz;
                out[i].x = rx;
                out[i].y = Image2.mulFixed(rz, yawSin) - Image2.mulFixed(ry, tiltCos);
                out[i].z = Image2.mulFixed(rz, tiltCos) + Image2.mulFixed(ry, yawSin);
                // Only vertices beyond the horizonY plane get the perspective divide; nearer ones
                // keep their unscaled view coordinates.
                if (out[i].y > horizonY)
                {
                    int shrink = Image2.divFixed(horizonY, out[i].y);
                    out[i].x = Image2.mulFixed(shrink, out[i].x);
                    out[i].z = Image2.mulFixed(shrink, out[i].z);
                }
            }
            // Each face depth is the mean of its three vertex depths, or 0 if any vertex is at or
            // before horizonY. Example: depths 6, 9 and 12 give 9.
            for (int i = 0; i < unit.faceIndices.length; i++)
            {
                byte[] face = unit.faces[unit.faceIndices[i]];
                unit.faceDepths[i] = 0;
                for (int j = 0; j < 3; j++)
                {
                    if (out[face[j]].y <= horizonY)
                    {
                        unit.faceDepths[i] = 0;
                        break;
                    }
                    unit.faceDepths[i] += out[face[j]].y;
                }
                unit.faceDepths[i] /= 3;
            }
            unit.sortRange(0, unit.faces.length - 1);
            return;
        }
        case 1:
        {
            BattleUnit unit;
            int count = (unit = (BattleUnit) obj).verts.length / 3;
            // Flat vertices: x and the second component are scaled by scaleX and added to the
            // object's transformed centre, then take the same perspective scale, with no camera
            // rotation.
            for (int i = 0; i < count; i++)
            {
                out[i].x = Image2.mulFixed(scale, obj.transform.x + Image2.mulFixed(unit.verts[i * 3], unit.scaleX));
                out[i].z = Image2.mulFixed(scale, obj.transform.z + Image2.mulFixed(unit.verts[i * 3 + 1], unit.scaleX));
            }
        }
        break;
        }
    }

    /**
     * Paints the track from currentSegment down to segIdxB + 1. Each pass fills the band between
     * seg and seg - 1, so later passes draw over earlier ones. Per band it fills the sides, the
     * road trapezoid, and the edge models from trackModel or a checkpoint, plus any overlay
     * objects whose distance has been reached; objects left over are drawn at the end. Checkpoints
     * A to F each mark a segment range that changes colours or geometry.
     */
    protected final void drawSegments()
    {
        int bandsDrawn = 0, roadHalfWidth = -1, roadCenterX = 0;
        int[] pair = {0, 0};
        int length = sectorIndexes.length;
        int colorIndex;
        // colorIndex starts at the distance to segIdxB, clamped to the last sectorIndexes entry,
        // and falls by one per pass to a floor of 0. Example: currentSegment 50, segIdxB 40 and
        // six entries give 5 at segment 50, then 4, 3, 2, 1, and 0 from segment 45 on.
        if ((colorIndex = currentSegment - segIdxB) >= length)
        {
            colorIndex = length - 1;
        }
        // objIndex walks overlayObjects downward across all passes, so each object is drawn only
        // once.
        int seg = currentSegment, objIndex = overlayCount - 1;
        // A filled rectangle over currentSegment: its size is checkpointF's width and height times
        // the segment scale, centred horizontally on the road with its bottom edge at the road
        // centre.
        if (inCheckpoint(checkpointF, currentSegment))
        {
            scratchVecs[1].x = Image2.mulFixed(segmentScales[currentSegment % segmentCount], checkpointF.width);
            scratchVecs[1].z = Image2.mulFixed(segmentScales[currentSegment % segmentCount], checkpointF.height);
            scratchVecs[0].x = segmentVerts[currentSegment % segmentCount][3].x - (scratchVecs[1].x >> 1);
            scratchVecs[0].z = segmentVerts[currentSegment % segmentCount][3].z + scratchVecs[1].z;
            graphics.setColor(checkpointF.fillColor);
            int sx = toScreenX(scratchVecs[0].x), sy = toScreenY(scratchVecs[0].z), ew = fixedToPixel(scratchVecs[1].x), eh = fixedToPixel(scratchVecs[1].z);
            graphics.fillRect(sx, sy, ew, eh);
        }
        // Draw the road from the current segment back towards the horizon
        do
        {
            int nearSeg = seg, farSeg = seg - 1, nearIdx, farIdx;
            // pair holds {far index, near index}, both wrapped by segmentCount; drawStrips chooses
            // between them by the sign of each face vertex.
            pair[1] = nearIdx = nearSeg % segmentCount;
            pair[0] = farIdx = farSeg % segmentCount;
            Vec3 vA = segmentVerts[nearIdx][3], vB = segmentVerts[farIdx][3];
            // ax, ay is the near centre on screen, and dxs, dys run to the far centre. A zero dys
            // means both ends share a screen row, so no band is filled.
            int ax = toScreenX(vA.x), ay = toScreenY(vA.z), by = toScreenY(vB.z), dxs = toScreenX(vB.x) - ax, dys = by - ay;
            boolean inA = inCheckpoint(checkpointB, seg), inB = inCheckpoint(checkpointA, seg),
                    inC = inCheckpoint(checkpointD, seg), inD = inCheckpoint(checkpointE, seg);
            int rightColor, leftColor = rightColor = sectorIndexes[colorIndex];
            // checkpointA recolours the sides. Bit 0x2 sets the left, 0xC sets both from colorsA
            // and colorsB, and otherwise 0x4 sets the left or 0x8 sets the right from colorsA.
            // Arrays are indexed by colorIndex and clamped to their last entry; without an array,
            // the single colour is used.
            if (inB)
            {
                if ((checkpointA.flags & 0x2) != 0)
                    leftColor = checkpointA.colorsA != null ? (colorIndex < checkpointA.colorsA.length ? checkpointA.colorsA[colorIndex] : checkpointA.colorsA[checkpointA.colorsA.length - 1]) : checkpointA.color;
                if ((checkpointA.flags & 0xC) == 0xC)
                {
                    leftColor = checkpointA.colorsA != null ? (colorIndex < checkpointA.colorsA.length ? checkpointA.colorsA[colorIndex] : checkpointA.colorsA[checkpointA.colorsA.length - 1]) : checkpointA.color;
                    rightColor = checkpointA.colorsB != null ? (colorIndex < checkpointA.colorsB.length ? checkpointA.colorsB[colorIndex] : checkpointA.colorsB[checkpointA.colorsB.length - 1]) : checkpointA.colorB;
                }
                else if ((checkpointA.flags & 0x4) != 0)
                {
                    leftColor = checkpointA.colorsA != null ? (colorIndex < checkpointA.colorsA.length ? checkpointA.colorsA[colorIndex] : checkpointA.colorsA[checkpointA.colorsA.length - 1]) : checkpointA.color;
                }
                else if ((checkpointA.flags & 0x8) != 0)
                {
                    rightColor = checkpointA.colorsA != null ? (colorIndex < checkpointA.colorsA.length ? checkpointA.colorsA[colorIndex] : checkpointA.colorsA[checkpointA.colorsA.length - 1]) : checkpointA.color;
                }
            }
            if (dys != 0)
            {
                int bandHeight = Image2.abs(dys);
                // Inside checkpointB, the band becomes solid fills instead of ground, road and
                // edge models.
                if (inA)
                {
                    if (checkpointB.heights != null)
                    {
                        // The stacked bands are drawn once per frame, on the first segment found
                        // inside checkpointB. They cover the run down to endSeg, which is the
                        // first lower segment outside checkpointB, or segIdxB.
                        if (bandsDrawn == 0)
                        {
                            bandsDrawn = 1;
                            int endSeg;
                            for (endSeg = seg - 1; (inCheckpoint(checkpointB, endSeg) && endSeg > segIdxB); endSeg--)
                            {
                                ;
                            }
                            Vec3 fogPoint = scratchVecs[0], fogProjected = scratchVecs[1];
                            fogPoint.copy(segmentVerts[seg % segmentCount][0]);
                            int bottomY, topY, centerX, bandY = 0, band = 0;
                            if ((bottomY = toScreenY(segmentVerts[endSeg % segmentCount][3].z)) > screenHeight)
                            {
                                bottomY = screenHeight;
                            }
                            topY = toScreenY(segmentVerts[seg % segmentCount][3].z);
                            centerX = toScreenX(segmentVerts[seg % segmentCount][3].x);
                            roadHalfWidth = fixedToPixel(segmentVerts[seg % segmentCount][3].y);
                            // Each band lowers the probe point by its height, projects it with the
                            // perspective divide and fills from the previous edge down to the new
                            // screen row. Once a row reaches bottomY, the band is cut there and
                            // the loop stops. Example: projected rows 120 and 150 with bottomY 140
                            // fill topY to 120 in the first colour and 120 to 140 in the second.
                            while (band < checkpointB.heights.length)
                            {
                                fogPoint.z -= checkpointB.heights[band];
                                graphics.setColor(checkpointB.bandColors[band]);
                                projectPoint(fogPoint, fogProjected);
                                int depthScale;
                                if ((bandY = toScreenY(Image2.mulFixed(depthScale = Image2.divFixed(horizonY, fogProjected.y), fogProjected.z))) < bottomY)
                                {
                                    if (checkpointB.narrow)
                                    {
                                        graphics.fillRect(centerX - roadHalfWidth, topY, roadHalfWidth << 1, bandY - topY);
                                    }
                                    else
                                    {
                                        graphics.fillRect(0, topY, screenWidth, bandY - topY);
                                    }
                                    topY = bandY;
                                    band++;
                                    continue;
                                }
                                else
                                {
                                    bandY = bottomY;
                                }
                                if (checkpointB.narrow)
                                {
                                    graphics.fillRect(centerX - roadHalfWidth, topY, roadHalfWidth << 1, bandY - topY);
                                }
                                else
                                {
                                    graphics.fillRect(0, topY, screenWidth, bandY - topY);
                                }
                                break;
                            }
                            // If every band ended above bottomY, the rest down to bottomY is
                            // filled with colour 0.
                            if (bandY < bottomY)
                            {
                                graphics.setColor(0);
                                graphics.fillRect(0, bandY, screenWidth, bottomY - bandY);
                            }
                        }
                    }
                    else
                    {
                        graphics.setColor(checkpointB.color);
                        if (checkpointB.narrow)
                        {
                            // Narrow fills take their width and centre from the first segment of
                            // the run and keep them for the later segments of this frame.
                            if (roadHalfWidth < 0)
                            {
                                roadHalfWidth = fixedToPixel(segmentVerts[seg % segmentCount][3].y);
                                roadCenterX = toScreenX(segmentVerts[seg % segmentCount][3].x);
                            }
                            graphics.fillRect(roadCenterX - roadHalfWidth, ay < by ? ay : by, roadHalfWidth << 1, bandHeight);
                        }
                        else
                        {
                            graphics.fillRect(0, ay < by ? ay : by, screenWidth, bandHeight);
                        }
                    }
                }
                else
                {
                    if (inC)
                    {
                        // checkpointD and checkpointE share one scheme. 0x80 draws leftModel on
                        // both sides, and 0x300 draws leftModel and rightModel. Otherwise, 0x100
                        // fills right of the centre with rightColor and draws leftModel on the
                        // left, and 0x200 fills left of the centre with leftColor and draws
                        // leftModel on the right.
                        if ((checkpointD.flags & 0x80) != 0)
                        {
                            drawStrips(checkpointD.start, checkpointD.end, checkpointD.leftModel, checkpointD.leftModel, pair, seg, checkpointD.useColorLeft, leftColor, checkpointD.useColorLeft, rightColor);
                        }
                        else if ((checkpointD.flags & 0x300) == 0x300)
                        {
                            drawStrips(checkpointD.start, checkpointD.end, checkpointD.leftModel, checkpointD.rightModel, pair, seg, checkpointD.useColorLeft, leftColor, checkpointD.useColorRight, rightColor);
                        }
                        else
                        {
                            if ((checkpointD.flags & 0x100) != 0)
                            {
                                graphics.setColor(rightColor);
                                graphics.fillRect(ax, ay < by ? ay : by, screenWidth - ax, bandHeight);
                                drawStrips(checkpointD.start, checkpointD.end, checkpointD.leftModel, null, pair, seg, checkpointD.useColorLeft, leftColor, false, 0);
                            }
                            if ((checkpointD.flags & 0x200) != 0)
                            {
                                graphics.setColor(leftColor);
                                graphics.fillRect(0, ay < by ? ay : by, ax, bandHeight);
                                drawStrips(checkpointD.start, checkpointD.end, null, checkpointD.leftModel, pair, seg, false, 0, checkpointD.useColorLeft, rightColor);
                            }
                        }
                    }
                    else if (inD)
                    {
                        if ((checkpointE.flags & 0x80) != 0)
                        {
                            drawStrips(checkpointE.start, checkpointE.end, checkpointE.leftModel, checkpointE.leftModel, pair, seg, checkpointE.useColorLeft, leftColor, checkpointE.useColorLeft, rightColor);
                        }
                        else if ((checkpointE.flags & 0x300) == 0x300)
                        {
                            drawStrips(checkpointE.start, checkpointE.end, checkpointE.leftModel, checkpointE.rightModel, pair, seg, checkpointE.useColorLeft, leftColor, checkpointE.useColorRight, rightColor);
                        }
                        else
                        {
                            if ((checkpointE.flags & 0x100) != 0)
                            {
                                graphics.setColor(rightColor);
                                graphics.fillRect(ax, ay < by ? ay : by, screenWidth - ax, bandHeight);
                                drawStrips(checkpointE.start, checkpointE.end, checkpointE.leftModel, null, pair, seg, checkpointE.useColorLeft, leftColor, false, 0);
                            }
                            if ((checkpointE.flags & 0x200) != 0)
                            {
                                graphics.setColor(leftColor);
                                graphics.fillRect(0, ay < by ? ay : by, ax, bandHeight);
                                drawStrips(checkpointE.start, checkpointE.end, null, checkpointE.leftModel, pair, seg, false, 0, checkpointE.useColorLeft, rightColor);
                            }
                        }
                    }
                    else
                    {
                        // The left fill reaches the larger of the near and far left edges, and the
                        // right fill starts at the smaller right edge, so no gap opens under the
                        // slanted road edges; the road triangles then cover the overlap. Example:
                        // near edges 40 and 120 with far edges 60 and 100 fill 0 to 60 and from
                        // 100 to the screen edge.
                        int stripY = ay < by ? ay : by, nearHalf = Image2.mulFixed(segmentVerts[nearIdx][3].y, scaleShift) >> 16, farHalf = Image2.mulFixed(segmentVerts[farIdx][3].y, scaleShift) >> 16;
                        graphics.setColor(leftColor);
                        if (ax - nearHalf > ax + dxs - farHalf)
                        {
                            graphics.fillRect(0, stripY, ax - nearHalf, bandHeight);
                        }
                        else
                        {
                            graphics.fillRect(0, stripY, ax + dxs - farHalf, bandHeight);
                        }
                        if (ax + nearHalf < ax + dxs + farHalf)
                        {
                            graphics.fillRect(ax + nearHalf, stripY, screenWidth - (ax + nearHalf), bandHeight);
                        }
                        else
                        {
                            graphics.fillRect(ax + dxs + farHalf, stripY, screenWidth - (ax + dxs + farHalf), bandHeight);
                        }
                    }
                    int nearHalfWidth = Image2.mulFixed(segmentVerts[nearIdx][3].y, scaleShift) >> 16;
                    int farHalfWidth = Image2.mulFixed(segmentVerts[farIdx][3].y, scaleShift) >> 16;
                    // nearDepth is the near segment start's distance along the far segment's
                    // direction. Objects at or past it, after subtracting their depthOffset, and
                    // with depth at or beyond nearHeight, are drawn before this band's edge
                    // models.
                    int nearDepth = dotGround(segmentVerts[nearIdx][0], segmentVerts[farIdx][2].x, segmentVerts[farIdx][2].y);
                    int nearHeight = segmentVerts[nearIdx][1].y;
                    if (roadColor >= 0)
                    {
                        graphics.setColor(roadColor);
                    }
                    // Two triangles make the road trapezoid between the near and far edges. A
                    // non-negative roadColor overrides its colour.
                    graphics.fillTriangle(ax - nearHalfWidth, ay, ax + nearHalfWidth, ay, ax + dxs + farHalfWidth, by);
                    graphics.fillTriangle(ax + dxs - farHalfWidth, by, ax + dxs + farHalfWidth, by, ax - nearHalfWidth, ay);
                    for (; (objIndex >= 0 && (dotGround(((TrackObject) overlayObjects[objIndex]).position, segmentVerts[farIdx][2].x, segmentVerts[farIdx][2].y) - ((TrackObject) overlayObjects[objIndex]).depthOffset) >= nearDepth && ((TrackObject) overlayObjects[objIndex]).transform.y - ((TrackObject) overlayObjects[objIndex]).depthOffset >= nearHeight); objIndex--)
                    {
                        projectObject((TrackObject) overlayObjects[objIndex], scratchVecs);
                        ((TrackObject) overlayObjects[objIndex]).draw(scratchVecs);
                    }
                    // Within checkpointC, bits 0x60 switch the right edge to altModel.
                    // Integer.MIN_VALUE as start and end keeps drawStrips from drawing any end
                    // caps.
                    if (inCheckpoint(checkpointC, seg))
                    {
                        FrameData rightModel = (checkpointC.flags & 0x60) == 0x60 ? checkpointC.altModel : trackModel;
                        drawStrips(Integer.MIN_VALUE, Integer.MIN_VALUE, trackModel, rightModel, pair, seg, false, 0, false, 0);
                    }
                    else
                    {
                        drawStrips(Integer.MIN_VALUE, Integer.MIN_VALUE, trackModel, trackModel, pair, seg, false, 0, false, 0);
                    }
                    for (; (objIndex >= 0 && (dotGround(((TrackObject) overlayObjects[objIndex]).position, segmentVerts[farIdx][2].x, segmentVerts[farIdx][2].y) - ((TrackObject) overlayObjects[objIndex]).depthOffset) >= nearDepth && ((TrackObject) overlayObjects[objIndex]).transform.y - ((TrackObject) overlayObjects[objIndex]).depthOffset >= nearHeight); objIndex--)
                    {
                        projectObject((TrackObject) overlayObjects[objIndex], scratchVecs);
                        ((TrackObject) overlayObjects[objIndex]).draw(scratchVecs);
                    }
                }
            }
            else if (!inA && (inC || inD))
            {
                // A band with no screen height still gets the checkpointD or checkpointE edge
                // models, but no side fills.
                if (inC)
                {
                    if ((checkpointD.flags & 0x80) != 0)
                    {
                        drawStrips(checkpointD.start, checkpointD.end, checkpointD.leftModel, checkpointD.leftModel, pair, seg, checkpointD.useColorLeft, leftColor, checkpointD.useColorLeft, rightColor);
                    }
                    else if ((checkpointD.flags & 0x300) == 0x300)
                    {
                        drawStrips(checkpointD.start, checkpointD.end, checkpointD.leftModel, checkpointD.rightModel, pair, seg, checkpointD.useColorLeft, leftColor, checkpointD.useColorRight, rightColor);
                    }
                    else
                    {
                        if ((checkpointD.flags & 0x100) != 0)
                        {
                            drawStrips(checkpointD.start, checkpointD.end, checkpointD.leftModel, null, pair, seg, checkpointD.useColorLeft, leftColor, false, 0);
                        }
                        if ((checkpointD.flags & 0x200) != 0)
                        {
                            drawStrips(checkpointD.start, checkpointD.end, null, checkpointD.leftModel, pair, seg, false, 0, checkpointD.useColorLeft, rightColor);
                        }
                    }
                }
                else if (inD)
                {
                    if ((checkpointE.flags & 0x80) != 0)
                    {
                        drawStrips(checkpointE.start, checkpointE.end, checkpointE.leftModel, checkpointE.leftModel, pair, seg, checkpointE.useColorLeft, leftColor, checkpointE.useColorLeft, rightColor);
                    }
                    else if ((checkpointE.flags & 0x300) == 0x300)
                    {
                        drawStrips(checkpointE.start, checkpointE.end, checkpointE.leftModel, checkpointE.rightModel, pair, seg, checkpointE.useColorLeft, leftColor, checkpointE.useColorRight, rightColor);
                    }
                    else
                    {
                        if ((checkpointE.flags & 0x100) != 0)
                        {
                            drawStrips(checkpointE.start, checkpointE.end, checkpointE.leftModel, null, pair, seg, checkpointE.useColorLeft, leftColor, false, 0);
                        }
                        if ((checkpointE.flags & 0x200) != 0)
                        {
                            drawStrips(checkpointE.start, checkpointE.end, null, checkpointE.leftModel, pair, seg, false, 0, checkpointE.useColorLeft, rightColor);
                        }
                    }
                }
            }
            if (colorIndex > 0)
            {
                colorIndex--;
            }
            seg--;
        }
        while (seg > segIdxB);
        // Objects that no band reached are drawn last, over everything painted so far.
        for (; (objIndex) >= 0; objIndex--)
        {
            projectObject((TrackObject) overlayObjects[objIndex], scratchVecs);
            TrackObject obj;
            (obj = (TrackObject) overlayObjects[objIndex]).draw(scratchVecs);
        }
    }

    /**
     * Inclusive range test; a null checkpoint contains no segment.
     */
    private static boolean inCheckpoint(Checkpoint cp, int i)
    {
        if (cp != null && cp.start <= i && i <= cp.end)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // Left model vertices are mirrored to the left of the road center, right model vertices to the right
    private void drawStrips(int startSeg, int endSeg, FrameData leftModel, FrameData rightModel, int[] pair, int seg, boolean useLeftColor, int leftColor, boolean useRightColor, int rightColor)
    {
        // Face vertex indices are one-based and signed: a negative index takes the vertex from
        // pair[0] (the far segment) and a positive one from pair[1] (the near segment). A face
        // whose vertices all sit on one segment is an end cap. Far caps are drawn only when seg
        // equals startSeg, and near caps only when seg + 1 equals endSeg. Example: face {-1, -2,
        // 3} spans both segments and is always drawn.
        if (leftModel != null)
        {
            for (int face = leftModel.faces.length - 1; face >= 0; face--)
            {
                // abs(...) - 1 turns the signed index into a 0-based vertex index.
                int firstPrev = ((leftModel.faces[face][0] < 0) ? 1 : 0), idxA = pair[((leftModel.faces[face][0] < 0) ? -1 : 0) + 1];
                int idxB = pair[((leftModel.faces[face][1] < 0) ? -1 : 0) + 1];
                int idxC = pair[((leftModel.faces[face][2] < 0) ? -1 : 0) + 1];
                if (!(idxA == idxB && idxB == idxC) || ((firstPrev != 0) ? startSeg == seg : (endSeg == (seg + 1))))
                {
                    // Each left vertex sits at the centre x minus the half road width and minus
                    // the scaled model x, so the model extends outward from the left road edge;
                    // its height is the centre z plus the scaled model z.
                    int vA = Image2.abs(leftModel.faces[face][0]) - 1, xA = segmentVerts[idxA][3].x - Image2.mulFixed(segmentScales[idxA], leftModel.vertices[vA * 3]), zA = segmentVerts[idxA][3].z + Image2.mulFixed(segmentScales[idxA], leftModel.vertices[vA * 3 + 2]), wA = segmentVerts[idxA][3].y;
                    int vB = Image2.abs(leftModel.faces[face][1]) - 1, xB = segmentVerts[idxB][3].x - Image2.mulFixed(segmentScales[idxB], leftModel.vertices[vB * 3]), zB = segmentVerts[idxB][3].z + Image2.mulFixed(segmentScales[idxB], leftModel.vertices[vB * 3 + 2]), wB = segmentVerts[idxB][3].y;
                    int vC = Image2.abs(leftModel.faces[face][2]) - 1, xC = segmentVerts[idxC][3].x - Image2.mulFixed(segmentScales[idxC], leftModel.vertices[vC * 3]), zC = segmentVerts[idxC][3].z + Image2.mulFixed(segmentScales[idxC], leftModel.vertices[vC * 3 + 2]), wC = segmentVerts[idxC][3].y;
                    // Unless an override colour is passed, colours cycle per segment through the
                    // faceColors rows, picking row seg modulo the row count.
                    int color = useLeftColor ? leftColor : leftModel.faceColors[seg % leftModel.faceColors.length][face];
                    graphics.setColor(color);
                    graphics.fillTriangle(toScreenX(xA - wA), toScreenY(zA), toScreenX(xB - wB), toScreenY(zB), toScreenX(xC - wC), toScreenY(zC));
                }
            }
        }
        if (rightModel != null)
        {
            for (int face = 0; face < rightModel.faces.length; face++)
            {
                int firstPrev = ((rightModel.faces[face][0] < 0) ? 1 : 0), idxA = pair[((rightModel.faces[face][0] < 0) ? -1 : 0) + 1];
                int idxB = pair[((rightModel.faces[face][1] < 0) ? -1 : 0) + 1];
                int idxC = pair[((rightModel.faces[face][2] < 0) ? -1 : 0) + 1];
                if (!(idxA == idxB && idxB == idxC) || ((firstPrev != 0) ? startSeg == seg : (endSeg == (seg + 1))))
                {
                    // The right side adds the model x and the half road width instead of
                    // subtracting them.
                    int vA = Image2.abs(rightModel.faces[face][0]) - 1, xA = segmentVerts[idxA][3].x + Image2.mulFixed(segmentScales[idxA], rightModel.vertices[vA * 3]), zA = segmentVerts[idxA][3].z + Image2.mulFixed(segmentScales[idxA], rightModel.vertices[vA * 3 + 2]), wA = segmentVerts[idxA][3].y;
                    int vB = Image2.abs(rightModel.faces[face][1]) - 1, xB = segmentVerts[idxB][3].x + Image2.mulFixed(segmentScales[idxB], rightModel.vertices[vB * 3]), zB = segmentVerts[idxB][3].z + Image2.mulFixed(segmentScales[idxB], rightModel.vertices[vB * 3 + 2]), wB = segmentVerts[idxB][3].y;
                    int vC = Image2.abs(rightModel.faces[face][2]) - 1, xC = segmentVerts[idxC][3].x + Image2.mulFixed(segmentScales[idxC], rightModel.vertices[vC * 3]), zC = segmentVerts[idxC][3].z + Image2.mulFixed(segmentScales[idxC], rightModel.vertices[vC * 3 + 2]), wC = segmentVerts[idxC][3].y;
                    int color = useRightColor ? rightColor : rightModel.faceColors[seg % rightModel.faceColors.length][face];
                    graphics.setColor(color);
                    graphics.fillTriangle(toScreenX(xA + wA), toScreenY(zA), toScreenX(xB + wB), toScreenY(zB), toScreenX(xC + wC), toScreenY(zC));
                }
            }
        }
    }

    /**
     * Codes 13 and 14 act as reset keys: they raise resetFlag and drop all held input. Any other
     * code ORs its mask into keyState and replaces lastKeyState; unmapped codes add nothing.
     */
    public void handleKeyDown(int i)
    {
        if (i == 14 || i == 13)
        {
            resetFlag = true;
            keyState = 0;
            lastKeyState = 0;
        }
        else
        {
            lastKeyState = keyToMask(i);
            keyState |= lastKeyState;
        }
    }

    /**
     * Clears only the released key's bit. Most bits have two codes, so releasing either one clears
     * the bit even while the other is still held.
     */
    public final void handleKeyUp(int i)
    {
        int mask = keyToMask(i);
        keyState &= (~mask);
    }

    /**
     * Maps key codes to control bits. Bits 8, 2, 1, 4 and 16 each have two codes and 512 has one;
     * any other code gives 0.
     */
    protected static int keyToMask(int i)
    {
        switch (i)
        {
            case 3:
            case 17:
                return 8;
            case 5:
            case 19:
                return 2;
            case 6:
            case 16:
                return 1;
            case 7:
            case 20:
                return 4;
            case 9:
            case 18:
                return 16;
            case 12:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Same input reset as the reset keys: raises resetFlag and clears both key masks.
     */
    protected static void pause()
    {
        resetFlag = true;
        lastKeyState = 0;
        keyState = 0;
    }

    /**
     * Clears input and resetFlag, waits 500 ms, then runs the subclass's onStart hook.
     */
    public final void start()
    {
        lastKeyState = 0;
        keyState = 0;
        resetFlag = false;
        Main.sleep(500);
        onStart();
    }

    /**
     * Runs one frame and reports whether exitCode is set. After updateGame, unless resetFlag is
     * up, it plays the queued sound, calls Main.reset and sleeps for the rest of 71 ms. Example: a
     * 30 ms frame sleeps 41 ms, and an 80 ms frame gets sleep(0).
     */
    public final boolean isGameOver()
    {
        int startMillis = (int) Main.currentTimeMillis();
        updateGame();
        if (!resetFlag)
        {
            if (pendingSoundId != -1)
            {
                SoundManager.playSound(pendingSoundId);
                pendingSoundId = -1;
            }
            Main.reset();
            int elapsed;
            // Keep a frame period of about 71 ms
            if ((elapsed = 71 - ((int) Main.currentTimeMillis() - startMillis)) > 0)
            {
                int sleepMs;
                // Math.min caps the wait at 71 ms if the clock reads earlier than it did at the
                // frame start.
                Main.sleep(sleepMs = Math.min(71, elapsed));
            }
            else
            {
                Main.sleep(0);
            }
        }
        if (exitCode != 0)
        {
            return true;
        }
        return false;
    }

    public final void update()
    {
        onUpdate();
    }

    /**
     * Starts slot i at 7 so tickCooldown can count it down.
     */
    protected final void setCooldown(int i)
    {
        cooldownTimers[i] = 7;
    }

    /**
     * Steps slot i down by one and returns true when the remaining value is odd; at zero or below
     * it stays put and returns true. Starting from 7, successive calls give false, true, false,
     * true, false, true, false, and true from then on.
     */
    protected final boolean tickCooldown(int i)
    {
        if (cooldownTimers[i] <= 0)
        {
            return true;
        }
        cooldownTimers[i]--;
        if (cooldownTimers[i] % 2 == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds mesh objects into trackObjects[1], one per data row. Column 0 picks the model,
     * columns 1 to 3 give the position, 4 the kind and 5 scaleX. Column 6 is a colour row, or for
     * kind 8 the step value. Each unit shares the model's vertex and face arrays, and its
     * faceIndices start as 0, 1, 2 and so on.
     */
    protected final void loadTrackObjects(int[][] data, FrameData[] models)
    {
        int length = data.length;
        trackObjects[1] = new TrackObject[length];
        for (int i = 0; i < length; i++)
        {
            BattleUnit unit = (BattleUnit) (trackObjects[1][i] = new BattleUnit((byte) 1));
            FrameData model = models[data[i][0]];
            unit.verts = model.vertices;
            unit.position.x = data[i][1];
            unit.position.y = data[i][2];
            unit.position.z = data[i][3];
            unit.scaleX = data[i][5];
            unit.kind = (byte) data[i][4];
            unit.faces = model.faces;
            int length1 = unit.faces.length;
            unit.faceIndices = new byte[length1];
            for (byte k = 0; k < length1; k++)
            {
                unit.faceIndices[k] = k;
            }
            unit.faceDepths = null;
            unit.radius = unit.depthOffset = model.radius;
            if (unit.kind == 8)
            {
                unit.frames = model.faceColors;
                unit.stepFlag = (byte) data[i][6];
                // A stored step of 0 is raised to 1.
                if (unit.stepFlag == 0)
                {
                    unit.stepFlag = 1;
                }
            }
            else
            {
                // Other kinds keep one fixed row of face colours.
                unit.defaultFrame = model.faceColors[data[i][6]];
            }
            // Long loads keep the screen painting through maybeRepaint.
            maybeRepaint();
        }
    }

    /**
     * Forces GameMain to render once more than 80 ms have passed since the last forced render, so
     * a loop can call it on every item.
     */
    public final void maybeRepaint()
    {
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameTime > 80L)
        {
            lastFrameTime = now;
            GameMain.forceRender();
        }
    }

    /**
     * Draws the bottom bar: an image while pitchLocked is false, a fixed table string when it is
     * true.
     */
    protected final void drawTitleBar()
    {
        if (!pitchLocked)
        {
            Image2 img = GameMain.images[2];
            int h = screenHeight;
            graphics.drawImage(img, 0, h, 36);
            return;
        }
        Font2.drawString(1, GameMain.tableStrings[0][18], 0, screenHeight, 36);
    }

    /**
     * Draws the race summary: the wrapped goal title and subtitle, the place sprite, then rows for
     * race time, lapTotal shown as a time, and coins against the map target. Unless finished is
     * set, a last row shows whether checkGoal passed. Each row puts its label at the left and its
     * value at the right, and moves the value down a line when both would not fit in screenWidth -
     * 10.
     */
    protected final void drawResultsScreen()
    {
        int y = 0, half = screenWidth >> 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (titleLines == null)
        {
            titleLines = Menu.wrapText(GameMain.tableStrings[5][goalType], screenWidth);
            subtitleLines = Menu.wrapText(GameMain.tableStrings[6][goalType], screenWidth);
        }
        for (int i = 0; i < titleLines.length; i++)
        {
            Font2.drawString(1, titleLines[i], half, y, 17);
            y += Font2.getHeight(1);
        }
        for (int i = 0; i < subtitleLines.length; i++)
        {
            Font2.drawString(1, subtitleLines[i], half, y, 17);
            y += Font2.getHeight(1);
        }
        y += 62;
        if (hudOverlay != null)
        {
            hudOverlay.paint(half, y);
        }
        // Frame place + 1 of the 12-frame strip, centred on the screen's middle with its bottom at
        // y.
        ArrayUtil.drawSprite(lapIcon, half - (lapIcon.image.getWidth() / 12 >> 1), y - lapIcon.image.getHeight(), 12, 1, playerCar.place + 1, 0);
        y += 20;
        Font2.drawString(1, GameMain.tableStrings[7][2], 5, y, 20);
        if (Font2.stringWidth(GameMain.tableStrings[7][2] + " " + formatTime(raceTime)) > screenWidth - 10)
        {
            y += Font2.getHeight(1);
        }
        Font2.drawString(1, formatTime(raceTime), screenWidth - 5, y, 24);
        int y2 = y + Font2.getHeight(1);
        Font2.drawString(1, GameMain.tableStrings[7][3], 5, y2, 20);
        Font2.drawString(1, formatTime(lapTotal), screenWidth - 5, y2, 24);
        int y3 = y2 + Font2.getHeight(1);
        Font2.drawString(1, GameMain.tableStrings[7][4], 5, y3, 20);
        if (Font2.stringWidth(GameMain.tableStrings[7][4] + "" + coinCount + " " + GameMain.tableStrings[7][5] + " " + RacerScreens.mapTargets[goalType]) > screenWidth - 10)
        {
            y3 += Font2.getHeight(1);
        }
        Font2.drawString(1, ("" + coinCount + " " + GameMain.tableStrings[7][5] + " " + RacerScreens.mapTargets[goalType]), screenWidth - 5, y3, 24);
        int y4 = y3 + Font2.getHeight(1);
        if (!finished)
        {
            Font2.drawString(1, GameMain.tableStrings[7][6], 5, y4, 20);
            // String 7 or string 8 of table 7, depending on checkGoal.
            int idx = (checkGoal()) ? 7 : 8;
            if (Font2.stringWidth(GameMain.tableStrings[7][6] + GameMain.tableStrings[7][idx]) > screenWidth - 10)
            {
                y4 += Font2.getHeight(1);
            }
            Font2.drawString(1, GameMain.tableStrings[7][idx], screenWidth - 5, y4, 24);
            Font2.getHeight(1);
        }
    }

    /**
     * Handles the player car for one frame: speed, then steering angle and lateral speed from the
     * key bits, then a turn of the heading. Speed eases toward targetSpeed by acceleration per
     * frame without passing it.
     */
    protected final void updateSteering(Car car)
    {
        // Braking with bit 16 is ignored while the car has flag 256. It lowers speed by twice
        // acceleration, down to a floor of rampLimit percent of the second-to-last speedCurve
        // entry.
        if (!car.hasFlag(256) && (keyState & 16) != 0)
        {
            car.speed -= car.acceleration << 1;
            int minSpeed = Image2.percentOf(Car.speedCurve[Car.levelCount - 2], Car.rampLimit);
            if (car.speed <= minSpeed)
            {
                car.speed = minSpeed;
            }
        }
        else
        {
            // boostActive follows bit 8 every frame. Nitro is spent only while a charge is left
            // and the car has none of flags 4096, 15 or 256. Spending it marks hint 1 as seen,
            // hides that hint if it is shown, and sets playerRecovering, which fails goal type 3.
            playerCar.boostActive = (keyState & 8) != 0;
            if (playerCar.boostActive && playerCar.nitroCharge > 0 && (keyState & 8) != 0 && !car.hasFlag(4096) && !car.hasFlag(15) && !car.hasFlag(256))
            {
                hintFlags[1] = true;
                hideHintIf(1);
                playerCar.decrementNitro();
                playerRecovering = true;
            }
            if (car.speed < car.targetSpeed)
            {
                car.speed += car.acceleration;
                if (car.speed > car.targetSpeed)
                {
                    car.speed = car.targetSpeed;
                }
            }
            else if (car.speed > car.targetSpeed)
            {
                car.speed -= car.acceleration;
                if (car.speed < car.targetSpeed)
                {
                    car.speed = car.targetSpeed;
                }
            }
        }
        // Bit 2 lowers steerAngle and bit 4 raises it, kept within ±(steerRange - 1); with
        // steerRange 5, the angle stays in -4..4. Pressing against the current angle sets
        // steerLatched, which switches to steerTableAlt. Lateral speed changes by the table entry
        // for speedLevel and |steerAngle|, capped at ±13000.
        if ((keyState & 2) != 0)
        {
            if (car.steerAngle > 0)
            {
                car.steerLatched = true;
            }
            car.steerAngle--;
            if (car.steerAngle <= (-(Car.steerRange)))
            {
                car.steerAngle = -(Car.steerRange - 1);
            }
            if (!car.steerLatched)
            {
                car.lateralSpeed -= Car.steerTable[car.speedLevel][Image2.abs(car.steerAngle)];
            }
            else
            {
                car.lateralSpeed -= Car.steerTableAlt[car.speedLevel][Image2.abs(car.steerAngle)];
            }
            if (car.lateralSpeed < -13000)
            {
                car.lateralSpeed = -13000;
            }
        }
        else if ((keyState & 4) != 0)
        {
            if (car.steerAngle < 0)
            {
                car.steerLatched = true;
            }
            car.steerAngle++;
            if (car.steerAngle >= Car.steerRange)
            {
                car.steerAngle = Car.steerRange - 1;
            }
            if (!car.steerLatched)
            {
                car.lateralSpeed += Car.steerTable[car.speedLevel][Image2.abs(car.steerAngle)];
            }
            else
            {
                car.lateralSpeed += Car.steerTableAlt[car.speedLevel][Image2.abs(car.steerAngle)];
            }
            if (car.lateralSpeed > 13000)
            {
                car.lateralSpeed = 13000;
            }
        }
        else
        {
            // With no steer key, steerAngle moves one step toward 0 and lateral speed decays
            // toward 0 by brakeTable without changing sign.
            car.steerLatched = false;
            if (car.steerAngle != 0)
            {
                if (car.steerAngle > 0)
                {
                    car.steerAngle--;
                }
                else
                {
                    car.steerAngle++;
                }
            }
            if (car.lateralSpeed != 0)
            {
                if (car.lateralSpeed > 0)
                {
                    car.lateralSpeed -= Car.brakeTable[car.speedLevel][Image2.abs(car.steerAngle)];
                    if (car.lateralSpeed < 0)
                    {
                        car.lateralSpeed = 0;
                    }
                }
                else
                {
                    car.lateralSpeed += Car.brakeTable[car.speedLevel][Image2.abs(car.steerAngle)];
                    if (car.lateralSpeed > 0)
                    {
                        car.lateralSpeed = 0;
                    }
                }
            }
        }
        // A stopped car, or one with zero lateral speed, keeps its heading.
        if (car.speed == 0)
        {
            return;
        }
        if (car.lateralSpeed == 0)
        {
            return;
        }
        // Turn the heading by a vector perpendicular to it
        if (car.lateralSpeed < 0)
        {
            // The two signs use opposite perpendiculars, each scaled by |lateralSpeed|;
            // renormalize then restores unit length.
            tmpDirA.set(-car.heading.y, car.heading.x, 0).scale(-car.lateralSpeed);
        }
        else
        {
            tmpDirA.set(car.heading.y, -car.heading.x, 0).scale(car.lateralSpeed);
        }
        car.heading.add(tmpDirA).renormalize();
    }

    /**
     * Steers a computer car. Speed eases toward targetSpeed, slowing at twice the rate it speeds
     * up. The heading points at the start of segment nextSegment + lookAhead, capped at
     * currentSegment, and a non-zero slip moves that aim point sideways along the segment's
     * perpendicular.
     */
    protected final void updateCarTarget(Car car)
    {
        int seg = car.nextSegment + car.lookAhead, savedZ = car.heading.z;
        if (car.speed < car.targetSpeed)
        {
            car.speed += car.acceleration;
            if (car.speed > car.targetSpeed)
            {
                car.speed = car.targetSpeed;
            }
        }
        else if (car.speed > car.targetSpeed)
        {
            car.speed -= car.acceleration << 1;
            if (car.speed < car.targetSpeed)
            {
                car.speed = car.targetSpeed;
            }
        }
        if (seg > currentSegment)
        {
            seg = currentSegment;
        }
        int idx = seg % segmentCount;
        tmpDirB.copy(segmentVerts[idx][0]);
        if (car.slip > 0)
        {
            tmpDirC.set(segmentVerts[idx][2].y, -segmentVerts[idx][2].x, 0);
            tmpDirB.addScaled(tmpDirC, car.slip);
        }
        else if (car.slip < 0)
        {
            tmpDirC.set(-segmentVerts[idx][2].y, segmentVerts[idx][2].x, 0);
            tmpDirB.addScaled(tmpDirC, -car.slip);
        }
        // The old z is put back after normalising, so vertical motion such as a fall survives the
        // re-aim.
        car.heading.copy(tmpDirB).sub(car.position).renormalize();
        car.heading.z = savedZ;
    }

    /**
     * Same as updateCarTarget.
     */
    protected final void refreshCar(Car car)
    {
        updateCarTarget(car);
    }

    /**
     * Splits the offset from the segment start into the distance along the segment direction and
     * the offset across it. A car more than trackHalfWidth across is pulled back inside distance
     * edgeLimit.
     */
    public final void updateCarPosition(Car car)
    {
        int idx = car.segment % segmentCount;
        Vec3 seg = segmentVerts[idx][2];
        tmpDirD.copy(car.position).sub(segmentVerts[idx][0]);
        // along and across are the offset's dot products with the segment direction and with its
        // perpendicular.
        int along = (Image2.mulFixed(tmpDirD.x, seg.x) - Image2.mulFixed(tmpDirD.y, -seg.y)), across = (Image2.mulFixed(tmpDirD.x, -seg.y) + Image2.mulFixed(tmpDirD.y, seg.x));
        car.alongOffset = along;
        if (Image2.abs(across) > trackHalfWidth)
        {
            int limit;
            // Outside the edge, along becomes along × (2 - edgeLimit / |across|) and across is set
            // to ±edgeLimit. Example: along 10.0, across 8.0 and edgeLimit 4.0 give along 15.0 and
            // across 4.0.
            along += along - Image2.mulFixed(Image2.divFixed(limit = edgeLimit, Image2.abs(across)), along);
            int signedDist = ((across < 0) ? (-limit) : limit);
            tmpDirD.x = (Image2.mulFixed(along, seg.x) - Image2.mulFixed(signedDist, seg.y));
            tmpDirD.y = (Image2.mulFixed(along, seg.y) + Image2.mulFixed(signedDist, seg.x));
            // Respawnable cars without state bit 1 get a bump event; the player's first such hit
            // sets playerFinished, which fails goal type 0. Other cars are turned to face the
            // direction of prevSegment.
            if (car.respawnable && (car.stateFlags & 1) == 0)
            {
                car.onEvent(Car.EVENT_BUMP);
                if (!playerFinished && car == playerCar)
                {
                    playerFinished = true;
                }
            }
            else
            {
                int savedZ = car.facing.z;
                car.facing.copy(segmentVerts[car.prevSegment % segmentCount][2]);
                car.facing.z = savedZ;
                car.facing.normalize();
                car.heading.copy(car.facing);
            }
        }
        // limitY is the road height at this along distance: the segment start height plus slope
        // times along. Inside the edge, tmpDirD still holds the original offset, so only z can
        // change below.
        int limitY = Image2.mulFixed(seg.z, along) + segmentVerts[idx][0].z;
        tmpDirD.add(segmentVerts[idx][0]);
        car.position.copy(tmpDirD);
        // At or below the road surface, within GRAVITY, the car is either respawned, sent
        // into a fall over checkpointB, or held on the surface.
        if (car.position.z <= limitY + GRAVITY)
        {
            // A positive nextCheckpoint marks a fall in progress. The car respawns once
            // prevSegment reaches that segment or the car is more than 4.0 (262144) below the
            // road. It reappears one segment past the stored one, stopped, with bit 0x100 cleared.
            if (car.nextCheckpoint > 0)
            {
                if (car.prevSegment >= car.nextCheckpoint || car.position.z < limitY - 262144)
                {
                    car.nextCheckpoint++;
                    if (car == playerCar)
                    {
                        // Move the nearby rivals along with the player
                        for (int j = 0; j < cars.length; j++)
                        {
                            Car other;
                            // Cars with finishedIndex 2 to 8 and a non-negative rankKey keep their
                            // speed and their segment gap to the player, capped at currentSegment.
                            // Example: a player respawning at 121 from segment 118, with a car at
                            // 121, puts that car at 124.
                            if ((other = cars[j]).finishedIndex <= 8 && other.finishedIndex >= 2 && other.rankKey >= 0)
                            {
                                int target;
                                if ((target = (playerCar.nextCheckpoint + (other.prevSegment - playerCar.prevSegment))) > currentSegment)
                                {
                                    target = currentSegment;
                                }
                                resetCarAt(other, target, other.stateFlags & ~0x100, other.speed);
                            }
                        }
                    }
                    car.onEvent(Car.EVENT_BUMP);
                    resetCarAt(car, car.nextCheckpoint, car.stateFlags & ~0x100, 0);
                    if (car == playerCar)
                    {
                        // The player's camera is snapped to the new spot rather than eased there.
                        setCameraTarget(playerCar);
                        updateCamera(playerCar.position, playerCar.facing);
                        return;
                    }
                }
            }
            else if (inCheckpoint(checkpointB, car.prevSegment) && checkpointB.end < Integer.MAX_VALUE)
            {
                // Over checkpointB with a finite end, the car records that end as its respawn
                // segment. Unless it is already falling, it gets bit 0x100 and starts down at
                // -GRAVITY.
                car.nextCheckpoint = checkpointB.end;
                if (!car.hasFlag(256))
                {
                    car.stateFlags |= 0x100;
                    car.heading.z = -GRAVITY;
                    return;
                }
            }
            else
            {
                // Otherwise the car is held on the road surface and bit 0x100 is cleared.
                car.position.z = limitY;
                car.stateFlags &= ~0x100;
            }
        }
    }

    /**
     * Places a car at a segment start, facing and heading along it, with the given flags and speed
     * and no fall pending. The stored counters stay unwrapped, and only the geometry lookup wraps.
     * Example: with 100 segments, segment 230 takes geometry from index 30 and sets nextSegment to
     * 231.
     */
    protected static void resetCarAt(Car car, int segment, int flags, int speed)
    {
        int i = segment % segmentCount;
        car.position.copy(activeRaceInstance.segmentVerts[i][0]);
        car.facing.copy(activeRaceInstance.segmentVerts[i][2]);
        car.heading.copy(activeRaceInstance.segmentVerts[i][2]);
        car.nextCheckpoint = -1;
        car.stateFlags = flags;
        car.prevSegment = segment;
        car.segment = segment;
        car.nextSegment = segment + 1;
        car.speed = speed;
    }

    /**
     * Updates the eye for this frame. While the player has flag 16, the eye slides back along the
     * car direction by steerAccumX and down by steerAccumY. steerAccumX grows by 6553, about 0.1,
     * per frame until it passes 2.0, and steerAccumY grows to about 1/3; both wind back at the
     * same rates once the flag clears. camTarget then moves toward its resting offset by at most
     * maxDist, and the projection terms are rebuilt from the new view.
     */
    protected final void updateCamera(Vec3 carPos, Vec3 carDir)
    {
        camPosition.copy(carPos);
        camVelocity.copy(carDir);
        if (playerCar.hasFlag(16))
        {
            if (steerAccumX < 131072)
            {
                steerAccumX += 6553;
            }
            if (steerAccumY < 21845)
            {
                steerAccumY += 3276;
            }
            camVelocity.negate();
            camPosition.addScaled(camVelocity, steerAccumX);
            camVelocity.copy(carDir);
        }
        else
        {
            if (steerAccumX > 0)
            {
                steerAccumX -= 6553;
                if (steerAccumX < 0)
                {
                    steerAccumX = 0;
                }
                else
                {
                    camVelocity.negate();
                    camPosition.addScaled(camVelocity, steerAccumX);
                    camVelocity.copy(carDir);
                }
            }
            if (steerAccumY > 0)
            {
                steerAccumY -= 3276;
                if (steerAccumY < 0)
                {
                    steerAccumY = 0;
                }
            }
        }
        RaceGameCanvas self = this;
        this.tmpMatrix.copy(self.camVelocity);
        self.tmpMatrix.negate();
        self.tmpMatrix.scale(cameraYaw);
        self.tmpMatrix.translate(0, 0, cameraZ - self.steerAccumY);
        // behind records which side of camTarget the new offset lies on; it sets the scroll
        // direction of the horizon strips.
        int behind = self.camTarget.side(self.tmpMatrix) < 0 ? 1 : 0;
        self.tmpMatrix.sub(self.camTarget);
        int dist = Image2.length3(self.tmpMatrix.x, self.tmpMatrix.y, self.tmpMatrix.z);
        // checkpointH.viewDistance, when present, replaces MAX_DEPTH as the per-frame limit.
        int maxDist = self.checkpointH != null ? self.checkpointH.viewDistance : MAX_DEPTH;
        int skidStep = self.skidPattern.length - 1;
        int smokeStep = self.smokePattern.length - 1;
        // The camera follows its target, moving at most maxDist per frame
        if (dist >= maxDist)
        {
            Vec3 m = self.tmpMatrix;
            m.x = Image2.divFixed(m.x, dist);
            m.y = Image2.divFixed(m.y, dist);
            m.z = Image2.divFixed(m.z, dist);
            m.scale(maxDist);
        }
        else
        {
            // Shorter moves pick a pattern entry in proportion: index = (length - 1) × dist /
            // maxDist. Example: a five-entry pattern and dist at half of maxDist give index 2;
            // moves of maxDist or more use the last entry.
            skidStep = Image2.mulFixed(Image2.divFixed(skidStep << 16, maxDist), dist) >> 16;
            smokeStep = Image2.mulFixed(Image2.divFixed(smokeStep << 16, maxDist), dist) >> 16;
        }
        self.camTarget.add(self.tmpMatrix);
        self.tmpMatrix.copy(self.camTarget);
        self.camOrigin.copy(self.camPosition);
        self.camOrigin.add(self.tmpMatrix);
        // The eye is raised by baseHeight and lowered by a quarter of steerAccumY.
        self.camOrigin.z += baseHeight - (self.steerAccumY >> 2);
        self.tmpMatrix.negate();
        self.tmpMatrix.normalize();
        self.viewDirection.copy(self.tmpMatrix);
        self.yawSin = Image2.length2(self.viewDirection.x, self.viewDirection.y);
        self.sinCosA = Image2.divFixed(self.viewDirection.x, self.yawSin);
        self.sinCosB = Image2.divFixed(self.viewDirection.y, self.yawSin);
        self.tiltCos = -(self.viewDirection.z);
        // slipAngle is targetSpeed times tiltCos, so the horizon row shifts with the camera's
        // pitch.
        self.slipAngle = Image2.mulFixed(RaceGameCanvas.targetSpeed, self.tiltCos);
        if (dist != 0 && self.skidSprite != null)
        {
            // Each strip scrolls by its pattern entry, backwards when behind is set, then wraps
            // into [0, frame << 16). Example: frame 64 and an offset of -3.0 become 61.0.
            self.skidOffset = (behind != 0) ? (self.skidOffset - self.skidPattern[skidStep]) : (self.skidOffset + self.skidPattern[skidStep]);
            self.skidOffset %= (self.skidFrame << 16);
            if (self.skidOffset < 0)
            {
                self.skidOffset += (self.skidFrame << 16);
            }
        }
        if (dist != 0 && self.smokeSprite != null)
        {
            self.smokeOffset = (behind != 0) ? (self.smokeOffset - self.smokePattern[smokeStep]) : (self.smokeOffset + self.smokePattern[smokeStep]);
            self.smokeOffset %= (self.smokeFrame << 16);
            if (self.smokeOffset < 0)
            {
                self.smokeOffset += (self.smokeFrame << 16);
            }
        }
    }

    /**
     * Snaps camTarget to its resting offset, cameraYaw back along -facing and cameraZ up, so the
     * next updateCamera starts without lag.
     */
    public final void setCameraTarget(Car car)
    {
        camTarget.copy(car.facing);
        camTarget.negate();
        camTarget.scale(RaceGameCanvas.cameraYaw);
        camTarget.translate(0, 0, cameraZ);
    }

    /**
     * forwardDot is the horizontal dot product of the view and the heading, divided by yawSin.
     * When the heading is a unit vector with no height, it is the cosine between their ground
     * directions. aligned records the sign from side().
     */
    public final void computeCarDir(Car car)
    {
        tmpPos.copy(car.heading);
        car.forwardDot = (Image2.mulFixed(viewDirection.x, tmpPos.x) + Image2.mulFixed(viewDirection.y, tmpPos.y));
        car.forwardDot = Image2.divFixed(car.forwardDot, yawSin);
        car.aligned = (viewDirection.side(tmpPos) >= 0);
    }

    /**
     * Applies a track object's effect to a car that reaches it; the object's kind picks the rule
     * and triggerTable supplies the numbers. The goal counters only count the player.
     */
    public final void checkPickup(Car car, TrackObject obj)
    {
        switch (obj.kind)
        {
            case 3:
                // Kind 3 gives a touching car a random messageTable entry as its pickup, unless it
                // already holds one; the player may take another while flagB is set. For the
                // player it also restarts cooldown slot 0, shown as a rolling icon by
                // drawPickupIcon, and offers hint 0.
                if ((car.pickupType != 0 && (car != playerCar || !flagB)) || !isClose(car, obj))
                {
                    break;
                }
                obj.reset();
                if (car == playerCar)
                {
                    flagA = false;
                    flagB = false;
                    setCooldown(0);
                    showHint(0);
                }
                car.pickupType = (messageTable[Image2.abs(ArrayUtil.random(10)) % messageTable.length]);
                break;
            case 4:
                // Kinds 4 and 5 launch the car, setting bit 0x100 and adding a lift to heading.z.
                // Kind-1 cars under 15 percent of the second-to-last speedCurve entry, and cars
                // with flag 256, are skipped.
                if ((car.kind == 1 && car.speed < Image2.percentOf(Car.speedCurve[Car.levelCount - 2], 15)) || car.hasFlag(256) || !isAhead(car, obj, triggerTable[4][0]))
                {
                    break;
                }
                car.stateFlags |= 0x100;
                car.heading.z += triggerTable[4][1];
                break;
            case 5:
                if ((car.kind == 1 && car.speed < Image2.percentOf(Car.speedCurve[Car.levelCount - 2], 15)) || car.hasFlag(256) || !isAheadFirst(car, obj, triggerTable[5][0], triggerTable[5][1]))
                {
                    break;
                }
                car.stateFlags |= 0x100;
                car.heading.z += triggerTable[5][2];
                if (car == playerCar)
                {
                    bumpCounter++;
                }
                break;
            case 6:
                // Kind 6 sets flag 16, which also moves the camera for the player. It raises
                // targetSpeed to (100 + bonus) percent of the second-to-last speedCurve entry,
                // capped at the top maxSpeed, and sets ruleTime from the table. Example: a bonus
                // of 30 gives 130 percent.
                if (car.hasFlag(16) || !isAheadFirst(car, obj, triggerTable[6][0], triggerTable[6][1]))
                {
                    break;
                }
                car.stateFlags |= 0x10;
                int speedBonus = 100 + triggerTable[6][2];
                car.targetSpeed = Image2.percentOf(Car.speedCurve[Car.levelCount - 2], speedBonus);
                if (car.targetSpeed > Car.maxSpeed[Car.levelCount - 1])
                {
                    car.targetSpeed = Car.maxSpeed[Car.levelCount - 1];
                }
                car.ruleTime = triggerTable[6][3];
                if (car == playerCar)
                {
                    hitCounter++;
                }
                break;
            case 7:
                if (isClose(car, obj))
                {
                    car.onEvent(Car.EVENT_BUMP);
                }
                break;
            case 9:
            case 10:
            case 11:
                // Kinds 9 to 11 shift cars that are not kind 1. slip becomes shift percent of
                // drawStepX, and prevSlip keeps the old slip, or takes the lead car's slip when
                // boostTime is not positive. Bit 0x2000 then blocks a second shift. Example: a
                // shift of -25 gives a slip of minus a quarter of drawStepX.
                if (car.kind == 1 || car.hasFlag(0x2000) || !isAhead(car, obj, triggerTable[obj.kind][0]))
                {
                    break;
                }
                int shift = triggerTable[obj.kind][2];
                car.prevSlip = car.slip;
                // A negative shift is a leftward slip. Its size goes through abs before scaling,
                // unlike the positive case.
                car.slip = (shift < 0) ? (-Image2.percentOf(drawStepX, Image2.abs(shift))) : Image2.percentOf(drawStepX, shift);
                car.boostTime = triggerTable[obj.kind][1];
                if (car.boostTime <= 0)
                {
                    car.prevSlip = leadCar.slip;
                }
                car.stateFlags |= 0x2000;
                break;
            case 12:
                // Kind 12 is a coin for the player only; the lastPickupPos check stops one
                // position from counting twice in a row.
                if (car != playerCar || !isClose(car, obj))
                {
                    break;
                }
                Vec3 lastPos = lastPickupPos, objPos = obj.position;
                if (!(lastPos.x == objPos.x && lastPos.y == objPos.y && lastPos.z == objPos.z))
                {
                    lastPickupPos.copy(obj.position);
                    obj.reset();
                    coinCount++;
                    setCooldown(1);
                }
                break;
            case 14:
                // Kinds 7 and 14 bump a touching car; kind 14 also counts a wreck for the player
                // unless it has flag 0x200.
                if (isClose(car, obj))
                {
                    car.onEvent(Car.EVENT_BUMP);
                    if (car == playerCar && !playerCar.hasFlag(0x200))
                    {
                        wreckCounter++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests goalType against this race's counters and flags. minCondition is the threshold for the
     * counted goals, which pass at or above it; type 7 instead passes at or below it. Unknown
     * types fail.
     */
    protected final boolean checkGoal()
    {
        boolean result = false;
        switch (goalType)
        {
            case 0:
                return !playerFinished;
            case 1:
                return hitCounter >= minCondition;
            case 2:
                return bumpCounter >= minCondition;
            case 3:
                return !playerRecovering && boostActive;
            case 4:
                return scoreCounter >= minCondition;
            case 5:
                return medalCounter >= minCondition;
            case 6:
                return raceFinished;
            case 7:
                return wreckCounter <= minCondition;
            default:
                ;
        }
        return result;
    }

    /**
     * Turns a frame count into MM:SS text, taking each frame as 71 ms. Example: 1000 frames are 71
     * seconds, giving the digits 0 and 1, a colon, then 1 and 1, that is 01:11. The first digit is
     * total minutes divided by 10 and can grow past one digit.
     */
    public static final String formatTime(int ticks)
    {
        int total;
        int h = ((total = ticks * 71 / 1000) / 60 / 10), m = ((total) / 60 % 10), s10 = ((total % 60) / 10), s1 = (((total) % 60) % 10);
        return new StringBuffer().append(h).append(m).append(':').append(s10).append(s1).toString();
    }

    /**
     * Packs the same four digits as formatTime into nibbles, with tens of minutes lowest and
     * single seconds highest. Example: 1000 frames give 0x1110.
     */
    public static final int packTime(int ticks)
    {
        int total;
        int h = ((total = (ticks) * 71 / 1000) / 60 / 10), m = ((total) / 60 % 10), s10 = ((total % 60) / 10), s1 = (((total) % 60) % 10);
        return (s1 << 12) | (s10 << 8) | (m << 4) | h;
    }

    /**
     * Draws the active hint text, if any, one font line per row starting at y 90.
     */
    protected final void drawHud()
    {
        if (hudLines == null)
        {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int n = 90;
        for (int i = 0; i < hudLines.length; i++)
        {
            Font2.drawString(1, hudLines[i], 15, n, 20);
            n += Font2.getHeight(1);
        }
    }

    /**
     * Shows each hint at most once, since hintFlags marks it as used. The text is wrapped to
     * screenWidth - 30 to match drawHud's 15-pixel left margin.
     */
    protected final void showHint(int index)
    {
        if (hintFlags[index])
        {
            return;
        }
        hudIndex = index;
        hintFlags[index] = true;
        hudLines = Menu.wrapText(GameMain.tableStrings[17][index], screenWidth - 30);
    }

    /**
     * Hides the hint only if index is the one being shown, and reports whether it did.
     */
    protected final boolean hideHintIf(int index)
    {
        if (hudLines != null && hudIndex == index)
        {
            hudLines = null;
            hudIndex = -1;
            return true;
        }
        return false;
    }

    protected final void clearHint()
    {
        hudLines = null;
        hudIndex = -1;
    }

    /**
     * Builds sprite cars into trackObjects[2] from rows holding a model index, a position and a
     * kind. depthOffset takes the model radius for draw ordering, and radius takes the hit radius
     * used by isClose. Each actor acquires its model's sprite.
     */
    public final void loadCars(int[][] data, FrameData[] models)
    {
        int length = data.length;
        trackObjects[2] = new TrackObject[length];
        for (int i = 0; i < length; i++)
        {
            trackObjects[2][i] = new CarActor();
            CarActor actor = (CarActor) trackObjects[2][i];
            FrameData model = models[data[i][0]];
            actor.position.x = data[i][1];
            actor.position.y = data[i][2];
            actor.position.z = data[i][3];
            actor.kind = (byte) data[i][4];
            actor.depthOffset = model.radius;
            actor.radius = model.hitRadius;
            actor.spriteId = model.spriteId;
            actor.toggleFlag = model.toggleFlag;
            Sprite.acquire(model.spriteId);
            maybeRepaint();
        }
    }

    /**
     * Reads a strip model of the kind drawStrips uses: one skipped byte and the radius, then
     * vertices as x and z only, with y left 0. Faces follow as signed one-based bytes, then one
     * colour row per frame and one shade row per set, each with one entry per face.
     */
    public static void readModel(DataInput in, FrameData model)
    {
        in.readByte();
        model.radius = in.readInt();
        short count = in.readShort();
        model.vertices = new int[count * 3];
        for (int i = 0; i < count; i++)
        {
            model.vertices[i * 3] = in.readInt();
            model.vertices[i * 3 + 2] = in.readInt();
        }
        short faceCount = in.readShort();
        model.faces = new byte[faceCount][3];
        for (int i = 0; i < faceCount; i++)
        {
            for (int j = 0; j < 3; j++)
                model.faces[i][j] = in.readByte();
        }
        short frameCount = in.readShort();
        model.faceColors = new int[frameCount][faceCount];
        for (int i = 0; i < frameCount; i++)
        {
            for (int j = 0; j < faceCount; j++)
                model.faceColors[i][j] = in.readInt();
        }
        short shortCount = in.readShort();
        model.faceShades = new short[shortCount][faceCount];
        for (int i = 0; i < shortCount; i++)
        {
            for (int j = 0; j < faceCount; j++)
                model.faceShades[i][j] = in.readShort();
        }
    }

    /**
     * Versions 0 and 1 read a mesh like readModel but store y, and store z only for version 0. A
     * count over 127 ends the read with later fields unset, since faces hold indices in bytes. Any
     * other version reads a sprite record: a sprite id, then tagged fields for radius, toggleFlag
     * and hitRadius.
     */
    public static void readObjectModel(DataInput in, FrameData model, int version)
    {
        if (version == 0 || version == 1)
        {
            in.readByte();
            model.radius = in.readInt();
            short vCount;
            if ((vCount = in.readShort()) > 127)
            {
                return;
            }
            // This count bounds how many entries projectObject writes into its output array.
            if (vCount > maxVertexCount)
            {
                maxVertexCount = vCount;
            }
            model.vertices = new int[vCount * 3];
            for (int i = 0; i < vCount; i++)
            {
                model.vertices[i * 3] = in.readInt();
                model.vertices[i * 3 + 1] = in.readInt();
                model.vertices[i * 3 + 2] = ((version == 0) ? in.readInt() : 0);
            }
            short fCount;
            if ((fCount = in.readShort()) > 127)
            {
                return;
            }
            model.faces = new byte[fCount][3];
            for (int i = 0; i < fCount; i++)
            {
                for (int j = 0; j < 3; j++)
                    model.faces[i][j] = in.readByte();
            }
            short frameCount = in.readShort();
            model.faceColors = new int[frameCount][];
            for (int i = 0; i < frameCount; i++)
            {
                int[] frame = new int[fCount];
                for (int j = 0; j < fCount; j++)
                    frame[j] = in.readInt();
                model.faceColors[i] = frame;
            }
            short shortCount = in.readShort();
            model.faceShades = new short[shortCount][fCount];
            for (int i = 0; i < shortCount; i++)
            {
                for (int j = 0; j < fCount; j++)
                    model.faceShades[i][j] = in.readShort();
            }
        }
        else
        {
            model.spriteId = in.readByte();
            short count = in.readShort();
            int hasHitRadius = 0;
            for (int i = 0; i < count; i++)
            {
                byte tag;
                switch (tag = in.readByte())
                {
                    case 0:
                        model.radius = in.readInt();
                        break;
                    case 1:
                        model.toggleFlag = in.readBoolean();
                        break;
                    case 2:
                        model.hitRadius = in.readInt();
                        hasHitRadius = 1;
                        break;
                    default:
                        break;
                }
            }
            // Without a hit radius tag, the hit radius equals radius.
            if (hasHitRadius == 0)
            {
                model.hitRadius = model.radius;
            }
        }
    }

    /**
     * Sphere overlap: true when the squared distance is below the squared sum of the radii.
     * Example: radii 1.0 and 0.5 touch when the distance is under 1.5, a squared value under 2.25.
     */
    protected final boolean isClose(TrackObject first, TrackObject second)
    {
        tmpDeltaA.copy(first.position).sub(second.position);
        int sum = first.radius + second.radius;
        if (Image2.squaredLength3(tmpDeltaA.x, tmpDeltaA.y, tmpDeltaA.z) < Image2.mulFixed(sum, sum))
        {
            return true;
        }
        return false;
    }

    /**
     * Compares absolute positions projected on the direction of the car's previous segment: true
     * once the car is within range before the object or past it. Example: an object at 100 along
     * with range 10 gives true for a car past 90.
     */
    private boolean isAhead(Car car, TrackObject obj, int range)
    {
        Vec3 seg = segmentVerts[car.prevSegment % segmentCount][2];
        int carAlong = Image2.mulFixed(car.position.x, seg.x) - Image2.mulFixed(car.position.y, -seg.y), objAlong;
        if ((objAlong = (Image2.mulFixed(obj.position.x, seg.x) - Image2.mulFixed(obj.position.y, -seg.y))) - range < carAlong)
        {
            return true;
        }
        return false;
    }

    /**
     * Measures the car's offset from the object along the object's segment, or along the segment
     * before when segment equals prevSegment. Example: range 2.0 and limit 1.0 give true for a car
     * 1.5 behind and 0.5 aside, and false once it is ahead.
     */
    private boolean isAheadFirst(Car car, TrackObject obj, int range, int limit)
    {
        int segIdx = (obj.segment == obj.prevSegment ? obj.segment - 1 : obj.segment) % segmentCount;
        Vec3 seg = segmentVerts[segIdx][2];
        tmpDeltaB.copy(car.position).sub(obj.position);
        int along = (Image2.mulFixed(tmpDeltaB.x, seg.x) - Image2.mulFixed(tmpDeltaB.y, -seg.y)), across = (Image2.mulFixed(tmpDeltaB.x, -seg.y) + Image2.mulFixed(tmpDeltaB.y, seg.x));
        // True when the car is less than range behind the object along the segment and less than
        // limit to its side.
        if (along > -range && along < 0 && Image2.abs(across) < limit)
        {
            return true;
        }
        return false;
    }

    /**
     * Starts a skid on each car that has neither flag 512 nor flag 2, setting skidTimer to
     * Car.skidThreshold and raising bit 2, so a skid already running is not restarted.
     */
    public static void applySkidFlags(Car first, Car second)
    {
        if (!first.hasFlag(512) && !first.hasFlag(2))
        {
            first.skidTimer = Car.skidThreshold;
            first.stateFlags |= 2;
        }
        if (!second.hasFlag(512) && !second.hasFlag(2))
        {
            second.skidTimer = Car.skidThreshold;
            second.stateFlags |= 2;
        }
    }

    /**
     * Fills the screen with one colour and, in alternating 500 ms periods, shows menuLabels
     * centred, starting one line above the middle.
     */
    protected final void drawBlink()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(6830531);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (System.currentTimeMillis() - nextBlinkTime > 500L)
        {
            nextBlinkTime = System.currentTimeMillis();
            blinkState = !blinkState;
        }
        if (blinkState)
        {
            int y = (screenHeight >> 1) - Font2.getHeight(1);
            for (int i = 0; i < menuLabels.length; i++)
            {
                Font2.drawString(1, menuLabels[i], screenWidth >> 1, y, 17);
                y += Font2.getHeight(1);
            }
        }
    }

    /**
     * Five bars 13 pixels apart. Example: speedLevel 2 while moving lights three bars in colours 1
     * to 3, and the other two use colour 0.
     */
    protected static void drawSpeedBars()
    {
        int[] colors = {0x4C8EC3, 0xA0FF6E, 0xFCFA06, 0xFEB800, 0xFF6F00, 0xFE5105};
        // Bars light up to speedLevel + 1 while the car moves; colours[0] is the unlit colour.
        int lit = playerCar.speed > 0 ? playerCar.speedLevel + 1 : 0;
        for (int i = 0; i < colors.length - 1; i++)
        {
            if (i < lit)
                graphics.setColor(colors[i + 1]);
            else
                graphics.setColor(colors[0]);
            graphics.fillRect(10 + i * 13, 27, 12, 9);
        }
    }

    /**
     * Draws the held pickup over its backing icon at y 45. While slot 0 is counting and flagA is
     * clear, the frame is a random one of nine; otherwise it is the frame for pickupType 15 to 23.
     * Any other type draws nothing.
     */
    protected final void drawPickupIcon()
    {
        if (playerCar.pickupType != 0)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int frame;
            // While the pickup is still rolling, show a random icon
            if (!flagA && cooldownTimers[0] > 0)
            {
                frame = Image2.abs(ArrayUtil.random(10)) % 9;
            }
            else
            {
                switch (playerCar.pickupType)
                {
                    case 15:
                        frame = 3;
                        break;
                    case 16:
                        frame = 1;
                        break;
                    case 17:
                        frame = 0;
                        break;
                    case 18:
                        frame = 2;
                        break;
                    case 19:
                        frame = 4;
                        break;
                    case 20:
                        frame = 5;
                        break;
                    case 21:
                        frame = 6;
                        break;
                    case 22:
                        frame = 8;
                        break;
                    case 23:
                        frame = 7;
                        break;
                    default:
                        return;
                }
            }
            int x = (screenWidth >> 1) - (speedIcon.image.getWidth() >> 1);
            graphics.drawImage(speedIcon, x, 45, 20);
            int width = speedIcon.image.getWidth();
            int height = speedIcon.image.getHeight();
            int frameW = positionIcon.image.getWidth() / 9;
            int frameH = positionIcon.image.getHeight();
            ArrayUtil.drawSprite(positionIcon, x + (width - frameW >> 1), 45 + (height - frameH >> 1), 9, 1, frame, 0);
        }
    }

    /**
     * Draws two digits, a separator frame and two more digits from gearDisplay, lowest nibble
     * first. The field is shifted right by 12 during the call, so it must be set again before the
     * next draw. Example: 0x1110 from packTime draws 0, 1, separator, 1, 1.
     */
    protected final void drawGearDisplay()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int x = screenWidth - 80;
        ArrayUtil.drawSprite(lapIcon, x, 6, 12, 1, gearDisplay & 0xF, 0);
        int x1 = x + iconSpacing;
        ArrayUtil.drawSprite(lapIcon, x1, 6, 12, 1, (gearDisplay >>= 4) & 0xF, 0);
        int x2 = x1 + iconSpacing;
        ArrayUtil.drawSprite(lapIcon, x2, 6, 12, 1, 11, 0);
        int x3 = x2 + iconSpacing;
        ArrayUtil.drawSprite(lapIcon, x3, 6, 12, 1, (gearDisplay >>= 4) & 0xF, 0);
        int x4 = x3 + iconSpacing;
        ArrayUtil.drawSprite(lapIcon, x4, 6, 12, 1, (gearDisplay >>= 4) & 0xF, 0);
    }

    /**
     * Example: gaugeWidth 90 with a nitroGauge of 50.0 gives 30-pixel thirds and a split at 15
     * pixels. gaugeLeft covers x 50 to 65 and gaugeRight from 65 on.
     */
    protected final void drawGauges()
    {
        int third = gaugeWidth / 3;
        // The gauge is split at a position taken from nitroGauge; each full third shows one
        // nitro charge.
        int fill = (Image2.percentOf(third << 16, playerCar.nitroGauge >> 16) >> 16);
        graphics.setClip(50, 3, fill, gaugeHeight);
        graphics.drawImage(gaugeLeft, 50, 3, 20);
        graphics.setClip(fill + 50, 3, gaugeWidth - fill, gaugeHeight);
        graphics.drawImage(gaugeRight, 50, 3, 20);
        for (int i = 0; i < 3; i++)
        {
            if (playerCar.nitroCharge > i)
            {
                graphics.setClip(50 + i * third, 3, third, gaugeHeight);
                graphics.drawImage(gaugeFill, 50, 3, 20);
            }
        }
    }

    /**
     * Draws lapDisplay + 1, then frame 10, then the tireWear frame, all from the 12-frame lapIcon
     * strip.
     */
    protected final void drawLapDisplay()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int x = screenWidth - 50;
        int step = lapIcon.image.getWidth() / 12;
        int height = lapIcon.image.getHeight();
        ArrayUtil.drawSprite(lapIcon, x, 25, 12, 1, lapDisplay + 1, 0);
        int x2 = x + step;
        int y = 25 + (height - 15);
        ArrayUtil.drawSprite(lapIcon, x2, y, 12, 1, 10, 0);
        int x4 = x2 + iconSpacing;
        ArrayUtil.drawSprite(lapIcon, x4, y, 12, 1, tireWear, 0);
    }

    protected final void drawPositionDisplay()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(titleIcon, 10, 37, 20);
        // coinCount selects the lapIcon frame directly.
        ArrayUtil.drawSprite(lapIcon, 40, 56, 12, 1, coinCount, 0);
    }

    protected final void drawCarDisplay()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        ArrayUtil.drawSprite(lapIcon, 10, 8, 12, 1, playerCar.place + 1, 0);
    }

    /**
     * Splits sky and ground at the projected slipAngle plus a speedTable offset chosen through
     * RacerScreens.auxData[goalType], then tiles skidSprite along that line from its scroll
     * offset. A positive start adds one tile to its left to cover the gap. Example: frame 64 and
     * offset 20 place tiles at -44, 20, 84 and so on.
     */
    public final void drawSky()
    {
        int horizon = toScreenY(slipAngle) + speedTable[RacerScreens.auxData[goalType]];
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, screenWidth, horizon);
        graphics.setColor(groundColor);
        graphics.fillRect(0, horizon, screenWidth, screenHeight - horizon);
        if (skidSprite == null)
        {
            return;
        }
        int startX;
        if ((startX = skidOffset >> 16) > 0)
        {
            graphics.drawImage(skidSprite, (startX - skidFrame), horizon, 36);
        }
        for (int x = startX; x < screenWidth; x += skidFrame)
        {
            graphics.drawImage(skidSprite, x, horizon, 36);
        }
        graphics.setColor(groundColor);
    }

    /**
     * Tiles smokeSprite the same way drawSky tiles skidSprite, with the row offset from
     * wobbleTable and no background fill.
     */
    public final void drawSmoke()
    {
        if (smokeSprite == null)
        {
            return;
        }
        int y = toScreenY(slipAngle) + wobbleTable[RacerScreens.auxData[goalType]];
        int startX;
        if ((startX = smokeOffset >> 16) > 0)
        {
            graphics.drawImage(smokeSprite, (startX - smokeFrame), y, 36);
        }
        for (int x = startX; x < screenWidth; x += smokeFrame)
        {
            graphics.drawImage(smokeSprite, x, y, 36);
        }
    }

    protected void onUpdate()
    {
    }

    protected void onRender()
    {
    }

    /**
     * Clears exitCode so isGameOver returns false until something sets it again.
     */
    public void prepare()
    {
        exitCode = 0;
    }

    public void release()
    {
    }

    /**
     * Per-frame game logic, called by isGameOver before sound and pacing.
     */
    public abstract void updateGame();

    protected void onStart()
    {
    }

    /**
     * Acquires every listed sprite id when flag is true, and releases each one when it is false.
     */
    public static void acquireSprites(byte[] data, boolean flag)
    {
        if (flag)
        {
            for (int i = 0; i < data.length; i++)
            {
                Sprite.acquire(data[i]);
            }
            return;
        }
        for (int i = 0; i < data.length; i++)
        {
            Sprite.release(data[i]);
        }
    }

    public void onSprite(Sprite sprite)
    {
    }

}
