import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs GM in MicroEmulator with no window and presses keys as a player does. */
public class Phone {
    public static GM midlet;
    public static GameCanvas canvas;

    public static GameCanvas start() throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "GM"});
            }
        });
        t.setDaemon(true);
        t.start();
        return awaitCanvas(null);
    }

    /** Waits for a GM other than old to show its canvas. */
    static GameCanvas awaitCanvas(GM old) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getCurrentMIDlet() instanceof GM && MIDletBridge.getCurrentMIDlet() != old) {
                midlet = (GM) MIDletBridge.getCurrentMIDlet();
                if (midlet.gameCanvas != null && Display.getDisplay(midlet).getCurrent() == midlet.gameCanvas) {
                    canvas = midlet.gameCanvas;
                    return canvas;
                }
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("GM did not start");
    }

    /** A press and release of one key, through the emulator's event queue. */
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(60);
    }

    public interface Check {
        boolean holds();
    }

    /** Waits up to ms for the check to hold, and says whether it did. */
    public static boolean waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * After EXIT has closed GM: starts it again in this JVM the way the launcher does (a new GM and
     * GameCanvas; the record stores, kept in memory, stay), and waits for its canvas.
     */
    public static GameCanvas restart() throws Exception {
        final GM old = midlet;
        ((org.microemu.app.CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return awaitCanvas(old);
    }

    /** The player's point in world pixels. */
    public static int wx() { return GameCanvas.playerX + GameCanvas.cameraX2; }
    public static int wy() { return GameCanvas.playerY + GameCanvas.cameraY2; }

    /** Runs r between two frames. */
    public static void onEventThread(Runnable r) throws Exception {
        final boolean[] done = {false};
        Display.getDisplay(midlet).callSerially(() -> { r.run(); done[0] = true; });
        if (!waitFor(() -> done[0], 5000)) throw new IllegalStateException("no frame ran");
    }

    /** Sets the player's point to world (x, y), standing; call between two frames. */
    static void stand(int x, int y) {
        GameCanvas.playerX = (short) (x - GameCanvas.cameraX2);
        GameCanvas.playerY = (short) (y - GameCanvas.cameraY2);
        GameCanvas.playerState = 0;
        GameCanvas.frameCounter = 0;
    }

    /** Puts the player's point at world (x, y), standing (to save walking there). */
    public static void put(int x, int y) throws Exception {
        onEventThread(() -> stand(x, y));
    }

    /** Puts the player's point at world (x, y), standing and facing 0 (right) or 4 (left). */
    public static void place(int x, int y, int facing) throws Exception {
        onEventThread(() -> {
            stand(x, y);
            GameCanvas.keyHeld = 0;
            GameCanvas.facing = (byte) facing;
        });
        if (!waitFor(() -> wx() == x && wy() == y && GameCanvas.playerState == 0, 2000)) {
            throw new AssertionError("stands at " + x + "," + y);
        }
    }

    public static void down(int key) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key); }

    public static void up(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    /** Holds a key until the check holds (or ms pass), then lets go. */
    public static boolean hold(int key, Check check, long ms) throws Exception {
        down(key);
        boolean ok = waitFor(check, ms);
        up(key);
        return ok;
    }

    /** Walks (pressing again where a walk stops at a drop) until the point is at or past x. */
    public static void walkTo(int x) throws Exception {
        final boolean right = wx() < x;
        final Check there = () -> right ? wx() >= x : wx() <= x;
        long end = System.currentTimeMillis() + 20000;
        while (!there.holds() && System.currentTimeMillis() < end) {
            hold(right ? -4 : -3, there, 1500);
            waitFor(() -> GameCanvas.playerState == 0, 2000);
        }
        if (!there.holds()) throw new AssertionError("walked to x " + x + ", at " + wx());
    }

    /** From the title to the main menu. */
    public static void toMenu() throws Exception {
        // The title takes the left soft key once its tone plays.
        if (!waitFor(() -> canvas.frame >= 40 && GameCanvas.sound != null, 15000)) {
            throw new AssertionError("no title");
        }
        press(-6);
        if (!waitFor(() -> canvas.screenState == 10, 3000)) throw new AssertionError("no menu");
    }
}
