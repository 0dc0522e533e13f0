/*
 * Opens the gift shop as if from the map, with returnState 11 and savedState[1] set to 0, then
 * checks two paths. A charge that is refused must leave money and savedState[1] unchanged, and the
 * screens must unwind back to the map. A gift must be refused while savedState[1] is 0 and granted
 * once it is raised to 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gift shop (state 45) as the map opens it; billing is the stand-in that refuses every charge. */
public class MenuGiftShopTest {

    private static MainCanvas openFromTheMap() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        game.playScreen.storage.savedState[1] = 0;
        game.resources.returnState = 11;
        // saveState runs after savedState[1] and returnState are set, so whatever it records
        // starts from those values.
        game.giftShopScreen.saveState();
        game.resources.menuPage = 0;
        MenuParty.open(game, 45);
        return game;
    }

    @Test
    public void aRefusedChargeShowsTheFailureAndGrantsNothing() {
        MainCanvas game = openFromTheMap();
        assertTrue(MenuParty.texts(game).indexOf("\u8d22\u795e\u964d\u4e34") >= 0);
        // Down then left soft reach page 5; the second left soft sends the charge, whose result is
        // polled for up to 2 s (40 × 50 ms) until smsStatus is 3.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, game.resources.menuPage);
        MenuParty.draw(game);
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 40 && game.giftShopScreen.smsStatus != 3; i++) {
            Phone.sleep(50);
        }
        assertTrue(MenuParty.texts(game).indexOf("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff01") >= 0);
        // Money stays at the new game's 10000 and savedState[1] at 0, so the refusal granted
        // nothing.
        assertEquals(10000, game.resources.money);
        assertEquals(0, game.playScreen.storage.savedState[1]);
        // Three right soft presses unwind in turn: smsStatus back to -1, then page 0, then the map
        // in state 11 with the shop's images set to null.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, game.giftShopScreen.smsStatus);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.resources.menuPage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, game.state);
        assertNull(game.resources.screenImages);
    }

    @Test
    public void aGiftIsGivenOnlyOnceEnoughWasSpent() {
        MainCanvas game = openFromTheMap();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, game.resources.menuPage);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("\u8fd8\u4e0d\u591f\u9886\u53d6\u804a\u8868\u5bf8\u5fc3", MenuParty.message(game));
        assertEquals(0, game.resources.lists[0].size());
        MenuParty.waitNoMessage(game);
        // Raising savedState[1] to 4 lets the same key add five of item 8 and one of item 11 to
        // lists[0].
        game.playScreen.storage.savedState[1] = 4;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, GraphicsUtil.getCountForKey(game.resources.lists[0], 8));
        assertEquals(1, GraphicsUtil.getCountForKey(game.resources.lists[0], 11));
    }
}
