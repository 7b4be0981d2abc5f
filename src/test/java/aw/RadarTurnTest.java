package aw;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** getRadarTurn() keeps a full sweep out of the wall the robot stands next to. */
public class RadarTurnTest {
    @Test
    public void keepsBothSweepEndsOffTheBottomWall() {
        Evader evader = new Evader() {
            public double getX() { return 400; }
            public double getY() { return 20; }
            public double getRadarHeading() { return 0; }
            public int getOthers() { return 1; }
        };
        evader.max.x = 800;
        evader.max.y = 600;
        // No robot is predicted, so both ends start at a full turn; each stops 10 degrees past east or west.
        assertEquals(-100, evader.getRadarTurn(0), 1e-9);
    }
}
