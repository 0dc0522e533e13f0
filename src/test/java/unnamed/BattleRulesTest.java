/*
 * Calls BattleScreen's private critMultiplier through reflection on a screen built with no game,
 * and checks 200 calls each: critRate 0 always gives 100 and critRate 100 always gives 150.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Battle rules that need no running game. */
public class BattleRulesTest {

    @Test
    public void critRateZeroNeverCritsAndAHundredAlwaysDoes() throws Exception {
        BattleScreen battle = new BattleScreen(null);
        battle.units = new Actor[] {new Actor(), new Actor()};
        // The queued entry names unit 0 as the actor whose critRate is read.
        battle.actionQueue.addElement(new int[] {0});
        Method crit = BattleScreen.class.getDeclaredMethod("critMultiplier", int.class);
        crit.setAccessible(true);
        for (int i = 0; i < 200; i++) {
            assertEquals((short) 100, crit.invoke(battle, 1));
        }
        battle.units[0].critRate = 100;
        for (int i = 0; i < 200; i++) {
            assertEquals((short) 150, crit.invoke(battle, 1));
        }
    }
}
