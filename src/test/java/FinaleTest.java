import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Chapter 5's inner door to chapter 6, the charm back to chapter 5, the final fight and the winning
 * end, in this order on one run. The static helpers are shared with DeathSaveTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinaleTest {
    static GameCanvas c;
    /** Where the player stands in chapter 5's inner door (cols 104-105, ground row 14). */
    static int doorX, doorY;

    @BeforeClass
    public static void start() throws Exception {
        c = Phone.start();
        Phone.toMenu();
        select(1);
        assertTrue("no save: straight to the story", Phone.waitFor(() -> c.screenState == 5, 3000));
        storyToChapter5();
    }

    // ---- helpers (also used by DeathSaveTest) ----

    static void key(boolean down, int k) {
        if (down) MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k);
        else MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k);
    }

    /** Puts the player's point at world (x, y), standing (to save walking there). */
    static void place(int x, int y) throws Exception {
        Phone.put(x, y);
        Thread.sleep(100);
    }

    static void select(int item) throws Exception {
        while (GameCanvas.menuCursor != item) Phone.press(-2);
        Phone.press(-6);
    }

    /**
     * From the story (screen 5): skip to chapter 1's intro; then, as a player leaving chapter 4's
     * statistics screen with the four pieces, on to chapter 5's intro, its briefing and play.
     */
    static void storyToChapter5() throws Exception {
        final GameCanvas c = Phone.canvas;
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 100, 5000));
        Phone.onEventThread(() -> {
            GameCanvas.chapter = 4;
            GameCanvas.pieces = 4;
            GameCanvas.keyHeld = 0;
            c.screenState = 55;
        });
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 100 && GameCanvas.chapter == 5, 5000));
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 11 || c.screenState == 101, 5000));
        // The skip's key may still be latched by the intro's script: a second OK then starts.
        for (int i = 0; i < 10 && c.screenState != 101; i++) {
            if (c.screenState == 11) Phone.press(-6);
            Phone.waitFor(() -> c.screenState == 101, 500);
        }
        assertEquals(101, c.screenState);
        assertEquals(5, GameCanvas.chapter);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(58, Phone.wx());
        assertEquals(106, Phone.wy());
    }

    /** The chapter's save ("d"): chapter, world point, lives. */
    static int[] savedGame() throws Exception {
        RecordStore s = RecordStore.openRecordStore("d", false);
        byte[] r = s.getRecord(1);
        s.closeRecordStore();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(r));
        int px = in.readShort(), py = in.readShort(), cx = in.readShort(), cy = in.readShort();
        return new int[] {r[12], px + cx, py + cy, r[59]};
    }

    /** The records ("S"): hasSave, chapter, gameMode, pieces. */
    static int[] savedRecords() throws Exception {
        RecordStore s = RecordStore.openRecordStore("S", false);
        byte[] r = s.getRecord(1);
        s.closeRecordStore();
        int n = r.length;
        return new int[] {r[n - 4], r[n - 3], r[n - 2], r[n - 1]};
    }

    /** One pixel of a paint of the current screen. */
    static int pixel(int x, int y) throws Exception {
        final int[] px = new int[1];
        Phone.onEventThread(() -> {
            Image img = Image.createImage(128, 128);
            Phone.canvas.paint(img.getGraphics());
            img.getRGB(px, 0, 1, x, y, 1, 1);
        });
        return px[0] & 0xFFFFFF;
    }

    /**
     * Plays the fight as a player: the chasing bat is struck (5, no weapon) when it swings in front;
     * the boss is shot from a distance while there is ammunition, its fire is ducked (down) and it
     * is struck when it comes close. A death is answered YES. Returns when the end screen shows.
     */
    static void playFight(long ms) throws Exception {
        final GameCanvas c = Phone.canvas;
        long end = System.currentTimeMillis() + ms;
        boolean holding = false;
        while (System.currentTimeMillis() < end && c.screenState != 56) {
            if (c.screenState == 2) {
                holding = false;
                Phone.waitFor(() -> c.flashFrame >= 8, 2000);
                Phone.press(-6);
                Phone.waitFor(() -> c.screenState == 101, 5000);
                continue;
            }
            if (c.screenState != 101) { Thread.sleep(10); continue; }
            short[][] o = c.objectTable;
            int px = Phone.wx(), ps = GameCanvas.playerState;
            int bat = -1;
            for (int r = 1; r <= 4; r++) if (o[r][5] == 1 || o[r][5] == 3 || o[r][5] == 10) { bat = r; break; }
            boolean boss = o[3][5] == 9 && o[0][3] % 10 != 6 && o[0][3] % 10 != 2;
            boolean any = bat > 0 || boss;
            int tx = bat > 0 ? o[bat][8] : boss ? o[0][1] + o[0][6] : 0;
            boolean busy = ps == 17 || ps == 2 || ps == 19 || ps == 18 || ps == 29 || ps == 11 || ps == 12
                    || ps == 13 || ps == 23 || ps == 4 || ps == 5 || GameCanvas.frozen == 1;
            boolean crouched = ps == 14 || ps == 7;
            if (busy) {
                if (holding && ps != 10) { key(false, 53); holding = false; }
            } else if (!any) {
                if (holding) { key(false, 53); holding = false; }
                else if (crouched) Phone.press(-1);
                else if (px < 890) { if (GameCanvas.facing != 0) Phone.press(-4); Phone.press(-4); }
            } else {
                int d = Math.abs(tx - px), want = tx >= px ? 0 : 4;
                boolean fire = bat < 0 && (GameCanvas.animPhase == 1 || GameCanvas.animPhase == 2)
                        && Math.abs(GameCanvas.attackX - px) < 36;
                boolean gun = bat < 0 && d >= 16 && (GameCanvas.ammo[0] > 0 || GameCanvas.ammo[1] > 0);
                int weapon = !gun ? 0 : GameCanvas.ammo[0] > 0 ? 1 : 2;
                if (fire && d >= 14) {
                    if (holding) { key(false, 53); holding = false; Thread.sleep(40); }
                    if (!crouched) Phone.press(-2);
                } else if (crouched) {
                    Phone.press(-1);
                } else if (want != GameCanvas.facing) {
                    if (holding) { key(false, 53); holding = false; Thread.sleep(40); }
                    Phone.press(want == 0 ? -4 : -3);
                } else if (GameCanvas.weapon != weapon && !holding) {
                    Phone.press(48);
                } else if (gun) {
                    if (GameCanvas.animStep == 0 && ps == 0) Phone.press(53);
                } else if (d <= (bat > 0 ? 26 : 20)) {
                    if (!holding && (ps == 0 || ps == 1)) { key(true, 53); holding = true; }
                } else if (holding) {
                    key(false, 53);
                    holding = false;
                }
            }
            Thread.sleep(5);
        }
        if (holding) key(false, 53);
    }

    // ---- tests ----

    @Test
    public void t1InnerDoorToChapterSix() throws Exception {
        assertEquals(0, GameCanvas.lives);
        assertArrayEquals("the chapter start saved", new int[] {5, 58, 106, 0}, savedGame());
        assertArrayEquals(new int[] {1, 5, 0, 4}, savedRecords());
        // The HUD shows the four pieces: the fourth (lower right quarter) is drawn.
        assertNotEquals(0, pixel(68, 123));

        place(826, 98);
        while (Phone.wx() < 834) {
            Phone.press(-4);
            assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 2000));
        }
        doorX = Phone.wx();
        doorY = Phone.wy();
        assertTrue(doorX >= 832 && doorX < 848);

        // With a piece missing the door stays shut: 5 only strikes.
        Phone.onEventThread(() -> GameCanvas.pieces = 3);
        assertEquals("three pieces: no fourth quarter", 0, pixel(68, 123));
        Phone.press(53);
        Thread.sleep(300);
        assertEquals(101, c.screenState);
        assertEquals(5, GameCanvas.chapter);
        Phone.waitFor(() -> GameCanvas.playerState == 0, 2000);

        // With all four it saves the game at the door and shows chapter 6's briefing. (The exit
        // reads the last key, so another key comes first: 0 changes the weapon.)
        Phone.press(48);
        Phone.onEventThread(() -> GameCanvas.pieces = 4);
        Thread.sleep(200);
        assertEquals(5, GameCanvas.chapter);
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> c.screenState == 11, 3000));
        assertEquals(6, GameCanvas.chapter);
        assertEquals(2, GameCanvas.helpLines.length);
        assertTrue(GameCanvas.helpLines[0].toLowerCase().contains("charm"));
        assertArrayEquals(new int[] {5, doorX, doorY, 0}, savedGame());

        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 5000));
        assertEquals(6, GameCanvas.chapter);
        assertEquals(42, Phone.wx());
        assertEquals(50, Phone.wy());
    }

    @Test
    public void t2CharmBackToChapterFive() throws Exception {
        // Walk to the ledge, step up, walk on to the charm.
        Phone.hold(-4, () -> Phone.wx() >= 112, 3000);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 2000));
        Phone.press(-1);
        assertTrue(Phone.waitFor(() -> Phone.wy() == 34 && GameCanvas.playerState == 0, 3000));
        assertTrue("the charm ends chapter 6", Phone.hold(-4, () -> GameCanvas.chapter == 5, 4000));
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 5000));

        // Back at the inner door with chapter 5's objects, the door shut (pieces 5) and the bats weak.
        assertEquals(doorX, Phone.wx());
        assertEquals(doorY, Phone.wy());
        assertEquals(20, c.objectTable[0][0]);
        assertEquals(5, GameCanvas.pieces);
        assertEquals(1, GameCanvas.lives);
        assertArrayEquals(new int[] {5, doorX, doorY, 1}, savedGame());
        assertTrue("the chapter's hint", Phone.waitFor(() -> GameCanvas.effectActive == 1 && GameCanvas.levelIndex == 0, 2000));
        // The map was not reloaded: chapter 6's chamber wall is still there.
        assertEquals(470, c.tileMap[3 * 128 + 25] & 0x7FFF);

        // A death here: YES reloads chapter 5's map and the save made on the return.
        Phone.onEventThread(() -> GameCanvas.energy = 5);
        assertTrue(Phone.waitFor(() -> c.screenState == 2, 3000));
        assertTrue(Phone.waitFor(() -> c.flashFrame >= 8, 2000));
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 5000));
        assertEquals(5, GameCanvas.chapter);
        assertEquals(1, GameCanvas.lives);
        assertEquals(100, GameCanvas.energy);
        assertEquals(doorX, Phone.wx());
        assertEquals(0, c.tileMap[3 * 128 + 25] & 0x7FFF);
    }

    @Test
    public void t3FinalFightAndWinningEnd() throws Exception {
        final int[] batHits = {-1};
        Thread watch = new Thread(() -> {
            while (batHits[0] < 0 && c.screenState != 56) {
                short[][] o = c.objectTable;
                if (o != null && o.length > 1 && o[1][0] == 28 && (o[1][5] == 2 || o[1][5] == 8)) batHits[0] = o[1][15];
                try { Thread.sleep(2); } catch (InterruptedException e) { return; }
            }
        });
        watch.setDaemon(true);
        watch.start();
        long totalScore = GameCanvas.totalScore;
        playFight(150000);
        assertEquals("the end screen", 56, c.screenState);
        assertEquals("the first bat fell to one hit", 1, batHits[0]);
        assertEquals(8, c.objectTable[2][5]);
        assertEquals(9, c.objectTable[3][5]);
        assertEquals("the winning text", 1, GameCanvas.hudState);
        assertTrue("the fight's score is added", GameCanvas.totalScore > totalScore + 200);

        // OK: the score ranks, so the name form opens; its Ok records the name.
        final Display d = Display.getDisplay(Phone.midlet);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> d.getCurrent() instanceof Form, 3000));
        final Form form = (Form) d.getCurrent();
        Phone.onEventThread(() -> {
            GM.nameField.setString("WIN");
            Phone.midlet.commandAction(Phone.midlet.okCommand, form);
        });
        assertTrue(Phone.waitFor(() -> d.getCurrent() == c && c.screenState == 13, 3000));
        int i = java.util.Arrays.asList(GameCanvas.highScoreNames).indexOf("WIN");
        assertTrue(i >= 0);
        assertEquals(GameCanvas.totalScore, GameCanvas.highScoreValues[i]);
    }
}
