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
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getCurrentMIDlet() instanceof GM) {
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
        throw new IllegalStateException("GM did not start again");
    }

    /** From the title to the main menu. */
    public static void toMenu() throws Exception {
        waitFor(() -> canvas.frame >= 40 && GameCanvas.sound != null, 10000);
        press(-6);
        waitFor(() -> canvas.screenState == 10, 3000);
    }
}
