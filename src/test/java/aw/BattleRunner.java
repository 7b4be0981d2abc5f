/*
 * Builds a private Robocode home for the integration tests, fills its robots folder with the robot
 * jar and the samples jar, and drives battles in it. The constructor copies both jars and empties
 * the robot's data folder before it creates the engine and registers this object as the engine's
 * listener. Each run() clears the last battle's record, checks that every named robot was found
 * and then blocks until the battle ends. During that call the listener callbacks collect every
 * turn snapshot and the final sorted results, so callers read turns and results only after run()
 * returns.
 */
package aw;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs battles of the packaged aw.Evader in the Robocode engine, in a home under target/ whose
 * robots folder holds the robot jar and the samples jar, as a user's Robocode would.
 */
class BattleRunner extends BattleAdaptor {
    static final File HOME = new File("target/robocode-test");
    static final Path DATA = HOME.toPath().resolve("robots/.data/aw/Evader.data");

    final RobocodeEngine engine;
    final List<ITurnSnapshot> turns = new ArrayList<>();
    BattleResults[] results;

    BattleRunner() throws IOException, URISyntaxException {
        Path robots = HOME.toPath().resolve("robots");
        Files.createDirectories(robots);
        Files.copy(Paths.get(System.getProperty("robot.jar")), robots.resolve("evader.jar"),
            StandardCopyOption.REPLACE_EXISTING);
        // The samples jar is located from the code source of a sample robot class, so the engine
        // loads whichever jar supplies sample.SittingDuck to the tests.
        Path samples = Paths.get(sample.SittingDuck.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(samples, robots.resolve("samples.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Each new runner starts with an empty data folder, so files left by an earlier test run
        // cannot seed what the robot loads.
        clearData();
        engine = new RobocodeEngine(HOME);
        engine.addBattleListener(this);
    }

    /** Forgets what the robot saved in earlier battles. */
    void clearData() throws IOException {
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                // Reverse order puts children before their parents, so each file is deleted before
                // the folder holding it.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // DATA itself is among the walked paths and gets deleted, so it is recreated here.
        Files.createDirectories(DATA);
    }

    /** The file the robot keeps for one opponent. */
    static Path dataFile(String opponent) {
        // For example, "sample.Fire (2)" resolves to Evader.data/robot.sample.Fire (2).
        return DATA.resolve("robot." + opponent);
    }

    void run(int rounds, String robots) {
        run(rounds, robots, 800, 600);
    }

    void run(int rounds, String robots, int width, int height) {
        // Both are reset so that turns and results describe only this battle.
        turns.clear();
        results = null;
        RobotSpecification[] specs = engine.getLocalRepository(robots);
        // Requires one spec per comma-separated name, duplicates included, so a robot that cannot
        // be found fails here, before any battle runs.
        assertEquals("robots found in " + HOME, robots.split(",").length, specs.length);
        // Passing true waits for the battle to finish, which lets the callers read turns and
        // results as soon as this returns.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(width, height), specs), true);
    }

    @Override
    public void onTurnEnded(TurnEndedEvent event) {
        turns.add(event.getTurnSnapshot());
    }

    @Override
    public void onBattleCompleted(BattleCompletedEvent event) {
        results = event.getSortedResults();
    }
}
