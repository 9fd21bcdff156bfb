import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Race setup from the main menu: map select, purchases, character select, mode select; in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerSetupTest {

    /**
     * Runs once, so the tests share one app and each one starts where the one before it left off.
     */
    @BeforeClass
    public static void enter() throws Exception {
        Phone.enterGame();
        // From a fresh main menu the focus is on the first entry, which opens map select.
        Phone.press(Phone.FIRE);   // 比赛
    }

    static Object screen(String name) throws Exception {
        return Phone.field(GameMain.instance, name);
    }

    static void switchTo(int key, final int map) throws Exception {
        Phone.press(key);
        Phone.waitFor("map " + map, new Phone.Check() {
            public boolean ok() throws Exception {
                // Waiting for levelChanged to be false lets the switch finish before the next key
                // or assert.
                return RaceGameCanvas.selectedMap == map && !((Boolean) screen("levelChanged")).booleanValue();
            }
        });
    }

    static void waitMode(final int mode) throws Exception {
        Phone.waitFor("mode " + mode, new Phone.Check() {
            public boolean ok() {
                return GameMain.mode == mode;
            }
        });
    }

    @Test
    public void a_mapSelectSwitchesMapsAndScrollsTheirPanel() throws Exception {
        // A new record store starts on map 0, which is open.
        assertSame(screen("selectScreen"), Phone.form());
        assertEquals(0, RaceGameCanvas.selectedMap);
        assertNotNull(Phone.form().okItem);
        switchTo(Phone.RIGHT, 1);
        assertNull(Phone.form().okItem);                       // locked
        Menu info = (Menu) screen("infoScreen");
        assertTrue(MainMenuTest.text(info).contains(": 经过加速带2次\n"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two presses scroll the info panel past its first line.
        assertTrue(((Number) Phone.field(info, "firstVisible")).intValue() > 0);
        switchTo(Phone.LEFT, 0);
        switchTo(Phone.LEFT, 2);                               // wraps round
        switchTo(Phone.RIGHT, 0);
    }

    @Test
    public void b_lockedMapPurchaseUnpaidFailsAndReturns() throws Exception {
        switchTo(Phone.RIGHT, 1);
        Phone.press(Phone.SOFT_LEFT);
        // The left soft key on a locked map leads to mode 11. An unpaid purchase then reaches mode
        // 9 and goes back to mode 2.
        assertEquals(11, GameMain.mode);
        Phone.press(Phone.SOFT_LEFT);
        waitMode(9);
        Phone.press(Phone.SOFT_LEFT);
        waitMode(2);
        assertSame(screen("selectScreen"), Phone.form());
        // The map table is unchanged, so map 1 stays locked.
        assertEquals(0, RaceGameCanvas.mapData[1][0]);
    }

    /** Buys the locked map on show, with the billing stand-in set to paid for this purchase only. */
    static void buyMap() throws Exception {
        SmsBilling.setPaid(true);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        waitMode(8);
        Phone.press(Phone.SOFT_LEFT);
        waitMode(2);
        // Billing is reset to unpaid so later purchases fail unless a test sets it again.
        SmsBilling.setPaid(false);
    }

    @Test
    public void c_lockedMapPurchasePaidUnlocksAndSaves() throws Exception {
        buyMap();
        assertEquals(1, RaceGameCanvas.mapData[1][0]);
        byte[] saved = Main.readRecord(1);
        assertEquals(1, saved[23]);                            // map 1, column 0, last byte
        Phone.press(Phone.SOFT_LEFT);                          // the bought map can be chosen
        assertSame(screen("charScreen"), Phone.form());
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(screen("selectScreen"), Phone.form());
        // Map 0 is left selected for the character test.
        switchTo(Phone.LEFT, 0);
    }

    @Test
    public void d_characterSelectSwitchesAndKeepsTheChoice() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        assertSame(screen("charScreen"), Phone.form());
        assertEquals(0, RaceGameCanvas.selectedChar);
        MenuItem name = (MenuItem) Phone.form().items.elementAt(0);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("character 1", new Phone.Check() {
            public boolean ok() throws Exception {
                // Waiting for charSelected to be false lets the switch finish.
                return RaceGameCanvas.selectedChar == 1 && !((Boolean) screen("charSelected")).booleanValue();
            }
        });
        assertEquals("疾风", name.label());
        // Byte 0 of record 2 holds the chosen character and is saved as soon as it changes.
        assertEquals(1, Main.readRecord(2)[0]);
        assertNull(Phone.form().okItem);                       // not owned
        Phone.press(Phone.SOFT_LEFT);                          // the character purchase, unpaid
        // Mode 12 follows the left soft key on a character not owned.
        assertEquals(12, GameMain.mode);
        Phone.press(Phone.SOFT_LEFT);
        waitMode(9);
        Phone.press(Phone.SOFT_LEFT);
        waitMode(2);
        Phone.press(Phone.LEFT);
        Phone.waitFor("character 0", new Phone.Check() {
            public boolean ok() throws Exception {
                // Back on owned character 0, the ok item returns.
                return RaceGameCanvas.selectedChar == 0 && Phone.form().okItem != null;
            }
        });
    }

    @Test
    public void e_modeSelectSavesTheModeAndStartsTheRace() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Menu modes = Phone.form();
        assertEquals("简单\n普通\n困难\n", MainMenuTest.text(modes));
        // The focus moves to the second mode, which should be saved as 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitMode(3);
        assertEquals(1, RaceGameCanvas.selectedMode);
        // Byte 1 of record 2 holds the chosen mode.
        assertEquals(1, Main.readRecord(2)[1]);
        assertNotNull(GameMain.currentScreen);
        String[] tip = (String[]) Phone.field(RacerScreens.class, "wrappedLines");
        assertTrue(tip[0].startsWith("提示："));
    }
}
