/*
 * Runs four tests in name order on one running game. A new game walks south off map 14 onto map
 * 15, and the next test walks north back. The third reaches the copy check and lets its charge be
 * refused, and the last jumps beside the bandit on map 15 and starts a scripted fight. Tests after
 * the first call Phone.start() and rely on the position where the previous test left the leader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The door south of map 14 to map 15 and back, the copy check, and the bandit's scripted battle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTransferTest {

    @Test
    public void a_theDoorSouthLeadsToMap15() {
        MainCanvas game = Phone.newGame();
        MapWalkTest.hold(Phone.DOWN, 45);
        Phone.waitState(11, 3000);
        assertEquals(15, game.playScreen.mapId);
        assertEquals(5, MapWalkTest.tile()[0]);
        assertEquals(2, MapWalkTest.tile()[1]);
        assertEquals(2, BattleStage.facing[0][0]);
        // 15 * 2 = 30 is the first of map 15's two flag slots; the walk is expected to leave it at
        // 1.
        assertEquals(1, game.playScreen.eventFlags[15 * 2]);
    }

    @Test
    public void b_theWayNorthLeadsBackToMap14() {
        MainCanvas game = Phone.start();
        MapWalkTest.hold(Phone.UP, 8);
        Phone.waitState(11, 3000);
        assertEquals(14, game.playScreen.mapId);
        assertEquals(3, MapWalkTest.tile()[0]);
        assertEquals(12, MapWalkTest.tile()[1]);
    }

    @Test
    public void c_theCopyCheckOpensTheGiftShopsMenu1AndRefuses() {
        MainCanvas game = Phone.start();
        MapWalkTest.hold(Phone.RIGHT, 45);
        MapWalkTest.hold(Phone.UP, 4);
        Phone.waitState(45, 3000);
        assertEquals(1, game.resources.menuPage);
        Phone.press(Phone.LEFT_SOFT);
        // The charge result comes back later, so this polls once a frame, up to 50 times, for
        // smsStatus 3 instead of asserting at once.
        for (int i = 0; i < 50 && game.giftShopScreen.smsStatus != 3; i++) {
            Phone.sleep(GameConfig.frameInterval);
        }
        assertEquals(3, game.giftShopScreen.smsStatus);
        // After the refusal, savedState[0] must not be 8.
        assertNotEquals(8, game.playScreen.storage.savedState[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11, 3000);
        // Waits for the map's own sub-state to return to 0, the value it holds after a
        // conversation ends, before reading the leader's tile.
        for (int i = 0; i < 50 && game.playScreen.state != 0; i++) {
            Phone.sleep(GameConfig.frameInterval);
        }
        assertEquals(9, MapWalkTest.tile()[0]);
        assertEquals(10, MapWalkTest.tile()[1]);
    }

    @Test
    public void d_theBanditsScriptedBattleReachesTheBattleScreen() throws Exception {
        final MainCanvas game = Phone.start();
        game.playScreen.nextMap = 15;
        game.playScreen.nextX = 5;
        game.playScreen.nextY = 4;
        game.playScreen.nextDir = 2;
        game.setState(19);
        Phone.waitState(11, 3000);
        Phone.press(Phone.FIRE);
        // The script can show several lines before the fight, so fire is pressed up to ten times
        // until state falls within 21 to 38.
        assertTrue(MapWalkTest.fireUntil(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(game.state >= 21 && game.state <= 38);
            }
        }, 10));
        // battleMode is 1 here but 0 for the random encounter in MapBattleTest, which tells the
        // scripted fight apart.
        assertEquals(1, game.playScreen.battleMode);
        assertEquals(1, game.playScreen.allyCount);
        assertEquals(1, game.playScreen.enemyCount);
        assertEquals(0, ((int[]) game.resources.actors.elementAt(0))[0]);
        assertEquals(8, ((int[]) game.resources.actors.elementAt(1))[0]);
        assertEquals(2, ((int[]) game.resources.actors.elementAt(1))[3]);
        Phone.waitState(21, 20000);
    }
}
