import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class RoadTest
{
    static int offset;

    // which way the road turns all along from 30 units ahead to the given distance: 1 right, -1 left, 0 neither
    static int bendAhead(int gap)
    {
        PlayerCar car = RallyCanvas.playerCar;
        RoadSegment[] road = RallyCanvas.track.segments;
        int segment = car.segment;
        int distance = car.distance;
        int turn = 0;
        for (int d = 0; d <= gap; d++, distance++)
        {
            // Steps across segment ends and wraps around the lap.
            while (distance >= road[segment].length)
            {
                distance -= road[segment].length;
                segment = (segment + 1) % road.length;
            }
            // Curvature beyond ±5 counts as a bend, as in TrackTest.
            int way = (road[segment].curvature > 5) ? 1 : ((road[segment].curvature < -5) ? -1 : 0);
            // From depth 30 on, every segment must turn the same way; a straight or a change of
            // way gives 0.
            if (d >= 30 && (way == 0 || turn != 0 && way != turn))
            {
                return 0;
            }
            turn = (d >= 30) ? way : 0;
        }
        return turn;
    }

    // in a race, the road centre that the view hands to an opponent ahead lies the way the bends turn, forward and mirrored
    @Test
    public void roadTurnsWithTheBends()
    {
        Phone.open();
        Phone.toMenu();
        for (int track = 0; track < 2; track++)
        {
            Phone.race(track);
            // an opponent that stops where it is, and tells how far from a straight road's centre it is drawn
            RacerCar spy = new RacerCar(0, 0, 0)
            {
                public void paint(Graphics g, int x, int y)
                {
                    // Perspective scale in 8.8: gap 30 gives (98 << 8) / 98 = 256, that is 1.0;
                    // gap 127 gives 256 / 98 = 2.
                    int s = ((128 - this.gap) << 8) / 98;
                    // Taking away where a straight road's centre would be, moved by the player's
                    // scaled x, leaves only the bend's shift.
                    offset = x - (RallyCanvas.panelCenterX - ((RallyCanvas.playerCar.x >> 8) * s >> 8));
                    super.paint(g, x, y);
                }
            };
            // The spy borrows a real opponent's frames so super.paint has images to draw.
            spy.bodyFrames = RallyCanvas.opponents[0].bodyFrames;
            RallyCanvas.opponents[0] = spy;
            int[] seen = new int[3];
            for (int i = 0; i < 3000 && RallyCanvas.playerCar.state < 2; i++)
            {
                Phone.hold(Phone.steer(true));
                spy.segment = RallyCanvas.playerCar.segment;
                // 100 units ahead in 8.8 progress; the frame then sets spy.gap.
                spy.progress = RallyCanvas.playerCar.progress + (100 << 8);
                offset = 0;
                Phone.frame();
                int turn = bendAhead(spy.gap);
                if (spy.drawn && turn != 0)
                {
                    // The drawn shift must have the same sign as the turn.
                    assertTrue(turn * offset > 0);
                    seen[turn + 1]++;
                }
            }
            Phone.hold(0);
            // Both left (seen[0]) and right (seen[2]) bends must have been checked more than 10
            // times on each track.
            assertTrue(seen[0] > 10 && seen[2] > 10);
            // Pause, then Yes, back to the menu.
            Phone.press(Phone.RIGHT_SOFT);
            Phone.press(Phone.LEFT_SOFT);
            assertEquals(2, Phone.canvas.state);
        }
    }

    // on a level straight an opponent is drawn at every depth the view reaches, 30 to 127 units ahead
    @Test
    public void opponentShowsAtEveryDepth()
    {
        Phone.open();
        Phone.toMenu();
        Phone.race(0);
        RacerCar other = RallyCanvas.opponents[0];
        // With speed 0 the opponent stays where it is put, so gap equals the progress step.
        other.speed = 0;
        for (int gap = 30; gap < 128; gap++)
        {
            other.segment = RallyCanvas.playerCar.segment;
            other.progress = RallyCanvas.playerCar.progress + (gap << 8);
            Phone.frame();
            assertEquals(gap, other.gap);
            assertTrue(other.drawn);
        }
    }

    static int lines()
    {
        // Resets the count so only the next frame's lines are counted.
        Phone.screen.lines = 0;
        Phone.frame();
        return Phone.screen.lines;
    }

    // rain: none on a dry track's preview, and while it is stopped nothing moves or is drawn; a dry spell ends;
    // the drops fall by the speed, and a new seed scatters them anew
    @Test
    public void rainFallsWithDrySpells()
    {
        Phone.open();
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertEquals(0, lines());
        Phone.press(Phone.RIGHT);
        assertTrue(lines() > 0);

        Track.rainStopped = true;
        // 300 must run out within 20 frames, so the dry spell falls by at least 15 a frame.
        Track.drySpell = 300;
        int[] before = (int[])Track.dropY.clone();
        assertEquals(0, lines());
        // Stopped rain leaves the drops where they are.
        assertEquals(before[0], Track.dropY[0]);
        for (int i = 0; i < 20 && Track.drySpell > 0; i++)
        {
            Phone.frame();
        }
        assertEquals(0, Track.drySpell);
        assertTrue(lines() > 0);

        Track.setRainBox(0, 0, 176, 208, 208);
        Track.rainSpeed = 256 << 8;
        // The first call follows setRainBox; drops are compared from the second call on.
        Track.moveRain(32, false, 1, 0, 1);
        before = (int[])Track.dropY.clone();
        Track.moveRain(32, false, 1, 0, 1);
        for (int i = 0; i < before.length; i++)
        {
            // Each drop moves 8 pixels (8 << 8) and wraps at the box height of 208.
            assertEquals((before[i] + (8 << 8)) % (208 << 8), Track.dropY[i]);
        }
        // A new seed: if every drop had moved the same 16, nothing would have been scattered anew.
        Track.moveRain(32, false, 2, 0, 1);
        int moved = 0;
        for (int i = 0; i < before.length; i++)
        {
            moved += (Track.dropY[i] == (before[i] + (16 << 8)) % (208 << 8)) ? 1 : 0;
        }
        assertFalse(moved == before.length);
    }
}
