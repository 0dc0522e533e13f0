/*
 * Runs the game on a full-screen canvas with its own frame thread, and maps numeric game states to
 * screens. The constructor builds the shared objects, enters state 46 (the splash) and starts the
 * thread. From then on, setState turns a state into a screen id, and setScreen creates that screen
 * on first use and makes it currentScreen. Each frame, run ticks the overlay and currentScreen and
 * then repaints. keyPressed hands key codes to currentScreen. hideNotify and the 0 key pause and
 * resume the game, and musicResumeDelay carries the resume over to the loop, which restarts the
 * music.
 */
package unnamed;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

/**
 * unnamed.MainCanvas
 */
public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Starts at -1, which matches no screen, so the first setState, setState(46) from initScreens,
     * always reaches setScreen.
     */
    public int screenId = -1;
    /**
     * The loop checks this once per frame. Clearing it in stopGame ends the loop after the current
     * frame, and the MIDlet is then destroyed.
     */
    private boolean running = false;

    public StartScreen startScreen = null;
    public BattleStage playScreen = null;
    public TextPanel overlay = null;
    public BattleScreen battleScreen = null;
    public GameMenuScreen gameMenuScreen = null;
    public ShopScreen shopScreen = null;
    public MiniMap miniMap;
    public MissionPanel missionPanel;
    public GiftShopScreen giftShopScreen = null;
    /**
     * Every setState call sets this back to false.
     */
    public boolean ready = false;
    /**
     * The number last passed to setState. It picks the track when music resumes, and hideNotify
     * pauses only when it is above 2.
     */
    public int state = -1;
    /**
     * Milliseconds that the last frame's ticks and repaint took. run subtracts it from
     * GameConfig.frameInterval to get the sleep.
     */
    public long frameTime = 0;
    public MusicPlayer sound;
    public StageResources resources = null;
    public BaseScreen currentScreen = null;

    /**
     * While set, paint draws the exit text, and the next key press calls wap and destroys the
     * MIDlet.
     */
    public boolean exitRequested = false;

    public long frameEnd = 0;

    public boolean paused;
    /**
     * Counts frames down after a resume, and the music restarts when it reaches 1. The 0 key sets
     * it to 30: frames 1 to 29 bring it down to 1, so the track starts on the 30th frame.
     */
    public int musicResumeDelay;

    public boolean dialogShown;

    /**
     * initScreens must run before startThread, because run uses overlay and currentScreen on its
     * first frame without checking for null.
     */
    public MainCanvas() {
        super();
        setFullScreenMode(true);
        initScreens();
        startThread();
    }

    /**
     * Drops the player after stopping it, so it cannot be restarted afterwards.
     */
    public final void stopGame() {
        running = false;

        if (sound != null) {
            sound.stop();
            sound = null;
        }
    }

    /**
     * One tick and one repaint per frame, then a sleep for the rest of GameConfig.frameInterval. A
     * frame that runs past the interval is followed at once, with no catch-up. An exception,
     * including an interrupted sleep, ends the thread and destroys the MIDlet.
     */
    public final void run() {

        try {
            while (running) {
                long startTime = currentTime();

                // resume music once the pause countdown runs out
                if (musicResumeDelay == 1) {
                    // State 46 (the splash) restarts no track. States 3 and 21 use fixed tracks,
                    // and every other state uses the track of the current battle stage, once
                    // there is one.
                    if (state == 3) sound.playTrack(0);
                    else if (state == 21) sound.playTrack(4);
                    else if (state == 46) {
                    }
                    else if (playScreen != null) sound.playTrack(BattleStage.trackIds[playScreen.mapId]);

                    musicResumeDelay = 0;
                }
                // The countdown holds while paused, so a pause during the countdown delays the
                // music.
                if (!paused && musicResumeDelay > 0) musicResumeDelay = musicResumeDelay - 1;

                // The overlay ticks before the screen, and paint draws it over the screen.
                overlay.tick();
                currentScreen.tick();

                repaint();
                // serviceRepaints blocks until paint has run, so frameTime covers drawing as well
                // as ticking.
                serviceRepaints();

                frameEnd = currentTime();
                frameTime = frameEnd - startTime;

                // With an interval of 50 ms, a 20 ms frame sleeps 30 ms, and a 60 ms frame starts
                // the next one without sleeping.
                if (frameTime < GameConfig.frameInterval) Thread.sleep(GameConfig.frameInterval - frameTime);
            }

            GameMIDlet.getInstance().destroyApp(true);
        } catch (Exception ee) {
            System.out.println("2222222");
            GameMIDlet.getInstance().destroyApp(true);
        }

    }

    /**
     * Inits the screens.
     */
    private void initScreens() {

        // The player and resources come first because the screens built next take this canvas and
        // may use them.
        sound = new MusicPlayer();
        resources = new StageResources(this);
        startScreen = new StartScreen(this);
        overlay = new TextPanel(this);
        giftShopScreen = new GiftShopScreen(this);

        // Since screenId is still -1, this reaches setScreen(46), which builds the splash and
        // makes this canvas current.
        setState(46);
        StageResources.loadFaces((byte) 0);

        resources.loadMapMonsters(0);

    }

    /**
     * Sets the screen.
     */
    private void setScreen(int screenID) {
        // setDisplay does nothing if this canvas is already shown, so repeated switches do not
        // hide and show it again.
        GameMIDlet.getInstance().setDisplay(this);
        screenId = screenID;
        switch (screenId) {
        case 0:
            currentScreen = startScreen;
            break;
        case 1:
            // setState never gives screen 1, and this case leaves currentScreen as it was.
            break;
        case 3:
            if (gameMenuScreen == null) {
                gameMenuScreen = new GameMenuScreen(this);
            }
            currentScreen = gameMenuScreen;
            break;
        case 4:
            if (playScreen == null) {
                playScreen = new BattleStage(this);
            }
            currentScreen = playScreen;
            break;
        case 5:
            if (battleScreen == null) {
                battleScreen = new BattleScreen(this);
            }
            currentScreen = battleScreen;
            break;
        case 6:
            if (shopScreen == null) {
                shopScreen = new ShopScreen(this);
            }
            currentScreen = shopScreen;
            break;
        case 7:
            if (miniMap == null) {
                miniMap = new MiniMap(this);
            }
            currentScreen = miniMap;
            break;
        case 8:
            if (missionPanel == null) {
                missionPanel = new MissionPanel(this);
            }
            currentScreen = missionPanel;
            break;
        case 9:
            if (giftShopScreen == null) {
                giftShopScreen = new GiftShopScreen(this);
            }
            currentScreen = giftShopScreen;
            break;
        case 46:
            // Unlike the other screens, a new splash is made each time screen 46 is entered.
            currentScreen = new SplashScreen(this, 2, new int[] { 0xFF9000, 0 });
            break;
        }

    }

    /**
     * Start thread.
     */
    private void startThread() {
        // Set before start so that the new thread's first check sees true.
        running = true;
        new Thread(this).start();
    }

    /**
     * Current time.
     */
    private static long currentTime() {
        return System.currentTimeMillis();
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyReleased(int)
     */
    public final void keyReleased(int i) {

        // Any release clears the screen's key, whatever key was released.
        currentScreen.clearKey();
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    public final void keyPressed(int keyCode) {
        if (exitRequested) {
            GameMIDlet.getInstance().wap();
            GameMIDlet.getInstance().destroyApp(true);
            return;
        }
        // While paused, only the 0 key acts. It resumes the game and starts the 30-frame music
        // countdown. Other keys are dropped and never reach the screen.
        if (paused) {
            if (keyCode == Canvas.KEY_NUM0) {
                musicResumeDelay = 30;
                paused = false;
            }
            return;
        }
        // Only the latest code is kept, so a press the screen has not read yet is replaced.
        currentScreen.keyCode = keyCode;
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    public final void paint(Graphics graphics) {
        // Any exception while drawing is swallowed, so that frame is simply left partly drawn.
        try {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (exitRequested) {
                graphics.setColor(0x000000);
                // The exit and pause screens assume a 176x208 display and centre their text at x
                // 88.
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(0xffffff);
                graphics.drawString(resources.title, 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString(resources.label, 88, 123, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (paused) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(0xffffff);
                graphics.drawString("游戏暂停 0键返回", 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                if (currentScreen != null) currentScreen.render(graphics);
                if (overlay != null) overlay.render(graphics);
            }
        } catch (Exception e) {
        }
    }

    /**
    * Hide notify.
    */
    public final void hideNotify() {

        System.out.println("-----state----->" + state);

        // States 0 to 2 belong to the start screen and are not paused when the canvas is hidden.
        if (state > 2) {
            paused = true;
            sound.stop();
        }
    }

    /**
     * Show notify.
     */
    public final void showNotify() {

        System.out.println("--------showNotify-------------");
    }

    /**
     * Sets the state.
     */
    public final void setState(int i) {
        ready = false;
        state = i;
        // A state with no case below (6, 7 or 20, for example) keeps the current screen id, so
        // only the state number changes.
        int nextScreenId = screenId;
        switch (state) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            nextScreenId = 0;
            break;
        case 8:
            nextScreenId = 3;
            break;
        case 9:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            nextScreenId = 4;
            break;
        case 10:
            nextScreenId = 7;
            break;
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
            nextScreenId = 5;
            break;
        case 39:
        case 40:
        case 41:
        case 42:
            nextScreenId = 6;
            break;
        case 43:
        case 44:
            nextScreenId = 8;
            break;
        case 45:
            nextScreenId = 9;
            break;
        case 46:
            nextScreenId = 46;
            break;
        }
        // Moving between states of the same screen, say 9 to 11, keeps the current screen object.
        if (nextScreenId != screenId) setScreen(nextScreenId);
    }

    /**
     * Each key test accepts one raw negative key code or the matching keypad digit. Here that is
     * -2 or the 8 key.
     */
    public static boolean isDownKey(int code) {
        return (code == -2 || code == Canvas.KEY_NUM8);
    }

    public static boolean isActionKey(int key) {
        // -6 counts both as an action key and as the left soft key.
        return (key == -5 || key == -6 || key == Canvas.KEY_NUM5);
    }

    public static boolean isLeftKey(int key) {
        return (key == -3 || key == Canvas.KEY_NUM4);
    }

    public static boolean isRightKey(int key) {
        return (key == -4 || key == Canvas.KEY_NUM6);
    }

    public static boolean isUpKey(int key) {
        return (key == -1 || key == Canvas.KEY_NUM2);
    }

    public static boolean isLeftSoftKey(int key) {
        if (key == -6) return true;
        else return false;
    }

    public static boolean isRightSoftKey(int key) {
        if (key == -7) return true;
        else return false;
    }

    /**
     * Wrap text. "#n" forces a line break; other "#x" codes are carried
     * over to the next line and do not count toward the width.
     */
    public final StringBuffer[] wrapText(String s, int maxWidth) {

        // Holds up to 30 lines. maxWidth is the width limit in pixels, and 0 disables wrapping, so only
        // "#n" breaks a line. Each code on a line adds the width of "#0" to the limit. An empty
        // string gives an empty array.
        StringBuffer lines[] = new StringBuffer[30];
        StringBuffer line = new StringBuffer();
        StringBuffer rest = new StringBuffer(s);
        // Counts down the characters of s. The loop moves j along with the characters removed from
        // the front of rest.
        short textLength = (short) s.length();
        byte codeCount = 0;
        int breakLine = 0;
        // Each "#x" code on a line raises the width limit by this amount, because codes are not
        // drawn.
        byte codeWidth = (byte) textWidth("#0");
        byte lastLine = -1;
        String carriedCode = "";
        int j = 0;
        while (j < textLength) {
            // A '#' and the character after it are consumed together. j is moved on here once
            // more, in addition to the step at the end of the loop.
            if (rest.charAt(0) == '#') {
                if (rest.charAt(1) == 'n') {
                    breakLine = 1;
                } else {
                    // The last code other than "#n" is remembered and copied to the start of every
                    // later line.
                    carriedCode = "#" + rest.charAt(1);
                    line.append(carriedCode);
                    codeCount++;
                }
                j++;
                rest.deleteCharAt(0);
                rest.deleteCharAt(0);
            } else {
                line.append(rest.charAt(0));
                // With maxWidth 100, a code width of 12 and one code on the line, the limit is 112
                // pixels.
                if (maxWidth == 0 || textWidth(line.toString()) <= maxWidth + codeWidth * codeCount) rest.deleteCharAt(0);
                else if (maxWidth != 0) {
                    // The character does not fit, so it is taken off the line. j-- cancels the
                    // loop's j++, so the same character starts the next line.
                    j--;
                    line.deleteCharAt(line.length() - 1);
                    breakLine = 1;
                } else rest.deleteCharAt(0);
            }
            // Forces the final line out at the last char, which may end a code.
            if (j == textLength - 1 && breakLine == 0) breakLine = 1;
            if (breakLine != 0) {
                breakLine = 0;
                lastLine++;
                // A new line that begins with the carried code counts that one code toward its
                // width limit.
                codeCount = (byte) ((carriedCode.length() == 0) ? 0 : 1);
                lines[lastLine] = line;
                line = new StringBuffer();
                line.append(carriedCode);
            }
            j++;
        }
        // Cuts the 30-slot buffer down to the lines actually filled.
        StringBuffer result[] = new StringBuffer[lastLine + 1];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Text width.
     * @return The width.
     */
    private static int textWidth(String string) {
        // Uses the same font that paint sets, so measured widths match the drawn text.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(string);
    }

    /**
     * Show dialog.
     * @param requestCode request code
     */
    public final boolean showDialog(String message, String imageTip, String title, String yesLabel, String noLabel, int forceAction, int requestCode) {
        // Passes title before imageTip, which is the reverse of this method's own parameter order.
        dialogShown = DialogHelper.open(GameMIDlet.getInstance(), this, message, title, imageTip, yesLabel, noLabel, forceAction);
        if (dialogShown) {
            // For request codes 0 to 5 and 8 to 11, an open dialog also gets
            // DialogHelper.select(yesLabel, 0). Any other code skips that call.
            switch (requestCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
                DialogHelper.select(yesLabel, 0);
                break;
            }
        }
        return dialogShown;
    }
}
