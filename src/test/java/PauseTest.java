import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a running race: resume, hide and show, help, restart and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void startRace() throws Exception {
        RaceTest.startRace();
        // Lets the race run for a while before the first test pauses it.
        Thread.sleep(4000);
    }

    static Menu pauseMenu() throws Exception {
        return (Menu) Phone.field(GameMain.instance, "pauseMenu");
    }

    static void waitPaused() throws Exception {
        Phone.waitFor("the pause menu", new Phone.Check() {
            public boolean ok() throws Exception {
                // Paused means the menus' mode 2 with the pause menu shown.
                return GameMain.mode == 2 && Phone.form() == pauseMenu();
            }
        });
    }

    /** Moves the pause menu's focus to the entry and chooses it. */
    static void choose(int index) throws Exception {
        // At most four presses, one round of the four entries.
        for (int i = 0; i < 4 && pauseMenu().focusIndex != index; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_leftSoftKeyPausesAndResumeGoesOnWithTheSameRace() throws Exception {
        GameState race = RaceGameCanvas.activeRaceInstance;
        Phone.press(Phone.SOFT_LEFT);
        waitPaused();
        int time = RaceGameCanvas.raceTime;
        Thread.sleep(500);
        assertEquals(time, RaceGameCanvas.raceTime);         // stopped while paused
        choose(0);                                           // 继续比赛
        Phone.waitFor("the race again", new Phone.Check() {
            public boolean ok() {
                return GameMain.mode == 3;
            }
        });
        Thread.sleep(1000);
        // The same GameState continues, so resuming does not restart the race.
        assertSame(race, GameMain.currentScreen);
        assertTrue(RaceGameCanvas.raceTime > time);
    }

    @Test
    public void b_hidingTheAppPausesTheRace() throws Exception {
        // Showing another Displayable hides the game canvas, as an incoming call would.
        PlatformMIDlet.display.setCurrent(new Form("call"));
        // The game gets time to notice it is hidden before the canvas comes back.
        Thread.sleep(800);
        PlatformMIDlet.display.setCurrent(GameCanvas.instance);
        waitPaused();
    }

    @Test
    public void c_helpReturnsToThePauseMenu() throws Exception {
        choose(2);                                           // 帮助
        assertSame(GameMain.helpForm, Phone.form());
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(pauseMenu(), Phone.form());
    }

    @Test
    public void d_restartAsksAndStartsTheRaceAgain() throws Exception {
        GameState race = RaceGameCanvas.activeRaceInstance;
        choose(1);                                           // 重新开始
        // Blank lines are stripped to leave the question alone.
        assertEquals("确定要重新开始本场比赛吗？\n", MainMenuTest.text(Phone.form()).replace(" \n", ""));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("a new race", new Phone.Check() {
            public boolean ok() {
                return GameMain.mode == 3 && RaceGameCanvas.activeRaceInstance != null;
            }
        });
        assertNotSame(race, RaceGameCanvas.activeRaceInstance);
        // A race timer below 20 shows it restarted from zero.
        assertTrue(RaceGameCanvas.raceTime < 20);
    }

    @Test
    public void e_quitAsksAndEndsTheRace() throws Exception {
        // The restart left the race running, so it is paused again here.
        Phone.press(Phone.SOFT_LEFT);
        waitPaused();
        choose(3);                                           // 退出比赛
        Phone.press(Phone.SOFT_LEFT);                        // 是
        Phone.waitFor("the menus", new Phone.Check() {
            public boolean ok() {
                // currentScreen is null once the race has ended.
                return GameMain.currentScreen == null && GameMain.mode == 2;
            }
        });
        assertSame(MainMenuTest.startForm(), Phone.form());
    }
}
