/*
 * Plays whole battles by simulated key presses to check skills, items, the in-battle shop and what
 * follows a defeat. Each test starts a party with MenuParty.start and a fight with
 * BattleTest.fight, then writes Actor and resource fields directly to force its case before
 * pressing keys. The tests run in name order, so z_ comes last. Fields that outlive a test, such
 * as playScreen.baseDamage and storage.savedState, are put back in finally blocks so later fights
 * start unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Skills, items, the battle shop and defeat, played with the keys in fights set up as BattleTest's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleMoreTest {

    private static int held(MainCanvas game, int item) {
        // Counts come from resources.lists[0], the party's item stock keyed by item id, so tests
        // can watch an item leave on use and come back on cancel.
        return GraphicsUtil.getCountForKey(game.resources.lists[0], item);
    }

    /** Opens the item tab's entry at (ids 0, 1, 3, 4, 6 in order) and picks it. */
    private static void item(int entry) {
        // RIGHT then FIRE moves the command cursor from its first tab to the item tab and opens
        // it. After that, each further RIGHT steps one entry along the list. Choosing the target
        // is left to the caller.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    /** A lone hero 0 attacks an enemy too strong to die and too strong to survive: the defeat message (27). */
    private static BattleScreen lose(MainCanvas game) {
        BattleScreen battle = BattleTest.fight(game, new int[][] {{4, 1}});
        // One hit point and no dodge mean the enemy's first blow always ends the hero.
        battle.units[0].curHp = 1;
        battle.units[0].dodgeRate = 0;
        // At 30000 hit points the hero's attack cannot kill the enemy first, so the round always
        // reaches the enemy's turn.
        battle.units[1].curHp = battle.units[1].maxHp = 30000;
        battle.units[1].physAttack = 10000;
        // These three presses open the first tab, take its first command and confirm the first
        // target, as BattleTest.pick does.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(27, 20000);
        return battle;
    }

    @Test
    public void a_aSkillCostsItsRageUnaffordableOnesAreSkippedAndSilenceRefuses() {
        MainCanvas game = MenuParty.start(new int[] {1}, 1);
        // This party is hero 1, whose skill levels sit at slots 15 to 29. Test b relies on the
        // same slots when it clears 15 to 29.
        game.resources.skillLevels[15 + 0] = 1; // skill 0: 10 rage, one enemy
        game.resources.skillLevels[15 + 2] = 1; // skill 2: 22 rage
        BattleScreen battle = BattleTest.fight(game, new int[][] {{4, 1}, {5, 1}});
        // Fifteen rage pays for skill 0 (10) but not for skill 2 (22).
        battle.units[0].rage = 15;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        // The cursor goes to 1 and then back to 0 instead of landing on the 22-rage skill.
        assertEquals(1, game.resources.cursorY);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.resources.cursorY);
        Phone.press(Phone.RIGHT);
        // Silence is set only after the cursor has settled, so the refusal comes when the skill is
        // chosen, not when it is browsed.
        battle.units[0].silenced = 1;
        Phone.press(Phone.FIRE);
        assertEquals("\u7237\u6c89\u9ed8\u4e86\u4eba\u5bb6\u4e0d\u8ba9\u6211\u7528\u4e86", MenuParty.message(game));
        // FIRE closes the message. Clearing silence afterwards lets the same choice go through at
        // the next FIRE.
        Phone.press(Phone.FIRE);
        battle.units[0].silenced = 0;
        Phone.press(Phone.FIRE);
        assertEquals(32, game.state);
        // The target list starts on unit 1, the first enemy. DOWN moves it to unit 2, the second
        // enemy.
        assertEquals(1, battle.targetUnit);
        Phone.press(Phone.DOWN);
        assertEquals(2, battle.targetUnit);
        Phone.press(Phone.FIRE);
        assertEquals(2, battle.units[0].target);
        // Rage 15 minus the skill's 10 leaves 5.
        assertEquals(5, battle.units[0].rage);
    }

    @Test
    public void b_theReviveSkillTakesOnlyAFallenHero() {
        MainCanvas game = MenuParty.start(new int[] {1, 0}, 1);
        // Clearing slots 15 to 29 leaves the revive as the only skill the tab can offer.
        Arrays.fill(game.resources.skillLevels, 15, 30, (byte) 0);
        game.resources.skillLevels[15 + 12] = 1; // skill 12: revive, 50 rage
        BattleScreen battle = BattleTest.fight(game, new int[][] {{4, 1}});
        battle.units[0].rage = 60;
        battle.units[1].curHp = 0;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(33, game.state);
        // The default target is a living hero, so the revive is refused there.
        Phone.press(Phone.FIRE);
        assertEquals("\u4e0d\u80fd\u7ed9\u6b64\u4eba\u7528\u8fd9\u4e2a\u6cd5\u672f", MenuParty.message(game));
        Phone.press(Phone.FIRE);
        // DOWN moves to the downed hero 1. Rage 60 minus 50 leaves 10.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(10, battle.units[0].rage);
        // The revive lands after an animation, so this polls every 20 ms for up to 500 tries and
        // stops as soon as the hit points rise.
        for (int i = 0; i < 500 && battle.units[1].curHp == 0; i++) {
            Phone.sleep(20);
        }
        assertEquals(battle.units[1].maxHp, battle.units[1].curHp);
    }

    @Test
    public void c_itemsComeFromStockAndItemSixOnlyRevives() {
        MainCanvas game = MenuParty.start(new int[] {0, 1, 2}, 1);
        // Item ids in the order the item tab lists them once one of each is held.
        int[] ids = {0, 1, 3, 4, 6};
        for (int i = 0; i < ids.length; i++) {
            GraphicsUtil.addCountForKey(game.resources.lists[0], ids[i], 1);
        }
        BattleScreen battle = BattleTest.fight(game, new int[][] {{4, 1}});
        battle.units[2].curHp = 0;
        // For entries 0 to 3, the chosen item is taken from stock as soon as the target is
        // confirmed. The turn then passes to hero 1. Stepping back returns hero 0's turn and puts
        // the item back, so every pass starts from a stock of one.
        for (int entry = 0; entry < 4; entry++) {
            item(entry);
            Phone.press(Phone.FIRE);
            assertEquals(0, held(game, ids[entry]));
            assertEquals(1, battle.currentUnit);
            Phone.press(Phone.RIGHT_SOFT); // hero 1 steps back: hero 0's turn and item return
            assertEquals(1, held(game, ids[entry]));
        }
        // Item 0 is now really spent, so when hero 1 opens it at the next item(0), the used-up
        // message appears.
        item(0);
        Phone.press(Phone.FIRE);
        item(0);
        assertEquals("\u6b64\u9053\u5177\u5df2\u7528\u5b8c", MenuParty.message(game));
        Phone.press(Phone.FIRE);
        // LEFT from entry 0 wraps to the list's end, item 6, as the later check on id 6 confirms.
        // Its default target is alive, so item 6 is refused there.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("\u4e0d\u80fd\u7ed9\u6b64\u4eba\u7528\u8fd9\u4e2a\u9053\u5177", MenuParty.message(game));
        Phone.press(Phone.FIRE);
        // Two DOWNs reach hero 2, the only fallen unit, and the revive item is taken.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, held(game, 6));
        for (int i = 0; i < 500 && battle.units[2].curHp == 0; i++) {
            Phone.sleep(20);
        }
        assertEquals(battle.units[2].maxHp, battle.units[2].curHp);
    }

    @Test
    public void d_theShopSellsForMoneyWithoutTakingTheTurn() {
        MainCanvas game = MenuParty.start(new int[] {0}, 1);
        BattleScreen battle = BattleTest.fight(game, new int[][] {{4, 1}});
        game.resources.money = 1000;
        // Two LEFTs from the first tab reach the shop. The FIREs that follow buy item 0.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The purchase costs 400 of the 1000 and leaves two of item 0. State 21 and currentUnit 0
        // show hero 0 still has the turn.
        assertEquals(600, game.resources.money);
        assertEquals(2, held(game, 0));
        assertEquals(21, game.state);
        assertEquals(0, battle.currentUnit);
        // The next FIRE must wait for the purchase animation to end. This polls every 50 ms for up
        // to 100 tries.
        for (int i = 0; i < 100 && !GraphicsUtil.animationEnded; i++) {
            Phone.sleep(50);
        }
        Phone.press(Phone.FIRE);
        assertNull(MenuParty.message(game));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // With 600 left, buying item 1 is refused. Money and stock stay as they were.
        assertEquals("\u94b1\u4e0d\u591f\u5feb\u6eda,\u8d77\u4ec0\u4e48\u54c4", MenuParty.message(game));
        assertEquals(600, game.resources.money);
        assertEquals(0, held(game, 1));
    }

    @Test
    public void e_aScriptedLossGoesOnToTheMap() {
        MainCanvas game = MenuParty.start(new int[] {0, 1}, 1);
        ((int[]) game.resources.lists[6].elementAt(1))[1] = 1; // hero 1 stands by
        // Kept so that after the loss, heroStatus[8] can be shown to be unchanged by the enemy.
        short crit = game.resources.heroStatus[8];
        // baseDamage is put back to 0 even if the wait fails, so no later test inherits it.
        game.playScreen.baseDamage = 1;
        try {
            lose(game);
            Phone.waitState(11, 20000);
        } finally {
            game.playScreen.baseDamage = 0;
        }
        assertEquals(-1, game.resources.heroStatus[4]);
        assertEquals(crit, game.resources.heroStatus[8]); // the enemy (unitType 4) is no ally
        // Both heroes are back among the map's actors after the loss.
        assertEquals(2, game.playScreen.actors.length);
    }

    @Test
    public void f_aVerifiedCopyIsOfferedTheReviveWhichBillingRefuses() throws Exception {
        MainCanvas game = MenuParty.start(new int[] {0}, 1);
        // The first saved-state byte is set to 8 only for the loss and restored in finally, even
        // if the wait for state 45 times out.
        byte verified = game.playScreen.storage.savedState[0];
        game.playScreen.storage.savedState[0] = 8;
        try {
            lose(game);
            Phone.waitState(45, 20000);
        } finally {
            game.playScreen.storage.savedState[0] = verified;
        }
        assertEquals(2, game.resources.menuPage);
        assertTrue(MenuParty.texts(game).indexOf("\u6b7b\u4ea1\u590d\u6d3b") >= 0);
        // The menu is drawn before each LEFT_SOFT so the key acts on a laid-out page. This repeats
        // up to 60 times until smsStatus leaves -1, then waits up to 40 × 50 ms for status 3.
        for (int i = 0; i < 60 && game.giftShopScreen.smsStatus == -1; i++) {
            MenuParty.draw(game);
            Phone.press(Phone.LEFT_SOFT);
        }
        for (int i = 0; i < 40 && game.giftShopScreen.smsStatus != 3; i++) {
            Phone.sleep(50);
        }
        assertTrue(MenuParty.texts(game).indexOf("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff01") >= 0);
        // The refused revive leaves hero 0 at zero hit points.
        assertEquals(0, game.battleScreen.units[0].curHp);
        // Two RIGHT_SOFT presses leave the offer and return to the defeat message, state 27.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(27, 5000);
        // FIRE only acts once the defeat dialog reaches dialogState 1. This polls every 20 ms for
        // up to 100 tries.
        for (int i = 0; i < 100 && BattleScreen.dialogState != 1; i++) {
            Phone.sleep(20);
        }
        Phone.press(Phone.FIRE); // 继续游戏
        Phone.waitState(11, 20000);
        // A fresh fight after the loss must load, and drawing it must not fail.
        BattleTest.fight(game, new int[][] {{4, 1}});
        MenuParty.draw(game); // the next fight has its background again
    }

    @Test
    public void z_aLossOffersContinueOrTheTitleMenu() {
        MainCanvas game = MenuParty.start(new int[] {0}, 1);
        BattleScreen battle = lose(game);
        // The choice list waits for dialogState 1. This polls every 20 ms for up to 200 tries. The
        // selection starts on the first choice (0).
        for (int i = 0; i < 200 && BattleScreen.dialogState != 1; i++) {
            Phone.sleep(20);
        }
        assertEquals(0, game.resources.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.resources.selectedIndex);
        Phone.press(Phone.FIRE); // 退回菜单: state 5 sets up the title menu (3)
        Phone.waitState(3, 5000);
        // Leaving the battle for the title menu drops the units array.
        assertNull(battle.units);
    }
}
