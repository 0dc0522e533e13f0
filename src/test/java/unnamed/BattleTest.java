/*
 * Starts fights the way the map screen does and plays them by key presses, asserting on units,
 * states and stock. fight() is shared with BattleMoreTest. It drives BattleStage's setup and
 * returns once state 21 is open. Other tests call private BattleScreen steps directly through
 * act(), which queues one actor and clears the queue afterwards. The tests run in name order and
 * each starts a new fight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fights set up as the map screen sets them up, played with the keys. Each test starts a new fight. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Starts a random encounter with enemies ({type, level}) the way the map does, for the party
     * MenuParty gave. Returns once the command menu (21) is open.
     */
    static BattleScreen fight(MainCanvas game, int[][] enemies) {
        // prepareBattle runs before the enemy rows are added. Each enemy becomes a row {type, 1,
        // 2, level, 4} in resources.actors, and enemyCount is their number cast to a byte.
        BattleStage map = game.playScreen;
        map.prepareBattle();
        for (int i = 0; i < enemies.length; i++) {
            game.resources.actors.addElement(new int[] {enemies[i][0], 1, 2, enemies[i][1], 4});
        }
        map.enemyCount = (byte) enemies.length;
        map.battleMode = 0;
        // Emptying both queues stops a fight abandoned by an earlier test from replaying its
        // leftover actions into this one.
        if (game.battleScreen != null) {
            // what the battle's own exits clear, for a test that left a fight midway
            game.battleScreen.actionQueue.removeAllElements();
            game.battleScreen.effectQueue.removeAllElements();
        }
        BattleStage.startBattle();
        // The wait has a limit of 20000. The screen returned is whatever game.battleScreen holds
        // at that point.
        Phone.waitState(21, 20000);
        return game.battleScreen;
    }

    /** Picks the first command of the open tab on the first target. */
    private static void pick() {
        // The three presses open the first tab, take its first command and confirm the first
        // target.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_fightLoadsAndOpensTheCommandMenu() {
        BattleScreen battle = fight(MenuParty.start(new int[] {0}, 1), new int[][] {{4, 1}, {5, 1}});
        // Heroes come before enemies, so one hero and two enemies give three units, with the
        // type-5 enemy at index 2.
        assertEquals(3, battle.units.length);
        assertEquals(5, battle.units[2].unitType);
        assertEquals(0, battle.currentUnit);
        assertTrue(battle.units[0].curHp > 0 && battle.units[0].curHp == battle.units[0].maxHp);
    }

    @Test
    public void b_attackPlaysARoundAndReturnsToTheMenu() {
        BattleScreen battle = fight(MenuParty.start(new int[] {0}, 1), new int[][] {{4, 1}, {5, 1}});
        pick();
        Phone.waitState(21, 20000);
        assertTrue(battle.units[1].curHp < battle.units[1].maxHp);
        assertEquals(0, battle.currentUnit);
    }

    @Test
    public void c_typeOneLeadersRoundHealLeadsToTheNextRound() {
        MainCanvas game = MenuParty.start(new int[] {1}, 1);
        // Slot 28 + 25 holds 30. The asserts show it reaching hero 1's roundHeal after state 37
        // and before the menu returns.
        game.resources.skillValues[28 + 25] = 30;
        BattleScreen battle = fight(game, new int[][] {{4, 1}});
        pick();
        Phone.waitState(37, 20000);
        Phone.waitState(21, 5000);
        assertEquals(30, battle.units[0].roundHeal);
    }

    @Test
    public void d_itemFourAddsSeventyRageCappedAtAHundred() {
        MainCanvas game = MenuParty.start(new int[] {0, 1}, 1);
        // Two of item 4, one for each hero.
        GraphicsUtil.addCountForKey(game.resources.lists[0], 4, 2);
        BattleScreen battle = fight(game, new int[][] {{4, 1}});
        battle.units[0].rage = 20;
        battle.units[1].rage = 50;
        for (int hero = 0; hero < 2; hero++) {
            // Three RIGHTs reach entry 3, which is item 4 in the tab's order 0, 1, 3, 4, 6. Hero 1
            // presses DOWN to target itself rather than hero 0.
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            for (int i = 0; i < 3; i++) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            if (hero == 1) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
        }
        // Hero 1's item acts last, so this waits until its rage moves off 50.
        for (int i = 0; i < 500 && battle.units[1].rage == 50; i++) {
            Phone.sleep(20);
        }
        // 20 + 70 = 90. 50 + 70 = 120, which is capped to 100.
        assertEquals(90, battle.units[0].rage);
        assertEquals(100, battle.units[1].rage);
        assertEquals(0, GraphicsUtil.getCountForKey(game.resources.lists[0], 4));
    }

    @Test
    public void e_victoryLeadsToTheExperienceScreen() {
        BattleScreen battle = fight(MenuParty.start(new int[] {0}, 1), new int[][] {{4, 1}});
        // One hit point lets the first attack end the fight.
        battle.units[1].curHp = 1;
        pick();
        Phone.waitState(26, 20000);
        assertTrue(battle.units[0].exp > 0);
    }

    @Test
    public void f_fleeingARandomEncounterReturnsToTheMap() throws Exception {
        MainCanvas game = MenuParty.start(new int[] {0}, 1);
        BattleScreen battle = fight(game, new int[][] {{4, 1}});
        // The game's shared Random is swapped out and put back in finally, so other tests keep
        // normal rolls even if a wait fails.
        Field random = GraphicsUtil.class.getDeclaredField("random");
        random.setAccessible(true);
        Object dice = random.get(null);
        // every roll comes out lowest, so the flee roll of 1 succeeds
        random.set(null, new Random() {
            public int nextInt() {
                return 0;
            }
        });
        try {
            // LEFT then two FIREs choose fleeing.
            Phone.press(Phone.LEFT);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.waitState(38, 5000);
            Phone.waitState(24, 10000);
        } finally {
            random.set(null, dice);
        }
        Phone.waitState(11, 10000);
        assertNull(battle.units);
        // Only the single hero remains among the map's actors.
        assertEquals(1, game.playScreen.actors.length);
    }

    @Test
    public void g_aTypeZeroLeaderRaisesTheAlliesAttackOnce() {
        MainCanvas game = MenuParty.start(new int[] {0}, 1);
        game.resources.skillValues[24] = 10; // hero 0's team attack rate
        int attack = game.playScreen.actors[0].physAttack;
        BattleScreen battle = fight(game, new int[][] {{4, 1}});
        // The rate is applied once with integer division: attack 57 gives 57 + 570 / 100 = 62.
        assertEquals(attack + attack * 10 / 100, battle.units[0].physAttack);
    }

    @Test
    public void h_poisonThatDownsTheLastEnemyAtTheRoundsEndWinsTheFight() {
        BattleScreen battle = fight(MenuParty.start(new int[] {0}, 1), new int[][] {{4, 1}});
        // The attack cannot kill a 30000-hit-point enemy. The 30000 poison damage at the round's
        // end does.
        battle.units[1].curHp = battle.units[1].maxHp = 30000;
        battle.units[1].poisonTurns = 3;
        battle.units[1].poisonDamage = 30000;
        pick();
        Phone.waitState(38, 20000);
        Phone.waitState(26, 20000);
    }

    /** Runs the private BattleScreen step name for the actor queued alone. */
    private static void act(BattleScreen battle, int actor, String name, Class[] types, Object[] args) throws Exception {
        // The step runs with the given argument types on a queue holding only this actor. The
        // queue is emptied even if the step throws.
        Method step = BattleScreen.class.getDeclaredMethod(name, types);
        step.setAccessible(true);
        battle.actionQueue.addElement(new int[] {actor});
        battle.queueIndex = 0; // the enemy turn sets it so, in the command menu it is left from before
        try {
            step.invoke(battle, args);
        } finally {
            battle.actionQueue.removeAllElements();
        }
    }

    @Test
    public void i_anEnemysAreaPoisonIsKeptOffByResistance() throws Exception {
        BattleScreen battle = fight(MenuParty.start(new int[] {0, 1}, 1), new int[][] {{4, 1}});
        battle.units[0].resistRate = 100;
        battle.units[1].resistRate = 0;
        // Unit 2 plays type 15 for this one step and is set back to 4 afterwards.
        battle.units[2].unitType = 15;
        try {
            act(battle, 2, "rollStatusEffects", new Class[0], new Object[0]);
        } finally {
            battle.units[2].unitType = 4;
        }
        assertEquals(0, battle.units[0].poisonTurns);
        // Full resistance leaves hero 0 clean. Hero 1, with none, takes two poison turns.
        assertEquals(2, battle.units[1].poisonTurns);
    }

    @Test
    public void j_anAreaSkillMeetsEachEnemysOwnDefense() throws Exception {
        MainCanvas game = MenuParty.start(new int[] {0}, 1);
        BattleScreen battle = fight(game, new int[][] {{4, 1}, {4, 1}});
        Actor hero = battle.units[0];
        // These fields set hero 0 up to use skill slot 1, whose power is in skillValues[0], aimed
        // at enemy 1.
        hero.command = 3;
        hero.skillKind = 1;
        hero.skillIndex = 1;
        hero.target = 1;
        game.resources.skillValues[0] = 100; // skill 0's power
        battle.units[1].physDefense = 0;
        battle.units[2].physDefense = 10000;
        for (int i = 1; i <= 2; i++) {
            battle.units[i].curHp = battle.units[i].maxHp = 30000;
        }
        act(battle, 0, "applyAttack", new Class[] {int.class}, new Object[] {Integer.valueOf(1)});
        // At least 100 lands on the undefended enemy, but at most 15 on the one with 10000
        // defense. Each target's own defense is used, not the first target's.
        assertTrue(30000 - battle.units[1].curHp >= 100);
        assertTrue(30000 - battle.units[2].curHp <= 15);
    }
}
