/*
 * Walks through start-up as a player meets it: splash logos, loading, the music question (state 2)
 * and the title menu (state 3), whose seven items include help, about and sound. Phone keeps one
 * MIDlet for the whole JVM, so the tests share its state. NAME_ASCENDING order makes the first
 * test the first run, which answers the music question, and lets later tests rely on where earlier
 * ones left the cursor. The last three tests call single pieces directly: the splash's fallback
 * background, GraphicsUtil's mirrored drawing and StartScreen.clampCycle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Splash, loading, the music question and the title menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {

    /**
     * Pauses during the logos, then checks that the game still reaches the music question, has
     * loaded the frame image and icon 2, and turns music on when FIRE answers.
     */
    @Test
    public void a_fireAtTheMusicQuestionTurnsMusicOnAndReachesTheTitle() {
        MainCanvas game = Phone.start();
        game.hideNotify(); // a call comes in during the logos
        assertTrue(game.paused);
        Phone.sleep(2500);
        Phone.press(Canvas.KEY_NUM0); // the music comes back 30 frames on, after the logos
        Phone.sleep(40 * GameConfig.frameInterval);
        // Waits up to 20 s for state 2, since the logos and loading come first.
        Phone.waitState(2, 20000);
        assertNotNull(game.resources.frameImage);
        assertNotNull(StageResources.iconImages[2]);
        Phone.press(Phone.FIRE);
        assertTrue(GameConfig.musicOn);
        Phone.waitState(3, 10000);
        // On a first run the title offers a new game, with the cursor on item 0.
        assertTrue(game.startScreen.isNewGame);
        assertEquals(0, game.resources.cursorX);
    }

    /**
     * The title has seven items: LEFT from 0 wraps to 6, and seven KEY_NUM6 presses make a full
     * loop back to 0, so NUM6 steps like RIGHT.
     */
    @Test
    public void b_leftAndRightMoveThroughTheSevenItems() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertEquals(6, game.resources.cursorX);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.resources.cursorX);
        for (int i = 0; i < 7; i++) {
            Phone.press(Canvas.KEY_NUM6);
        }
        assertEquals(0, game.resources.cursorX);
    }

    /**
     * Help is item 2: FIRE fills the shared StartScreen.pageLines, and RIGHT_SOFT clears it and
     * leaves the cursor on 2.
     */
    @Test
    public void c_helpOpensItsPagesAndBackReturnsToItsItem() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        Phone.select(2);
        Phone.press(Phone.FIRE);
        assertNotNull(StartScreen.pageLines);
        assertEquals("ab#1", game.wrapText("ab#1", 144)[0].toString()); // a text that ends on a code
        // RIGHT is pressed on the help page, and pageIndex is expected to stay 0.
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.startScreen.pageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(StartScreen.pageLines);
        assertEquals(2, game.resources.cursorX);
    }

    /**
     * The about page (item 3) shares the help mechanics: pageLines is set on open, null on back,
     * and the cursor is kept.
     */
    @Test
    public void d_aboutOpensAndBackReturnsToItsItem() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        Phone.select(3);
        Phone.press(Phone.FIRE);
        assertNotNull(StartScreen.pageLines);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(StartScreen.pageLines);
        assertEquals(3, game.resources.cursorX);
    }

    /**
     * Item 4 toggles music; turning it on starts track 0, and turning it off closes the player
     * that Phone.music reads through reflection.
     */
    @Test
    public void e_soundTogglesTheMusicAndStartsTrackZero() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        Phone.select(4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(GameConfig.musicOn);
        assertEquals(0, game.sound.currentTrack);
        assertEquals(Player.STARTED, Phone.music().getState());
        // FIRE then LEFT switches music off and returns with the cursor still on 4.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertFalse(GameConfig.musicOn);
        assertEquals(4, game.resources.cursorX);
        Phone.press(Phone.FIRE);
        assertEquals(Player.CLOSED, Phone.music().getState());
    }

    /**
     * Relies on test e having left the cursor on 4: while paused, RIGHT must not move it, and
     * KEY_NUM0 both unpauses and sets a delay before music resumes.
     */
    @Test
    public void f_hidingTheCanvasPausesAndKeyZeroResumes() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        game.hideNotify();
        assertTrue(game.paused);
        Phone.press(Phone.RIGHT);
        assertEquals(4, game.resources.cursorX);
        Phone.press(Canvas.KEY_NUM0);
        assertFalse(game.paused);
        assertTrue(game.musicResumeDelay > 0);
    }

    /**
     * A splash with three frames and three background colours; frame 2 has no logo image, so
     * rendering it must fill with its colour, 0x123456.
     */
    @Test
    public void g_aMissingLogoLeavesItsBackgroundAndTheSplashGoesOn() throws Exception {
        MainCanvas game = Phone.start();
        SplashScreen splash = new SplashScreen(game, 3, new int[] {0xFF9000, 0, 0x123456});
        splash.update(); // there is no /logo/2.png
        // frameIndex is a private byte, set through reflection to jump straight to frame 2.
        Field frame = SplashScreen.class.getDeclaredField("frameIndex");
        frame.setAccessible(true);
        frame.setByte(splash, (byte) 2);
        Image screen = Image.createImage(176, 208);
        splash.render(screen.getGraphics());
        int[] pixel = new int[1];
        // Samples the centre pixel (88, 104) of the 176×208 screen; masking with 0xffffff drops
        // the alpha byte.
        screen.getRGB(pixel, 0, 1, 88, 104, 1, 1);
        assertEquals(0x123456, pixel[0] & 0xffffff);
    }

    /**
     * A 4×2 image with one red pixel at (0, 0) is drawn with anchor 20 (TOP | LEFT); finding red
     * at pixels[3], which is (3, 0), shows the draw mirrored it horizontally.
     */
    @Test
    public void h_theTitlesRightArrowIsTheLeftOneMirrored() {
        Phone.start();
        Image arrow = Image.createImage(4, 2);
        Graphics g = arrow.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 1, 1);
        Image screen = Image.createImage(4, 2);
        GraphicsUtil.drawImageAligned(screen.getGraphics(), Image.createImage(arrow), 0, 0, 20);
        int[] pixels = new int[8];
        screen.getRGB(pixels, 0, 4, 0, 0, 4, 2);
        assertEquals(0xff0000, pixels[3] & 0xffffff);
    }

    /**
     * KEY_NUM4 (52) and KEY_NUM6 (54) are both even, and LEFT (-3) and RIGHT (-4) differ in
     * parity, so only a step chosen by direction gives these results: left from 0 wraps to 2,
     * right from 2 wraps to 0, and a range of 0..0 stays at 0.
     */
    @Test
    public void pageKeysStepByDirectionNotByParity() {
        assertEquals(2, StartScreen.clampCycle(0, 0, 2, Canvas.KEY_NUM4));
        assertEquals(2, StartScreen.clampCycle(0, 0, 2, -3));
        assertEquals(1, StartScreen.clampCycle(0, 0, 2, Canvas.KEY_NUM6));
        assertEquals(0, StartScreen.clampCycle(2, 0, 2, -4));
        assertEquals(0, StartScreen.clampCycle(0, 0, 0, Canvas.KEY_NUM4));
    }
}
