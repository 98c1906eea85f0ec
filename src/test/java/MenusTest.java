import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Help, About, Hall of Fame, Settings, the name form and the records, in this order on one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static GameCanvas c;
    static final String[] NAMES = {"Ace", "Max", "Rex", "Sky", "Zed"};
    static final int[] SCORES = {2500, 2000, 1500, 1000, 500};

    @BeforeClass
    public static void start() throws Exception {
        c = Phone.start();
        Phone.toMenu();
    }

    static void select(int item) throws Exception {
        for (int i = 0; i < 8 && GameCanvas.menuCursor != item; i++) Phone.press(-2);
        assertEquals(item, GameCanvas.menuCursor);
        Phone.press(-6);
    }

    /** Which of the page arrows a paint of the current screen draws: "down", "up", both or none. */
    static String arrows() throws Exception {
        final int[] px = new int[2];
        Phone.onEventThread(() -> {
            Image img = Image.createImage(128, 128);
            c.paint(img.getGraphics());
            img.getRGB(px, 0, 1, 64, 121, 1, 1);
            img.getRGB(px, 1, 1, 64, 115, 1, 1);
        });
        String s = "";
        // The arrows are translucent yellow (0x99FFFF00) on the red background (0x5A0000).
        for (int i = 0; i < 2; i++) {
            int g = (px[i] >> 8) & 0xFF;
            if ((px[i] & 0xFF) == 0 && g > 0x90 && g < 0xA0) s += i == 0 ? "down" : "up";
        }
        return s;
    }

    static void pages(int item, int state, int last, int entries) throws Exception {
        select(item);
        assertTrue(Phone.waitFor(() -> c.screenState == state, 3000));
        assertEquals(entries, GameCanvas.helpLines.length);
        for (int i = 0; i < (last + 1) * 9; i++) assertNotNull("entry " + i, GameCanvas.helpLines[i]);
        // The text starts at the section's first byte, not inside the padding or a line.
        assertTrue(GameCanvas.helpLines[0].matches("[A-Z].*"));
        assertEquals(0, c.menuIndex);
        assertEquals("down", arrows());
        Phone.press(-2);
        assertEquals(1, c.menuIndex);
        assertEquals(last == 1 ? "up" : "downup", arrows());
        Phone.press(-1);
        assertEquals(0, c.menuIndex);
        for (int p = 1; p <= last; p++) {
            Phone.press(-7);
            assertEquals(p, c.menuIndex);
        }
        assertEquals("up", arrows());
        // On the last page only the left soft key leaves.
        Phone.press(-2);
        Phone.press(-7);
        assertEquals(state, c.screenState);
        assertEquals(last, c.menuIndex);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 10, 3000));
        assertEquals(item, GameCanvas.menuCursor);
        assertEquals(0, c.menuIndex);
    }

    @Test
    public void t1Help() throws Exception {
        pages(2, 12, 2, 30);
    }

    @Test
    public void t2About() throws Exception {
        pages(5, 15, 1, 20);
    }

    @Test
    public void t3HallOfFame() throws Exception {
        select(3);
        assertTrue(Phone.waitFor(() -> c.screenState == 13, 3000));
        assertArrayEquals(NAMES, GameCanvas.highScoreNames);
        assertArrayEquals(SCORES, GameCanvas.highScoreValues);
        Phone.press(-7);
        assertEquals(13, c.screenState);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 10, 3000));
        assertEquals(3, GameCanvas.menuCursor);
    }

    @Test
    public void t4Settings() throws Exception {
        select(4);
        assertTrue(Phone.waitFor(() -> c.screenState == 14, 3000));
        assertEquals(0, GameCanvas.menuCursor);
        Phone.press(-6);
        assertEquals(0, GameCanvas.soundOn);
        c.playSound((byte) 2);
        assertNotEquals("sound off starts no tone", com.nokia.mid.sound.Sound.SOUND_PLAYING, GameCanvas.sound.getState());
        Phone.press(-6);
        assertEquals(1, GameCanvas.soundOn);
        c.playSound((byte) 2);
        assertEquals(com.nokia.mid.sound.Sound.SOUND_PLAYING, GameCanvas.sound.getState());
        GameCanvas.sound.stop();
        GameCanvas.sound = null;

        Phone.press(-2);
        Phone.press(-6);
        assertEquals(0, GameCanvas.hintsOn);
        Phone.press(-6);
        assertEquals(1, GameCanvas.hintsOn);

        // Up from the first item wraps to RESET HALL OF FAME.
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(2, GameCanvas.menuCursor);
        GameCanvas.highScoreNames[0] = "QQQ";
        GameCanvas.highScoreValues[4] = 7;
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 13, 3000));
        assertArrayEquals(NAMES, GameCanvas.highScoreNames);
        assertArrayEquals(SCORES, GameCanvas.highScoreValues);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 10, 3000));
        assertEquals(3, GameCanvas.menuCursor);

        select(4);
        assertTrue(Phone.waitFor(() -> c.screenState == 14, 3000));
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> c.screenState == 10, 3000));
        assertEquals(4, GameCanvas.menuCursor);
    }

    /** The end screen's OK with totalScore = score; a name is entered in the form when it ranks. */
    static void endGame(long score, String name) throws Exception {
        GameCanvas.totalScore = score;
        GameCanvas.hasSave = 1;
        c.screenState = 56;
        Phone.press(-6);
        final Display d = Display.getDisplay(Phone.midlet);
        if (name == null) {
            assertTrue(Phone.waitFor(() -> c.screenState == 10, 3000));
            assertEquals(1, GameCanvas.menuCursor);
            assertSame(c, d.getCurrent());
            return;
        }
        assertTrue("form shown", Phone.waitFor(() -> d.getCurrent() instanceof Form, 3000));
        final Form form = (Form) d.getCurrent();
        assertEquals("High Score", form.getTitle());
        assertEquals(3, GM.nameField.getMaxSize());
        Phone.onEventThread(() -> {
            GM.nameField.setString(name);
            Phone.midlet.commandAction(Phone.midlet.okCommand, form);
        });
        assertTrue(Phone.waitFor(() -> d.getCurrent() == c, 3000));
        assertEquals(13, c.screenState);
        assertEquals(0, GameCanvas.hasSave);
        // The store holds the new table and hasSave 0.
        RecordStore s = RecordStore.openRecordStore("S", false);
        byte[] rec = s.getRecord(1);
        s.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        for (int i = 0; i < 5; i++) {
            assertEquals(GameCanvas.highScoreNames[i], in.readUTF());
            assertEquals(GameCanvas.highScoreValues[i], in.readInt());
        }
        in.skipBytes(2);
        assertEquals(0, in.readByte());
        // The OK press's release went to the form, so the key is still held: the first press
        // on the Hall of Fame only releases it.
        Phone.press(-6);
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> c.screenState == 10, 3000));
        assertEquals(3, GameCanvas.menuCursor);
    }

    @Test
    public void t5NameForm() throws Exception {
        c.initHighScores();
        endGame(3000, "ABC");
        assertArrayEquals(new String[] {"ABC", "Ace", "Max", "Rex", "Sky"}, GameCanvas.highScoreNames);
        assertArrayEquals(new int[] {3000, 2500, 2000, 1500, 1000}, GameCanvas.highScoreValues);
        endGame(1800, "");
        assertArrayEquals(new String[] {"ABC", "Ace", "Max", "", "Rex"}, GameCanvas.highScoreNames);
        assertArrayEquals(new int[] {3000, 2500, 2000, 1800, 1500}, GameCanvas.highScoreValues);
        // A tie with the last entry does not rank.
        endGame(1500, null);
        assertArrayEquals(new int[] {3000, 2500, 2000, 1800, 1500}, GameCanvas.highScoreValues);
        assertEquals("Rex", GameCanvas.highScoreNames[4]);
    }

    @Test
    public void t6RecordsLast() throws Exception {
        String[] names = GameCanvas.highScoreNames.clone();
        int[] scores = GameCanvas.highScoreValues.clone();
        select(4);
        assertTrue(Phone.waitFor(() -> c.screenState == 14, 3000));
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-6);
        Phone.press(-7);
        assertEquals(0, GameCanvas.soundOn);
        assertEquals(0, GameCanvas.hintsOn);
        GameCanvas.hasSave = 1;
        select(6);
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GM), 3000));

        // Start the MIDlet again, as the launcher does; the constructor sets the defaults, then reads "S".
        GameCanvas.soundOn = 1;
        GameCanvas.hintsOn = 1;
        GameCanvas.hasSave = 0;
        // A new VM would start with no key held; the EXIT press's release went to the launcher.
        GameCanvas.keyHeld = 0;
        c = Phone.restart();
        assertEquals(0, GameCanvas.soundOn);
        assertEquals(0, GameCanvas.hintsOn);
        assertEquals(1, GameCanvas.hasSave);
        assertArrayEquals(names, GameCanvas.highScoreNames);
        assertArrayEquals(scores, GameCanvas.highScoreValues);
        assertFalse(Arrays.equals(SCORES, scores));

        // With a saved game, START QUEST asks first (state 4).
        Phone.toMenu();
        select(1);
        assertTrue(Phone.waitFor(() -> c.screenState == 4, 3000));
    }
}
