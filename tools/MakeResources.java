import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources of Edge Rally into src/main/resources:
 * the pack "o" (the three tracks, then blank images in GameData.imageNames order),
 * the MIDI clips and the AMR clips. Run by hand from the repository root:
 *     java tools/MakeResources.java
 * The help (h0..h4) and credits (c) texts are written by hand.
 */
public class MakeResources
{
    static final String out = "src/main/resources/";

    // every image record 3..50: width and height, and a flat colour (-1 blank) ;
    // 29, 30, 46 and 48 are stored twice as tall, the lower half their alpha mask
    static final int[][] images = {
        { 120, 80, -1 },       // 3 loading picture
        { 120, 30, -1 },       // 4 carousel title
        { 176, 112, -1 },      // 5 HUD and dialog sheet
        { 192, 64, -1 },       // 6 carousel previews, one a land
        { 176, 16, -1 },       // 7 Back02
        { 176, 16, -1 },       // 8 Back01
        { 64, 96, -1 },        // 9 Cockpit_hands01, 3 rows
        { 48, 96, -1 },        // 10 opponent, 3 frames
        { 48, 96, -1 },        // 11 opponent, 3 frames
        { 264, 40, -1 },       // 12 Cockpit_cleaner01, 3 frames
        { 80, 100, -1 },       // 13 Menu08
        { 78, 50, -1 },        // 14 Casque
        { 120, 40, -1 },       // 15 Menu06, 3 frames
        { 176, 24, -1 },       // 16 Cockpit_down01
        { 144, 40, -1 },       // 17 Menu07, 3 frames
        { 160, 16, 0x4678b4 }, // 18 terre_eau
        { 160, 16, 0x503214 }, // 19 terre_boue
        { 160, 16, 0xa06e3c }, // 20 terre
        { 160, 16, 0x6496dc }, // 21 ice_eau
        { 160, 16, 0x5a5046 }, // 22 ice_boue
        { 160, 16, 0xd2e6fa }, // 23 ice
        { 64, 64, -1 },        // 24 Back3_1
        { 64, 64, -1 },        // 25 Back2_1
        { 64, 64, -1 },        // 26 Back1_1
        { 20, 125, -1 },       // 27 Cockpit_left01
        { 40, 60, -1 },        // 28 Dryland roadside object
        { 160, 80, -1 },       // 29 gate 2
        { 160, 80, -1 },       // 30 start gate
        { 150, 40, -1 },       // 31 title
        { 40, 60, -1 },        // 32 Jungle roadside object
        { 120, 60, -1 },       // 33 Java
        { 56, 56, -1 },        // 34 Lauriers
        { 40, 60, -1 },        // 35 Iceland roadside object
        { 80, 40, -1 },        // 36 menu car
        { 176, 16, -1 },       // 37 Cockpit_up01
        { 84, 18, -1 },        // 38 menu arrows and high score frame
        { 88, 80, -1 },        // 39 title picture
        { 40, 16, 0x6e6e78 },  // 40 RockOut03
        { 40, 16, 0x827868 },  // 41 RockOut02
        { 40, 16, 0x968c82 },  // 42 RockOut01
        { 40, 16, 0x328c28 },  // 43 GrassOut02
        { 40, 16, 0x3ca032 },  // 44 GrassOut01
        { 40, 60, -1 },        // 45 Iceland roadside object
        { 176, 24, -1 },       // 46 horizon
        { 40, 60, -1 },        // 47 roadside object
        { 160, 80, -1 },       // 48 gate 3
        { 3, 3, -1 },          // 49 star
        { 72, 10, -1 },        // 50 start flags, 6 frames
    };

    // a segment: length, bend (+ right, - left), hill in degrees, left lane, right lane
    // (0 dry, 1 water, 2 mud), left object, right object (0 none, 1 or 2)
    static final int[][] jungle = {
        { 200, 0, 0, 0, 0, 1, 1 }, { 150, 0, 0, 0, 0, 2, 1 }, { 140, 25, 0, 0, 0, 1, 2 }, { 140, 35, 0, 0, 0, 1, 0 },
        { 160, 0, 3, 0, 0, 2, 2 }, { 160, 0, -3, 0, 0, 1, 1 }, { 120, -40, 0, 0, 0, 0, 2 }, { 140, -55, 0, 0, 0, 1, 0 },
        { 160, 0, 0, 0, 0, 2, 1 }, { 180, 0, 0, 2, 0, 1, 2 }, { 160, 0, 0, 0, 0, 2, 1 }, { 140, 60, 0, 0, 0, 0, 1 },
        { 140, 70, 0, 0, 0, 1, 0 }, { 160, 0, 5, 0, 0, 1, 1 }, { 160, 0, -5, 0, 0, 2, 1 }, { 180, 0, 0, 0, 1, 2, 2 },
        { 160, 0, 0, 0, 0, 1, 2 }, { 120, -30, 0, 0, 0, 1, 2 }, { 120, 30, 0, 0, 0, 2, 1 }, { 200, 0, 0, 0, 0, 1, 1 },
        { 150, -75, 0, 0, 0, 0, 2 }, { 150, -45, 0, 0, 0, 1, 0 }, { 180, 0, 0, 0, 0, 2, 1 }, { 160, 0, 0, 0, 2, 1, 2 },
        { 180, 0, 0, 0, 0, 1, 2 }, { 140, 40, 2, 0, 0, 2, 0 }, { 140, 40, -2, 0, 0, 0, 1 }, { 140, -20, 0, 0, 0, 2, 1 },
        { 160, 0, 4, 0, 0, 1, 1 }, { 160, 0, -4, 0, 0, 2, 2 }, { 140, 85, 0, 0, 0, 0, 1 }, { 160, 0, 0, 0, 0, 1, 2 },
        { 180, 0, 0, 1, 0, 2, 1 }, { 160, 0, 0, 2, 0, 1, 1 }, { 160, 0, 0, 0, 0, 2, 2 }, { 140, -35, 0, 0, 0, 1, 0 },
        { 140, 35, 0, 0, 0, 0, 2 }, { 200, 0, 0, 0, 0, 1, 1 }, { 200, 0, 0, 0, 0, 2, 2 },
    };

    static final int[][] dryland = {
        { 220, 0, 0, 0, 0, 1, 1 }, { 200, 0, 0, 0, 0, 2, 1 }, { 140, -60, 0, 0, 0, 1, 0 }, { 140, -60, 0, 0, 0, 0, 2 },
        { 200, 0, 6, 0, 0, 2, 2 }, { 200, 0, -6, 0, 0, 1, 1 }, { 160, 0, 0, 0, 2, 2, 1 }, { 160, 0, 0, 0, 0, 1, 2 },
        { 130, 80, 0, 0, 0, 0, 2 }, { 130, 50, 0, 0, 0, 1, 0 }, { 200, 0, 0, 0, 0, 2, 1 }, { 180, 0, 0, 1, 0, 1, 2 },
        { 180, 0, 0, 0, 0, 2, 1 }, { 140, -25, 0, 0, 0, 2, 1 }, { 140, 25, 0, 0, 0, 1, 2 }, { 200, 0, 4, 0, 0, 2, 1 },
        { 200, 0, -4, 0, 0, 1, 2 }, { 150, -90, 0, 0, 0, 0, 1 }, { 220, 0, 0, 0, 0, 2, 2 }, { 180, 0, 0, 2, 0, 1, 1 },
        { 180, 0, 0, 0, 0, 2, 1 }, { 140, 45, 0, 0, 0, 2, 0 }, { 140, 65, 0, 0, 0, 1, 0 }, { 200, 0, 0, 0, 0, 2, 1 },
        { 160, 0, 3, 0, 1, 1, 2 }, { 160, 0, -3, 0, 0, 2, 1 }, { 140, -40, 0, 0, 0, 0, 2 }, { 220, 0, 0, 0, 0, 1, 1 },
        { 140, 70, 0, 0, 0, 2, 0 }, { 180, 0, 0, 0, 0, 1, 2 }, { 180, 0, 0, 0, 2, 2, 1 }, { 180, 0, 0, 0, 0, 1, 2 },
        { 140, -30, 0, 0, 0, 2, 1 }, { 240, 0, 0, 0, 0, 1, 2 }, { 240, 0, 0, 0, 0, 2, 1 },
    };

    static final int[][] iceland = {
        { 200, 0, 0, 0, 0, 1, 1 }, { 140, 30, 0, 0, 0, 2, 1 }, { 140, 50, 0, 0, 0, 1, 0 }, { 160, 0, 0, 0, 0, 2, 2 },
        { 160, 0, 0, 1, 0, 2, 2 }, { 160, 0, 0, 0, 0, 1, 2 }, { 120, -50, 0, 0, 0, 0, 1 }, { 120, -70, 0, 0, 0, 1, 0 },
        { 160, 0, 4, 0, 0, 2, 2 }, { 160, 0, -4, 0, 0, 1, 1 }, { 160, 0, 0, 0, 2, 2, 1 }, { 160, 0, 0, 0, 0, 1, 2 },
        { 120, 40, 0, 0, 0, 1, 2 }, { 120, -40, 0, 0, 0, 2, 1 }, { 120, 40, 0, 0, 0, 1, 2 }, { 180, 0, 0, 0, 0, 2, 1 },
        { 180, 0, 0, 2, 0, 2, 1 }, { 160, 0, 0, 0, 0, 1, 1 }, { 140, 85, 0, 0, 0, 0, 2 }, { 160, 0, 0, 0, 0, 1, 1 },
        { 160, 0, 0, 0, 1, 1, 1 }, { 160, 0, 5, 0, 0, 2, 2 }, { 160, 0, -5, 0, 0, 1, 2 }, { 130, -60, 0, 0, 0, 0, 1 },
        { 130, -30, 0, 0, 0, 1, 0 }, { 180, 0, 0, 0, 0, 2, 1 }, { 180, 0, 0, 1, 0, 2, 1 }, { 160, 0, 0, 0, 0, 1, 2 },
        { 140, 55, 0, 0, 0, 1, 2 }, { 160, 0, 0, 0, 0, 2, 1 }, { 160, 0, 0, 0, 2, 2, 1 }, { 160, 0, 0, 0, 0, 1, 1 },
        { 120, -45, 2, 0, 0, 0, 2 }, { 120, -45, -2, 0, 0, 1, 0 }, { 180, 0, 0, 0, 0, 2, 1 }, { 140, 65, 0, 0, 0, 1, 0 },
        { 160, 0, 0, 0, 0, 2, 2 }, { 140, -25, 0, 0, 0, 1, 2 }, { 140, 25, 0, 0, 0, 2, 1 }, { 200, 0, 0, 0, 0, 1, 1 },
        { 200, 0, 0, 0, 0, 2, 2 },
    };


    public static void main(String[] args) throws IOException
    {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(pack);
        record(data, track("GrassOut01", 0x3c9628, "GrassOut02", 0x2d7d23, "terre", jungle, 13, 26));
        record(data, track("RockOut01", 0xc8aa6e, "RockOut02", 0xb49b64, "terre", dryland, 12, 23));
        record(data, track("RockOut03", 0xe6e6f0, "RockOut02", 0xdcdceb, "ice", iceland, 14, 27));
        for (int i = 0; i < images.length; i++)
        {
            int index = i + 3;
            boolean masked = index == 29 || index == 30 || index == 46 || index == 48;
            record(data, png(images[i][0], images[i][1], images[i][2], masked));
        }
        write("o", pack.toByteArray());

        int[][] tunes = {
            { 60, 64, 67, 72 },     // circuit unlocked
            { 67, 67, 67, 79 },     // start of the race
            { 72, 67, 64, 60 },     // end of the race
            { 60, 64, 67, 72, 76 }, // race won
            { 67, 63, 60, 55 },     // race lost
            { 60, 62, 64, 65, 67, 65, 64, 62 }, // theme
        };
        String[] midiNames = { "rally-circuit-debloque.mid", "rally-course-debut.mid", "rally-course-fin.mid",
            "rally-course-gagnee.mid", "rally-course-perdue.mid", "rally-theme.mid" };
        for (int i = 0; i < tunes.length; i++)
        {
            write(midiNames[i], midi(tunes[i]));
        }
        write("rally-flaqueboue-122.amr", amr());
        write("rally-flaqueeau-122.amr", amr());
    } // main()


    static byte[] track(String left, int leftColour, String right, int rightColour, String road, int[][] segments, int gate1, int gate2) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        name(data, left);
        colour(data, leftColour);
        name(data, right);
        colour(data, rightColour);
        data.writeByte(3);
        name(data, road);
        name(data, road + "_eau");
        name(data, road + "_boue");
        data.writeByte(0);
        data.writeByte(gate1);
        data.writeByte(gate2);
        data.writeByte(segments.length);
        int total = 0;
        for (int i = 0; i < segments.length; i++)
        {
            int[] s = segments[i];
            data.writeShort(-s[1]); // the game negates the bend
            data.writeShort(s[0]);
            data.writeShort(s[2]);
            data.writeByte(s[3]);
            data.writeByte(0);
            data.writeByte(0);
            data.writeByte(s[4]);
            data.writeByte(s[5]);
            data.writeByte(0);
            data.writeByte(0);
            data.writeByte(s[6]);
            data.write(new byte[6]);
            total += s[0];
        }
        System.out.println(left + ": " + segments.length + " segments, " + total + " units a lap");
        return bytes.toByteArray();
    } // track()


    static void name(DataOutputStream data, String name) throws IOException
    {
        data.writeBytes(name + ".png");
        data.writeByte(0);
    } // name()


    static void colour(DataOutputStream data, int rgb) throws IOException
    {
        data.writeByte(rgb >> 16);
        data.writeByte(rgb >> 8);
        data.writeByte(rgb);
    } // colour()


    static void record(DataOutputStream data, byte[] bytes) throws IOException
    {
        data.writeInt(bytes.length);
        data.write(bytes);
    } // record()


    // blank (transparent) or one flat colour; a masked image gets a black, transparent, lower half
    static byte[] png(int width, int height, int rgb, boolean masked) throws IOException
    {
        BufferedImage image = new BufferedImage(width, masked ? height * 2 : height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < width; x++)
            {
                image.setRGB(x, y, masked ? 0xff000000 : (rgb < 0 ? 0 : 0xff000000 | rgb));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    } // png()


    // a format 0 standard MIDI file playing the notes, an eighth each
    static byte[] midi(int[] notes) throws IOException
    {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        for (int i = 0; i < notes.length; i++)
        {
            events.write(new byte[] { 0, (byte)0x90, (byte)notes[i], 100 });
            events.write(new byte[] { 48, (byte)0x80, (byte)notes[i], 0 });
        }
        events.write(new byte[] { 0, (byte)0xff, 0x2f, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("MThd");
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(96);
        data.writeBytes("MTrk");
        data.writeInt(events.size());
        data.write(events.toByteArray());
        return bytes.toByteArray();
    } // midi()


    // an AMR narrow band file: its header, then one second of NO_DATA (silent) frames
    static byte[] amr()
    {
        byte[] bytes = new byte[6 + 50];
        System.arraycopy("#!AMR\n".getBytes(), 0, bytes, 0, 6);
        for (int i = 6; i < bytes.length; i++)
        {
            bytes[i] = 0x7c;
        }
        return bytes;
    } // amr()


    static void write(String name, byte[] bytes) throws IOException
    {
        FileOutputStream file = new FileOutputStream(new File(out + name));
        file.write(bytes);
        file.close();
    } // write()

} // class MakeResources
