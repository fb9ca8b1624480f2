import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RaceTest
{
    // two clean laps of Jungle 1: the time shows, the results give it its medal and words, High scores shows it first
    @Test
    public void finishedRaceEntersTheHighScores()
    {
        Phone.open();
        Phone.toMenu();
        Phone.race(0);
        assertEquals(3, Phone.canvas.state);
        Phone.drive(true);
        assertEquals(2, RallyCanvas.playerCar.state);
        assertEquals(0, RallyCanvas.playerCar.penalties);
        // Read before FIRE; the status line already shows this time formatted.
        int time = RallyCanvas.raceTime;
        String shown = PlayerCar.formatTime(time);
        assertEquals(shown, RallyCanvas.statusText);

        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.canvas.state);
        assertTrue(Phone.screen.shows(shown));
        // The second argument is the track, as getScore(0, 5) shows below.
        assertEquals(time, GameData.getScore(0, 0));
        assertEquals(3, PlayerCar.medalOf(0, time));
        // The words come from the chosen language's table at messageIndex, so the test reads them
        // the same way.
        assertTrue(Phone.screen.shows(RallyCanvas.pickStringTable(GameData.welcomeTexts)[RallyCanvas.messageIndex][0]));
        Phone.press(Phone.FIRE);
        // One gold of the four that unlock Iceland leaves 3.
        assertTrue(Phone.screen.shows("3 Gold Cups left"));
        Phone.press(Phone.FIRE);

        assertEquals(2, Phone.canvas.state);
        // The results lead to High scores, with the new time at rank 0, shown as "1/".
        assertEquals(1, RallyCanvas.menuStage);
        assertEquals(0, RallyCanvas.selectedItem);
        assertEquals(0, RallyCanvas.recordRank);
        assertTrue(Phone.screen.shows("1/ " + shown));
    }

    // mud and leaving the road in a bend cost penalties; the third puts the car out: the lost screen and its tip, no time kept
    @Test
    public void threePenaltiesLoseTheRace()
    {
        Phone.open();
        Phone.toMenu();
        Phone.race(0);
        Phone.drive(false);
        assertEquals(3, RallyCanvas.playerCar.state);
        assertEquals(3, RallyCanvas.playerCar.penalties);
        // The lost overlay is up before FIRE is pressed.
        assertEquals(2, RallyCanvas.overlayType);

        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.canvas.state);
        assertTrue(Phone.screen.shows(RallyCanvas.pickStringTable(GameData.tipTexts)[RallyCanvas.messageIndex][0]));
        // every tip of every language shows all its lines
        for (int language = 1; language <= 5; language++)
        {
            // The language byte is written straight into saveData; pickStringTable reads it on
            // each call, and each frame redraws the tip.
            GameData.saveData[GameData.languageOffset] = (byte)language;
            String[][] tips = RallyCanvas.pickStringTable(GameData.tipTexts);
            for (RallyCanvas.messageIndex = 0; RallyCanvas.messageIndex < tips.length; RallyCanvas.messageIndex++)
            {
                Phone.frame();
                for (int line = 0; line < tips[RallyCanvas.messageIndex].length; line++)
                {
                    assertTrue(Phone.screen.shows(tips[RallyCanvas.messageIndex][line]));
                }
            }
        }
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.canvas.state);
        assertEquals(0, RallyCanvas.menuStage);
        // No time is kept, and 0 counts as no medal in medalOf.
        assertEquals(0, GameData.getScore(0, 0));
    }

    // Iceland stays locked until gold on Jungle 1, 2 and Dryland 1, 2; the results then say so; the store keeps it
    @Test
    public void fourGoldTimesUnlockIceland()
    {
        Phone.open();
        Phone.toMenu();
        Phone.race(4);
        // A locked track is not raced: the game stays in the menu, and the right soft key backs
        // out.
        assertEquals(2, Phone.canvas.state);
        assertFalse(GameData.isUnlocked(4));
        Phone.press(Phone.RIGHT_SOFT);
        for (int track = 0; track < 4; track++)
        {
            // Tracks 0 to 3 are the four that unlock Iceland; the second FIRE reaches the page
            // where the unlock words show only after the fourth gold.
            Phone.race(track);
            Phone.drive(true);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            assertEquals(track == 3, Phone.screen.shows(GameData.unlockTexts[0][1]));
            Phone.press(Phone.FIRE);
        }
        assertEquals(4, PlayerCar.goldCount());
        assertTrue(GameData.isUnlocked(4));

        // This clears the copy in memory, so load() must bring the golds back from the store.
        Arrays.fill(GameData.saveData, (byte)0);
        GameData.load();
        assertEquals(4, PlayerCar.goldCount());
        Phone.race(5);
        assertEquals(3, Phone.canvas.state);
        // Track 5 starts with a wet car.
        assertTrue(RallyCanvas.playerCar.wet);

        // gold on Iceland: the results go back to the menu without the unlock words
        Phone.drive(true);
        Phone.press(Phone.FIRE);
        assertEquals(3, PlayerCar.medalOf(5, GameData.getScore(0, 5)));
        Phone.press(Phone.FIRE);
        assertFalse(Phone.screen.shows(GameData.unlockTexts[0][1]));
        assertEquals(2, Phone.canvas.state);
    }

    // a car held on the grass beside a mud lane is on grass: no mud, no penalty
    @Test
    public void grassBesideTheMudIsNoPenalty()
    {
        Phone.open();
        Phone.toMenu();
        Phone.race(2);
        PlayerCar car = RallyCanvas.playerCar;
        // Segment 6 has its bad lane on the right; the car steers until segment 4, then holds
        // RIGHT onto the grass, within 20000 frames.
        assertEquals(2, RallyCanvas.track.segments[6].rightLane);
        for (int i = 0; i < 20000 && car.segment < 7; i++)
        {
            Phone.hold((car.segment < 4) ? Phone.steer(true) : Phone.RIGHT);
            Phone.frame();
        }
        Phone.hold(0);
        // Beyond roadEdge the car is off the road.
        assertTrue(car.x > PlayerCar.roadEdge);
        assertEquals(0, car.penalties);
    }

    // medals: none without a time, gold up to its time, then silver, bronze, none; times as m'ss'cc
    @Test
    public void medalsAndTimes()
    {
        for (int track = 0; track < 6; track++)
        {
            int[] times = PlayerCar.medalTimes[track];
            assertEquals(0, PlayerCar.medalOf(track, 0));
            for (int medal = 3; medal > 0; medal--)
            {
                // times[0] is gold, [1] silver and [2] bronze; one unit over a limit drops one
                // medal.
                assertEquals(medal, PlayerCar.medalOf(track, times[3 - medal]));
                assertEquals(medal - 1, PlayerCar.medalOf(track, times[3 - medal] + 1));
            }
        }
        assertEquals("0'00'00", PlayerCar.formatTime(0));
        // Times count 1024 units a second: 65 s + 512 is 65.5 s, "1'05'50".
        assertEquals("1'05'50", PlayerCar.formatTime(65 * 1024 + 512));
        assertEquals("10'00'00", PlayerCar.formatTime(600 * 1024));
        // 59 s + 1023/1024 must not round up to a full minute.
        assertFalse(PlayerCar.formatTime(59 * 1024 + 1023).startsWith("1'"));
    }
}
