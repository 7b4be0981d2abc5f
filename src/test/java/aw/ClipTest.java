/*
 * Checks that clip() pulls points lying 9.8 beyond the left and right walls of an 800x600 field
 * back to 15 from that wall, for both vertical headings.
 */
package aw;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** clip() pulls a predicted or probe point back inside an 800x600 field along its heading. */
public class ClipTest {
    @Test
    public void keepsAPointBeyondASideWallOnAVerticalHeadingInsideTheField() {
        Evader evader = new Evader();
        evader.max.x = 800;
        evader.max.y = 600;
        for (double heading : new double[] {0, 180}) {
            Evader.Point left = evader.new Point(-9.8, 56.2);
            evader.clip(left, heading);
            // -9.8 becomes 15, a margin of 15 from the wall, while y keeps its value of 56.2.
            assertEquals(15, left.x, 1e-9);
            assertEquals(56.2, left.y, 1e-9);

            Evader.Point right = evader.new Point(809.8, 56.2);
            evader.clip(right, heading);
            // 809.8 becomes 800 - 15 = 785.
            assertEquals(785, right.x, 1e-9);
            assertEquals(56.2, right.y, 1e-9);
        }
    }
}
