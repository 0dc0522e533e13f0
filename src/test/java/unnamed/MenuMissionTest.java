/*
 * Covers the quest pages opened two ways. From menu page 1, with storyIndex 2 and branch quests 3
 * and 5 in lists[5], page 43 shows storyTexts[2]. Right switches to page 44, which lists both
 * branch quests, and back returns to the menu. Opened in mode 1 with no branch quest, left also
 * reaches page 44, which shows its no-quest line, and back returns to the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quest pages: 43 the main quest, 44 the branch quests; left and right switch them. */
public class MenuMissionTest {

    @Test
    public void fromTheMenuTheMainQuestThenTheBranchQuestsShow() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        game.resources.storyIndex = 2;
        GraphicsUtil.addCountForKey(game.resources.lists[5], 3, 1);
        GraphicsUtil.addCountForKey(game.resources.lists[5], 5, 1);
        MenuParty.open(game, 8);
        // Right to page 1, whose first entry (cursorY 0) opens state 43; the mini map in
        // MenuMiniMapTest is the entry below it.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(43, game.state);
        assertTrue(MenuParty.texts(game).indexOf(MissionPanel.storyTexts[2][0]) >= 0);
        MenuParty.draw(game);
        Phone.press(Phone.RIGHT);
        assertEquals(44, game.state);
        String texts = MenuParty.texts(game);
        assertTrue(texts.indexOf(MissionPanel.branchTexts[3][0]) >= 0 && texts.indexOf(MissionPanel.branchTexts[5][0]) >= 0);
        // Down moves to the second listed branch quest, cursorY 1.
        Phone.press(Phone.DOWN);
        assertEquals(1, game.resources.cursorY);
        MenuParty.draw(game);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, game.state);
        assertEquals(1, game.resources.menuPage);
    }

    @Test
    public void withNoBranchQuestItSaysSoAndBackReturnsToTheMap() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        game.missionPanel.mode = 1;
        MenuParty.open(game, 43);
        // In mode 1, left from page 43 also reaches page 44, as right does from the menu.
        Phone.press(Phone.LEFT);
        assertEquals(44, game.state);
        assertTrue(MenuParty.texts(game).indexOf("\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u5206\u652f\u4efb\u52a1") >= 0);
        MenuParty.draw(game);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, game.state);
        assertNull(game.resources.screenImages);
    }
}
