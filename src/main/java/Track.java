/*
 * Holds a track's segments with running lap positions and hill heights, and draws the view ahead
 * of the player's car. initialize() must run once segments are set, because ahead(), addSlot() and
 * drawScene() read starts, heights and totalLength. drawScene() projects the ground strip by strip
 * from near to far, recording each row's screen position. It then draws roadside objects, gates
 * and opponents from far to near on the rows a crest does not hide, and finally the rain. update()
 * drives the weather: on wet tracks showers alternate with dry spells, and on dry tracks the left
 * ground colour now and then glares. The rain's drops and timers are static, shared by
 * scatterRain, moveRain, drawRain and stopRain.
 */
import javax.microedition.lcdui.Graphics;

public class Track
{
    // the sine table: one full turn in angleSteps steps, values in 1.15 fixed point
    public static final int angleSteps = 1024;
    /**
     * Index 0 to 1023 covers one turn, with values from -32767 to 32767.
     */
    public static final short[] sineTable = new short[angleSteps];

    // the rain shower: drops in 8.8 pixels inside the box they are drawn in
    public static boolean rainStopped = true;
    /**
     * Fall rate in 8.8 pixels per second for a step of 1; update() sets 30720, 120 pixels a
     * second.
     */
    public static int rainSpeed;
    /**
     * Milliseconds left before rain may start again; moveRain counts it down.
     */
    public static int drySpell;
    static int[] dropX;
    static int[] dropY;
    /**
     * The area drops are scattered over, which may differ from the box they wrap in and are drawn
     * at.
     */
    static int viewWidth;
    static int viewHeight;
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int fallHeight;
    /**
     * -1 makes the first moveRain with any seed scatter the drops.
     */
    static int lastSeed = -1;
    /**
     * The sideways length of each drawn streak, the last stepX given to moveRain.
     */
    static int slantX;

    public RoadSegment[] segments;
    /**
     * Segment index of each of three gates; drawSlot finds the gate image by matching a slot's
     * segment here, and gate 0 also carries the flag.
     */
    public byte[] gateSegments = new byte[3];

    /**
     * Ground colours left and right of the road; the init values let the left side return after a
     * glare.
     */
    public int leftRed;
    public int leftGreen;
    public int leftBlue;
    public int rightRed;
    public int rightGreen;
    public int rightBlue;
    public int initLeftRed;
    public int initLeftGreen;
    public int initLeftBlue;

    public PixelImage leftImage;
    public PixelImage rightImage;
    public PixelImage horizonImage;
    public PixelImage[] laneImages;
    public PixelImage[][] objectFrames;
    public PixelImage[] gateImages;
    public GlyphText flagFrames;

    /**
     * Two lists of slotCount entries, index list * slotCount + slot; list 0 is the left side. Type
     * 1 is a gate, and slotCenters is the place on the lap.
     */
    public byte[] slotTypes;
    public int[] slotSegments;
    public int[] slotPositions;
    public int[] slotCenters;
    public int slotCursor;
    public int slotCount;

    public boolean finished;
    public int lapTotal;

    // where each segment starts along the lap, and the hill height there
    public int[] starts;
    public int[] heights;
    public int totalLength;

    boolean wet;
    boolean glaring;
    int weatherTimer;
    /**
     * Horizon scroll in 8.8 pixels, grown by bends while driving.
     */
    int horizonX;
    int flagTimer;
    PixelImage[][] gateFrames;

    // the view rows, one a unit from 30 to 127 units ahead
    int[] rowX = new int[98];
    int[] rowY = new int[98];
    boolean[] rowShown = new boolean[98];
    /**
     * Up to 16 slots found in view this frame, with their depths.
     */
    int[] aheadSlots = new int[16];
    int[] aheadDepths = new int[16];


    static
    {
        for (int i = 0; i < Track.angleSteps; i++)
        {
            // Scaled to 1.15 fixed point.
            Track.sineTable[i] = (short)(Math.sin(i * 2 * Math.PI / Track.angleSteps) * 32767);
        }
    } // static


    public static int cosine(int angle)
    {
        // A quarter turn ahead of the sine; angle must not be negative, as % keeps the sign.
        return Track.sineTable[(angle + (Track.angleSteps >> 2)) % Track.angleSteps];
    } // cosine()


    public static void scatterRain(int x, int y, int width, int height, int count)
    {
        Track.viewWidth = width;
        Track.viewHeight = height;
        Track.dropX = new int[count];
        Track.dropY = new int[count];
        // At first the drops wrap in the same box they are scattered over, falling its full
        // height.
        Track.setRainBox(x, y, width, height, height);
        Track.scatter();
    } // scatterRain()


    public static void setRainBox(int x, int y, int width, int height, int fall)
    {
        Track.boxX = x;
        Track.boxY = y;
        Track.boxWidth = width;
        Track.fallHeight = fall;
    } // setRainBox()


    static void scatter()
    {
        for (int i = 0; i < Track.dropX.length; i++)
        {
            // Kept in 8.8 so moveRain can add fractions of a pixel.
            Track.dropX[i] = (GameData.nextRandom() % Track.viewWidth) << 8;
            Track.dropY[i] = (GameData.nextRandom() % Track.viewHeight) << 8;
        }
    } // scatter()


    public static void moveRain(int delta, boolean driving, int seed, int stepX, int stepY)
    {
        if (Track.drySpell > 0)
        {
            // Frame time comes in 1/1024 s; times 1000 >> 10 turns it to milliseconds, counted
            // even while rain has stopped.
            Track.drySpell -= delta * 1000 >> 10;
            if (Track.drySpell < 0)
            {
                Track.drySpell = 0;
            }
        }
        if (Track.rainStopped || Track.dropX == null)
        {
            return;
        }
        // update() always passes 0, so drops are scattered once after each reset of lastSeed.
        if (seed != Track.lastSeed)
        {
            Track.lastSeed = seed;
            Track.scatter();
        }
        Track.slantX = stepX;
        // e.g. rainSpeed 30720 and delta 32 give 960, so with stepY 1 a drop falls 3.75 pixels a
        // frame.
        int move = Track.rainSpeed * delta >> 10;
        int width = Track.boxWidth << 8;
        int fall = Track.fallHeight << 8;
        for (int i = 0; i < Track.dropX.length; i++)
        {
            Track.dropX[i] += stepX * move;
            Track.dropY[i] += stepY * move;
            // Each drop moves from the box's middle by its offset times delta/2048 sideways and
            // half that downward; at delta 32 that is 1/64 of the offset.
            if (driving)
            {
                // on a moving windscreen the drops run outward
                Track.dropX[i] += (Track.dropX[i] - (width >> 1)) * delta >> 11;
                Track.dropY[i] += (Track.dropY[i] - (fall >> 1)) * delta >> 12;
            }
            // Adding width before the second % wraps negative positions into 0 up to width too.
            Track.dropX[i] = ((Track.dropX[i] % width) + width) % width;
            if (Track.dropY[i] >= fall || Track.dropY[i] < 0)
            {
                // the drop starts again at the top
                Track.dropY[i] = ((Track.dropY[i] % fall) + fall) % fall;
            }
        }
    } // moveRain()


    public static void drawRain(Graphics g)
    {
        if (Track.rainStopped || Track.dropX == null)
        {
            return;
        }
        // Each drop is a 3-pixel streak leaning by slantX.
        g.setColor(200, 220, 255);
        for (int i = 0; i < Track.dropX.length; i++)
        {
            int x = Track.boxX + (Track.dropX[i] >> 8);
            int y = Track.boxY + (Track.dropY[i] >> 8);
            g.drawLine(x, y, x + Track.slantX, y + 3);
        }
    } // drawRain()


    public static void stopRain()
    {
        Track.rainStopped = true;
        Track.drySpell = 0;
        // With no drops, moveRain and drawRain return at once until scatterRain runs again.
        Track.dropX = null;
        Track.dropY = null;
        Track.lastSeed = -1;
    } // stopRain()


    public void initialize()
    {
        int count = this.segments.length;
        // One extra entry so that starts[count] is the lap length and heights[count] the rise over
        // a lap.
        this.starts = new int[count + 1];
        this.heights = new int[count + 1];
        for (int i = 0; i < count; i++)
        {
            this.starts[i + 1] = this.starts[i] + this.segments[i].length;
            // scaleByAngle of a segment's full length gives its height change, added up segment by
            // segment.
            this.heights[i + 1] = this.heights[i] + this.segments[i].scaleByAngle(this.segments[i].length);
        }
        this.totalLength = this.starts[count];

        // odd tracks are the wet ones: the rain starts soon after the start
        this.wet = (GameData.readByte(GameData.trackOffset) & 1) == 1;
        // 40 drops spread over the view panel.
        Track.scatterRain(RallyCanvas.panelX, RallyCanvas.panelY, RallyCanvas.panelWidth, RallyCanvas.panelHeight, 40);
        Track.rainStopped = true;
        // update() starts rain once moveRain has counted this 4000 ms down.
        Track.drySpell = this.wet ? 4000 : 0;
        // On dry tracks the first glare comes after 8 seconds.
        this.weatherTimer = 8000;
    } // initialize()


    public void fillFrames(PixelImage[] frames, PixelImage src, int start, int count)
    {
        for (int k = start; k < count; k++)
        {
            // Frame k is scaled by (count - k)/count, so count 4 gives full, 3/4, 1/2 and 1/4
            // size; count also ends the loop.
            frames[k] = new PixelImage(src, src.width * (count - k) / count, src.height * (count - k) / count);
        }
    } // fillFrames()


    public void addSlot(int list, int slot, int type, int segment, int position)
    {
        // Needs initialize() first, as the centre is read from starts.
        int i = list * this.slotCount + slot;
        this.slotTypes[i] = (byte)type;
        this.slotSegments[i] = segment;
        this.slotPositions[i] = position;
        this.slotCenters[i] = this.starts[segment] + position;
    } // addSlot()


    // units from the player forward to a place on the lap
    int ahead(int place)
    {
        PlayerCar car = RallyCanvas.playerCar;
        // Adding two lap lengths keeps the sum positive before %, so the result lies from 0 to
        // totalLength - 1; e.g. lap 1000, car at 900, place 100 gives 200.
        return (place - this.starts[car.segment] - car.distance + 2 * this.totalLength) % this.totalLength;
    } // ahead()


    public void update()
    {
        // Frame time from 1/1024 s to milliseconds.
        int ms = RallyCanvas.frameDelta * 1000 >> 10;
        if (this.wet)
        {
            // rain with short dry spells
            if (Track.rainStopped)
            {
                // Once the dry spell ends, rain falls for 8 to 16 seconds and event 5 is raised.
                if (Track.drySpell == 0)
                {
                    Track.rainStopped = false;
                    Track.rainSpeed = 30720;
                    this.weatherTimer = 8000 + GameData.nextRandom() % 8000;
                    RallyCanvas.nextEvent = 5;
                }
            }
            else if ((this.weatherTimer -= ms) <= 0)
            {
                // Then a dry spell of 2 to 5 seconds follows.
                Track.rainStopped = true;
                Track.drySpell = 2000 + GameData.nextRandom() % 3000;
            }
            // Drops lean against the bend by curvature/45, and run outward while the car moves.
            int curvature = this.segments[RallyCanvas.playerCar.segment].curvature;
            Track.moveRain(RallyCanvas.frameDelta, RallyCanvas.playerCar.speed > 0, 0, -curvature / 45, 1);
        }
        else if ((this.weatherTimer -= ms) <= 0)
        {
            // now and then the sun glares for a moment
            this.glaring = !this.glaring;
            // A glare halves the left colour's distance from white, e.g. 100 becomes 177, for 1.5
            // s with event 6; afterwards the colour returns for 10 to 20 s.
            if (this.glaring)
            {
                this.leftRed = this.initLeftRed + 255 >> 1;
                this.leftGreen = this.initLeftGreen + 255 >> 1;
                this.leftBlue = this.initLeftBlue + 255 >> 1;
                this.weatherTimer = 1500;
                RallyCanvas.nextEvent = 6;
            }
            else
            {
                this.leftRed = this.initLeftRed;
                this.leftGreen = this.initLeftGreen;
                this.leftBlue = this.initLeftBlue;
                this.weatherTimer = 10000 + GameData.nextRandom() % 10000;
            }
        }
    } // update()


    public void advance(int delta)
    {
        PlayerCar car = RallyCanvas.playerCar;
        // The horizon moves by curvature times whole speed, so it stands still when the car stops.
        this.horizonX += this.segments[car.segment].curvature * (car.speed >> 8) * delta >> 10;

        // More than half a lap ahead means the slot is behind the car; the cursor steps through
        // list 0 past such slots, wrapping at the segment count.
        while (this.ahead(this.slotCenters[this.slotCursor]) > this.totalLength >> 1)
        {
            this.slotCursor = (this.slotCursor + 1) % this.segments.length;
        }

        this.flagTimer += delta;
        // One flag frame per 100 units of time, looping six frames; the loop catches up after long
        // frames.
        while (this.flagTimer >= 100)
        {
            this.flagTimer -= 100;
            this.flagFrames.setIndex((this.flagFrames.index + 1) % 6);
        }
    } // advance()


    // 8.8 size of things z units ahead: 1 at 30 units, 0 at 128
    static int scale(int z)
    {
        // e.g. z 79 gives 49 * 256 / 98 = 128, half size.
        return ((128 - z) << 8) / 98;
    } // scale()


    public void drawScene(Graphics g)
    {
        PlayerCar car = RallyCanvas.playerCar;
        int left = RallyCanvas.panelX;
        int right = RallyCanvas.panelX + RallyCanvas.panelWidth;
        int bottom = RallyCanvas.panelY + RallyCanvas.panelHeight;
        // The horizon line lies 40 pixels below the top of the panel.
        int horizon = RallyCanvas.panelY + 40;

        // sky, and the horizon scrolled with the bends
        g.setColor(120, 170, 230);
        g.fillRect(left, RallyCanvas.panelY, RallyCanvas.panelWidth, horizon - RallyCanvas.panelY);
        int w = this.horizonImage.width;
        // The first tile starts at or left of the panel edge however far horizonX has scrolled,
        // even negative.
        for (int x = left - ((this.horizonX >> 8) % w + w) % w; x < right; x += w)
        {
            this.horizonImage.draw(g, 0, 0, x, horizon - this.horizonImage.height, w, this.horizonImage.height, 0);
        }

        // the ground, strip by strip from near to far; a strip hidden by a crest is not drawn;
        // the strips nearer than the view's first row only fill the bottom where the road rises ahead
        int segment = car.segment;
        // Starts 19 ahead so the first step of the loop lands on distance + 20 at z 20; base is
        // the hill height under the car.
        int distance = car.distance + 19;
        int base = this.heights[segment] + this.segments[segment].scaleByAngle(car.distance);
        int dx = 0;
        int shift = 0;
        int top = bottom;
        // Below z 30 the scale exceeds 256, so drawRow is given 256 there and no bend or row is
        // recorded.
        for (int z = 20; z < 128; z++)
        {
            distance++;
            while (distance >= this.segments[segment].length)
            {
                distance -= this.segments[segment].length;
                segment = (segment + 1) % this.segments.length;
                if (segment == 0)
                {
                    // past the start line: the heights begin again from where the lap ended
                    base -= this.heights[this.segments.length];
                }
            }
            RoadSegment road = this.segments[segment];
            int s = Track.scale(z);
            if (z >= 30)
            {
                // Curvature is summed twice, so a bend's sideways shift grows with roughly the
                // square of depth; shift is in 16.16.
                dx += road.curvature * 27;
                shift += dx;
            }
            int rise = this.heights[segment] + road.scaleByAngle(distance) - base;
            // The car's offset moves the road the other way, less with depth.
            int x = RallyCanvas.panelCenterX + (shift >> 16) - ((car.x >> 8) * s >> 8);
            // Hills lift the row by three times the rise, scaled by depth.
            int y = horizon + ((bottom - horizon) * s >> 8) - (rise * 3 * s >> 8);
            // Only rows between this strip and the highest row drawn so far are filled, so a strip
            // behind a crest gets none.
            for (int row = y; row < top; row++)
            {
                this.drawRow(g, row, x, (s < 256) ? s : 256, road, distance);
            }
            if (z >= 30)
            {
                this.rowX[z - 30] = x;
                this.rowY[z - 30] = y;
                this.rowShown[z - 30] = y <= top;
            }
            if (y < top)
            {
                top = y;
            }
        }
        // Rows up to the horizon that no strip reached are filled with ground colours alone, scale
        // 0, split at the farthest row's x.
        for (int y = horizon; y < top; y++)
        {
            this.drawRow(g, y, this.rowX[97], 0, this.segments[segment], 0);
        }

        // roadside objects, gates and opponents, far to near
        if (this.gateFrames == null)
        {
            // Built on first draw: each of the three gates at four sizes.
            this.gateFrames = new PixelImage[3][4];
            for (int k = 0; k < 3; k++)
            {
                this.fillFrames(this.gateFrames[k], this.gateImages[k], 0, 4);
            }
        }
        int found = 0;
        for (int list = 0; list < 2; list++)
        {
            // Slots are taken from one before the cursor onward; once past the cursor, the first
            // slot 128 or more ahead ends the list, as slots follow the lap in order. At most 16
            // are kept.
            for (int k = -1; k < this.segments.length - 1 && found < this.aheadSlots.length; k++)
            {
                int slot = list * this.slotCount + (this.slotCursor + k + this.segments.length) % this.segments.length;
                int z = this.ahead(this.slotCenters[slot]);
                if (z >= 128 && k >= 0)
                {
                    break;
                }
                if (z >= 30 && z < 128)
                {
                    this.aheadSlots[found] = slot;
                    this.aheadDepths[found++] = z;
                }
            }
        }
        // Far to near so nearer sprites cover farther ones, and only on rows a crest does not
        // hide.
        for (int z = 127; z >= 30; z--)
        {
            if (this.rowShown[z - 30])
            {
                for (int i = 0; i < found; i++)
                {
                    if (this.aheadDepths[i] == z)
                    {
                        this.drawSlot(g, this.aheadSlots[i], z);
                    }
                }
                for (int i = 0; i < RallyCanvas.opponents.length; i++)
                {
                    // An opponent is drawn at the row whose depth equals its gap.
                    if (RallyCanvas.opponents[i].gap == z)
                    {
                        RallyCanvas.opponents[i].paint(g, this.rowX[z - 30], this.rowY[z - 30]);
                    }
                }
            }
        }

        // Rain is drawn last, over the whole scene.
        Track.drawRain(g);
    } // drawScene()


    // one screen row: ground, verge, the two lanes, verge, ground
    void drawRow(Graphics g, int y, int centre, int s, RoadSegment road, int distance)
    {
        // At scale 256 the half-road is 160 pixels, the same as PlayerCar.roadEdge; both verges
        // take leftImage's width.
        int half = 160 * s >> 8;
        int verge = this.leftImage.width * s >> 8;
        int edge = centre - half - verge;
        g.setColor(this.leftRed, this.leftGreen, this.leftBlue);
        g.fillRect(RallyCanvas.panelX, y, edge - RallyCanvas.panelX, 1);
        if (half > 0)
        {
            PixelImage lane = this.laneImages[road.leftLane];
            // The texture row is distance modulo the image height, so the stripes scroll as the
            // car advances.
            lane.draw(g, 0, distance % lane.height, centre - half, y, half, 1, 0);
            lane = this.laneImages[road.rightLane];
            lane.draw(g, 0, distance % lane.height, centre, y, half, 1, 0);
        }
        if (verge > 0)
        {
            this.leftImage.draw(g, 0, distance % this.leftImage.height, edge, y, verge, 1, 0);
            this.rightImage.draw(g, 0, distance % this.rightImage.height, centre + half, y, verge, 1, 0);
        }
        edge = centre + half + verge;
        g.setColor(this.rightRed, this.rightGreen, this.rightBlue);
        g.fillRect(edge, y, RallyCanvas.panelX + RallyCanvas.panelWidth - edge, 1);
    } // drawRow()


    void drawSlot(Graphics g, int slot, int z)
    {
        int row = z - 30;
        int s = Track.scale(z);
        // Nearer means larger: scale 256 gives frame 0, 128 gives 2, and far rows would give 4,
        // held at 3.
        int frame = (287 - s) >> 6;
        if (frame > 3)
        {
            frame = 3;
        }
        // Slots of list 0 stand on the left of the road.
        boolean leftSide = slot < this.slotCount;
        if (this.slotTypes[slot] == 1)
        {
            // a gate: its left half, and the same half mirrored on the right
            int k = 0;
            // The slot's segment must be one of gateSegments.
            while (this.gateSegments[k] != this.slotSegments[slot])
            {
                k++;
            }
            PixelImage gate = this.gateFrames[k][frame];
            // The left half ends at the road's middle, and the right half starts there.
            int x = leftSide ? this.rowX[row] - gate.width : this.rowX[row];
            gate.draw(g, 0, 0, x, this.rowY[row] - gate.height, gate.width, gate.height, leftSide ? 0 : 2);
            // The flag is drawn once, above the first gate's left half.
            if (k == 0 && leftSide)
            {
                this.flagFrames.originX = this.rowX[row] - (this.flagFrames.cellWidth >> 1);
                this.flagFrames.originY = this.rowY[row] - gate.height - this.flagFrames.cellHeight;
                this.flagFrames.paint(g);
            }
            return;
        }
        RoadSegment road = this.segments[this.slotSegments[slot]];
        // Kind 0 means nothing stands there; kind k uses objectFrames[k - 1].
        int kind = leftSide ? road.leftObject : road.rightObject;
        if (kind == 0)
        {
            return;
        }
        PixelImage image = this.objectFrames[kind - 1][frame];
        // Objects stand just outside the verge: half the road plus one verge, both scaled.
        int away = (160 * s >> 8) + (this.leftImage.width * s >> 8);
        int x = leftSide ? this.rowX[row] - away - image.width : this.rowX[row] + away;
        image.draw(g, 0, 0, x, this.rowY[row] - image.height, image.width, image.height, 0);
    } // drawSlot()


    public void dispose()
    {
        this.objectFrames = null;
        this.gateFrames = null;
        this.gateImages = null;
        this.laneImages = null;
        // flagFrames must still be set; stopRain also clears the shared rain.
        this.flagFrames.dispose();
        this.flagFrames = null;
        Track.stopRain();
    } // dispose()

} // class Track
