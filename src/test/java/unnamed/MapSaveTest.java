/*
 * Makes a save through the healer and checks that continuing restores it. Before walking to the
 * healer on map 14, it sets distinctive money, item counts, a party entry and a status value, then
 * talks until the save caption shows. Afterwards it spoils those values, moves away, goes to the
 * title through state 5 and continues from item 1. The asserts then tell a true restore apart from
 * values left over in memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The healer's save, then 继续游戏 from the title puts back map, place, party, items and money. */
public class MapSaveTest {

    @Test
    public void continueRestoresWhatTheHealerSaved() throws Exception {
        final MainCanvas game = Phone.newGame();
        GraphicsUtil.addCountForKey(game.resources.lists[0], 3, 4);
        game.resources.money = 777;
        game.resources.lists[6].addElement(new int[] {1, 0});
        // The status value 7 is expected back at -1 once the healer's script has run.
        game.resources.heroStatus[4] = 7;
        MapWalkTest.hold(Phone.LEFT, 20);
        assertEquals(2, MapWalkTest.tile()[0]);
        Phone.press(Phone.FIRE);
        Phone.waitState(12, 3000);
        assertTrue(MapWalkTest.fireUntil(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(game.state == 11 && game.overlay.caption != null && game.overlay.caption.startsWith("游戏保存"));
            }
        }, 10));
        assertEquals(-1, game.resources.heroStatus[4]);
        // Record 2 returning a first element other than -1 shows the save reached the record
        // store.
        assertNotEquals(-1, new RecordStorage().accessBaxianRecord(2, null, 1)[0]);
        assertFalse(game.startScreen.isNewGame);
        Phone.press(Phone.FIRE);

        // Changing money, items and party after the save means the later asserts can only pass if
        // the saved values are read back.
        game.resources.money = 0;
        game.resources.lists[0].removeAllElements();
        game.resources.lists[6].removeElementAt(1);
        MapWalkTest.hold(Phone.RIGHT, 8);
        game.setState(5);
        Phone.waitState(3, 5000);
        Phone.select(1);
        Phone.press(Phone.FIRE);
        Phone.waitState(11, 5000);
        assertEquals(14, game.playScreen.mapId);
        assertEquals(2, MapWalkTest.tile()[0]);
        assertEquals(7, MapWalkTest.tile()[1]);
        assertEquals(3, BattleStage.facing[0][0]);
        assertEquals(777, game.resources.money);
        assertEquals(4, GraphicsUtil.getCountForKey(game.resources.lists[0], 3));
        assertEquals(2, game.playScreen.actors.length);
        assertEquals(1, ((int[]) game.resources.lists[6].elementAt(1))[0]);
    }
}
