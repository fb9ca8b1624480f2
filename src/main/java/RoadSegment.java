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
    public byte shade;
    public byte weight;
    public byte tint;
    public boolean hasObstacle;
    public boolean hasPit;
    public byte bend;
    public byte detail;
    public byte surface;
    public byte marker;
    public byte decor;
    public byte variant;
    public byte ridge;


    public RoadSegment(int flags, int type, int shade, int weight, int angle, int length, int curvature, int tint, int bend, int detail, int surface, boolean hasObstacle, boolean hasPit, int marker, int variant, int decor, int ridge)
    {
        this.flags = (byte)flags;
        this.type = (byte)type;
        
        this.shade = (byte)shade;
        this.weight = (byte)weight;
        this.bend = (byte)bend;
        this.detail = (byte)detail;

        this.tint = (byte)tint;
        this.surface = (byte)surface;
        this.marker = (byte)marker;
        this.hasObstacle = hasObstacle;
        this.hasPit = hasPit;
        this.variant = (byte)variant;
        this.decor = (byte)decor;
        this.ridge = (byte)ridge;

        this.length = (short)length;
        this.curvature = (short)-curvature;
        
        // degrees are converted to table steps; negative steps wrap around the table
        this.angle = (short)(angle * Track.angleSteps / 360);
        int index = this.angle;
        if (index < 0) 
        {
			index += Track.angleSteps;
		}
        this.dx = (short)(Track.sineAt(index) / 2);
        this.dy = (short)(Track.sineTable[index] / 2);
    } // RoadSegment()
    
 
    public int scaleByAngle(int value)
    {
        int index = this.angle;
        if (index < 0) 
        {
			index += Track.angleSteps;
		}

        return ((value * Track.sineTable[index]) >> 15);
    } // scaleByAngle()

} // class RoadSegment
