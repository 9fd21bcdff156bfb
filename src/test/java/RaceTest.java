import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** A race started from the mode menu: countdown, driving with held keys, the in-race prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /**
     * Runs once for the whole class; the name order fixed on the class makes b continue the race
     * that a has already driven.
     */
    @BeforeClass
    public static void startRace() throws Exception {
        Phone.enterGame();
        Phone.press(Phone.FIRE);        // 比赛
        Phone.press(Phone.SOFT_LEFT);   // map 0
        Phone.press(Phone.SOFT_LEFT);   // character 0
        Phone.press(Phone.FIRE);        // 简单
        Phone.waitFor("the race", new Phone.Check() {
            public boolean ok() {
                return GameMain.mode == 3 && RaceGameCanvas.activeRaceInstance != null;
            }
        });
    }

    /**
     * Press and release go straight to the display with ms between them, so the game sees the key
     * held that whole time.
     */
    static void hold(int key, int ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
    }

    @Test
    public void a_countdownThenTheHeldKeysDriveTheCarAlongTheTrack() throws Exception {
        final GameState race = RaceGameCanvas.activeRaceInstance;
        Car car = RaceGameCanvas.playerCar;
        // The race clock is still 0 before the countdown has ended.
        assertEquals(0, RaceGameCanvas.raceTime);
        int start = car.segment;
        Phone.waitFor("the countdown", new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Number) Phone.field(race, "countdownValue")).intValue() == 0;
            }
        });
        Thread.sleep(3000);
        assertTrue("time " + RaceGameCanvas.raceTime, RaceGameCanvas.raceTime > 10);
        assertTrue("speed " + car.speed, car.speed > 0);
        assertTrue("segment " + car.segment + " from " + start, car.segment > start);
        assertEquals(0xA0FF6E, Phone.pixel(12, 29));            // the first speed bar, lit
        assertEquals(0x202020, Phone.pixel(88, GameMain.screenHeight - 1));   // the bottom bar
        int cruising = car.speed;
        hold(Phone.UP, 700);                                    // nitro
        assertTrue("boost " + car.speed + " cruising " + cruising, car.speed > cruising);
        // 100 << 16 is 6,553,600; held nitro must bring the gauge below that.
        assertTrue("gauge " + car.nitroGauge + " flags " + car.stateFlags, car.nitroGauge < 100 << 16);
        // A copy is kept because car.heading is the car's own vector and changes as the car turns.
        Vec3 heading = new Vec3().copy(car.heading);
        hold(Phone.LEFT, 500);
        assertTrue("turn " + heading.side(car.heading), heading.side(car.heading) > 0);          // turned to the left
        hold(Phone.DOWN, 700);                                  // brake
        // Compared against the speed taken before the nitro, so the brake must undo the boost as
        // well.
        assertTrue("brake " + car.speed, car.speed < cruising);
        Thread.sleep(500);
        assertTrue(((Number) Phone.field(race, "currentSegment")).intValue() > car.segment);
    }

    @Test
    public void b_anUnpaidGameGetsThePromptAfterThirtySeconds() throws Exception {
        GameMain.smsStart.count = 0;                            // the game as not yet activated
        Phone.waitFor("the in-race prompt", new Phone.Check() {
            public boolean ok() {
                return GameMain.mode == 7;
            }
        });
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the failure", new Phone.Check() {
            public boolean ok() {
                return GameMain.mode == 9;
            }
        });
        Phone.press(Phone.SOFT_LEFT);
        // Checked right after the press, with no wait.
        assertEquals(10, GameMain.mode);                        // the title
        Thread.sleep(600);
        Phone.press(Phone.FIRE);
        // The count is still 0, so FIRE on the title leads back to the prompt.
        assertEquals(7, GameMain.mode);
    }
}
