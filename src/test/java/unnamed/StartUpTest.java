package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Splash, loading, the music question and the title menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {

    @Test
    public void a_fireAtTheMusicQuestionTurnsMusicOnAndReachesTheTitle() {
        MainCanvas game = Phone.start();
        Phone.waitState(2, 20000);
        assertNotNull(game.strings.frameImage);
        assertNotNull(StageResources.iconImages[2]);
        Phone.press(Phone.FIRE);
        assertTrue(GameConfig.feeFlag);
        Phone.waitState(3, 10000);
        assertTrue(game.menuScreen.isNewGame);
        assertEquals(0, game.strings.pivotX);
    }

    @Test
    public void b_leftAndRightMoveThroughTheSevenItems() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertEquals(6, game.strings.pivotX);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.strings.pivotX);
        for (int i = 0; i < 7; i++) {
            Phone.press(Canvas.KEY_NUM6);
        }
        assertEquals(0, game.strings.pivotX);
    }

    @Test
    public void c_helpOpensItsPagesAndBackReturnsToItsItem() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        Phone.select(2);
        Phone.press(Phone.FIRE);
        assertNotNull(StartScreen.pageLines);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.menuScreen.pageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(StartScreen.pageLines);
        assertEquals(2, game.strings.pivotX);
    }

    @Test
    public void d_aboutOpensAndBackReturnsToItsItem() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        Phone.select(3);
        Phone.press(Phone.FIRE);
        assertNotNull(StartScreen.pageLines);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(StartScreen.pageLines);
        assertEquals(3, game.strings.pivotX);
    }

    @Test
    public void e_soundTogglesTheMusicAndStartsTrackZero() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        Phone.select(4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(GameConfig.feeFlag);
        assertEquals(0, game.sound.currentTrack);
        assertEquals(Player.STARTED, Phone.music().getState());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertFalse(GameConfig.feeFlag);
        assertEquals(4, game.strings.pivotX);
        Phone.press(Phone.FIRE);
        assertEquals(Player.CLOSED, Phone.music().getState());
    }

    @Test
    public void f_hidingTheCanvasPausesAndKeyZeroResumes() {
        MainCanvas game = Phone.toTitle(Phone.FIRE);
        game.hideNotify();
        assertTrue(game.paused);
        Phone.press(Phone.RIGHT);
        assertEquals(4, game.strings.pivotX);
        Phone.press(Canvas.KEY_NUM0);
        assertFalse(game.paused);
        assertTrue(game.pauseTimer > 0);
    }

    @Test
    public void pageKeysStepByDirectionNotByParity() {
        assertEquals(2, StartScreen.clampCycle(0, 0, 2, Canvas.KEY_NUM4));
        assertEquals(2, StartScreen.clampCycle(0, 0, 2, -3));
        assertEquals(1, StartScreen.clampCycle(0, 0, 2, Canvas.KEY_NUM6));
        assertEquals(0, StartScreen.clampCycle(2, 0, 2, -4));
        assertEquals(0, StartScreen.clampCycle(0, 0, 0, Canvas.KEY_NUM4));
    }
}
