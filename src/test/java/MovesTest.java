import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's moves and combat, played on chapter 4's floor A (start, guard, shelf, pit, wall) and rope. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovesTest {
    static GameCanvas c;
    static final int FLOOR_A = 31 * 8 - 14, HALL = 27 * 8 - 14;

    @BeforeClass
    public static void start() throws Exception {
        c = Phone.start();
        Phone.toMenu();
        Chapter4Test.toChapter4Intro();
        Chapter4Test.toPlay();
    }

    /** Whether the last HUD energy pip (the tenth, for energy 100) is drawn, in a paint of the screen. */
    static boolean tenthPip() throws Exception {
        final int[] px = new int[1];
        Phone.onEventThread(() -> {
            Image img = Image.createImage(128, 128);
            c.paint(img.getGraphics());
            img.getRGB(px, 0, 1, 17 + 9 * 3, 120, 1, 1);
        });
        return (px[0] & 0xFFFFFF) == 0xFF0000;
    }

    @Test
    public void a_walkTurnJumpCrouch() throws Exception {
        Phone.place(62, FLOOR_A, 0);
        // Left against the facing only turns (and nudges 4 px); again walks.
        Phone.press(-3);
        assertEquals(4, GameCanvas.facing);
        assertEquals(58, Phone.wx());
        assertTrue("walks left", Phone.hold(-3, () -> Phone.wx() <= 40, 2000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 2000));
        Phone.press(-4);
        assertEquals(0, GameCanvas.facing);

        // Up jumps: the point rises and lands again on the floor.
        final int x0 = Phone.wx();
        Phone.press(-1);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 4 && Phone.wy() < FLOOR_A, 1000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == FLOOR_A, 3000));
        assertTrue("forward", Phone.wx() > x0);

        // Down crouches (state 14, the low sprite); right then crawls (state 7); up stands.
        Phone.press(-2);
        assertEquals(14, GameCanvas.playerState);
        assertEquals(28, GameCanvas.spriteFrame);
        final int x1 = Phone.wx();
        assertTrue("crawls", Phone.hold(-4, () -> GameCanvas.playerState == 7 && Phone.wx() > x1, 2000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 14, 2000));
        Phone.press(-1);
        assertEquals(0, GameCanvas.playerState);
    }

    @Test
    public void b_ledgeLadderRope() throws Exception {
        // The 4-row wall east of the pit: up grabs its edge and climbs on (state 22).
        Phone.place(350, FLOOR_A, 0);
        assertTrue(Phone.hold(-4, () -> GameCanvas.playerState == 0 && Phone.wx() > 356, 2000));
        assertTrue("climbs on", Phone.hold(-1, () -> GameCanvas.playerState == 22, 2000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == HALL, 2000));
        // From its edge, down drops to hang from it (state 21) until up climbs on again.
        Phone.place(372, HALL, 4);
        Phone.press(-2);
        assertTrue("hangs", Phone.waitFor(() -> GameCanvas.playerState == 21, 2000));
        Thread.sleep(300);
        assertEquals(21, GameCanvas.playerState);
        Phone.press(-1);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 22, 1000));
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0 && Phone.wy() == HALL, 2000));

        // The shelf's ladder: walking into it takes it (state 3); up climbs.
        Phone.onEventThread(() -> c.objectTable[3][3] = 6);   // the guard is away
        Phone.place(170, FLOOR_A, 0);
        assertTrue("on the ladder", Phone.hold(-4, () -> GameCanvas.playerState == 3, 2000));
        assertTrue("climbs", Phone.hold(-1, () -> Phone.wy() <= FLOOR_A - 32, 3000));
        assertEquals(3, GameCanvas.playerState);

        // The rope on floor C: up takes it (state 24) and climbs.
        Phone.place(260, 19 * 8 - 14, 0);
        assertTrue(Phone.hold(-1, () -> GameCanvas.playerState == 24, 1000));
        final int y0 = Phone.wy();
        assertTrue("climbs the rope", Phone.hold(-1, () -> Phone.wy() <= y0 - 16, 3000));
        assertEquals(24, GameCanvas.playerState);
    }

    @Test
    public void c_itemsAndWeapons() throws Exception {
        // The ammo by the start posts its HUD slot while there; walking over it takes it.
        Phone.place(62, FLOOR_A, 0);
        assertTrue(Phone.waitFor(() -> GameCanvas.slotFlags[1] == 1, 1000));
        assertTrue(Phone.hold(-4, () -> GameCanvas.ammo[0] == 5, 2000));
        assertEquals(1, GameCanvas.weapon);
        assertEquals(0, c.objectTable[1][4]);
        assertEquals(0, GameCanvas.slotFlags[1]);
        // Weapon 2's ammo on the shelf.
        Phone.place(177, 25 * 8 - 14, 4);
        assertTrue(Phone.waitFor(() -> GameCanvas.ammo[1] == 5, 1000));
        assertEquals(2, GameCanvas.weapon);

        // Key 0 cycles 2 -> 0 -> 1 -> 2 while both have ammo.
        Phone.place(330, FLOOR_A, 0);
        for (int w = 0; w <= 2; w++) {
            Phone.press(48);
            assertEquals(w, GameCanvas.weapon);
        }
        // 5 fires weapon 2 (state 12, shot 51) and weapon 1 (state 11, shot 52), one ammo each.
        fire(12, 51);
        assertEquals(4, GameCanvas.ammo[1]);
        Phone.press(48);
        Phone.press(48);
        assertEquals(1, GameCanvas.weapon);
        for (int n = 4; n > 0; n--) fire(11, 52);
        assertEquals(1, GameCanvas.ammo[0]);
        fire(11, 52);
        // Weapon 1 empty: it changes to weapon 2 by itself, and key 0 skips weapon 1 now.
        assertEquals(0, GameCanvas.ammo[0]);
        assertEquals(2, GameCanvas.weapon);
        Phone.press(48);
        assertEquals(0, GameCanvas.weapon);
        Phone.press(48);
        assertEquals(2, GameCanvas.weapon);
        for (int n = 4; n > 0; n--) fire(12, 51);
        assertEquals(0, GameCanvas.ammo[1]);
        assertEquals(0, GameCanvas.weapon);
        // No ammo at all: key 0 stays on the blade, and 5 strikes instead of firing.
        Phone.press(48);
        assertEquals(0, GameCanvas.weapon);
        Phone.down(53);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 10, 1000));
        assertEquals(0, GameCanvas.animStep);
        Phone.up(53);
    }

    /** One press of 5 that fires: the firing state, then a shot of the given kind in flight until it hits the wall. */
    static void fire(int state, int shot) throws Exception {
        assertTrue(Phone.waitFor(() -> GameCanvas.animStep == 0 && GameCanvas.playerState == 0, 2000));
        Phone.down(53);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == state, 1000));
        assertTrue(Phone.waitFor(() -> GameCanvas.animStep == 1, 1000));
        assertEquals(shot, GameCanvas.effectType);
        Phone.up(53);
        assertTrue(Phone.waitFor(() -> GameCanvas.animStep == 0 && GameCanvas.playerState == 0, 2000));
    }

    @Test
    public void d_strikesAndTheGuard() throws Exception {
        Phone.onEventThread(() -> { c.objectTable[3][3] = 40; c.objectTable[3][6] = 40; c.objectTable[3][7] = 0; });
        Phone.place(62, FLOOR_A, 4);
        assertEquals(0, GameCanvas.weapon);
        // Three presses of 5: the strike (state 10) starts each time on the next step of the combo.
        int b = GameCanvas.blinkTimer;
        for (int i = 1; i <= 3; i++) {
            Phone.down(53);
            assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 10, 1000));
            assertEquals("step " + i, (b + i) % 3, GameCanvas.frameCounter / 6);
            Phone.up(53);
            assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 1000));
        }

        // The guard walks into a player standing on its beat: 10 energy, one HUD pip fewer.
        assertTrue(tenthPip());
        // It starts away at x 152, walking left, so it meets the player after the standing check.
        Phone.onEventThread(() -> { c.objectTable[3][3] = 40; c.objectTable[3][6] = 40; });
        Phone.place(124, FLOOR_A, 0);
        assertTrue("touched", Phone.waitFor(() -> GameCanvas.energy == 90, 5000));
        assertEquals(17, GameCanvas.playerState);
        assertTrue(Phone.waitFor(() -> GameCanvas.playerState == 0, 3000));
        assertFalse(tenthPip());
        final int e = GameCanvas.energy;

        // Holding 5 as it comes at the player again strikes it over and over: it falls.
        Phone.onEventThread(() -> { c.objectTable[3][3] = 40; c.objectTable[3][6] = 40; });
        Phone.place(130, FLOOR_A, 0);
        assertTrue("killed", Phone.hold(53, () -> c.objectTable[3][3] % 10 == 2 || c.objectTable[3][3] % 10 == 6, 8000));
        assertEquals("no hurt while striking", e, GameCanvas.energy);
        assertTrue(c.objectTable[3][7] >= 8);
    }
}
