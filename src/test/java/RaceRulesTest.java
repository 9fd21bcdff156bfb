import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * A whole career race on map 0, steered by holding the keys a player would, to its results, then
 * what follows it: the score upload, the stat upgrade, the messages, and the progress kept; then
 * one on map 2, whose ramps meet its goal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {

    /**
     * Static and shared by the ordered tests; the map 2 test replaces it with its own race.
     */
    static GameState race;

    @BeforeClass
    public static void startRace() throws Exception {
        RaceTest.startRace();
        race = RaceGameCanvas.activeRaceInstance;
    }

    /** Holds left or right while the road ahead bends away from the car's heading. */
    static void driveUntil(Phone.Check done) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // After 150 seconds this returns without failing, and the caller's asserts report it.
        long end = System.currentTimeMillis() + 150000;
        int held = 0;
        while (!done.ok() && System.currentTimeMillis() < end) {
            Car car = RaceGameCanvas.playerCar;
            // Aims at the first vertex of the segment three ahead, wrapping past the lap's last
            // segment.
            Vec3 ahead = race.segmentVerts[(car.segment + 3) % RaceGameCanvas.segmentCount][0];
            Vec3 aim = new Vec3().copy(ahead).sub(car.position);
            // Height is dropped so hills do not change the steering.
            aim.z = 0;
            // how far left the aim lies, as it will be after the turn already under way
            int error = car.heading.side(aim.renormalize()) + 4 * car.lateralSpeed;
            // 3000 in 16.16 is about 0.046. This dead zone keeps the car from switching keys every
            // frame while close to the line.
            int key = error > 3000 ? Phone.LEFT : error < -3000 ? Phone.RIGHT : 0;
            // Key events are sent only when the choice changes; in between, the key stays held.
            if (key != held) {
                if (held != 0) {
                    display.keyReleased(held);
                }
                if (key != 0) {
                    display.keyPressed(key);
                }
                held = key;
            }
            Thread.sleep(40);
        }
        // The key is released so the next test does not begin with it held.
        if (held != 0) {
            display.keyReleased(held);
        }
    }

    @Test
    public void a_carsRaceRoundTheLapsAndPlacesChange() throws Exception {
        final Car player = RaceGameCanvas.playerCar;
        assertEquals(2, race.tireWear);
        // place counts from 0; with three rivals ahead it is 3.
        assertEquals(3, player.place);                       // starts behind the rivals
        Phone.press(Phone.SOFT_LEFT);                        // quit asked from pause, then cancelled
        PauseTest.waitPaused();
        PauseTest.choose(3);
        // The right soft key cancels the quit question and returns to the pause menu.
        Phone.press(Phone.SOFT_RIGHT);
        PauseTest.choose(0);
        driveUntil(new Phone.Check() {
            public boolean ok() {
                return race.lapDisplay == 1;
            }
        });
        assertTrue(race.lapTotal > 0);                       // the first lap's time
        for (int i = 1; i < race.cars.length; i++) {
            // Segment counts keep rising over laps, so more than segmentCount + 5 means a rival is
            // past its first lap.
            assertTrue(race.cars[i].segment > RaceGameCanvas.segmentCount + 5);   // rivals drive too
        }
        assertTrue(player.place < 3);                        // passed someone
    }

    @Test
    public void b_theFinishShowsTheResultsAndAKeyEndsTheRace() throws Exception {
        driveUntil(new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) Phone.field(race, "results")).booleanValue();
            }
        });
        assertTrue(race.pitchLocked);
        // racePosition counts from 1 and place from 0: place 0 is racePosition 1.
        assertEquals(RaceGameCanvas.playerCar.place + 1, GameState.racePosition);
        // The columns checked here are 1 lap time, 2 position, 3 coins and 4 goal.
        int[] record = RaceGameCanvas.mapData[0];
        assertEquals(race.lapTotal, record[1]);
        assertEquals(GameState.racePosition, record[2]);
        assertTrue(race.coinCount > 0);                      // coins on the racing line
        assertEquals(race.coinCount, record[3]);
        boolean goal = !race.playerFinished;                 // map 0: no wall touched
        assertEquals(goal ? 1 : 0, record[4]);
        assertEquals(record[4], RaceGameCanvas.mapData[1][0]);   // the next map opens with the goal
        assertTrue(RaceGameCanvas.achievements[0]);          // the first race finished
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the upload prompt", new Phone.Check() {
            public boolean ok() {
                // Mode 14 is the upload prompt, reached after the race screen is cleared.
                return GameMain.mode == 14 && GameMain.currentScreen == null;
            }
        });
    }

    static void waitMode(final int mode) throws Exception {
        CareerSetupTest.waitMode(mode);
    }

    @Test
    public void c_uploadThenUpgradeThenMessages() throws Exception {
        // Example: position 2 scores (6 - 2) * 100 = 400.
        int score = (6 - GameState.racePosition) * 100;
        // The first upload fails and leads to the retry prompt.
        RankingServer.failing = true;
        Phone.press(Phone.SOFT_LEFT);                        // 是
        waitMode(16);                                        // 上传失败，是否重试？
        RankingServer.failing = false;
        Phone.press(Phone.SOFT_LEFT);                        // retry
        waitMode(14);
        Phone.press(Phone.SOFT_LEFT);
        waitMode(15);                                        // 上传成功。
        assertEquals(new Integer(score), RankingServer.scores.lastElement());
        assertTrue(RaceGameCanvas.firstReward);              // the goal, met for the first time
        Phone.press(Phone.SOFT_LEFT);
        waitMode(2);
        Menu upgrade = Phone.form();
        assertSame(CareerSetupTest.screen("charScreen"), upgrade);
        byte[] stats = RaceGameCanvas.charStats[0];
        // Index 0 is speed and 1 is acceleration. The spare point starts at speed 3, and a DOWN
        // press moves it, giving 2 and 2.
        assertEquals(3, stats[0] + 0);                       // the spare point starts on speed
        Phone.press(Phone.DOWN);
        assertEquals(2, stats[0] + 0);
        assertEquals(2, stats[1] + 0);                       // moved to acceleration
        Phone.press(Phone.SOFT_LEFT);
        int messages = ((Number) Phone.field(RacerScreens.class, "messageCount")).intValue();
        assertTrue(messages >= 2);
        Object[] queue = RacerScreens.messageQueue;
        // The message kind is in the low byte and its argument in the next: 1 << 8 | 1 = 257.
        assertEquals(1 << 8 | 1, ((Integer) queue[0]).intValue());   // new map: 1
        // Each message is shown on the detail screen, and the left soft key goes on to the next.
        for (int i = 0; i < messages; i++) {
            assertSame(CareerSetupTest.screen("detailScreen"), Phone.form());
            Phone.press(Phone.SOFT_LEFT);                    // 下一步
        }
        assertSame(CareerSetupTest.screen("selectScreen"), Phone.form());
    }

    @Test
    public void d_progressIsReadBackAtTheNextStart() throws Exception {
        int best = RaceGameCanvas.bestTimes[0];
        byte[] stats = (byte[]) RaceGameCanvas.charStats[0].clone();
        assertTrue(Main.readRecord(0) != null);              // the next start is not a first run
        assertTrue(Main.readRecord(3)[0] != 0);              // the race was started
        GameState.save();                                    // the tables as a new start has them
        // Changed so that the load below must restore it.
        RaceGameCanvas.selectedChar = 2;
        assertEquals(0, RaceGameCanvas.mapData[1][0]);
        java.lang.reflect.Method load = GameMain.class.getDeclaredMethod("loadOptions", int.class);
        load.setAccessible(true);
        // Record 2 holds the character and mode, and record 1 holds the map table.
        load.invoke(GameMain.instance, 2);
        load.invoke(GameMain.instance, 1);
        assertEquals(1, RaceGameCanvas.mapData[1][0]);
        assertEquals(best, RaceGameCanvas.bestTimes[0]);
        assertEquals(stats[1], RaceGameCanvas.charStats[0][1]);
        assertEquals(0, RaceGameCanvas.selectedChar);
    }

    @Test
    public void e_rampsOnTheLastMapMeetItsGoalAndTheCreditsFollow() throws Exception {
        // Left from map 0 wraps to map 2, which is then bought.
        CareerSetupTest.switchTo(Phone.LEFT, 2);
        CareerSetupTest.buyMap();
        Phone.press(Phone.SOFT_LEFT);                        // character 0
        Phone.press(Phone.SOFT_LEFT);
        // The first mode is chosen and the race starts.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race on map 2", new Phone.Check() {
            public boolean ok() {
                // A new GameState, different from the first race, marks the start.
                return RaceGameCanvas.activeRaceInstance != null && RaceGameCanvas.activeRaceInstance != race;
            }
        });
        race = RaceGameCanvas.activeRaceInstance;
        driveUntil(new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) Phone.field(race, "results")).booleanValue();
            }
        });
        // Map 2's goal needs at least two jumps off its ramps.
        assertTrue("jumps " + race.bumpCounter, race.bumpCounter >= 2);
        assertTrue(race.checkGoal());                        // 目标 已完成
        assertEquals(1, RaceGameCanvas.mapData[2][4]);
        byte[] stats = RaceGameCanvas.charStats[0];
        byte speedLimit = RaceGameCanvas.charStatLimits[0][0];
        // Set to its limit before the upgrade screen, to check the spare point cannot go past it.
        stats[0] = speedLimit;                               // speed already at its limit
        Phone.press(Phone.SOFT_LEFT);
        waitMode(14);
        Phone.press(Phone.SOFT_LEFT);                        // upload
        waitMode(15);
        Phone.press(Phone.SOFT_LEFT);
        waitMode(2);
        assertEquals(speedLimit, stats[0]);                  // no spare point past the limit
        Phone.press(Phone.DOWN);                             // the point goes to acceleration
        assertEquals(speedLimit, stats[0]);
        Phone.press(Phone.SOFT_LEFT);                        // the stat upgrade
        assertEquals(3, ((Integer) RacerScreens.messageQueue[0]).intValue());   // 你已完成全部赛道。
        int messages = ((Number) Phone.field(RacerScreens.class, "messageCount")).intValue();
        for (int i = 0; i < messages; i++) {
            // Goes through every queued message to reach what follows them.
            Phone.press(Phone.SOFT_LEFT);
        }
        assertSame(GameMain.aboutForm, Phone.form());        // the credits
    }
}
