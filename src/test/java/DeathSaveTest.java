import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Death and Continue, then saved quests across EXIT and a new start, in chapter 5 (one run). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathSaveTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = Phone.start();
        Phone.toMenu();
    }

    /** Waits for the death to end in "Continue?": state 18, then screen 2 once its flash is over. */
    static void dies() throws Exception {
        assertTrue(Phone.waitFor(() -> c.screenState == 2, 5000));
        assertTrue("the flash first", c.flashFrame < 8);
        assertTrue(Phone.waitFor(() -> c.flashFrame == 8, 3000));
        assertEquals(18, GameCanvas.playerState);
        assertEquals(0, GameCanvas.energy);
    }

    /**
     * A new start of GM after EXIT. On a phone the classes load afresh; here (one class loader) the
     * static fields keep their values, so the ones the title and menu start from get their first
     * values back (the EXIT key's release never reaches the closed MIDlet: keyHeld stays latched).
     */
    static void restart() throws Exception {
        GameCanvas.resumeState = 0;
        GameCanvas.menuCursor = 1;
        GameCanvas.keyHeld = 0;
        c = Phone.restart();
        Phone.toMenu();
        assertEquals(10, c.screenState);
    }

    /** Walks right (from standing) to the point at or just past x: a run, then steps. */
    static void walkTo(int x) throws Exception {
        if (Phone.wx() < x - 40) assertTrue(Phone.hold(-4, () -> Phone.wx() >= x - 40, 4000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 2000));
        while (Phone.wx() < x) {
            Phone.press(-4);
            assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 2000));
        }
    }

    @Test
    public void t1DeathAndContinue() throws Exception {
        // A start with no save goes straight to the story.
        assertEquals(0, GameCanvas.hasSave);
        FinaleTest.select(1);
        assertTrue(Phone.waitFor(() -> c.screenState == 5, 3000));
        FinaleTest.storyToChapter5();
        assertEquals(1, c.objectTable[5][4]);

        // Running right from the start: the ammunition, then the water pit.
        assertTrue(Phone.hold(-4, () -> GameCanvas.playerState == 18, 5000));
        assertEquals(5, GameCanvas.ammo[0]);
        dies();
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 5000));
        // YES: back at the chapter's start as it was saved.
        assertEquals(58, Phone.wx());
        assertEquals(106, Phone.wy());
        assertEquals(100, GameCanvas.energy);
        assertEquals(0, GameCanvas.ammo[0]);
        assertEquals(1, c.objectTable[5][4]);
        assertEquals(1, GameCanvas.hasSave);

        // Take the ammunition again and open the chest: that saves here.
        walkTo(136);
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> c.objectTable[6][4] >= 10, 3000));
        final int chestX = Phone.wx(), chestY = Phone.wy();
        assertEquals(5, GameCanvas.ammo[0]);
        assertEquals(1, GameCanvas.weapon);
        assertEquals(20, GameCanvas.bonusScore);

        // The deadly thing in the pit past the guard: walk to the edge and step off into it.
        FinaleTest.place(356, 106);
        for (int i = 0; i < 6 && GameCanvas.playerState != 18; i++) {
            Phone.press(-4);
            Phone.waitFor(() -> GameCanvas.playerState == 0 || GameCanvas.playerState == 18, 2000);
        }
        assertEquals(18, GameCanvas.playerState);
        assertTrue("in the pit", Phone.wx() >= 368 && Phone.wx() < 384);
        dies();
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 5000));
        assertEquals(chestX, Phone.wx());
        assertEquals(chestY, Phone.wy());
        assertEquals(5, GameCanvas.ammo[0]);
        assertEquals(1, GameCanvas.weapon);
        assertEquals(0, c.objectTable[5][4]);

        // Before the charm a bat takes four hits: one strike only drives it back.
        while (GameCanvas.weapon != 0) Phone.press(48);
        FinaleTest.place(900, 98);
        assertTrue(Phone.waitFor(() -> c.objectTable[1][5] == 1, 5000));
        long end = System.currentTimeMillis() + 20000;
        boolean holding = false;
        while (c.objectTable[1][15] == 0 && System.currentTimeMillis() < end) {
            int bx = c.objectTable[1][8], ps = GameCanvas.playerState;
            int want = bx >= Phone.wx() ? 0 : 4;
            if (ps == 0 && want != GameCanvas.facing) {
                if (holding) { FinaleTest.key(false, 53); holding = false; }
                Phone.press(want == 0 ? -4 : -3);
            } else if (ps == 0 && !holding && Math.abs(bx - Phone.wx()) <= 26) {
                FinaleTest.key(true, 53);
                holding = true;
            } else if (holding && ps != 10) {
                FinaleTest.key(false, 53);
                holding = false;
            }
            Thread.sleep(5);
        }
        if (holding) FinaleTest.key(false, 53);
        assertEquals(1, c.objectTable[1][15]);
        assertEquals("it backs off", 10, c.objectTable[1][5]);

        // Energy under 10: the bat's next touch kills.
        Phone.onEventThread(() -> GameCanvas.energy = 12);
        dies();
        final long score = GameCanvas.score, bonus = GameCanvas.bonusScore;
        // NO: the losing end screen with the score.
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> c.screenState == 56, 3000));
        assertEquals(0, GameCanvas.hudState);
        assertEquals(score + bonus, GameCanvas.totalScore);
        // OK: the Hall of Fame check; this score does not rank, so the menu follows.
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 10, 3000));
        assertEquals(1, GameCanvas.menuCursor);
        // The lost quest cannot be resumed.
        FinaleTest.select(1);
        assertTrue(Phone.waitFor(() -> c.screenState == 5, 3000));
    }

    @Test
    public void t2SavedQuests() throws Exception {
        FinaleTest.storyToChapter5();
        assertArrayEquals("the chapter start saves", new int[] {5, 58, 106, 0}, FinaleTest.savedGame());
        assertArrayEquals(new int[] {1, 5, 0, 4}, FinaleTest.savedRecords());
        walkTo(136);
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> c.objectTable[6][4] >= 10, 3000));
        final int chestX = Phone.wx(), chestY = Phone.wy(), score = GameCanvas.score;
        assertArrayEquals("the chest saves", new int[] {5, chestX, chestY, 0}, FinaleTest.savedGame());
        // Play on: a shot, a few steps.
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> GameCanvas.ammo[0] == 4, 2000));
        Phone.waitFor(() -> GameCanvas.playerState == 0, 2000);
        walkTo(160);

        // Pause, EXIT, and start again.
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> c.screenState == 10, 3000));
        FinaleTest.select(6);
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GM), 3000));
        GameCanvas.score = 0;
        GameCanvas.bonusScore = 0;
        GameCanvas.ammo[0] = 0;
        GameCanvas.weapon = 0;
        GameCanvas.chapter = 1;
        GameCanvas.pieces = 0;
        GameCanvas.hasSave = 0;
        restart();

        // START QUEST asks; RESUME QUEST goes on at the chest as saved.
        FinaleTest.select(1);
        assertTrue(Phone.waitFor(() -> c.screenState == 4, 3000));
        assertEquals(0, GameCanvas.menuCursor);
        Phone.press(-2);
        assertEquals(1, GameCanvas.menuCursor);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 5000));
        assertEquals(5, GameCanvas.chapter);
        assertEquals(chestX, Phone.wx());
        assertEquals(chestY, Phone.wy());
        assertEquals(score, GameCanvas.score);
        assertEquals(20, GameCanvas.bonusScore);
        assertEquals(5, GameCanvas.ammo[0]);
        assertEquals(1, GameCanvas.weapon);
        assertEquals(4, GameCanvas.pieces);
        assertEquals(0, c.objectTable[5][4]);
        // It plays on.
        walkTo(chestX + 20);

        // Paused and closed again: NEW QUEST starts the story again.
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> c.screenState == 10, 3000));
        FinaleTest.select(6);
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GM), 3000));
        restart();
        FinaleTest.select(1);
        assertTrue(Phone.waitFor(() -> c.screenState == 4, 3000));
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 5, 3000));
        assertEquals(0, GameCanvas.ammo[0]);
    }
}
