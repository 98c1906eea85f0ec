import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void splashTitleMenuAndExit() throws Exception {
        final GameCanvas c = Phone.start();
        // The left soft key does nothing while the splash still runs.
        assertTrue(c.frame < 40);
        Phone.press(-6);
        assertEquals(0, c.screenState);
        assertTrue("title reached", Phone.waitFor(() -> c.frame >= 40 && GameCanvas.sound != null, 10000));
        assertEquals(Sound.SOUND_PLAYING, GameCanvas.sound.getState());

        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 10, 2000));
        assertNull("the title tone is stopped", GameCanvas.sound);
        assertNotNull("HUD panel /b", GameCanvas.bgImage);

        // No game to resume: the cursor starts on START QUEST and wraps over 1..6.
        assertEquals(1, GameCanvas.menuCursor);
        Phone.press(-1);
        assertEquals(6, GameCanvas.menuCursor);
        Phone.press(-2);
        assertEquals(1, GameCanvas.menuCursor);
        Phone.press(-2);
        assertEquals(2, GameCanvas.menuCursor);
        // With a game to resume, RESUME QUEST (0) is reachable.
        GameCanvas.resumeState = 1;
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(0, GameCanvas.menuCursor);
        Phone.press(-1);
        assertEquals(6, GameCanvas.menuCursor);
        Phone.press(-2);
        assertEquals(0, GameCanvas.menuCursor);
        GameCanvas.resumeState = 0;

        // EXIT saves the records and closes the MIDlet.
        GameCanvas.soundOn = 0;
        while (GameCanvas.menuCursor != 6) Phone.press(-2);
        Phone.press(-6);
        assertTrue("closed", Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GM), 3000));
        RecordStore s = RecordStore.openRecordStore("S", false);
        byte[] rec = s.getRecord(1);
        assertEquals(0, rec[rec.length - 6]);
    }
}
