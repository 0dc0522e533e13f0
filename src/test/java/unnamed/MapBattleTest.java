/*
 * Sends the party to map 15 through state 19 with a preset destination, then shortens the
 * encounter timer so a few frames of walking start a random fight. It checks the fight's set-up:
 * one ally at index 0 of actors, followed by one to three enemies of type 4 or 5, each with 1 to 3
 * in slot 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A random encounter on map 15, with the map's own monsters. */
public class MapBattleTest {

    @Test
    public void aRandomEncounterReachesTheBattleScreen() {
        MainCanvas game = Phone.newGame();
        game.playScreen.nextMap = 15;
        game.playScreen.nextX = 5;
        game.playScreen.nextY = 2;
        game.playScreen.nextDir = 2;
        game.setState(19);
        Phone.waitState(11, 3000);
        assertEquals(5000, game.playScreen.encounterTimer);
        // With the timer at 1, three frames of walking left use it up, so the fight starts without
        // waiting out the full 5000.
        game.playScreen.encounterTimer = 1;
        MapWalkTest.hold(Phone.LEFT, 3);
        assertEquals(29, game.state);
        assertEquals(0, game.playScreen.battleMode);
        assertEquals(1, game.playScreen.allyCount);
        int enemies = game.playScreen.enemyCount;
        assertTrue(enemies >= 1 && enemies <= 3);
        assertEquals(1 + enemies, game.resources.actors.size());
        for (int i = 1; i <= enemies; i++) {
            int[] e = (int[]) game.resources.actors.elementAt(i);
            assertTrue(e[0] == 4 || e[0] == 5);
            assertTrue(e[3] >= 1 && e[3] <= 3);
        }
        Phone.waitState(21, 20000);
    }
}
