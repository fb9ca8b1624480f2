/*
 * Holds an image either as an ARGB int buffer or as a platform Image, and each operation branches
 * on whether pixels is null. Images come from encoded bytes (optionally with alpha stored in a
 * lower half), from a region copy, or from nearest-neighbour scaling of another PixelImage.
 * tintPixels recolours the buffer in place, and draw renders through an Image built from the
 * buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage
{
  public int[] pixels;
  public Image image;
  public Image cachedImage;
  public int width;
  public int height;
  /**
   * log2 of the width when it is a power of two from 2 to 128, otherwise 0, as computed by
   * sizeToShift.
   */
  public int widthShift;
  public int heightShift;
  public int alphaMask;

  /**
   * With pixels false the buffer is null, so copyFrom, draw and tintPixels fall back to the image
   * field or do nothing.
   */
  public void allocate(int w, int h, boolean pixels)
  {
    this.width = w;
    this.height = h;
    this.widthShift = sizeToShift(this.width);
    this.heightShift = sizeToShift(this.height);
    if(pixels)
      this.pixels = new int[this.width * this.height];
    else
      this.pixels = null;
    this.alphaMask = 0xf << 24; 
  }

  public PixelImage(int w, int h) 
  {
    allocate(w, h, true);
  }

  /**
   * Decodes the bytes with the platform decoder; for example, a 32x64 source without rgba yields a
   * 32x32 image.
   */
  public PixelImage(byte[] d, boolean rgba)
  {
    Image source = Image.createImage(d, 0, d.length);

    // Without rgba the lower half of the source image holds the alpha channel
    int[] alpha = null;
    if(rgba)
      allocate(source.getWidth(), source.getHeight(), rgba);
    else
    {
      allocate(source.getWidth(), source.getHeight() / 2, true);
      alpha = new int[this.width * this.height];
    }
    
    source.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);

    if(alpha != null)
    {
      // Reads the lower half, starting at row height; its blue byte becomes the alpha of the
      // matching upper-half pixel.
      source.getRGB(alpha, 0, this.width, 0, this.height, this.width, this.height);
      for(int j = 0; j < this.height; j++)
        for(int i = 0; i < this.width; i++)
          this.pixels[i + j * this.width] = (this.pixels[i + j * this.width] & 0xffffff) | ((alpha[i + j * this.width] & 0xff) << 24);
    }
  }

  public PixelImage(PixelImage image, int w, int h, int x, int y)
  {
    allocate(w, h, true);
    copyFrom(image, x, y);
  }

  public PixelImage(PixelImage image, int w, int h)
  {
    allocate(w, h, true);

    if(image.pixels != null)
    {
      // Nearest-neighbour scaling in 16.16 fixed point
      int xdelta = (image.width << 16) / this.width;
      int ydelta = (image.height << 16) / this.height;
      int sy = 0;
      for(int y = 0; y < this.height; y++)
      {
        int sx = 0;
        for(int x = 0; x < this.width; x++)
        {
          // The integer part of each 16.16 position picks the source pixel, and the fixed step
          // keeps indices below the source size.
          int pixel = image.pixels[(sx >> 16) + (sy >> 16) * image.width];
          this.pixels[x + y * this.width] = pixel;
          sx += xdelta;
        }
        sy += ydelta;
      }
    }
    else // without a pixel buffer, scale a full copy of the image
      this.pixels = new PixelImage(new PixelImage(image, image.width, image.height, 0, 0), w, h).pixels;
  }

  public void flush()
  {
  }

  /**
   * Example: 64 returns 6, while 100 or 256 return 0.
   */
  public int sizeToShift(int size)
  {
    switch(size)
    {
      case 2:
        return 1;
      case 4:
        return 2;
      case 8:
        return 3;
      case 16:
        return 4;
      case 32:
        return 5;
      case 64:
        return 6;
      case 128:
        return 7;
      default:
        return 0;
    }
  }

  /**
   * Copies the width x height region whose top-left corner is (sx, sy) in src, so that region must
   * lie inside src.
   */
  public void copyFrom(PixelImage src, int sx, int sy)
  {
    if(this.pixels != null)
    {
      if(src.pixels == null)
        src.image.getRGB(this.pixels, 0, width, sx, sy, width, height);
      else
      {
        for(int y = 0; y < this.height; y++)
        {
          for(int x = 0; x < this.width; x++)
          {
            this.pixels[x + y * this.width] =
              src.pixels[(x + sx) + (y + sy) * src.width]; 
          }
        }
      }
    }
    else
      this.image.getGraphics().drawRegion(src.image, sx, sy, this.width, this.height, 0, 0, 0, 0);
  }

  public void tintPixels(int r, int g, int b, int keyR, int keyG, int keyB)
  {
    if(this.pixels != null) {
      for(int i = 0; i < this.width * this.height; i++) {
        int a = (this.pixels[i] & 0xff000000) >> 24 & 0xff;
        int pr = (this.pixels[i] & 0x00ff0000) >> 16 & 0xff;
        int pg = (this.pixels[i] & 0x0000ff00) >> 8 & 0xff;
        int pb = (this.pixels[i] & 0x000000ff) >> 0 & 0xff;

        // A white key selects multiply mode, where each channel is scaled by tint/256: red 200
        // with r 128 becomes 100. Any other key replaces only exact colour matches with (r, g, b)
        // and keeps their alpha.
        if(keyR == 0xff && keyG == 0xff && keyB == 0xff) {
          // A full white tint would change pixels only slightly, so they are left as they are.
          if(r == 0xff && g == 0xff && b == 0xff)
            continue;
          pr = pr * r >> 8;
          pg = pg * g >> 8;
          pb = pb * b >> 8;
          this.pixels[i] = (a << 24) | (pr << 16) | (pg << 8) | pb;
        }
        else
        { 
          if(keyR == pr && keyG == pg && keyB == pb)
          {
            this.pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
          }
        }
      }
    }
  }

  public void draw(Graphics g, int sx, int sy, int x, int y, int w, int h, int transform)
  {
    if(this.pixels != null) {
      // The Image is built from the buffer at the first draw and reused by every later draw.
      if(this.cachedImage == null)
          // lazily build a drawable image from the pixel buffer
        this.cachedImage = Image.createRGBImage(this.pixels, this.width, this.height, true);
      g.drawRegion(this.cachedImage, sx, sy, w, h, transform, x, y, 0);
    }
    else
      g.drawRegion(this.image, sx, sy, w, h, transform, x, y, 0);
  }
}
