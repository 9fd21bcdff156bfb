import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens, each left with its back key. */
public class MainMenuTest {

    @BeforeClass
    public static void enter() throws Exception {
        Phone.enterGame();
    }

    static Menu startForm() throws Exception {
        return (Menu) Phone.field(GameMain.instance, "startForm");
    }

    /** Moves the focus down to the item (the menu keeps its focus between visits) and chooses it. */
    static void choose(int index) throws Exception {
        // At most six presses, one full round of the six entries. None are pressed if the focus is
        // already there.
        for (int i = 0; i < 6 && startForm().focusIndex != index; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    static void backToMenu() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(startForm(), Phone.form());
    }

    static String text(Menu menu) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < menu.items.size(); i++) {
            sb.append(((MenuItem) menu.items.elementAt(i)).label()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void menuListsItsEntriesAndMovesTheFocus() throws Exception {
        Menu menu = startForm();
        assertEquals("比赛\n更多游戏\n成就\n帮助\n关于\n退出游戏\n", text(menu));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, menu.focusIndex);
        Phone.press(Phone.UP);
        assertEquals(1, menu.focusIndex);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(5, menu.focusIndex);   // wraps to the last entry
        Phone.press(Phone.DOWN);
        assertEquals(0, menu.focusIndex);
        // On the main menu the right soft key is labelled with the exit entry.
        assertEquals("退出游戏", Phone.field(menu, "rightLabel"));
    }

    @Test
    public void helpScrollsItsLinesAndGoesBack() throws Exception {
        choose(3);
        Menu help = Phone.form();
        assertSame(GameMain.helpForm, help);
        assertTrue(text(help).startsWith("方向键左右：转向\n \n"));
        assertTrue(text(help).contains("方向键下：刹车\n \n左软键：暂停\n"));     // only the keys the race reads
        // Twelve presses go past the first page, so the help text must scroll.
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(((Number) Phone.field(help, "firstVisible")).intValue() > 0);
        assertEquals("返回", Phone.field(help, "rightLabel"));
        backToMenu();
    }

    @Test
    public void aboutShowsTheSettingsText() throws Exception {
        choose(4);
        assertSame(GameMain.aboutForm, Phone.form());
        assertTrue(text(Phone.form()).startsWith("极速赛车\n版本 1.0\n一款三维赛车游戏。\n"));
        backToMenu();
    }

    @Test
    public void textKeepsTheLinesAfterABlankLine() throws Exception {
        Menu menu = new Menu(GameMain.screenWidth, GameMain.screenHeight);
        // The blank line must stay an item of its own.
        menu.addText("一\n\n二", 0);
        assertEquals("一\n\n二\n", text(menu));
    }

    @Test
    public void achievementsListTenWithTheirStatus() throws Exception {
        choose(2);
        String shown = text(Phone.form());
        String[] names = GameMain.tableStrings[13];
        for (int i = 0; i < 10; i++) {
            // Each achievement shows its name, a blank line, its status, a blank line and its
            // description.
            assertTrue(shown.contains(names[i] + "\n \n未完成\n \n" + GameMain.tableStrings[14][i]));
        }
        backToMenu();
    }

    @Test
    public void moreGamesShowsTheExitScreenAndGoesBack() throws Exception {
        choose(1);
        // The focus index goes in the message because choose depends on where the focus was left.
        assertEquals("focus " + startForm().focusIndex, 13, GameMain.mode);
        assertEquals("更多精彩游戏", GameMain.instance.menuItems[0]);
        assertTrue(GameMain.instance.overlayImage != null);
        backToMenu();
        // Going back leaves mode 13 for the menus' mode 2.
        assertEquals(2, GameMain.mode);
    }

    @Test
    public void exitAsksAndNoGoesBack() throws Exception {
        // The right soft key on the main menu asks before it exits.
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(Phone.field(GameMain.instance, "exitConfirmScreen"), Phone.form());
        backToMenu();
    }
}
