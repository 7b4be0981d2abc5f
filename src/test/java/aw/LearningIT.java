package aw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What aw.Evader learns about each opponent and keeps in its data files. */
public class LearningIT {
    // Oponent's defaults in load() order: gain0..gainC, los0..losC, accuracy, crash.
    static final double[] DEFAULTS = {-16, -17, -11, -15, -16, -10, 60, 30, 20, 25, 70, 50, 0.8, 12};
    static final int GAIN = 0, LOS = 6, CRASH = 13;

    static BattleRunner battle;

    @BeforeClass
    public static void start() throws Exception {
        battle = new BattleRunner();
    }

    @AfterClass
    public static void close() {
        battle.engine.close();
    }

    @Before
    public void forget() throws Exception {
        battle.clearData();
    }

    /** The defaults after reset() at the end of a given number of rounds, with nothing learned. */
    static double[] decayed(int rounds) {
        double[] v = DEFAULTS.clone();
        for (int r = 0; r < rounds; r++) {
            for (int i = 0; i < 6; i++) {
                v[GAIN + i] = Math.max(v[GAIN + i] * 0.8, -80) - 1;
                v[LOS + i] = Math.min(v[LOS + i] * 0.8, 400) + 1;
            }
            v[CRASH] = Math.min(v[CRASH] * 0.9, 50);
        }
        return v;
    }

    /** The 14 numbers saved for an opponent, after checking the name on the first line. */
    static double[] saved(String opponent) throws Exception {
        List<String> lines = Files.readAllLines(BattleRunner.dataFile(opponent));
        assertEquals(15, lines.size());
        assertEquals(opponent, lines.get(0));
        return lines.stream().skip(1).mapToDouble(Double::parseDouble).toArray();
    }

    static List<Path> files(String glob) throws Exception {
        List<Path> found = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(BattleRunner.DATA, glob)) {
            files.forEach(found::add);
        }
        assertTrue("no file " + glob, !found.isEmpty());
        return found;
    }

    static void write(String opponent, String firstLine, double[] values) throws Exception {
        List<String> lines = new ArrayList<>(Collections.singletonList(firstLine));
        Arrays.stream(values).forEach(v -> lines.add(Double.toString(v)));
        Files.write(BattleRunner.dataFile(opponent), lines);
    }

    @Test
    public void learnsFromHits() throws Exception {
        double[] start = decayed(1);
        // Each shot costs the gains its power and each hit pays back 1.5 times it. Most shots at a
        // robot that never moves hit, so its gains end near where reset() alone puts them; without
        // the pay-back they fall 50 or more below.
        battle.run(1, "aw.Evader,sample.SittingDuck");
        double[] duck = saved("sample.SittingDuck");
        double learned = 0;
        for (int i = 0; i < 6; i++) {
            learned += duck[GAIN + i] - start[GAIN + i];
        }
        assertTrue("gains moved by " + learned, learned > -25);

        // Being hit raises the danger that the shooter stands for.
        battle.clearData();
        String shooters = String.join(",", Collections.nCopies(4, "sample.Fire"));
        battle.run(1, "aw.Evader," + shooters, 400, 400);
        double los = 0;
        for (Path file : files("robot.sample.Fire*")) {
            los = Math.max(los, Double.parseDouble(Files.readAllLines(file).get(1 + LOS)));
        }
        assertTrue("los0 " + los, los > start[LOS]);
    }

    @Test
    public void countsBeingRammed() throws Exception {
        // One RamFire seldom catches it, so eight chase it on the smallest field. Each ram it did
        // not cause counts one up on top of what reset() leaves.
        String opponents = String.join(",", Collections.nCopies(8, "sample.RamFire"));
        battle.run(3, "aw.Evader," + opponents, 400, 400);
        double crash = 0;
        for (Path file : files("robot.sample.RamFire*")) {
            crash = Math.max(crash, Double.parseDouble(Files.readAllLines(file).get(1 + CRASH)));
        }
        assertTrue("crash " + crash, crash > decayed(3)[CRASH]);
    }

    @Test
    public void remembersEachOpponent() throws Exception {
        battle.run(1, "aw.Evader,sample.SittingDuck");
        double[] values = saved("sample.SittingDuck");
        assertEquals(decayed(1)[CRASH], values[CRASH], 1e-9);

        // The next battle starts from what the file holds: a sitting robot never rams, so only
        // reset() changes crash.
        values[CRASH] = 40;
        write("sample.SittingDuck", "sample.SittingDuck", values);
        battle.run(1, "aw.Evader,sample.SittingDuck");
        assertEquals(36, saved("sample.SittingDuck")[CRASH], 1e-9);
    }

    @Test
    public void keepsDefaultsForAFileOfAnotherName() throws Exception {
        double[] values = DEFAULTS.clone();
        values[CRASH] = 40;
        write("sample.SittingDuck", "sample.Walls", values);
        battle.run(1, "aw.Evader,sample.SittingDuck");
        assertEquals(decayed(1)[CRASH], saved("sample.SittingDuck")[CRASH], 1e-9);
    }
}
