/*
 * Builds a fresh game with a chosen party through MenuParty for each test, opens the game menu
 * (state 8) and drives it with key presses. Each test reads menuPage, the cursor values, the
 * overlay message and the strings the screen draws. Pages 0 to 4 are the top tabs, while deeper
 * views take higher numbers: 5 for member details, 6 and 7 for equipment, 11 for choosing an
 * item's target and 13 for help. MenuParty.draw runs on each view reached, so rendering it must
 * not throw either.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The game menu (state 8) as the map opens it: overview, member details, equipment, items, system. */
public class MenuGameMenuTest {

    @Test
    public void overviewShowsThePartyAndLeftRightCycleTheFivePages() {
        MainCanvas game = MenuParty.start(new int[] {0, 1, 2}, 5);
        MenuParty.open(game, 8);
        assertEquals(0, game.resources.menuPage);
        // The drawn strings begin with the five tab titles, each followed by the '|' that
        // MenuParty.texts appends.
        assertTrue(MenuParty.texts(game).startsWith("\u4eba\u7269|\u4efb\u52a1|\u6cd5\u5b9d|\u7269\u54c1|\u7cfb\u7edf|"));
        for (int page = 1; page <= 5; page++) {
            Phone.press(Phone.RIGHT);
            // Right wraps after the last tab: five presses give 1, 2, 3, 4 and then 0, as page %
            // 5.
            assertEquals(page % 5, game.resources.menuPage);
            MenuParty.draw(game);
        }
        Phone.press(Phone.LEFT);
        assertEquals(4, game.resources.menuPage);
    }

    @Test
    public void detailsShowTheChosenMembersStats() {
        MainCanvas game = MenuParty.start(new int[] {0, 1}, 5);
        game.resources.heroStatus[8] = 5; // hero 0's crit bonus
        MenuParty.open(game, 8);
        Phone.press(Phone.FIRE);
        // critRate after the first opening is the baseline the reopened details must match.
        int crit = game.playScreen.actors[0].critRate;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE); // opened again, the stats are recomputed, not added to
        assertEquals(crit, game.playScreen.actors[0].critRate);
        assertEquals(5, game.resources.menuPage);
        assertTrue(MenuParty.texts(game).indexOf("\u7269\u7406\u653b\u51fb") >= 0);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.resources.cursorX);
        MenuParty.draw(game);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.resources.menuPage);
    }

    @Test
    public void equippingNeedsTheItemsLevel() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        // Items 5 and 7 go into lists[2] for a level-5 hero; item 5 ends up equipped, and the
        // other choice is refused with the level message.
        GraphicsUtil.addCountForKey(game.resources.lists[2], 5, 1);
        GraphicsUtil.addCountForKey(game.resources.lists[2], 7, 1);
        MenuParty.open(game, 8);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(7, game.resources.menuPage);
        MenuParty.draw(game);
        // The entry two rows down is refused and equipment slot 1 stays 0; fire then closes the
        // refusal so the next keys reach the list again, and one row up is item 5, which is
        // equipped and taken out of lists[2].
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("\u7ea7\u522b\u4e0d\u591f!\u65e0\u6cd5\u88c5\u5907", MenuParty.message(game));
        assertEquals(0, game.resources.heroEquipment[1]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(5, game.resources.heroEquipment[1]);
        assertEquals(0, GraphicsUtil.getCountForKey(game.resources.lists[2], 5));
        assertEquals(6, game.resources.menuPage);
        MenuParty.draw(game);
    }

    @Test
    public void anItemHealsTheChosenMember() {
        MainCanvas game = MenuParty.start(new int[] {0, 1}, 5);
        // Hero 1 is 300 HP short and is expected back at maxHp, so one of item 0 heals at least
        // 300.
        GraphicsUtil.addCountForKey(game.resources.lists[0], 0, 2);
        Actor hero = game.playScreen.actors[1];
        hero.curHp = hero.maxHp - 300;
        MenuParty.open(game, 8);
        // Two lefts from page 0 wrap to 4 and then 3, the page the menu returns to at the end.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // Fire opens state 42; fire again moves to page 11 to choose who takes the item, and down
        // picks the second member, hero 1.
        assertEquals(42, game.state);
        MenuParty.draw(game);
        Phone.press(Phone.FIRE);
        assertEquals(11, game.resources.menuPage);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(MenuParty.message(game).startsWith("\u60a8\u5403\u6389\u4e86\u4e00\u4e2a"));
        // Polls up to 3 s (60 × 50 ms) for itemCooldown to reach 0 before checking the HP and the
        // item count.
        for (int i = 0; i < 60 && game.gameMenuScreen.itemCooldown != 0; i++) {
            Phone.sleep(50);
        }
        assertEquals(hero.maxHp, hero.curHp);
        assertEquals(1, GraphicsUtil.getCountForKey(game.resources.lists[0], 0));
        Phone.press(Phone.FIRE);
        // Of the two right soft presses, the first stays in state 42 and the second returns to the
        // menu on page 3.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(42, game.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, game.state);
        assertEquals(3, game.resources.menuPage);
    }

    @Test
    public void systemSavesShowsHelpTogglesMusicAndGoesBackToTheTitle() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        MenuParty.open(game, 8);
        // Left from page 0 wraps to page 4; down and fire there run the save.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("\u6e38\u620f\u4fdd\u5b58\u5b8c\u6bd5!", MenuParty.message(game));
        // Waits for the save message to close itself before the next key.
        MenuParty.waitNoMessage(game);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The next entry opens help as page 13, with StartScreen.pageLines filled for it; right
        // soft returns to page 4.
        assertEquals(13, game.resources.menuPage);
        assertNotNull(StartScreen.pageLines);
        MenuParty.draw(game);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, game.resources.menuPage);
        Phone.press(Phone.DOWN);
        // MenuParty.start turned music off, so the first fire on this entry turns it on and the
        // second turns it off again.
        Phone.press(Phone.FIRE);
        assertTrue(GameConfig.musicOn);
        Phone.press(Phone.FIRE);
        assertTrue(!GameConfig.musicOn);
        Phone.press(Phone.DOWN);
        // The last entry asks for confirmation; fire accepts, the game returns to state 3, and the
        // map's actors are set to null.
        Phone.press(Phone.FIRE);
        assertEquals("\u662f\u5426\u8981\u8fd4\u56de\u4e3b\u83dc\u5355?", MenuParty.message(game));
        Phone.press(Phone.FIRE);
        Phone.waitState(3, 5000);
        assertNull(game.playScreen.actors);
    }

    @Test
    public void atMostThreeFightAndOneAlwaysFights() {
        MainCanvas game = MenuParty.start(new int[] {0, 1, 2, 3}, 5);
        Vector party = game.resources.lists[6];
        ((int[]) party.elementAt(3))[1] = 1;
        MenuParty.open(game, 8);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        // Bringing member 3 back would make four fighters, so it is refused and its slot stays 1.
        Phone.press(Phone.FIRE);
        assertEquals("\u6700\u591a\u53ea\u80fd\u540c\u65f63\u4e2a\u4eba\u53c2\u6218\uff01", MenuParty.message(game));
        assertEquals(1, ((int[]) party.elementAt(3))[1]);
        MenuParty.waitNoMessage(game);
        ((int[]) party.elementAt(1))[1] = 1;
        ((int[]) party.elementAt(2))[1] = 1;
        // With members 1 to 3 set to 1 only member 0 fights, and trying to take it out too is
        // refused, leaving its slot at 0.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("\u5927\u5bb6\u90fd\u89c2\u671b\uff0c\u8c01\u53bb\u780d\u602a\u554a\uff1f", MenuParty.message(game));
        assertEquals(0, ((int[]) party.elementAt(0))[1]);
    }

    @Test
    public void leavingTheDetailsClosesARefusalThatWouldBlockTheMenu() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        MenuParty.open(game, 8);
        // With a single hero, up and fire on the details page raise a refusal; right soft must
        // clear it while leaving, or the next right would not reach page 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertNotNull(MenuParty.message(game));
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(MenuParty.message(game));
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.resources.menuPage);
    }
}
