/*
 * Drives the emulated game through the quit question twice, tapping keys and waiting for canvas
 * states through the Phone helpers: first from a paused race, where the right soft key answers No
 * and the left one Yes, then from the main menu, where Yes ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
    static void asksToQuit()
    {
        // the paused race is drawn once; ask for it again, as showNotify does
        RallyCanvas.repaintPause = true;
        Phone.screen.texts.removeAllElements();
        Phone.canvas.paint(Phone.screen);
        assertTrue(Phone.screen.texts.toString(), Phone.screen.shows("Do you want") && Phone.screen.shows("to quit?"));
        assertTrue(Phone.screen.shows("Yes") && Phone.screen.shows("No"));
    }

    // the quit question: in a race No drives on and Yes goes back to the menu; in the menu No stays, Yes ends the game
    @Test
    public void noStaysYesLeaves() throws Exception
    {
        Phone.start();
        // Up to 30 taps, 300 ms apart, push past the start screens until the menu state 2 appears.
        for (int i = 0; i < 30 && Phone.canvas.state != 2; i++)
        {
            Phone.tap(Phone.FIRE);
            Thread.sleep(300);
        }
        assertTrue(Phone.await(2));
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.await(3));

        // The first right soft tap opens the pause menu; a second one answers No and closes it,
        // with the race still in state 3.
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(RallyCanvas.pauseMenuOpen);
        asksToQuit();
        Phone.tap(Phone.RIGHT_SOFT);
        assertFalse(RallyCanvas.pauseMenuOpen);
        assertEquals(3, Phone.canvas.state);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(Phone.await(2));

        for (int i = 0; i < 7; i++)
        {
            Phone.tap(Phone.RIGHT);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(11, RallyCanvas.menuStage);
        asksToQuit();
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(7, RallyCanvas.menuStage);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof EdgeRally);

        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.LEFT_SOFT);
        // The MIDlet is left asynchronously, so the test polls for up to about 5 s (500 × 10 ms)
        // before checking that it is gone.
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() instanceof EdgeRally; i++)
        {
            Thread.sleep(10);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EdgeRally);
    }
}
