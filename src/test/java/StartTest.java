/*
 * Starts the game in the emulator and records each distinct canvas state it passes through on the
 * way to the menu state 2, tapping FIRE whenever a state lasts over 300 ms; it then checks the
 * order of those states, the saved language and the menu stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest
{
    // started by the emulator, the game goes splash, title, language list (first run), loading, menu
    @Test
    public void startsOnTheSplashAndReachesTheMenu() throws Exception
    {
        Phone.start();
        Vector seen = new Vector();
        long still = System.currentTimeMillis();
        for (int i = 0; i < 6000 && Phone.canvas.state != 2; i++)
        {
            Integer state = new Integer(Phone.canvas.state);
            if (seen.isEmpty() || !seen.lastElement().equals(state))
            {
                seen.addElement(state);
                still = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - still > 300)
            {
                Phone.tap(Phone.FIRE);
                still = System.currentTimeMillis();
            }
            Thread.sleep(5);
        }
        // The loop exits on state 2 without recording it, so it is appended here; if 2 was already
        // recorded, the pattern's optional trailing 2 absorbs the repeat.
        seen.addElement(new Integer(Phone.canvas.state));
        String walk = seen.toString();
        assertTrue(walk, walk.matches("\\[7, 1, (6, )?8, 6, 2(, 2)?\\]"));
        assertEquals(1, GameData.readByte(GameData.languageOffset));
        assertEquals(0, RallyCanvas.menuStage);
    }
}
