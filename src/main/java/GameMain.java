/**
 * Runs a mobile racing game as a state machine: onUpdate advances one step per call by the
 * instance field state, while onPaint draws whatever the static mode selects. Loading reads the
 * language list, an optional remote MRC check, images, sprites, fonts, strings and saved records,
 * then shows a language form. After that, state 2 feeds key commands to the active Menu, state 3
 * runs a RaceGameCanvas, and states 7 to 12 show SMS pay screens and their results. Platform key
 * events land in pendingCommand, except in game, where they go to the current screen. onPaint also
 * reads pendingCommand on pay screens and changes state, so both loops share the static fields.
 * Subclasses supply forms, the game screen and record contents through the abstract and empty hook
 * methods.
 */
public abstract class GameMain extends EventHandler {

    public static String[][] tableStrings;
    static final int[] onOffLabels = new int[]{36, 35};
    public String[] menuItems;
    /**
     * Step that onUpdate switches on. It is usually kept equal to mode, but showError sets only
     * state, and showScreen can drop mode from 3 to 2 while state stays 3.
     */
    protected int state = 0;
    /**
     * Static view of the current step. onPaint draws by it, and the key handlers test it: only
     * mode 3 sends keys to the game screen.
     */
    protected static int mode = 0;
    public static RaceGameCanvas currentScreen;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Last key command pressed outside gameplay, with 0 meaning none. It is cleared on key up and
     * consumed by onUpdate and by onPaint's pay screens.
     */
    public static int pendingCommand;
    /**
     * Set the first time an in-game pay screen opens and then written through saveRecord(3). Once
     * it is true, the 30000 ms wait before the in-game pay screen is skipped.
     */
    public boolean gameStarted;
    /**
     * True when record 0 did not exist at start-up. This decides whether default records are
     * written or existing ones are read.
     */
    private static boolean firstRun = false;
    /**
     * Pay state (7, 11 or 12) that was active when a result screen opened. Cases 8 and 9 branch on
     * it.
     */
    private int returnState;
    /**
     * Stays -1 until loadLanguages runs. It then holds how many entries at the front of langCodes
     * have a string resource.
     */
    public static int langCount = -1;
    /**
     * Starts at -1, which is out of range, so loadLanguages picks a language from the platform
     * locale.
     */
    public static int langIndex = -1;
    public static String[] langCodes;
    public static String moreGamesUrl;
    public static String disneyUrl;
    public static boolean demoMode;
    private static String[] demoMessages;
    private static String[] demoUrls;
    private static boolean mrcEnabled = false;
    private static String mrcUrl;
    private Menu activeForm;
    protected Menu startForm;
    protected Menu pauseMenu;
    /**
     * Set by onShow. While stopRequested is also set, onUpdate returns at once until this flag is
     * set too.
     */
    private boolean resumeRequested;
    private boolean stopRequested;
    /**
     * Counts calls to tick() during loading. In mode 10 it is also incremented once per painted
     * frame, and the key wait checks it.
     */
    static int tickCount;
    static long startTime;
    /**
     * Zero means unset. The first key press fills it from the clock.
     */
    static int seed;
    static int randomSeed;
    protected static Menu helpForm;
    protected static Menu aboutForm;
    /**
     * Image slots filled from the "/l" resource. imageFrames holds the frame count read for each
     * slot.
     */
    public static Image2[] images;
    private static byte[] imageFrames;
    private static Image2[] langImages;
    private static byte[] langFrames;
    private Image2 titleImage;
    public static PlayCounter smsStart;
    public PlayCounter payDataA;
    public PlayCounter payDataB;
    String errorText;
    String tempText;
    String loadingText;
    public static boolean audioEnabled;
    boolean inGameFlag;
    public static int payResult;
    public static int flashCounter;
    public static int menuIndex;
    public static boolean payDisabled;
    public static boolean skipCheck;
    public static boolean freeMode;
    /**
     * Stamped by startGame. The in-game pay check measures its 30000 ms wait from this time.
     */
    private long lastPayTime;
    public static GameMain instance = null;
    public Image2 overlayImage;
    /**
     * Sound option flags read through getSoundFlag. Only index 2 has side effects when set.
     */
    protected static byte[] soundFlags = new byte[]{0, 0, 0, 0, (byte) 0, (byte) 1, (byte) 0};

    public GameMain() {
        // Registers the singleton used by tickIfLoading and by the menu factories as their
        // listener. It records the start time, turns on sound flags 5 and 6, and allocates the 4
        // image slots that loadImages fills.
        instance = this;
        startTime = Main.currentTimeMillis();
        setSoundFlag(5, 1);
        setSoundFlag(6, 1);
        images = new Image2[4];
        imageFrames = new byte[4];
    }

    /**
     * Only sets stopRequested and pauses a running screen. The update loop then waits for onShow
     * to set resumeRequested.
     */
    public final void onHide() {
        this.stopRequested = true;
        if(currentScreen != null) {
            RaceGameCanvas.pause();
        }

    }

    public final void onShow() {
        this.resumeRequested = true;
        System.currentTimeMillis();
    }

    /**
     * Outside gameplay the command is only stored; onUpdate or onPaint acts on it later.
     */
    public final void onKeyDown(int command) {
        // The seed is taken once, on the first key press, because its timing gives varying values.
        // If the truncated clock value happens to be 0, it is taken again on the next press.
        if(seed == 0) {
            seed = (int)Main.currentTimeMillis();
            randomSeed = ArrayUtil.random(32);
        }

        if(mode == 3) {
            currentScreen.handleKeyDown(command);
        } else {
            pendingCommand = command;
        }

    }

    /**
     * Outside gameplay, releasing the key withdraws a command that has not yet been consumed.
     */
    public final void onKeyUp(int key) {
        if(mode == 3) {
            currentScreen.handleKeyUp(key);
        } else {
            pendingCommand = 0;
        }

    }

    /**
     * Called repeatedly by the platform loop. Each call handles one step of the current state, and
     * some steps return early or end by changing state.
     */
    public void onUpdate() {
        int command;
        switch(this.state) {
        case 0:	// Case 0: Initialize - determine if first run (no record store)
            // A missing record 0 is taken to mean the game has never saved before.
            firstRun = Main.readRecord(0) == null;
            this.state = 1;
            mode = 1;
            break;

        case 1:	// Case 1: Loading - Load resources, options, and check MRC
            String ok;
            ok = "loading options " + tickCount;
            if(!firstRun) {
                this.loadOptions(0);
            }
            ok = "loading language " + tickCount;
            boolean hasLanguage = loadLanguages();
            Main.log("EnableMRC: " + Main.getAppProperty2("EnableMRC"));
            ok = "EnableMRC: " + Main.getAppProperty2("EnableMRC");
            // MRC needs both the EnableMRC property set to "ON" and an "mrcURL" entry in "/lang".
            // That entry is read by loadLanguages just above, so the language load must come
            // first.
            mrcEnabled = "ON".equals(Main.getAppProperty2("EnableMRC")) && mrcUrl != null;
            Main.log("MRC enabled: " + mrcEnabled + " URL: " + mrcUrl);
            if(mrcEnabled) {
                String mrcRequest = mrcUrl + "&subNo=" + Main.getAppProperty2("CarrierDeviceId");
                Main.log("MRC url: " + mrcRequest);
                String response = Main.fetchRemoteText(mrcRequest);
                Main.log("MRC valid: " + response);
                boolean isValid;
                // Only a trimmed reply of "valid" lets loading continue. "valid" and "expired" are
                // both passed to showLicense, and any other reply shuts the game down without
                // showing it.
                if(response.trim().equals("valid")) {
                    isValid = true;
                    Main.showLicense("" + response);
                } else if(response.trim().equals("expired")) {
                    isValid = false;
                    Main.showLicense("" + response);
                } else {
                    isValid = false;
                }

                if(!isValid) {
                    Main.shutdown();
                    return;
                }
            }

            ok = "LangIndex: " + langIndex;
            this.tick();
            ok = "loading title bundle " + tickCount;
            loadImages();
            this.tick();
            ok = "loading sprites " + tickCount;
            loadSprites();
            ok = "loading fonts " + tickCount;
            loadFonts();
            this.tick();
            ok = "update language " + tickCount;
            this.updateLanguage();
            this.tick();
            ok = "loading game " + tickCount;
            this.loadGame();
            ok = "wait " + tickCount;

            // The base tick() returns true, so this loop ends at once unless a subclass makes
            // tick() report not-ready.
            while(!this.tick()) {
                Main.sleep(200);
            }

            ok = "done " + tickCount;
            this.onLoaded();
            this.startForm = this.createStartForm();
            // The language menu appears only on a first run where loadLanguages chose a language
            // from the locale and more than one exists. Every other path shows the subclass
            // language form.
            if(firstRun) {
                if(hasLanguage) {
                    ok = "changeLang : " + langIndex;
                    this.showScreen(this.createLangMenu());
                } else {
                    this.showScreen(this.createLangForm());
                }
            } else {
                this.showScreen(this.createLangForm());
            }

            // On a first run, default contents for records 0, 2 and 1 are written. Otherwise
            // records 2 and 1 are read, after the forms exist; record 0 was already read before
            // languages loaded.
            if(firstRun) {
                GameState.save();
                this.saveRecord(0);
                this.saveRecord(2);
                this.saveRecord(1);
            } else {
                this.loadOptions(2);
                this.loadOptions(1);
            }

            this.state = 2;
            mode = 2;
            pendingCommand = 0;
            break;

        case 2:	// Case 2: Menu State - handle menu navigation
            // While the app is hidden, nothing runs until onShow. On resume, any stale command is
            // dropped, and menu music restarts only when no game screen exists.
            if(this.stopRequested) {
                if(!this.resumeRequested) {
                    return;
                }

                pendingCommand = 0;
                this.stopRequested = false;
                this.resumeRequested = false;
                if(currentScreen == null) {
                    SoundManager.playSound(0);
                }
            }

            // activateForm may move to another state, for example startGame to 3. In that case the
            // frame pacing below is skipped.
            if((command = pendingCommand) != 0) {
                pendingCommand = 0;
                this.activateForm(this.activeForm, command);
                if(this.state != 2) {
                    break;
                }
            }

            // Paces menu frames to about 71 ms. If reset took 20 ms, remaining is 51 and the loop
            // sleeps 51 ms; if it took 65 ms, remaining is 6 and there is no sleep.
            int frameStart = (int)Main.currentTimeMillis();
            Main.reset();
            int remaining;
            if((remaining = 71 - ((int)Main.currentTimeMillis() - frameStart)) > 10) {
                Main.sleep(Math.min(100, remaining));
            }
            break;

        case 3:	// Case 3: In-Game State - gameplay
            boolean isPaused = false;
            if(this.stopRequested) {
                if(!this.resumeRequested) {
                    return;
                }

                isPaused = true;
                this.stopRequested = false;
                this.resumeRequested = false;
            }

            boolean gameEnded = RaceGameCanvas.resetFlag;
            if(!isPaused && !gameEnded) {
                // In game, the pay screen opens once the counter's threshold is not yet reached,
                // and either more than 30000 ms have passed since startGame stamped lastPayTime,
                // or an attempt was already made. After the first attempt, gameStarted is saved, so
                // later games prompt at once.
                if(!payDisabled && !smsStart.isAvailable()) {
                    //can pay
                    long now = Main.currentTimeMillis();
                    long elapsed = now - this.lastPayTime;
                    if(elapsed > 30000L || this.gameStarted) {
                        if(RacerScreens.backgroundImage == null) {
                            RacerScreens.backgroundImage = Main.loadSprite("/bg1.png");
                        }

                        RaceGameCanvas.pause();
                        // gameStarted is saved to record 3 only the first time, which avoids
                        // rewriting the record every frame.
                        if(!this.gameStarted) {
                            this.gameStarted = true;
                            this.saveRecord(3);
                        }

                        this.state = 7;
                        mode = 7;
                        RacerCanvas.scrollOffset = 0;
                        RacerCanvas.processStep = 0;
                        System.out.println("Enter-StartPay in game");
                    }
                }

                // Checked even on the frame that just switched to pay state 7, so a finished game
                // still ends here.
                if(currentScreen.isGameOver()) {
                    this.endGame();
                }
            } else {
                // Reached after a resume or a game reset. showScreen turns mode 3 into 2 so the
                // pause menu is drawn. On a reset, sound stops and the step returns; on a resume,
                // it breaks.
                if(gameEnded) {
                    RaceGameCanvas.pause();
                }

                this.state = 2;
                this.pauseMenu.layout();
                this.showScreen(this.pauseMenu);
                if(!isPaused) {
                    SoundManager.stopSound();
                    return;
                }
            }
            break;

        default:
            break;

        case 6:	// Case 6: Initial Loading Screen - show while resources load
            this.tick();
            return;

        case 7:	// Case 7: Payment Screen - SMS payment popup before paid features
            // processStep 10 is set outside this class. Moving it to 11 first means each pay
            // request is sent only once.
            if(RacerCanvas.processStep == 10) {
                RacerCanvas.processStep = 11;
                this.sendPurchase(smsStart);
            }

            Main.reset();
            return;

        case 8:	// Case 8: Purchase Success - payment successful, save purchase
            // The pay screen kept in returnState decides what a successful purchase grants. Each
            // branch waits for command 14 before acting.
            switch(this.returnState) {
            case 7:
                if(pendingCommand == 14) {
                    pendingCommand = 0;
                    // Calls recordAndCheck once per missing send; with count 1 and threshold 3
                    // that is two calls. The game then resumes with the existing screen.
                    for(int sent = smsStart.count; sent < smsStart.threshold; ++sent) {
                        smsStart.recordAndCheck();
                    }

                    this.restartGame();
                    RacerScreens.backgroundImage = null;
                }
                break;
            case 11:
                if(pendingCommand == 14) {
                    pendingCommand = 0;
                    // Sets element 0 of the selected map's entry to 1 and saves record 1.
                    RaceGameCanvas.mapData[RaceGameCanvas.selectedMap][0] = 1;
                    this.saveRecord(1);
                    String SMSPurchaseSuccess = "run_paysuc of maypay : sms_start.hasSendNum = " + smsStart.count;
                    System.out.println(SMSPurchaseSuccess);
                    this.state = 2;
                    mode = 2;
                }
                break;
            case 12:
                if(pendingCommand == 14) {
                    pendingCommand = 0;
                    // Sets element 3 of the selected character's stats to 1, saves it and lets the
                    // subclass redraw its character screen.
                    RaceGameCanvas.charStats[RaceGameCanvas.selectedChar][3] = 1;
                    this.saveRecord(1);
                    this.updateCharScreen();
                    this.state = 2;
                    mode = 2;
                }
                break;
            default:
                //do nothing
            }

            Main.reset();
            return;

        case 9:	// Case 9: Activity Menu Handler
            // After a failed or declined purchase, command 14 from the in-game pay screen either
            // ends the game in freeMode or goes to the title screen. From menu pay screens 11 and
            // 12 it returns to the menu.
            switch(this.returnState) {
            case 7:
                if(pendingCommand == 14) {
                    if(freeMode) {
                        this.endGame();
                    } else {
                        RacerScreens.backgroundImage = null;
                        this.titleImage = Main.loadSprite("/title.png");
                        pendingCommand = 0;
                        this.state = 10;
                        mode = 10;
                    }
                }
                break;
            case 11:
            case 12:
                if(pendingCommand == 14) {
                    pendingCommand = 0;
                    tickCount = 0;
                    this.state = 2;
                    mode = 2;
                }
                break;
            default:
                //do nothing
            }

            Main.reset();
            // falls through into the title screen handling

        case 10:	// Case 10: Title Screen - wait for a key, then show the payment screen
            // tickCount is zeroed before this screen and advances once per paint in mode 10.
            // Waiting for more than 4 frames keeps an early key press from skipping the title.
            if(pendingCommand != 0 && tickCount > 4) {
                pendingCommand = 0;
                this.titleImage = null;
                if(RacerScreens.backgroundImage == null) {
                    RacerScreens.backgroundImage = Main.loadSprite("/bg1.png");
                }

                this.state = 7;
                mode = 7;
                RacerCanvas.scrollOffset = 0;
                RacerCanvas.processStep = 0;
                System.out.println("Enter-StartPay");
            }

            Main.reset();
            return;

        case 11:	// Case 11: Payment screen for the menu
            if(RacerCanvas.processStep == 10) {
                RacerCanvas.processStep = 11;
                this.sendPurchase(this.payDataA);
            }

            Main.reset();
            break;

        case 12:	// Case 12: Payment screen for features
            if(RacerCanvas.processStep == 10) {
                RacerCanvas.processStep = 11;
                this.sendPurchase(this.payDataB);
            }

            Main.reset();
            break;

        case 13:	// Case 13: Error Dialog - show error message
            // Commands 14, 16 and 6 open errorText through the platform and shut down. Command 15
            // returns to the menu, and any other command is ignored.
            if(pendingCommand != 14 && pendingCommand != 16 && pendingCommand != 6) {
                //stop
                if(pendingCommand == 15) {
                    pendingCommand = 0;
                    mode = 2;
                    this.state = 2;
                }
            } else {
                //ok
                Main.openPlatformUrl(this.errorText);
                Main.shutdown();
            }

            Main.reset();
        }

    }

    /**
     * Sends the purchase SMS of the current pay screen, then shows the result: mode 8 when paid, 9
     * when not, which a new key press leaves. Cases 8 and 9 act on it by the pay screen kept in
     * returnState.
     */
    private void sendPurchase(PlayCounter counter) {
        // returnState must be saved before state is overwritten, or cases 8 and 9 lose which pay
        // screen started the send.
        boolean paid = SmsBilling.send(counter.storeName);
        this.returnState = this.state;
        tickCount = 0;
        pendingCommand = 0;
        this.state = mode = paid ? 8 : 9;
        RacerCanvas.processStep = 0;
    }

    protected void updateCharScreen() {
    }

    protected void onTickHook() {
    }

    protected void onLoaded() {
    }

    /**
     * Loading progress hook. The base only counts calls and always reports ready.
     */
    protected boolean tick() {
        ++tickCount;
        return true;
    }

    /**
     * Lets code outside this class advance the loading counter, but only during state 1.
     */
    public static void tickIfLoading() {
        if(instance != null && instance.state == 1) {
            instance.tick();
        }

    }

    /**
     * When selectFont reports false, nothing is read and the font resource is never opened.
     */
    protected static void loadFonts() {
        if(!Font2.selectFont()) {
            return;
        }

        Font2.prepare();
        DataInput in = Main.openDataResource(Font2.fontFile);
        Font2.readFonts(in);
        in.close();
    }

    /**
     * Reads "/lang", which holds an array of language codes followed by key/value UTF pairs. It
     * keeps only the codes that have a "/l18n__" resource and picks langIndex. It returns true
     * only when the index came from the locale and more than one language exists. A missing
     * "/lang" leaves langCodes null and langCount 0.
     */
    private static boolean loadLanguages() {
        DataInput in;
        if((in = Main.openDataResource("/lang")) == null) {
            langCount = 0;
            langCodes = null;
            return false;
        } else {
            langCodes = ArrayUtil.readStringArray(in);
            langCount = 0;

            int index;
            // Compacts usable codes to the front. For [en, fr, de] with fr missing, slots 0 and 1
            // become en and de and langCount is 2; slot 2 still holds de but lies past langCount.
            for(index = 0; index < langCodes.length; ++index) {
                String url;
                DataInput res;
                if((res = Main.openDataResource(url = "/l18n__" + langCodes[index])) == null) {
                    langCodes[index] = null;
                } else {
                    langCodes[langCount] = langCodes[index];
                    res.close();
                    ++langCount;
                }
            }

            String prop;
            if((prop = Main.getAppProperty2("EnableVisitDisney")) != null && prop.equals("ON")) {
                disneyUrl = Main.getAppProperty2("VisitDisney");
            }

            if((prop = Main.getAppProperty2("EnableMoreGames")) != null && prop.equals("ON")) {
                moreGamesUrl = Main.getAppProperty2("MoreDisneyURL");
            }

            demoUrls = new String[langCount];
            demoMessages = new String[langCount];

            // The outer loop body runs only once, because every path through it returns.
            while(true) {
                while(!in.atEnd()) {
                    String key = in.readUTF();
                    // A "demo" key has no value after it, while every other key is followed by one
                    // value string.
                    if("demo".equals(key)) {
                        demoMode = true;
                    } else {
                        // The DemoMode property is ORed in for each pair, and any non-empty
                        // DemoMode property overrides the result after the loop.
                        demoMode |= "ON".equals(Main.getAppProperty2("DemoMode"));
                        String value = in.readUTF();
                        int length = key.length();
                        if("portalURL".equals(key)) {
                            moreGamesUrl = resolveUrl(value);
                        }

                        if("bonusURL".equals(key)) {
                            resolveUrl(value);
                        }

                        if("disneyURL".equals(key)) {
                            disneyUrl = resolveUrl(value);
                        }

                        if("communityURL".equals(key)) {
                            resolveUrl(value);
                        }

                        int i;
                        // Per-language keys must end in exactly two characters after the prefix.
                        // "demoURL__fr" matches code "fr" because that code starts at length - 2.
                        if(key.startsWith("demoURL__") && length == "demoURL__".length() + 2) {
                            for(i = 0; i < langCount; ++i) {
                                if(key.startsWith(langCodes[i], length - 2)) {
                                    demoUrls[i] = resolveUrl(value);
                                }
                            }
                        }

                        if("mrcURL".equals(key)) {
                            mrcUrl = resolveUrl(value);
                        }

                        if(key.startsWith("demoMsg__") && length == "demoMsg__".length() + 2) {
                            for(i = 0; i < langCount; ++i) {
                                if(key.startsWith(langCodes[i], length - 2)) {
                                    demoMessages[i] = value;
                                }
                            }
                        }
                    }
                }

                in.close();
                if((prop = Main.getAppProperty2("DemoMode")) != null && prop.length() > 0) {
                    demoMode = prop.equals("ON");
                }

                // A saved index that is still in range is kept. Otherwise the first code that
                // prefixes the platform locale wins, so "fr_FR" selects "fr"; with no match, or no
                // locale, index 0 is used.
                if(langIndex < 0 || langIndex >= langCount) {
                    String loc;
                    if((loc = Main.getLocale()) == null) {
                        langIndex = 0;
                    } else {
                        for(langIndex = 0; langIndex < langCount && !loc.startsWith(langCodes[langIndex]); ++langIndex) {
                            ;
                        }

                        if(langIndex >= langCount) {
                            langIndex = 0;
                        }
                    }

                    if(langCount > 1) {
                        return true;
                    }

                    return false;
                }

                return false;
            }
        }
    }

    /**
     * The first byte of "/l" gives the slot count. Each image read advances the slot index by its
     * frame count, at least 1, so an image with 3 frames at slot 0 moves the next read to slot 3.
     * Sounds and then subclass data are read from the same stream afterwards, so their order must
     * match the file.
     */
    private void loadImages() {
        DataInput dis = Main.openDataResource("/l");
        int imageCount = dis.readUnsignedByte() & 255;
        int i1 = 0;

        while(i1 < imageCount) {
            ArrayUtil.readImage(dis, images, imageFrames, i1, -1);
            int frames = imageFrames[i1];
            i1 += Math.max(1, frames);

            while(frames > 1) {
                ArrayUtil.readImage(dis, images, imageFrames, 0, -1);
                --frames;
            }

            this.tick();
        }

        images[3] = null;
        SoundManager.loadSounds(dis);
        this.loadExtra(dis);
        dis.close();
    }

    protected void loadExtra(DataInput dis) {
    }

    protected void loadGame() {
    }

    /**
     * "/spr" holds an image count, the image resources, a sprite count and then one definition per
     * sprite, read in that order. Sprites with no sequences all share the first such object
     * instead of each keeping their own.
     */
    private static void loadSprites() {
        DataInput dis = Main.openDataResource("/spr");
        short spriteImageCount = dis.readShort();
        Sprite.allocateImages(spriteImageCount);
        Sprite.readResources(dis);
        short spriteCount = dis.readShort();
        Sprite.allocateSprites(spriteCount);
        Sprite commonSprite = null;

        for(int i1 = 0; i1 < spriteCount; ++i1) {
            Sprite sprite = new Sprite();
            sprite.spriteId = i1;
            sprite.readDefinition(dis);
            if(sprite.getSequenceCount() == 0) {
                if(commonSprite == null) {
                    commonSprite = sprite;
                } else {
                    sprite = commonSprite;
                }
            }

            Sprite.sprites[i1] = sprite;
        }

        dis.close();
        // Sprites 15–20, 22–27, 29–34, 36–41 and 43–48 each copy from 50–55 in turn, so these
        // groups repeat the same six definitions.
        Sprite.sprites[15].copyFrom(Sprite.sprites[50]);
        Sprite.sprites[16].copyFrom(Sprite.sprites[51]);
        Sprite.sprites[17].copyFrom(Sprite.sprites[52]);
        Sprite.sprites[18].copyFrom(Sprite.sprites[53]);
        Sprite.sprites[19].copyFrom(Sprite.sprites[54]);
        Sprite.sprites[20].copyFrom(Sprite.sprites[55]);
        Sprite.sprites[22].copyFrom(Sprite.sprites[50]);
        Sprite.sprites[23].copyFrom(Sprite.sprites[51]);
        Sprite.sprites[24].copyFrom(Sprite.sprites[52]);
        Sprite.sprites[25].copyFrom(Sprite.sprites[53]);
        Sprite.sprites[26].copyFrom(Sprite.sprites[54]);
        Sprite.sprites[27].copyFrom(Sprite.sprites[55]);
        Sprite.sprites[29].copyFrom(Sprite.sprites[50]);
        Sprite.sprites[30].copyFrom(Sprite.sprites[51]);
        Sprite.sprites[31].copyFrom(Sprite.sprites[52]);
        Sprite.sprites[32].copyFrom(Sprite.sprites[53]);
        Sprite.sprites[33].copyFrom(Sprite.sprites[54]);
        Sprite.sprites[34].copyFrom(Sprite.sprites[55]);
        Sprite.sprites[36].copyFrom(Sprite.sprites[50]);
        Sprite.sprites[37].copyFrom(Sprite.sprites[51]);
        Sprite.sprites[38].copyFrom(Sprite.sprites[52]);
        Sprite.sprites[39].copyFrom(Sprite.sprites[53]);
        Sprite.sprites[40].copyFrom(Sprite.sprites[54]);
        Sprite.sprites[41].copyFrom(Sprite.sprites[55]);
        Sprite.sprites[43].copyFrom(Sprite.sprites[50]);
        Sprite.sprites[44].copyFrom(Sprite.sprites[51]);
        Sprite.sprites[45].copyFrom(Sprite.sprites[52]);
        Sprite.sprites[46].copyFrom(Sprite.sprites[53]);
        Sprite.sprites[47].copyFrom(Sprite.sprites[54]);
        Sprite.sprites[48].copyFrom(Sprite.sprites[55]);
    }

    /**
     * The order matters: the form is cleared, one frame is forced through onPaintHook, sound
     * stops, and the subclass screen is created, prepared and started. Record 3 is then read, and
     * lastPayTime is stamped so the in-game pay wait starts now.
     */
    protected final void startGame() {
        this.showScreen((Menu)null);
        forceRender();
        SoundManager.stopSound();
        currentScreen = this.createScreen();
        currentScreen.prepare();
        currentScreen.start();
        this.state = 3;
        mode = 3;
        this.loadOptions(3);
        System.out.println("gameStarted = " + this.gameStarted);
        this.lastPayTime = Main.currentTimeMillis();
    }

    /**
     * Reuses the existing screen without prepare() and without resetting lastPayTime, so the pay
     * wait is not restarted.
     */
    protected final void restartGame() {
        this.showScreen((Menu)null);
        currentScreen.start();
        this.state = 3;
        mode = 3;
    }

    /**
     * Subclasses must override this, because startGame calls prepare() on the result.
     */
    protected RaceGameCanvas createScreen() {
        return null;
    }

    /**
     * currentScreen must be nulled after release. setSoundFlag and the resume path test it for
     * null before playing menu music.
     */
    protected void endGame() {
        SoundManager.stopSound();
        this.state = 2;
        mode = 2;
        currentScreen.release();
        currentScreen = null;
        SoundManager.playSound(0);
    }

    private static void loadScreenSize() {
        GameMain.screenWidth = Main.getScreenWidth();
        GameMain.screenHeight = Main.getScreenHeight();
    }

    protected void onFrame() {
    }

    /**
     * The translation is reset first, so each mode draws from the screen origin whatever the
     * previous paint left.
     */
    public void onPaint() {
        Graphics2 ctx = Main.getGraphics2();
        ctx.translate(-ctx.graphics.getTranslateX(), -ctx.graphics.getTranslateY());
        int i;
        switch(mode) {
        case 1:
            // Command 13 during loading shuts the app down.
            if(pendingCommand == 13) {
                Main.shutdown();
            } else {
                loadScreenSize();
                this.onTickHook();
            }
            break;
        case 2:
            this.paintForm(this.activeForm);
        default:
            break;
        case 3:
            currentScreen.update();
            break;
        case 4:
            this.onPaintHook();
            break;
        case 6:
            loadScreenSize();
            this.onFrame();
            break;
        case 7:
            Graphics2 SMSPayAlert = Main.getGraphics2();
            SMSPayAlert.setColor(0);
            SMSPayAlert.fillRect(0, 0, screenWidth, screenHeight);
            if(RacerScreens.backgroundImage != null) {
                SMSPayAlert.drawImage(RacerScreens.backgroundImage, 0, 0, 0);
            }

            RacerCanvas.drawMessageScreen(SMSPayAlert.graphics, 0, 0, screenWidth, screenHeight, smsStart.messages, smsStart.count, smsStart.threshold);
            // Command 14 always, and 16 or 6 unless in freeMode, set processStep to 1 to start a
            // purchase. Command 15 leaves for result state 9 without clearing pendingCommand, so
            // case 9 then waits for a new 14.
            if(pendingCommand != 14 && (freeMode || pendingCommand != 16 && pendingCommand != 6)) {
                if(pendingCommand == 15 && RacerCanvas.processStep == 0) {
                    this.returnState = this.state;
                    tickCount = 0;
                    this.state = 9;
                    mode = 9;
                }
            } else if(RacerCanvas.processStep == 0) {
                RacerCanvas.processStep = 1;
            }
            break;
        case 8:
        case 9:
            Graphics2 results = ctx;
            results.setColor(0);
            results.fillRect(0, 0, screenWidth, screenHeight);
            if(RacerScreens.backgroundImage != null) {
                results.drawImage(RacerScreens.backgroundImage, 0, 0, 0);
            }

            results.setColor(-1);
            // i is 1 on the success screen (mode 8) and 0 on the failure screen, and it picks the
            // text shown.
            i = mode == 8?1:0;
            results.drawString("操作" + (i != 0?"成功！":"失败！"), screenWidth >> 1, screenHeight / 2, 17);
            if(i != 0) {
                results.drawString("已保存数据！", screenWidth >> 1, screenHeight / 2 + 30, 17);
            }

            results.setColor(16777011);
            results.drawString("确定", 0, screenHeight, 36);
            break;
        case 10:
            ++tickCount;
            Graphics2 titleScreen = ctx;
            titleScreen.setColor(0);
            titleScreen.fillRect(0, 0, screenWidth, screenHeight);
            titleScreen.drawImage(this.titleImage, 0, 0, 0);
            titleScreen.setColor(-1);
            // tickCount % 3 shifts the prompt right by 0 to 2 pixels on successive frames.
            titleScreen.drawString("按任意键继续", (screenWidth >> 1) + tickCount % 3, screenHeight - 30, 17);
            break;
        case 11:
        case 12:
            Graphics2 afterGame = ctx;
            afterGame.setColor(0);
            afterGame.fillRect(0, 0, screenWidth, screenHeight);
            if(RacerScreens.backgroundImage != null) {
                afterGame.drawImage(RacerScreens.backgroundImage, 0, 0, 0);
            }

            if(mode == 11) {
                RacerCanvas.drawMessageScreen(afterGame.graphics, 0, 0, screenWidth, screenHeight, this.payDataA.messages, this.payDataA.count, this.payDataA.threshold);
            } else {
                RacerCanvas.drawMessageScreen(afterGame.graphics, 0, 0, screenWidth, screenHeight, this.payDataB.messages, this.payDataB.count, this.payDataB.threshold);
            }

            // Same purchase rules as the in-game pay screen, except that command 15 clears the
            // command and returns straight to the menu.
            if(pendingCommand != 14 && (freeMode || pendingCommand != 16 && pendingCommand != 6)) {
                if(pendingCommand == 15 && RacerCanvas.processStep == 0) {
                    this.returnState = this.state;
                    tickCount = 0;
                    pendingCommand = 0;
                    this.state = 2;
                    mode = 2;
                }
            } else if(RacerCanvas.processStep == 0) {
                RacerCanvas.processStep = 1;
            }
            break;
        case 13:
            Graphics2 errorDialog = ctx;
            errorDialog.setColor(0);
            errorDialog.fillRect(0, 0, screenWidth, screenHeight);
            if(this.overlayImage != null) {
                // Centers the overlay: on a 240-pixel-wide screen, a 200-pixel image starts at x
                // 20.
                errorDialog.drawImage(this.overlayImage, (screenWidth - this.overlayImage.image.getWidth()) / 2, (screenHeight - this.overlayImage.image.getHeight()) / 2, 0);
            }

            errorDialog.setColor(-1);

            // Each entry of menuItems is drawn 23 pixels below the previous one, starting 30
            // pixels above the middle; menuItems must be set before mode 13.
            for(i = 0; i < this.menuItems.length; ++i) {
                errorDialog.drawString(this.menuItems[i], screenWidth >> 1, screenHeight / 2 - 30 + i * 23, 17);
            }

            errorDialog.setColor(16777011);
            errorDialog.drawString("确定", 0, screenHeight, 36);
            errorDialog.drawString("返回", screenWidth, screenHeight, 40);
        }

    }

    /**
     * Showing the form already shown does nothing, including no refresh. Passing null clears the
     * active form.
     */
    public final void showScreen(Menu activeForm) {
        if(this.activeForm != activeForm) {
            this.activeForm = null;
            if(activeForm != null) {
                this.activeForm = activeForm;
                if(mode == 3) {
                    mode = 2;
                }

                this.activeForm.refresh();
            }

        }
    }

    /**
     * Menu factories used by subclasses. The panel spans the screen width less 50, is centered
     * horizontally and uses the game as its listener.
     */
    public static Menu createTextPanel() {
        int height = ArrayUtil.pickSize(40, 40);
        Menu instance;
        (instance = new Menu(screenWidth - 50, height)).originX = screenWidth / 2;
        instance.originY = 40;
        instance.limitHeight = instance.height;
        instance.itemAnchor = 17;
        instance.flags = 32;
        instance.listener = GameMain.instance;
        return instance;
    }

    public static MenuItem createTextItem(String text) {
        MenuItem instance;
        (instance = new MenuItem(0, text)).kind = 2;
        instance.focusedState = 1;
        return instance;
    }

    /**
     * Like createTextItem, but the item holds a numeric value and its choice labels.
     */
    public static MenuItem createMenuItem(int value, String[] choiceLabels) {
        MenuItem instance;
        (instance = new MenuItem(0, value)).kind = 2;
        instance.focusedState = 1;
        instance.labels = choiceLabels;
        return instance;
    }

    public static MenuItem createLabel(int value, byte state, String[] choiceLabels) {
        MenuItem instance;
        (instance = new MenuItem(1, value)).state = state;
        instance.labels = choiceLabels;
        return instance;
    }

    public static MenuItem createLinkItem(int value, Menu subMenu) {
        MenuItem instance;
        (instance = new MenuItem(3, value)).data = subMenu;
        return instance;
    }

    /**
     * Dialogs are full height and screen width less 10, with the layout computed before return.
     */
    protected final Menu createDialog(String text, MenuItem okItem, MenuItem backItem, int textState) {
        Menu instance = new Menu(screenWidth - 10, screenHeight);
        instance.flags |= 16;
        instance.originX = screenWidth >> 1;
        instance.originY = 30;
        instance.itemAnchor = 17;
        instance.addText(text, textState);
        instance.okItem = okItem;
        instance.backItem = backItem;
        instance.layout();
        instance.listener = this;
        return instance;
    }

    /**
     * A back menu, when given, becomes a link item with value 17; the text uses state 2.
     */
    protected final Menu createDialog(MenuItem okItem, Menu backMenu, String text) {
        MenuItem backItem = null;
        if(backMenu != null) {
            backItem = createLinkItem(17, backMenu);
        }

        return this.createDialog(text, okItem, backItem, 2);
    }

    /**
     * Uses link value 10 and text state 0. The layout is redone because originY changes after
     * createDialog has already laid out the dialog.
     */
    protected final Menu createConfirmDialog(MenuItem okItem, Menu backMenu, String text) {
        MenuItem backItem = null;
        if(backMenu != null) {
            backItem = createLinkItem(10, backMenu);
        }

        Menu instance;
        (instance = this.createDialog(text, okItem, backItem, 0)).originY = 0;
        instance.layout();
        return instance;
    }

    protected static Menu createSmallPanel() {
        int height = ArrayUtil.pickSize(60, 30);
        Menu instance;
        (instance = new Menu(screenWidth - 30, height)).flags = 264;
        instance.itemAnchor = 20;
        instance.originX = 15;
        instance.originY = 60;
        return instance;
    }

    protected abstract Menu createMenuForm();

    protected abstract Menu createAltForm();

    /**
     * Builds one item per usable language, shown as the "/lp__" image when it exists or the code
     * text when not. item.index stores the language index so a selection maps back to langCodes.
     */
    protected Menu createLangMenu() {
        int height = ArrayUtil.pickSize(40, 40);
        Menu instance;
        (instance = new Menu(screenWidth - 10, height)).flags |= 2080;
        instance.itemAnchor = 20;
        instance.originX = screenWidth / 8;
        instance.originY = 40;
        MenuItem item = null;
        int maxHeight = 0;
        int i = 0;

        while(true) {
            while(i < langCount) {
                Image2 img = Main.loadSprite("/lp__" + langCodes[i]);
                if(img != null) {
                    maxHeight = Math.max(maxHeight, img.image.getHeight());
                    item = instance.add(new MenuItem(0, img));
                } else {
                    item = instance.add(new MenuItem(0, langCodes[i]));
                }

                item.index = (byte)i++;
            }

            Image2 img = Main.loadSprite("/lpok");
            instance.okItem = new MenuItem(4, img);
            instance.listener = this;
            instance.layout();
            return instance;
        }
    }

    /**
     * A negative limitHeight marks a form not yet sized. Its first paint sets the limit to its
     * height and lays it out again.
     */
    protected void paintForm(Menu activeForm) {
        if(activeForm.limitHeight < 0) {
            activeForm.limitHeight = activeForm.height;
            activeForm.layout();
        }

        this.onFormShown(activeForm);
        Graphics2 gfx = Main.getGraphics2();
        gfx.setClip(0, 0, screenWidth, screenHeight);
        activeForm.paint(gfx);
        gfx.translate(-gfx.graphics.getTranslateX(), -gfx.graphics.getTranslateY());
    }

    protected void onFormShown(Menu activeForm) {
    }

    public void paintScrollArrows(Menu menu, boolean down, boolean up, boolean left, boolean right) {
    }

    /**
     * A missing record reaches onLoadOptions as null, so subclasses must accept a null buffer.
     */
    private void loadOptions(int id) {
        byte[] data = Main.readRecord(id);
        RecordBuffer buf = null;
        if(data != null) {
            buf = new RecordBuffer();
            buf.fill(data, 0, data.length);
        }

        this.onLoadOptions(id, buf);
    }

    /**
     * Subclasses get a 1024-byte buffer. Only the bytes they actually wrote (buf.size()) are
     * stored in record id.
     */
    public final void saveRecord(int id) {
        RecordBuffer buf = new RecordBuffer();
        byte[] data = new byte[1024];
        buf.fill(data, 0, data.length);
        this.onSaveOptions(id, buf);
        Main.writeRecord(id, data, buf.size());
    }

    protected void onLoadOptions(int type, RecordBuffer in) {
    }

    protected void onSaveOptions(int type, RecordBuffer out) {
    }

    /**
     * Without a language list, the default "/l18n" resource is used. Otherwise the file of the
     * current langIndex is read, and the active form is refreshed to show new text.
     */
    protected final void updateLanguage() {
        DataInput in;
        String url = "/l18n";
        if(langCodes != null) {
            url = "/l18n__" + langCodes[langIndex];
        }

        in = Main.openDataResource(url);
        this.readLanguage(in);
        in.close();
        Menu activeForm;
        if((activeForm = this.activeForm) != null) {
            activeForm.refresh();
        }

    }

    /**
     * The image arrays are sized by the count in the first file read and reused after that, so
     * later files must not hold more entries. Slots are cleared first so no image from the
     * previous language survives. The help and about forms are rebuilt afterwards with the new
     * strings.
     */
    private void readLanguage(DataInput in) {
        in.readShort();
        int cnt = in.readCount();
        if(langImages == null) {
            langImages = new Image2[cnt];
            langFrames = new byte[cnt];
        }

        for(int i = 0; i < cnt; ++i) {
            langImages[i] = null;
            langFrames[i] = 0;
        }

        ArrayUtil.readImages(in, langImages, langFrames, cnt);
        in.readShort();
        this.onReadLanguage(in);
        helpForm = this.createMenuForm();
        aboutForm = this.createAltForm();
    }

    protected void onReadLanguage(DataInput in) {
    }

    /**
     * When an array is given, new strings are written into it in place, so every holder of that
     * array sees them; the new list must not be longer than it. When null, the new array is
     * returned.
     */
    public static String[] readStrings(String[] strings, DataInput dis) {
        String[] messagesNew = ArrayUtil.readStringArray(dis);
        if(strings == null) {
            strings = messagesNew;
        } else {

            for(int i = 0; i < messagesNew.length; ++i) {
                strings[i] = messagesNew[i];
            }
        }

        return strings;
    }

    public void onSprite(Sprite sprite, int spriteEvent) {
    }

    protected void activateForm(Menu activeForm, int command) {
        if(activeForm != null) {
            activeForm.handleCommand(command);
        }
    }

    /**
     * Switches to mode 4 for a single reset so onPaint runs onPaintHook, then puts the previous
     * mode back.
     */
    protected static void forceRender() {
        int origMode = mode;
        mode = 4;
        Main.reset();
        mode = origMode;
    }

    protected void onPaintHook() {
    }

    protected abstract Menu createLangForm();

    protected abstract Menu createStartForm();

    protected abstract void onItemSelected(MenuItem item, Menu menu);

    protected void paintItem(Menu menu, MenuItem item, int anchor) {
    }

    /**
     * Sets only state 4, which onUpdate's switch handles as default and so skips; mode is left as
     * it was.
     */
    protected final void showError(String url) {
        Main.openPlatformUrl(url);
        SoundManager.playSound(0);
        this.showScreen(this.startForm);
        this.state = 4;
    }

    /**
     * Values starting with "jad:" name an app property. "jad:Key" returns that property, as does
     * "jad:Key|" with a blank suffix. "jad:Key|text" returns text + "&url=" + the encoded
     * property, or the bare property if that would exceed 128 characters, or null if the property
     * is missing.
     */
    private static String resolveUrl(String url) {
        if(!url.startsWith("jad:")) {
            return url;
        } else {
            String key;
            int barIndex;
            String prefix;
            String suffix;
            if((barIndex = (key = url.substring("jad:".length())).lastIndexOf('|')) != -1 && key.substring(barIndex + 1).trim().length() != 0) {
                prefix = key.substring(0, barIndex);
                suffix = key.substring(barIndex + 1);
                String baseUrl;
                if((baseUrl = Main.getAppProperty2(prefix)) == null) {
                    return null;
                } else {
                    String fullUrl;
                    return (fullUrl = suffix + "&url=" + urlEncode(baseUrl)).length() > 128?baseUrl:fullUrl;
                }
            } else {
                prefix = barIndex == -1?key:key.substring(0, barIndex);
                return Main.getAppProperty2(prefix);
            }
        }
    }

    /**
     * A space becomes '+', while ASCII letters, digits, '-', '_' and '.' pass unchanged. Any other
     * char becomes '%' plus ArrayUtil.toDigits of its code in base 16, so '/' (47) is written from
     * hex 2f.
     */
    private static String urlEncode(String orig) {
        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < orig.length(); ++i) {
            char c;
            if((c = orig.charAt(i)) == 32) {
                sb.append("+");
            } else if((c < 48 || c > 57) && (c < 65 || c > 90) && (c < 97 || c > 122)) {
                if(c != 45 && c != 95 && c != 46) {
                    sb.append("%");
                    sb.append(ArrayUtil.toDigits(c, 16));
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Only index 2 acts on change. Setting 0 stops sound, and a change from 0 to non-zero starts
     * menu music when no game screen exists.
     */
    public static void setSoundFlag(int flagIndex, int value) {
        int oldValue = soundFlags[flagIndex];
        soundFlags[flagIndex] = (byte)value;
        if(flagIndex == 2) {
            if(value == 0) {
                SoundManager.stopSound();
                return;
            }

            if(oldValue == 0 && currentScreen == null) {
                System.out.println("PlaySound");
                SoundManager.playSound(0);
            }

            return;
        }

    }

    public static final byte getSoundFlag(int flagIndex) {
        return soundFlags[flagIndex];
    }
}
