/*
 * Draws cells from a sprite sheet split into a grid of columns by rows. setIndex picks one cell as
 * the current frame, which paint draws at originX, originY with an optional transform, and
 * drawText lays out a string by looking up each character's cell in charset. setColor recopies and
 * retints the sheet from a source image when the color changes.
 */
import javax.microedition.lcdui.Graphics;

public class GlyphText
{
    public byte index;
	public short count;
	
    public byte columns;
    public byte rows;
    
	public short startX;
	public short startY;
	public short curX;
	public short curY;
	public short cellWidth;
	public short cellHeight;

    public PixelImage sheet;
    public int originX;
    public int originY;
    public int transform;
    String charset;

    public GlyphText(PixelImage sheet, String charset, int startX, int startY, int columns, int rows)
    {
        this.sheet = sheet; 
		this.charset = charset;
        
		this.startX = (short)startX;
		this.startY = (short)startY;

		this.curX = this.startX;
		
        this.columns = (byte)columns;
        this.rows = (byte)rows;
        this.count = (short)(this.columns * this.rows);
        
		// Integer division: a 100-pixel-wide sheet with 3 columns gives 33-pixel cells and drops
		// the leftover pixel.
		this.cellWidth = (short)(this.sheet.width / this.columns);
        this.cellHeight = (short)(this.sheet.height / this.rows);
		
		this.setIndex(0);
		this.transform = 0;
        
    } // GlyphText()
    

    public void dispose()
    {
    	this.charset = null;
    	this.sheet.flush(); 
    	this.sheet = null;
    } // dispose()
	   
    
    public void setIndex(int index)
    {
		// Out-of-range indices fall back to cell 0. Example: 4 columns, 10-pixel cells, index 6
		// gives row 1, curX = startX + 20, curY = startY + cellHeight.
		if (index >= 0 && index < this.count)
		{
	        this.index = (byte)index;
		}
		else
		{
			this.index = 0;
		}
        int row = this.index / this.columns;
        this.curX = (short)(this.startX + (this.index - row * this.columns) * this.cellWidth);
        this.curY = (short)(this.startY + row * this.cellHeight);
    } // setIndex()
	

    public void paint(Graphics g)
    {
        int y1 = this.originY;
        int height = this.cellHeight;
        int y2 = this.curY;

        // Transform 2 clips the cell's bottom at the panel's lower edge; a cell that starts at or
        // below that edge gets a height of zero or less and is not drawn.
        if (this.transform == 2)
        {
        	int limitY = RallyCanvas.panelY + RallyCanvas.panelHeight;
        	if (y1 + height > limitY) 
        	{
        		height = limitY - y1;
        	} 
        } 
        
        if (height > 0) 
        {
			this.sheet.draw(g, this.curX, y2, this.originX, y1, this.cellWidth, height, this.transform);	
		}
    } // paint()
	

    // copies the sheet from the image again and tints it; a text sheet keeps its color in startX, startY, curX
    public void setColor(PixelImage image, int x, int y, int red, int green, int blue)
    {
		// Skips the copy and tint when the requested color matches the stored one, so repeated
		// calls with the same color cost nothing.
		if (this.startX != red || this.startY != green || this.curX != blue)
		{
			this.startX = (short)red;
			this.startY = (short)green;
			this.curX = (short)blue;
			
			this.sheet.copyFrom(image, x, y);
			
			this.sheet.tintPixels(this.startX, this.startY, this.curX, 255, 255, 255);
			this.sheet.cachedImage = null;
		}
	} // setColor()

	
	public void drawText(Graphics g, String text, int x, int y)	
	{
		for (int i = 0; i < text.length(); i++) 
		{
			int k;
			char c = text.charAt(i); 
			
			for (k = 0; k < this.charset.length(); k++) 
			{
				if (this.charset.charAt(k) == c) 
				{
					break;
				}
			}
			
			// A character absent from charset draws nothing but still moves x by one cell, leaving
			// a gap.
			if (k < this.charset.length()) 
			{
				int row = k / this.columns;
				this.sheet.draw(g, (k - row * this.columns) * cellWidth, row * this.cellHeight, x, y, this.cellWidth, this.cellHeight, 0);
			}
		
			x += this.cellWidth;
		}
	} // drawText()


} // class GlyphText
