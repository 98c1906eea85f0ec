import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 3 (the tunnels): its intro on /m3 (the rope of type 5 and the lift it sets), then play
 * from the briefing's OK to the exit: the blocks of rows 4 and 5 (type 21, with chapter 3's own
 * cases: the drop targets and the rope of row 6, type 55), the seal (type 24) and the door (type 25).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Chapter3Test {
    static GameCanvas c;
    static final int ROW7 = 7 * 8 - 14, ROW10 = 10 * 8 - 14, ROW22 = 22 * 8 - 14, ROW30 = 30 * 8 - 14;

    @BeforeClass
    public static void start() throws Exception {
        c = Phone.start();
        Phone.toMenu();
    }

    static int tile(int col, int row) { return c.tileMap[row * 128 + col] & 0x7FFF; }

    static boolean standing() throws Exception { return Phone.waitFor(() -> GameCanvas.playerState == 0, 3000); }

    @Test
    public void a_introAndBriefing() throws Exception {
        Chapter2Test.toIntro(3);
        // The intro's own objects: the rope (type 5) at col 25 and the lift (type 23) at cols 35-37.
        assertEquals(2, c.objectTable.length);
        assertEquals(5, c.objectTable[0][0]);
        assertEquals(23, c.objectTable[1][0]);
        // The rope writes a ladder down col 25 (rows 1-8); the run's jump takes it (state 3) ...
        assertTrue("on the ladder", Phone.waitFor(() -> GameCanvas.playerState == 3, 6000));
        for (int r = 1; r <= 8; r++) assertEquals("row " + r, 504, tile(25, r));
        assertEquals(205, Phone.wx());
        // ... it climbs, jumps off right onto the rope at col 29 (state 24), and off that onto the lift.
        assertTrue("on the rope", Phone.waitFor(() -> GameCanvas.playerState == 24, 6000));
        assertEquals(240, Phone.wx());
        assertTrue("on the lift", Phone.waitFor(() -> c.objectTable[1][6] == 1 || c.screenState != 100, 10000));
        assertEquals(100, c.screenState);
        assertTrue(Phone.waitFor(() -> c.screenState == 11, 5000));
        assertEquals(4, GameCanvas.helpLines.length);

        Chapter2Test.toPlay();
        assertEquals(15, c.objectTable.length);
        assertEquals(11, c.objectTable[0][0]);
        assertEquals(5, GameCanvas.flags.length);
        assertEquals(3, GameCanvas.dialogLines.length);
        // The map is not loaded again after the intro: the ladder it wrote is still there.
        for (int r = 1; r <= 8; r++) assertEquals(504, tile(25, r));
        assertEquals("start in the upper tunnel", 427, Phone.wx());
        assertEquals(ROW7, Phone.wy());
    }

    @Test
    public void b_playToTheExit() throws Exception {
        assertEquals(101, c.screenState);
        final short[][] o = c.objectTable;
        GameCanvas.hintsOn = 1;

        // Right over the water gap (cols 63-64): walk to its edge, then up jumps it.
        assertTrue(Phone.hold(-4, () -> Phone.wx() >= 466, 3000));
        assertTrue(standing());
        while (Phone.wx() < 484) {
            Phone.press(-4);
            assertTrue(standing());
        }
        assertTrue(Phone.wx() < 496);
        Phone.press(-1);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 4, 1000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == ROW7, 3000));
        assertTrue("over", Phone.wx() >= 520);
        // On to weapon 2's ammo (row 1); hint 0 shows on the way.
        Phone.walkTo(o[1][1] + 6);
        assertEquals(5, GameCanvas.ammo[1]);
        assertEquals(2, GameCanvas.weapon);
        assertEquals(1, GameCanvas.flags[0]);
        // Back left over the water.
        Phone.walkTo(548);
        while (Phone.wx() > 535) {
            Phone.press(-3);
            assertTrue(standing());
        }
        Phone.press(-1);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == ROW7 && Phone.wx() < 504, 3000));

        // Left into the first block (row 4): it is grabbed (state 9) and pushed 25 px off the end.
        assertTrue("grabbed", Phone.hold(-3, () -> GameCanvas.playerState == 9, 4000));
        assertTrue("pushed", Phone.hold(-3, () -> o[4][5] == 0, 3000));
        assertEquals(372 - 25, o[4][1]);
        // Chapter 3: both blocks rested, so the drop targets are now 24 and 68, and row 6 is started.
        assertEquals(24, o[4][7]);
        assertEquals(68, o[5][7]);
        assertEquals(1, o[6][6]);
        assertTrue("fallen", Phone.waitFor(() -> o[4][4] == 32 && tile(43, 10) == 483, 2000));
        for (int col = 42; col <= 44; col++) assertEquals(483, tile(col, 10));
        // The rope of row 6 unrolls a ladder down col 40, from above the step to the shelf's cave.
        assertTrue(Phone.waitFor(() -> o[6][5] == 1, 3000));
        for (int r = 8; r <= 19; r++) assertEquals("row " + r, 504, tile(40, r));

        // Off the end onto the step (row 10), into the ladder, down to the shelf (row 22).
        Phone.walkTo(348);
        assertEquals(ROW10, Phone.wy());
        assertTrue("on the ladder", Phone.hold(-3, () -> GameCanvas.playerState == 3, 3000));
        assertTrue("down", Phone.hold(-2, () -> GameCanvas.playerState != 3, 8000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == ROW22, 3000));

        // The shelf: a weapon 2 shot fells its guard (row 12).
        if (GameCanvas.facing != 4) Phone.press(-3);
        assertTrue(standing());
        Phone.press(53);
        assertTrue("guard shot", Phone.waitFor(() -> o[12][3] % 10 == 6, 4000));
        assertEquals(4, GameCanvas.ammo[1]);
        // The second block (row 5) at the shelf's end: pushed off, it drops 70 px into the water
        // channel of the bottom tunnel and turns it into ground (483).
        assertTrue("grabbed", Phone.hold(-3, () -> GameCanvas.playerState == 9, 6000));
        assertTrue("pushed", Phone.hold(-3, () -> o[5][5] == 0, 3000));
        assertTrue("fallen", Phone.waitFor(() -> o[5][4] == 72 && tile(15, 30) == 483, 2000));
        for (int col = 14; col <= 16; col++) assertEquals(483, tile(col, 30));
        assertEquals(1, GameCanvas.flags[1]);

        // Back right into the ladder at col 44, down to the bottom tunnel (row 30).
        Phone.press(-4);
        assertTrue("on the ladder", Phone.hold(-4, () -> GameCanvas.playerState == 3, 6000));
        assertTrue("down", Phone.hold(-2, () -> GameCanvas.playerState != 3, 6000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == ROW30, 3000));

        // Left (hint 2), and a weapon 2 shot across the water breaks the seal: the key (fallState 1).
        Phone.walkTo(180);
        assertTrue(standing());
        assertEquals(0, GameCanvas.fallState);
        Phone.press(53);
        assertTrue("seal broken", Phone.waitFor(() -> GameCanvas.fallState == 1 && o[3][3] == 5, 3000));
        assertEquals(1, GameCanvas.flags[2]);

        // Over the bridge to the door (row 7): 5 beside it opens it with the key.
        Phone.walkTo(84);
        assertEquals(ROW30, Phone.wy());
        assertTrue(standing());
        Phone.press(53);
        assertTrue("door open", Phone.waitFor(() -> o[7][3] == 1, 2000));
        // The piece (row 0), then 5 in the exit (cols 1-3): the statistics; OK plays chapter 4's intro.
        Phone.walkTo(20);
        assertEquals("piece taken", 0, o[0][4]);
        assertEquals(1, GameCanvas.pieces);
        assertTrue(standing());
        assertTrue("in the exit: " + Phone.wx(), Phone.wx() >= 8 && Phone.wx() < 32);
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> c.screenState == 55, 3000));
        Thread.sleep(300);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 100, 5000));
        assertEquals(4, GameCanvas.chapter);
    }

    @Test
    public void c_blockSealAndDoorRules() throws Exception {
        Chapter2Test.toIntro(3);
        Chapter2Test.toPlay();
        final short[][] o = c.objectTable;

        // The first block: walking into it from its right grabs it (state 9); up lets go (state 0,
        // a step back) before the push is done, and it stays where it was.
        Phone.place(392, ROW7, 4);
        assertTrue("grabbed", Phone.hold(-3, () -> GameCanvas.playerState == 9, 3000));
        final int xg = Phone.wx();
        Phone.press(-1);
        assertEquals(0, GameCanvas.playerState);
        assertEquals(xg + 4, Phone.wx());
        Thread.sleep(200);
        assertEquals(372, o[4][1]);
        assertEquals(1, o[4][5]);
        assertEquals(0, o[6][6]);

        // The door without the key: it pushes the player back, and 5 there does not open it.
        Phone.place(96, ROW30, 4);
        final int x0 = Phone.wx();
        Phone.hold(-3, () -> GameCanvas.doorOpen == 1, 2000);
        assertTrue("pushed back", Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wx() >= 77, 2000));
        Phone.press(53);
        Thread.sleep(300);
        assertEquals(0, o[7][3]);

        // The seal takes no weapon 1 shot; a weapon 2 shot breaks it.
        Phone.place(150, ROW30, 4);
        GameCanvas.ammo[0] = 5;
        GameCanvas.ammo[1] = 5;
        GameCanvas.weapon = 1;
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> GameCanvas.animStep == 1, 1000));
        assertTrue("shot gone", Phone.waitFor(() -> GameCanvas.animStep == 0 && GameCanvas.playerState == 0, 3000));
        assertEquals(0, o[3][3]);
        assertEquals(0, GameCanvas.fallState);
        Phone.press(48);
        assertEquals(2, GameCanvas.weapon);
        Phone.press(53);
        assertTrue("seal broken", Phone.waitFor(() -> GameCanvas.fallState == 1, 3000));
        // The key opens the door now.
        Phone.place(x0 - 12, ROW30, 4);
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> o[7][3] == 1, 2000));
    }
}
