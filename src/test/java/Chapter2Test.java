import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 2 (the graveyard): its intro on /m2, play from the briefing's OK to the exit, and what
 * lives there: the trap (type 13), the jet (type 4), the grabbing guard (type 3) and the deadly
 * thing in the pit (type 6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Chapter2Test {
    static GameCanvas c;
    /** Where the player's point stands on the ground rows the tests use. */
    static final int ROW9 = 9 * 8 - 14, ROW12 = 12 * 8 - 14, ROW14 = 14 * 8 - 14, ROW15 = 15 * 8 - 14,
            ROW18 = 18 * 8 - 14, ROW23 = 23 * 8 - 14, ROW25 = 25 * 8 - 14;

    @BeforeClass
    public static void start() throws Exception {
        c = Phone.start();
        Phone.toMenu();
    }

    /** From the main menu or play: the statistics of chapter n - 1, whose OK plays chapter n's intro. */
    static void toIntro(int n) throws Exception {
        final GameCanvas c = Phone.canvas;
        Phone.onEventThread(() -> { GameCanvas.chapter = (byte) (n - 1); c.screenState = 55; });
        // A key let go on screen 100 stays latched (keyHeld); any key's release on 55 clears it.
        Phone.press(-2);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 100, 5000));
        assertEquals(n, GameCanvas.chapter);
        assertEquals(1, GameCanvas.gameMode);
    }

    /** From the intro or the briefing, OK until play starts. */
    static void toPlay() throws Exception {
        final GameCanvas c = Phone.canvas;
        for (int i = 0; i < 4 && c.screenState != 101; i++) {
            Phone.press(-6);
            Phone.waitFor(() -> c.screenState == 11 || c.screenState == 101, 3000);
        }
        assertTrue(Phone.waitFor(() -> c.screenState == 101, 5000));
        assertEquals(0, GameCanvas.gameMode);
        assertTrue(Phone.waitFor(() -> GameCanvas.cameraY2 == 68 && GameCanvas.playerState == 0, 3000));
    }

    @Test
    public void a_introAndBriefing() throws Exception {
        toIntro(2);
        assertNull("no objects in this intro", c.objectTable);
        // It starts on the rope street at col 67 (world 542) and runs right.
        assertTrue(Phone.waitFor(() -> c.frame >= 2, 3000));
        assertTrue("at " + Phone.wx(), Phone.wx() >= 542 && Phone.wx() < 600);
        assertEquals(ROW23, Phone.wy());
        // The script's jump at frame 13 takes the rope at col 77 (state 24) ...
        assertTrue("on the rope", Phone.waitFor(() -> GameCanvas.playerState == 24, 5000));
        assertEquals(624, Phone.wx());
        // ... frames 65 to 72 climb it down onto the dip's floor, and the intro ends by itself.
        assertTrue("down on the floor", Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == ROW25 || c.screenState != 100, 20000));
        assertEquals(100, c.screenState);
        assertTrue(Phone.waitFor(() -> c.screenState == 11, 8000));
        assertEquals(ROW25, Phone.wy());
        assertEquals(8, GameCanvas.helpLines.length);

        toPlay();
        assertEquals(10, c.objectTable.length);
        assertEquals(11, c.objectTable[0][0]);
        assertEquals(2, GameCanvas.flags.length);
        assertEquals(1, GameCanvas.dialogLines.length);
        assertEquals("start on the plateau", 26, Phone.wx());
        assertEquals(ROW9, Phone.wy());
        assertEquals(100, GameCanvas.energy);
    }

    @Test
    public void b_playToTheExit() throws Exception {
        assertEquals(101, c.screenState);
        // The plateau: walking right takes weapon 1's ammo (row 1).
        Phone.walkTo(80);
        assertEquals(5, GameCanvas.ammo[0]);
        assertEquals(1, GameCanvas.weapon);
        assertEquals(0, c.objectTable[1][4]);

        // The rope street: walking stops at the dip; up jumps onto the rope (state 24).
        Phone.place(590, ROW23, 0);
        Phone.hold(-4, () -> false, 600);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 2000));
        assertTrue("stopped at the edge: " + Phone.wx(), Phone.wx() >= 600 && Phone.wx() < 616);
        Phone.press(-1);
        assertTrue("on the rope", Phone.waitFor(() -> GameCanvas.playerState == 24, 2000));
        // Up climbs to the stop; right jumps off onto the high ground (row 14).
        assertTrue(Phone.hold(-1, () -> Phone.wy() <= 80, 5000));
        Thread.sleep(300);
        assertTrue("the stop", Phone.wy() > 64);
        assertTrue(Phone.hold(-4, () -> GameCanvas.playerState == 20, 1000));
        assertTrue("on the high ground", Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == ROW14, 3000));

        // The piece (row 0) and the bonus; then down the steps to the exit street.
        Phone.walkTo(c.objectTable[0][1] + 8);
        assertEquals("piece taken", 0, c.objectTable[0][4]);
        assertEquals(1, GameCanvas.pieces);
        Phone.walkTo(870);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == ROW23, 3000));

        // A weapon 1 shot kills the guard before the exit (type 1: one hit).
        final int score = GameCanvas.score;
        for (int i = 0; i < 5 && GameCanvas.ammo[0] == 5; i++) {
            assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 3000));
            if (GameCanvas.facing != 0) Phone.press(-4);
            Phone.press(53);
        }
        assertTrue("guard shot", Phone.waitFor(() -> c.objectTable[9][3] % 10 == 6, 3000));
        assertTrue("slaying bonus", GameCanvas.score > score);
        assertEquals(4, GameCanvas.ammo[0]);

        // The exit (cols 120-122): 5 shows the statistics; OK plays chapter 3's intro.
        Phone.walkTo(962);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 2000));
        assertTrue("in the exit: " + Phone.wx(), Phone.wx() >= 960 && Phone.wx() < 984);
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> c.screenState == 55, 3000));
        assertTrue(Phone.waitFor(() -> GameCanvas.currentTime != 0, 2000));
        assertTrue("ammo, piece and bonus", GameCanvas.bonusScore >= 20 + 100 + 50);
        assertNotNull(GameCanvas.levelTime);
        Thread.sleep(300);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 100, 5000));
        assertEquals(3, GameCanvas.chapter);
    }

    @Test
    public void c_trapJetGuardAndPit() throws Exception {
        toIntro(2);
        toPlay();
        final short[] trap = c.objectTable[3], guard = c.objectTable[4], jet = c.objectTable[5];

        // The trap (row 3) bites in phases 12..43: walking into it then costs 20 and knocks back.
        Phone.place(170, ROW12, 0);
        assertTrue(Phone.waitFor(() -> trap[3] == 12, 4000));
        assertTrue("bitten", Phone.hold(-4, () -> GameCanvas.energy == 80, 3000));
        assertEquals(17, GameCanvas.playerState);
        assertTrue(Phone.wx() < trap[1]);

        // The jet (row 5) is harmless while idle, then its flame costs 20. The player is put on it
        // early in the idle part (counts 0..30), so the flame comes after the standing check.
        assertTrue(Phone.waitFor(() -> jet[3] < 10, 4000));
        Phone.place(jet[1], ROW18, 0);
        assertTrue(Phone.waitFor(() -> GameCanvas.energy == 60, 4000));
        assertEquals(17, GameCanvas.playerState);
        assertTrue(jet[3] > jet[4]);

        // The guard (row 4) grabs a player it walks into (the player is hidden and held), then
        // throws him: 15.
        Phone.onEventThread(() -> {
            GameCanvas.energy = 100;
            guard[3] = 0; guard[6] = 20; guard[7] = 0;
            GameCanvas.playerX = (short) (guard[1] + 24 - GameCanvas.cameraX2);
            GameCanvas.playerY = (short) (ROW15 - GameCanvas.cameraY2);
            GameCanvas.playerState = 0;
            GameCanvas.facing = 4;
        });
        assertTrue("grabbed", Phone.waitFor(() -> GameCanvas.hidden == 1 && GameCanvas.doorOpen == 1, 3000));
        assertEquals(4, guard[3] % 10);
        assertTrue("thrown", Phone.waitFor(() -> GameCanvas.energy == 85 && GameCanvas.playerState == 17, 3000));
        assertEquals(0, GameCanvas.hidden);
        // From 20 to 60 px away it shoots (box 16): 15 more.
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 3000));
        assertTrue("shot at", Phone.waitFor(() -> GameCanvas.attackWidth == 16 && GameCanvas.energy == 70, 6000));
        Phone.onEventThread(() -> guard[3] = 6);   // away while the player gets up
        assertEquals(0, GameCanvas.hidden);

        // Strikes kill it. Held 5 as it comes to the player counts a hit, and more while it holds
        // him; let go, it throws him (15), and the next strike that meets it fells it.
        final int score = GameCanvas.score;
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && GameCanvas.animPhase == 0, 4000));
        Phone.place(320, ROW15, 4);
        for (int i = 0; i < 3 && GameCanvas.weapon != 0; i++) Phone.press(48);   // key 0: the blade
        assertEquals(0, GameCanvas.weapon);
        Phone.down(53);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 10, 1000));
        Phone.onEventThread(() -> { guard[3] = 0; guard[6] = (short) (Phone.wx() - guard[1] - 4); });
        assertTrue("hits", Phone.waitFor(() -> guard[7] >= 6, 3000));
        final int e = GameCanvas.energy;
        Phone.up(53);
        assertTrue("thrown", Phone.waitFor(() -> GameCanvas.playerState == 17 && GameCanvas.energy == e - 15, 3000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && GameCanvas.hidden == 0, 3000));
        Phone.down(53);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 10, 1000));
        Phone.onEventThread(() -> { guard[3] = 0; guard[6] = (short) (Phone.wx() - guard[1] - 4); });
        assertTrue("struck down", Phone.waitFor(() -> guard[3] % 10 == 6, 3000));
        Phone.up(53);
        assertEquals(score + 30, GameCanvas.score);

        // Two weapon 1 shots kill it too (3 hits each, down at 6).
        Phone.place(260, ROW15, 0);
        Phone.onEventThread(() -> { guard[3] = 40; guard[6] = 60; guard[7] = 0; GameCanvas.ammo[0] = 5; GameCanvas.weapon = 1; });
        for (int shot = 1; shot <= 2; shot++) {
            assertTrue(Phone.waitFor(() -> GameCanvas.animStep == 0 && GameCanvas.playerState == 0, 3000));
            Phone.press(53);
            final int hits = 3 * shot;
            assertTrue("hit " + shot, Phone.waitFor(() -> guard[7] == hits, 3000));
        }
        assertTrue("shot down", Phone.waitFor(() -> guard[3] % 10 == 6, 3000));
        assertEquals(score + 60, GameCanvas.score);

        // The pit (cols 55-57): stepping off its edge lands on the deadly thing (row 6): dead.
        Phone.place(436, ROW18, 0);
        Phone.press(-4);
        assertTrue("killed", Phone.waitFor(() -> GameCanvas.playerState == 18, 3000));
        assertTrue(Phone.wy() > ROW18);
        assertTrue("Continue?", Phone.waitFor(() -> c.screenState == 2, 5000));
    }
}
