import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start a quest (story, chapter 1's intro, pause, skip, briefing) and finish chapter 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = Phone.start();
        Phone.toMenu();
    }

    @Test
    public void a_startQuest() throws Exception {
        // START QUEST shows the story: 40 lines, ten a page; OK turns the page, SKIP ends it.
        assertEquals(1, GameCanvas.menuCursor);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 5, 3000));
        assertEquals(40, GameCanvas.helpLines.length);
        for (String line : GameCanvas.helpLines) assertNotNull(line);
        assertEquals(0, c.menuIndex);
        Phone.press(-7);
        assertEquals(1, c.menuIndex);
        Phone.press(-7);
        assertEquals(2, c.menuIndex);
        Phone.press(-6);

        // Chapter 1's intro: the scripted run on /m1.
        assertTrue(Phone.waitFor(() -> c.screenState == 100, 5000));
        assertEquals(1, GameCanvas.chapter);
        assertEquals(1, GameCanvas.gameMode);
        assertTrue("the intro runs", Phone.waitFor(() -> c.frame >= 8, 5000));
        assertEquals("on the lower street", 98, Phone.wy());

        // The right soft key pauses it to the menu; RESUME QUEST goes back to the same frame.
        Phone.press(-7);
        assertEquals(10, c.screenState);
        assertEquals(0, GameCanvas.menuCursor);
        final int paused = c.frame;
        assertEquals(paused, GameCanvas.resumeState);
        Thread.sleep(300);
        assertEquals(paused, c.frame);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 100, 3000));
        assertTrue(Math.abs(c.frame - paused) <= 3);

        // The run reaches the ladder and climbs it.
        assertTrue("climbs", Phone.waitFor(() -> GameCanvas.playerState == 3 && Phone.wy() < 60, 20000));

        // The left soft key skips to the briefing; OK starts play at the chapter's start.
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 11, 5000));
        assertEquals(9, GameCanvas.helpLines.length);
        assertNotNull(GameCanvas.helpLines[0]);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 5000));
        assertEquals(0, GameCanvas.gameMode);
        assertTrue(Phone.waitFor(() -> GameCanvas.cameraY2 > 66, 3000));
        assertEquals(42, Phone.wx());
        assertEquals("standing on row 6", 6 * 8 - 14, Phone.wy());
        assertEquals(100, GameCanvas.energy);
        assertEquals(14, c.objectTable.length);
        assertEquals(11, c.objectTable[0][0]);
    }

    @Test
    public void b_finishChapter1() throws Exception {
        assertEquals(101, c.screenState);
        GameCanvas.hintsOn = 1;

        // Key 5 in the exit door before the piece is taken: hint 7, and play goes on.
        Phone.put(910, 98);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == 98, 2000));
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> GameCanvas.effectActive == 1 && GameCanvas.levelIndex == 7, 2000));
        assertEquals(101, c.screenState);

        // Beside the wall block: up grabs the ledge and climbs on; the handle (row 1) is taken.
        Phone.put(584, 42);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == 42, 2000));
        Phone.press(-1);
        assertTrue("on the block", Phone.waitFor(() -> Phone.wy() == 3 * 8 - 14 && GameCanvas.playerState == 0, 5000));
        assertTrue("handle taken", Phone.waitFor(() -> c.objectTable[1][4] == 0, 3000));

        // Down to the street and to the lever; 5 pulls it: row 3 appears, the piece shows.
        Phone.walkTo(c.objectTable[2][1]);
        assertEquals(42, Phone.wy());
        Phone.press(53);
        assertTrue("lever done", Phone.waitFor(() -> c.objectTable[2][5] == 1, 3000));
        assertEquals(1, c.objectTable[3][4]);
        assertTrue(Phone.waitFor(() -> GameCanvas.levelIndex == 4, 2000));

        // In the exit room: up steps onto the pedestal, and walking over the piece (row 0) takes it.
        Phone.put(930, 98);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == 98, 2000));
        Phone.hold(-4, () -> GameCanvas.playerState == 0 && Phone.wx() >= 946, 2000);
        Phone.press(-1);
        assertTrue("on the pedestal", Phone.waitFor(() -> Phone.wy() == 12 * 8 - 14 && GameCanvas.playerState == 0, 3000));
        Phone.walkTo(c.objectTable[0][1]);
        assertTrue("piece taken", Phone.waitFor(() -> c.objectTable[0][4] == 0, 3000));
        assertEquals(1, GameCanvas.pieces);
        assertEquals(8, GameCanvas.levelIndex);

        // Back to the exit door: key 5 shows the statistics; OK plays chapter 2's intro.
        Phone.walkTo(917);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == 98, 2000));
        assertTrue("in the door (cols 113-114): " + Phone.wx(), Phone.wx() >= 904 && Phone.wx() < 920);
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> c.screenState == 55, 3000));
        Thread.sleep(300);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 100, 5000));
        assertEquals(2, GameCanvas.chapter);
        assertEquals(1, GameCanvas.gameMode);
    }
}
