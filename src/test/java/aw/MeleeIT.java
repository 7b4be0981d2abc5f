package aw;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/** aw.Evader among several robots. */
public class MeleeIT {
    // Robots of one class get numbered names, such as "sample.Fire (2)".
    static final String[] OPPONENTS = {"sample.SittingDuck (1)", "sample.SittingDuck (2)", "sample.SittingDuck (3)",
        "sample.Fire (1)", "sample.Fire (2)", "sample.Fire (3)"};

    static BattleRunner battle;
    static List<ITurnSnapshot> melee;

    @BeforeClass
    public static void fight() throws Exception {
        battle = new BattleRunner();
        battle.run(3, "aw.Evader,sample.SittingDuck,sample.SittingDuck,sample.SittingDuck,sample.Fire,sample.Fire,sample.Fire");
        melee = new ArrayList<>(battle.turns);
    }

    @AfterClass
    public static void close() {
        battle.engine.close();
    }

    /** How many of the others are still alive in a turn. */
    static int others(ITurnSnapshot turn) {
        int alive = 0;
        for (IRobotSnapshot robot : turn.getRobots()) {
            if (robot.getState() != RobotState.DEAD) alive++;
        }
        return alive - 1;
    }

    @Test
    public void keepsMovingThroughEachRound() {
        // Each run of 20 turns in which it is alive, not disabled and not alone must cover ground.
        // Firing its last energy disables it until a hit pays some back; such runs are skipped.
        for (int end = 20; end < melee.size(); end++) {
            double path = 0;
            boolean counts = true;
            for (int i = end - 19; i <= end && counts; i++) {
                IRobotSnapshot before = melee.get(i - 1).getRobots()[0];
                IRobotSnapshot after = melee.get(i).getRobots()[0];
                counts = melee.get(i - 1).getRound() == melee.get(i).getRound() && after.getEnergy() > 0
                    && others(melee.get(i)) > 0;
                path += Math.hypot(after.getX() - before.getX(), after.getY() - before.getY());
            }
            ITurnSnapshot now = melee.get(end);
            assertTrue("still until turn " + now.getTurn() + " of round " + now.getRound(), !counts || path > 1);
        }
    }

    @Test
    public void radarKeepsScanningEveryOpponent() throws Exception {
        for (String opponent : OPPONENTS) {
            assertTrue(opponent + " never scanned", Files.exists(BattleRunner.dataFile(opponent)));
        }
        int alive = 0, turning = 0, reversals = 0;
        double lastTurn = 0;
        for (int i = 1; i < melee.size(); i++) {
            IRobotSnapshot before = melee.get(i - 1).getRobots()[0];
            IRobotSnapshot after = melee.get(i).getRobots()[0];
            if (melee.get(i - 1).getRound() != melee.get(i).getRound() || after.getState() == RobotState.DEAD) continue;
            double turn = Math.IEEEremainder(after.getRadarHeading() - before.getRadarHeading(), 2 * Math.PI);
            alive++;
            if (turn != 0) turning++;
            if (turn * lastTurn < 0) reversals++;
            if (turn != 0) lastTurn = turn;
        }
        assertTrue("radar idle in " + (alive - turning) + " of " + alive + " turns", turning > alive * 0.9);
        // It sweeps to and fro over the opponents' predicted positions rather than spinning.
        assertTrue("radar reversed " + reversals + " times in " + alive + " turns", reversals > alive / 10);
    }

    @Test
    public void picksOtherRobotsBeforeItsOwnKind() {
        Set<String> onSample = new HashSet<>(), onEachOther = new HashSet<>();
        for (int battles = 0; battles < 3; battles++) {
            battle.run(3, "aw.Evader,aw.Evader,sample.Crazy");
            for (ITurnSnapshot turn : battle.turns) {
                if (turn.getRobots()[2].getState() == RobotState.DEAD) continue;
                for (IBulletSnapshot bullet : turn.getBullets()) {
                    if (bullet.getState() != BulletState.HIT_VICTIM || bullet.getOwnerIndex() == 2) continue;
                    String id = battles + ":" + turn.getRound() + ":" + bullet.getOwnerIndex() + ":" + bullet.getBulletId();
                    (bullet.getVictimIndex() == 2 ? onSample : onEachOther).add(id);
                }
            }
        }
        // Stray bullets and rams still make some hits on each other; aiming at each other as well
        // brings them near the hits on sample.Crazy.
        assertTrue(onSample.size() + " hits on sample.Crazy, " + onEachOther.size() + " on each other",
            onSample.size() > 3 * onEachOther.size());
    }
}
