import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SheetTest
{
    // a sheet of two 4 by 4 cells, red then green
    static PixelImage sheet()
    {
        PixelImage sheet = new PixelImage(8, 4);
        for (int i = 0; i < sheet.pixels.length; i++)
        {
            // Columns 0 to 3 are red and 4 to 7 green, so cell 0 is red and cell 1 green.
            sheet.pixels[i] = (i % 8 < 4) ? 0xffff0000 : 0xff00ff00;
        }
        return sheet;
    }

    // a text sheet that also stands somewhere on the screen still takes its glyphs from the sheet
    @Test
    public void textTakesItsGlyphsFromTheSheet()
    {
        Phone.open();
        GlyphText text = new GlyphText(sheet(), "rg", 255, 255, 2, 1);
        // The glyph lookup must not add this screen offset to the sheet position.
        text.originX = 4;
        Image screen = Image.createImage(8, 4);
        text.drawText(screen.getGraphics(), "gr", 0, 0);
        int[] row = new int[8];
        screen.getRGB(row, 0, 8, 0, 0, 8, 1);
        // "gr" drawn at 0 puts green first and red at x 4.
        assertEquals(0xff00ff00, row[0]);
        assertEquals(0xffff0000, row[4]);
    }

    // a sheet of 16 by 8 cells: the last cell can be chosen
    @Test
    public void everyCellOfABigSheet()
    {
        GlyphText cells = new GlyphText(new PixelImage(64, 32), null, 0, 0, 16, 8);
        // Cells are 64/16 = 4 by 32/8 = 4; index 127 is column 15, row 7: 60, 28.
        cells.setIndex(127);
        assertEquals(60, cells.curX);
        assertEquals(28, cells.curY);
    }

    // a picture without a pixel buffer of its own is scaled as a whole
    @Test
    public void scalingAnImageScalesAllOfIt()
    {
        Phone.open();
        PixelImage source = new PixelImage(8, 4);
        source.image = Image.createRGBImage(sheet().pixels, 8, 4, true);
        // With no pixel buffer, scaling must read the image; at half size, pixel 0 is from the red
        // half and pixel 2 from the green.
        source.pixels = null;
        PixelImage half = new PixelImage(source, 4, 2);
        assertEquals(0xffff0000, half.pixels[0]);
        assertEquals(0xff00ff00, half.pixels[2]);
    }
}
