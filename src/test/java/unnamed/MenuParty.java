package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A new game on the map, with the party a test needs: the start of a fight or an in-game screen. */
final class MenuParty {
    private MenuParty() {
    }

    /**
     * Starts a new game with the music off and gives it the heroes (all fighting, at level) in
     * place of hero 0 alone; returns once the map has built their actors.
     */
    static MainCanvas start(int[] heroes, int level) {
        MainCanvas game = Phone.newGame();
        StageResources s = game.resources;
        GameConfig.musicOn = false;
        game.overlay.caption = null;
        // Built ahead, as a screen opened before has them, so a test can set how a screen opens first.
        if (game.missionPanel == null) {
            game.miniMap = new MiniMap(game);
            game.missionPanel = new MissionPanel(game);
        }
        Vector party = s.lists[6];
        party.removeAllElements();
        for (int i = 0; i < heroes.length; i++) {
            party.addElement(new int[] {heroes[i], 0});
            s.heroLevels[heroes[i]] = (byte) level;
        }
        // The map rebuilds a party it has no actors for from lists[6].
        game.playScreen.actors = null;
        for (int i = 0; i < 100 && (game.playScreen.actors == null || game.playScreen.actors.length != heroes.length); i++) {
            Phone.sleep(20);
        }
        return game;
    }

    /** Opens state as the map does and waits until its screen has loaded. */
    static void open(MainCanvas game, int state) {
        game.setState(state);
        for (int i = 0; i < 50 && !(game.ready && game.state == state); i++) {
            Phone.sleep(20);
        }
        Phone.sleep(3 * GameConfig.frameInterval);
    }

    /** Draws the current screen and any message off-screen, letting any exception through (the canvas swallows them). */
    static void draw(MainCanvas game) {
        Image image = Image.createImage(176, 208);
        game.currentScreen.render(image.getGraphics());
        game.overlay.render(image.getGraphics());
    }

    /** Waits until a message that closes itself has gone. */
    static void waitNoMessage(MainCanvas game) {
        for (int i = 0; i < 100 && message(game) != null; i++) {
            Phone.sleep(50);
        }
    }

    /** The overlay's caption, or null when no message shows. */
    static String message(MainCanvas game) {
        return game.overlay == null ? null : game.overlay.caption;
    }

    /** The strings the current screen draws (the canvas draws into a window that tests can't read). */
    static String texts(MainCanvas game) {
        Texts texts = new Texts();
        game.currentScreen.render(texts);
        return texts.drawn.toString();
    }

    /** A Graphics that keeps the strings drawn on it and draws nothing else. */
    private static final class Texts extends Graphics {
        final StringBuffer drawn = new StringBuffer();
        private Font font = Font.getDefaultFont();

        public void drawString(String text, int x, int y, int anchor) { drawn.append(text).append('|'); }
        public void setFont(Font f) { font = f; }
        public Font getFont() { return font; }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getClipWidth() { return 176; }
        public int getClipHeight() { return 208; }
        public void clipRect(int x, int y, int w, int h) { }
        public void setClip(int x, int y, int w, int h) { }
        public void setColor(int rgb) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
        public void drawImage(Image img, int x, int y, int anchor) { }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }
    }
}
