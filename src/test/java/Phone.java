import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * The phone of the tests: MicroEmulator without a window, with Edge Rally in it.
 * start() starts the MIDlet as the emulator does, its own thread running the frames;
 * open() builds it and shows its canvas as startApp does, and leaves the frames to the test,
 * each one the body of RallyCanvas.run(): the step of the state machine, then the picture.
 */
class Phone
{
    /**
     * These are the negative key codes the emulator sends for the navigation and soft keys. 35 is
     * '#'.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int POUND = 35;

    static RallyCanvas canvas;
    static Screen screen;
    static int held;

    static void start()
    {
        Headless.main(new String[] { "--usesystemclassloader", "EdgeRally" });
        canvas = RallyCanvas.instance;
        screen = new Screen();
    }

    // while the game's own thread runs: a key pressed for a tenth of a second
    static void tap(int key) throws InterruptedException
    {
        canvas.keyPressed(key);
        // The key stays down for 100 ms of real time, so the game's own thread sees it during its
        // frames.
        Thread.sleep(100);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    // while the game's own thread runs: waits up to ten seconds for a state to be entered
    static boolean await(int state) throws InterruptedException
    {
        // 1000 waits of 10 ms make ten seconds. A state counts as entered only once its transition
        // phase is back at 0.
        for (int i = 0; i < 1000 && (canvas.state != state || canvas.transitionPhase != 0); i++)
        {
            Thread.sleep(10);
        }
        return canvas.state == state && canvas.transitionPhase == 0;
    }

    static void open()
    {
        Headless.main(new String[] { "--usesystemclassloader" });
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        // a new phone: nothing saved yet
        GameData.deleteSave();
        GameData.saveData = null;
        EdgeRally midlet = new EdgeRally();
        MIDletBridge.setCurrentMIDlet(midlet);
        Display.getDisplay(midlet).setCurrent(RallyCanvas.instance);
        canvas = RallyCanvas.instance;
        screen = new Screen();
    }

    static void frame()
    {
        // Each frame lasts 32 of 1024 units, 32 frames a second, so a run does not depend on the
        // clock.
        RallyCanvas.frameDelta = 32;
        canvas.updateState();
        // The words are cleared before painting, so shows() sees only this frame.
        screen.texts.removeAllElements();
        canvas.paint(screen);
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            frame();
        }
    }

    // a key pressed for one frame
    static void press(int key)
    {
        // The key is down for one frame and up for the next, so the game sees both the press and
        // the release.
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    // a key held down from now on (0: none), as the player's thumb moves from key to key
    static void hold(int key)
    {
        // The old key is released before the new one is pressed, and nothing is sent while the key
        // stays the same.
        if (key != held)
        {
            if (held != 0)
            {
                canvas.keyReleased(held);
            }
            if (key != 0)
            {
                canvas.keyPressed(key);
            }
            held = key;
        }
    }

    // from the language list, or the title, to the main menu
    static void toMenu()
    {
        // This gives up after 400 presses if the menu, state 2, never comes.
        for (int i = 0; i < 400 && canvas.state != 2; i++)
        {
            press(FIRE);
        }
    }

    // from the main menu into a race on the given track, through the carousel
    static void race(int track)
    {
        press(LEFT);
        press(FIRE);
        // Five LEFT presses bring back the first of six tracks if the carousel does not wrap. The
        // RIGHT presses then count from it.
        for (int i = 0; i < 5; i++)
        {
            press(LEFT);
        }
        for (int i = 0; i < track; i++)
        {
            press(RIGHT);
        }
        press(FIRE);
    }

    // drives the race frame by frame until it is over; clean keeps to the clean lane, else the car
    // seeks the mud and leaves the road in the bends
    static void drive(boolean clean)
    {
        // 20000 frames is about 625 s. The loop also ends when the race screen is left or the car
        // has finished or is out.
        for (int i = 0; i < 20000 && canvas.state == 3 && RallyCanvas.playerCar.state < 2; i++)
        {
            hold(steer(clean));
            frame();
        }
        // No key stays held after the race.
        hold(0);
    }

    static int steer(boolean clean)
    {
        PlayerCar car = RallyCanvas.playerCar;
        RoadSegment[] road = RallyCanvas.track.segments;
        RoadSegment now = road[car.segment];
        RoadSegment next = road[(car.segment + 1) % road.length];
        // Within 200 units of the segment's end, the next segment's lane and bend count too.
        boolean near = now.length - car.distance < 200;
        // +80 and -80 are the middles of the right and left lanes, each 160 pixels from the centre
        // to the road's edge.
        int target = 80;
        int bend = Math.abs(now.curvature);
        if (near && Math.abs(next.curvature) > bend)
        {
            bend = Math.abs(next.curvature);
        }
        if (clean)
        {
            if (now.rightLane != 0 || near && next.rightLane != 0)
            {
                target = -80;
            }
            // slows down where the bend would push the car out faster than it steers
            int pace = (car.speed << 8) / car.maxSpeed;
            int push = bend * 3 * pace * pace >> 8;
            if (car.wet && !Track.rainStopped)
            {
                push = push * 3 >> 1;
            }
            // The car brakes when the bend's push passes three quarters of what it can steer
            // against at this pace.
            if (push > car.steering * 40 * (64 + (pace * 3 >> 2)) * 3 >> 2)
            {
                return DOWN;
            }
        }
        else
        {
            target = (now.leftLane == 2 || near && next.leftLane == 2) ? -80 : 80;
            if (now.curvature > 5 || now.curvature < -5)
            {
                // -260 is beyond the road's edge at 160, so in a bend sharper than 5 the car
                // leaves the road and takes a penalty.
                target = -260;
            }
        }
        int x = car.x >> 8;
        // A 10 pixel dead band keeps the car from swinging back and forth around its target.
        if (x < target - 10)
        {
            return RIGHT;
        }
        if (x > target + 10)
        {
            return LEFT;
        }
        return 0;
    }

    // the screen: a picture in memory, and the words drawn on it since the frame began
    static class Screen extends Graphics
    {
        Graphics g = Image.createImage(176, 220).getGraphics();
        Vector texts = new Vector();
        int lines;

        boolean shows(String text)
        {
            return texts.contains(text);
        }

        public void drawString(String text, int x, int y, int anchor)
        {
            texts.addElement(text);
            g.drawString(text, x, y, anchor);
        }

        public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
        {
            g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
        }

        public void setColor(int red, int green, int blue)
        {
            g.setColor(red, green, blue);
        }

        public void setColor(int rgb)
        {
            g.setColor(rgb);
        }

        public void fillRect(int x, int y, int w, int h)
        {
            g.fillRect(x, y, w, h);
        }

        public void drawRect(int x, int y, int w, int h)
        {
            g.drawRect(x, y, w, h);
        }

        public void drawLine(int x1, int y1, int x2, int y2)
        {
            lines++;
            g.drawLine(x1, y1, x2, y2);
        }

        public void setClip(int x, int y, int w, int h)
        {
            g.setClip(x, y, w, h);
        }

        public int getClipX()
        {
            return g.getClipX();
        }

        public int getClipY()
        {
            return g.getClipY();
        }

        public int getClipWidth()
        {
            return g.getClipWidth();
        }

        public int getClipHeight()
        {
            return g.getClipHeight();
        }

        public void setFont(Font font)
        {
            g.setFont(font);
        }

        public Font getFont()
        {
            return g.getFont();
        }
    }
}
