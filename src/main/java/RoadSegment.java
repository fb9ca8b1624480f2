/**
 * Stores one track segment: its length, lane and scenery codes, and a heading given in degrees and
 * converted to a step in Track's angle tables, with a half-scale direction vector computed from
 * it. scaleByAngle multiplies a value by the sine of that heading.
 */
public final class RoadSegment
{
    public short dx;
    public short dy;
    public short angle;
    public short curvature;
    public short length;
    public short offset;

    public byte flags;
    public byte type;
    public byte leftLane;
    public byte rightLane;
    public byte leftObject;
    public boolean hasObstacle;
    public boolean hasPit;
    public byte bend;
    public byte detail;
    public byte rightObject;
    public byte marker;
    public byte decor;
    public byte variant;
    public byte ridge;


    public RoadSegment(int flags, int type, int leftLane, int rightLane, int angle, int length, int curvature, int leftObject, int bend, int detail, int rightObject, boolean hasObstacle, boolean hasPit, int marker, int variant, int decor, int ridge)
    {
        this.flags = (byte)flags;
        this.type = (byte)type;
        
        this.leftLane = (byte)leftLane;
        this.rightLane = (byte)rightLane;
        this.bend = (byte)bend;
        this.detail = (byte)detail;

        this.leftObject = (byte)leftObject;
        this.rightObject = (byte)rightObject;
        this.marker = (byte)marker;
        this.hasObstacle = hasObstacle;
        this.hasPit = hasPit;
        this.variant = (byte)variant;
        this.decor = (byte)decor;
        this.ridge = (byte)ridge;

        this.length = (short)length;
        // Curvature is stored with the opposite sign to the constructor argument.
        this.curvature = (short)-curvature;
        
        // degrees are converted to table steps; negative steps wrap around the table
        this.angle = (short)(angle * Track.angleSteps / 360);
        int index = this.angle;
        if (index < 0) 
        {
			index += Track.angleSteps;
		}
        // Half of the table's cosine and sine; a heading of -90 degrees wraps to three quarters of
        // the table, the same step as 270 when angleSteps is a multiple of 4.
        this.dx = (short)(Track.cosine(index) / 2);
        this.dy = (short)(Track.sineTable[index] / 2);
    } // RoadSegment()
    
 
    public int scaleByAngle(int value)
    {
        int index = this.angle;
        if (index < 0) 
        {
			index += Track.angleSteps;
		}

        // The shift by 15 treats table entries as fractions of 32768, so an entry of 16384 halves
        // the value.
        return ((value * Track.sineTable[index]) >> 15);
    } // scaleByAngle()

} // class RoadSegment
