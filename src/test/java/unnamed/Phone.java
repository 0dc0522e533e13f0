package unnamed;

import java.util.ArrayList;
import java.util.List;

import main.GameMIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs GameMIDlet once per test JVM inside a headless MicroEmulator with memory RMS. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static MainCanvas game;
    /** The last address the game asked the platform to open. */
    static String requested;

    static synchronized MainCanvas start() {
        if (game == null) {
            Context context = new Context();
            Common common = new Common(context);
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            params.add("--appclassloader");
            params.add("system");
            params.add("--resizableDevice");
            params.add("176");
            params.add("208");
            params.add("main.GameMIDlet");
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            common.initMIDlet(true);
            game = GameMIDlet.getInstance().canvas;
        }
        return game;
    }

    /** A display with no window: the canvas paints into an off-screen image. */
    private static final class Context implements EmulatorContext {
        private final NoUiDisplayComponent component = new NoUiDisplayComponent();
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay display = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public org.microemu.DisplayComponent getDisplayComponent() { return component; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        public java.io.InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
        public boolean platformRequest(String url) { requested = url; return false; }
    }

    /** Presses and releases a key, leaving the game a few frames to read it. */
    static void press(int key) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(key);
        sleep(4 * GameConfig.frameInterval);
        access.keyReleased(key);
        sleep(2 * GameConfig.frameInterval);
    }

    /** Waits until the game is in state, failing after the timeout. */
    static void waitState(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (game.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + game.state + " where " + state + " was awaited");
            }
            sleep(20);
        }
        sleep(3 * GameConfig.frameInterval);
    }

    /** Starts the game and answers the music question with key; the first run then reaches the title. */
    static MainCanvas toTitle(int key) {
        start();
        if (game.state == 46 || game.state <= 2) {
            waitState(2, 20000);
            press(key);
        }
        waitState(3, 10000);
        for (int i = 0; i < 100 && game.startScreen.step < 19; i++) {
            sleep(GameConfig.frameInterval);
        }
        return game;
    }

    /**
     * A new game on map 14, as the title's 新游戏 starts it: the first one through the title (a
     * first run), a later one at once, the way the story's restart does.
     */
    static MainCanvas newGame() {
        start();
        if (game.playScreen == null || game.playScreen.partyPos == null) {
            toTitle(FIRE);
            select(0);
            press(FIRE);
        } else {
            game.playScreen.nextMap = 14;
            game.playScreen.nextX = 3;
            game.playScreen.nextY = 7;
            game.playScreen.nextDir = 4;
            game.setState(18);
        }
        waitState(11, 10000);
        return game;
    }

    /** Moves the title menu's cursor to item with the right key. */
    static void select(int item) {
        for (int i = 0; i < 7 && game.resources.cursorX != item; i++) {
            press(RIGHT);
        }
    }

    /** Whether the emulator still runs GameMIDlet. */
    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
    }

    /** The music player that MusicPlayer holds, once it has one. */
    static javax.microedition.media.Player music() {
        try {
            java.lang.reflect.Field field = MusicPlayer.class.getDeclaredField("player");
            field.setAccessible(true);
            for (int i = 0; i < 50 && field.get(game.sound) == null; i++) {
                sleep(100);
            }
            return (javax.microedition.media.Player) field.get(game.sound);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
