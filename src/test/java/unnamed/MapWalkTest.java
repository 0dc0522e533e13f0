/*
 * Plays one new game on map 14 as steps that must run in name order, each starting where the last
 * one left the leader. The steps cover placement, walking into an NPC and a wall, a conversation
 * that grants money and items, the menu, mini-map, quest and gift-shop keys, mounting, and a shop
 * script. The static helpers hold, tile and fireUntil are shared with the other map tests: they
 * press keys through the emulator's display access and poll the game in sleeps one frame long. The
 * last test by name checks pure camera arithmetic.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** A new game on map 14: walking, a wall and an NPC in the way, talking, and the map's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapWalkTest {

    /** Holds key for frames, releases it and waits until the leader stands on a tile. */
    static void hold(int key, int frames) {
        MainCanvas game = Phone.start();
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Pressed here and released only after the sleep, the key stays down for frames *
        // frameInterval ms, so the leader keeps walking.
        access.keyPressed(key);
        Phone.sleep(frames * GameConfig.frameInterval);
        access.keyReleased(key);
        // After release the leader may still be mid-step; moveTick reaching moveDelay marks a
        // finished step, polled for up to 50 frames.
        for (int i = 0; i < 50 && game.playScreen.moveTick < game.playScreen.moveDelay; i++) {
            Phone.sleep(GameConfig.frameInterval);
        }
        // Three more frames let the map settle, so tile() reads the final position.
        Phone.sleep(3 * GameConfig.frameInterval);
    }

    /** The leader's tile. */
    static int[] tile() {
        int[] p = Phone.start().playScreen.partyPos[0];
        // Positions are in pixels, 20 to a tile, so a pixel position of (100, 140) gives tile (5,
        // 7).
        return new int[] {p[0] / 20, p[1] / 20};
    }

    /** Presses fire until done() holds, at most tries times. */
    static boolean fireUntil(java.util.concurrent.Callable done, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            // done is checked before each press, so a condition that already holds costs no key
            // press; the check after the loop covers the final press.
            if (((Boolean) done.call()).booleanValue()) {
                return true;
            }
            Phone.press(Phone.FIRE);
            // Six frames give the game time to react to a press before the next check.
            Phone.sleep(6 * GameConfig.frameInterval);
        }
        return ((Boolean) done.call()).booleanValue();
    }

    @Test
    public void b_newGameOpensMap14AtTile3_7FacingRight() {
        MainCanvas game = Phone.newGame();
        assertEquals(14, game.playScreen.mapId);
        assertEquals(3, tile()[0]);
        assertEquals(7, tile()[1]);
        assertEquals(4, BattleStage.facing[0][0]);
        assertEquals(1, game.playScreen.actors.length);
        assertEquals(-1, game.resources.heroStatus[4]);
    }

    @Test
    public void c_walkingRightStopsAtTheElder() {
        // Forty frames would carry the leader well past tile 5 from tile 3, so stopping there
        // shows that something at tile 6 blocks the way.
        hold(Phone.RIGHT, 40);
        assertEquals(5, tile()[0]);
        assertEquals(7, tile()[1]);
    }

    @Test
    public void d_talkingRunsTheEldersScript() throws Exception {
        final MainCanvas game = Phone.start();
        // Relies on the previous test leaving the leader facing the elder: fire opens the talk and
        // puts the map in sub-state 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, game.playScreen.state);
        assertTrue(game.overlay.caption.startsWith("年轻人"));
        // The script adds 100 to the new game's 10000; fire is pressed until the money shows it,
        // up to 40 times.
        assertTrue(fireUntil(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(game.resources.money == 10100);
            }
        }, 40));
        // Together with the money, the script sets hero status 0 to 50, gives two of item 0 in
        // lists[0], moves storyIndex to 1 and adds entry 0 to lists[5].
        assertEquals(50, game.resources.heroStatus[0]);
        assertEquals(2, GraphicsUtil.getCountForKey(game.resources.lists[0], 0));
        assertEquals(1, game.resources.storyIndex);
        assertEquals(1, GraphicsUtil.getCountForKey(game.resources.lists[5], 0));
        assertTrue(fireUntil(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(game.overlay.caption == null);
            }
        }, 10));
        assertEquals(0, game.playScreen.state);
    }

    @Test
    public void e_walkingUpStopsAtTheWall() {
        // Walking up from row 7 the leader stops on row 1, so row 0 above is not walkable there.
        hold(Phone.UP, 50);
        assertEquals(5, tile()[0]);
        assertEquals(1, tile()[1]);
    }

    @Test
    public void f_theMenuMiniMapAndQuestKeysOpenTheirScreensAndComeBack() {
        MainCanvas game = Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(8, 3000);
        // The menu reads no key until it has loaded.
        for (int i = 0; i < 50 && !game.ready; i++) {
            Phone.sleep(20);
        }
        Phone.press(Phone.LEFT);
        // The right soft key leaves each of these screens back to the map, state 11.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11, 3000);
        // Key 0 opens the mini map in mode 1, aimed at the current room 14; key 1 opens state 43,
        // and key 3 opens state 44 with the mission panel in mode 1.
        Phone.press(Canvas.KEY_NUM0);
        Phone.waitState(10, 3000);
        assertEquals(1, game.miniMap.mode);
        assertEquals(14, game.miniMap.targetRoom);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11, 3000);
        Phone.press(Canvas.KEY_NUM1);
        Phone.waitState(43, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11, 3000);
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitState(44, 3000);
        assertEquals(1, game.missionPanel.mode);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11, 3000);
        // The row is still 1, so none of these screens moved the leader.
        assertEquals(1, tile()[1]);
    }

    @Test
    public void g_theOtherSoftKeyOpensTheGiftShopsFirstMenu() {
        MainCanvas game = Phone.start();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(45, 3000);
        assertEquals(0, game.resources.menuPage);
        // returnState 11 records that the shop was opened from the map, which is where the right
        // soft key takes it back.
        assertEquals(11, game.resources.returnState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11, 3000);
        assertNull(game.overlay.caption);
        assertNotNull(game.playScreen.actors);
    }

    @Test
    public void h_key7MountsTheCraneAndKey7AgainLandsOnFoot() {
        MainCanvas game = Phone.start();
        // Key 7 toggles: the first press sets mountState 2 and rideMode 1, and the second clears
        // both to 0.
        Phone.press(Canvas.KEY_NUM7);
        assertEquals(2, BattleStage.mountState);
        assertEquals(1, game.playScreen.rideMode);
        Phone.press(Canvas.KEY_NUM7);
        assertEquals(0, BattleStage.mountState);
        assertEquals(0, game.playScreen.rideMode);
    }

    @Test
    public void i_theMerchantsScriptOpensTheShop() throws Exception {
        final MainCanvas game = Phone.start();
        // Setting the next map, tile and direction and then entering state 19 places the party at
        // tile (8, 6) on map 14 facing direction 1 without any walking.
        game.playScreen.nextMap = 14;
        game.playScreen.nextX = 8;
        game.playScreen.nextY = 6;
        game.playScreen.nextDir = 1;
        game.setState(19);
        Phone.waitState(11, 3000);
        Phone.press(Phone.FIRE);
        assertTrue(game.overlay.caption.startsWith("要买"));
        assertTrue(fireUntil(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(game.state == 39);
            }
        }, 10));
        // Shop type 0 and map sub-state 0 show that the merchant's script ended once the shop
        // opened.
        assertEquals(0, game.shopScreen.shopType);
        assertEquals(0, game.playScreen.state);
    }

    @Test
    public void theCameraStopsAtTheMapEdgesAndCentresASmallMap() {
        // With the same last four arguments, tile 1 clamps to 0 and tile 6 gives 40. Tile 11 hits
        // the far limit 12 * 20 - 176 = 64, and a 6-tile map gives (6 * 20 - 176) / 2 = -28,
        // centring a map narrower than the view.
        assertEquals(0, BattleStage.centerOn(1, 12, 8, 4, 176, 20));
        assertEquals(40, BattleStage.centerOn(6, 12, 8, 4, 176, 20));
        assertEquals(64, BattleStage.centerOn(11, 12, 8, 4, 176, 20));
        assertEquals(-28, BattleStage.centerOn(3, 6, 8, 4, 176, 20));
        // approach moves a value toward a target by at most the step: 40 toward 45 with step 12
        // lands on 45, -48 toward 0 with step 36 stops at -12, and -5 toward 0 with step 12
        // reaches 0.
        assertEquals(45, BattleStage.approach(40, 45, 12, false));
        assertEquals(-12, BattleStage.approach(-48, 0, 36, false));
        assertEquals(0, BattleStage.approach(-5, 0, 12, false));
    }
}
