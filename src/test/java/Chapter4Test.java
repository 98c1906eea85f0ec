import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 4 (the tower): its intro on /m4, then play from the briefing's OK to the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Chapter4Test {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = Phone.start();
        Phone.toMenu();
    }

    /** From the main menu: the statistics of chapter 3, whose OK plays chapter 4's intro. */
    static void toChapter4Intro() throws Exception {
        final GameCanvas c = Phone.canvas;
        Phone.onEventThread(() -> { GameCanvas.chapter = 3; c.screenState = 55; });
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 100, 5000));
        assertEquals(4, GameCanvas.chapter);
    }

    /** From the intro or the briefing, OK until play starts (a key still held by the script is let go first). */
    static void toPlay() throws Exception {
        final GameCanvas c = Phone.canvas;
        for (int i = 0; i < 4 && c.screenState != 101; i++) Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 5000));
    }

    @Test
    public void a_introAndBriefing() throws Exception {
        toChapter4Intro();
        assertEquals(1, GameCanvas.gameMode);
        // No objects in this intro (resetLevel sets none for chapter 4 in gameMode 1).
        assertNull(c.objectTable);
        assertTrue(Phone.waitFor(() -> c.frame >= 3, 3000));
        assertEquals(4, GameCanvas.facing);
        assertEquals("on the exit hall at col 117", 938, Phone.wx());
        assertEquals(27 * 8 - 14, Phone.wy());
        // The script jumps left, runs left along the hall and turns at frame 70, on the floor throughout.
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 4, 3000));
        assertTrue(Phone.waitFor(() -> c.frame >= 70 || c.screenState != 100, 10000));
        assertEquals(27 * 8 - 14, Phone.wy());
        assertTrue("ran to the hall's west end, at " + Phone.wx(), Phone.wx() > 71 * 8 && Phone.wx() < 80 * 8);
        // It ends on its own with the briefing.
        assertTrue(Phone.waitFor(() -> c.screenState == 11, 8000));
        assertEquals(6, GameCanvas.helpLines.length);

        toPlay();
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(11, c.objectTable[0][0]);
        assertEquals(15, c.objectTable.length);
        assertNull("no hint table in chapter 4", GameCanvas.flags);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 2000));
        assertEquals(62, Phone.wx());
        assertEquals("standing on row 31", 31 * 8 - 14, Phone.wy());
        assertEquals(100, GameCanvas.energy);
    }

    @Test
    public void b_playToTheExit() throws Exception {
        assertEquals(101, c.screenState);
        // Floor A: stepping into the blade's pit costs 10; a jump from its edge clears it.
        Phone.place(266, 234, 0);
        Phone.press(-4);
        assertTrue("cut by the blade", Phone.waitFor(() -> GameCanvas.energy == 90 && GameCanvas.playerState == 17, 4000));
        Thread.sleep(1000);
        Phone.place(266, 234, 0);
        Phone.press(-1);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 4, 1000));
        assertTrue("over the pit", Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == 234, 3000));
        assertTrue(Phone.wx() > 37 * 8);
        assertEquals(90, GameCanvas.energy);

        // The left hall: step off the pit's edge onto the lift as it comes down, ride it up to floor C.
        Phone.place(504, 202, 0);
        assertTrue(Phone.waitFor(() -> c.objectTable[7][5] == 0 && c.objectTable[7][4] > 70, 8000));
        Phone.press(-4);
        assertTrue("riding", Phone.waitFor(() -> c.objectTable[7][6] == 1, 5000));
        assertTrue("at the top", Phone.waitFor(() -> c.objectTable[7][4] < 2, 6000));
        // Left onto floor C (or, from the lift's very edge, a drop to its ledge and up).
        for (int i = 0; i < 8 && !(Phone.wy() == 138 && GameCanvas.playerState == 0 && Phone.wx() < 512); i++) {
            Phone.press(GameCanvas.playerState == 21 ? -1 : -3);
            Thread.sleep(300);
        }
        assertEquals("on floor C", 19 * 8 - 14, Phone.wy());

        // Floor C: a head on a chain swings down; beside it, it costs 20. The player is put there
        // while it rests at the top (counts 0..29 of row 8), so it hits only after the standing check.
        assertTrue(Phone.waitFor(() -> c.objectTable[8][5] < 10, 4000));
        Phone.place(423, 138, 0);
        assertTrue("hit by the head", Phone.waitFor(() -> GameCanvas.energy == 70 && GameCanvas.playerState == 17, 4000));

        // The rope at its west end: up climbs it to the stop, right jumps off onto floor D.
        Phone.place(260, 138, 0);
        assertTrue(Phone.hold(-1, () -> GameCanvas.playerState == 24, 1000));
        assertTrue(Phone.hold(-1, () -> Phone.wy() <= 84, 4000));
        assertTrue(Phone.hold(-4, () -> GameCanvas.playerState == 20, 1000));
        assertTrue("on floor D", Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == 13 * 8 - 14, 3000));

        // Floor D: the piece, and the ladder that unrolls near it down into the exit hall.
        Phone.place(680, 90, 0);
        assertEquals(0, c.objectTable[12][5]);
        assertTrue(Phone.hold(-4, () -> GameCanvas.playerState == 3, 4000));
        assertEquals("piece taken", 0, c.objectTable[0][4]);
        assertEquals(1, GameCanvas.pieces);
        assertEquals(1, c.objectTable[12][5]);
        assertTrue("down the ladder", Phone.hold(-2, () -> GameCanvas.playerState != 3, 8000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == 27 * 8 - 14, 3000));

        // East to the exit against the wall; 5 there shows the statistics.
        Phone.press(-4);
        assertTrue(Phone.hold(-4, () -> Phone.wx() >= 125 * 8, 6000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 2000));
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> c.screenState == 55, 3000));
        assertEquals("never a hint in chapter 4", 0, GameCanvas.effectActive);
        assertEquals("refilled by the hall's energy (70 + 40, capped)", 100, GameCanvas.energy);
        assertTrue("piece counted", GameCanvas.bonusScore >= 100);
        Thread.sleep(300);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 100, 5000));
        assertEquals(5, GameCanvas.chapter);
        assertEquals(1, GameCanvas.gameMode);
    }
}
