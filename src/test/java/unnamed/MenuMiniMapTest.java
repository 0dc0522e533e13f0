/*
 * Checks both ways into the mini map. From menu page 1 it starts at room 14, and back returns to
 * the menu with page and cursor kept. In mode 1 with targetRoom 15 it loads its own images, and
 * back returns to the map, setting them to null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mini map (state 10) of area 杏花村, rooms 14 吕家村 and 15 后山: mode 0 from the game menu, mode 1 from the map. */
public class MenuMiniMapTest {

    @Test
    public void fromTheMenuItOpensAtTheMapsRoomAndBackReturnsToTheMenu() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        MenuParty.open(game, 8);
        // Right to page 1 and down to its second entry, cursorY 1, open state 10.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(10, game.state);
        assertTrue(MenuParty.texts(game).startsWith("\u674f\u82b1\u6751 - \u5415\u5bb6\u6751|"));
        Phone.press(Phone.DOWN);
        assertTrue(MenuParty.texts(game).startsWith("\u674f\u82b1\u6751 - \u540e\u5c71|"));
        // A second down stays on room 15, so the cursor stops at the area's last room instead of
        // wrapping.
        Phone.press(Phone.DOWN);
        assertTrue(MenuParty.texts(game).startsWith("\u674f\u82b1\u6751 - \u540e\u5c71|"));
        MenuParty.draw(game);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, game.state);
        assertEquals(1, game.resources.menuPage);
        assertEquals(1, game.resources.cursorY);
    }

    @Test
    public void fromTheMapItLoadsItsOwnSheetAndBackReturnsToTheMap() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        game.miniMap.mode = 1;
        game.miniMap.targetRoom = 15;
        MenuParty.open(game, 10);
        // Opened in mode 1, the mini map fills screenImages itself, and leaving sets it back to
        // null.
        assertNotNull(game.resources.screenImages[0]);
        assertTrue(MenuParty.texts(game).startsWith("\u674f\u82b1\u6751 - \u540e\u5c71|"));
        Phone.press(Phone.UP);
        assertTrue(MenuParty.texts(game).startsWith("\u674f\u82b1\u6751 - \u5415\u5bb6\u6751|"));
        MenuParty.draw(game);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, game.state);
        assertNull(game.resources.screenImages);
    }
}
