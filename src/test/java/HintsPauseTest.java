import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hints on and off (chapter 2's hint, chapter 3's seal condition), and pausing play: the right soft key and leaving the screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HintsPauseTest {
    static GameCanvas c;
    static final int ROW23 = 23 * 8 - 14;

    @BeforeClass
    public static void start() throws Exception {
        c = Phone.start();
        Phone.toMenu();
    }

    /** Whether a paint of the screen shows the hint box (its red frame's top edge at y = height - 35). */
    static boolean hintBox() throws Exception {
        final int[] px = new int[1];
        Phone.onEventThread(() -> {
            Image img = Image.createImage(128, 128);
            c.paint(img.getGraphics());
            img.getRGB(px, 0, 1, 64, 128 - 35, 1, 1);
        });
        return (px[0] & 0xFFFFFF) == 0xFF0000;
    }

    /** Walks right from x 520 on chapter 2's rope street, through hint 0's place (world x 543..573), to x 600. */
    static void walkThroughHint0() throws Exception {
        Phone.place(520, ROW23, 0);
        Phone.walkTo(600);
    }

    /** Pause, SETTINGS, HINTS toggled, back, RESUME QUEST. */
    static void toggleHints() throws Exception {
        final int hints = GameCanvas.hintsOn;
        Phone.press(-7);
        assertEquals(10, c.screenState);
        while (GameCanvas.menuCursor != 4) Phone.press(-2);
        Phone.press(-6);
        assertEquals(14, c.screenState);
        Phone.press(-2);
        Phone.press(-6);
        assertEquals(1 - hints, GameCanvas.hintsOn);
        Phone.press(-7);
        assertEquals(10, c.screenState);
        while (GameCanvas.menuCursor != 0) Phone.press(-1);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 2000));
    }

    @Test
    public void a_hintsOnAndOff() throws Exception {
        Chapter2Test.toIntro(2);
        Chapter2Test.toPlay();
        assertEquals(1, GameCanvas.hintsOn);
        assertFalse(hintBox());
        // On: walking into hint 0's place shows its box ...
        Phone.place(520, ROW23, 0);
        Phone.down(-4);
        assertTrue("shown", Phone.waitFor(() -> GameCanvas.effectActive == 1, 3000));
        Phone.up(-4);
        assertEquals(0, GameCanvas.levelIndex);
        assertTrue(Phone.wx() > 543 && Phone.wx() < 580);
        assertTrue(hintBox());
        // ... for 25 frames, then it is marked seen, and it does not come again.
        assertTrue(Phone.waitFor(() -> GameCanvas.effectActive == 0, 3000));
        assertEquals(1, GameCanvas.flags[0]);
        assertFalse(hintBox());
        walkThroughHint0();
        assertEquals(0, GameCanvas.effectActive);

        // Off (through the pause menu's SETTINGS), in a new chapter 2: never shown.
        toggleHints();
        assertEquals(0, GameCanvas.hintsOn);
        Chapter2Test.toIntro(2);
        Chapter2Test.toPlay();
        assertEquals(0, GameCanvas.flags[0]);
        Phone.place(520, ROW23, 0);
        Phone.down(-4);
        assertFalse(Phone.waitFor(() -> GameCanvas.effectActive == 1, 1500));
        Phone.up(-4);
        assertFalse(hintBox());
        assertEquals(0, GameCanvas.flags[0]);
        toggleHints();
        assertEquals(1, GameCanvas.hintsOn);

        // Chapter 3's hint 1 (on the shelf) needs the seal intact (fallState 0).
        Chapter2Test.toIntro(3);
        Chapter2Test.toPlay();
        final int shelf = 22 * 8 - 14;
        // The shelf's guard (row 12) walks its beat (x 192..272) on its own timer; met before the
        // hint's place, it knocks the walk back. It is away for both walks.
        Phone.onEventThread(() -> c.objectTable[12][3] = 6);
        GameCanvas.fallState = 1;
        Phone.place(300, shelf, 4);
        Phone.down(-3);
        assertFalse("not with the key", Phone.waitFor(() -> GameCanvas.effectActive == 1, 1500));
        Phone.up(-3);
        assertTrue(Phone.wx() < 230);
        GameCanvas.fallState = 0;
        Phone.place(300, shelf, 4);
        Phone.down(-3);
        assertTrue("shown", Phone.waitFor(() -> GameCanvas.effectActive == 1, 2000));
        Phone.up(-3);
        assertEquals(1, GameCanvas.levelIndex);
    }

    @Test
    public void b_pauseAndLeavingTheScreen() throws Exception {
        Chapter2Test.toIntro(2);
        Chapter2Test.toPlay();
        final short[] jet = c.objectTable[5];
        Phone.place(380, 18 * 8 - 14, 0);
        Thread.sleep(1000);

        // The right soft key pauses: the menu with RESUME QUEST, and the game stands still.
        final long start = GameCanvas.startTime;
        Phone.press(-7);
        assertEquals(10, c.screenState);
        assertEquals(1, GameCanvas.resumeState);
        assertEquals(0, GameCanvas.menuCursor);
        final long played = GameCanvas.frameStartTime;
        assertTrue("the clock ran " + played, played >= 1000 && played < 60000);
        final int x = Phone.wx(), y = Phone.wy(), phase = jet[3];
        Thread.sleep(1500);
        assertEquals(phase, jet[3]);
        // RESUME QUEST: the same place, and the clock leaves the paused time out.
        Phone.press(-6);
        assertEquals(101, c.screenState);
        assertEquals(0, GameCanvas.resumeState);
        assertEquals(x, Phone.wx());
        assertEquals(y, Phone.wy());
        long clock = System.currentTimeMillis() - GameCanvas.startTime;
        assertTrue("clock " + clock + " after " + played, clock >= played && clock < played + 1000);
        assertTrue(GameCanvas.startTime - start >= 1500);
        assertTrue(Phone.waitFor(() -> jet[3] != phase, 1000));

        // Leaving the screen (hideNotify) does the same.
        Thread.sleep(1000);
        final long before = System.currentTimeMillis() - GameCanvas.startTime;
        final Display d = Display.getDisplay(Phone.midlet);
        Phone.onEventThread(() -> d.setCurrent(new Form("call")));
        assertTrue("left", Phone.waitFor(() -> c.screenState == 10, 2000));
        assertEquals(1, GameCanvas.resumeState);
        assertEquals(0, GameCanvas.menuCursor);
        Thread.sleep(1500);
        Phone.onEventThread(() -> d.setCurrent(c));
        assertTrue(Phone.waitFor(() -> d.getCurrent() == c, 2000));
        Thread.sleep(200);
        assertEquals(10, c.screenState);
        final int x2 = Phone.wx(), y2 = Phone.wy();
        Phone.press(-6);
        assertEquals(101, c.screenState);
        assertEquals(x2, Phone.wx());
        assertEquals(y2, Phone.wy());
        clock = System.currentTimeMillis() - GameCanvas.startTime;
        assertTrue("clock " + clock + " after " + before, clock >= before && clock < before + 1000);
    }
}
