/*
 * A Robocode robot that steers each turn toward whichever nearby probe point has the least
 * predicted threat, tracks every opponent with a constant-acceleration predictor, and fires at one
 * chosen victim when the aim looks good enough. Each opponent has learned weights that score how
 * well our bullets pay off (gain) and how much damage we take (los) by position. These weights
 * live in a static array that outlives each round, are read from a per-name data file on first
 * contact, and are damped and written back when we die or win. The run loop moves the robot and
 * picks the victim; onScannedRobot feeds samples and turns the gun; the radar-turn and gun-turn
 * custom events re-aim the radar and fire. The victim field is shared between these paths under
 * synchronized(this), and run must set the field geometry before any helper that divides by radMax
 * or radHalf is used.
 */
package aw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.CustomEvent;
import robocode.DeathEvent;
import robocode.GunTurnCompleteCondition;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RadarTurnCompleteCondition;
import robocode.RobocodeFileOutputStream;
import robocode.ScannedRobotEvent;
import robocode.TurnCompleteCondition;
import robocode.WinEvent;

/**
 * As an AdvancedRobot, its set calls only queue actions; blocking calls such as turnRight and
 * waitFor end the tick and carry out the queued moves.
 */
public class Evader 
               extends AdvancedRobot 
{
    /**
     * Mutable point in battlefield coordinates; angles are compass bearings where 0 is +y and
     * angles grow clockwise, so x uses sin and y uses cos throughout.
     */
    class Point {
        double x;
        double y;

        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        Point() {
        }
        
        
        double distance(Point other) {
            return distance(other.x, other.y);
        }
        
        double distance(double ax, double ay) {
            double dx = this.x - ax;
            double dy = this.y - ay;
            return Math.sqrt(dx*dx + dy*dy);
        }

        /**
         * The atan2 arguments are swapped (dx first) to give a compass bearing; for example,
         * another point 10 px due east gives atan2(10, 0) = 90 degrees.
         */
        double angle(Point other) {
            // returns angle in degrees -180 .. 180
            return Math.atan2(other.x - this.x, other.y - this.y) / DEG_TO_RAD;
        }

        /**
         * Gives aproxy an independent snapshot, so clip can move the original and the shift can
         * still be measured.
         */
        Point copy() {
            Point p = new Point();
            p.x = this.x;
            p.y = this.y;
            return p;
        }

        /**
         * Places the point at the given distance along a compass angle from (x,y); for example,
         * angle 90 and distance 120 from (100,100) gives (220,100).
         */
        void setCoord(double x, double y, double angle, double distance) {
            this.x = x + Math.sin(angle * DEG_TO_RAD) * distance;
            this.y = y + Math.cos(angle * DEG_TO_RAD) * distance;
        }
       
    }

    /**
     * One opponent sample, either scanned or predicted by aproxy.
     */
    class Data {
        Point pos;    // x,y position
        double dir;   // direction (-180..180) deg
        double vel;   // speed value (always positive)
        long time;    // when sample was taken
        double accuracy;   // 0..1   accuracy of vel/dir prediction

        /**
         * Robocode reports reverse motion as negative velocity; this turns it into positive speed
         * with the heading flipped, so -5 at 30 degrees becomes 5 at -150.
         */
        void norm() {
            if (vel < 0) {
                vel = -vel;
                dir = Evader.norm(dir + 180);
            }
        }
    }

    /**
     * Static, so the array outlives each robot instance; run only builds it while it is null.
     */
    static Oponent[] oponentArr; // [] of all oponents (persistent)
    static int oponents;         // oponents count
    /**
     * Raised by getOponent for each new name starting with "aw."; getBestVictim compares it with
     * getOthers().
     */
    static int awCount;          // number of robots named 'aw.' in the game
    
    /**
     * The six gain and los terms weight position properties: 0 for nearness to us, H for nearness
     * to half the diagonal, R for distance, M for nearness to centre, W for nearness to a wall and
     * C for nearness to a corner.
     */
    class Oponent {  // oponent data (persistent)
        String name;      // robot name - serves as key in saving/loading the data file
        double life = 100;

        double gain0 = -16;
        double gainH = -17;
        double gainR = -11;
        double gainM = -15;
        double gainW = -16;
        double gainC = -10;

        double los0 = 60;
        double losH = 30;
        double losR = 20;
        double losM = 25;
        double losW = 70;
        double losC = 50;
        
        double accuracy = 0.8;
        double averX, averY;  // last moves direction
        double crash = 12;   // aggressiveness vs. my robot
        Data cur, last;       // current, last position of oponent
        
        /**
         * The data file must start with the robot name, or the defaults stay. It then holds the 14
         * values in the exact order save writes them. A parse or I/O error stops reading, keeping
         * the values read so far.
         */
        void load(String robotName) {
            this.name = robotName;
            if (name != null) {
                try {
                    File f = getDataFile("robot." + name);
                    BufferedReader in = new BufferedReader(new FileReader(f));
                    if (!name.equals(in.readLine())) return;
                    gain0 = Double.parseDouble(in.readLine());
                    gainH = Double.parseDouble(in.readLine());
                    gainR = Double.parseDouble(in.readLine());
                    gainM = Double.parseDouble(in.readLine());
                    gainW = Double.parseDouble(in.readLine());
                    gainC = Double.parseDouble(in.readLine());
                    los0 = Double.parseDouble(in.readLine());
                    losH = Double.parseDouble(in.readLine());
                    losR = Double.parseDouble(in.readLine());
                    losM = Double.parseDouble(in.readLine());
                    losW = Double.parseDouble(in.readLine());
                    losC = Double.parseDouble(in.readLine());
                    accuracy = Double.parseDouble(in.readLine());
                    crash = Double.parseDouble(in.readLine());
                    in.close();
                } catch (NumberFormatException e) {
                } catch (IOException e) {
                }
            }
        }

        /**
         * Each round, every los weight moves toward the fixed point 5 (l = 0.8l + 1) with a cap of
         * 401, and every gain weight moves toward -5 with a floor of -81. So a gain of -100
         * becomes -81, and a los of 60 becomes 49.
         */
        void reset() {
            life = 100;
            averX = averY = 0;
            last = cur = null;
            // atenuation of values at end of round (forgetting)
            crash = Math.min(crash*0.9, 50);
            los0 = Math.min(los0*0.8, 400) + 1;
            losH = Math.min(losH*0.8, 400) + 1;
            losR = Math.min(losR*0.8, 400) + 1;
            losM = Math.min(losM*0.8, 400) + 1;
            losW = Math.min(losW*0.8, 400) + 1;
            losC = Math.min(losC*0.8, 400) + 1;
            gain0 = Math.max(gain0*0.8, -80) - 1;
            gainH = Math.max(gainH*0.8, -80) - 1;
            gainR = Math.max(gainR*0.8, -80) - 1;
            gainM = Math.max(gainM*0.8, -80) - 1;
            gainW = Math.max(gainW*0.8, -80) - 1;
            gainC = Math.max(gainC*0.8, -80) - 1;
        }

        /**
         * Writes the name first and then the same 14 values in the order load reads them; unused
         * slots with a null name are skipped.
         */
        void save() {
            if (name != null) {
                try {
                    File f = getDataFile("robot." + name);
                    PrintStream out;
                    out = new PrintStream(new RobocodeFileOutputStream(f));
                    out.println(name);
                    out.println(gain0);
                    out.println(gainH);
                    out.println(gainR);
                    out.println(gainM);
                    out.println(gainW);
                    out.println(gainC);
                    out.println(los0);
                    out.println(losH);
                    out.println(losR);
                    out.println(losM);
                    out.println(losW);
                    out.println(losC);
                    out.println(accuracy);
                    out.println(crash);
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        // record gain for position property of previous analysis
        synchronized void gain(Point pos, double gain) {
            // Each term is scaled by a factor in 0..1. With a 800x600 field (radMax 1000, radHalf
            // 500), dist 200 adds 0.8 of the gain to gain0, 0.4 to gainH (distH 300) and 0.2 to
            // gainR. The M, W and C terms use the target position pos.
            double dist = Evader.this.getDistance(pos);
            double distH = Math.abs(radHalf - dist);    // half distance (max gain)
            gain0 += gain * (radMax-dist)/radMax;
            gainH += gain * (radHalf-distH)/radHalf;
            gainR += gain * dist/radMax;
            gainM += gain * (radHalf-pos.distance(max.x/2,max.y/2))/radHalf;
            gainW += gain * (radHalf-getWallDistance(pos.x,pos.y))/radHalf;
            gainC += gain * (radHalf-getCornerDistance(pos.x,pos.y))/radHalf;
        }

        // record LOS for position property of previous analysis
        synchronized void los(Point pos, double gain) {
            // The 0, H and R terms use our distance to the opponent's position. The M, W and C
            // terms instead use our own current position, so they learn how costly our spot near
            // the centre, a wall or a corner is.
            double dist = Evader.this.getDistance(pos);
            double distH = Math.abs(radHalf - dist);    // half distance (max gain)
            double x = Evader.this.getX();
            double y = Evader.this.getY();
            los0 += gain * (radMax-dist)/radMax;
            losH += gain * (radHalf-distH)/radHalf;
            losR += gain * dist/radMax;
            losM += gain * (radHalf-Evader.this.getDistance(max.x/2,max.y/2))/radHalf;
            losW += gain * (radHalf-getWallDistance(x,y))/radHalf;
            losC += gain * (radHalf-getCornerDistance(x,y))/radHalf;
        }

        // predicted gain for position property if previous analysis
        synchronized double gain(Point pos) {
            // Uses the same factors as the recording method, so on-field positions give a weighted
            // sum of the six weights; with all weights negative the result is at most 0, and
            // getThreat clamps it to 0.
            double dist = Evader.this.getDistance(pos);
            double distH = Math.abs(radHalf - dist);    // half distance (max gain)
            double x0 = gain0 * (radMax-dist)/radMax;
            double xH = gainH * (radHalf-distH)/radHalf;
            double xR = gainR * dist/radMax;
            double xM = gainM * (radHalf-pos.distance(max.x/2,max.y/2))/radHalf;
            double xW = gainW * (radHalf-getWallDistance(pos.x,pos.y))/radHalf;
            double xC = gainC * (radHalf-getCornerDistance(pos.x,pos.y))/radHalf;
            return x0+xH+xR+xM+xW+xC;
        }

        // predicted LOS value for position
        synchronized double los(Point pos) {
            // As in the recording method, the M, W and C parts depend only on where we stand now,
            // not on pos, so they are the same for every probe point scored within a tick.
            double dist = Evader.this.getDistance(pos);
            double distH = Math.abs(radHalf - dist);    // half distance (max gain)
            double x = Evader.this.getX();
            double y = Evader.this.getY();
            double x0 = los0 * (radMax-dist)/radMax;
            double xH = losH * (radHalf-distH)/radHalf;
            double xR = losR * dist/radMax;
            double xM = losM * (radHalf-Evader.this.getDistance(max.x/2,max.y/2))/radHalf;
            double xW = losW * (radHalf-getWallDistance(x,y))/radHalf;
            double xC = losC * (radHalf-getCornerDistance(x,y))/radHalf;
            return x0+xH+xR+xM+xW+xC;
        }

        // record current position of enemy robot
        synchronized void addPos(Point pos, double dir, double vel) {
            // The prediction a is taken before cur is replaced, so it comes from the two earlier
            // samples and is scored against the new scan. Accuracy is blended toward the lower
            // value; for example, 0.8 and 0.5 give (0.8 + 0.5 + 0.5) / 3 = 0.6. A second scan in
            // the same tick is dropped.
            long t = Evader.this.getTime();
            Data a = aproxy(t);  // predicted position
            if (cur != null && t <= cur.time) return;  // only first arrives
            last = cur;
            cur = new Data();
            cur.pos = pos;
            cur.time = t;
            cur.dir = dir;
            cur.vel = vel;
            cur.norm();
            double acc = compare(cur, a);
            accuracy = (accuracy + acc + Math.min(accuracy, acc))/3;
            // A running average that keeps 20/22 of the old value; a steady motion component of 8
            // settles where 2a = 8, at 4.
            averX = (averX*20 + Math.sin(cur.dir * DEG_TO_RAD)*cur.vel)/(20+2);
            averY = (averY*20 + Math.cos(cur.dir * DEG_TO_RAD)*cur.vel)/(20+2);
        }

        /**
         * A null name marks an unused slot, and a negative life is set by onBulletHit on a kill.
         * Otherwise the opponent counts as alive only if its last scan is under 12 ticks old.
         */
        synchronized boolean alive() {
            if (name == null || life < 0) return false;
            if (cur != null) {
                // scan at least each 10 turns
                return Evader.this.getTime() - cur.time < 10+2;
            }
            return life > 0;
        }

        // comapre/verify prediction vs. actual data
        double compare(Data c1, Data c2) {
            // A product of three factors of at most 1: position error over the diagonal, speed
            // difference over 16, and heading difference over 360. For example, 10 px in 1000, a
            // speed gap of 2 and a heading gap of 18 give 0.99 * 0.875 * 0.95 ≈ 0.82.
            if (c1 != null && c2 != null) {
                c1.norm();
                c2.norm();
                return ((radMax - c1.pos.distance(c2.pos)) / radMax) * // should be small
                    ((16-Math.abs(c1.vel - c2.vel))/16) *             // hould be small
                    ((360-Math.abs(Evader.norm(c1.dir - c2.dir)))/360);  // should be small                  
            }
            return 0;
        }


        // get prediction for given time
        synchronized Data aproxy(double t) {
            // Extrapolates from the last two samples with constant acceleration. With fewer than
            // two samples it returns accuracy 0 and a position at the origin, which getRadarTurn
            // skips.
            Data pr = new Data();
            pr.pos = new Point();
            pr.accuracy = accuracy;

            double dt, dx, dy;
            double aX, aY, tX, dd;
            double vel, nX, nY, scale;
            double lim;   
            if (cur != null && last != null) {
                // Always positive, since addPos rejects a sample not later than cur.
                dt = cur.time - last.time;
                   
                // velocity per tick
                vel = cur.pos.distance(last.pos) / dt;
                // An apparent speed above 8 per tick cuts accuracy by 8/speed. For example, 16 px
                // in one tick halves it.
                lim = 8;   // max velocity per tick
                if (vel > lim) {
                    // limit intertia
                    scale = Math.abs(lim/vel);
                    pr.accuracy *= scale;
                } else {
                    scale = 1;
                }
                   
                // velocity change  (aka inertia)
                dx = cur.vel * Math.sin(cur.dir * DEG_TO_RAD);
                dy = cur.vel * Math.cos(cur.dir * DEG_TO_RAD);
                // Acceleration per tick comes from the change between the two velocity vectors.
                aX = (dx - last.vel * Math.sin(last.dir * DEG_TO_RAD))/dt;
                aY = (dy - last.vel * Math.cos(last.dir * DEG_TO_RAD))/dt;

                // target time and predicted velocity
                tX = t - cur.time;
                // tX is the number of ticks from the newest sample to t; velocity is extrapolated
                // linearly over it.
                nX = dx + tX*aX;
                nY = dy + tX*aY;
                // The predicted speed is capped at 8, cutting accuracy by the same ratio; for
                // example, nX 6 and nY 8 give speed 10, so scale is 0.8.
                vel = Math.sqrt(nX*nX + nY*nY);
                if (vel >= lim) {
                    scale = Math.abs(lim/vel);
                    vel = lim;
                    pr.accuracy *= scale;
                } else {
                    scale = 1;
                }
                pr.vel = vel;
                // A velocity component is scaled only when acceleration pushes it the same way;
                // acceleration itself is always scaled.
                if (aX*dx >= 0) dx *= scale;
                if (aY*dy >= 0) dy *= scale;
                aX *= scale;
                aY *= scale;

                // target position
                pr.pos.x = cur.pos.x + tX * dx + tX*tX*aX/2;
                // Each axis follows x0 + v*t + a*t²/2.
                pr.pos.y = cur.pos.y + tX * dy + tX*tX*aY/2;
                // dir is the bearing from the current sample to the predicted spot, not a reported
                // heading, and time holds the offset tX rather than an absolute tick.
                pr.dir = Evader.norm(cur.pos.angle(pr.pos));
                pr.time = (long)(tX);

                // ugly fix for edges
                // avoid prediction off battlefield
                Point unclipped = pr.pos.copy();
                // If clipping moved the point, a shift under 30 px is treated as stopped at the
                // wall; a larger one scales accuracy. With radMin 580, a 100 px shift gives (580 -
                // 130) / 580 ≈ 0.78.
                clip(pr.pos, pr.dir);
                dd = pr.pos.distance(unclipped);
                if (dd > 0) {
                    if (dd < 30) {
                        pr.vel = 0;
                    } else {
                        pr.accuracy *= (radMin - dd - 30)/radMin;
                    }
                }
                pr.norm();
                return pr;
            } else {
                pr.accuracy = 0;
            }
            return pr;
        }
	}   // ***** end of Oponent class

    /* constants */
    static final double DEG_TO_RAD = Math.PI/180;
    /**
     * Used as degrees per tick when getTurnTime estimates gun rotation time.
     */
    static final double GUN_TURN_SPEED = 43;
    /**
     * Threat is scored this many ticks ahead.
     */
    static final double PREDICT_TIME = 10;  // avoid current bullet
    static final double PROBE_DIST = 120;  // distance to probe points

    /* variables */
    Point center = new Point();
    /**
     * Field size, with radMin the shorter side less 20, radMax the diagonal and radHalf half of
     * it. All are 0 until run fills them.
     */
    Point max = new Point();
    double radMin;
    double radMax;
    double radHalf;
    /**
     * Current drive direction, which the movement loop and the collision handlers flip.
     */
    boolean ahead = true;
    /**
     * Tick of the previous radar-turn event, used to set how far ahead the radar predicts.
     */
    long lastscan;

	public void run() {
        Point aheadLeft, aheadRight;
        Point Left, Right;
        Point straightAhead;
        double aheadLeftA, aheadRightA;
        double LeftA, RightA;
        double straightAheadA;
        double preferRight;

        // For example, an 800x600 field gives radMin 580, radMax 1000 and radHalf 500.
        max.x = getBattleFieldWidth();
        max.y = getBattleFieldHeight();
        center.x = max.x/2;
        center.y = max.y/2;
        radMin = Math.min(max.x,max.y) - 20;
        radMax = Math.sqrt(max.x*max.x + max.y*max.y);
        radHalf = radMax/2;

        aheadLeft = new Point();
        aheadRight = new Point();
        Left = new Point();
        Right = new Point();
        straightAhead = new Point();

        // Sized once from the opponent count in the first round; getOponent fills the slots by
        // name on first sight.
        if (oponentArr == null) {
            // 1st round
            oponents = this.getOthers();
            oponentArr = new Oponent[oponents];
            for (int i = 0; i < oponents; i++) {
                oponentArr[i] = new Oponent();
            }
            awCount = 0;    // just in case
        }

        // Decouples gun from body and radar from gun, so movement turns do not drag the aim or the
        // sweep.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setTurnRadarRight(360);
        // A random value in (-1, 1); only its sign is read on the first pass.
        double lastDir = Math.random() - Math.random();

        // These conditions fire onCustomEvent whenever the radar or gun finishes turning, and that
        // drives rescans and shooting.
        addCustomEvent(new RadarTurnCompleteCondition(this));
        addCustomEvent(new GunTurnCompleteCondition(this));

		// Loop forever
		while (true) {
			try {
			    // bias factor between the two probe sides, depends on the last turn direction
			    double bias;
			    // bias lies near 1: (0.968..1.018] after a negative turn and (0.9825..1.0325]
			    // otherwise. It scales the threat of the aheadRight side.
			    if (lastDir < 0) {
			        bias = (20.36 - Math.random())/20.0;
	            } else {
	                bias = (20.65 - Math.random())/20.0;
			    }
			    // turn amount - none less than four degrees
			    lastDir = 4 + 11*Math.random();

                // Five probe angles sit around the drive direction, which is reversed when backing
                // up. For example, heading 0 with lastDir 10 gives 5, -5, 10, -10 and 0.
                if (ahead) {
    			    aheadLeftA = norm(getHeading() + 0.5 * lastDir);
    			    aheadRightA = norm(getHeading() - 0.5 * lastDir);
    			    LeftA = norm(getHeading() + 1.0 * lastDir);
    			    RightA = norm(getHeading() - 1.0 * lastDir);
                    straightAheadA = norm(getHeading());
			    } else {
                    aheadLeftA = norm(180 + getHeading() + 0.5 * lastDir);
                    aheadRightA = norm(180 + getHeading() - 0.5 * lastDir);
                    LeftA = norm(180 + getHeading() + 1.0 * lastDir);
                    RightA = norm(180 + getHeading() - 1.0 * lastDir);
                    straightAheadA = norm(180 + getHeading());
			    }
			    // Each probe starts PROBE_DIST from us, but clip pulls it to 15 px inside the
			    // field, so a short probe distance means a wall is that way.
			    aheadLeft.setCoord(
			        getX(),
			        getY(),
                    aheadLeftA,
                    PROBE_DIST);
                aheadRight.setCoord(
                    getX(),
                    getY(),
                    aheadRightA,
                    PROBE_DIST);
                Left.setCoord(
                    getX(),
                    getY(),
                    LeftA,
                    PROBE_DIST);
                Right.setCoord(
                    getX(),
                    getY(),
                    RightA,
                    PROBE_DIST);
                straightAhead.setCoord(
                    getX(),
                    getY(),
                    straightAheadA,
                    PROBE_DIST);

                clip(aheadLeft, aheadLeftA);
                clip(aheadRight, aheadRightA);
                clip(Left,LeftA);
                clip(Right,RightA);
                clip(straightAhead,straightAheadA);

    			// On each side the wider turn replaces the half turn when the half turn looks more
    			// threatening 10 ticks ahead.
    			if (getThreat(aheadLeft,getTime()+PREDICT_TIME) > getThreat(Left,getTime()+PREDICT_TIME)) {
    			        aheadLeft = Left;
    			}
                if (getThreat(aheadRight,getTime()+PREDICT_TIME) > getThreat(Right,getTime()+PREDICT_TIME)) {
                        aheadRight = Right;
                }
                // Adds a lean toward the side with more room; for example, a left probe at 120 px
                // and a right probe clipped to 60 px add 0.03.
                preferRight = bias
                    + 0.06*(getDistance(aheadLeft)-getDistance(aheadRight))/PROBE_DIST;
                Point target;
    			// The left side wins when its threat is below the right's scaled by preferRight.
    			// The turn is positive for left and negated for right, and doubled when the
    			// full-turn probe won.
    			if (getThreat(aheadLeft,getTime()+PREDICT_TIME) <
                    getThreat(aheadRight,getTime()+PREDICT_TIME)*preferRight)
    			 {
    				target = aheadLeft;
    				if(target == Left){
        				lastDir = lastDir*2;
        			}
    			} else {
    				lastDir = -lastDir;
    				target = aheadRight;
                    if(target == Right){
                        lastDir = lastDir*2;
                    }
    			}
    			// Going straight wins when it leaves more room than the chosen side; the turn then
    			// shrinks to a tenth and flips sign.
    			if(getDistance(straightAhead) > getDistance(target)){
    			    target = straightAhead;
    			    lastDir = lastDir*(-0.1);
    			}

			    // A target much closer than 120 px was clipped by a wall. The robot drives away
			    // from it: forward when it lies behind, backward when it lies within 70 degrees
			    // ahead, and in its current direction in between.
			    if (getDistance(target) < PROBE_DIST - 10 + Math.random() * 10) {
			        double angle = norm(getAngle(target)-getHeading()); 
			        if (angle < -100 || angle > 100) {
                        ahead = true;
                        setAhead(80);
                        turnRight(lastDir);
                    } else if (angle > -70 && angle < 70) {
                        ahead = false;
                        setBack(80);
                        turnRight(lastDir);
                    } else {
    	                if (ahead) {
    	                    setAhead(120);
    	                } else {
    	                    setBack(120);
    	                }
			        }
			    } else {
                    // In open space, the drive direction flips when the target is predicted over
                    // 10% more threatening than staying put.
                    if (getThreat(target, getTime()+PREDICT_TIME) > 1.10*getThreat(getX(), getY(), getTime()+PREDICT_TIME)) {
                        ahead = !ahead;
                    }
                    turnRight(lastDir);
                    if (ahead) {
                        setAhead(120);
                    } else {
                        setBack(120);
                    }
                }
                // Taken under the lock because onScannedRobot and onCustomEvent read victim from
                // event handling.
                synchronized (this) {
                    victim = getBestVictim(getTime());
			    }
			    // Blocks until the body turn is done, so the loop runs about once per turn.
			    waitFor(new TurnCompleteCondition(this));
			} catch (Exception e) {
                System.out.println("M:"+e);
			}
		}
	}

    public void onHitWall(HitWallEvent event) {
        // A wall behind (beyond ±120) means drive forward and one ahead (within ±60) means back
        // up; in between the robot only stops, and any queued turn is cancelled.
        double rb = norm(event.getBearing());
        // bounce off!
        setAhead(0);
        if (rb < -120 || rb > 120) {
            ahead = true;
            setAhead(1);
        } else if (rb > -60 && rb < 60) {
            ahead = false;
            setBack(1);
        }
        setTurnRight(0);
    }

	// collided with an opponent robot: turn and move away a bit
	public void onHitRobot(HitRobotEvent e) {
	    // The rammed robot becomes the victim, a crash is counted when it was not our fault, and a
	    // los of 1 is logged at its predicted spot.
	    double rb = norm(e.getBearing());
        try {
            Oponent opp = getOponent(e.getName());
            synchronized (this) {
                victim = opp;
            }
            Data t = opp.aproxy(getTime());
            if (!e.isMyFault()) opp.crash++;
            opp.los(t.pos, 1);
    	    // Turns so the opponent ends up 120 or 60 degrees off the drive direction; for
    	    // example, bearing 150 gives a turn of 30 and forward motion, and bearing 30 gives -30
    	    // and reverse.
    	    if (rb < -100 || rb > 100) {
    	        ahead = true;
                if (rb < 0) {
                    setTurnRight(norm(rb+120));
                } else {
                    setTurnRight(norm(rb-120));
                }
    	    } else if (rb > -80 && rb < 80) {
    	        ahead = false;
                if (rb < 0) {
                    setTurnRight(norm(rb+60));
                } else {
                    setTurnRight(norm(rb-60));
                }
    	    }
	        if (ahead) {
		        setAhead(60);
		    } else {
                setBack(60);
		    }
        } catch (Exception ex) {
            System.out.println("M:"+ex);
	    }
    }

    public void onBulletHit(BulletHitEvent event) {
        try {
            Oponent opp = getOponent(event.getName());
            Bullet b = event.getBullet();
            // A hit adds 1.5 times the power as gain at the impact point, which outweighs the
            // -power logged when the shot was fired.
            opp.gain(new Point(b.getX(), b.getY()), b.getPower() * 1.5);
            opp.life = event.getLife();
            opp.accuracy += 0.1*b.getPower();
            
            // A kill sets life to -0.1 and backdates the last scan by 20 ticks, so alive() fails
            // at once.
            if (opp.life <= 0) {
                opp.life = -0.1;
                if (opp.cur != null) {
                    opp.cur.time = getTime() - 20;
                }
            }
        } catch (Exception e) {
            System.out.println("M:"+e);
        }
    }
	
	public void onBulletMissed(BulletMissedEvent event) {
	}

    public void onDeath(DeathEvent e) {
        // Each slot is damped and saved; save skips slots with no name.
        for (int i = 0; i < Evader.oponents; i++) {
            Evader.oponentArr[i].reset();
            Evader.oponentArr[i].save();
        }
    }
	
    public void onWin(WinEvent e) {
        for (int i = 0; i < Evader.oponents; i++) {
            Evader.oponentArr[i].reset();
            Evader.oponentArr[i].save();
        }
    }
	
    /**
     * The current target. It is written by run, onHitRobot and getBestVictim, and read when aiming
     * and firing, always inside synchronized(this).
     */
    volatile Oponent victim;
    volatile Oponent agressor;
    
	public void onHitByBullet(HitByBulletEvent event) {
        try {
            Bullet b = event.getBullet();
            Oponent opp = getOponent(event.getName());
            agressor = opp;

            // Flight time is estimated as the shooter's distance one tick ago over the bullet's
            // speed. The los is logged at the shooter's predicted spot at firing time, weighted by
            // damage: power 3 gives 12 + 4 = 16.
            double dd = getDistance(opp.aproxy(getTime()-1).pos);
            double bt = dd/b.getVelocity();
            Data t = opp.aproxy(getTime()-bt);
            
            double damage = event.getPower()*4;
            if (event.getPower() > 1) damage += (event.getPower()-1)*2;
            opp.los(t.pos, damage);
        } catch (Exception e) {
            System.out.println("M:"+e);
        }
    }

	// track the opponent and keep the gun turned towards the victim's predicted position
	public void onScannedRobot(ScannedRobotEvent e) {
        try {
            Oponent opp = getOponent(e.getName());
            Point pos = new Point();
            double bearing = Evader.norm(e.getBearing());
            // The bearing is relative to our heading, so relPosX and relPosY add it to the heading
            // to get map coordinates.
            pos.x = relPosX(bearing, e.getDistance());
            pos.y = relPosY(bearing, e.getDistance());
            opp.addPos(pos, e.getHeading(), e.getVelocity());
            opp.life = e.getLife();
            synchronized (this) {
                if (victim == opp) {
                    // The hit time is refined twice from the predicted spot, and inside 35 px the
                    // raw sample is used.
                    Data best = victim.aproxy(getTime());
                    
                    if (getDistance(best.pos) > 35) {
                        best = victim.aproxy(getHitTime(best));
                        // iterate twice, we don't fire if low accuracy
                        if (getDistance(best.pos) > 35) {
                            best = victim.aproxy(getHitTime(best));
                        }
                    } else {
                        best = victim.cur;
                    }
                    
                    // Aims from where the body will be once the gun has turned.
                    double abst = getAngle(best.pos, getTurnTime(best.pos));
                    double gunTurnAmt = norm(abst - getGunHeading());
                    // The gun turn is skipped only when the victim is unchanged, the turn is 160
                    // degrees or more, and the target is within 200 px.
                    if (lastvictim != victim
                        || Math.abs(gunTurnAmt) < 160
                        || (getDistance(best.pos) > 200)
                        ) {
                        setTurnGunRight(gunTurnAmt);
                    }
                }
                lastvictim = victim;
            }
        } catch (Exception ex) {
            System.out.println("M:"+ex);
        }

    }

    /**
     * The larger of the ticks until the gun cools and the ticks to rotate; for example, heat 1.0
     * at rate 0.1 gives 10 and 86 degrees gives 2, so the result is 10.
     */
    double getTurnTime(Point pos) {
        return Math.max(getGunHeat()/getGunCoolingRate(),
            Math.abs(norm(getAngle(pos)-getGunHeading()))/GUN_TURN_SPEED);
    }

    volatile Oponent lastvictim;

    /**
     * An absolute impact tick: now, plus turn time, plus flight distance from our later spot over
     * bullet speed. For example, 330 px at speed 11 with a turn of 2 gives now + 32.
     */
    double getHitTime(Data best) {
        double turnTime = getTurnTime(best.pos);
        return getTime() + getDistance(best.pos, turnTime) / bVel(best) + turnTime;
    }
    
    /**
     * Returns the slot whose name matches. Otherwise it loads the name into the highest unused
     * slot; empty stays 0 when none is unused.
     */
    Oponent getOponent(String robotName) {
        int empty = 0;
        for (int i = 0; i < Evader.oponents; i++) {
            if (Evader.oponentArr[i].name != null) {
                if (robotName.equals(Evader.oponentArr[i].name)) return Evader.oponentArr[i];
            } else {
                empty = i;
            }
        }
        if (robotName.startsWith("aw.")) awCount++;
        Evader.oponentArr[empty].load(robotName);
        return Evader.oponentArr[empty];
    }

    /**
     * Scores closeness over bullet speed, so 300 px of a 1000 diagonal at speed 14 gives 0.05.
     * Other opponents add a gun-alignment term and are judged at their predicted hit time, and
     * they must beat the current victim by 0.01 to take over.
     */
    Oponent getBestVictim(double t) {
        double best = -400;
        Oponent k = null;
        Data e = null;
        k = victim;
        if (k != null) {
            if (k.alive()) {
                e = k.aproxy(t);
                best = (radMax - getDistance(e.pos)) / radMax / bVel(e);
            } else {
                k = null;
            }
        }
        for (int i = 0; i < Evader.oponents; i++) {
            Oponent opp = Evader.oponentArr[i];
            // Names starting with "aw." are passed over while awCount is below the number of
            // opponents left.
            if (Evader.awCount < getOthers() && opp.alive() && opp.name.startsWith("aw.")) continue;   // skip 'aw.' robots while others remain
            if (k == opp) continue;
            if (!opp.alive()) continue;
            e = opp.aproxy(getHitTime(opp.aproxy(t)));
            double angle = Math.abs(norm(getAngle(e.pos) - getGunHeading()));
            double m = (radMax-getDistance(e.pos))/radMax/bVel(e) + (180 - angle)/180/GUN_TURN_SPEED;
            if (m > best+0.01) {
                best = m;
                k = opp;
            }
        }
        return k;
    }
    
    double getThreat(double x, double y, double time) {
        return getThreat(new Point(x,y), time);
    }
        
    /**
     * Sums a score per live opponent at its predicted spot, adds a corner term, and divides by the
     * opponent count plus 0.1.
     */
    double getThreat(Point myPos, double time) {
	    double threat = 0;
	    double wall = 20;
        double w = 240;
        for (int i = 0; i < Evader.oponents; i++) {
            Oponent opp = Evader.oponentArr[i];
            if (!opp.alive()) continue;
    	    Data e = opp.aproxy(time);
    	    Point pos = e.pos;
    	    double gain = opp.gain(pos);
            if (gain < 0) gain = 0;
            double m = 0;
            // When expected loss exceeds twice the gain plus 1, the score counts the loss-to-gain
            // ratio, relative life and prediction error; otherwise only life, heavily scaled down.
            if (opp.los(pos) > gain*2+1) {
                m += opp.los(pos)/(gain+1) + opp.life/(1+getLife()) + (1-e.accuracy);
            } else {
                m += opp.life/(20+getLife());
            }

            // Fires when the opponent is moving and heads within 30 degrees of straight at myPos,
            // and it raises the weight of the corner term.
            if (Math.abs(norm(180+e.dir - myPos.angle(pos))) < 30 && e.vel > 1) {
                if (myPos.distance(pos) < w) {
                    wall += opp.los(pos)/(gain+1) + opp.life/(getLife()+1);
                    m += opp.crash/5;
                }
            }

            // avoid getting close to oponents
            if (myPos.distance(pos) < w) {
                // Quadratic within 240 px: 120 px gives 10 and 0 px gives 40.
                m += 10 * ((w-myPos.distance(pos))/(w/2))
                    * ((w-myPos.distance(pos))/(w/2));
            }

            // retreat from oponents with high LOS vaule for small (high) gain values
            if (myPos.distance(pos) < radHalf) {
                m += opp.los(pos)*((radHalf-myPos.distance(pos))/radMax)/4;
            }
            
            if (opp.crash > 10) {
                wall += 10;
            }
            
            threat += m;
        }

        // Uses our real position, not myPos, so it adds the same to every probe; at 50 px from a
        // corner it adds wall * 1.
        double dc = getDistanceCorners();
        // keep away from corners
        if (dc < 200) {
            threat += wall * (200-dc)/150;
        }

        threat = threat/(getOthers()+0.1);
        return threat;
    }

    // **
    // ** Return number of degrees to turn our radar to sweep over all predicted opponent positions
    // **
    double getRadarTurn(double t) {
      // Each predicted opponent widens the sweep by 4*(1-accuracy)*(0.5+speed) degrees on each
      // side; accuracy 0.9 at speed 8 gives 3.4.
      double maxRight = 0;
      double maxLeft = 0;
      int predicted = 0;

      double radarHeading = getRadarHeading();
 
      for (int i = 0; i < Evader.oponents; i++) {
        Oponent opp = Evader.oponentArr[i];
        if (!opp.alive()) continue;
        Data e = opp.aproxy(t);
        if (e.accuracy <= 0) continue;
        double scanBearing = getAngle(e.pos);
        double botBearing = norm(scanBearing - radarHeading);
 
        double minLeft = botBearing - Math.abs(4*(1-e.accuracy)*(0.5+e.vel));
        double minRight = botBearing + Math.abs(4*(1-e.accuracy)*(0.5+e.vel));
 
        // If turn to the left is the biggest so far, make a note of it
	    if (minLeft < maxLeft) maxLeft = minLeft;
 
      	// If turn to the right is biggest so far, make a note of it
        if (minRight > maxRight) maxRight = minRight;
        predicted ++;
      }

      // Any live opponent without a usable prediction forces a full sweep.
      if (predicted < getOthers()) {
        // we need to rescan all robots, do full turn
        maxLeft = -179.9;
        maxRight = +179.9;
      }

      // Limit turning if near wall
      if (getX() < 30) {
        if (norm(maxRight + radarHeading) < 0) maxRight = norm(+179.9 - radarHeading);
        if (norm(maxLeft + radarHeading) < 0)  maxLeft  = norm(-radarHeading);
      }
      // Near a wall the sweep is limited to headings that face into the field.
      if (getY() < 30) {
        double dir = norm(maxRight + radarHeading);
        if (dir > 90 || dir < -90) maxRight = norm(  90 - radarHeading);
        if ((dir = norm(maxLeft + radarHeading)) > 90 || dir < -90) maxLeft  = norm( -90 - radarHeading);
      }
      if (getX() > max.x - 30) {
        if (norm(maxRight + radarHeading) > 0) maxRight = norm(       - radarHeading);
        if (norm(maxLeft + radarHeading) > 0)  maxLeft  = norm(-179.9 - radarHeading);
      }
      if (getY() > max.y - 30) {
        double dir = norm(maxRight + radarHeading);
        if (dir > -90 && dir < 90) maxRight = norm( -90 - radarHeading);
        if ((dir = norm(maxLeft + radarHeading)) > -90 && dir < 90) maxLeft  = norm(  90 - radarHeading);
      }
      // A 10 degree margin is added on each side, then the side that reaches further is returned.
      maxLeft  = maxLeft  - 10;
      maxRight = maxRight + 10;
 
      // Range limit (edge case, unlikely to happen)
      if (maxLeft  <= -180) maxLeft  = -179.9;
      if (maxRight >= +180) maxRight = +179.9;
 
      return Math.abs(maxRight) > Math.abs(maxLeft) ? maxRight : maxLeft;
    }

    // choose fire power for given target
    int firePower(Data e) {
        // Tiers must match bVel, which returns 20 - 3*power: 3 gives 11, 2 gives 14 and 1 gives
        // 17.
        if (e.accuracy > 0.75 && getDistance(e.pos) < 300) {
            return 3;
        } else if (e.accuracy > 0.65 && getLife() > 10) {
            return 2;
        } else {
            return 1;
        }
    }
    double bVel(Data e) {
        if (e.accuracy > 0.75 && getDistance(e.pos) < 300) {
            return 11;
        } else if (e.accuracy > 0.65 && getLife() > 10) {
            return 14;
        } else {
            return 17;
        }
    }

    public void onCustomEvent(CustomEvent e) {
      try {
        if (e.getCondition() instanceof RadarTurnCompleteCondition) {
          long time = getTime();
          // Predicts opponents up to 10 ticks ahead, based on the time since the last sweep.
          setTurnRadarRight(getRadarTurn(time + Math.min(time - lastscan, 10)));
          lastscan = time;
        } else if (e.getCondition() instanceof GunTurnCompleteCondition) {
            synchronized (this) {
                if (victim != null && victim.alive()) {
                    Data best = victim.aproxy(getTime());

                    if (getDistance(best.pos) > 35) {
                        best = victim.aproxy(getHitTime(best));
                        if (getDistance(best.pos) > 35) {
                            best = victim.aproxy(getHitTime(best));
                        }
                    } else {
                        best = victim.cur;
                    }

                    double abst = getAngle(best.pos, getTurnTime(best.pos));
                    double gunTurnAmt = norm(abst - getGunHeading());

                    // norm90 treats opposite headings alike, so acc lies in 0.25..0.5, higher when
                    // the target moves along our line of fire.
                    double accAngle = 180 - Math.abs(norm90(best.dir - abst));
                    double acc = accAngle / 360;

                    double mu = victim.gain(best.pos);
                    if (mu < -90) mu = -90;
                    // Fires only with a cool gun and less than 5 degrees left to turn, and only
                    // while gain beats the threshold; for example, mu -30 with accuracy 0.6 and
                    // acc 0.4 gives -0.3 > -1.0, so it fires.
                    if (getGunHeat() == 0
                        && mu/100 > -best.accuracy - acc
                        && Math.abs(gunTurnAmt) < 5) {
                        setTurnGunRight(gunTurnAmt);
                        int power = firePower(best);
                        // Blocks until the gun finishes turning. Before firing, it logs -power as
                        // gain and cuts accuracy by 0.1 per power.
                        waitFor(new GunTurnCompleteCondition(this));
                        if (victim.alive()) {
                            victim.accuracy -= 0.1*power;
                            victim.gain(best.pos, -power);
                            fire(power);
                        }
                    }
                }
            }
        }
      } catch (Exception ex) {
          System.out.println("M:"+ex);
    	}
    }

    /**
     * Wraps an angle into -180..180, so 190 becomes -170.
     */
    public static double norm(double val) {
        while (val < -180) val += 360;
        while (val > 180) val -= 360;
        return val;
    }

    /**
     * Wraps into -90..90, so 100 becomes -80; used where a line's two directions count as one.
     */
    public static double norm90(double val) {
        while (val < -90) val += 180;
        while (val > 90) val -= 180;
        return val;
    }

    double relPosX(double angle, double distance) {
        return Evader.this.getX() + Math.sin(DEG_TO_RAD*(angle + Evader.this.getHeading())) * distance;
    }

    double relPosY(double angle, double distance) {
        return Evader.this.getY() + Math.cos(DEG_TO_RAD*(angle + Evader.this.getHeading())) * distance;
    }

    double getAngle(double x, double y) {
        return Math.atan2(x - Evader.this.getX(), y - Evader.this.getY()) / DEG_TO_RAD;
    }

    double getAngle(Point p) {
        return getAngle(p.x, p.y);
    }

    /**
     * Bearing from our position extrapolated t ticks along the current heading and speed.
     */
    double getAngle(Point dest, double t) {
        Point p1 = new Point();
        p1.x = this.getX() + Math.sin(DEG_TO_RAD*getHeading()) * getVelocity() * t;
        p1.y = this.getY() + Math.cos(DEG_TO_RAD*getHeading()) * getVelocity() * t;
        return p1.angle(dest);
    }

    double getDistance(double x, double y) {
        double ax = x - Evader.this.getX();
        double ay = y - Evader.this.getY();
        return Math.sqrt(ax*ax + ay*ay);
    }

    double getDistance(Point p) {
        return getDistance(p.x, p.y);
    }

    double getDistance(Point dest, double t) {
        Point p1 = new Point();
        p1.x = this.getX() + Math.sin(DEG_TO_RAD*getHeading()) * getVelocity() * t;
        p1.y = this.getY() + Math.cos(DEG_TO_RAD*getHeading()) * getVelocity() * t;
        return p1.distance(dest);
    }

    double getDistanceCorners() {
        return getCornerDistance(this.getX(),this.getY());
    }

    /**
     * Distance to the nearest corner, capped at radHalf so the threat and gain factors stay in
     * 0..1.
     */
    double getCornerDistance(double x, double y) {
        Point p = new Point(x,y);
        double min = radHalf;
        min = Math.min(min, p.distance(0,0));
        min = Math.min(min, p.distance(max.x,0));
        min = Math.min(min, p.distance(0,max.y));
        min = Math.min(min, p.distance(max.x,max.y));
        return min;
    }

    double getWallDistance(double x, double y) {
        double min = radHalf;
        min = Math.min(min, x);
        min = Math.min(min, max.x - x);
        min = Math.min(min, y);
        min = Math.min(min, max.y - y);
        return min;
    }

    /**
     * The slope is dx/dy of the travel line. Two passes let a point past both walls near a corner
     * be corrected on each axis.
     */
    void clip(Point p, double angle) {
        double slope = Math.tan(norm90(angle)*DEG_TO_RAD);
        clip2(p,slope);
        clip2(p,slope);
    }
    
    /**
     * Fixes one wall per call by sliding the point along its line; for example, slope 1 and
     * (5,100) become (15,110). A slope of 0 only resets x.
     */
    void clip2(Point p, double slope) {
        if (p.x < 15) {
            // x-axis
            if (slope != 0) p.y = p.y + (15-p.x)/slope;
            p.x = 15;
        } else if (p.y < 15) {
            // y-axis
            p.x = p.x + (15-p.y)*slope;
            p.y = 15;
        } else if (p.x > max.x-15) {
            // x-axis
            if (slope != 0) p.y = p.y - (p.x+15-max.x)/slope;
            p.x = max.x-15;
        } else if (p.y > max.y-15) {
            // y-axis
            p.x = p.x - (p.y+15-max.y)*slope;
            p.y = max.y-15;
        }
    }
}
