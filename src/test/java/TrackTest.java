/*
 * Loads each of the three track records both forward and mirrored, and compares segment, gate and
 * lane image data between the two loads; it also pages through Help in all five languages,
 * measuring each line against the panel width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest
{
    // each track loads forward and mirrored: a lap of 30 to 40 s at top speed with bends both ways,
    // one bad lane at a time, three gates, the start on segment 0
    @Test
    public void tracksLoadForwardAndMirrored()
    {
        Phone.open();
        Phone.toMenu();
        // These are the three track records held by the canvas; currentData is set again before
        // each load so that the forward and mirrored loads read the same record.
        byte[][] records = { Phone.canvas.trackDataA, Phone.canvas.trackDataB, Phone.canvas.trackDataC };
        for (int t = 0; t < 3; t++)
        {
            Phone.canvas.currentData = records[t];
            Phone.canvas.loadTrack(false);
            Track forward = RallyCanvas.track;
            Phone.canvas.currentData = records[t];
            Phone.canvas.loadTrack(true);
            Track mirrored = RallyCanvas.track;

            int n = forward.segments.length;
            assertEquals(n, mirrored.segments.length);
            // At 180 units per second, a lap of 30 to 40 s is 5400 to 7200 units.
            assertTrue(forward.totalLength >= 180 * 30 && forward.totalLength <= 180 * 40);
            boolean left = false;
            boolean right = false;
            for (int i = 0; i < n; i++)
            {
                RoadSegment f = forward.segments[i];
                // Mirroring reverses the segment order, so segment i pairs with n − 1 − i, with
                // every left and right field swapped and the bend and angle negated.
                RoadSegment m = mirrored.segments[n - 1 - i];
                left |= f.curvature < -5;
                right |= f.curvature > 5;
                assertTrue(f.leftLane == 0 || f.rightLane == 0);
                assertEquals(-f.curvature, m.curvature);
                assertEquals(-f.angle, m.angle);
                assertEquals(f.length, m.length);
                assertEquals(f.leftLane, m.rightLane);
                assertEquals(f.rightLane, m.leftLane);
                assertEquals(f.leftObject, m.rightObject);
                assertEquals(f.rightObject, m.leftObject);
            }
            assertTrue(left && right);

            // Gate 0 stays on segment 0, while the other two swap and count from the end: with 39
            // segments and gates 0, 13, 26, the mirrored gates are 0, 39 − 26 = 13 and 39 − 13 =
            // 26.
            assertEquals(0, forward.gateSegments[0]);
            assertTrue(forward.gateSegments[0] < forward.gateSegments[1] && forward.gateSegments[1] < forward.gateSegments[2]);
            assertEquals(0, mirrored.gateSegments[0]);
            assertEquals(n - forward.gateSegments[2], mirrored.gateSegments[1]);
            assertEquals(n - forward.gateSegments[1], mirrored.gateSegments[2]);
            assertEquals(3, forward.laneImages.length);
        }
    }

    // Help shows the chosen language's help five lines a page, each line inside the screen, a heading first
    @Test
    public void helpReadsInEveryLanguage()
    {
        String[] headings = { "Controls:", "Commandes:", "Steuerung:", "Comandi:", "Controles:" };
        Phone.open();
        Phone.toMenu();
        // Two RIGHT presses from the menu reach Help, menu stage 2.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        for (int language = 0; language < 5; language++)
        {
            if (language > 0)
            {
                // These three presses select the next language and come back to Help, as the stage
                // check below confirms.
                Phone.press(Phone.RIGHT);
                Phone.press(Phone.DOWN);
                Phone.press(Phone.LEFT);
            }
            assertEquals(2, RallyCanvas.menuStage);
            int lines = 0;
            for (int page = 0; page < 5; page++)
            {
                Phone.frame();
                // after the menu item's name, each line is drawn twice: its shadow, then itself
                for (int i = 2; i < Phone.screen.texts.size(); i += 2)
                {
                    String line = (String)Phone.screen.texts.elementAt(i);
                    if (page == 0 && i == 2)
                    {
                        assertEquals(headings[language], line);
                    }
                    assertTrue(line, GameData.smallFont.stringWidth(line) <= RallyCanvas.panelWidth);
                    lines++;
                }
                Phone.press(Phone.DOWN);
            }
            // Five pages of five lines make 25; the fifth DOWN leaves selectedItem at 4, and one
            // more DOWN does not move it past that.
            assertEquals(25, lines);
            assertEquals(4, RallyCanvas.selectedItem);
            Phone.press(Phone.DOWN);
            assertEquals(4, RallyCanvas.selectedItem);
        }
    }
}
