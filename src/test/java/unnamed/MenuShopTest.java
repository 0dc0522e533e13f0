/*
 * Drives the shop counter's three states by pressing keys through Phone.press and painting frames
 * with MenuParty.draw, then checks the effect on resources.money and the item lists. State 39 is
 * the counter, 40 buying and 41 selling; each test starts from MenuParty.start with {0} and 5,
 * where the money asserts show a balance of 10000. The price of item 1 follows from the asserts as
 * 800: buying charges price times quantity, and selling pays a quarter. Leaving goes back to
 * whichever state opened the shop: the map (11) or the game menu (8).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The shop counter (states 39-41) as the map opens it, and the menu's own shop. */
public class MenuShopTest {

    /**
     * The counter is opened at state 39 and FIRE must reach buying (40) before any quantity is
     * chosen.
     */
    @Test
    public void buyingPaysPriceTimesQuantity() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        MenuParty.open(game, 39);
        // Paints one frame before the first key, so the counter has drawn its items when the
        // presses start.
        MenuParty.draw(game);
        Phone.press(Phone.FIRE);
        assertEquals(40, game.state);
        // The presses from here on end with three of item 1 bought, as the two asserts below
        // check.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        MenuParty.draw(game);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Three at 800 cost 2400, leaving 7600, and key 1 of lists[0] counts 3.
        assertEquals(10000 - 3 * 800, game.resources.money);
        assertEquals(3, GraphicsUtil.getCountForKey(game.resources.lists[0], 1));
    }

    /**
     * With less than one item's price, the purchase is refused as a whole: no money moves and
     * nothing is added.
     */
    @Test
    public void shortOfMoneyBuysNothing() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        // 199 is set before the counter opens, below the 800 that item 1 costs.
        game.resources.money = 199;
        MenuParty.open(game, 39);
        // Four FIRE presses take the purchase to its end, where the refusal message is shown
        // instead.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The whole refusal text is compared, so any change to its wording fails this test.
        assertEquals("\u94b1\u4e0d\u591f\u5feb\u6eda,\u8d77\u4ec0\u4e48\u54c4", MenuParty.message(game));
        assertEquals(199, game.resources.money);
        assertEquals(0, game.resources.lists[0].size());
    }

    /**
     * DOWN then FIRE at the counter opens selling (41) rather than buying.
     */
    @Test
    public void sellingPaysAQuarterAndLeavingReturnsToTheMap() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        // Four of item 1 are seeded so there is stock to sell.
        GraphicsUtil.addCountForKey(game.resources.lists[0], 1, 4);
        MenuParty.open(game, 39);
        // DOWN moves the counter's cursor from buying to selling.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(41, game.state);
        // The presses that follow sell two of the four.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        MenuParty.draw(game);
        Phone.press(Phone.FIRE);
        // Two at a quarter of 800 pay 2 × 200 = 400, giving 10400, and the count falls from 4 to
        // 2.
        assertEquals(10000 + 2 * 800 / 4, game.resources.money);
        assertEquals(2, GraphicsUtil.getCountForKey(game.resources.lists[0], 1));
        // FIRE closes the sale, and RIGHT_SOFT leaves for the map (11) with screenImages released
        // to null.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, game.state);
        assertNull(game.resources.screenImages);
    }

    /**
     * The same buy state can be reached from the game menu (8), and leaving it then restores menu
     * page 12.
     */
    @Test
    public void theMenusShopReturnsToTheMenu() {
        MainCanvas game = MenuParty.start(new int[] {0}, 5);
        // The LEFT, FIRE, DOWN, FIRE sequence below reaches state 40 from the menu.
        MenuParty.open(game, 8);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Three FIRE presses buy one of key 5, which lands in lists[2] rather than lists[0].
        assertEquals(40, game.state);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // One unit of key 5 costs 108, so money falls to 9892.
        assertEquals(1, GraphicsUtil.getCountForKey(game.resources.lists[2], 5));
        assertEquals(10000 - 108, game.resources.money);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT returns to state 8 on page 12, and the draw after it checks that the restored
        // page paints.
        assertEquals(8, game.state);
        assertEquals(12, game.resources.menuPage);
        MenuParty.draw(game);
    }
}
