/*
 * Fights a single two-round duel against sample.SittingDuck once for the whole class, then checks
 * the sorted results and closes the engine afterward.
 */
package aw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** aw.Evader against sample.SittingDuck, two rounds. */
public class DuelIT {
    static BattleRunner battle;

    @BeforeClass
    public static void fight() throws Exception {
        battle = new BattleRunner();
        battle.run(2, "aw.Evader,sample.SittingDuck");
    }

    @AfterClass
    public static void close() {
        battle.engine.close();
    }

    @Test
    public void takesPartInABattle() {
        // There is one result per robot, so two robots give two entries.
        assertEquals(2, battle.results.length);
        // The names are matched by prefix, so a suffix after the class name still counts.
        assertTrue(battle.results[0].getTeamLeaderName().startsWith("aw.Evader")
            || battle.results[1].getTeamLeaderName().startsWith("aw.Evader"));
    }

    @Test
    public void hitsAndBeatsSittingDuck() {
        // The results are sorted by rank, so index 0 holds the winner.
        assertTrue(battle.results[0].getTeamLeaderName().startsWith("aw.Evader"));
        assertTrue(battle.results[0].getBulletDamage() > 0);
    }
}
