/*
 * Moves and draws one opponent car relative to the player's car on the shared track. update
 * advances fixed-point progress through the segment list, wrapping at the track's end, and
 * measures the signed gap in distance units to the player. paint picks a bend row from the
 * segment's curvature and a size frame from that gap, then draws the body and two jittering
 * wheels. paint reads the gap that update last computed.
 */
import javax.microedition.lcdui.Graphics;

public class RacerCar
{
    /**
     * Shared by every car and indexed as [wheel frame 0 or 1][size frame].
     */
    public static PixelImage[][] wheelFrames;

    public PixelImage[] bodyFrames;
    
    public int speed;
    public int baseX;
    public int segment;
    public int progress;
    public int distance;
    public int laps;
    public int gap;

    public boolean drawn;
    
    public byte wheelFrame;


    public RacerCar(int segment, int speed, int baseX)
    {
        this.segment = segment;
        this.distance = 0;
        this.progress = 0;
        this.baseX = baseX;
        this.laps = 0;

        // Speed is kept in 1/256 units like progress, and distance is progress / 256.
        this.speed = speed << 8;
    } // RacerCar()
    
    
    public void dispose()
    {
        for (int i = 0; i < this.bodyFrames.length; i++)
        {
        	this.bodyFrames[i].flush();
        	this.bodyFrames[i] = null;
        }
        this.bodyFrames = null;
        
        
        // Frees the static wheel frames that every car shares, so no car can paint after any car
        // has been disposed.
        if (RacerCar.wheelFrames != null)
        {
	        for (int i = 0; i < wheelFrames.length; i++)
	        {
	        	for (int j = 0; j < wheelFrames[i].length; j++)
	        	{
	        		RacerCar.wheelFrames[i][j].flush();
                    RacerCar.wheelFrames[i][j] = null;
                }
                RacerCar.wheelFrames[i] = null;
			}
			wheelFrames = null;
        }
    } // dispose()
	

    public void update(int timeDelta)
    {
        this.drawn = false;
        
        // A car more than 400 behind or 800 ahead is respawned 400 ahead of the player, in the
        // player's segment, at a speed from 90 to 109.
        if (this.gap < -400 || this.gap > 800)
        {
            this.segment = RallyCanvas.playerCar.segment;
            this.progress = RallyCanvas.playerCar.progress + (400 << 8);
            this.speed = (90 + GameData.nextRandom() % 20) << 8;
        }

        // speed * timeDelta >> 10: at speed 100 (stored as 25600) and timeDelta 40, progress grows
        // by 1000, about 3.9 distance units.
        this.progress += (this.speed * timeDelta) >> 10;

        this.distance = this.progress / 256;

        // Carries leftover progress into the following segments, wrapping to segment 0 after the
        // last.
        while (this.distance >= RallyCanvas.track.segments[this.segment].length)
        {
            this.progress -= RallyCanvas.track.segments[this.segment].length << 8;
            this.distance = this.progress / 256;
            this.segment++;
            if (this.segment >= RallyCanvas.track.segments.length)
            {
                this.segment = 0;
            }
        } // while

        this.gap = this.distance - RallyCanvas.playerCar.distance;
        
        // Adds each segment length from the player's segment up to this car's segment, turning the
        // within-segment difference into a distance along the track.
        int firstSegment = RallyCanvas.playerCar.segment;
        int currentSegment = firstSegment;
        while (currentSegment != this.segment)
        {
            this.gap += RallyCanvas.track.segments[currentSegment].length;
			currentSegment++;
            if (currentSegment >= RallyCanvas.track.segments.length)
            {
                currentSegment = 0;
            }
        } // while

        // past half a lap ahead the car is behind the player, in an earlier segment
        if (this.gap > RallyCanvas.track.totalLength >> 1)
        {
            this.gap -= RallyCanvas.track.totalLength;
        }
    } // update()
    
   
    public void paint(Graphics g, int originX, int originY)
    {
        int curvature = RallyCanvas.track.segments[this.segment].curvature;
        int flip = 0;

        this.drawn = true;

        if (curvature < 0)
        {
            flip = 2;
            curvature = -curvature;
        }

        int bendFrame;
        // A bend with absolute curvature above 45 uses row 2, above 30 row 1, otherwise row 0;
        // negative curvature mirrors the sprite with transform 2.
        if (curvature > 45)
        {
            bendFrame = 2;
        }
        else if (curvature > 30)
        {
            bendFrame = 1;
        }
        else
        {
            bendFrame = 0;
        } 
        
        int sizeFrame;
        // Larger gaps select higher frame indices, in 10-unit bands from 70 up to beyond 110.
        if (this.gap > 110)
        {
            sizeFrame = 5;
        }
        else if (this.gap > 100)
        {
            sizeFrame = 4;
        }
        else if (this.gap > 90)
        {
            sizeFrame = 3;
        }
        else if (this.gap > 80)
        {
            sizeFrame = 2;
        }
        else if (this.gap > 70)
        {
            sizeFrame = 1;
        }
        else
        {
            sizeFrame = 0;
        } 
        
        int frameHeight = this.bodyFrames[sizeFrame].height / 3;
        int offset = (30 << 15);
        int size = this.gap;
        if (size > 120) 
        {
			size = 120;
		}
        // Horizontal placement is x = baseX - baseX * (gap - 30) / 98, with gap capped at 120. At
        // gap 30 the car sits at baseX, at 120 at baseX * 8 / 98, and at gap -68 at 2 * baseX.
        int shift = (size << 15) - offset;
        int maxShift = (98 << 15);
        int startX =  this.baseX - ((this.baseX * shift) / maxShift);
        
        this.bodyFrames[sizeFrame].draw(g, 0,  bendFrame * frameHeight, originX + startX - this.bodyFrames[sizeFrame].width / 2, originY - frameHeight, this.bodyFrames[sizeFrame].width, frameHeight, flip);
        
        // Alternates between the two wheel frames on each paint.
        this.wheelFrame ^= 1;
        
        int height = RacerCar.wheelFrames[this.wheelFrame][sizeFrame].height;
        // Offsets from -1 to 1 make each wheel jitter by up to a pixel.
        int mx = 1 - GameData.nextRandom() % 3;
        int my = 1 - GameData.nextRandom() % 3; 
        RacerCar.wheelFrames[this.wheelFrame][sizeFrame].draw(g, 0, 0, originX + startX + mx, originY - height, RacerCar.wheelFrames[this.wheelFrame][sizeFrame].width, height, 0);
        RacerCar.wheelFrames[this.wheelFrame][sizeFrame].draw(g, 0, 0, originX + startX - RacerCar.wheelFrames[this.wheelFrame][sizeFrame].width + 1 + my , originY - height, RacerCar.wheelFrames[this.wheelFrame][sizeFrame].width, height, 0);
    } // paint()

} // class RacerCar
