import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that drives the splash, title, sound prompt and SMS message screens, and repaints from
 * its own thread at a fixed frame rate.
 */
public final class RacerCanvas extends Canvas implements Runnable {

    private int       counter;
    private Thread    thread;

    private int       screenWidth  = 176;
    private int       screenHeight = 208;

    private Image     splashImage;
    private Image     spImage;
    private Image     background;
    private Image     menuImage;
    private Image     yesImage;
    private Image     noImage;

    private int       frameDelay   = 120;
    /**
     * Starts at -2 (splash). paint() moves through -2, 4, 5, 6 and 7; keyPressed handles -1 and 4.
     */
    private byte      state        = -2; 
    private int       stateTicks; // 상태 안에 머문 시간
    
    public static Image titleImages[] = new Image[1];       // title
    
    /**
     * Static so drawMessageScreen can read and change it. It is reset to 0 when it leaves its
     * allowed range.
     */
    static int scrollOffset;              // 팝업 텍스트 스크롤 오프셋
    /**
     * Shared step of the message screen: 0 means idle, 1 and up means the "processing" text is
     * showing and counting.
     */
    static int processStep;
    
    private int       stepCounter;        // 단계 카운터
    /**
     * Static, so the choice made in state -1 outlives this canvas.
     */
    public static int musicEnabled = 0; // 1 = BGM 재생, 0 = 끔
    private Player    music = null;       // 음악 플레이어 객체
    /**
     * startMusic() plays only while this is non-zero.
     */
    private int       musicVolume =30;

    public RacerCanvas() {
        super();
        try {
            // If the resource or player fails, music stays null or unrealized. Every later use of
            // it sits in its own try block.
            music = Manager.createPlayer(new DataInputStream("".getClass()
                    .getResourceAsStream("/bg.mid")), "audio/midi");
            music.realize();
        }
        catch (Exception ex) {
        }
        try {
            // Kept apart from the creation block, so a failed realize still tries this call. An
            // exception here is swallowed.
            music.setLoopCount(-1);
        } catch (Exception ex1) {
        }
        try {
            splashImage = Image.createImage("/net.png");
            spImage = Image.createImage("/sp.png");
        } catch (Exception ex2) {
        }
        // All GameState fields below come from this config. They must be set before the code that
        // reads payResult and flashCounter.
        Config local = new Config("/qy", "n73");
        GameMain.payDisabled = local.isPayDisabled();
        GameMain.menuIndex = local.getMenuIndex();
        GameMain.audioEnabled = local.isAudioEnabled();
        GameMain.payResult = local.getPayResult();
        GameMain.flashCounter = local.getFlashCounter();
        boolean emulatorSup = false;
        // The first option holds up to three '0'/'1' flags, read by position. Flags that are
        // absent keep their current value.
        if (local.getOption(0) != null) {
            System.out.println("charAt 0  " + local.getOption(0).charAt(0));
            if (local.getOption(0).length() > 1) {
                System.out.println("charAt 1  " + local.getOption(0).charAt(1));
            }
            if (local.getOption(0).length() > 2) {
                System.out.println("charAt 2  " + local.getOption(0).charAt(2));
            }
            GameMain.skipCheck = local.getOption(0).charAt(0) == '1';
            if (local.getOption(0).length() > 1) {
            	GameMain.freeMode =  local.getOption(0).charAt(1) == '1';
            }
            if (local.getOption(0).length() > 2) {
                emulatorSup =  local.getOption(0).charAt(2) == '1';
            }
            System.out.println("isDouble = " + GameMain.skipCheck);
            System.out.println("isUc = " +  GameMain.freeMode);
            System.out.println("isEmulatorSup = " +  emulatorSup);
        }
        // The app is closed unless the third flag allows running where isEmulator() reports true.
        if (!emulatorSup && isEmulator()) {
        	PlatformMIDlet.instance.destroyApp(false);
        }
        // With no tips in the config, the message text comes from a bundled text file and the
        // defaults are applied. Otherwise the first tip is used.
        if (local.getTipCount() == 0) {
            // Threshold is flashCounter / payResult cast to byte. A payResult of 0 throws
            // ArithmeticException here, and values above 127 wrap around.
            GameMain.smsStart = new PlayCounter("Racer_start", (byte)(GameMain.flashCounter / GameMain.payResult), (byte)5, Config.splitLines(Config.readText("yichaTip.txt"), (screenWidth - 10), Font.getFont(64, 0, 8), '\n'));
            Config.applyDefaults();
        } else {
            GameMain.smsStart = new PlayCounter("Racer_start", (byte)(GameMain.flashCounter / GameMain.payResult), (byte)5, Config.splitLines(local.getTip(0), (screenWidth - 10), Font.getFont(64, 0, 8), '\n'));
        }
        // 저장된 횟수를 불러온다
        PlayCounter smsCounter = GameMain.smsStart;
        try {
            // The stored count is the first byte of record 1, which PlayCounter.recordAndCheck
            // writes. A missing store gives a count of 0.
            RecordStore store = RecordStore.openRecordStore(smsCounter.storeName, false);
            // Only RecordStoreException is caught. An empty record would throw an
            // ArrayIndexOutOfBoundsException that is not caught.
            smsCounter.count = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (RecordStoreException ex3) {
            smsCounter.count = 0;
        }
        System.out.println("sms_start loadRMS = " + GameMain.smsStart.count);
    }

    /**
     * Returns true if either class, named by the byte arrays, can be loaded, or if total memory is
     * exactly 8,000,000 bytes.
     */
    private static boolean isEmulator() {
        boolean found = false;
        String s = new String(new byte[] {106,97,118,97,46,97,112,112,108,101,116,46,65,112,112,108,101,116});
        try {
            if (Class.forName(s) != null) {
                found = true;
            }
        } catch (ClassNotFoundException ex9) {
        }
        s = new String(new byte[] {101,109,117,108,97,116,111,114,46,69,109,117,108,97,116,111,114});
        try {
            if (!found && Class.forName(s) != null) {
                found = true;
            }
        } catch (ClassNotFoundException ex25) {
        }

        // The memory check runs only when neither class was found.
        if (!found && Runtime.getRuntime().totalMemory() == 8000000L) {
            found = true;
        }

        return found;
    }

    /** 상태를 초기화하고 화면 스레드를 시작하는 메소드
     */
    public final void startGame() {
        // Each call starts a new thread without stopping the old one. Call it once per canvas.
        state = -2;
        clearCachedImages();
        counter = 0;
        thread = new Thread(this);
        thread.start();
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    // 메뉴 관련 이미지를 해제하고, title.png는 한 번만 로딩해 메모리에 남겨 둔다
    private void clearCachedImages() {
        background = null;
        menuImage = null;
        yesImage = null;
        noImage = null;
        try {
            // Only the title image survives, because states 3 and 4 draw it after the other images
            // have been released.
            if(titleImages[0] == null) titleImages[0] = Image.createImage("/title.png");
        } catch (Exception ex) {
        }
    }
    
    public final void keyPressed(int keyCode) {
        // State -1 is the sound prompt. Left soft key or select turns music on, right soft key
        // keeps it off, and both go to state 3.
        if (state == -1) {
            if (keyCode == -6 || keyCode == -5) {
                musicEnabled = 1;
                state = 3;
                clearCachedImages();
            } else if (keyCode == -7) {
                state = 3;
                clearCachedImages();
            }
        } else if (state == 4) {
            // Input is ignored for the first 10 ticks of state 4, so a key held from the splash
            // does not skip the title.
            if (stepCounter > 10) {
                // Any of these flags, or a count that has reached its limit, skips the SMS screen
                // and starts the game.
                if (GameMain.payDisabled || GameMain.audioEnabled || GameMain.smsStart.isAvailable()) {
                    PlatformMIDlet.enterGame();
                } else {
                    state = 5;
                }
            }
        }
        // Every key press, whatever the state, is also turned into a command that paint() reads on
        // the next frame.
        GameMain.pendingCommand = GameCanvas.mapKeyCode(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // MIN_VALUE means no command, so each screen acts only while the key is held.
        GameMain.pendingCommand = Integer.MIN_VALUE;
    }

    public final void run() {
        if (PlatformMIDlet.display.getCurrent() != this) {
            PlatformMIDlet.display.setCurrent(this);
        }
        // The frames stop once the game canvas has taken over.
        while (GameCanvas.instance == null) {
            try {
                long startTime = System.currentTimeMillis();
                // Step 10 is advanced here, outside paint(), so it is handled once per frame tick.
                if (state == 5 && processStep == 10) {
                    processStep = 11;
                    // One SMS per confirmation: paid until the threshold is reached opens the
                    // success screen, paid below it waits for the next confirmation.
                    if (!SmsBilling.send(GameMain.smsStart.storeName)) {
                        state = 7;
                    } else if (GameMain.smsStart.recordAndCheck()) {
                        state = 6;
                    } else {
                        processStep = 0;
                    }
                }
                repaint();
                serviceRepaints();
                Thread.yield();
                long elapsed;
                // Each frame is padded up to frameDelay. With 120 ms per frame and 30 ms of work,
                // the thread sleeps 90 ms.
                if ((elapsed = System.currentTimeMillis()) - startTime < (long)frameDelay) {
                    // 남은 시간 만큼 대기함
                    Thread.sleep((long)frameDelay - (elapsed - startTime));
                }
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * 게임 상태별로 화면 그리는 함수
     * @param graphics
     */
    public final synchronized void paint(Graphics graphics) {
        // Any exception while painting is logged and the frame is dropped. The loop keeps running.
        try {
            switch (state) {
                case -2: {
                    stateTicks++;

                    // menuIndex 2 에서는 스플래시가 40프레임 동안 보인다.
                    if (GameMain.menuIndex == 2) {
                        if (stateTicks < 20) { // 0~19 : net.png 스플래시
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            // The arithmetic shift binds after the subtraction, so this computes
                            // (screenHeight - imageHeight) / 2. Anchor 17 is HCENTER|TOP.
                            graphics.drawImage(splashImage, (screenWidth >> 1), screenHeight - splashImage.getHeight() >> 1, 17);
                            break;
                        }
                        if (stateTicks < 40) { // 20~39 : sp.png 스플래시
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(spImage, (screenWidth >> 1), screenHeight - spImage.getHeight() >> 1, 17);
                            break;
                        }
                        // The splash images are released before the menu images are loaded, so
                        // both sets are never in memory at once.
                        splashImage = null; // 끝나면 넷이나 sp 스플래시 시작이미지 해제
                        spImage = null;
                        try {
                            background = Image.createImage("/bg1.png"); // 끝나면 백그라운드 이미지 로딩
                            menuImage = Image.createImage("/im7");
                            yesImage = Image.createImage("/c_yes.png");
                            noImage = Image.createImage("/c_no.png");
                        } catch (Exception ex3) {
                        }
                        // stateTicks is reset so the next state counts from zero.
                        stateTicks = 0;
                        state = 4;
                    } else if(GameMain.menuIndex == 1) {
                        if (stateTicks < 20) { // 0~19 : net.png 스플래시
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(splashImage, (screenWidth >> 1), screenHeight - splashImage.getHeight() >> 1, 17);
                            break;
                        }
                        splashImage = null; // 끝나면 넷이나 sp 스플래시 시작이미지 해제
                        spImage = null;
                        try {
                            background = Image.createImage("/bg1.png"); // 끝나면 백그라운드 이미지 로딩
                            menuImage = Image.createImage("/im7");
                            yesImage = Image.createImage("/c_yes.png");
                            noImage = Image.createImage("/c_no.png");
                        } catch (Exception e) {
                        }
                        stateTicks = 0;
                        state = 4;
                    }else if(GameMain.menuIndex == 0) {
                    	splashImage = null; // 끝나면 넷이나 sp 스플래시 시작이미지 해제
                        spImage = null;
                        try {
                            background = Image.createImage("/bg1.png"); // 끝나면 백그라운드 이미지 로딩
                            menuImage = Image.createImage("/im7");
                            yesImage = Image.createImage("/c_yes.png");
                            noImage = Image.createImage("/c_no.png");
                        } catch (Exception e) {
                        }
                        stateTicks = 0;
                        state = 4;
                    }
                    break;
                }
                case 0: {
                    stateTicks++;
                    if (stateTicks == 2) {
                        startMusic();
                    }
                    break;
                }
                case 3: { // 타이틀과 로딩 진행 바
                    if (stepCounter == 2) {
                        startMusic();
                    }
                    graphics.drawImage(titleImages[0], 0, 0, 0);
                    // Computed but not used for drawing. The bar below is drawn from stepCounter *
                    // 8 instead.
                    int logoWidth = 80 * screenWidth / 100;
                    int fillWidth = Math.min(logoWidth, logoWidth * stepCounter / 20);
                    graphics.setColor(0);
                    graphics.fillRect(0, screenHeight - 30, screenWidth, 5);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, screenHeight - 30 + 1, stepCounter << 3, 3);
                    stepCounter++;
                    // With a width of 176, the bar fills in 22 frames (176 >> 3), and then the
                    // title state starts.
                    if (stepCounter >= screenWidth >> 3) {
                        state = 4;
                        stepCounter = 0;
                        break;
                    }
                    break;
                }
                case 4: { // 타이틀 화면과 키 입력 안내
                    stepCounter++;
                    if (stepCounter == 2) {
                        startMusic();
                    }
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(titleImages[0], 0, 0, 0);
                    // The prompt shows from the fourth tick. Its x position moves by 0 to 2 pixels
                    // with stepCounter % 3, which makes it jitter.
                    if(stepCounter >= 4) {
                    	graphics.setColor(16777215);
                    	graphics.drawString("按任意键继续", (screenWidth >> 1) + stepCounter % 3, (screenHeight - 30), 17);
                    }
                    break;
                }
                case -1: { // 사운드 선택창이 실행되면 실행
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(background, 0, 0, 0);
                    // Anchor 3 centers the image. 36 places an image at the bottom-left corner and
                    // 40 at the bottom-right, which sets up the soft keys.
                    graphics.drawImage(menuImage, (screenWidth >> 1), (screenHeight >> 1) - 30, 3);
                    graphics.drawImage(yesImage, 0, screenHeight, 36);
                    graphics.drawImage(noImage, screenWidth, screenHeight, 40);
                    graphics.setColor(16777215);
                    graphics.drawString("是否开启音乐？", (screenWidth >> 1), screenHeight - 40, 17);
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    break;
                }
                case 5: { //문자 결제가 실행될 때 진행됨
                    // The background may have been released earlier, so it is reloaded when it is
                    // missing.
                    if (background == null) {
                        background = Image.createImage("/bg1.png");
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(background, 0, 0, 0);
                    int command = GameMain.pendingCommand;
                    drawMessageScreen(graphics, 0, 0, screenWidth, screenHeight, GameMain.smsStart.messages, GameMain.smsStart.count, GameMain.smsStart.threshold);
                    // Command 14 confirms, and it starts processing only from idle. Command 15
                    // goes back to the title, and only while not processing.
                    if (command == 14) {
                        if (processStep != 0) {
                            break;
                        }
                        processStep = 1;
                        break;
                    }
                    else if (command == 15 && processStep == 0) {
                        processStep = 0;
                        stepCounter = 0;
                        state = 4;
                    }
                    break;
                }
                case 6: {
                    if (background == null) {
                        background = Image.createImage("/bg1.png");
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(background, 0, 0, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("操作成功！", screenWidth >> 1, screenHeight >> 1, 17);
                    graphics.drawString("已保存数据。", screenWidth >> 1, (screenHeight >> 1) + 30, 17);
                    graphics.setColor(16777011);
                    graphics.drawString("确定", 0, screenHeight, 36);
                    int command;
                    // Only confirm leaves the success screen. The background is dropped before the
                    // game starts.
                    if ((command = GameMain.pendingCommand) == 14) {
                        background = null;
                        PlatformMIDlet.enterGame();
                    }
                    break;
                }
                case 7: {
                    if (background == null) {
                        background = Image.createImage("/bg1.png");
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(background, 0, 0, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("操作失败！", screenWidth >> 1, screenHeight >> 1, 17);
                    graphics.setColor(16777011);
                    graphics.drawString("确定", 0, screenHeight, 36);
                    graphics.drawString("返回", screenWidth, screenHeight, 40);
                    int command;
                    // Both soft keys on the failure screen do the same thing: reset and go back to
                    // the title.
                    if ((command = GameMain.pendingCommand) == 14) {
                        processStep = 0;
                        stepCounter = 0;
                        state = 4;
                        break;
                    } else if (command == 15) {
                        processStep = 0;
                        stepCounter = 0;
                        state = 4;
                        break;
                    }
                    break;
                }
            }
        } catch (Exception ex4) {
            Main.logError("paint cgCanvas err" + ex4.toString(), ex4);
        }
    }

    /**
     * Draws the scrolling message list and the soft key labels, or a blinking "processing" text
     * while processStep > 0. It also applies scroll commands.
     */
    public static void drawMessageScreen(Graphics graphics, int x, int y, int width, int height, String[] messages, int count, int threshold) {
        Font font;
        graphics.setFont(font = Font.getFont(64, 0, 8));
        int lineHeight = font.getHeight();
        int barHeight = lineHeight + 3; // 하단 버튼 영역 높이
        // The first clip is replaced by the next one at once. The messages are clipped to the area
        // above the button bar.
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(0, 0, width, height - barHeight);
        graphics.setColor(16777215);
        if (processStep > 0) {
            graphics.setClip(0, 0, 176, 208);
            // Each frame advances processStep, so the dots blink on every third frame.
            processStep++;
            graphics.drawString("处理中" + (processStep % 3 == 0 ? "   " : "..."), 88, 104, 17);
        } else {
            for (int i = 0; i < messages.length; i++) {
                graphics.drawString(messages[i], 2, 42 + scrollOffset + i * lineHeight, 0);
            }
            graphics.setClip(0, height - barHeight, width, barHeight);
            graphics.setColor(16777011);
            graphics.drawString("确定", 0, height, 36);
            graphics.drawString("返回", width, height, 40);
        }
        int command;
        // Commands 18 and 9 scroll by 10 pixels one way, and 17 and 3 the other way.
        if ((command = GameMain.pendingCommand) == 18 || command == 9) {
            scrollOffset += 10;
        } else if (command == 17 || command == 3) {
            scrollOffset -= 10;
        }
        // Past either limit the offset jumps back to 0, so scrolling wraps to the start instead of
        // stopping at the end.
        if (scrollOffset < 40 - messages.length * lineHeight - 40 - 10) {
            scrollOffset = 0;
        }
        if (scrollOffset > 66) {
            scrollOffset = 0;
        }
        if (count != 0 || threshold != 0) {
            graphics.setColor(16777215);
            graphics.setClip(0, height - barHeight, width, barHeight);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    private void startMusic() {
        // Music plays only if it was enabled at the prompt and the volume is non-zero. A missing
        // player only throws inside the try.
        if (musicEnabled != 0 && musicVolume != 0) {
            try {
                music.start();
            } catch (Exception ex) {
            }
        }
    }
    
}
