/*
 * Builds and runs the racing game's menu screens on top of GameMain: the main and pause menus,
 * options, map selection with an info panel, the character screen and its stat-upgrade mode,
 * queued message screens, help/about/achievements and the post-race upload prompt. onItemSelected
 * and activateForm receive input and compare the chosen MenuItem by identity against fields that
 * createStartForm and buildMainMenu create, so those builders must run before any selection
 * arrives. The chosen map, character, stats and unlock data live in static RaceGameCanvas fields
 * shared with the race code, and onSaveOptions/onLoadOptions write and read them per record type
 * in one fixed order. Integer mode/state values 11 to 16 hand control between activateForm,
 * endGame, onUpdate and onPaint. Messages queued by addRecord are shown one at a time through
 * createRecordScreen before the menus return.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Custom menu screens.
 */
public final class RacerScreens extends GameMain
{
    /**
     * Each of these items is matched by object identity in onItemSelected; createStartForm and
     * buildMainMenu create new objects on every call, so a screen must be built after the items it
     * refers to or its selections will fall through every check.
     */
    private MenuItem quickRaceButton;
    private MenuItem firstModeButton;
    private MenuItem secondModeButton;
    private MenuItem thirdModeButton;
    private MenuItem raceButton;
    private MenuItem exitButton;
    private MenuItem helpButton;
    private MenuItem pauseHelpButton;
    private MenuItem aboutButton;
    private MenuItem achievementsButton;
    private MenuItem selectMapCommand;
    private MenuItem confirmUpgradeCommand;
    private MenuItem nextButton;
    private MenuItem prevButton;
    private MenuItem confirmCharCommand;
    private MenuItem restartButton;
    private MenuItem backToMainButton;
    private MenuItem nextToMainButton;
    private MenuItem backToPauseButton;
    /**
     * Sprite ids filled in elsewhere; loadGame acquires each of them before a screen creates a
     * Sprite from it.
     */
    public static byte loadingSpriteId;
    public static byte mapSpriteId;
    /**
     * When true, choosing a mode in quick race shows levelsList and a level button picks the map
     * directly; when false a random unlocked map is chosen.
     */
    private static boolean levelListEnabled = false;
    /**
     * Read when the message queue runs out: if set, the about screen follows the last message
     * instead of map selection, and the flag is cleared.
     */
    public static boolean showCreditsNext = false;
    /**
     * Indexed by a stat limit minus RaceGameCanvas.ratingBase, so the rating sprite reflects the
     * limit while its animation reflects the current value; for example with ratingBase 1 a limit
     * of 3 picks entry 2.
     */
    public static byte[] ratingSpriteIds;
    public static byte charSpriteId;
    public static byte cursorSpriteId;
    /**
     * Per-map figure shown in the info panel after mapData[map][3] and table 7 entry 5.
     */
    public static byte[] mapTargets;
    // each entry packs the message value above the low byte, which holds the message type
    public static Object[] messageQueue;
    /**
     * Number of valid entries in messageQueue; addRecord increments it and clearMessages sets it
     * back to zero while keeping the array for reuse.
     */
    private static int messageCount;
    /**
     * Queue position currently on screen; the previous and next commands move it, clamped at zero.
     */
    private static int messageIndex;
    public static byte menuSpriteId;
    public static byte iconSpriteId;
    /**
     * Created in loadGame once its sprite id has been acquired, with animation 0.
     */
    private static Sprite loadingSprite;
    private Menu blankScreen;
    /**
     * One button per map, built in map order, so the array index is the map index stored in
     * selectedMap.
     */
    private MenuItem[] levelButtons;
    private Menu achievementsScreen;
    private MenuItem quitRaceButton;
    private MenuItem resumeButton;
    private MenuItem quitRaceConfirm;
    private MenuItem exitConfirm;
    private MenuItem restartConfirm;
    private MenuItem moreGamesButton;
    private MenuItem moreGamesCommand;
    private Menu optionsMenu;
    private MenuItem optionsBackButton;
    private MenuItem soundSelector;
    private MenuItem vibrationSelector;
    private MenuItem langSelector;
    private MenuItem resetButton;
    private MenuItem resetConfirm;
    private MenuItem moreGamesLink;
    private Menu linkConfirmScreen;
    private MenuItem linkConfirm;
    private MenuItem visitLink;
    public static byte[] auxData;
    /**
     * Tip lines produced by prepareTips and drawn by onPaintHook; prepareTips has to run before
     * that hook paints, or this array is still null.
     */
    private static String[] wrappedLines;
    private MenuItem purchaseButton;
    /**
     * Set by option edits so that optionsBackButton writes record 0 only after something changed.
     */
    private boolean optionsChanged;
    /**
     * Counts paintForm calls; paintItem tests bit 4 of it to blink the focused item on 0x800
     * screens, hidden for four paints and shown for the next four (counts 0–3 hidden, 4–7 shown).
     */
    private static int paintCount;
    public static Image2 backgroundImage;
    private static Image2 arrowImage;
    private static Image2 soundPromptImage;
    /**
     * Target passed to showError when the link confirmation is accepted; set just before that
     * confirmation screen is shown.
     */
    private String returnUrl;
    private Menu placeholderScreen = new Menu(0, 0);
    private Menu levelsList;
    private Menu selectScreen;
    private Menu infoScreen;
    private Menu charScreen;
    /**
     * Filled by checkStatsMaxed: rightOk means stat 0, middleOk stat 1 and leftOk stat 2 is at or
     * above its limit. Because stat 0 sits at leftDigitIndex, rightOk pairs with leftDigitIndex
     * and leftOk with rightDigitIndex everywhere below.
     */
    private boolean leftOk;
    private boolean middleOk;
    private boolean rightOk;
    private Menu detailScreen;
    /**
     * Indexes into charScreen.items of the rating items for stats 0, 1 and 2; focusIndex is
     * compared with them to find which stat is focused.
     */
    private int leftDigitIndex;
    private int middleDigitIndex;
    private int rightDigitIndex;
    /**
     * Index of the character sprite item, the one the side arrows and animations act on.
     */
    private int barIndex;
    /**
     * Index of the name label; it is set and used only when the character screen is not in upgrade
     * mode.
     */
    private int nameIndex;
    /**
     * True while a character-change animation is running; it blocks further switching keys, lets
     * paintForm advance the sprite, and onSprite clears it.
     */
    private boolean charSelected;
    /**
     * True when the character screen was built in upgrade mode, where focus moves over the three
     * ratings instead of the character sprite.
     */
    private boolean showingCharPay;
    /**
     * Cursor sprite drawn beside the focused rating in upgrade mode; null in normal mode.
     */
    private Sprite digitCounter;
    /**
     * Same role as charSelected for the map sprite on the selection screen.
     */
    private boolean levelChanged;
    private Menu exitConfirmScreen;
    private Image2 frameImage;
    /**
     * Set when a race is quit through the pause menu so that endGame skips the upload prompt and
     * goes straight to rewards or messages.
     */
    private boolean pendingUpload;
    private int splashStartTime;
    /**
     * Splash step checked in tick: 0 starts timing, 1 waits and loads the splash image, 2 waits
     * before tick reports completion.
     */
    private int splashPhase;
    private Image2 splashImage;
    /**
     * Counts upload confirmations in state 14; the upload thread starts only on the first, and
     * onPaint switches to the waiting text once it is above zero.
     */
    private int uploadCount;
    private String aboutText;
    private String exitText;
    /**
     * Taken from the Config pack; when true, leaving the game shows exitText in mode 13 instead of
     * shutting down at once.
     */
    private boolean showExitScreen;

    static
    {
        int[] menuIds = {19, 21, 20};
        int[] menuColors = {12565441, 12565441, 12565441, 12565441};
        int[] menuOffsets = {0, 0, 0, 0};
    }

    public RacerScreens()
    {
        Config pack = new Config("/qy", "n73");
        aboutText = pack.getAboutText();
        showExitScreen = pack.hasExitScreen();
        errorText = pack.getInfoText();
        exitText = pack.getExitText();
        payDataA = new PlayCounter("Racer_map", (byte) 1, (byte) 11,
                Config.splitLines(pack.getTip(1), 166, Font.getFont(64, 0, 8), '\n'));
        payDataB = new PlayCounter("Racer_char", (byte) 1, (byte) 12,
                Config.splitLines(pack.getTip(2), 166, Font.getFont(64, 0, 8), '\n'));
    }

    protected final Menu createLangMenu()
    {
        // The inherited language menu gets flag bit 1 set, as every other text panel here does.
        Menu menu = super.createLangMenu();
        menu.flags |= 1;
        return menu;
    }

    /**
     * Returns the already-built start form; if music is enabled the sound flag is switched on
     * first, and the title images are dropped because the loading screens that draw them are over.
     */
    protected final Menu createLangForm()
    {
        Menu form = this.startForm;
        if (RacerCanvas.musicEnabled == 1)
        {
            GameMain.setSoundFlag(2, 1);
        }
        RacerCanvas.titleImages = null;
        return form;
    }

    public final void onItemSelected(MenuItem item, Menu screen)
    {
        // Every branch below dereferences item or compares against it, so a missing item ends
        // handling here.
        if (item == null)
        {
            return;
        }
        // Language-list screens carry bit 0x800. The new index is saved first (record 0 includes
        // langIndex), then screens with old text are dropped, strings reloaded and the main menu
        // rebuilt before it is shown.
        if ((screen.flags & 0x800) != 0)
        {
            GameMain.langIndex = item.index;
            saveRecord(0);
            releaseMenus();
            updateLanguage();
            refreshLanguage();
            showScreen(createLangForm());
            return;
        }
        // Screens with bit 0x800's neighbour 0x1000 ask about sound; any item with a positive
        // value turns sound flag 2 on, and clearing the prompt image stops onFormShown drawing it.
        if ((screen.flags & 0x1000) != 0)
        {
            GameMain.pendingCommand = 0;
            boolean soundOn = item.value > 0;
            if (soundOn)
            {
                GameMain.setSoundFlag(2, 1);
            }
            soundPromptImage = null;
            return;
        }
        // The confirmation text is table 0 entry 46, with entry 56 appended after a space when the
        // current language code is "us"; the link itself is kept in returnUrl for the accept
        // branch below.
        if (item == moreGamesLink)
        {
            returnUrl = GameMain.moreGamesUrl;
            String message = GameMain.tableStrings[0][46];
            if (GameMain.langCodes[GameMain.langIndex].toLowerCase().equals("us"))
            {
                message = new StringBuffer().append(message).append(" ").append(GameMain.tableStrings[0][56]).toString();
            }
            linkConfirmScreen = createConfirmDialog(linkConfirm, startForm, message);
            showScreen(linkConfirmScreen);
            return;
        }
        // Accepting that confirmation hands the stored returnUrl to showError.
        if (screen == linkConfirmScreen && item == linkConfirmScreen.okItem)
        {
            showError(returnUrl);
            return;
        }
        if (item == resumeButton)
        {
            restartGame();
            return;
        }
        if (item == null)
        {
            Main.shutdown();
        }
        // Moving back stops at the first entry; for example from index 0 it becomes -1, is clamped
        // to 0, and the first message is rebuilt.
        if (item == prevButton)
        {
            if (--messageIndex < 0)
            {
                messageIndex = 0;
            }
            showScreen(createRecordScreen(messageIndex));
            return;
        }
        // Past the last entry (for example count 2: index 1 becomes 2) the queue is finished;
        // without showCreditsNext play continues at map selection, otherwise the flag is cleared
        // and, outside demo mode, the about screen opens with nextToMainButton as its OK.
        if (item == nextButton)
        {
            if (++messageIndex >= messageCount)
            {
                if (!showCreditsNext)
                {
                    showScreen(createSelectScreen());
                    return;
                }
                showCreditsNext = false;
                if (!GameMain.demoMode)
                {
                    showScreen(createAboutScreen(nextToMainButton, (MenuItem) null));
                    return;
                }
            }
            else
            {
                showScreen(createRecordScreen(messageIndex));
            }
            return;
        }
        if (item == aboutButton)
        {
            // The back target depends on where the about screen was opened from: the pause menu
            // returns there, anything else returns to the main menu.
            MenuItem back = screen != pauseMenu ? backToMainButton : this.backToPauseButton;
            showScreen(createAboutScreen(null, back));
            return;
        }
        boolean handled;
        if (item == null)
        {
            MenuItem back = screen != pauseMenu ? backToMainButton : backToPauseButton;
            ((Menu) null).items.removeAllElements();
            ((Menu) null).add((MenuItem) null);
            ((Menu) null).add((MenuItem) null);
            ((Menu) null).backItem = back;
            ((Menu) null).layout();
            showScreen(null);
            handled = true;
        }
        else if (item == null)
        {
            MenuItem back = GameMain.createLinkItem(10, (Menu) null);
            showScreen(createAboutScreen(null, back));
            handled = true;
        }
        else if (item == null)
        {
            returnUrl = "http://license.example/license/en";
            linkConfirmScreen = createConfirmDialog(null, null, "Proceeding will end the application.");
            showScreen(linkConfirmScreen);
            handled = true;
        }
        else
        {
            handled = false;
        }
        if (handled)
        {
            return;
        }
        // Both help entries skip the whole chain below and reach the help screen at the end of
        // this method.
        if (item != helpButton && item != pauseHelpButton)
        {
            if (item == exitButton)
            {
                // The exit dialog uses table 0 entry 30; the logo overlay is loaded once and then
                // kept for paintForm, which draws it on exitConfirmScreen.
                exitConfirmScreen = createDialog(exitConfirm, startForm, GameMain.tableStrings[0][30]);
                if (overlayImage == null)
                {
                    overlayImage = Main.loadSprite("/logo/last.png");
                }
                showScreen(exitConfirmScreen);
                return;
            }
            if (item == exitConfirm)
            {
                Main.shutdown();
                return;
            }
            if (item == quitRaceButton)
            {
                // The question differs for quick races (table 0 entry 32) and other races (entry
                // 31); the dialog falls back to the pause menu.
                Menu dialog = createDialog(quitRaceConfirm, pauseMenu,
                        GameMain.tableStrings[0][RaceGameCanvas.quickRace ? 32 : 31]);
                showScreen(dialog);
                return;
            }
            if (item == quitRaceConfirm)
            {
                // pendingUpload must be set before endGame runs, because endGame reads it to
                // decide whether to skip the upload prompt.
                pendingUpload = true;
                GameState.quit(2);
                endGame();
                return;
            }
            if (item == resetButton)
            {
                Menu dialog = createDialog(resetConfirm, optionsMenu, GameMain.tableStrings[0][52]);
                // The reset question is placed one third of the way down the screen.
                dialog.originY = GameMain.screenHeight / 3;
                showScreen(dialog);
                return;
            }
            if (item == resetConfirm)
            {
                // Progress and records are cleared and written as record 1; item is then
                // reassigned so the reset continues through the moreGamesButton branch further
                // down.
                optionsChanged = true;
                GameState.resetProgress();
                GameState.resetRecords();
                saveRecord(1);
                item = moreGamesButton;
            }
            if (item != moreGamesButton && item != moreGamesCommand)
            {
                if (item == null)
                {
                    optionsChanged = true;
                    GameMain.setSoundFlag(1, ((MenuItem) null).getSelected());
                    return;
                }
                if (item == soundSelector)
                {
                    optionsChanged = true;
                    // Sound uses flag slot 2; the change is written only when the options screen
                    // is left.
                    GameMain.setSoundFlag(2, soundSelector.getSelected());
                    return;
                }
                if (item == vibrationSelector)
                {
                    // Vibration uses flag slot 0; switching it on (selection 1) gives a 200 ms
                    // vibration as immediate feedback.
                    int selected = vibrationSelector.getSelected();
                    GameMain.setSoundFlag(0, selected);
                    if (selected == 1)
                    {
                        Main.vibrate(200);
                    }
                    return;
                }
                if (item == langSelector)
                {
                    optionsChanged = true;
                    // The selector index becomes the language; the same rebuild as the language
                    // screen runs, and refreshLanguage replaces optionsMenu, so the field is read
                    // again after it to show the new screen.
                    GameMain.langIndex = (byte) langSelector.getSelected();
                    releaseMenus();
                    updateLanguage();
                    refreshLanguage();
                    showScreen(optionsMenu);
                    return;
                }
                if (item == null)
                {
                    optionsChanged = true;
                    GameMain.setSoundFlag(5, ((MenuItem) null).getSelected());
                    return;
                }
                if (item == optionsBackButton)
                {
                    // Record 0 is written only if an option changed; then the view returns to the
                    // start form when no race screen exists, or to the pause menu during a race.
                    if (optionsChanged)
                    {
                        saveRecord(0);
                    }
                    if (langSelector != null)
                    {
                        langSelector.y = 0;
                    }
                    if (GameMain.currentScreen == null)
                    {
                        showScreen(startForm);
                        return;
                    }
                    showScreen(pauseMenu);
                    return;
                }
                if (item == null)
                {
                    endGame();
                    return;
                }
                if (item == achievementsButton)
                {
                    // Built afresh so it reflects the current achievement flags and language.
                    showScreen(createAchievementsScreen());
                    return;
                }
                if (item == restartButton)
                {
                    showScreen(createDialog(restartConfirm, pauseMenu, GameMain.tableStrings[0][50]));
                    return;
                }
                if (item == restartConfirm)
                {
                    // The running race screen is released and forgotten before a new one starts;
                    // the first start ever also stores gameStarted as record 3, and a new tip is
                    // chosen for the loading screen.
                    GameMain.currentScreen.release();
                    RaceGameCanvas.activeRaceInstance = null;
                    GameMain.currentScreen = null;
                    if (!this.gameStarted)
                    {
                        this.gameStarted = true;
                        saveRecord(3);
                    }
                    prepareTips();
                    startGame();
                    return;
                }
                if (item == confirmUpgradeCommand)
                {
                    // Achievement 8 is granted when any character has all three stats at or above
                    // their limits; it is queued as a type 2 message with value 8, which
                    // createRecordScreen shows from tables 13 and 14.
                    if (!RaceGameCanvas.achievements[8])
                    {
                        boolean anyMaxed = false;
                        for (int i = 0; i < Car.charCount; i++)
                        {
                            if (RaceGameCanvas.charStats[i][1] >= RaceGameCanvas.charStatLimits[i][1]
                                    && RaceGameCanvas.charStats[i][0] >= RaceGameCanvas.charStatLimits[i][0]
                                    && RaceGameCanvas.charStats[i][2] >= RaceGameCanvas.charStatLimits[i][2])
                            {
                                anyMaxed = true;
                                break;
                            }
                        }
                        if (anyMaxed)
                        {
                            RaceGameCanvas.achievements[8] = true;
                            addRecord((byte) 2, 8);
                        }
                    }
                    // Stats and achievements go to record 1, then queued messages are shown from
                    // the current index, or map selection if there are none.
                    saveRecord(1);
                    if (messageCount > 0)
                    {
                        showScreen(createRecordScreen(messageIndex));
                        return;
                    }
                    showScreen(createSelectScreen());
                    return;
                }
                if (item == quickRaceButton)
                {
                    RaceGameCanvas.quickRace = true;
                    // checkStatsMaxed has to run first because createCharScreen reads the three
                    // flags it sets to clamp stats.
                    checkStatsMaxed();
                    showScreen(createCharScreen(false));
                    return;
                }
                if (item == raceButton)
                {
                    RaceGameCanvas.quickRace = false;
                    showScreen(createSelectScreen());
                    return;
                }
                if (item == confirmCharCommand)
                {
                    // The mode menu lists the three mode buttons in mode order, so selectedMode
                    // doubles as the item index to focus; its back item returns to the character
                    // screen.
                    Menu modeMenu = GameMain.createTextPanel();
                    modeMenu.flags |= 1;
                    modeMenu.add(firstModeButton);
                    modeMenu.add(secondModeButton);
                    modeMenu.add(thirdModeButton);
                    modeMenu.okItem = GameMain.createMenuItem(0, GameMain.tableStrings[0]);
                    modeMenu.backItem = GameMain.createLinkItem(10, charScreen);
                    modeMenu.listener = this;
                    modeMenu.layout();
                    modeMenu.focusIndex = RaceGameCanvas.selectedMode;
                    modeMenu.focused = (MenuItem) modeMenu.items.elementAt(modeMenu.focusIndex);
                    showScreen(modeMenu);
                    return;
                }
                // Any selection on the map screen moves on to the character screen only if the
                // chosen map is unlocked (mapData[map][0] non-zero); otherwise nothing happens.
                if (screen == selectScreen)
                {
                    if (RaceGameCanvas.mapData[RaceGameCanvas.selectedMap][0] != 0)
                    {
                        checkStatsMaxed();
                        showScreen(createCharScreen(false));
                    }
                    return;
                }
                if (item != firstModeButton && item != secondModeButton && item != thirdModeButton)
                {
                    // A level button's array index is the map index; it starts the race directly
                    // with a new tip.
                    if (levelListEnabled)
                    {
                        for (int i = 0; i < levelButtons.length; i++)
                        {
                            if (item == levelButtons[i])
                            {
                                RaceGameCanvas.selectedMap = i;
                                prepareTips();
                                startGame();
                                return;
                            }
                        }
                    }
                    return;
                }
                if (item == firstModeButton)
                {
                    RaceGameCanvas.selectedMode = 0;
                }
                if (item == secondModeButton)
                {
                    RaceGameCanvas.selectedMode = 1;
                }
                if (item == thirdModeButton)
                {
                    RaceGameCanvas.selectedMode = 2;
                }
                // Quick race either offers the level list or picks the map itself; for example
                // unlocked maps 0, 2 and 5 give count 3, and a random value of 7 gives 7 % 3 = 1,
                // which selects map 2.
                if (RaceGameCanvas.quickRace)
                {
                    if (levelListEnabled)
                    {
                        showScreen(levelsList);
                        return;
                    }
                    // pick a random unlocked map
                    Object[] unlocked = new Object[RaceGameCanvas.mapCount];
                    int count = 0;
                    for (int i = 0; i < RaceGameCanvas.mapCount; i++)
                    {
                        if (RaceGameCanvas.mapData[i][0] != 0)
                        {
                            unlocked = ArrayUtil.set(unlocked, count++, new Integer(i));
                        }
                    }
                    // The pick is taken modulo the number of unlocked maps; random(10) is never
                    // negative and map 0 starts unlocked, so the index is always in range.
                    RaceGameCanvas.selectedMap = ((Integer) unlocked[ArrayUtil.random(10) % count]).intValue();
                }
                else
                {
                    // Normal races store the chosen character and mode as record 2.
                    saveRecord(2);
                }
                prepareTips();
                startGame();
                // The preview frame is dropped once racing starts; the select and character
                // screens load it again when needed.
                frameImage = null;
                return;
            }
            if (showExitScreen)
            {
                // The exit text is split to the screen width less 10 pixels and the logo loaded
                // before mode and state switch to 13, where these are shown.
                menuItems = Config.splitLines(exitText, GameMain.screenWidth - 10, Font.getFont(64, 0, 8), '\n');
                overlayImage = Main.loadSprite("/logo/last.png");
                GameMain.mode = 13;
                state = 13;
                return;
            }
            Main.shutdown();
            return;
        }
        // Help is rebuilt each time with a back item chosen by where it was opened, the same rule
        // as for the about screen.
        showScreen(createHelpScreen(screen != pauseMenu ? backToMainButton : this.backToPauseButton));
    }

    /**
     * Splits text at each newline and wraps every piece to width with Menu.wrapText, appending the
     * results to lines; for example "ab\ncd" gives pieces "ab" (end 2) and "cd" (start 3, end 5).
     * Empty text adds nothing, and a trailing newline adds no extra line.
     */
    private static void wrapLines(String text, int offset, int width, Vector lines)
    {
        int start = 0;
        int end;
        if ((end = text.indexOf("\n")) < 0)
        {
            end = text.length();
        }
        while (start < end)
        {
            String[] parts = Menu.wrapText(text.substring(start, end), width);
            for (int i = 0; i < parts.length; i++)
            {
                lines.addElement(parts[i]);
            }
            // Skips past the newline itself; when no further newline exists the rest of the text
            // becomes the last piece.
            start = end + 1;
            if ((end = text.indexOf("\n", start)) < 0)
            {
                end = text.length();
            }
        }
    }

    public static void clearMessages()
    {
        // The array is not cleared; later addRecord calls overwrite entries from index 0.
        messageCount = 0;
        messageIndex = 0;
    }

    /**
     * Packs value above the low byte, where type goes; for example type 2 and value 8 give 8 << 8
     * | 2 = 2050. The type must stay between 0 and 127, since a negative byte is sign-extended and
     * would overwrite the value bits.
     */
    public static void addRecord(byte type, int value)
    {
        messageQueue = ArrayUtil.set(messageQueue, messageCount++, new Integer(value << 8 | type));
    }

    protected final void paintItem(Menu screen, MenuItem item, int anchor)
    {
        // The character screen's items are painted by paintForm, each from the screen origin.
        if (screen == charScreen)
        {
            return;
        }
        Graphics2 g = Main.getGraphics2();
        // An item counts as focused only on screens whose flags include bit 0x20 and only when it
        // is that screen's focused item.
        boolean focused = (screen.flags & 0x20) != 0 && screen.focused == item;
        if ((screen.flags & 0x800) != 0)
        {
            // blink the focused item
            if (focused && (paintCount & 4) == 0)
            {
                return;
            }
            item.paint(g, anchor, focused);
            return;
        }
        item.paint(g, anchor, focused);
    }

    private static void drawSideArrow(Image2 arrow, int x, int y, boolean right)
    {
        // The arrow is centred vertically on y; a right arrow starts at x, while a left arrow is
        // shifted left by half its width so it ends around x.
        int top = y - (arrow.image.getHeight() >> 1);
        if (right)
        {
            ArrayUtil.drawSprite(arrow, x, top, 2, 1, 1, 0);
            return;
        }
        ArrayUtil.drawSprite(arrow, x - (arrow.image.getWidth() >> 1), top, 2, 1, 0, 0);
    }

    private static void drawVerticalArrow(int x, int y, boolean down)
    {
        // Arrows come from GameMain.images[0], centred horizontally on x; a down arrow starts at y
        // and an up arrow is raised by half the image height.
        Image2 arrow = GameMain.images[0];
        int left = x - (arrow.image.getWidth() >> 1);
        if (down)
        {
            ArrayUtil.drawSprite(arrow, left, y, 1, 2, 0, 1);
            return;
        }
        ArrayUtil.drawSprite(arrow, left, y - (arrow.image.getHeight() >> 1), 1, 2, 0, 0);
    }

    /**
     * Draws the requested scroll arrows centred horizontally on screen; nothing is drawn if all
     * four flags are false.
     */
    public final void paintScrollArrows(Menu menu, boolean down, boolean up, boolean left, boolean right)
    {
        if (!down && !up && !left && !right)
        {
            return;
        }
        Image2 vertical = GameMain.images[0];
        int width = vertical.image.getWidth();
        int halfHeight = vertical.image.getHeight() / 2;
        int x = GameMain.screenWidth / 2 - width / 2;
        int y = 0;
        if (down)
        {
            int arrowY;
            // The info panel keeps its arrows closer to its edges; with an image 10 pixels high
            // (halfHeight 5) the down arrow sits 2 pixels below the info panel but 10 below other
            // menus.
            if (menu == infoScreen)
            {
                arrowY = menu.originY + menu.height + halfHeight / 2;
            }
            else
            {
                arrowY = menu.originY + menu.height + halfHeight * 2;
            }
            y = arrowY;
            ArrayUtil.drawSprite(vertical, x, y, 1, 2, 0, 1);
        }
        if (up)
        {
            if (menu == infoScreen)
            {
                y = menu.originY - halfHeight / 2;
            }
            else
            {
                // For the same 10-pixel image the up arrow lands at originY - 4 on the info panel
                // and originY - 9 elsewhere, after the extra 2-pixel lift.
                y = menu.originY - halfHeight - halfHeight / 2;
            }
            y -= 2;
            ArrayUtil.drawSprite(vertical, x, y, 1, 2, 0, 0);
        }
        // Side arrows use the y of the last vertical arrow drawn, or 0 if neither was requested,
        // and sit either side of the vertical arrow's x.
        Image2 horizontal = GameMain.images[1];
        int halfWidth = horizontal.image.getWidth() / 2;
        horizontal.image.getHeight();
        if (left)
        {
            ArrayUtil.drawSprite(horizontal, x - halfWidth - halfWidth, y, 2, 1, 0, 0);
        }
        if (right)
        {
            ArrayUtil.drawSprite(horizontal, x + halfWidth, y, 2, 1, 1, 0);
        }
    }

    private static Menu createScreenMenu()
    {
        // A full-screen menu whose scroll limit equals its height, with flags that include bit
        // 0x20 so paintItem can draw a focused item, and GameMain.instance as listener.
        Menu menu = new Menu(GameMain.screenWidth, GameMain.screenHeight);
        menu.limitHeight = menu.height;
        menu.itemAnchor = 17;
        menu.flags = 544;
        menu.listener = GameMain.instance;
        return menu;
    }

    /**
     * Builds the screen for queued message index, decoding type from the low byte and value from
     * the rest; detailScreen is replaced and returned, and its flags leave out bit 0x20, so
     * paintItem never draws an item as focused here.
     */
    private Menu createRecordScreen(int index)
    {
        detailScreen = createScreenMenu();
        detailScreen.width = GameMain.screenWidth;
        detailScreen.flags = 529;
        detailScreen.originX = GameMain.screenWidth >> 1;
        detailScreen.originY = 0;
        int type = ((Integer) messageQueue[index]).intValue() & 0xff;
        int value = ((Integer) messageQueue[index]).intValue() >> 8;
        switch (type)
        {
            // Type 0 names a character: value indexes table 1, the table the character screen
            // takes names from.
            case 0:
                detailScreen.addText(GameMain.tableStrings[4][2], 1);
                detailScreen.getItem(0).highlighted = true;
                detailScreen.getItem(0).y = 45;
                detailScreen.addText(GameMain.tableStrings[1][value], 1);
                detailScreen.getLastItem().highlighted = true;
                detailScreen.getLastItem().y = 165;
                break;
            // Type 1 shows table 6 entry value, the table onFormShown uses for the per-map line;
            // size records where that line lands so it can be styled.
            case 1:
            {
                detailScreen.addText(GameMain.tableStrings[4][1], 1);
                detailScreen.getItem(0).highlighted = true;
                detailScreen.getItem(0).y = 45;
                int size = detailScreen.items.size();
                detailScreen.addText(GameMain.tableStrings[6][value], 1);
                detailScreen.getItem(size).highlighted = true;
                detailScreen.getItem(size).y = 165;
                break;
            }
            // Type 2 is an achievement: title from table 13 and description from table 14, the
            // same pair createAchievementsScreen lists.
            case 2:
            {
                detailScreen.addText(GameMain.tableStrings[4][3], 1);
                detailScreen.getItem(0).highlighted = true;
                detailScreen.getItem(0).y = 45;
                int size = detailScreen.items.size();
                detailScreen.addText(GameMain.tableStrings[13][value], 1);
                detailScreen.addText(GameMain.tableStrings[14][value], 0);
                detailScreen.getItem(size).highlighted = true;
                detailScreen.getItem(size).y = 100;
                break;
            }
            // Type 3 in demo mode replaces the screen with a purchase dialog and returns early, so
            // it has neither next nor previous commands; otherwise it shows table 7 entries 17 to
            // 19.
            case 3:
                if (GameMain.demoMode)
                {
                    String url = "http://m.games.example";
                    String text = "Thanks for playing. Please purchase the full game.";
                    if (purchaseButton == null)
                    {
                        purchaseButton = GameMain.createMenuItem(58, GameMain.tableStrings[0]);
                    }
                    returnUrl = url;
                    detailScreen = createDialog(text, purchaseButton, backToMainButton, 0);
                    detailScreen.layout();
                    return detailScreen;
                }
                detailScreen.addText(GameMain.tableStrings[7][17], 1);
                detailScreen.getItem(0).highlighted = true;
                detailScreen.getItem(0).y = 45;
                detailScreen.addText(GameMain.tableStrings[7][18], 2);
                detailScreen.addText("", 0);
                detailScreen.addText(GameMain.tableStrings[7][19], 0);
                break;
            default:
                break;
        }
        // Every other case moves on with nextButton; the first entry has no back command, so the
        // previous command can only be reached from index 1 upward.
        detailScreen.okItem = nextButton;
        detailScreen.backItem = index == 0 ? null : prevButton;
        detailScreen.layout();
        return detailScreen;
    }

    /**
     * Compares the selected character's three stats with their limits, stores each result in the
     * matching flag and returns true only when all three are met.
     */
    private boolean checkStatsMaxed()
    {
        byte charIndex = RaceGameCanvas.selectedChar;
        rightOk = RaceGameCanvas.charStats[charIndex][0] >= RaceGameCanvas.charStatLimits[charIndex][0];
        middleOk = RaceGameCanvas.charStats[charIndex][1] >= RaceGameCanvas.charStatLimits[charIndex][1];
        leftOk = RaceGameCanvas.charStats[charIndex][2] >= RaceGameCanvas.charStatLimits[charIndex][2];
        if (rightOk && middleOk && leftOk)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds the character screen; upgradeMode true gives the stat-upgrade layout used after a
     * race with rewards. Stats whose flags are already set are first clamped to their limits, so
     * the flags must come from a checkStatsMaxed call made just before.
     */
    private Menu createCharScreen(boolean upgradeMode)
    {
        if (frameImage == null)
        {
            frameImage = Main.loadSprite("/showframe.png");
        }
        byte charIndex = RaceGameCanvas.selectedChar;
        if (rightOk)
        {
            RaceGameCanvas.charStats[charIndex][0] = RaceGameCanvas.charStatLimits[charIndex][0];
        }
        if (middleOk)
        {
            RaceGameCanvas.charStats[charIndex][1] = RaceGameCanvas.charStatLimits[charIndex][1];
        }
        if (leftOk)
        {
            RaceGameCanvas.charStats[charIndex][2] = RaceGameCanvas.charStatLimits[charIndex][2];
        }
        charScreen = createScreenMenu();
        charScreen.flags = 528;
        if (!upgradeMode)
        {
            // In normal mode the name label is centred from its measured width and its item
            // position kept in nameIndex for onSprite.
            String name = GameMain.tableStrings[1][charIndex];
            MenuItem nameItem = GameMain.createLabel(charIndex, (byte) 2, GameMain.tableStrings[1]);
            nameItem.x = (short) ((GameMain.screenWidth - Font2.stringWidth(name)) / 2);
            nameItem.y = 81;
            charScreen.add(nameItem);
            nameIndex = charScreen.items.size() - 1;
        }
        if (upgradeMode)
        {
            short lineY = 81;
            MenuItem titleItem = GameMain.createLabel(4, (byte) 2, GameMain.tableStrings[4]);
            // The upgrade title (table 4 entry 4) is split into centred lines, one font height
            // apart, when it is wider than the screen; otherwise it is one centred label.
            if (Font2.stringWidth(GameMain.tableStrings[4][4]) > GameMain.screenWidth)
            {
                String[] lines = Menu.wrapText(GameMain.tableStrings[4][4], GameMain.screenWidth);
                for (int i = 0; i < lines.length; i++)
                {
                    MenuItem lineItem = GameMain.createLabel(i, (byte) 2, lines);
                    lineItem.x = (short) ((GameMain.screenWidth - Font2.stringWidth(lines[i])) / 2);
                    lineItem.y = lineY;
                    charScreen.add(lineItem);
                    lineY += Font2.getHeight(2);
                }
            }
            else
            {
                titleItem.x = (short) ((GameMain.screenWidth - Font2.stringWidth(GameMain.tableStrings[4][4])) / 2);
                titleItem.y = 81;
                charScreen.add(titleItem);
                Font2.getHeight(2);
            }
        }
        // Three label and rating pairs are stacked: each rating sprite is placed 11 pixels above
        // the bottom of its label, and the next label starts 2 pixels below. With a font height of
        // 12: labels at 100, 114, 128 and sprites at 101, 115, 129. onSprite repeats these
        // positions with font 2, so both must change together.
        MenuItem firstLabel = GameMain.createLabel(13, (byte) 2, GameMain.tableStrings[7]);
        firstLabel.x = 2;
        firstLabel.y = 100;
        charScreen.add(firstLabel);
        short firstY = (short) (100 + Font2.getHeight(firstLabel.state));
        Sprite firstRating = new Sprite(ratingSpriteIds[RaceGameCanvas.charStatLimits[charIndex][0] - RaceGameCanvas.ratingBase]);
        firstRating.x = 88;
        firstRating.y = firstY - 11;
        // Position lives in the sprite, so the item itself stays at 0,0; paintForm paints these
        // items from the screen origin.
        MenuItem firstRatingItem = new MenuItem(0, firstRating, 0, 1, 0);
        firstRatingItem.text = null;
        firstRatingItem.y = 0;
        firstRatingItem.x = 0;
        charScreen.add(firstRatingItem);
        leftDigitIndex = charScreen.items.size() - 1;
        short secondLabelY = (short) (firstY + 2);
        MenuItem secondLabel = GameMain.createLabel(14, (byte) 2, GameMain.tableStrings[7]);
        secondLabel.x = 2;
        secondLabel.y = secondLabelY;
        charScreen.add(secondLabel);
        short secondY = (short) (secondLabelY + Font2.getHeight(secondLabel.state));
        Sprite secondRating = new Sprite(ratingSpriteIds[RaceGameCanvas.charStatLimits[charIndex][1] - RaceGameCanvas.ratingBase]);
        secondRating.x = 88;
        secondRating.y = secondY - 11;
        MenuItem secondRatingItem = new MenuItem(0, secondRating, 0, 1, 0);
        secondRatingItem.text = null;
        secondRatingItem.y = 0;
        secondRatingItem.x = 0;
        charScreen.add(secondRatingItem);
        middleDigitIndex = charScreen.items.size() - 1;
        short thirdLabelY = (short) (secondY + 2);
        MenuItem thirdLabel = GameMain.createLabel(15, (byte) 2, GameMain.tableStrings[7]);
        thirdLabel.x = 2;
        thirdLabel.y = thirdLabelY;
        charScreen.add(thirdLabel);
        short thirdY = (short) (thirdLabelY + Font2.getHeight(thirdLabel.state));
        Sprite thirdRating = new Sprite(ratingSpriteIds[RaceGameCanvas.charStatLimits[charIndex][2] - RaceGameCanvas.ratingBase]);
        thirdRating.x = 88;
        thirdRating.y = thirdY - 11;
        MenuItem thirdRatingItem = new MenuItem(0, thirdRating, 0, 1, 0);
        thirdRatingItem.text = null;
        thirdRatingItem.y = 0;
        thirdRatingItem.x = 0;
        charScreen.add(thirdRatingItem);
        rightDigitIndex = charScreen.items.size() - 1;
        // The character sprite sits centred at y 39, showing the selected character's animation
        // and frame with the character palette.
        Sprite charSprite = new Sprite(charSpriteId);
        charSprite.x = GameMain.screenWidth >> 1;
        charSprite.y = 39;
        MenuItem charItem = new MenuItem(0, charSprite, 0, 0, 0);
        charSprite.palette = GameState.getCharPalette();
        charSprite.setAnim(charIndex);
        charSprite.setFrame(charIndex, 0);
        charItem.text = null;
        charItem.y = 0;
        charItem.x = 0;
        charScreen.add(charItem);
        barIndex = charScreen.items.size() - 1;
        charScreen.layout();
        charSelected = false;
        this.showingCharPay = upgradeMode;
        if (this.showingCharPay)
        {
            // Upgrade mode starts the focus on stat 0 and creates the cursor that paintForm draws
            // beside the focused rating.
            charScreen.focusIndex = leftDigitIndex;
            // The spare upgrade point starts on stat 0, which belongs to the rating item at
            // leftDigitIndex, unless stat 0 is already at its limit.
            if (!rightOk)
            {
                RaceGameCanvas.charStats[charIndex][0]++;
            }
            digitCounter = new Sprite(cursorSpriteId);
            digitCounter.setAnim(0);
        }
        else
        {
            charScreen.focusIndex = barIndex;
            digitCounter = null;
        }
        // focused must match focusIndex before updateCharScreen sets commands and highlight
        // colours.
        charScreen.focused = (MenuItem) charScreen.items.elementAt(charScreen.focusIndex);
        updateCharScreen();
        return charScreen;
    }

    /**
     * Syncs the rating sprites with the current stats and picks the OK and back commands. A
     * character counts as owned when stat 3 is non-zero.
     */
    protected final void updateCharScreen()
    {
        boolean owned = RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][3] != 0;
        int focus = charScreen.focusIndex;
        Sprite first = (Sprite) ((MenuItem) charScreen.items.elementAt(leftDigitIndex)).data;
        byte firstValue = RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][0];
        // Each rating shows the stat value as its animation, capped at the last sequence; for
        // example with 6 sequences a value of 7 shows sequence 5.
        first.setAnim(firstValue >= first.getSequenceCount() ? first.getSequenceCount() - 1 : (int) firstValue);
        first.update();
        // Palette 1 marks the focused stat in upgrade mode, only when the character is owned and
        // that stat is still below its limit.
        first.palette = (byte) (showingCharPay && owned && focus == leftDigitIndex && !rightOk ? 1 : 0);
        Sprite second = (Sprite) ((MenuItem) charScreen.items.elementAt(middleDigitIndex)).data;
        byte secondValue = RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][1];
        second.setAnim(secondValue >= second.getSequenceCount() ? second.getSequenceCount() - 1 : (int) secondValue);
        second.update();
        second.palette = (byte) (showingCharPay && owned && focus == middleDigitIndex && !middleOk ? 1 : 0);
        Sprite third = (Sprite) ((MenuItem) charScreen.items.elementAt(rightDigitIndex)).data;
        byte thirdValue = RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][2];
        third.setAnim(thirdValue >= third.getSequenceCount() ? third.getSequenceCount() - 1 : (int) thirdValue);
        third.update();
        third.palette = (byte) (showingCharPay && owned && focus == rightDigitIndex && !leftOk ? 1 : 0);
        // In upgrade mode there is no back command, and OK (confirmUpgradeCommand) is offered only
        // while the focused stat can still rise.
        if (showingCharPay)
        {
            charScreen.backItem = null;
            boolean canConfirm;
            if (charScreen.focusIndex == leftDigitIndex && rightOk)
            {
                canConfirm = false;
            }
            else if (charScreen.focusIndex == middleDigitIndex && middleOk)
            {
                canConfirm = false;
            }
            else if (charScreen.focusIndex == rightDigitIndex && leftOk)
            {
                canConfirm = false;
            }
            else
            {
                canConfirm = true;
            }
            charScreen.okItem = canConfirm ? confirmUpgradeCommand : null;
        }
        else
        {
            // Normal mode offers confirmCharCommand only for owned characters; back returns to the
            // start form after quick race entry or to map selection otherwise.
            charScreen.okItem = owned ? confirmCharCommand : null;
            charScreen.backItem = GameMain.createLinkItem(10, RaceGameCanvas.quickRace ? startForm : selectScreen);
        }
        charScreen.refresh();
    }

    /**
     * Builds the map screen around one sprite item for the selected map, then rebuilds the info
     * panel and the OK command for that map.
     */
    private Menu createSelectScreen()
    {
        if (frameImage == null)
        {
            frameImage = Main.loadSprite("/showframe.png");
        }
        selectScreen = createScreenMenu();
        Sprite mapSprite = new Sprite(mapSpriteId);
        mapSprite.x = GameMain.screenWidth >> 1;
        mapSprite.y = 39;
        MenuItem mapItem = new MenuItem(0, mapSprite, 0, 0, 0);
        mapSprite.palette = GameState.getMapPalette();
        mapSprite.setAnim(RaceGameCanvas.selectedMap);
        mapSprite.setFrame(RaceGameCanvas.selectedMap, 0);
        mapItem.text = null;
        mapItem.y = 0;
        mapItem.x = 0;
        selectScreen.add(mapItem);
        selectScreen.backItem = GameMain.createLinkItem(10, startForm);
        selectScreen.layout();
        selectScreen.focusIndex = 0;
        selectScreen.focused = selectScreen.getItem(0);
        createInfoScreen(RaceGameCanvas.selectedMap);
        updateSelectCommand(selectScreen, RaceGameCanvas.selectedMap);
        selectScreen.refresh();
        return selectScreen;
    }

    /**
     * Builds and stores the 155×55 info panel at (13, 133) for map; paintForm paints it under the
     * map screen and activateForm sends scroll keys to it.
     */
    private Menu createInfoScreen(int map)
    {
        this.infoScreen = new Menu(155, 55);
        this.infoScreen.originX = 13;
        this.infoScreen.originY = 133;
        this.infoScreen.limitHeight = this.infoScreen.height;
        this.infoScreen.itemAnchor = 20;
        this.infoScreen.flags = 264;
        this.infoScreen.listener = GameMain.instance;
        Menu info = this.infoScreen;
        String separator = ": ";
        // mapData[map][1] non-zero adds three lines: entry 0 with column 2, the time in column 1,
        // and column 3 against mapTargets[map].
        boolean hasRecord = RaceGameCanvas.mapData[map][1] != 0;
        if (hasRecord)
        {
            info.addText(new StringBuffer().append(GameMain.tableStrings[7][0]).append(separator)
                    .append(RaceGameCanvas.mapData[map][2]).toString(), 0);
        }
        info.addText(new StringBuffer().append(GameMain.tableStrings[7][2]).append(separator)
                .append(RaceGameCanvas.formatTime(RaceGameCanvas.bestTimes[map])).toString(), 0);
        if (hasRecord)
        {
            info.addText(new StringBuffer().append(GameMain.tableStrings[7][3]).append(separator)
                    .append(RaceGameCanvas.formatTime(RaceGameCanvas.mapData[map][1])).toString(), 0);
            info.addText(new StringBuffer().append(GameMain.tableStrings[7][4]).append(separator)
                    .append(RaceGameCanvas.mapData[map][3]).append(" ").append(GameMain.tableStrings[7][5])
                    .append(" ").append(mapTargets[map]).toString(), 0);
        }
        // The status line uses table 7 entry 7 when mapData[map][4] is non-zero and entry 8
        // otherwise.
        int unlockText = 8;
        if (RaceGameCanvas.mapData[map][4] != 0)
        {
            unlockText = 7;
        }
        info.addText(new StringBuffer().append(GameMain.tableStrings[7][6]).append(separator)
                .append(GameMain.tableStrings[7][unlockText]).toString(), 0);
        info.addText(new StringBuffer().append(GameMain.tableStrings[7][6]).append(separator)
                .append(GameMain.tableStrings[2][map]).toString(), 0);
        info.addText(GameMain.tableStrings[3][map], 0);
        this.infoScreen.layout();
        return this.infoScreen;
    }

    /**
     * A locked map (column 0 equal to zero) gets no OK command, so it cannot be confirmed until
     * that column changes.
     */
    private void updateSelectCommand(Menu menu, int map)
    {
        if (RaceGameCanvas.mapData[map][0] == 0)
        {
            menu.okItem = null;
            return;
        }
        menu.okItem = selectMapCommand;
    }

    /**
     * Handles the sprite animations started in activateForm. An anim below the item count means
     * step forward and a value at or above it means step back, both wrapping; for example with 4
     * characters and selection 0, a backward step gives (0 - 1 + 4) % 4 = 3.
     */
    public final void onSprite(Sprite sprite, int anim)
    {
        MenuItem charItem;
        if (charScreen != null && (charItem = (MenuItem) charScreen.items.elementAt(barIndex)).type == 8
                && sprite == (Sprite) charItem.data)
        {
            charSelected = false;
            if (anim < Car.charCount)
            {
                RaceGameCanvas.selectedChar = (byte) ((RaceGameCanvas.selectedChar + 1) % Car.charCount);
            }
            else
            {
                RaceGameCanvas.selectedChar = (byte) ((RaceGameCanvas.selectedChar - 1 + Car.charCount) % Car.charCount);
            }
            // Outside upgrade mode the new choice is stored as record 2 straight away.
            if (!showingCharPay)
            {
                saveRecord(2);
            }
            sprite.setAnim(RaceGameCanvas.selectedChar);
            sprite.update();
            byte charIndex = RaceGameCanvas.selectedChar;
            // The name label keeps its item but gets the new table index and is centred again for
            // the new name's width.
            if (!showingCharPay)
            {
                MenuItem nameItem = (MenuItem) charScreen.items.elementAt(nameIndex);
                nameItem.value = charIndex;
                String name = GameMain.tableStrings[1][charIndex];
                nameItem.x = (short) ((GameMain.screenWidth - Font2.stringWidth(name)) / 2);
            }
            // Each rating switches to the sprite for the new character's limit and is placed as in
            // createCharScreen, with font 2 standing in for the labels' font height.
            Sprite first = (Sprite) ((MenuItem) charScreen.items.elementAt(leftDigitIndex)).data;
            first.setSpriteId(ratingSpriteIds[RaceGameCanvas.charStatLimits[charIndex][0] - RaceGameCanvas.ratingBase]);
            short firstY = (short) (100 + Font2.getHeight(2));
            first.x = 88;
            first.y = firstY - 11;
            first.update();
            Sprite second = (Sprite) ((MenuItem) charScreen.items.elementAt(middleDigitIndex)).data;
            second.setSpriteId(ratingSpriteIds[RaceGameCanvas.charStatLimits[charIndex][1] - RaceGameCanvas.ratingBase]);
            short secondY = (short) (firstY + (2 + Font2.getHeight(2)));
            second.x = 88;
            second.y = secondY - 11;
            second.update();
            Sprite third = (Sprite) ((MenuItem) charScreen.items.elementAt(rightDigitIndex)).data;
            third.setSpriteId(ratingSpriteIds[RaceGameCanvas.charStatLimits[charIndex][2] - RaceGameCanvas.ratingBase]);
            short thirdY = (short) (secondY + (2 + Font2.getHeight(2)));
            third.x = 88;
            third.y = thirdY - 11;
            third.update();
            updateCharScreen();
        }
        MenuItem mapItem;
        // The map sprite follows the same wrap rule with mapCount, then the info panel and OK
        // command are rebuilt for the new map.
        if (selectScreen != null && (mapItem = selectScreen.getItem(0)).type == 8 && sprite == (Sprite) mapItem.data)
        {
            levelChanged = false;
            if (anim < RaceGameCanvas.mapCount)
            {
                RaceGameCanvas.selectedMap = (byte) ((RaceGameCanvas.selectedMap + 1) % RaceGameCanvas.mapCount);
            }
            else
            {
                RaceGameCanvas.selectedMap = (byte) ((RaceGameCanvas.selectedMap - 1 + RaceGameCanvas.mapCount) % RaceGameCanvas.mapCount);
            }
            sprite.setAnim(RaceGameCanvas.selectedMap);
            sprite.update();
            createInfoScreen(RaceGameCanvas.selectedMap);
            updateSelectCommand(selectScreen, RaceGameCanvas.selectedMap);
            selectScreen.refresh();
        }
    }

    protected final void activateForm(Menu screen, int key)
    {
        // Message screens take keys directly, with no item.
        if (screen == detailScreen)
        {
            detailScreen.processKey((MenuItem) null, key);
            return;
        }
        // On sound-prompt screens (bit 0x1000) key 13 ends the application.
        if ((screen.flags & 0x1000) != 0 && key == 13)
        {
            Main.shutdown();
            return;
        }
        if (screen == charScreen)
        {
            int focus = charScreen.focusIndex;
            // In upgrade mode the two key groups rotate focus over the three ratings in opposite
            // directions, and a single spare point travels with the focus; stats already at their
            // limit are left alone. Example: limits 3, 3, 3 and stats 1, 2, 2 become 2, 2, 2 when
            // the screen opens; keys 3/17 then move focus to stat 2, giving 1, 2, 3.
            if (showingCharPay && (focus == leftDigitIndex || focus == middleDigitIndex || focus == rightDigitIndex))
            {
                // moving between stats shifts one upgrade point along
                switch (key)
                {
                    case 3:
                    case 17:
                        if (charScreen.focusIndex == rightDigitIndex)
                        {
                            charScreen.focusIndex = middleDigitIndex;
                            if (!leftOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][2]--;
                            }
                            if (!middleOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][1]++;
                            }
                            updateCharScreen();
                        }
                        else if (charScreen.focusIndex == middleDigitIndex)
                        {
                            if (!middleOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][1]--;
                            }
                            if (!rightOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][0]++;
                            }
                            charScreen.focusIndex = leftDigitIndex;
                            updateCharScreen();
                        }
                        else if (charScreen.focusIndex == leftDigitIndex)
                        {
                            if (!rightOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][0]--;
                            }
                            if (!leftOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][2]++;
                            }
                            charScreen.focusIndex = rightDigitIndex;
                            updateCharScreen();
                        }
                        charScreen.focused = (MenuItem) charScreen.items.elementAt(charScreen.focusIndex);
                        return;
                    case 9:
                    case 18:
                        if (charScreen.focusIndex == leftDigitIndex)
                        {
                            charScreen.focusIndex = middleDigitIndex;
                            if (!rightOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][0]--;
                            }
                            if (!middleOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][1]++;
                            }
                            updateCharScreen();
                        }
                        else if (charScreen.focusIndex == middleDigitIndex)
                        {
                            charScreen.focusIndex = rightDigitIndex;
                            if (!middleOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][1]--;
                            }
                            if (!leftOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][2]++;
                            }
                            updateCharScreen();
                        }
                        else if (charScreen.focusIndex == rightDigitIndex)
                        {
                            charScreen.focusIndex = leftDigitIndex;
                            if (!leftOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][2]--;
                            }
                            if (!rightOk)
                            {
                                RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][0]++;
                            }
                            updateCharScreen();
                        }
                        charScreen.focused = (MenuItem) charScreen.items.elementAt(charScreen.focusIndex);
                        return;
                    default:
                    {
                        // Other keys pass to the screen, which can fire the OK command, only for
                        // owned characters and when no animation is running.
                        boolean owned = RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][3] != 0;
                        if (!charSelected && owned)
                        {
                            charScreen.processKey((MenuItem) null, key);
                        }
                        return;
                    }
                }
            }
            // A character with stat 3 equal to zero, when paying is allowed and smsStart reports
            // available, sends keys 16, 14 and 6 to mode and state 12 with scrolling reset and the
            // background loaded.
            if (RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][3] == 0 && !GameMain.payDisabled
                    && GameMain.smsStart.isAvailable() && (key == 16 || key == 14 || key == 6))
            {
                System.out.println("enter charpay");
                RacerCanvas.scrollOffset = 0;
                RacerCanvas.processStep = 0;
                if (backgroundImage == null)
                {
                    backgroundImage = Main.loadSprite("/bg1.png");
                }
                GameMain.mode = 12;
                this.state = 12;
                return;
            }
            if (!showingCharPay && charScreen.focusIndex == barIndex)
            {
                Sprite charSprite = (Sprite) charScreen.focused.data;
                switch (key)
                {
                    case 3:
                    case 17:
                    {
                        boolean owned = RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][3] != 0;
                        if (showingCharPay && !charSelected && owned && charScreen.focusIndex == barIndex)
                        {
                            charScreen.focusIndex = rightDigitIndex;
                            charScreen.focused = (MenuItem) charScreen.items.elementAt(charScreen.focusIndex);
                            return;
                        }
                        break;
                    }
                    // These keys start the backward animation (anim offset by charCount) and those
                    // below the forward one; onSprite applies the change when it arrives, and
                    // repeats are ignored while charSelected is set.
                    case 5:
                    case 19:
                        if (!charSelected)
                        {
                            charSprite.setAnim(RaceGameCanvas.selectedChar + Car.charCount);
                            charSelected = true;
                            return;
                        }
                        break;
                    case 7:
                    case 20:
                        if (!charSelected)
                        {
                            charSprite.setAnim(RaceGameCanvas.selectedChar);
                            charSelected = true;
                            return;
                        }
                        break;
                    default:
                        if (!charSelected)
                        {
                            charScreen.processKey((MenuItem) null, key);
                        }
                        break;
                }
            }
            return;
        }
        if (screen == selectScreen)
        {
            // a map bought on this screen gets its OK command here
            updateSelectCommand(selectScreen, RaceGameCanvas.selectedMap);
            MenuItem mapItem = selectScreen.getItem(0);
            Sprite mapSprite = (Sprite) mapItem.data;
            // A locked map under the same conditions and keys leads to mode and state 11.
            if (RaceGameCanvas.mapData[RaceGameCanvas.selectedMap][0] == 0 && (key == 16 || key == 14 || key == 6)
                    && !GameMain.payDisabled && GameMain.smsStart.isAvailable())
            {
                System.out.println("enter mappay");
                RacerCanvas.scrollOffset = 0;
                RacerCanvas.processStep = 0;
                if (backgroundImage == null)
                {
                    backgroundImage = Main.loadSprite("/bg1.png");
                }
                GameMain.mode = 11;
                this.state = 11;
                return;
            }
            // Keys 3, 9, 17 and 18 scroll the info panel; 5/19 and 7/20 start backward and forward
            // map animations, guarded by levelChanged like the character screen.
            switch (key)
            {
                case 3:
                case 9:
                case 17:
                case 18:
                    super.activateForm(infoScreen, key);
                    return;
                case 5:
                case 19:
                    if (!levelChanged)
                    {
                        mapSprite.setAnim(RaceGameCanvas.selectedMap + RaceGameCanvas.mapCount);
                        levelChanged = true;
                        return;
                    }
                    break;
                case 7:
                case 20:
                    if (!levelChanged)
                    {
                        mapSprite.setAnim(RaceGameCanvas.selectedMap);
                        levelChanged = true;
                        return;
                    }
                    break;
                default:
                    super.activateForm(selectScreen, key);
                    break;
            }
            return;
        }
        super.activateForm(screen, key);
    }

    /**
     * Creates every command item, the main menu, the pause menu and the helper screens.
     * buildMainMenu must come before exitButton is read and before any options menu is built,
     * since it creates the buttons and selectors those use.
     */
    protected final Menu createStartForm()
    {
        Menu mainForm = GameMain.createTextPanel();
        mainForm.flags |= 1;
        selectMapCommand = GameMain.createMenuItem(16, GameMain.tableStrings[0]);
        confirmCharCommand = GameMain.createMenuItem(18, GameMain.tableStrings[0]);
        firstModeButton = GameMain.createMenuItem(19, GameMain.tableStrings[0]);
        secondModeButton = GameMain.createMenuItem(21, GameMain.tableStrings[0]);
        thirdModeButton = GameMain.createMenuItem(20, GameMain.tableStrings[0]);
        confirmUpgradeCommand = GameMain.createMenuItem(18, GameMain.tableStrings[0]);
        nextButton = GameMain.createMenuItem(23, GameMain.tableStrings[0]);
        prevButton = GameMain.createMenuItem(10, GameMain.tableStrings[0]);
        moreGamesCommand = GameMain.createMenuItem(24, GameMain.tableStrings[0]);
        pauseHelpButton = GameMain.createMenuItem(3, GameMain.tableStrings[0]);
        linkConfirm = GameMain.createMenuItem(18, GameMain.tableStrings[0]);
        buildMainMenu(mainForm);
        mainForm.backItem = exitButton;
        resumeButton = GameMain.createMenuItem(34, GameMain.tableStrings[0]);
        restartButton = GameMain.createMenuItem(43, GameMain.tableStrings[0]);
        quitRaceButton = GameMain.createMenuItem(5, GameMain.tableStrings[0]);
        quitRaceConfirm = new MenuItem(0, 14);
        exitConfirm = new MenuItem(0, 14);
        new MenuItem(0, 14);
        restartConfirm = new MenuItem(0, 14);
        // These link items jump straight to the main menu; nextToMainButton is the OK of the
        // credits shown after the message queue.
        backToMainButton = GameMain.createLinkItem(10, mainForm);
        nextToMainButton = GameMain.createLinkItem(23, mainForm);

        // menu layout when ingame
        pauseMenu = GameMain.createTextPanel();
        pauseMenu.flags |= 1;
        pauseMenu.add(resumeButton);
        pauseMenu.add(restartButton);
        pauseMenu.add(pauseHelpButton);
        pauseMenu.add(quitRaceButton);
        pauseMenu.layout();
        backToPauseButton = GameMain.createLinkItem(10, pauseMenu);

        blankScreen = GameMain.createTextPanel();
        blankScreen.flags |= 1;
        blankScreen.backItem = backToMainButton;
        blankScreen.listener = this;
        createOptionsMenu(true);

        // level select screen
        levelsList = GameMain.createTextPanel();
        levelsList.flags |= 1;
        levelButtons = new MenuItem[RaceGameCanvas.mapCount];
        for (int i = 0; i < RaceGameCanvas.mapCount; i++)
        {
            levelButtons[i] = GameMain.createTextItem(new StringBuffer().append(GameMain.tableStrings[7][1]).append(" ")
                    .append(i + 1).toString());
            levelsList.add(levelButtons[i]);
        }
        levelsList.backItem = GameMain.createLinkItem(10, mainForm);
        levelsList.okItem = null;
        levelsList.listener = this;
        levelsList.layout();

        placeholderScreen.okItem = backToMainButton;

        mainForm.layout();
        // The race entry starts focused; the index is looked up since the item count above it
        // depends on language and app properties.
        mainForm.focused = raceButton;
        mainForm.focusIndex = mainForm.items.indexOf(raceButton);
        return mainForm;
    }

    /**
     * Refills menu with new items in the current language and rebuilds the options menu and level
     * list; refreshLanguage calls it again after a language change.
     */
    private void buildMainMenu(Menu menu)
    {
        if (menu == null)
        {
            return;
        }
        menu.items.removeAllElements();
        quickRaceButton = GameMain.createMenuItem(1, GameMain.tableStrings[0]);
        raceButton = GameMain.createMenuItem(0, GameMain.tableStrings[0]);
        achievementsButton = GameMain.createMenuItem(2, GameMain.tableStrings[0]);
        moreGamesButton = GameMain.createTextItem("\u66f4\u591a\u6e38\u620f");
        helpButton = GameMain.createMenuItem(3, GameMain.tableStrings[0]);
        aboutButton = GameMain.createMenuItem(4, GameMain.tableStrings[0]);
        exitButton = GameMain.createTextItem("\u9000\u51fa\u6e38\u620f");
        menu.add(raceButton);
        // For language code "us" the optional links come from app properties and appear only if
        // set; for other languages the more-games link shows only if its address was already read.
        if (GameMain.langCodes[GameMain.langIndex].toLowerCase().equals("us"))
        {
            if ((GameMain.moreGamesUrl = Main.getAppProperty2("MoreGamesURL")) != null)
            {
                moreGamesLink = GameMain.createMenuItem(49, GameMain.tableStrings[0]);
                menu.add(moreGamesLink);
            }
            if ((GameMain.disneyUrl = Main.getAppProperty2("VisitDisneyURL")) != null)
            {
                if (visitLink == null)
                {
                    visitLink = GameMain.createMenuItem(48, GameMain.tableStrings[0]);
                }
                menu.add(visitLink);
            }
        }
        else if (GameMain.moreGamesUrl != null)
        {
            moreGamesLink = GameMain.createMenuItem(49, GameMain.tableStrings[0]);
            menu.add(moreGamesLink);
        }
        menu.add(moreGamesButton);
        menu.add(achievementsButton);
        menu.add(helpButton);
        menu.add(aboutButton);
        menu.add(exitButton);
        menu.layout();
        menu.focused = raceButton;
        menu.focusIndex = menu.items.indexOf(raceButton);

        // options
        resetButton = GameMain.createMenuItem(51, GameMain.tableStrings[0]);
        resetConfirm = GameMain.createMenuItem(14, GameMain.tableStrings[0]);
        // The selectors are created once and kept, so their selections survive rebuilds; the sound
        // selector is still set from flag 2 each time.
        if (soundSelector == null)
        {
            soundSelector = new MenuItem(0, new int[]{36, 35});
            soundSelector.labelIndex = 25;
            soundSelector.align = 2;
            soundSelector.style = 1;
        }
        soundSelector.setSelected(GameMain.getSoundFlag(2));
        if (vibrationSelector == null)
        {
            vibrationSelector = new MenuItem(0, GameMain.onOffLabels);
            vibrationSelector.labelIndex = 45;
            vibrationSelector.align = 2;
            vibrationSelector.style = 1;
        }
        // The language selector is rebuilt only when more than one language exists, with label 42
        // for every entry.
        if (GameMain.langCount > 1)
        {
            int[] labels = new int[GameMain.langCount];
            for (int i = 0; i < GameMain.langCount; i++)
            {
                labels[i] = 42;
            }
            langSelector = new MenuItem(0, labels);
            langSelector.labelIndex = 41;
            langSelector.align = 2;
            langSelector.style = 1;
        }
        optionsMenu = createOptionsMenu(false);

        // level select screen
        levelsList = GameMain.createTextPanel();
        levelsList.flags |= 1;
        levelButtons = new MenuItem[RaceGameCanvas.mapCount];
        for (int i = 0; i < RaceGameCanvas.mapCount; i++)
        {
            levelButtons[i] = GameMain.createTextItem(new StringBuffer().append(GameMain.tableStrings[7][1]).append(" ")
                    .append(i + 1).toString());
            levelsList.add(levelButtons[i]);
        }
        levelsList.backItem = GameMain.createLinkItem(10, startForm);
        levelsList.okItem = null;
        levelsList.listener = this;
        levelsList.layout();
    }

    /**
     * Builds an options panel with the sound selector; the full form (compact false) adds the
     * language selector (with flag 0x40) and the reset button. The back item is created once so
     * onItemSelected's identity check holds across rebuilds.
     */
    private Menu createOptionsMenu(boolean compact)
    {
        Menu menu = GameMain.createTextPanel();
        menu.flags |= 1;
        menu.add(soundSelector);
        if (!compact && GameMain.langCount > 1)
        {
            menu.add(langSelector);
            menu.flags |= 0x40;
        }
        if (!compact)
        {
            menu.add(resetButton);
        }
        if (optionsBackButton == null)
        {
            optionsBackButton = new MenuItem(0, 10);
        }
        menu.backItem = optionsBackButton;
        menu.listener = this;
        menu.layout();
        return menu;
    }

    /**
     * Reads one record type into the shared state; each case must read exactly what the matching
     * onSaveOptions case writes, in the same order. A null buffer leaves the current values.
     */
    protected final void onLoadOptions(int type, RecordBuffer in)
    {
        if (in == null)
        {
            return;
        }
        switch (type)
        {
            case 0:
                in.readBytes(GameMain.soundFlags, 0, GameMain.soundFlags.length);
                GameMain.langIndex = in.readByte();
                GameMain.startTime = in.readLong();
                GameMain.seed = in.readInt();
                GameMain.randomSeed = in.readInt();
                return;
            case 1:
                // Record 1 holds mapCount rows of 5 ints, then Car.charCount rows of 4 bytes, then
                // the flag arrays, best times and one extra flag; its size follows the current
                // counts, so data written with other counts is misread.
                for (int i = 0; i < RaceGameCanvas.mapCount; i++)
                {
                    for (int j = 0; j < 5; j++)
                    {
                        RaceGameCanvas.mapData[i][j] = in.readInt();
                    }
                }
                for (int i = 0; i < Car.charCount; i++)
                {
                    for (int j = 0; j < 4; j++)
                    {
                        RaceGameCanvas.charStats[i][j] = in.readByte();
                    }
                }
                for (int i = 0; i < RaceGameCanvas.achievements.length; i++)
                {
                    RaceGameCanvas.achievements[i] = in.readBoolean();
                }
                for (int i = 0; i < RaceGameCanvas.progressFlags.length; i++)
                {
                    RaceGameCanvas.progressFlags[i] = in.readBoolean();
                }
                for (int i = 0; i < RaceGameCanvas.rewardFlags.length; i++)
                {
                    RaceGameCanvas.rewardFlags[i] = in.readBoolean();
                }
                for (int i = 0; i < RaceGameCanvas.hintFlags.length; i++)
                {
                    RaceGameCanvas.hintFlags[i] = in.readBoolean();
                }
                // bestTimes is allocated again with parTimes' length, the same count onSaveOptions
                // writes.
                RaceGameCanvas.bestTimes = new int[RaceGameCanvas.parTimes.length];
                for (int i = 0; i < RaceGameCanvas.parTimes.length; i++)
                {
                    RaceGameCanvas.bestTimes[i] = in.readInt();
                }
                RaceGameCanvas.extraUnlocked = in.readBoolean();
                return;
            case 2:
                RaceGameCanvas.selectedChar = in.readByte();
                RaceGameCanvas.selectedMode = in.readByte();
                return;
            case 3:
                gameStarted = in.readBoolean();
                break;
            default:
                break;
        }
    }

    /**
     * Writes one record type; the order here is the contract onLoadOptions reads back: 0 sound and
     * language settings, 1 progress, 2 last character and mode, 3 the started flag.
     */
    protected final void onSaveOptions(int type, RecordBuffer out)
    {
        switch (type)
        {
            case 0:
                out.writeBytes(GameMain.soundFlags, 0, GameMain.soundFlags.length);
                out.writeByte(GameMain.langIndex);
                out.writeLong(GameMain.startTime);
                out.writeInt(GameMain.seed);
                out.writeInt(GameMain.randomSeed);
                return;
            case 1:
                for (int i = 0; i < RaceGameCanvas.mapCount; i++)
                {
                    for (int j = 0; j < 5; j++)
                    {
                        out.writeInt(RaceGameCanvas.mapData[i][j]);
                    }
                }
                for (int i = 0; i < Car.charCount; i++)
                {
                    for (int j = 0; j < 4; j++)
                    {
                        out.writeByte(RaceGameCanvas.charStats[i][j]);
                    }
                }
                for (int i = 0; i < RaceGameCanvas.achievements.length; i++)
                {
                    out.writeBoolean(RaceGameCanvas.achievements[i]);
                }
                for (int i = 0; i < RaceGameCanvas.progressFlags.length; i++)
                {
                    out.writeBoolean(RaceGameCanvas.progressFlags[i]);
                }
                for (int i = 0; i < RaceGameCanvas.rewardFlags.length; i++)
                {
                    out.writeBoolean(RaceGameCanvas.rewardFlags[i]);
                }
                for (int i = 0; i < RaceGameCanvas.hintFlags.length; i++)
                {
                    out.writeBoolean(RaceGameCanvas.hintFlags[i]);
                }
                for (int i = 0; i < RaceGameCanvas.parTimes.length; i++)
                {
                    out.writeInt(RaceGameCanvas.bestTimes[i]);
                }
                out.writeBoolean(RaceGameCanvas.extraUnlocked);
                return;
            case 2:
                out.writeByte(RaceGameCanvas.selectedChar);
                out.writeByte(RaceGameCanvas.selectedMode);
                return;
            case 3:
                out.writeBoolean(gameStarted);
                break;
            default:
                break;
        }
    }

    protected final void onReadLanguage(DataInput din)
    {
        // Twenty tables are allocated once; each language load reads into them, passing the
        // previous array to readStrings.
        if (GameMain.tableStrings == null)
        {
            GameMain.tableStrings = new String[20][];
        }
        for (int i = 0; i < GameMain.tableStrings.length; i++)
        {
            GameMain.tableStrings[i] = GameMain.readStrings(GameMain.tableStrings[i], din);
        }
        // The link confirmation holds text from the old language, so it is dropped.
        linkConfirmScreen = null;
    }

    /**
     * Drops the screens that hold text of the old language; they are built again when next shown.
     */
    private void releaseMenus()
    {
        GameMain.helpForm = null;
        GameMain.aboutForm = null;
        achievementsScreen = null;
    }

    /**
     * Runs only once the start form exists; it rebuilds the main menu, reattaches the new
     * exitButton as back, and resyncs the selectors. Focus goes to the language selector so the
     * options screen reopens on it.
     */
    private void refreshLanguage()
    {
        if (startForm != null)
        {
            buildMainMenu(startForm);
            startForm.backItem = exitButton;
            if (langSelector != null)
            {
                langSelector.setSelected(GameMain.langIndex);
            }
            soundSelector.setSelected(GameMain.getSoundFlag(2));
            optionsMenu.focused = langSelector;
            optionsMenu.focusIndex = optionsMenu.items.indexOf(langSelector);
        }
    }

    /**
     * Order matches the data stream: the map count byte, then GameState's data, then images 6 and
     * 7; the stream is closed here.
     */
    protected final void loadExtra(DataInput din)
    {
        RaceGameCanvas.mapCount = din.readByte();
        GameState.loadData(din);
        arrowImage = loadImage(6);
        soundPromptImage = loadImage(7);
        din.close();
    }

    protected final void loadGame()
    {
        // All menu sprites are acquired before Sprite.refreshImages runs once for them.
        Sprite.acquire(menuSpriteId);
        Sprite.acquire(iconSpriteId);
        Sprite.acquire(mapSpriteId);
        RaceGameCanvas.acquireSprites(ratingSpriteIds, true);
        Sprite.acquire(charSpriteId);
        Sprite.acquire(cursorSpriteId);
        Sprite.acquire(loadingSpriteId);
        loadingSprite = new Sprite(loadingSpriteId);
        loadingSprite.setAnim(0);
        Sprite.refreshImages();
    }

    /**
     * Prepare screen data before rendering.
     */
    protected final void onFormShown(Menu menu)
    {
        // Draws the background for each kind of screen, loading the background image on first use
        // and falling back to a solid fill if it is missing.
        Graphics2 g = Main.getGraphics2();
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if (backgroundImage == null)
        {
            backgroundImage = Main.loadSprite("/bg1.png");
        }
        if (menu == startForm)
        {
            if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, 0, 0, 20);
            }
            else
            {
                g.setColor(6830531);
                g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            }
        }
        else if (menu == infoScreen || menu == charScreen)
        {
            if (menu == charScreen)
            {
                g.setColor(6830531);
                if (backgroundImage != null)
                {
                    g.drawImage(backgroundImage, 0, 0, 20);
                }
                else
                {
                    g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                }
            }
            // The info panel's header is drawn from table 5 for the selected map, wrapped to 155
            // pixels from y 81, followed by the table 6 line.
            if (menu == infoScreen)
            {
                String description = GameMain.tableStrings[5][RaceGameCanvas.selectedMap];
                int lineY = 81;
                String[] lines = Menu.wrapText(description, 155);
                for (int i = 0; i < lines.length; i++)
                {
                    Font2.drawString(2, lines[i], GameMain.screenWidth >> 1, lineY, 17);
                    lineY += Font2.getHeight(2);
                }
                Font2.drawString(1, GameMain.tableStrings[6][RaceGameCanvas.selectedMap], GameMain.screenWidth >> 1, lineY, 17);
                Font2.getHeight(1);
            }
        }
        else
        {
            g.setColor(6830531);
            if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, 0, 0, 20);
            }
            else
            {
                g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            }
        }
        // Sound-prompt screens draw their image centred horizontally, ending at the screen's
        // middle.
        if ((menu.flags & 0x1000) != 0)
        {
            int x = GameMain.screenWidth >> 1;
            if (soundPromptImage != null)
            {
                int y = GameMain.screenHeight / 2 - soundPromptImage.image.getHeight();
                g.drawImage(soundPromptImage, x, y, 17);
            }
        }
        // About, help and achievements redraw the background and show their title (table 0 entries
        // 4, 3 and 2) at x 15, one font height down.
        if (menu == GameMain.aboutForm)
        {
            if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, 0, 0, 20);
            }
            int titleY = Font2.getHeight(1);
            Font2.drawString(1, GameMain.tableStrings[0][4], 15, titleY, 20);
        }
        if (menu == GameMain.helpForm)
        {
            if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, 0, 0, 20);
            }
            int titleY = Font2.getHeight(1);
            Font2.drawString(1, GameMain.tableStrings[0][3], 15, titleY, 20);
        }
        if (menu == achievementsScreen)
        {
            if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, 0, 0, 20);
            }
            int titleY = Font2.getHeight(1);
            Font2.drawString(1, GameMain.tableStrings[0][2], 15, titleY, 20);
        }
    }

    protected final void paintForm(Menu screen)
    {
        // Counted before the null check so blinking keeps time even with no screen.
        paintCount++;
        if (screen == null)
        {
            return;
        }
        Graphics2 g = Main.getGraphics2();
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // The character screen is painted by hand: background, frame, then each item from the
        // screen origin, since paintItem skips this screen. Rating sprites advance every paint;
        // the character sprite only while its switch animation runs.
        if (screen == charScreen)
        {
            if (frameImage == null)
            {
                frameImage = Main.loadSprite("/showframe.png");
            }
            int focus = charScreen.focusIndex;
            onFormShown(charScreen);
            Graphics2 screenGraphics = Main.getGraphics2();
            screenGraphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            screenGraphics.drawImage(frameImage, GameMain.screenWidth >> 1, 0, 17);
            charScreen.paint(screenGraphics);
            for (int i = 0; i < charScreen.items.size(); i++)
            {
                MenuItem item = (MenuItem) charScreen.items.elementAt(i);
                int translateX = -screenGraphics.graphics.getTranslateX();
                screenGraphics.translate(translateX, -screenGraphics.graphics.getTranslateY());
                screenGraphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                item.paint(screenGraphics, 20, false);
                if (item.type == 8 && (i == barIndex ? charSelected : true))
                {
                    ((Sprite) item.data).update();
                }
            }
            // The portrait comes from Sprite.images at 42 plus the character index, and a
            // character with stat 3 zero gets the lock image 48.
            screenGraphics.drawImage(Sprite.images[42 + RaceGameCanvas.selectedChar], GameMain.screenWidth >> 1, 20, 17);
            boolean locked = false;
            if (RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][3] == 0)
            {
                screenGraphics.drawImage(Sprite.images[48], 99, 34, 0);
                locked = true;
            }
            if (!showingCharPay && focus == barIndex)
            {
                Sprite charSprite = (Sprite) ((MenuItem) charScreen.items.elementAt(charScreen.focusIndex)).data;
                drawSideArrow(arrowImage, charSprite.x + 62, charSprite.y + 6, true);
                drawSideArrow(arrowImage, charSprite.x - 62, charSprite.y + 6, false);
            }
            // The upgrade cursor sits at the right edge level with the focused rating, with arrows
            // above and below; for example a rating 20 pixels high puts them 12 pixels away.
            if (showingCharPay && (focus == leftDigitIndex || focus == middleDigitIndex || focus == rightDigitIndex))
            {
                Sprite rating = (Sprite) ((MenuItem) charScreen.items.elementAt(focus)).data;
                int cursorX = GameMain.screenWidth - digitCounter.getWidth();
                int cursorY = rating.y;
                digitCounter.paint(cursorX, cursorY);
                int offset = (rating.getHeight() >> 1) + 2;
                drawVerticalArrow(cursorX, cursorY - offset, false);
                drawVerticalArrow(cursorX, cursorY + offset, true);
            }
            // The condition reduces to paying allowed and smsStart available, and the label shows
            // only for locked characters.
            if (!GameMain.payDisabled && (GameMain.payDisabled || GameMain.smsStart.isAvailable()) && locked)
            {
                screenGraphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                screenGraphics.setColor(16777011);
                screenGraphics.drawString("\u786e\u5b9a", 0, GameMain.screenHeight - 1, 36);
            }
            return;
        }
        // The map screen advances its sprite only while a change animation runs, then draws the
        // frame, the thumbnail, lock, arrows and finally the info panel.
        if (screen == selectScreen)
        {
            if (frameImage == null)
            {
                frameImage = Main.loadSprite("/showframe.png");
            }
            onFormShown(selectScreen);
            Graphics2 screenGraphics = Main.getGraphics2();
            screenGraphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            selectScreen.paint(screenGraphics);
            MenuItem mapItem = selectScreen.getItem(0);
            int translateX = -screenGraphics.graphics.getTranslateX();
            screenGraphics.translate(translateX, -screenGraphics.graphics.getTranslateY());
            screenGraphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            if (levelChanged)
            {
                ((Sprite) mapItem.data).update();
            }
            screenGraphics.drawImage(frameImage, GameMain.screenWidth >> 1, 0, 17);
            // each preview frame holds four map thumbnails
            if (RaceGameCanvas.selectedMap == 0 || RaceGameCanvas.selectedMap == 4)
            {
                screenGraphics.setClip(62, 20, 56, 52);
                screenGraphics.drawImage(Sprite.images[17], 62, 20, 0);
            }
            else if (RaceGameCanvas.selectedMap == 1 || RaceGameCanvas.selectedMap == 6)
            {
                screenGraphics.setClip(62, 20, 56, 52);
                screenGraphics.drawImage(Sprite.images[17], 6, 20, 0);
            }
            else if (RaceGameCanvas.selectedMap == 2 || RaceGameCanvas.selectedMap == 5)
            {
                screenGraphics.setClip(62, 20, 56, 52);
                screenGraphics.drawImage(Sprite.images[17], 62, -32, 0);
            }
            else if (RaceGameCanvas.selectedMap == 3 || RaceGameCanvas.selectedMap == 7)
            {
                screenGraphics.setClip(62, 20, 56, 52);
                screenGraphics.drawImage(Sprite.images[17], 6, -32, 0);
            }
            screenGraphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            boolean locked = false;
            if (RaceGameCanvas.mapData[RaceGameCanvas.selectedMap][0] == 0)
            {
                screenGraphics.drawImage(Sprite.images[48], 99, 34, 0);
                locked = true;
            }
            Sprite mapSprite = (Sprite) mapItem.data;
            drawSideArrow(arrowImage, mapSprite.x + 62, mapSprite.y + 6, true);
            drawSideArrow(arrowImage, mapSprite.x - 62, mapSprite.y + 6, false);
            if (!GameMain.payDisabled && (GameMain.payDisabled || GameMain.smsStart.isAvailable()) && locked)
            {
                screenGraphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                screenGraphics.setColor(16777011);
                screenGraphics.drawString("\u786e\u5b9a", 0, GameMain.screenHeight - 1, 36);
            }
            super.paintForm(infoScreen);
            return;
        }
        // The exit confirmation is drawn entirely here over black: the centred logo, a centred
        // question and two soft-key labels.
        if (screen == exitConfirmScreen)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.drawImage(this.overlayImage, GameMain.screenWidth >> 1,
                    (GameMain.screenHeight - this.overlayImage.image.getHeight()) / 2, 17);
            g.setColor(-1);
            g.drawString("\u786e\u8ba4\u9000\u51fa", GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 17);
            g.drawString("\u662f", 0, GameMain.screenHeight, 36);
            g.drawString("\u5426", GameMain.screenWidth, GameMain.screenHeight, 40);
            return;
        }
        super.paintForm(screen);
        // The start form gets an extra text line centred at y 57 after the normal menu paint.
        if (screen == startForm)
        {
            g.setColor(16711680);
            g.drawString("\u66f4\u591a\u6e38\u620f", GameMain.screenWidth / 2, 57, 17);
        }
    }

    /**
     * Picks one random tip from the table AreaData gives for the selected map; for example 3 tips
     * and a random 7 give tip 1. It is wrapped to the screen width less 4 pixels for onPaintHook.
     */
    private static void prepareTips()
    {
        int table = AreaData.tipTables[RaceGameCanvas.selectedMap];
        int tip = Image2.abs(ArrayUtil.random(10)) % GameMain.tableStrings[table].length;
        Vector lines = new Vector();
        wrapLines(GameMain.tableStrings[table][tip], 0, GameMain.screenWidth - 4, lines);
        wrappedLines = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++)
        {
            wrappedLines[i] = (String) lines.elementAt(i);
        }
    }

    /**
     * Draws the tip lines from y 30 and a progress bar whose width grows 4 pixels per paint; for
     * example after 10 paints it is 40 pixels wide.
     */
    protected final void onPaintHook()
    {
        Graphics2 g = Main.getGraphics2();
        g.setColor(6830531);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        int width = GameMain.screenWidth;
        int height = GameMain.screenHeight;
        g.setClip(0, 0, width, height);
        int lineY = 30;
        for (int i = 0; i < wrappedLines.length; i++)
        {
            Font2.drawString(0, wrappedLines[i], 2, lineY, 20);
            lineY += Font2.getHeight(0);
        }
        Font2.stringWidth(GameMain.tableStrings[0][44]);
        Font2.getHeight(1);
        GameMain.tickCount++;
        g.setColor(0);
        g.fillRect(0, height - 30, width, 5);
        g.setColor(-1);
        g.fillRect(0, height - 30 + 1, GameMain.tickCount << 2, 3);
    }

    /**
     * Menu-only images are dropped before the race screen is created and registered as the active
     * race.
     */
    protected final RaceGameCanvas createScreen()
    {
        arrowImage = null;
        soundPromptImage = null;
        return RaceGameCanvas.activeRaceInstance = new GameState();
    }

    /**
     * Returns from a race: the first end stores gameStarted, the arrow image is reloaded and the
     * map selection restored from the last map. Quick races go straight to the start form.
     */
    protected final void endGame()
    {
        super.endGame();
        RaceGameCanvas.activeRaceInstance = null;
        if (!gameStarted)
        {
            gameStarted = true;
            saveRecord(3);
        }
        arrowImage = loadImage(6);
        RaceGameCanvas.selectedMap = RaceGameCanvas.lastMap;
        if (RaceGameCanvas.quickRace)
        {
            showScreen(startForm);
            return;
        }
        // A quit race skips the upload prompt. With no reward flags, or all stats already maxed,
        // messages or the start form follow; otherwise the upgrade screen opens with flags fresh
        // from checkStatsMaxed.
        if (pendingUpload)
        {
            pendingUpload = false;
            if (!RaceGameCanvas.firstReward && !RaceGameCanvas.secondReward && !RaceGameCanvas.thirdReward
                    || checkStatsMaxed())
            {
                if (messageCount > 0)
                {
                    showScreen(createRecordScreen(messageIndex));
                    return;
                }
                showScreen(startForm);
                return;
            }
            showScreen(createCharScreen(true));
            return;
        }
        // Other races go to the upload prompt in state and mode 14, with the confirmation count
        // reset.
        state = 14;
        uploadCount = 0;
        GameMain.mode = 14;
        System.out.println("going to RUN_IS_UPLOAD");
    }

    protected final void onLoaded()
    {
        splashImage = null;
    }

    /**
     * Drives the upload prompt states from GameMain.pendingCommand, clearing it once handled. The
     * decision that follows (messages, start form or upgrade screen) is repeated in three places
     * and in endGame, and all copies must agree.
     */
    public final void onUpdate()
    {
        super.onUpdate();
        switch (state)
        {
            case 14:
                if (GameMain.pendingCommand == 14)
                {
                    GameMain.pendingCommand = 0;
                    System.out.println(new StringBuffer().append("11111-----------p_racePos = ")
                            .append(GameState.racePosition).toString());
                    uploadCount++;
                    System.out.println(new StringBuffer().append("11111-----------upload = ").append(uploadCount).toString());
                    // Only the first confirmation starts the upload thread; later ones just raise
                    // the count.
                    if (uploadCount == 1)
                    {
                        new Thread(new RunnableTask(this)).start();
                    }
                }
                else if (GameMain.pendingCommand == 15)
                {
                    GameMain.pendingCommand = 0;
                    state = 2;
                    GameMain.mode = 2;
                    if (!RaceGameCanvas.firstReward && !RaceGameCanvas.secondReward && !RaceGameCanvas.thirdReward
                            || checkStatsMaxed())
                    {
                        if (messageCount > 0)
                        {
                            showScreen(createRecordScreen(messageIndex));
                        }
                        else
                        {
                            showScreen(startForm);
                        }
                    }
                    else
                    {
                        showScreen(createCharScreen(true));
                    }
                }
                Main.reset();
                return;
            case 15:
                if (GameMain.pendingCommand == 14)
                {
                    GameMain.pendingCommand = 0;
                    state = 2;
                    GameMain.mode = 2;
                    if (!RaceGameCanvas.firstReward && !RaceGameCanvas.secondReward && !RaceGameCanvas.thirdReward
                            || checkStatsMaxed())
                    {
                        if (messageCount > 0)
                        {
                            showScreen(createRecordScreen(messageIndex));
                        }
                        else
                        {
                            showScreen(startForm);
                        }
                    }
                    else
                    {
                        showScreen(createCharScreen(true));
                    }
                }
                Main.reset();
                break;
            // In state 16 command 14 retries by returning to the prompt with the count reset,
            // while 15 gives up and leaves.
            case 16:
                if (GameMain.pendingCommand == 14)
                {
                    GameMain.pendingCommand = 0;
                    state = 14;
                    uploadCount = 0;
                    GameMain.mode = 14;
                }
                else if (GameMain.pendingCommand == 15)
                {
                    GameMain.pendingCommand = 0;
                    state = 2;
                    GameMain.mode = 2;
                    if (!RaceGameCanvas.firstReward && !RaceGameCanvas.secondReward && !RaceGameCanvas.thirdReward
                            || checkStatsMaxed())
                    {
                        if (messageCount > 0)
                        {
                            showScreen(createRecordScreen(messageIndex));
                        }
                        else
                        {
                            showScreen(startForm);
                        }
                    }
                    else
                    {
                        showScreen(createCharScreen(true));
                    }
                }
                Main.reset();
                return;
            default:
                break;
        }
    }

    public final void onPaint()
    {
        super.onPaint();
        Graphics2 g = Main.getGraphics2();
        // The translation is undone so the upload screens draw in screen coordinates.
        int translateX = -g.graphics.getTranslateX();
        g.translate(translateX, -g.graphics.getTranslateY());
        switch (GameMain.mode)
        {
            case 14:
            {
                g.setColor(0);
                g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(16777011);
                // Score is (6 - racePosition) * 100; for example position 1 gives 500 and position
                // 6 gives 0.
                int score = (6 - GameState.racePosition) * 100;
                System.out.println(new StringBuffer().append("Game.p_racePos = ").append(GameState.racePosition).toString());
                if (uploadCount > 0)
                {
                    g.drawString("\u4e0a\u4f20\u4e2d", GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 17);
                }
                else
                {
                    g.drawString(new StringBuffer().append("\u4f60\u5f53\u524d\u79ef\u5206").append(score).toString(),
                            GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 17);
                    g.drawString("\u662f\u5426\u4e0a\u4f20\uff1f", GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) + 30, 17);
                }
                // The two soft-key labels are shown only until the first confirmation.
                if (uploadCount <= 0)
                {
                    g.drawString("\u662f", 0, GameMain.screenHeight, 36);
                    g.drawString("\u5426", GameMain.screenWidth, GameMain.screenHeight, 40);
                    return;
                }
                break;
            }
            case 15:
                g.setColor(0);
                g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(16777011);
                g.drawString("\u4e0a\u4f20\u6210\u529f\u3002", GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 17);
                g.drawString("\u786e\u5b9a", 0, GameMain.screenHeight, 36);
                return;
            case 16:
                g.setColor(0);
                g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(16777011);
                g.drawString("\u4e0a\u4f20\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f", GameMain.screenWidth >> 1,
                        GameMain.screenHeight >> 1, 17);
                g.drawString("\u662f", 0, GameMain.screenHeight, 36);
                g.drawString("\u5426", GameMain.screenWidth, GameMain.screenHeight, 40);
                break;
            default:
                break;
        }
    }

    /**
     * Paces the splash in state 1. Phase 0 moves straight to phase 2 and starts timing; phase 2
     * reports done once more than 2500 ms have passed, for example started at 1000 ms and done
     * after 3500 ms. Other states always report done.
     */
    protected final boolean tick()
    {
        int elapsed = (int) Main.currentTimeMillis() - splashStartTime;
        if (state == 1)
        {
            switch (splashPhase)
            {
                case 0:
                    splashPhase = 2;
                    Main.reset();
                    splashStartTime = (int) Main.currentTimeMillis();
                    return false;
                // Phase 1 waits 2500 ms, loads the splash image when a valid language is set, then
                // moves to phase 2 with a fresh start time.
                case 1:
                    Main.reset();
                    if (elapsed > 2500)
                    {
                        Main.reset();
                        if (GameMain.langCodes != null && GameMain.langIndex >= 0
                                && GameMain.langIndex < GameMain.langCodes.length)
                        {
                            splashImage = null;
                            splashImage = Main.loadSprite("/sp");
                        }
                        splashPhase = 2;
                        Main.reset();
                        splashStartTime = (int) Main.currentTimeMillis();
                    }
                    return false;
                case 2:
                    GameMain.tickCount++;
                    Main.reset();
                    if (elapsed > 2500)
                    {
                        return true;
                    }
                    return false;
                default:
                    break;
            }
        }
        else
        {
            if (state == 6)
            {
                GameMain.tickCount++;
                Main.reset();
                return true;
            }
            GameMain.tickCount++;
        }
        return true;
    }

    /**
     * Draws the first title image and a progress bar 16 pixels per tick, for example 80 pixels
     * after 5 ticks; the title images must still be loaded, since createLangForm clears them.
     */
    protected final void onTickHook()
    {
        Graphics2 g = Main.getGraphics2();
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.graphics.drawImage(RacerCanvas.titleImages[0], 0, 0, 0);
        g.setColor(0);
        g.fillRect(0, GameMain.screenHeight - 30, GameMain.screenWidth, 5);
        g.setColor(-1);
        g.fillRect(0, GameMain.screenHeight - 30 + 1, GameMain.tickCount << 4, 3);
    }

    /**
     * Draws the splash image centred on white until onLoaded clears it.
     */
    protected final void onFrame()
    {
        if (splashImage == null)
        {
            return;
        }
        Graphics2 g = Main.getGraphics2();
        g.setColor(16777215);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.drawImage(splashImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, 3);
    }

    /**
     * Lists ten achievements, each as title, blank, status text (table 7 entry 7 when earned, else
     * 8), blank and description; the achievements array needs at least ten entries.
     */
    private Menu createAchievementsScreen()
    {
        achievementsScreen = GameMain.createSmallPanel();
        achievementsScreen.backItem = backToMainButton;
        achievementsScreen.okItem = null;
        achievementsScreen.listener = this;
        for (int i = 0; i < 10; i++)
        {
            int status = RaceGameCanvas.achievements[i] ? 7 : 8;
            achievementsScreen.addText(GameMain.tableStrings[13][i], 2);
            achievementsScreen.addText("", 2);
            achievementsScreen.addText(GameMain.tableStrings[7][status], 2);
            achievementsScreen.addText("", 2);
            achievementsScreen.addText(GameMain.tableStrings[14][i], 0);
        }
        achievementsScreen.layout();
        return achievementsScreen;
    }

    /**
     * Lists every help text from table 15 with a blank line after each, without layout or
     * listener.
     */
    protected final Menu createMenuForm()
    {
        Menu form = GameMain.createSmallPanel();
        for (int i = 0; i < GameMain.tableStrings[15].length; i++)
        {
            form.addText(GameMain.tableStrings[15][i], 0);
            form.addText("", 0);
        }
        return form;
    }

    private Menu createHelpScreen(MenuItem back)
    {
        // Help is rebuilt each time with the caller's back target and stored in GameMain.helpForm,
        // which onFormShown checks to draw its title.
        GameMain.helpForm = GameMain.createSmallPanel();
        GameMain.helpForm.backItem = back;
        GameMain.helpForm.okItem = null;
        GameMain.helpForm.listener = this;
        for (int i = 0; i < GameMain.tableStrings[15].length; i++)
        {
            GameMain.helpForm.addText(GameMain.tableStrings[15][i], 0);
            GameMain.helpForm.addText("", 0);
        }
        GameMain.helpForm.layout();
        return GameMain.helpForm;
    }

    protected final Menu createAltForm()
    {
        Menu form = GameMain.createSmallPanel();
        form.addText(aboutText, 0);
        return form;
    }

    private Menu createAboutScreen(MenuItem ok, MenuItem back)
    {
        // Stored in GameMain.aboutForm so onFormShown can draw its title; ok is used only after
        // the message queue, where it leads to the main menu.
        GameMain.aboutForm = GameMain.createSmallPanel();
        GameMain.aboutForm.backItem = back;
        GameMain.aboutForm.okItem = ok;
        GameMain.aboutForm.listener = this;
        GameMain.aboutForm.addText(aboutText, 0);
        GameMain.aboutForm.layout();
        return GameMain.aboutForm;
    }

    public static final Image2 loadCarImage(int index)
    {
        // Loads the image named "/tx" plus index, for example "/tx3".
        return Main.loadSprite(new StringBuffer().append("/tx").append(index).toString());
    }

    public static final Image2 loadImage(int index)
    {
        // Loads the image named "/im" plus index; loadExtra and endGame use 6 for the arrow and
        // loadExtra uses 7 for the sound prompt.
        return Main.loadSprite(new StringBuffer().append("/im").append(index).toString());
    }
}
