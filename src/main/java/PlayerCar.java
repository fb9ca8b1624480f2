/*
 * Simulates the player's car in fixed point and draws its cockpit. update() runs a three-second
 * countdown, then each frame drive() reads the keys and the lane under the car to set speed and
 * the sideways offset x, and move() carries progress through the track's segments and counts laps.
 * Mud, leaving the road in a bend and long slow stretches report to RallyCanvas through nextEvent
 * and overlays. penalty() puts the car out at the third penalty, and finish() ends the race on the
 * last lap. The five GlyphText views must be set before draw() and are dropped by release(). The
 * static helpers turn race times into medals and text.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class PlayerCar
{
    // gold, silver and bronze times of each track, in 1/1024 s
    static final int[][] medalTimes = {
        { 77 << 10, 86 << 10, 100 << 10 },
        { 86 << 10, 96 << 10, 110 << 10 },
        { 78 << 10, 88 << 10, 102 << 10 },
        { 89 << 10, 99 << 10, 113 << 10 },
        { 78 << 10, 88 << 10, 102 << 10 },
        { 89 << 10, 99 << 10, 113 << 10 },
    };

    // the road's edges, 8.8 pixels either side of its middle at the nearest row
    static final int roadEdge = 160 << 8;

    /**
     * Stored in 8.8 fixed point by the constructor, like speed, so the speed sums below need no
     * further shifts.
     */
    public int acceleration;
    public int maxSpeed;
    public int steering;
    public int grip;
    public boolean wet;

    /**
     * 0 countdown, 1 racing, 2 finished, 3 out after three penalties; update() treats 2 and 3
     * alike.
     */
    public byte state;
    public int speed;
    /**
     * Index into the track's segments; progress is the 8.8 distance into that segment and distance
     * its whole part.
     */
    public int segment;
    public int progress;
    public int distance;
    public int lap;
    public int displayLap;
    /**
     * Sideways offset from the road's middle in 8.8 pixels: negative is left, held within twice
     * roadEdge.
     */
    public int x;
    public int penalties;

    public boolean steerLeft;
    public boolean steerRight;
    public int blinkLeft;
    public int blinkRight;

    public GlyphText cockpitView;
    public GlyphText pillarView;
    public GlyphText dashboardView;
    public GlyphText handsView;
    public GlyphText cleanerView;

    /**
     * Countdown time in 1/1024 s, the same unit as delta and the medal times.
     */
    int timer;
    int slowTimer;
    int wiperTimer;
    /**
     * Sideways drift per unit of pace, set to plus or minus 60 on entering water and cleared on
     * any change of surface.
     */
    int slip;
    int lastSurface;
    /**
     * Whether the car was off the road last frame, so an off-road penalty is given once per exit
     * and not every frame.
     */
    boolean offRoad;


    public PlayerCar(int acceleration, int maxSpeed, int steering, int grip, boolean wet)
    {
        // Steering and grip are kept as given; only acceleration and maxSpeed are scaled.
        this.acceleration = acceleration << 8;
        this.maxSpeed = maxSpeed << 8;
        this.steering = steering;
        this.grip = grip;
        this.wet = wet;
        this.displayLap = 1;
    } // PlayerCar()


    /**
     * Expects all five views to be set, since each is disposed before it is cleared.
     */
    public void release()
    {
        this.cockpitView.dispose();
        this.pillarView.dispose();
        this.dashboardView.dispose();
        this.handsView.dispose();
        this.cleanerView.dispose();
        this.cockpitView = null;
        this.pillarView = null;
        this.dashboardView = null;
        this.handsView = null;
        this.cleanerView = null;
    } // release()


    public void update(int delta)
    {
        switch (this.state)
        {
            case 0:
                // countdown: 3, 2, 1, go
                this.timer += delta;
                // 3072 is three seconds; the overlay goes 4, 5, then 6 as whole seconds pass, for
                // example timer 2100 gives 4 + 2 = 6.
                if (this.timer < 3072)
                {
                    RallyCanvas.setOverlay(4 + (this.timer >> 10), 1024, false);
                }
                else
                {
                    this.state = 1;
                    RallyCanvas.setOverlay(1, 1024, false);
                }
                break;

            case 1:
                // Race time runs only in state 1, so it stops once finish() or the third penalty
                // changes the state.
                RallyCanvas.raceTime += delta;
                this.drive(delta);
                break;

            default:
                // after the race the car rolls to a stop
                this.speed -= this.speed * delta >> 10;
                // Each frame removes delta/1024 of the speed, so at delta 32 the car loses 1/32 of
                // its speed; move() still runs, but laps are not counted outside state 1.
                this.move(delta);
                break;
        }

        if (!Track.rainStopped)
        {
            // The wiper frames advance only while it rains.
            this.wiperTimer += delta;
        }
    } // update()


    void drive(int delta)
    {
        RoadSegment road = RallyCanvas.track.segments[this.segment];
        // The road spans 160 pixels each side of its middle; beyond that the surface is 0.
        boolean outside = this.x < -PlayerCar.roadEdge || this.x > PlayerCar.roadEdge;
        // Inside the road the surface is the lane type of whichever half the car is in; drive()
        // treats 1 as water and 2 as mud.
        int surface = outside ? 0 : ((this.x < 0) ? road.leftLane : road.rightLane);

        // Off the road the top speed halves, and lane type 2 lowers it to a third whatever else
        // applies.
        int top = this.maxSpeed;
        if (outside)
        {
            top = this.maxSpeed >> 1;
        }
        if (surface == 2)
        {
            top = this.maxSpeed / 3;
        }

        // Braking takes three times the acceleration, and the car never accelerates while braking.
        if (RallyCanvas.downPressed)
        {
            this.speed -= 3 * this.acceleration * delta >> 10;
        }
        else if (this.speed < top)
        {
            this.speed += this.acceleration * delta >> 10;
        }
        // Above the top speed, as on entering mud, the car slows at twice its acceleration; if it
        // undershoots it is set to the top, unless the player brakes.
        if (this.speed > top)
        {
            this.speed -= 2 * this.acceleration * delta >> 10;
            if (this.speed < top && !RallyCanvas.downPressed)
            {
                this.speed = top;
            }
        }
        if (this.speed < 0)
        {
            this.speed = 0;
        }

        // steering, at full speed steering * 40 pixels a second
        int pace = (this.speed << 8) / this.maxSpeed;
        // pace is speed against maxSpeed in 1/256, so the factor runs from 64 at rest to 256 at
        // full speed; e.g. steering 2, pace 128, delta 32 gives 2*40*160*32>>10 = 400, about 1.6
        // pixels.
        int turn = this.steering * 40 * (64 + (pace * 3 >> 2)) * delta >> 10;
        // Water halves the steering.
        if (surface == 1)
        {
            turn >>= 1;
        }
        // Kept for draw(), which picks the hands frame from them.
        this.steerLeft = RallyCanvas.leftPressed;
        this.steerRight = RallyCanvas.rightPressed;
        if (this.steerLeft)
        {
            this.x -= turn;
        }
        if (this.steerRight)
        {
            this.x += turn;
        }

        // bends push the car outward with the square of its speed, more so in the rain
        int push = road.curvature * 3 * pace * pace / this.grip >> 8;
        // Only while it rains on a wet car; e.g. a push of 100 becomes 150.
        if (this.wet && !Track.rainStopped)
        {
            push = push * 3 >> 1;
        }
        // Positive curvature moves the car left, the opposite way to the bend.
        this.x -= push * delta >> 10;
        this.x += this.slip * pace * delta >> 10;

        // Reacts once on each change of surface; leaving water clears the slip, entering mud
        // halves speed and costs a penalty.
        if (surface != this.lastSurface)
        {
            this.slip = 0;
            if (surface == 2)
            {
                this.speed >>= 1;
                if (RallyCanvas.soundOn)
                {
                    RallyCanvas.soundManager.playLooped(GameData.mudSound[0], 0);
                }
                this.penalty(0);
            }
            else if (surface == 1)
            {
                // water: the car slips to one side
                this.slip = ((GameData.nextRandom() & 1) == 0) ? -60 : 60;
                RallyCanvas.nextEvent = 2;
                if (RallyCanvas.soundOn)
                {
                    RallyCanvas.soundManager.playLooped(GameData.waterSound[0], 0);
                }
            }
            this.lastSurface = surface;
        }

        // Off-road penalties come only on the frame the car leaves the road in a bend sharper than
        // 5 either way.
        if (outside && !this.offRoad && (road.curvature > 5 || road.curvature < -5))
        {
            this.penalty(1);
        }
        this.offRoad = outside;
        // Kept within 320 pixels either side, twice the road's half-width.
        if (this.x < -2 * PlayerCar.roadEdge)
        {
            this.x = -2 * PlayerCar.roadEdge;
        }
        if (this.x > 2 * PlayerCar.roadEdge)
        {
            this.x = 2 * PlayerCar.roadEdge;
        }

        // Below a quarter of top speed for over three seconds raises event 4, and the count then
        // starts again.
        if (this.speed < this.maxSpeed >> 2)
        {
            this.slowTimer += delta;
            if (this.slowTimer > 3072)
            {
                this.slowTimer = 0;
                RallyCanvas.nextEvent = 4;
            }
        }
        else
        {
            this.slowTimer = 0;
        }

        this.move(delta);
    } // drive()


    void move(int delta)
    {
        // The while loop crosses as many segments as one frame covers, keeping the remainder in
        // progress.
        this.progress += this.speed * delta >> 10;
        this.distance = this.progress >> 8;
        while (this.distance >= RallyCanvas.track.segments[this.segment].length)
        {
            this.progress -= RallyCanvas.track.segments[this.segment].length << 8;
            this.distance = this.progress >> 8;
            this.segment++;
            if (this.segment >= RallyCanvas.track.segments.length)
            {
                this.segment = 0;
                // Laps are counted only while racing, and finish() runs when lap reaches lapTotal.
                if (this.state == 1 && ++this.lap >= RallyCanvas.track.lapTotal)
                {
                    this.finish();
                }
            }
        }
        // The shown lap is 1-based and held at lapTotal; with lapTotal 3, lap 3 still shows 3.
        this.displayLap = (this.lap < RallyCanvas.track.lapTotal) ? this.lap + 1 : RallyCanvas.track.lapTotal;
    } // move()


    void penalty(int event)
    {
        // event 0 is sent for mud and 1 for leaving the road in a bend.
        this.penalties++;
        RallyCanvas.nextEvent = (short)event;
        if (RallyCanvas.vibratorOn)
        {
            Display.getDisplay(RallyCanvas.game).vibrate(300);
        }
        // The first two penalties show a warning overlay for 2048; the third takes the car out of
        // the race.
        if (this.penalties < 3)
        {
            RallyCanvas.setOverlay(8, 2048, true);
            return;
        }
        // three penalties: out of the race
        this.state = 3;
        RallyCanvas.nextEvent = 3;
        RallyCanvas.setOverlay(2, 4096, false);
        RallyCanvas.lastInputTime = System.currentTimeMillis();
    } // penalty()


    void finish()
    {
        // State 2 stops the race clock in update() and the lap count in move().
        this.state = 2;
        RallyCanvas.track.finished = true;
        RallyCanvas.setOverlay(3, 6144, false);
        RallyCanvas.statusText = PlayerCar.formatTime(RallyCanvas.raceTime);
        if (RallyCanvas.soundOn)
        {
            RallyCanvas.soundManager.playLooped(GameData.endMidi[0], 0);
        }
        RallyCanvas.lastInputTime = System.currentTimeMillis();
    } // finish()


    public void draw(Graphics g)
    {
        if (this.wet)
        {
            // wiperTimer>>7 changes every 128/1024 s, cycling the frames 0, 1, 2; painted before
            // the cockpit, which is drawn over it.
            this.cleanerView.setIndex((this.wiperTimer >> 7) % 3);
            this.cleanerView.originX = RallyCanvas.panelCenterX - (this.cleanerView.cellWidth >> 1);
            this.cleanerView.originY = RallyCanvas.panelY + this.cockpitView.cellHeight;
            this.cleanerView.paint(g);
        }

        this.cockpitView.originX = RallyCanvas.panelX;
        this.cockpitView.originY = RallyCanvas.panelY;
        this.cockpitView.paint(g);

        // the left pillar, and the same mirrored on the right
        this.pillarView.originX = RallyCanvas.panelX;
        this.pillarView.originY = RallyCanvas.panelY;
        this.pillarView.transform = 0;
        this.pillarView.paint(g);
        this.pillarView.originX = RallyCanvas.panelX + RallyCanvas.panelWidth - this.pillarView.cellWidth;
        this.pillarView.transform = 2;
        this.pillarView.paint(g);

        this.dashboardView.originX = RallyCanvas.panelX;
        this.dashboardView.originY = RallyCanvas.panelY + RallyCanvas.panelHeight - this.dashboardView.cellHeight;
        this.dashboardView.paint(g);

        // Hands frame 0 steers left, 2 right, 1 straight; left wins when both keys are held.
        this.handsView.setIndex(this.steerLeft ? 0 : (this.steerRight ? 2 : 1));
        this.handsView.originX = RallyCanvas.panelCenterX - (this.handsView.cellWidth >> 1);
        this.handsView.originY = RallyCanvas.panelY + RallyCanvas.panelHeight - this.handsView.cellHeight;
        this.handsView.paint(g);
    } // draw()


    /**
     * Returns 3 gold, 2 silver, 1 bronze or 0; a time of 0 gets no medal. The loop tries gold
     * first, e.g. on track 0 a time of 80<<10 misses 77<<10 but meets 86<<10, giving 2.
     */
    public static int medalOf(int track, int time)
    {
        if (time == 0)
        {
            return 0;
        }
        for (int medal = 3; medal > 0; medal--)
        {
            if (time <= PlayerCar.medalTimes[track][3 - medal])
            {
                return medal;
            }
        }
        return 0;
    } // medalOf()


    // how many of the six tracks hold a gold time
    public static int goldCount()
    {
        int count = 0;
        for (int t = 0; t < 6; t++)
        {
            // Score list 0 holds each track's time, read by track number.
            if (PlayerCar.medalOf(t, GameData.getScore(0, t)) == 3)
            {
                count++;
            }
        }
        return count;
    } // goldCount()


    // m'ss'cc from 1/1024 s
    public static String formatTime(int time)
    {
        // The product is taken in long so large times do not overflow int; fractions are dropped,
        // e.g. 81920 gives 8000 hundredths, 80 seconds, "1'20'00".
        int hundredths = (int)((long)time * 100 >> 10);
        int seconds = hundredths / 100;
        StringBuffer buffer = new StringBuffer(8);
        buffer.append(seconds / 60).append('\'');
        if (seconds % 60 < 10)
        {
            buffer.append('0');
        }
        buffer.append(seconds % 60).append('\'');
        if (hundredths % 100 < 10)
        {
            buffer.append('0');
        }
        buffer.append(hundredths % 100);
        return buffer.toString();
    } // formatTime()

} // class PlayerCar
