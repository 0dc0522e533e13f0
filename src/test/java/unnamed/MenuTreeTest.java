/*
 * Exercises the skill tree on menu page 10 and item use from page 11 by key presses, asserting the
 * messages shown and the StageResources fields that change. Each tree test opens the tree through
 * the tree helper and dismisses messages with close, which retries FIRE because the tree takes the
 * key only a few frames after the message appears. Test values such as skillPoints, heroLevels and
 * skillLevels are written straight into StageResources, so each check isolates one gate: hero
 * level, treasure level, or prerequisite nodes. Every refusal leaves points and levels unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The game menu's treasures page with its skill tree (page 10), and the items page's uses (page 11). */
public class MenuTreeTest {

    /** Opens the tree of the first member from the treasures page. */
    private static MainCanvas tree(int level) {
        // Starts at the given level, then two RIGHT presses from the menu's first page land on
        // page 2, where the first member's treasure must be listed.
        MainCanvas game = MenuParty.start(new int[] {0}, level);
        MenuParty.open(game, 8);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, game.resources.menuPage);
        MenuParty.draw(game);
        // Checks for the treasure's name text on page 2 before FIRE, so a different member or page
        // fails here rather than later.
        assertTrue(MenuParty.texts(game).indexOf("\u7eaf \u7f8a \u5251  ") >= 0);
        // FIRE on the treasure opens its tree as page 10; the draw lays it out before any test
        // key.
        Phone.press(Phone.FIRE);
        assertEquals(10, game.resources.menuPage);
        MenuParty.draw(game);
        return game;
    }

    /** Presses the action key until the message has gone (the tree takes it only after a few frames). */
    private static void close(MainCanvas game) {
        // The bound of 20 presses turns a message that never clears into a failed assert instead
        // of a hung test.
        for (int i = 0; i < 20 && MenuParty.message(game) != null; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(null, MenuParty.message(game));
    }

    /**
     * The cursor starts on node 0, which a level-5 hero may raise, so only the missing point
     * refuses it.
     */
    @Test
    public void aPointIsSpentOnlyWhenOneIsLeft() {
        MainCanvas game = tree(5);
        StageResources s = game.resources;
        // With 0 points the refusal message appears and nothing is spent.
        Phone.press(Phone.FIRE);
        assertEquals("\u6280\u80fd\u70b9\u6570\u4e0d\u8db3,\u8bf7\u5347\u7ea7\u4eba\u7269\u7b49\u7ea7", MenuParty.message(game));
        close(game);
        // One point is written directly, so the next FIRE asks for confirmation instead of
        // refusing.
        s.skillPoints[0] = 1;
        Phone.press(Phone.FIRE);
        assertTrue(MenuParty.texts(game).indexOf("\u786e\u5b9a\u52a0\u6b64\u6280\u80fd\u5417?") >= 0);
        // Confirming raises node 0 to level 2 and takes the one point.
        Phone.press(Phone.FIRE);
        assertEquals(2, s.skillLevels[0]);
        assertEquals(0, s.skillPoints[0]);
        // The node's next required level is 3 plus its GameConfig.requiredLevelSteps entry, so the
        // step table decides how far apart the levels are.
        assertEquals(3 + GameConfig.requiredLevelSteps[0], s.skillRequiredLevels[0]);
        MenuParty.draw(game);
        // RIGHT_SOFT closes the tree and returns to treasures page 2, which must still paint.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, s.menuPage);
        MenuParty.draw(game);
    }

    /**
     * At hero level 2 with 5 points, each node shows a different refusal, and none spends a point.
     */
    @Test
    public void aNodeNeedsTheHerosLevelTheTreasuresLevelAndItsPrerequisite() {
        MainCanvas game = tree(2);
        StageResources s = game.resources;
        // Points are set high so that no refusal here comes from lacking points.
        s.skillPoints[0] = 5;
        Phone.press(Phone.FIRE);
        // Node 0 refuses on the hero's level first.
        assertEquals("\u4eba\u7269\u7ea7\u522b\u4e0d\u8db3,\u8bf7\u7ec3\u7ea7", MenuParty.message(game));
        close(game);
        // DOWN moves the tree cursor from node 0 to node 1 (cursorX 1).
        Phone.press(Phone.DOWN);
        assertEquals(1, s.cursorX);
        Phone.press(Phone.FIRE);
        // Node 1 is refused on the treasure's level, and the message carries the required level
        // inside the angle marks.
        assertEquals("\u6cd5\u5b9d\u7b49\u7ea7\u63d0\u5347\u5230 <62> \u7ea7,\u624d\u80fd\u5f00\u542f\u6b64\u9879", MenuParty.message(game));
        close(game);
        // After heroLevels[8] is set to 3, the next node's refusal is about its prerequisite
        // rather than the treasure level.
        s.heroLevels[8] = 3;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(4, s.cursorX);
        // DOWN then RIGHT lands on node 4, whose message names skill 0 of GameConfig.skillNames
        // and the level that skill needs.
        Phone.press(Phone.FIRE);
        assertEquals("<4" + GameConfig.skillNames[0][0] + ">\u9700\u8981<45>\u7ea7,\u624d\u80fd\u5f00\u542f\u6b64\u9879", MenuParty.message(game));
        assertEquals(5, s.skillPoints[0]);
        assertEquals(0, s.skillLevels[4]);
    }

    /**
     * Node 5 lists two prerequisites, and the message names both even when one of them already has
     * levels.
     */
    @Test
    public void aNodeWithTwoPrerequisitesNeedsBoth() {
        MainCanvas game = tree(20);
        StageResources s = game.resources;
        s.skillPoints[0] = 1;
        // Hero level 20, one point, heroLevels[8] at 4 and skill 3 at level 3 rule out every other
        // refusal.
        s.heroLevels[8] = 4;
        s.skillLevels[3] = 3;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Three DOWN presses reach node 5.
        assertEquals(5, s.cursorX);
        Phone.press(Phone.FIRE);
        // Only the start of the message is compared: skill 3's requirement, then skill 4's, joined
        // in one text.
        String both = "<4" + GameConfig.skillNames[0][3] + ">\u9700\u8981<43>\u7ea7,<4" + GameConfig.skillNames[0][4] + ">\u9700\u8981<41";
        assertTrue(String.valueOf(MenuParty.message(game)).startsWith(both));
        // Dismissing the refusal leaves node 5 at level 0 and the point unspent.
        Phone.press(Phone.FIRE);
        assertEquals(0, s.skillLevels[5]);
        assertEquals(1, s.skillPoints[0]);
    }

    /**
     * Seeds one each of items 5 and 0; both are refused with different messages and both counts
     * stay at 1.
     */
    @Test
    public void itemsThatCannotBeUsedAreRefused() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        Vector items = game.resources.lists[0];
        // addCountForKey adds to the count kept under the key in the Vector, so one unit of each
        // item exists before the menu opens.
        GraphicsUtil.addCountForKey(items, 5, 1);
        GraphicsUtil.addCountForKey(items, 0, 1);
        MenuParty.open(game, 8);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Two LEFT presses from the menu's first page then two FIRE presses open the item in state
        // 42, where it is only viewable.
        assertEquals(42, game.state);
        assertEquals("\u53ea\u80fd\u770b\u4e0d\u80fd\u7528", MenuParty.message(game));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // FIRE, LEFT, FIRE reach the items page 11 for the other item, whose use is refused with
        // its own message.
        assertEquals(11, game.resources.menuPage);
        Phone.press(Phone.FIRE);
        // The refusal keeps both items, so no count is consumed on a failed use.
        assertEquals("\u5403\u4e0d\u4e86\u4e86,\u522b\u5582\u4e86!", MenuParty.message(game));
        assertEquals(1, GraphicsUtil.getCountForKey(items, 0));
        assertEquals(1, GraphicsUtil.getCountForKey(items, 5));
    }

    /**
     * Uses two kinds of pill: item 7 raises a permanent stat, and item 11 gives skill points;
     * using one after its count reaches zero shows a message and stays in state 42.
     */
    @Test
    public void pillsRaiseAStatOrGiveASkillPointAndTheLastOneSaysSo() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        StageResources s = game.resources;
        GraphicsUtil.addCountForKey(s.lists[0], 7, 2);
        GraphicsUtil.addCountForKey(s.lists[0], 11, 1);
        // GameConfig.permanentBonuses is static and kept across tests in this JVM, so the baseline
        // is read here and the assert checks the rise of 2 rather than a fixed value.
        int attack = GameConfig.permanentBonuses[0][0];
        MenuParty.open(game, 8);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(11, s.menuPage);
        Phone.press(Phone.FIRE);
        // One item 7 adds 2 to bonus [0][0] and leaves a count of 1.
        assertEquals(attack + 2, GameConfig.permanentBonuses[0][0]);
        assertEquals(1, GraphicsUtil.getCountForKey(s.lists[0], 7));
        Phone.press(Phone.FIRE);
        // RIGHT_SOFT goes from page 11 back to the item view in state 42, not out of the menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(42, game.state);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Item 11 gives a point to both skillPoints[0] and skillPoints[4].
        assertEquals(1, s.skillPoints[0]);
        assertEquals(1, s.skillPoints[4]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The second item 11 use finds none left, shows the used-up message and stays in state 42.
        assertEquals("\u6b64\u9053\u5177\u5df2\u7ecf\u5403\u5149\u4e86", MenuParty.message(game));
        assertEquals(42, game.state);
    }
}
