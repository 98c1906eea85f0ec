import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nokia full-screen canvas whose paint() both draws and advances the game according to
 * screenState.
 */
// Game canvas: menus, story screens and in-game input handling
/**
 * Full-screen canvas that runs the splash screens, a scripted demo, level and map loading, and box
 * collision tests. Most game state is static and shared across instances.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    public GM model;
    public short screenWidth;
    public short height;
    public final byte cellSize;
    /**
     * 101 is the game itself, 100 the timed intro screen, 10 the main menu, and 3 the loading
     * screen painted before long loads.
     */
    public byte screenState;
    public byte nokiaMode;
    public static byte chapter;
    public static byte hintsOn;
    public static short playerX;
    public static short playerY;
    public static short cameraX2;
    public static short cameraY2;
    public static short effectOffsetX;
    public static short effectY;
    public static byte effectType;
    public static byte effectDir;
    public static byte direction;
    public static byte animStep;
    // 0 = facing right, 4 = facing left
    /**
     * facing is compared only with 0 and 4.
     */
    public static byte facing;
    public static byte jumpCount;
    public static byte maxSlots;
    public static byte counter;
    public static byte hitCount;
    public static byte bonusCount;
    public static byte blinkTimer;
    public static byte animating;
    public static byte pieces;
    public static byte lives;
    public static byte danceFrame;
    public static byte attackTimer;
    public static byte alert;
    /**
     * Ammo is indexed by weapon minus 1: ammo[0] feeds weapon 1 and ammo[1] feeds weapon 2.
     */
    /**
     * ammo[0] grows with slot 1 items and ammo[1] with type 14 and slot 2 items, 5 per item.
     */
    public static byte[] ammo = {0, 0};
    public static byte levelIndex;
    public static byte effectActive;
    public static byte fade;
    /**
     * Set when an enemy engages; cleared by the return, fly-off, state 7 and type 10 death paths.
     */
    public static boolean collisionLock;
    public static byte frozen;
    public static byte roundStatus;
    public short tileIndex;
    public static final byte[][] playerFrames = { { 0, 0 }, { 4, 5, 4, 5, 4, 5, 4, 5 }, { 17, 17 }, { 32, 33, 32, 33 }, { 14, 15, 15, 15, 15, 17, 17, 17, 17 }, { 37, 38, 38, 38, 38, 39, 39, 17, 17 }, { 46, 47, 47, 46 }, { 28, 29, 39 }, new byte[0], { 6, 7 }, { 11, 12, 12, 11, 0, 1, 11, 12, 12, 11, 0, 1, 24, 25, 25, 24, 0, 1 }, { 11, 12, 12, 0, 1 }, { 13, 13, 13 }, { 10, 10, 10 }, { 28 }, new byte[0], new byte[0], { 40, 40, 40, 40 }, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, { 18, 18 }, { 42, 42, 42, 43, 44, 44, 44, 44, 44, 44, 44 }, { 45 }, { 26, 27, 28, 14 }, { 27, 27, 27 }, { 32, 33, 32, 33 }, { 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45 }, { 28, 27, 45, 45, 45 }, { 45, 38, 39, 38, 45, 38, 45, 38, 38 }, { 45, 38, 39, 38, 45, 38, 45, 38, 38, 39, 38, 44, 45, 45 }, { 14, 14, 14, 14, 14, 14 } };
    public static short spriteFrame;
    public static short frameCounter;
    public static short fallDistance;
    public static short fallSpeed;
    public static byte playerState;
    /**
     * This is 1 once the current key has been handled. keyPressed ignores further keys until it is
     * back to 0.
     */
    public static byte keyHeld;
    public static int lastKey;
    /**
     * Refills cap energy at 100. Hits can take it below 0, and only some hits check for that.
     */
    public static byte energy;
    public static byte hasSave;
    public static Image titleImage;
    // 1 = return to the game, otherwise the screen timer to restore plus one
    public static byte resumeState;
    public static byte menuCursor;
    public static byte menuAnimTick;
    public byte rankIndex;
    public static String[] highScoreNames;
    public static int[] highScoreValues;
    public byte menuIndex;
    public static String[] helpLines;
    /**
     * The current elapsed game time is the current time minus startTime.
     */
    public static long startTime;
    public static long frameStartTime;
    public static long currentTime;
    public static long totalScore;
    public static long timeBonus;
    public static byte musicFlag;
    public static int score;
    public static int bonusScore;
    public static byte hudState;
    public static DirectGraphics directGraphics;
    public static byte checkpoint;
    /**
     * One flag per item slot, 0 to 6. slotX and slotY hold the position for the same index.
     */
    public static byte[] slotFlags;
    public short[] slotX;
    public short[] slotY;
    public static String levelTime;
    /**
     * Weapon 0 uses the melee combo. Weapons 1 and 2 fire and need ammo.
     */
    public static byte weapon;
    public static byte actionCooldown;
    public byte flashFrame;
    public static byte doorOpen;
    public byte fadeLevel;
    public static byte keepLevelData;
    public static byte gameMode;
    public byte frame;
    public static Image bgImage;
    public static Image spriteSheet;
    public static byte soundOn;
    public static Sound sound;
    public static byte[] saveBuffer;
    public short[][] objectTable;
    /**
     * Row 0 holds frames for most enemy states, row 1 for states 1 and 10, row 2 for the death
     * frames. An enemy's frame index [4] must stay inside the row it is drawn from.
     */
    public static final byte[][] frameTable;
    /**
     * Each table is indexed by the state digit 0 to 7, and a state's row lists the frames it
     * shows. Empty rows belong to states that type does not animate here; reading one throws and
     * the update is abandoned.
     */
    public static final byte[][] frameTable2; // Animation frames for sprite type 1
    public static final byte[][] frameTable3; // Animation frames for sprite type 2
    public static final byte[][] frameTable4; // Animation frames for sprite type 3
    public static final byte[][] defaultFrames; // Animation frames for all other sprite types
    public byte resetFlag;
    public static byte flipState;
    public static byte jumpState;
    public static short attackWidth;
    public static short attackX;
    public static short attackY;
    public static byte animPhase;
    public byte exitFlag;
    public static byte fallState;
    public static boolean isPaused;
    /**
     * 0 means none, so object row 0 is never used as a door, chest or lever.
     */
    public static byte pushedBlock;
    public static byte alphaLevel;
    public static byte colorIndex;
    public static boolean playerBlocked;
    public long elapsedTime;
    public static byte hidden;
    public static byte[] flags;
    public static byte chaseState;
    public static String[] dialogLines;
    private short[] pixelBuffer;
    private int cellsWide;
    private int cellsHigh;
    private int bufferWidth;
    private int bufferHeight;
    private int originX;
    private int originY;
    public int cameraX;
    public int cameraY;
    private short[] dirtyRects;
    private int dirtyCount;
    public byte[][] tilePatterns;
    public byte[] solidTileColours;
    public byte[][] sprites;
    public short[][] palettes;
    public short[] tileMap;
    public int mapWidth;
    public int mapHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;

    public GameCanvas (final GM model) {
        cellSize = 8;
        rankIndex = 0;
        menuIndex = 0;
        slotX = new short[7];
        slotY = new short[7];
        flashFrame = 2;
        fadeLevel = 0;
        resetFlag = 0;
        exitFlag = 0;
        elapsedTime = 0L;
        this.model = model;
        // On matching devices every frame period in run is doubled.
        if (System.getProperty("microedition.platform").startsWith("Nokia6230")) {
            nokiaMode = 1;
        }
        else {
            nokiaMode = 0;
        }
        screenWidth = (short)this.getWidth();
        height = (short)this.getHeight();
        loadSprites();
        // Defaults must be allocated before loadRecords, because that method writes into these
        // arrays rather than creating them. On a first launch with an empty store, the defaults
        // are what remain.
        initHighScores();
        loadRecords();
        try {
            if (GameCanvas.titleImage == null) {
                GameCanvas.titleImage = Image.createImage("/z");
            }
        }
        catch (Exception ex) {}
        // Started last, so every field above is set before the first repaint.
        new Thread(this).start();
    }
    
    public void hideNotify() {
        // Leaving the screen from state 101 or 100 drops to menu state 10 with the cursor on item
        // 0. From state 100, resumeState takes frame, so RESUME QUEST shows only when frame is
        // above 0.
        if (screenState == 101) {
            frameStartTime = System.currentTimeMillis() - startTime;
            resumeState = 1;
            menuCursor = 0;
            screenState = 10;
        }
        else if (screenState == 100) {
            menuCursor = 0;
            resumeState = frame;
            screenState = 10;
        }
    }
    public static void drawText(final Graphics graphics, final String text, int x, final int y, final int align) {
        final int length = text.length();
        int width = 0;
        // any align other than 99 centers the text around x = 60
        if (align != 99) {
            // Example: a 7-character string gives 7/2*4 = 12, so it starts at x 48.
            x = 60 - length / 2 * 4;
        }
        final char[] charArray = text.toCharArray();
        int count = 0;
        for (int i = 0; i < length; ++i) {
            final char ch = charArray[i];
            final char upperCase = Character.toUpperCase(charArray[i]);
            // Characters below ' ' draw nothing but still use a 4-pixel step, and lowercase
            // letters are drawn as their uppercase glyph.
            if (upperCase >= ' ') {
                if (upperCase == '&') {
                    graphics.setClip(x + i * 4, y, 4, 5);
                }
                else {
                    graphics.setClip(x + i * 4, y, 3, 5);
                }
                // glyph sheet: 13 glyphs per row, 4x6 pixels each, starting at ' '
                graphics.drawImage(GameCanvas.titleImage, x + i * 4 - (upperCase - 32) % 13 * 4, y - (upperCase - 32) / 13 * 6, 20);
            }
        }
        // The clip is reset to a fixed 128x128 area, not the screen size, so later drawing outside
        // that area is cut off.
        graphics.setClip(0, 0, 128, 128);
    }
    public void run() {
        // This loop never ends. The period is 40 ms, or 80 ms in state 100, and both are doubled
        // when nokiaMode is 1. An interrupted sleep is ignored, and the repaint still happens.
        while (true) {
            try {
                if (nokiaMode == 0) {
                    if (screenState == 100) {
                        Thread.sleep(80L);
                    }
                    else {
                        Thread.sleep(40L);
                    }
                }
                else if (screenState == 100) {
                    Thread.sleep(160L);
                }
                else {
                    Thread.sleep(80L);
                }
            }
            catch (Exception ex) {}
            this.repaint();
            // This blocks until the paint finishes, so repaint requests cannot pile up faster than
            // frames are drawn.
            this.serviceRepaints();
        }
    }
    public void loadSprites() {
        if (sprites == null) {
            // Cells are 8 pixels, and 24 pixel rows are left out of the height. Example: a 128x128
            // screen gives 16 by 13 cells.
            this.allocBuffers(screenWidth / 8, (height - 24) / 8);
            try {
                // sprites is assigned before any read, so a failed read still leaves it non-null
                // and later calls skip loading.
                sprites = new byte[78][];
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s"));
                for (byte b = 0; b < 78; ++b) {
                    final int spriteW = dataInputStream.readUnsignedByte();
                    final int spriteH = dataInputStream.readUnsignedByte();
                    sprites[b] = new byte[spriteW * spriteH + 4];
                    // Stored through a byte cast, so a width or height above 127 reads back
                    // negative unless it is masked with 0xFF.
                    sprites[b][0] = (byte)spriteW;
                    sprites[b][1] = (byte)spriteH;
                    // Each record in "/s" is a width byte, a height byte, then width*height+2
                    // bytes. Those bytes are stored from index 2, after the copied width and
                    // height. Example: an 8x8 sprite gives a 68-byte array filled with 66 read
                    // bytes.
                    dataInputStream.readFully(sprites[b], 2, spriteW * spriteH + 2);
                }
                dataInputStream.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Sets the chapter's start position and camera values. gameMode 1 picks the first position,
     * and chapter 6 ignores gameMode. A chapter outside 1 to 6 leaves every value unchanged.
     */
    public void setStartPosition() {
        if (GameCanvas.chapter == 1) {
            if (gameMode == 1) {
                GameCanvas.playerX = 202;
                GameCanvas.playerY = 53;
            }
            else {
                GameCanvas.playerX = 0;
                GameCanvas.playerY = -10;
            }
            GameCanvas.cameraX2 = 42;
            GameCanvas.cameraY2 = 46;
        }
        else if (GameCanvas.chapter == 2) {
            if (gameMode == 1) {
                GameCanvas.playerX = 500;
                GameCanvas.playerY = 120;
            }
            else {
                GameCanvas.playerX = -12;
                GameCanvas.playerY = -10;
            }
            GameCanvas.cameraX2 = 38;
            GameCanvas.cameraY2 = 68;
        }
        else if (GameCanvas.chapter == 3) {
            if (gameMode == 1) {
                GameCanvas.playerX = 100;
                GameCanvas.playerY = 2;
            }
            else {
                GameCanvas.playerX = 385;
                GameCanvas.playerY = -26;
            }
            GameCanvas.cameraX2 = 42;
            GameCanvas.cameraY2 = 68;
        }
        else if (GameCanvas.chapter == 4) {
            if (gameMode == 1) {
                GameCanvas.playerX = 896;
                GameCanvas.playerY = 150;
            }
            else {
                GameCanvas.playerX = 24;
                GameCanvas.playerY = 166;
            }
            GameCanvas.cameraX2 = 38;
            GameCanvas.cameraY2 = 68;
        }
        else if (GameCanvas.chapter == 5) {
            if (gameMode == 1) {
                GameCanvas.playerX = 700;
                GameCanvas.playerY = -10;
            }
            else {
                GameCanvas.playerX = 16;
                GameCanvas.playerY = 38;
            }
            GameCanvas.cameraX2 = 42;
            GameCanvas.cameraY2 = 68;
        }
        else if (GameCanvas.chapter == 6) {
            GameCanvas.playerX = 0;
            GameCanvas.playerY = -18;
            GameCanvas.cameraX2 = 42;
            GameCanvas.cameraY2 = 68;
        }
    }

    public void initLevel() {
        System.gc();
        loadData();
        System.gc();
        // The byte cast wraps for widths of 384 and above. Example: 176/3 gives 58, but 384/3
        // gives 128, which becomes -128.
        GameCanvas.cameraX2 = (short)(byte)(screenWidth / 3);
        // Both camera values are overwritten here, whatever setStartPosition or loadData set
        // before.
        GameCanvas.cameraY2 = 50;
        GameCanvas.facing = 0;
        spriteFrame = 0;
        GameCanvas.playerState = 0;
        fallDistance = 0;
        System.gc();
        // Centering uses playerX and playerY as they stand after loadData, so the start position
        // must be set before this call.
        this.centerView(GameCanvas.playerX, GameCanvas.playerY);
        System.gc();
        checkpoint = 0;
        frozen = 0;
        exitFlag = 0;
        collisionLock = false;
        animPhase = 0;
        attackX = 0;
        attackY = 0;
    }

    public void drawBackground(final Graphics graphics) {
        graphics.setColor(5898240);
        graphics.fillRect(0, 0, screenWidth, height);
    }
    public void setFontColor(final Graphics graphics, final byte style) {
        if (style == 0) {
            graphics.setColor(16777215);
        }
        else {
            graphics.setColor(16776960);
        }
        graphics.setFont(Font.getFont(0, 0, 8));
    }
    public void drawEndScreen(final Graphics graphics, final byte outcome) {
        String[] lines = null;
        this.drawBackground(graphics);
        this.setFontColor(graphics, (byte)0);
        if (outcome == 0) {
            lines = new String[] { "WILLOW :", "Drusilla succeeded", "where others have", "failed! Oz and Buffy", "are lost forever...", "", "Your Score : " };
            for (byte row = 0; row < lines.length; ++row) {
                final StringBuffer sb = new StringBuffer().append(lines[row]).append((row == lines.length - 1) ? new StringBuffer().append("").append(GameCanvas.totalScore).toString() : "");
                // Row 0 is a speaker label drawn left-aligned at x 10 with TOP|LEFT. Other rows
                // are centred with TOP|HCENTER. With a 12-pixel spacing, the eighth row sits at y
                // 104.
                final int x = (row == 0) ? 10 : (this.getWidth() / 2);
                final int y = 20 + row * 12;
                final int anchor = (row == 0) ? 20 : 17;
                graphics.drawString(sb.toString(), x, y, anchor);
            }
        }
        else {
            lines = new String[] { "WILLOW :", "You saved Oz!", "", "BUFFY :", "Destructo Girl!", "That's me.", "", "Your Score : " };
            for (byte row = 0; row < lines.length; ++row) {
                final StringBuffer sb = new StringBuffer().append(lines[row]).append((row == lines.length - 1) ? new StringBuffer().append("").append(GameCanvas.totalScore).toString() : "");
                final int x = (row != 0 && row != 3) ? (this.getWidth() / 2) : 10;
                final int y = 20 + row * 12;
                final int anchor = (row == 0 || row == 3) ? 20 : 17;
                graphics.drawString(sb.toString(), x, y, anchor);
            }
        }
        this.setFontColor(graphics, (byte)1);
        graphics.drawString("OK", 5, this.getHeight() - 10, 20);
    }
    public byte findRankSlot() {
        for (byte b = 0; b < 5; ++b) {
            if (GameCanvas.highScoreValues[b] < GameCanvas.totalScore && GameCanvas.totalScore != 0L) {
                // A slot is found only when the score is strictly greater than the entry there and
                // is non-zero, so ties and a score of 0 never rank. Entries from the slot down
                // move one place lower and the fifth is dropped. Example: with 2500, 2000, 1500,
                // 1000, 500 and a score of 1800, the slot is 2 and the table becomes 2500, 2000,
                // 1500, 1500, 1000.
                for (byte j = 4; j > b; --j) {
                    GameCanvas.highScoreValues[j] = GameCanvas.highScoreValues[j - 1];
                    GameCanvas.highScoreNames[j] = GameCanvas.highScoreNames[j - 1];
                }
                // The slot still holds its old entry, duplicated one row below, until
                // recordHighScore overwrites it. A return of 1 must therefore always be followed
                // by recordHighScore.
                rankIndex = b;
                return 1;
            }
        }
        return 0;
    }
    public void recordHighScore(final String name) {
        GameCanvas.highScoreNames[rankIndex] = name;
        // totalScore is a long and is narrowed to int here. A value above the int range wraps before
        // it is stored and saved.
        GameCanvas.highScoreValues[rankIndex] = (int)GameCanvas.totalScore;
        this.saveRecords();
    }
    public void drawMainMenu(final Graphics graphics) {
        this.drawBackground(graphics);
        // The tick runs 0 to 13 and wraps, a 14-frame cycle. The bar height |6-tick|*2 is 12 at
        // tick 0, shrinks to 0 at tick 6 and grows to 14 at tick 13.
        GameCanvas.menuAnimTick = (byte)((GameCanvas.menuAnimTick > 12) ? 0 : (GameCanvas.menuAnimTick + 1));
        final String[] items = { "RESUME QUEST", "START QUEST", "HELP", "HALL OF FAME", "SETTINGS", "ABOUT", "EXIT" };
        final int xOffset = 0;
        final int yOffset = 0;
        byte i;
        int top;
        // "RESUME QUEST" is only shown when a game can be resumed
        if (GameCanvas.resumeState > 0) {
            i = 0;
            top = 12;
        }
        else {
            i = 1;
            top = 5;
        }
        this.setFontColor(graphics, (byte)0);
        while (i < 7) {
            if (GameCanvas.menuCursor == i) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(10, top + i * 15 - Math.abs(6 - GameCanvas.menuAnimTick), screenWidth - 19, Math.abs(6 - GameCanvas.menuAnimTick) * 2);
            }
            if (GameCanvas.menuCursor == i) {
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.drawString(items[i], 64, top + i * 15 - 4, 17);
            if (GameCanvas.menuCursor == i) {
                final int[] xs = { 10, screenWidth - 10, screenWidth - 10, 10, 10 };
                final int[] ys = { top + i * 15 - (6 - GameCanvas.menuAnimTick), top + i * 15 - (6 - GameCanvas.menuAnimTick), top + i * 15 + (6 - GameCanvas.menuAnimTick), top + i * 15 + (6 - GameCanvas.menuAnimTick), top + i * 15 - (6 - GameCanvas.menuAnimTick) };
                // directGraphics is only read here, so it must be set before any menu is drawn.
                // The sign of (6 - tick) flips past tick 6, which swaps top and bottom but fills
                // the same band as the black bar.
                GameCanvas.directGraphics.fillPolygon(xs, xOffset, ys, yOffset, 5, -1718026240);
            }
            ++i;
        }
        graphics.setFont(Font.getFont(32, 1, 8));
        graphics.setColor(16777215);
        graphics.drawString("SELECT", 5, this.getHeight() - 10, 20);
    }
    public void drawResumeMenu(final Graphics graphics) {
        this.drawBackground(graphics);
        GameCanvas.menuAnimTick = (byte)((GameCanvas.menuAnimTick > 12) ? 0 : (GameCanvas.menuAnimTick + 1));
        final String[] items = { "NEW QUEST", "RESUME QUEST" };
        this.setFontColor(graphics, (byte)0);
        for (byte i = 0; i < items.length; ++i) {
            if (GameCanvas.menuCursor == i) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(10, i * 15 + 50 - Math.abs(6 - GameCanvas.menuAnimTick), screenWidth - 19, Math.abs(6 - GameCanvas.menuAnimTick) * 2);
            }
            if (GameCanvas.menuCursor == i) {
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.drawString(items[i], 64, i * 15 + 46, 17);
            if (GameCanvas.menuCursor == i) {
                final int[] xs = { 10, screenWidth - 10, screenWidth - 10, 10, 10 };
                final int[] ys = { i * 15 + 50 - (6 - GameCanvas.menuAnimTick), i * 15 + 50 - (6 - GameCanvas.menuAnimTick), i * 15 + 50 + (6 - GameCanvas.menuAnimTick), i * 15 + 50 + (6 - GameCanvas.menuAnimTick), i * 15 + 50 - (6 - GameCanvas.menuAnimTick) };
                GameCanvas.directGraphics.fillPolygon(xs, 0, ys, 0, 5, -1718026240);
            }
        }
        graphics.setFont(Font.getFont(32, 1, 8));
        graphics.setColor(16776960);
        graphics.drawString("SELECT", 5, this.getHeight() - 10, 20);
        graphics.drawString("MENU", this.getWidth() - 3, this.getHeight() - 2, 0x20 | 0x8);
    }
    public void drawSettings(final Graphics graphics) {
        final String[] items = { "", "", "RESET HALL OF FAME" };
        this.drawBackground(graphics);
        GameCanvas.menuAnimTick = (byte)((GameCanvas.menuAnimTick > 12) ? 0 : (GameCanvas.menuAnimTick + 1));
        graphics.setColor(16776960);
        graphics.setFont(Font.getFont(32, 1, 8));
        graphics.drawString("SETTINGS", this.getWidth() / 2, 14, 0x10 | 0x1);
        graphics.drawString("SELECT", 5, this.getHeight() - 10, 20);
        graphics.drawString("MENU", this.getWidth() - 3, this.getHeight() - 2, 0x20 | 0x8);
        this.setFontColor(graphics, (byte)0);
        // Labels are rebuilt every frame so they always show the current values. Only 1 counts as
        // on.
        items[0] = ((GameCanvas.soundOn == 1) ? "SOUND ON" : "SOUND OFF");
        items[1] = ((GameCanvas.hintsOn == 1) ? "HINTS ON" : "HINTS OFF");
        for (byte i = 0; i < items.length; ++i) {
            if (GameCanvas.menuCursor == i) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(10, 50 + i * 15 - Math.abs(6 - GameCanvas.menuAnimTick), screenWidth - 19, Math.abs(6 - GameCanvas.menuAnimTick) * 2);
            }
            if (GameCanvas.menuCursor == i) {
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.drawString(items[i], 64, 46 + i * 15, 17);
            if (GameCanvas.menuCursor == i) {
                final int[] xs = { 10, screenWidth - 10, screenWidth - 10, 10, 10 };
                final int[] ys = { i * 15 + 50 - (6 - GameCanvas.menuAnimTick), i * 15 + 50 - (6 - GameCanvas.menuAnimTick), i * 15 + 50 + (6 - GameCanvas.menuAnimTick), i * 15 + 50 + (6 - GameCanvas.menuAnimTick), i * 15 + 50 - (6 - GameCanvas.menuAnimTick) };
                GameCanvas.directGraphics.fillPolygon(xs, 0, ys, 0, 5, -1718026240);
            }
        }
    }
    public void drawHighScores(final Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(32, 1, 8));
        graphics.setColor(16776960);
        graphics.drawString("HALL OF FAME", this.getWidth() / 2, 14, 0x1 | 0x10);
        graphics.drawString("MENU", 3, this.getHeight() - 2, 0x20 | 0x4);
        graphics.setColor(16777215);
        // Loops over the values array, so the names array must be at least as long. Rows fall at y
        // 36 to 84.
        for (byte b = 0; b < GameCanvas.highScoreValues.length; ++b) {
            graphics.drawString(GameCanvas.highScoreNames[b], 22, (3 + b) * 12, 20);
            graphics.drawString(new StringBuffer().append("").append(GameCanvas.highScoreValues[b]).toString(), 75, (3 + b) * 12, 20);
        }
    }
    public void saveRecords() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout: five pairs of a UTF name and an int, then six single bytes in this
            // order. loadRecords reads the same order, so both methods must change together.
            for (byte b = 0; b < 5; ++b) {
                dataOutputStream.writeUTF(GameCanvas.highScoreNames[b]);
                dataOutputStream.writeInt(GameCanvas.highScoreValues[b]);
            }
            dataOutputStream.writeByte(GameCanvas.soundOn);
            dataOutputStream.writeByte(GameCanvas.hintsOn);
            dataOutputStream.writeByte(GameCanvas.hasSave);
            dataOutputStream.writeByte(GameCanvas.chapter);
            dataOutputStream.writeByte(GameCanvas.gameMode);
            dataOutputStream.writeByte(GameCanvas.pieces);
            dataOutputStream.flush();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore open = RecordStore.openRecordStore("S", true);
            if (open.getNumRecords() == 0) {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                // Record id 1 is the id of the first record added to a new store, which is the
                // only record this method ever adds.
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
            dataOutputStream.close();
            dataOutputStream = null;
            byteArrayOutputStream.close();
            byteArrayOutputStream = null;
        }
        catch (Exception ex) {}
    }
    public void loadRecords() {
        try {
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            // Passing true creates the store on first launch. It then has no records, and every
            // loaded value keeps its default.
            final RecordStore open = RecordStore.openRecordStore("S", true);
            if (open.getNumRecords() > 0) {
                final byte[] record = open.getRecord(1);
                if (record != null) {
                    byteArrayInputStream = new ByteArrayInputStream(record);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    // getRecord returns its own byte array, so the store can be closed before
                    // parsing. If parsing stops partway, the fields already read keep their new
                    // values and the rest keep their defaults.
                    open.closeRecordStore();
                    for (byte b = 0; b < 5; ++b) {
                        GameCanvas.highScoreNames[b] = dataInputStream.readUTF();
                        GameCanvas.highScoreValues[b] = dataInputStream.readInt();
                    }
                    GameCanvas.soundOn = dataInputStream.readByte();
                    GameCanvas.hintsOn = dataInputStream.readByte();
                    GameCanvas.hasSave = dataInputStream.readByte();
                    GameCanvas.chapter = dataInputStream.readByte();
                    GameCanvas.gameMode = dataInputStream.readByte();
                    GameCanvas.pieces = dataInputStream.readByte();
                }
                dataInputStream.close();
                dataInputStream = null;
                byteArrayInputStream.close();
                byteArrayInputStream = null;
                System.gc();
            }
        }
        catch (Exception ex) {}
    }
    public void initHighScores() {
        GameCanvas.highScoreNames = new String[] { "Ace", "Max", "Rex", "Sky", "Zed" };
        GameCanvas.highScoreValues = new int[] { 2500, 2000, 1500, 1000, 500 };
    }
    public void drawHelp(final Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setFont(Font.getFont(32, 1, 8));
        graphics.setColor(16776960);
        graphics.drawString((this.screenState == 15) ? "ABOUT" : "HELP", this.getWidth() / 2, 4, 0x10 | 0x1);
        graphics.drawString("MENU", 3, this.getHeight() - 2, 0x20 | 0x4);
        // Lines come nine per page from helpLines, with menuIndex as the page. Help (state 12)
        // draws pages 0 to 2 and About (state 15) draws pages 0 and 1, so helpLines needs 27
        // entries for Help.
        if ((this.menuIndex < 2 && this.screenState == 15) || (this.menuIndex < 3 && this.screenState == 12)) {
            for (byte b = 0; b < 9; ++b) {
                if (this.screenState == 12 && this.menuIndex == 2 && b == 0) {
                    graphics.setColor(16776960);
                }
                else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(GameCanvas.helpLines[b + this.menuIndex * 9], this.getWidth() >> 1, 20 + 10 * b, 17);
            }
        }
        // The down arrow shows on every page but the last, and the up arrow on every page but the
        // first. Both sit at fixed y 112 to 124.
        if ((this.screenState == 12 && this.menuIndex != 2) || (this.screenState == 15 && this.menuIndex != 1)) {
            GameCanvas.directGraphics.fillTriangle(60, 120, 68, 120, 64, 124, -1711276288);
        }
        if ((this.screenState == 12 || this.screenState == 15) && this.menuIndex != 0) {
            GameCanvas.directGraphics.fillTriangle(60, 116, 68, 116, 64, 112, -1711276288);
        }
    }
    static {
        GameCanvas.chapter = 1;
        GameCanvas.hintsOn = 1;
        GameCanvas.maxSlots = 4;
        GameCanvas.frozen = 0;
        GameCanvas.roundStatus = 1;
        GameCanvas.energy = 100;
        GameCanvas.hasSave = 0;
        GameCanvas.resumeState = 0;
        // The cursor starts on START QUEST because RESUME QUEST is hidden while resumeState is 0.
        GameCanvas.menuCursor = 1;
        GameCanvas.menuAnimTick = 0;
        GameCanvas.startTime = 0L;
        GameCanvas.frameStartTime = 0L;
        GameCanvas.currentTime = 0L;
        GameCanvas.totalScore = 0L;
        GameCanvas.score = 0;
        GameCanvas.bonusScore = 0;
        GameCanvas.checkpoint = 0;
        GameCanvas.slotFlags = new byte[7];
        GameCanvas.weapon = 0;
        GameCanvas.actionCooldown = 0;
        GameCanvas.keepLevelData = 0;
        GameCanvas.gameMode = 1;
        GameCanvas.soundOn = 1;
        GameCanvas.saveBuffer = new byte[50];
        frameTable = new byte[][] { { 63, 64, 64, 63 }, { 63, 64, 63, 64 }, { 64, 69, 70 } };
        frameTable2 = new byte[][] { { 75, 76 }, { 75 }, { 69, 70 }, new byte[0], new byte[0], new byte[0], new byte[0], { 75 } };
        frameTable3 = new byte[][] { { 71, 72 }, { 72 }, { 69, 70 }, { 72, 72 }, { 73, 74 }, { 73, 74, 71 }, new byte[0], { 72 } };
        frameTable4 = new byte[][] { { 65, 66 }, new byte[0], { 69, 70 }, new byte[0], { 67, 67 }, { 66, 66, 66 }, new byte[0], { 65 } };
        defaultFrames = new byte[][] { { 48, 49 }, { 49 }, { 69, 70 }, new byte[0], { 50, 50 }, { 50, 50, 50 }, new byte[0], { 49 } };
        GameCanvas.flipState = 0;
        GameCanvas.jumpState = 0;
        GameCanvas.attackWidth = 16;
        GameCanvas.attackX = 0;
        GameCanvas.attackY = 0;
        GameCanvas.animPhase = 0;
        GameCanvas.fallState = 0;
        GameCanvas.hidden = 0;
        GameCanvas.chaseState = 0;
    }

    //states
    static final byte TITLE = 0;
    static final byte PLAY = 100;
    static final byte PAUSE = 101;
    static final byte DIALOG1 = 5;
    static final byte STORE = 10;
    static final byte MGA = 11;
    static final byte MENU = 4;
    static final byte STAT = 13;
    static final byte SMENU = 14;
    static final byte HMENU = 12;
    static final byte CONFRIM = 2;    //CONFIRM MENU
    static final byte AMENU = 15;
    static final byte LMENU = 3;
    static final byte STAP1 = 55;
    static final byte STAP2 = 56;

    public void loadText(int action) {
        byte[] tempText;
        String line;


        try {
            InputStream is = null;
            Class rec = this.getClass();
            if (action == 1)
            {
                helpLines = new String[30];
                is = rec.getResourceAsStream("/h");

            } else if (action == 0)
            {
                helpLines = new String[20];
                is = rec.getResourceAsStream("/h");
                // Skip counts are byte offsets where each section starts in the resource file.
                // They must change whenever the text before them changes.
                is.skip(380);
            } else if (action == 3)
            {
                helpLines = new String[40];
                is = rec.getResourceAsStream("/le");

                is.skip(643);
            } else if (action == 2)//level
            {
                is = rec.getResourceAsStream("/le");
                if (chapter == 1) {
                    helpLines = new String[9];
                } else if (chapter == 2) {
                    helpLines = new String[8];
                    is.skip(158);
                } else if (chapter == 3) {
                    helpLines = new String[4];
                    is.skip(316);
                } else if (chapter == 4) {
                    helpLines = new String[6];
                    is.skip(387);
                } else if (chapter == 5) {
                    helpLines = new String[5];
                    is.skip(497);
                } else if (chapter == 6) {
                    helpLines = new String[2];
                    is.skip(598);
                }

            }
            byte counter = 0;
            line = "";
            tempText = new byte[1];
            // Reads one byte at a time and decodes each byte on its own, so the resource text must
            // use single-byte characters. Text after the last '~' is dropped.
            while (is.read(tempText) != -1) {
                // Stops as soon as the array is full, so the array size decides how many
                // '~'-terminated entries are read.
                if (counter > helpLines.length - 1) {

                    is.close();
                    is = null;
                    line = "";
                    tempText = null;
                    System.gc();
                    return;
                }
                if (new String(tempText).equals("~")) {


                    helpLines[counter] = line;
                    line = "";
                    counter++;
                    continue;
                }
                line = line + new String(tempText);

            }
            is.close();
            is = null;
            line = "";
            tempText = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public void drawDialog(Graphics g) {

        drawBackground(g);
        // fade climbs once to 24, then cycles 21 to 24. The second half of the page appears
        // once it passes 20, and OK shows only on 22 and 23 (the ticks not divisible by 3), so it
        // blinks.
        fade = fade < 24 ? ++fade : (byte) 21;
        setFontColor(g, (byte) 0);
        for (byte c = 0; c < 5; c++) {
            // Page menuIndex uses helpLines menuIndex*10 to menuIndex*10+9, so helpLines must hold at
            // least (menuIndex+1)*10 entries.
            g.drawString(helpLines[c + menuIndex * 10], 4, 8 + c * 10,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (fade > 20) {
            for (byte c = 5; c < 10; c++) {
                g.drawString(helpLines[c + menuIndex * 10], 4, 16 + c * 10,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(255, 255, 0);
        g.drawString("SKIP", 8, height - 10,
                Graphics.TOP | Graphics.LEFT);
        if (fade % 3 != 0 && fade > 20) {
            g.drawString("OK  ", screenWidth, height - 10,
                    Graphics.TOP | Graphics.RIGHT);
        }

    }

    public void paint(Graphics g) {
        try {
            // Re-wrapped on every paint because the DirectGraphics object belongs to this call's
            // Graphics.
            directGraphics = DirectUtils.getDirectGraphics(g);

            switch (screenState) {
                case TITLE:
                    paintSplash(g);
                    break;
                case CONFRIM:
                    // Plays 8 flash frames before the confirm text is drawn.
                    if (flashFrame < 8) {
                        flashFrame++;
                        drawFlash(g);
                        break;
                    }
                    drawBackground(g);
                    setFontColor(g, (byte) 0);
                    g.drawString("Buffy :", 4, getHeight() / 2 - 25,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString("Danger's my birthright!", getWidth() / 2, getHeight() / 2 - 15,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Continue?", getWidth() / 2, getHeight() / 2 + 20,
                            Graphics.HCENTER | Graphics.TOP);
                    g.setColor(255, 255, 0);
                    g.drawString("YES", 5, getHeight() - 15,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString("NO", getWidth() - 20, getHeight() - 15,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case LMENU:
                    drawBackground(g);
                    setFontColor(g, (byte) 0);
                    g.drawString("Loading", getWidth() / 2, getHeight() / 2 - 5,
                            Graphics.HCENTER | Graphics.TOP);
                    break;
                case MENU:
                    drawResumeMenu(g);
                    break;
                case DIALOG1:
                    drawDialog(g);
                    break;
                case STORE:
                    drawMainMenu(g);
                    break;
                case MGA:
                    drawBackground(g);
                    setFontColor(g, (byte) 1);
                    g.drawString("OK", 5, getHeight() - 15,
                            Graphics.TOP | Graphics.LEFT);
                    g.setColor(255, 255, 255);
                    g.drawString("WILLOW :", 5, 10,
                            Graphics.TOP | Graphics.LEFT);
                    for (byte c = 0; c < helpLines.length; c++) {
                        g.drawString("" + helpLines[c], getWidth() / 2, 10 * (c + 2),
                                Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                case HMENU:
                case AMENU:

                    drawHelp(g);
                    break;
                case STAT:
                    drawHighScores(g);
                    break;
                case SMENU:
                    drawSettings(g);
                    break;
                case STAP1:
                    // The first paint in this state only computes the score and draws nothing.
                    // updateScore sets currentTime, so later paints show the totals and the score is
                    // added only once until currentTime is zeroed again.
                    if (currentTime == 0) {
                        updateScore();
                        break;
                    }
                    drawBackground(g);
                    setFontColor(g, (byte) 1);
                    g.drawString("Slayer statistics", getWidth() / 2, 5,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("OK", 5, getHeight() - 15,
                            Graphics.TOP | Graphics.LEFT);
                    g.setColor(255, 255, 255);
                    g.drawString("Slaying bonus - " + score, getWidth() / 2, 30,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Level Time - " + levelTime, getWidth() / 2, 30 + 15,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Health Bonus - " + energy, getWidth() / 2, 30 + 15 * 2,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Inventory Bonus - " + bonusScore, getWidth() / 2, 30 + 15 * 3,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Score - " + totalScore, getWidth() / 2, 30 + 15 * 4 + 5,
                            Graphics.HCENTER | Graphics.TOP);
                    break;
                case STAP2:
                    drawEndScreen(g, hudState);
                    break;
                case PLAY:
                    if (fadeLevel == 0) {
                        update();
                    }
                    paintPlay(g);
                    break;
                case PAUSE:
                    try {
                        // Health is clamped to 0 to 100 before the frame uses it.
                        if (energy < 0) {
                            energy = 0;
                        }
                        if (energy > 100) {
                            energy = 100;
                        }
                        if (hintsOn == 0) {
                            effectActive = 0;
                        }
                        if (hintsOn == 1) {
                            checkTriggers();
                        }
                        //update level
                        if (fadeLevel == 0) {
                            update();
                        }

                        scrollTo(playerX, playerY);
                        drawWorld(g);


                        // fade is shared with drawDialog. The text box stays until fade
                        // passes 25, and then flags[levelIndex] is set to 1.
                        if (effectActive == 1 && hintsOn == 1) {
                            drawTextBox(g);
                            fade++;
                            if (fade > 25) {
                                flags[levelIndex] = 1;
                                effectActive = 0;
                                fade = 0;
                            }
                        }
                    } catch (Exception e) {

                    }
                    break;


            }
        } catch (Exception e) {
        }
    }

    public void updateScore() {
        currentTime = System.currentTimeMillis();
        // Formats elapsed time as minutes and zero-padded seconds. For example, 125000 ms gives "2
        // : 05".
        if (((currentTime - startTime) / 1000) % 60 < 10) {
            levelTime = (currentTime - startTime) / 1000 / 60 + " : 0" + (currentTime - startTime) / 1000 % 60;
        } else {
            levelTime = (currentTime - startTime) / 1000 / 60 + " : " + (currentTime - startTime) / 1000 % 60;
        }
        // timeBonus accumulates, so every call adds the current bonuses to earlier ones, and
        // totalScore then gains the whole running total. The (short) cast truncates only
        // score. For example, score 50, energy 80 and bonusScore 20 add 150.
        timeBonus += (short) score + energy + bonusScore;
        totalScore = totalScore + timeBonus;

    }

    public void drawWorld(Graphics g) {
        flushDirty();
        // Sprites draw before the hero when animating is 0 and after it when animating is 1, which
        // decides which one appears on top.
        if (animating == 0) {
            updateSprites();
        }
        if (animStep == 1) {
            drawTransformedTile(playerX + cameraX2 + effectOffsetX, effectY, effectType, 1, effectDir);
            // The shifting tile moves 4 px per frame, to the right when effectDir is 0 and to the
            // left otherwise.
            effectOffsetX += (effectDir == 0 ? 4 : -4);
            // The top bit is masked off before comparing tile ids. Movement stops on any tile
            // above 468 except 504, 505 and 509.
            short tmp = (short) ((tileMap[(effectY / 8) * mapWidth + ((playerX + effectOffsetX + cameraX2) / 8)]) & 0x7FFF);

            if (tmp > 468 && tmp != 12 * 42 + 1 && tmp != 12 * 42 + 5 && tmp != 12 * 42) {
                animStep = 0;
                effectOffsetX = 0;
                effectY = 0;
            }

        }
        if (hidden == 0) {

            // States 29 and 17 blink by skipping the hero on even frames. State 18 blinks for
            // frames 0 to 7, then hides the hero, and resets animating at frame 13.
            if (!(((playerState == 29 || playerState == 17)) && frameCounter % 2 == 0)) {

                if (playerState == 18 && frameCounter < 8) {
                    if (frameCounter % 2 == 0) {
                        drawTransformedTile(playerX + cameraX2, playerY + cameraY2, spriteFrame, 1, facing);
                    }
                } else if (playerState == 18 && frameCounter == 13) {
                    animating = 0;
                } else if (playerState != 18) {
                    drawTransformedTile(playerX + cameraX2, playerY + cameraY2, spriteFrame, 1, facing);
                }
            }
        }

        if (playerState == 18 && frameCounter > 0) {
            // Rising overlay for state 18. Its height grows as frame*(frame+2)/2 + 15 (frame 4
            // gives 27 px), and its x alternates between +4 and -6.
            drawTransformedTile(playerX + cameraX2 - (frameCounter % 4 > 1 ? -4 : 6), playerY + cameraY2 - (frameCounter * (frameCounter + 2) / 2) - 15, 48 / 6, 1, (frameCounter % 2 == 0 ? 0 : 4));
        }
        if (animating == 1) {
            updateSprites();
        }
        paintBuffer(directGraphics, 0, 0);
        drawHud(g);

    }

    public void drawHud(Graphics g) {

        for (int x = 6; x > 0; x--) {
            if (slotFlags[x] == 1) {
                // Each slot is clipped to one 15x13 sheet cell. Slot x shows cell x, and slot 6
                // reuses cell 5. Slot 0 is never drawn.
                g.setClip(slotX[x] - cameraX, slotY[x] - cameraY, 15, 13);
                if (x == 6) {
                    g.drawImage(spriteSheet, slotX[x] - 5 * 15 - cameraX, slotY[x] - cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(spriteSheet, slotX[x] - 15 * x - cameraX, slotY[x] - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Clip resets use a fixed 128x128 area, matching the 128-px grid in drawFlash.
        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(0, getHeight() - 24, getWidth(), 24);

        g.setColor(0xFF, 0, 0);
        g.drawArc(101 - 6, 112 - 6, 20, 17, 0, 360);
        g.setClip(0, 112, 15, 13);
        g.drawImage(spriteSheet, -5 * 15, 112, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());

        // Health below 10 starts state 18 from frame 0 here in the draw path, once, because states
        // 18 and 17 are excluded.
        if (energy < 10 && playerState != 18 && playerState != 17) {
            playerState = 18;
            frameCounter = 0;
        }
        // One pip per full 10 energy, up to 10 pips inside the 32 px outline. For example, energy
        // 45 gives 4 pips.
        for (byte i = 0; energy > 0 && i < energy / 10; i++) {
            g.fillRect(17 + i * 3, 119, 2, 3);
        }

        g.drawRect(15, 117, 32, 6);
        if (weapon == 1 || weapon == 2) {
            setFontColor(g, (byte) 1);
            // ammo has two entries, so weapon must be 1 or 2 to index it.
            byte c = ammo[weapon - 1];
            drawText(g, "" + c, 116, 117, 99);
        }
        g.setColor(0xFF, 0, 0);
        // Each piece up to four adds one icon. The second to fourth icons are flipped horizontally,
        // vertically and both ways.
        if (pieces >= 1) {
            g.setClip(55 - 5, 106, 15, 13);
            g.drawImage(spriteSheet, 5, 106 - 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 128, 128);
        }
        if (pieces >= 2) {
            g.setClip(62 - 5, 106, 15, 13);
            directGraphics.drawImage(spriteSheet, 27, 106, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(0, 0, 128, 128);
        }
        if (pieces >= 3) {
            g.setClip(55 - 5, 113, 15, 13);
            directGraphics.drawImage(spriteSheet, 5, 113, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            g.setClip(0, 0, 128, 128);
        }
        if (pieces >= 4) {
            g.setClip(62 - 5, 113, 15, 13);
            directGraphics.drawImage(spriteSheet, 27, 113, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
            g.setClip(0, 0, 128, 128);
        }

        g.drawImage(bgImage, getWidth() / 2 + 7, getHeight() - 24,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(97 + 1, 108, 15, 13);
        g.drawImage(spriteSheet, 98 - 15 * weapon, 108, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        if (checkpoint == 1) {
            g.setClip(28 + 1, 103, 15, 13);
            g.drawImage(spriteSheet, -31, 103,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 128, 128);
        }

        g.setColor(255, 0, 0);
        g.drawRect(1, getHeight() - 24, getWidth() - 3, 22);
    }

    public void snapToTile() {
        try {


            byte c, h;
            if (facing == 0 || facing == 4) {

                // Enters this branch when not in state 21 and the tile 16 px above is 469 to 503
                // or 81. The hero is then forced into state 2 with fallDistance 3 instead of
                // searching for a grab.
                if (!((tileAt((byte) 0, (byte) -16) <= 468 || tileAt((byte) 0, (byte) -16) >= 504)
                        && tileAt((byte) 0, (byte) -16) != 81
                        || playerState == 21)) {
                    fallDistance = 3;
                    fallSpeed = 0;
                    counter = 0;
                    playerState = 2;

                    frameCounter = 0;
                } else {

                    done:
                    {
                        // Scans three rows upward and two columns toward the facing side for the
                        // listed tile ids. The first match wins, and break done leaves both loops.
                        for (h = 0; h < 3; h++) {
                            for (c = 0; c < 2; c++) {
                                if (!((facing == 0 && tileAt((byte) (8 * c), (byte) (-h * 8)) == 482)
                                        || (facing == 0 && tileAt((byte) (8 * c), (byte) (-h * 8)) == 487)
                                        || (facing == 0 && tileAt((byte) (8 * c), (byte) (-h * 8)) == 501)
                                        || (facing == 0 && tileAt((byte) (-8 * c), (byte) (-h * 8)) == 499)
                                        || (facing == 4 && tileAt((byte) (-8 * c), (byte) (-h * 8)) == 484)
                                        || (facing == 4 && tileAt((byte) (-8 * c), (byte) (-h * 8)) == 495)
                                        || (facing == 4 && tileAt((byte) (-8 * c), (byte) (-h * 8)) == 493)) || tileAt((byte) 0, (byte) -16) >= 468 || playerState == 17 || playerState == 18) {
                                    continue;
                                } else {
                                    // A 507 or 508 tile 8 or 16 px below takes priority over the
                                    // grab. It starts state 18 and returns before any scroll is
                                    // changed.
                                    if ((tileAt((byte) 0, (byte) 16) == 508
                                            || tileAt((byte) 0, (byte) 16) == 507
                                            || tileAt((byte) 0, (byte) 8) == 508
                                            || tileAt((byte) 0, (byte) 8) == 507) && playerState != 18 && playerState != 17) {
                                        fallDistance = 0;
                                        playerState = 18;
                                        frameCounter = 0;
                                        return;
                                    }
                                    if (facing == 4 && cameraX2 < screenWidth * 2 / 3) {
                                        fallDistance = 1;
                                    } else if (facing == 0 && cameraX2 > screenWidth / 3) {
                                        fallDistance = 2;
                                    }
                                    if (actionCooldown == 0) {
                                        playerState = 21;

                                    }
                                    keyHeld = 0;
                                    fallDistance = 0;
                                    frameCounter = 0;
                                    tileIndex = 0;

                                    try {
                                        if (facing == 0) {
                                            // The row stride here is the constant 128 rather than
                                            // mapWidth, and the tile's column and row are recovered
                                            // below with the same 128.
                                            tileIndex = (short) ((((h * -8) + cameraY2 + playerY) / 8 * 128) + ((cameraX2 + playerX + (c * 8)) / 8));
                                        } else {
                                            tileIndex = (short) (((h * -8 + cameraY2 + playerY) / 8 * 128) + ((cameraX2 + playerX + (c * -8)) / 8));
                                        }
                                    } catch (Exception e) {
                                    }
                                    // Example: cameraX2 40, playerX 200, cameraY2 60, playerY 100,
                                    // facing 0, h 1, c 1 gives row 19 and column 31, so tileIndex
                                    // is 2463, playerX becomes 208 (then 206 after the nudge) and
                                    // playerY becomes 110, which puts the hero on the grabbed
                                    // tile.
                                    playerX = (short) ((((tileIndex) % 128) * 8) - cameraX2);
                                    playerY = (short) ((((tileIndex) / 128) * 8) - cameraY2 + 8 + 10);

                                    playerX = (short) (playerX + (facing == 0 ? -2 : 4));
                                    break done;
                                }
                            }
                        }
                    }
                }
                // Without a grab, a tile of 480 or more directly below lifts the hero 8 px, unless
                // the tiles are 504, 505, 506 or 509 or state 17 or 18 is running.
                if (playerState != 21 && tileAt((byte) 0, (byte) 8) >= 12 * 40 &&
                        tileAt((byte) 0, (byte) 0) != 12 * 42 + 1 && tileAt((byte) 0, (byte) 8) != 12 * 42 + 1 &&
                        tileAt((byte) 0, (byte) 0) != 12 * 42 + 5 && tileAt((byte) 0, (byte) 8) != 12 * 42 + 5 &&
                        tileAt((byte) 0, (byte) 8) != 12 * 42 + 2 &&
                        tileAt((byte) 0, (byte) 0) != 12 * 42 && playerState != 18 && playerState != 17) {
                    playerY -= 8;
                    if (tileAt((byte) 0, (byte) 0) != 12 * 42 + 1 && tileAt((byte) 0, (byte) 0) != 12 * 42 + 5) {
                        playerState = 0;
                    }
                    frameCounter = 0;
                }
            }
        } catch (Exception e) {
        }

    }

    public void drawFlash(Graphics g) {
        drawBackground(g);
        g.setColor(255, 255, 255);
        for (byte r = 0; r < 16; r++) {
            for (byte c = 0; c < 16; c++) {
                // Draws a 16x16 grid of white dots, one centred in each 8 px cell, with diameter
                // flashFrame. At 8 the dots touch across the 128x128 area.
                g.fillArc(r * 8 + 4 - flashFrame / 2, c * 8 + 4 - flashFrame / 2, flashFrame, flashFrame, 0, 360);
            }
        }
    }

	/**
	 * Advances the player's state machine by one frame.
	 * Key codes: -1/50 up, -2/56 down, -3/52 left, -4/54 right, 53 action.
	 */
	public void update() {
		// Any exception here, such as the map edge or a missing table entry, silently skips the
		// rest of this block, but the second block still runs.
		try {
			// With doorOpen at 1, nothing moves or animates, and the sprite and scroll are left as
			// they are.
			if (doorOpen == 1)  return;
			// The same check runs again after this block has moved the player, so both the old and
			// the new position are tested.
			if (tileAt((byte) 0, (byte) 16) == 508 || tileAt((byte) 0, (byte) 16) == 507 || tileAt((byte) 0, (byte) 8) == 508 || tileAt((byte) 0, (byte) 8) == 507)
				if (playerState != 18 && playerState != 17) {
					fallDistance = 0;
					playerState = 18;
					frameCounter = 0;
				}
			if (isPaused && (playerState != 2) && (fallDistance == 3)) fallDistance = 0;

			// Left keys set facing 4 and right keys set facing 0. Other values (1, 2, 3, 5, 6, 7)
			// are poses from states 5, 27 and 28, and each frame they revert to the base direction
			// kept in jumpCount.
			if ((facing == 0) || (facing == 4))
				;
			else
				facing = jumpCount;
			if (tileAt((byte) 0, (byte) 0) > 468 && tileAt((byte) 0, (byte) 0) < 480)
				playerX += (facing == 0 ? -2 : 2);
			if ((cameraY2 <= height - (height / 3) - 20) && !isPaused && (gameMode != 1)) {
				// Same invariant on the y axis: world y stays put while the view drops by maxSlots/2.
				cameraY2 += maxSlots / 2;
				playerY -= maxSlots / 2;
			}
			if (fallDistance == 1) {
				playerX -= maxSlots;
				// Moving player and camera by equal and opposite amounts keeps cameraX2 + playerX,
				// the world x, unchanged, so only the view pans. Panning stops past two thirds of
				// screenWidth, which is 160 on a 240-wide screen.
				cameraX2 += maxSlots;
				if (cameraX2 > (screenWidth * 2 / 3)) fallDistance = 0;
			}
			else if (fallDistance == 2) {
				playerX += maxSlots;
				cameraX2 -= maxSlots;
				// Pans the other way until the camera offset drops below one third of screenWidth.
				if (cameraX2 < screenWidth / 3) fallDistance = 0;
			}
			else if (fallDistance == 3) {
				// While falling, a hurt player pressing any key other than -1 cancels the fall and
				// returns to idle.
				if (isPaused && (lastKey != -1)) {
					playerState = 0;
					frameCounter = 0;
					fallDistance = 0;
				} else {
					// Descends maxSlots*3/2 per frame (6 with maxSlots 4) while the tile 16 below is
					// under 468.
					if (tileAt((byte) 0, (byte) (16)) < 468) playerY += maxSlots * 3 / 2;
					if (tileAt((byte) 0, (byte) 16) < 468 && tileAt((byte) 0, (byte) 16) != 505 && tileAt((byte) 0, (byte) 16) != 509 && fallSpeed == 0) {
						if (playerState != 3) {
							keyHeld = 0;
							lastKey = 0;
						}
					} else if ((tileAt((byte) 0, (byte) 0) != 505 && tileAt((byte) 0, (byte) 0) != 509) || playerState == 2 || playerState == 0) {
						if (tileAt((byte) 0, (byte) 16) >= 468 && tileAt((byte) 0, (byte) 16) < 480 && playerState != 24) fallSpeed = 1;
					} else {
						frameCounter = 0;
						playerState = 24;
						keyHeld = 0;
						fallDistance = 0;
						tileIndex = 0;
						try {
							// World position is camera plus player offset, divided by 8 to get the
							// tile, with 128 as the row width. tileAt uses mapWidth instead, so
							// the two agree only when mapWidth is 128. Example: world (100, 50) is
							// row 6, column 12, index 6*128+12 = 780. The short cast wraps once
							// the index passes 32767.
							tileIndex = (short) ((cameraY2 + playerY) / 8 * 128 + (cameraX2 + playerX) / 8);
						}
						catch (final Exception e) {
						}
						// Turning the index back drops the remainder, which snaps to the 8-unit
						// grid. Index 780 gives world x 96 and y 48, and both are stored relative
						// to the camera.
						playerX = (short) (tileIndex % 128 * 8 - cameraX2);
						playerY = (short) (tileIndex / 128 * 8 - cameraY2);
						// Rounds world y down to a multiple of 16, then lifts it by 4. World y 53
						// becomes 48, then 44.
						playerY = (short) ((playerY + cameraY2) / 16 * 16 - cameraY2 - 4);
						playerY += (short) (facing == 0 ? 0 : 8);
					}
					frameCounter = 1;
					if ((tileAt((byte) 0, (byte) (16)) >= 480) && tileAt((byte) 0, (byte) 16) != 505 && tileAt((byte) 0, (byte) 16) != 509 && tileAt((byte) 0, (byte) 16) != 506) {
						fallDistance = 0;
						// counter counts fall frames. Five or more costs 10 energy and leads to
						// state 29; fewer leads to state 19.
						if (counter >= 5) {
							energy -= 10;
							playerState = 29;
						} else
							playerState = 19;
						keyHeld = 0;
						frameCounter = 0;
					} else {
						// Grid snapping starts only from the fourth fall frame.
						if (counter >= 3) snapToTile();
						counter++;
					}
				}
			}
			else if (fallDistance == 4) {
				if (cameraY2 <= height - (height / 3) - 10) {
					cameraY2 += maxSlots / 2;
					playerY -= maxSlots / 2;
				}
				if (cameraX2 <= screenWidth / 2 - maxSlots / 2 - 2) {
					playerX -= maxSlots / 2;
					cameraX2 += maxSlots / 2;
				} else if (cameraX2 >= screenWidth / 2 - maxSlots / 2 + 2) {
					playerX += maxSlots / 2;
					cameraX2 -= maxSlots / 2;
				}
			} else if ((playerState == 3 || playerState == 24 || playerState == 25) && (cameraX2 < screenWidth / 2 - maxSlots / 2 || cameraX2 > screenWidth / 2 + maxSlots / 2))
				if (cameraX2 <= screenWidth / 2 - maxSlots / 2) {
					playerX -= maxSlots / 2;
					cameraX2 += maxSlots / 2;
				} else {
					playerX += maxSlots / 2;
					cameraX2 -= maxSlots / 2;
				}
		}
		catch (final Exception e) {
		}
		// An exception in this block abandons the rest of the frame, including the sprite lookup
		// and scrollTo at the end.
		try {
			if ((tileAt((byte) 0, (byte) (16)) == 508 || tileAt((byte) 0, (byte) (16)) == 507 || tileAt((byte) 0, (byte) 8) == 508 || tileAt((byte) 0, (byte) 8) == 507))
				if (playerState != 18 && playerState != 17) {
					fallDistance = 0;
					playerState = 18;
					frameCounter = 0;
				}
			if ((tileAt((byte) 0, (byte) 0) == 295 || tileAt((byte) 0, (byte) 0) == 340 || tileAt((byte) 0, (byte) 0) == 296 || tileAt((byte) 0, (byte) 0) == 326) && lastKey == 53) {
				if (chapter == 1 && objectTable[0][4] == 1 && flags[7] == 0) {
					levelIndex = 7;
					effectActive = 1;
				} else if ((chapter != 5 && objectTable[0][4] == 0) || (chapter == 5 && pieces == 4)) {
					playerState = 0;
					frameCounter = 0;
					if (chapter == 5 && pieces == 4) {
						this.saveGame();
						screenState = 3;
						chapter++;
						// serviceRepaints blocks until screenState 3 has been painted, before the
						// text load below.
						repaint();
						serviceRepaints();
						// helpLines is released before System.gc so its memory can be reclaimed
						// ahead of loadText(2).
						helpLines = null;
						System.gc();
						loadText(2);
						screenState = 11;
					} else if (chapter != 5) {
						currentTime = System.currentTimeMillis();
						// Score is 500 minus whole elapsed seconds, floored at 0. For example, 125
						// s gives 375 and 600 s gives 0.
						timeBonus = (short) (500 - (currentTime - startTime) / 1000);
						if (timeBonus < 0) timeBonus = 0;
						updateScore();
						screenState = 55;
					}
				}
			}
			// Snaps onto the column of tile 504 and enters state 3, shifted 5 when facing 0 and 2
			// when facing 4.
			if ((tileAt((byte) 0, (byte) 0) == 504 && playerState != 3) || (tileAt((byte) 0, (byte) 0) == 504 && playerState == 20)) if (playerState != 17) {
				tileIndex = 0;
				try {
					tileIndex = (short) ((cameraY2 + playerY) / 8 * 128 + (cameraX2 + playerX) / 8);
				}
				catch (final Exception e) {
				}
				playerY = (short) (tileIndex / 128 * 8 - cameraY2);
				playerX = (short) (tileIndex % 128 * 8 - cameraX2);
				playerX += (facing == 0 ? 5 : 2);
				playerX += (tileAt((byte) 0, (byte) 0) != 504 ? (playerState == 20 && facing == 0 ? -8 : 0) : 0);
				playerState = 3;
				frameCounter = 0;
				keyHeld = 0;
				fallDistance = 0;
				spriteFrame = (short) playerFrames[playerState][frameCounter];
			}
			// Tile 505 or 509 at, above or below the player in states 2, 20 or 5 switches to state
			// 24, aligned to the tile column.
			if ((tileAt((byte) 0, (byte) (0)) == 505 || tileAt((byte) 0, (byte) (-8)) == 505 || tileAt((byte) 0, (byte) (8)) == 505 || tileAt((byte) 0, (byte) (0)) == 509 || tileAt((byte) 0, (byte) (-8)) == 509 || tileAt((byte) 0, (byte) (8)) == 509) && (playerState == 2 || playerState == 20 || playerState == 5)) {
				playerState = 24;
				frameCounter = 0;
				fallDistance = 0;
				keyHeld = 0;
				tileIndex = 0;
				try {
					tileIndex = (short) ((cameraY2 + playerY) / 8 * 128 + (cameraX2 + playerX) / 8);
				}
				catch (final Exception e) {
				}
				playerX = (short) (tileIndex % 128 * 8 - cameraX2);
				playerY = (short) (tileIndex / 128 * 8 - cameraY2);
				playerX += (facing == 0 ? 8 : -2);
			}
			// look for a grab tile (506) ahead of the player, on this row and the one above
			if (!(playerState == 27 || playerState == 28 || playerState == 25)) {
				// Checks rows 0 and -8. Facing 0 looks at offsets 0 and +8; facing 4 looks at 0,
				// -8 and -16. searching lets the first hit leave both loops.
				for (byte j = 0; j < 2; j++) {
					int searching = 1;
					for (byte k = 0; k < ((facing == 0) ? 2 : 3); k++) {
						final byte step = (byte) (facing == 0 ? 8 : -8);
						if (tileAt((byte) (step * k), (byte) ((-j) * 8)) == 506) {
							playerState = 25;
							hitCount = 0;
							// Set to -1 so the increment in case 25, which runs later in this same
							// frame, lands on frame 0.
							frameCounter = -1;
							keyHeld = 0;
							lastKey = 0;
							fallDistance = 0;
							try {
								if (facing == 0) tileIndex = (short) ((cameraY2 + playerY + (-8 * j)) / 8 * 128 + (cameraX2 + playerX + k * 8) / 8);
								else tileIndex = (short) ((cameraY2 + playerY + (-8 * j)) / 8 * 128 + (cameraX2 + playerX + k * -8) / 8);
							}
							catch (final Exception e) {
							}
							playerX = (short) (tileIndex % 128 * 8 - cameraX2);
							// The +18 places the player 18 units below the top of the grab tile's
							// row.
							playerY = (short) (tileIndex / 128 * 8 - cameraY2 + 18);
							if (facing == 4) playerX += 8;
							// jumpCount keeps the base direction while facing takes pose values in
							// states 27 and 28.
							jumpCount = facing;
							searching = 0;
							break;
						}
					}
					if (searching == 0) break;
				}
			}
			// Falling starts when one of these states has the tile 16 below under 480; state 21
			// checks 16 above, one tile ahead. It does not start while hurt or in states 26 or 17.
			if ((playerState == 0 || playerState == 1 || playerState == 14 || playerState == 7 || playerState == 6) && tileAt((byte) 0, (byte) (16)) < 480 || (playerState == 21 && tileAt((byte) ((facing == 0 ? 8 : -8)), (byte) (-16)) < 480)) if (playerState != 26 && !isPaused && playerState != 17) {
				fallDistance = 3;
				counter = 0;
				playerState = 2;
				frameCounter = 0;
			}
			// Tiles 468 to 479 one cell ahead, at 8 or 16 above or 8 below, stop forward motion.
			// In states 4, 5 and 20 this becomes a fall instead.
			if (playerState != 21 && playerState != 22 && playerState != 23 && playerState != 18 && playerState != 17 && playerState != 24 && playerState != 26 && (((tileAt((byte) (facing == 0 ? 8 : -8), (byte) (-8)) >= 468 && tileAt((byte) (facing == 0 ? 8 : -8), (byte) (-8)) < 480) || (tileAt((byte) (facing == 0 ? 8 : -8), (byte) (-16)) >= 468 && tileAt((byte) (facing == 0 ? 8 : -8), (byte) (-16)) < 480)) && playerState != 14 && playerState != 7 || (tileAt((byte) (facing == 0 ? 8 : -8), (byte) (8)) >= 468 && tileAt((byte) (facing == 0 ? 8 : -8), (byte) (8)) < 480))) if (!isPaused && playerState != 17) {
				if (playerState != 4 && playerState != 5 && playerState != 20) {
					if (playerState == 7 || playerState == 14) {
						frameCounter = 0;
						playerState = 14;
					} else if (playerState != 3 && playerState != 24 && playerState != 18 && playerState != 17) {
						if (tileAt((byte) 0, (byte) (16)) >= 480) playerState = 0;
					}
				} else {
					fallDistance = 3;
					fallSpeed = 0;
					counter = 0;
					playerState = 2;
				}
				frameCounter = 1;
				keyHeld = 0;
			}
			switch (playerState) {
			case 0: // idle
				// This form loops the animation back to 0; the form in case 2 holds on the last
				// frame instead.
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
				// Rests the player on the tile 16 below. World y 100 gives row 12, which is 96,
				// minus 14 = 82.
				tileIndex = (short) ((cameraY2 + playerY + 16) / 8 * 128 + (cameraX2 + playerX) / 8);
				playerY = (short) (tileIndex / 128 * 8 - cameraY2 - 14);
				break;

			case 1: // run
				if ((lastKey == -3) || (lastKey == 52)) {
					// Returning here skips the spriteFrame and scrollTo updates for this frame.
					if (playerBlocked) return;
					if (facing != 4) {
						facing = 4;
						fallDistance = 1;
					} else if (tileAt((byte) -8, (byte) 18) >= 480) {
						frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
						// Holding the key through a full cycle switches to state 6, which moves
						// maxSlots*3/2 per frame. Releasing drops to idle on an even frame.
						if ((keyHeld == 1) && frameCounter == 0) playerState = 6;
						else
							if ((keyHeld == 0) && (frameCounter % 2) == 0) playerState = 0;
						playerX -= maxSlots;
					} else {
						playerState = 0;
						frameCounter = 0;
					}
				} else
					if ((lastKey == -4) || (lastKey == 54)) {
						if (playerBlocked) return;
						if (facing != 0) {
							facing = 0;
							fallDistance = 2;
						} else if (tileAt((byte) 8, (byte) 18) >= 480) {
							frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
							if ((keyHeld == 1) && frameCounter == 0) playerState = 6;
							else
								if ((keyHeld == 0) && (frameCounter % 2) == 0) playerState = 0;
							playerX += maxSlots;
						} else {
							playerState = 0;
							frameCounter = 0;
						}
					}
				break;

			case 2: // falling
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				break;

			case 3: // climbing
				try {
					Thread.sleep(50L);
				}
				catch (final Exception e) {
				}
				if (((lastKey == -1) || (lastKey == 50)) && keyHeld == 1) {
					if (tileAt((byte) 0, (byte) 0) == 504 && tileAt((byte) 0, (byte) -18) != 81) {
						// With maxSlots 4 this is -12, inside the byte range tileAt takes.
						int s = -maxSlots * 3;
						if (tileAt((byte) 0, (byte) s) == 504) {
							frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
							playerY -= maxSlots;
						} else
							keyHeld = 0;
					}
					// Frame 3 shows facing 0 and the other frames facing 4, mirroring the sprite
					// as the climb animates.
					facing = (frameCounter == 3 ? (byte) 0 : (byte) 4);
				} else
					if (((lastKey == -2) || (lastKey == 56)) && keyHeld == 1) {
						byte s = (byte) (maxSlots * 3);
						if (tileAt((byte) 0, (byte) s) == 504) {
							if (keyHeld == 1) {
								frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
								playerY += maxSlots;
							}
						} else {
							// At the bottom, with no 504 tile below: shift 8 and start falling.
							playerX += 8;
							fallDistance = 3;
							fallSpeed = 0;
							counter = 0;
							playerState = 2;
							frameCounter = 0;
						}
						facing = (frameCounter == 3 ? (byte) 0 : (byte) 4);
					} else if (((lastKey == -3) || (lastKey == 52) || (lastKey == -4) || (lastKey == 54)) && keyHeld == 1) {
						playerState = 20;
						if ((lastKey == -3) || (lastKey == 52)) facing = 4;
						else
							facing = 0;
						playerX += (facing == 0 ? 8 : -8);
						frameCounter = 0;
					}
				break;

			case 4:
				if (playerBlocked) return;
				isPaused = false;
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				// Rises maxSlots/2 for the first half of the frames and sinks after. With 8 frames
				// and maxSlots 4, frames 0 to 3 go up 2 and frames 4 to 7 go down 2.
				playerY += frameCounter < (playerFrames[playerState].length / 2) ? (-maxSlots / 2) : (maxSlots / 2);
				playerX += (facing == 0 ? maxSlots : -maxSlots);
				if (tileAt((byte) 0, (byte) (16)) >= 480 && tileAt((byte) 0, (byte) (16)) < 504) {
					if (facing == 4 && cameraX2 < (screenWidth * 2 / 3))
						fallDistance = 1;
					else
						if (facing == 0 && cameraX2 > screenWidth / 3) fallDistance = 2;
					// Two cells above under 468 allow state 19; otherwise state 14, with the
					// camera nudged 4 up and 8 forward.
					if (tileAt((byte) 0, (byte) (-8)) < 468 && tileAt((byte) 0, (byte) (-16)) < 468) {
						playerState = 19;
						keyHeld = 0;
					} else {
						frameCounter = 0;
						playerState = 14;
						cameraY2 -= 4;
						cameraX2 += (facing == 0 ? 8 : -8);
					}
					frameCounter = 0;
				} else if (tileAt((byte) 0, (byte) 0) == 505 || tileAt((byte) 0, (byte) (8)) == 505 || tileAt((byte) 0, (byte) (-8)) == 505 || tileAt((byte) 0, (byte) 0) == 509 || tileAt((byte) 0, (byte) (8)) == 509 || tileAt((byte) 0, (byte) (-8)) == 509) {
					frameCounter = 0;
					playerState = 24;
					tileIndex = 0;
					try {
						tileIndex = (short) ((cameraY2 + playerY) / 8 * 128 + (cameraX2 + playerX) / 8);
					}
					catch (final Exception e) {
					}
					playerX = (short) (tileIndex % 128 * 8 - cameraX2);
					playerY = (short) ((playerY + cameraY2) / 16 * 16 - cameraY2 - 4);
					playerY += 16;
					playerX += (facing == 0 ? 8 : 0);
					keyHeld = 0;
				} else if ((tileAt((byte) (facing == 0 ? 8 : -8), (byte) (16)) >= 480 && tileAt((byte) (facing == 0 ? 8 : -8), (byte) (16)) < 504)) {
					if (tileAt((byte) 0, (byte) (-8)) < 468 && tileAt((byte) 0, (byte) (-16)) < 468) {
						playerState = 19;
						keyHeld = 0;
					} else {
						cameraY2 -= 4;
						cameraX2 += (facing == 0 ? 8 : -8);
						frameCounter = 0;
						playerState = 14;
					}
					frameCounter = 0;
					playerX += (facing == 0 ? 8 : -8);
				} else if (frameCounter == (playerFrames[playerState].length - 1)) {
					fallDistance = 3;
					fallSpeed = 0;
					counter = 0;
					playerState = 2;
					keyHeld = 0;
					frameCounter = 0;
				} else
					snapToTile();
				break;

			case 5:
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				// Same arc as case 4, at a full maxSlots per frame.
				if (frameCounter <= (playerFrames[playerState].length / 2)) playerY -= maxSlots;
				else
					playerY += maxSlots;
				// Frame 4 swaps to pose 1 or 6 with an 8-unit shift; other frames restore the base
				// direction.
				if (frameCounter == 4 && jumpCount == 0) {
					facing = 1;
					playerX += 8;
				} else if (frameCounter == 4 && jumpCount == 4) {
					facing = 6;
					playerX -= 8;
				} else
					facing = jumpCount;
				playerX += (facing == 0 ? maxSlots : -maxSlots);
				if (tileAt((byte) 0, (byte) (16)) >= 480 && (tileAt((byte) 0, (byte) 16) != 505 && tileAt((byte) 0, (byte) 0) != 505 && tileAt((byte) 0, (byte) (8)) != 505 && tileAt((byte) 0, (byte) (-8)) != 505 && tileAt((byte) 0, (byte) 16) != 509 && tileAt((byte) 0, (byte) 0) != 509 && tileAt((byte) 0, (byte) (8)) != 509 && tileAt((byte) 0, (byte) (-8)) != 509)) {
					if (facing == 4 && cameraX2 < (screenWidth * 2 / 3))
						fallDistance = 1;
					else
						if (facing == 0 && cameraX2 > screenWidth / 3) fallDistance = 2;
					// Ten or more airborne frames cost 10 energy.
					if (counter >= 10) {
						energy -= 10;
						playerState = 29;
					} else
						playerState = 19;
					keyHeld = 0;
					frameCounter = 0;
				} else {
					snapToTile();
					counter++;
				}
				break;

			case 6:
				if ((lastKey == -3) || (lastKey == 52)) {
					if (playerBlocked) return;
					if (facing != 4) {
						facing = 4;
						fallDistance = 1;
					} else if (tileAt((byte) -8, (byte) 18) >= 480) {
						frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
						if ((keyHeld == 0) && ((frameCounter == 0) || (frameCounter == (playerFrames[playerState].length - 1)))) playerState = 0;
						playerX -= (maxSlots * 3 / 2);
					} else {
						playerX -= 8;
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						playerState = 2;
						frameCounter = 0;
					}
				} else
					if ((lastKey == -4) || (lastKey == 54)) {
						if (facing != 0) {
							facing = 0;
							fallDistance = 2;
						} else if (tileAt((byte) 8, (byte) 18) >= 480) {
							frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
							if ((keyHeld == 0) && ((frameCounter == 0) || (frameCounter == (playerFrames[playerState].length - 1)))) playerState = 0;
							playerX += (maxSlots * 3 / 2);
						} else {
							playerX += 8;
							fallDistance = 3;
							fallSpeed = 0;
							counter = 0;
							playerState = 2;
							frameCounter = 0;
						}
					} else if ((lastKey == -1) || (lastKey == 50)) {
						counter = 0;
						playerState = 5;
						jumpCount = facing;
						frameCounter = 0;
					}
				break;

			case 7:
				if ((lastKey == -3) || (lastKey == 52)) {
					if (facing != 4) {
						facing = 4;
						fallDistance = 1;
					} else if (tileAt((byte) -8, (byte) 18) >= 480) {
						frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
						if ((keyHeld == 0) && (frameCounter == 0)) {
							frameCounter = 0;
							playerState = 14;
						} else
							playerX -= maxSlots;
					} else {
						playerX -= 8;
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						playerState = 2;
						frameCounter = 0;
					}
				} else
					if ((lastKey == -4) || (lastKey == 54)) {
						if (facing != 0) {
							facing = 0;
							fallDistance = 2;
						} else if (tileAt((byte) 8, (byte) 18) >= 480) {
							frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
							if ((keyHeld == 0) && (frameCounter == 0)) {
								frameCounter = 0;
								playerState = 14;
							}
							playerX += maxSlots;
						} else {
							playerX += 8;
							fallDistance = 3;
							fallSpeed = 0;
							counter = 0;
							playerState = 2;
							frameCounter = 0;
						}
					}
				break;

			case 9:
				if (((lastKey == -3) || (lastKey == -4) || (lastKey == 52) || (lastKey == 54)) && keyHeld == 1) {
					frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
				}
				break;

			case 10:
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
				// Releasing the key on frame 4, 5, 10, 11 or the last frame returns to idle.
				// blinkTimer cycles 0, 1, 2.
				if ((frameCounter == (playerFrames[playerState].length - 1) && keyHeld == 0) || ((frameCounter == 4 || frameCounter == (4 + 1)) && keyHeld == 0) || ((frameCounter == 10 || frameCounter == (10 + 1)) && keyHeld == 0)) {
					playerState = 0;
					keyHeld = 0;
					frameCounter = 0;
					blinkTimer = (blinkTimer < (2) ? ++blinkTimer : (byte) 0);
				}
				break;

			case 11: // shoot, using ammo[0]
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				// The projectile spawns on the second-to-last frame, 11 units ahead and 2 above.
				// An empty weapon calls switchWeapon.
				if (frameCounter == (playerFrames[playerState].length - 2)) {
					effectOffsetX = (short) (facing == 0 ? 11 : -11);
					effectY = (short) (playerY + cameraY2 - 2);
					effectType = 52;
					effectDir = facing;
					ammo[0]--;
					if (ammo[0] <= 0) switchWeapon();
					animStep = 1;
				}
				if ((frameCounter == (playerFrames[playerState].length - 1)) && keyHeld == 0) {
					playerState = 0;
					keyHeld = 0;
					frameCounter = 0;
				}
				break;

			case 12: // shoot, using ammo[1]
				try {
					frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
					if (frameCounter == (playerFrames[playerState].length - 2)) {
						effectOffsetX = (short) (facing == 0 ? 5 : -5);
						effectY = (short) (playerY + cameraY2 - 3);
						effectType = 51;
						effectDir = facing;
						ammo[1]--;
						if (ammo[1] <= 0) switchWeapon();
						animStep = 1;
						// This break leaves the switch, so the return-to-idle check waits for a
						// later frame.
						break;
					}
					if ((frameCounter == (playerFrames[playerState].length - 1)) && keyHeld == 0) {
						playerState = 0;
						keyHeld = 0;
						frameCounter = 0;
					}
				}
				catch (final Exception e1) {
				}
				break;

			case 13:
				spriteFrame = (short) playerFrames[playerState][(frameCounter)];
				if (frameCounter < (playerFrames[playerState].length - 1)) frameCounter++;
				else {
					frameCounter = 0;
					playerState = 0;
				}
				break;
			case 14:
				frameCounter = 0;
				if (((lastKey == -2) || (lastKey == 56)) && keyHeld == 1) {
					// For i of 0 and 1, the edge tile 18 below at offset 0 or ±8 must match. The
					// column one cell further out must also stay under 468 at 18, 26, 34 and 42
					// below.
					for (byte i = 0; i < 2; i++)
						if (((tileAt((byte) (i * 8), (byte) 18) == 484) || (tileAt((byte) (i * 8), (byte) 18) == 495) || (tileAt((byte) (i * 8), (byte) 18) == 493)) && tileAt((byte) ((i + 1) * 8), (byte) 26) < 468 && tileAt((byte) ((i + 1) * 8), (byte) 34) < 468 && tileAt((byte) ((i + 1) * 8), (byte) 42) < 468 && tileAt((byte) ((i + 1) * 8), (byte) 18) < 468) {
							if (facing == 0) facing = 4;
							short temp = 0;
							try {
								temp = (short) ((cameraY2 + playerY + 18) / 8 * 128 + (cameraX2 + playerX + i * 8) / 8);
							}
							catch (final Exception e) {
							}
							playerX = (short) (temp % 128 * 8 - cameraX2);
							// Places the player 12 above the edge tile's row.
							playerY = (short) (temp / 128 * 8 - cameraY2 - 12);
							playerX += (facing == 0 ? 8 : 0);
							playerState = 26;
							frameCounter = 0;
							break;
						} else if (((tileAt((byte) (-i * 8), (byte) 18) == 482) || (tileAt((byte) (-i * 8), (byte) 18) == 487) || (tileAt((byte) (-i * 8), (byte) 18) == 501) || (tileAt((byte) (-i * 8), (byte) 18) == 499)) && tileAt((byte) (-(i + 1) * 8), (byte) 26) < 468 && tileAt((byte) (-(i + 1) * 8), (byte) 34) < 468 && tileAt((byte) (-(i + 1) * 8), (byte) 42) < 468 && tileAt((byte) (-(i + 1) * 8), (byte) 18) < 468) {
							if (facing == 4) facing = 0;
							short temp = 0;
							try {
								temp = (short) ((cameraY2 + playerY + 18) / 8 * 128 + (cameraX2 + playerX - i * 8) / 8);
							}
							catch (final Exception e) {
							}
							playerX = (short) (temp % 128 * 8 - cameraX2);
							playerY = (short) (temp / 128 * 8 - cameraY2 - 12);
							playerX += (facing == 0 ? 8 : 0);
							playerState = 26;
							frameCounter = 0;
							break;
						}
				}
				break;

			case 17:
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				if (frameCounter == 0) {
					// Frame 0 lifts by maxSlots, plus maxSlots more for each of the tiles 12 and 16
					// below that exceed 480. That is up to 12 with maxSlots 4.
					if (tileAt((byte) 0, (byte) 12) > 480) playerY -= maxSlots;
					if (tileAt((byte) 0, (byte) 16) > 480) playerY -= maxSlots;
					playerY -= maxSlots;
				} else
					if (frameCounter == (playerFrames[playerState].length - 1)) {
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						playerState = 2;
						frameCounter = 0;
					}
				playerY += (frameCounter < 3 ? -maxSlots / 4 : maxSlots / 4);
				// bonusCount 4 moves 4 left per frame; any other value moves 4 right.
				playerX += (bonusCount == 4 ? -4 : 4);
				snapToTile();
				if (tileAt((byte) 0, (byte) 18) > 480) {
					if (tileAt((byte) 0, (byte) 0) == 505 || tileAt((byte) 0, (byte) 0) == 509 || tileAt((byte) 0, (byte) 8) == 505 || tileAt((byte) 0, (byte) (-8)) == 505) {
						playerX += (bonusCount == 4 ? -8 : 8);
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						frameCounter = 0;
						playerState = 2;
					} else {
						playerState = 19;
						frameCounter = 0;
					}
				} else if ((tileAt((byte) (facing == 0 ? -8 : 8), (byte) (0)) > 468 && tileAt((byte) (facing == 0 ? -8 : 8), (byte) (0)) < 504)) {
					playerState = 19;
					frameCounter = 0;
				} else
					if (frameCounter == (playerFrames[playerState].length)) {
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						frameCounter = 0;
						playerState = 2;
					}
				break;
			case 18: // water
				loadText(3);
				// Energy and hasSave are zeroed on every frame of this state. On the second-to-last
				// frame screenState becomes 2.
				energy = 0;
				hasSave = 0;
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				if (frameCounter == (playerFrames[playerState].length - 2)) {
					sound = null;
					screenState = 2;
					keyHeld = 0;
				}
				break;

			case 19:
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				if (frameCounter == (playerFrames[playerState].length - 1)) {
					for (byte i = 0; i < 5; i++)
						if (tileAt((byte) (i * 2), (byte) 0) > 468 && tileAt((byte) (i * 2), (byte) 0) != 505 && tileAt((byte) (i * 2), (byte) 0) != 509 && tileAt((byte) (i * 2), (byte) 0) != 506) playerX -= ((i * 2) - 4);
						else
							if (tileAt((byte) (-i * 2), (byte) 0) > 468 && tileAt((byte) (-i * 2), (byte) 0) != 505 && tileAt((byte) (-i * 2), (byte) 0) != 509 && tileAt((byte) (-i * 2), (byte) 0) != 506) playerX += ((i * 2) - 4);
					playerState = 0;
					keyHeld = 0;
					frameCounter = 0;
				}
				break;

			case 20:
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				playerY += (maxSlots / 2);
				playerX += (facing == 0 ? maxSlots : -maxSlots);
				snapToTile();
				if (frameCounter == (playerFrames[playerState].length - 1) && playerState != 21) {
					fallDistance = 3;
					fallSpeed = 0;
					counter = 0;
					playerState = 2;
					frameCounter = 0;
				}
				break;

			case 21:
				if ((tileAt((byte) 0, (byte) 16) == 508 || tileAt((byte) 0, (byte) 16) == 507 || tileAt((byte) 0, (byte) 8) == 508 || tileAt((byte) 0, (byte) 8) == 507) && playerState != 18) {
					fallDistance = 0;
					playerState = 18;
					frameCounter = 0;
					return;
				}
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				if (((lastKey == -1) || (lastKey == 50)) && keyHeld == 1) {
					playerState = 22;
					// Set to -1 so the first increment in case 22 yields frame 0.
					frameCounter = -1;
					keyHeld = 0;
					break;
				} else
					if (((lastKey == -2) || (lastKey == 56)) && keyHeld == 1 && frameCounter >= (playerFrames[playerState].length - 1)) {
						if (tileAt((byte) 0, (byte) 16) >= 480) {
							cameraY2 -= 2;
							fallDistance = 0;
							playerState = 19;
							keyHeld = 0;
							frameCounter = 0;
						} else
							if (tileAt((byte) 0, (byte) 18) >= 480) {
								cameraY2 -= 4;
								fallDistance = 0;
								playerState = 19;
								keyHeld = 0;
								frameCounter = 0;
							} else
								if (tileAt((byte) 0, (byte) 20) >= 480) {
									cameraY2 -= 6;
									fallDistance = 0;
									playerState = 19;
									keyHeld = 0;
									frameCounter = 0;
								} else {
									fallDistance = 3;
									fallSpeed = 0;
									playerState = 2;
									counter = 0;
									frameCounter = 0;
								}
						break;
					}
				break;

			case 22:
				try {
					Thread.sleep(20L);
				}
				catch (final Exception e) {
				}
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				if (frameCounter < 2) {
					// Over frames 0 to 2 the move totals 32 up and 16 forward: -12, then -8 with
					// +8, then -12 with +8.
					playerY -= 12;
					if (frameCounter == 1) {
						playerY += 4;
						playerX += (facing == 0 ? 8 : -8);
					}
				} else
					if (frameCounter == 2) {
						playerX += (facing == 0 ? 8 : -8);
						playerY -= 12;
					}
				if (frameCounter == (playerFrames[playerState].length - 1)) {
					if (tileAt((byte) 0, (byte) (-8)) < 468 && tileAt((byte) 0, (byte) (-16)) < 468 && tileAt((byte) 0, (byte) 0) < 468) playerState = 0;
					else {
						frameCounter = 0;
						playerState = 14;
					}
					frameCounter = 0;
					lastKey = 0;
					keyHeld = 0;
				}
				break;

			case 23:
				try {
					Thread.sleep(20L);
				}
				catch (final Exception e) {
				}
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				if (frameCounter == (playerFrames[playerState].length - 1)) {
					playerY -= 16;
					playerX += (facing == 0 ? 4 : -4);
					if (tileAt((byte) 0, (byte) (-8)) < 468 && tileAt((byte) 0, (byte) (-16)) < 468) playerState = 0;
					else {
						frameCounter = 0;
						playerState = 14;
					}
					frameCounter = 0;
					lastKey = 0;
					keyHeld = 0;
				}
				break;

			case 24:
				try {
					// The 100 ms sleep slows the whole loop while in this state. Cases 22, 23, 27
					// and 28 sleep 20 ms.
					Thread.sleep(100L);
				}
				catch (final Exception e) {
				}
				if (((lastKey == -1) || (lastKey == 50)) && keyHeld == 1) {
					// Tiles 453, 468 or 474 at 22 above stop the climb, though facing still
					// updates.
					if (tileAt((byte) 0, (byte) (-22)) == 453 || tileAt((byte) 0, (byte) (-22)) == 468 || tileAt((byte) 0, (byte) (-22)) == 474) {
					} else {
						frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
						playerY -= maxSlots * 2;
					}
					facing = (frameCounter == 3 ? (byte) 0 : (byte) 4);
				} else
					if (((lastKey == -2) || (lastKey == 56)) && keyHeld == 1) {
						if (tileAt((byte) 0, (byte) (16)) >= 480 && tileAt((byte) 0, (byte) (16)) < 504) {
							playerState = 0;
							frameCounter = 0;
							keyHeld = 0;
						} else if (keyHeld == 1) {
							frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
							playerY += maxSlots * 2;
						}
						facing = (frameCounter == 3 ? (byte) 0 : (byte) 4);
					} else if (((lastKey == -3) || (lastKey == 52) || (lastKey == -4) || (lastKey == 54)) && keyHeld == 1) {
						// actionCooldown is 1 only in chapter 4 with objectTable[5][5] at 1, and is
						// reset otherwise.
						if (chapter == 4 && objectTable[5][5] == 1) actionCooldown = 1;
						else
							actionCooldown = 0;
						playerState = 20;
						if ((lastKey == -3) || (lastKey == 52)) facing = 4;
						else
							facing = 0;
						if (facing == 4 && cameraX2 < screenWidth * 2 / 3) {
							fallDistance = 1;
						} else if (facing == 0 && cameraX2 > screenWidth / 3) {
							fallDistance = 2;
						}
						playerX += (facing == 0 ? 16 : -16);
						frameCounter = 0;
					}
				break;

			case 25:
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
				if (lastKey == 53) {
					playerState = 28;
					// hitCount 3 marks entry by the action key. Case 28 sets it to 1 if action is
					// pressed during the move. At the end, 1 or 2 goes to state 27 from frame 6,
					// and anything else returns to 25.
					hitCount = 3;
					jumpCount = facing;
					frameCounter = 0;
					break;
				} else
					if (((lastKey == -4 || lastKey == 54) && facing == 0) || ((lastKey == -3 || lastKey == 52) && facing == 4)) {
						playerState = 28;
						jumpCount = facing;
						frameCounter = 0;
						break;
					}
				if (frameCounter == (playerFrames[playerState].length - 1)) {
					fallDistance = 3;
					fallSpeed = 0;
					playerState = 2;
					counter = 0;
					frameCounter = 0;
					playerY += 8;
				}
				break;

			case 26:
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : frameCounter);
				if (frameCounter == 1) {
					playerY += 12;
				} else
					if (frameCounter == 2) {
						playerX += facing == 0 ? -8 : 8;
						playerY += 18;
					}
				if ((frameCounter == (playerFrames[playerState].length - 1)) && playerState != 17 && playerState != 18) {
					if (facing == 4 && cameraX2 < (screenWidth * 2 / 3))
						fallDistance = 1;
					else
						if (facing == 0 && cameraX2 > screenWidth / 3) fallDistance = 2;
					playerState = 21;
					keyHeld = 0;
					// Enters state 21 at frame 3.
					frameCounter = 3;
				}
				break;

			case 27:
				try {
					Thread.sleep(20);
				}
				catch (final Exception e1) {
				}
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
				if (jumpCount == 0) {
					if (frameCounter == 1 || frameCounter == 3 || frameCounter == 7) facing = 3;
					else
						if (frameCounter == 8 || frameCounter == 9) facing = 2;
						else
							facing = 0;
				} else if (frameCounter == 1 || frameCounter == 3 || frameCounter == 7) facing = 7;
				else
					if (frameCounter == 8 || frameCounter == 9) facing = 5;
					else
						facing = 4;
				// States 27 and 28 move only the camera, and since world position is camera plus
				// player, this carries the player through the map frame by frame. Frames 1 to 8
				// match case 28 except frame 7 with jumpCount 4, where case 28 uses -7 and this
				// uses -2.
				if (frameCounter == 1) {cameraX2 += jumpCount == 0 ? 2 : -4;cameraY2 += jumpCount == 0 ? -2 : -4;} else if (frameCounter == 2) {cameraX2 += jumpCount == 0 ? 3 : -3;cameraY2 += -17;} else if (frameCounter == 3) {cameraX2 += jumpCount == 0 ? -2 : 2;cameraY2 += 16;} else if (frameCounter == 4) {cameraX2 += jumpCount == 0 ? -3 : 6;cameraY2 += 3;} else if (frameCounter == 5) {cameraX2 += jumpCount == 0 ? -8 : 6;cameraY2 += jumpCount == 0 ? -10 : -14;} else if (frameCounter == 6) {cameraX2 += jumpCount == 0 ? 8 : -6;cameraY2 += jumpCount == 0 ? 10 : 14;} else if (frameCounter == 7) {cameraX2 += jumpCount == 0 ? 3 : -2;cameraY2 += -3;} else if (frameCounter == 8) {cameraX2 += jumpCount == 0 ? 12 : -12;cameraY2 += -12;}
				if ((frameCounter == (playerFrames[playerState].length - 1))) {
					playerState = 20;
					hitCount = 0;
					frameCounter = 1;
					keyHeld = 0;
					lastKey = 0;
					fallDistance = 0;
					facing = jumpCount;
					// Steps 16 forward and 4 up after the move, then pans as usual.
					playerX += (facing == 0 ? 16 : -16);
					playerY -= 4;
					if (facing == 4 && cameraX2 < (screenWidth * 2 / 3))
						fallDistance = 1;
					else
						if (facing == 0 && cameraX2 > screenWidth / 3) fallDistance = 2;
				}
				break;
			case 28:
				try {
					Thread.sleep(20);
				}
				catch (final Exception e1) {
				}
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
				if (jumpCount == 0) {
					if (frameCounter == 1 || frameCounter == 3 || frameCounter == 7) facing = 3;
					else
						if (frameCounter == 8 || frameCounter == 9) facing = 2;
						else
							facing = 0;
				} else if (frameCounter == 1 || frameCounter == 3 || frameCounter == 7) facing = 7;
				else
					if (frameCounter == 8 || frameCounter == 9) facing = 5;
					else
						facing = 4;
				if (frameCounter == 1) {cameraX2 += jumpCount == 0 ? 2 : -4;cameraY2 += jumpCount == 0 ? -2 : -4;} else if (frameCounter == 2) {cameraX2 += jumpCount == 0 ? 3 : -3;cameraY2 += -17;} else if (frameCounter == 3) {cameraX2 += jumpCount == 0 ? -2 : 2;cameraY2 += 16;} else if (frameCounter == 4) {cameraX2 += jumpCount == 0 ? -3 : 6;cameraY2 += 3;} else if (frameCounter == 5) {cameraX2 += jumpCount == 0 ? -8 : 6;cameraY2 += jumpCount == 0 ? -10 : -14;} else if (frameCounter == 6) {cameraX2 += jumpCount == 0 ? 8 : -6;cameraY2 += jumpCount == 0 ? 10 : 14;} else if (frameCounter == 7) {cameraX2 += jumpCount == 0 ? 3 : -7;cameraY2 += -3;} else if (frameCounter == 8) {cameraX2 += jumpCount == 0 ? 12 : -12;cameraY2 += -12;} else if (frameCounter == 9) {cameraX2 += jumpCount == 0 ? -16 : 16;cameraY2 += 8;} else if (frameCounter == 10) {cameraX2 += jumpCount == 0 ? -6 : 6;cameraY2 += jumpCount == 0 ? -8 : -3;} else if (frameCounter == 11) {cameraX2 += jumpCount == 0 ? 5 : -2;cameraY2 += jumpCount == 0 ? 7 : 6;} else if (frameCounter == 12) {cameraX2 += jumpCount == 0 ? 2 : -2;cameraY2 += jumpCount == 0 ? 8 : 6;}
				if (lastKey == 53) hitCount = 1;
				if ((frameCounter == (playerFrames[playerState].length - 1))) {
					if (hitCount == 1) {
						playerState = 27;
						frameCounter = 6;
						cameraX2 += jumpCount == 0 ? 2 : -2;
						cameraY2 += jumpCount == 0 ? -2 : 0;
						break;
					} else
						if (hitCount == 2) {
							playerState = 27;
							frameCounter = 6;
							cameraX2 += jumpCount == 0 ? 2 : -2;
							cameraY2 += jumpCount == 0 ? -2 : 0;
							break;
						}
					playerState = 25;
					hitCount = 0;
					frameCounter = 0;
					keyHeld = 0;
					lastKey = 0;
					fallDistance = 0;
					facing = jumpCount;
				}
				break;
			case 29:
				frameCounter = (frameCounter < (playerFrames[playerState].length - 1) ? ++frameCounter : (short) 0);
				if (frameCounter == (playerFrames[playerState].length - 1)) {
					for (byte i = 0; i < 5; i++)
						if (tileAt((byte) (i * 2), (byte) 0) > 468 && tileAt((byte) (i * 2), (byte) 0) != 505 && tileAt((byte) (i * 2), (byte) 0) != 509) playerX -= ((i * 2) - 4);
						else
							if (tileAt((byte) (-i * 2), (byte) 0) > 468 && tileAt((byte) (-i * 2), (byte) 0) != 505 && tileAt((byte) (-i * 2), (byte) 0) != 509) playerX += ((i * 2) - 4);
					playerState = 0;
					keyHeld = 0;
					frameCounter = 0;
				}
				break;

			default:
				break;
			}
			// Runs after the state switch so the sprite matches the final state and frame. A frame
			// index outside the table throws and skips scrollTo.
			spriteFrame = (short) playerFrames[playerState][(frameCounter)];
			scrollTo(playerX, playerY);
		}
		catch (final Exception e) {

		}

	}

	// Tile id at the player's position plus the given offset, with the flag bit masked off.
	public short tileAt(final byte offsetX, final byte offsetY) {
		// Coordinates are world positions (player offset plus camera), 8 units per tile. An offset
		// that leaves the map throws ArrayIndexOutOfBoundsException, and update relies on its
		// catch blocks for that. Java division truncates toward zero, so world -1 to -7 still maps
		// to tile 0.
		return (short) ((tileMap[((playerY + offsetY + cameraY2) / 8) * mapWidth + ((playerX + offsetX + cameraX2) / 8)]) & (0x7fff));
	}

	// Switches to the next weapon that still has ammo.
	public void switchWeapon() {
		// From 0: goes to 1 if ammo[0] remains, else to 2 if ammo[1] remains, else stays 0. From
		// 1: goes to 2 if ammo[1] remains, else 0. From 2: always goes to 0 without checking
		// ammo[0].
		if (weapon == 0) {
			if (ammo[0] > 0) weapon = 1;
			else if (ammo[1] > 0) weapon = 2;
		} else if (weapon == 1) weapon = ammo[1] > 0 ? (byte) 2 : 0;
		else
			weapon = 0;
	}

    // Handles key events for every screen state
    public void keyPressed(int keyCode) {
        // Every exception is swallowed so that a key event never escapes to the platform.
        try {
            // Diagonal keys 1, 3, 7 and 9 are swallowed in game. They clear keyHeld instead of
            // latching it, so they never block the next key.
            if (this.screenState == 101 && (keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57)) {
                int unusedValue = 0;
                keyHeld = 0;
                return;
            }
            if (this.screenState == 101 && playerState == 7) {
                if (keyCode == 56 || keyCode == -2 || keyCode == 48 || keyCode == 53) {
                    return;
                }
                if (keyCode == -1 || keyCode == 50) {
                    // Standing up from state 7 is refused while either tile check above the head
                    // fails, and the key is dropped unlatched. When it succeeds, playerState
                    // becomes 0 and the same press continues into the state 101 handling below, so
                    // up also runs through the jump and climb code.
                    if (tileAt((byte) 0, (byte) -8) >= 468
                            || tileAt((byte) 0, (byte) -16) >= 468 && tileAt((byte) 0, (byte) -16) != 504) {
                        return;
                    }
                    playerState = 0;
                    frameCounter = 0;
                }
            }
            if (this.screenState == 101 && frozen == 1) {
                return;
            }
            if (this.screenState == 100) {
                if (keyCode == -6) {
                    this.screenState = 3;
                    repaint();
                    // serviceRepaints makes the loading screen (state 3) paint before the blocking
                    // loads that follow. Without it the old screen stays up while they run. The
                    // same pattern is used before every loadText, loadMap and initLevel below.
                    serviceRepaints();
                    helpLines = null;
                    System.gc();
                    loadText(2);
                    // The switch below runs afterwards with the new state. While keyHeld is 0, the
                    // same left soft key press is therefore also handled by case 11.
                    this.screenState = 11;
                } else {
                    if (keyCode != -7) {
                        return;
                    }
                    menuCursor = 0;
                    resumeState = frame;
                    this.screenState = 10;
                    keyHeld = 0;
                }
            }
            if (keyHeld == 0) {
                lastKey = keyCode;
                try {
                    switch (this.screenState) {
                        case 0:
                            // The intro cannot be skipped until frame reaches 40. The sound
                            // and old image are released and collected before "/b" loads. A failed
                            // load leaves bgImage null.
                            if (keyCode == -6 && frame >= 40) {
                                sound.stop();
                                sound = null;
                                bgImage = null;
                                System.gc();
                                try {
                                    bgImage = Image.createImage("/b");
                                } catch (Exception ex) {}
                                frame = 0;
                                this.screenState = 10;
                            }
                            break;
                        case 2:
                            if (keyCode == -6) {
                                this.screenState = 3;
                                repaint();
                                serviceRepaints();
                                // A retry in stage 6 restarts stage 5 through initLevel. Other
                                // stages only reload the level.
                                if (chapter == 6) {
                                    chapter = 5;
                                    initLevel();
                                } else {
                                    loadMap();
                                }
                                checkpoint = 0;
                                loadRecords();
                                roundStatus = 1;
                                loadGame();
                                centerView(playerX, playerY);
                                // Subtracting elapsedTime makes the game clock carry on from the
                                // saved elapsed time instead of restarting.
                                startTime = System.currentTimeMillis() - elapsedTime;
                                isPaused = false;
                                frameCounter = 0;
                                actionCooldown = 0;
                                animating = 0;
                                collisionLock = false;
                                this.screenState = 101;
                                break;
                            }
                            if (keyCode == -7) {
                                hudState = 0;
                                timeBonus = 0L;
                                updateScore();
                                this.screenState = 56;
                            }
                            break;
                        case 4:
                            if (keyCode == -1) {
                                // The two-item prompt wraps: up from 0 goes to 1, and down from 1
                                // goes to 0.
                                menuCursor = menuCursor > 0 ? --menuCursor : (byte) 1;
                                break;
                            }
                            if (keyCode == -2) {
                                menuCursor = menuCursor < 1 ? ++menuCursor : (byte) 0;
                                break;
                            }
                            if (keyCode == -7) {
                                // Backing out returns to the main menu on Resume when a game can
                                // be resumed, otherwise on New game.
                                menuCursor = resumeState > 0 ? (byte) 0 : (byte) 1;
                                this.screenState = 10;
                                break;
                            }
                            if (keyCode == -6) {
                                if (menuCursor == 0) {
                                    ammo[0] = 0;
                                    ammo[1] = 0;
                                    weapon = 0;
                                    menuIndex = 0;
                                    this.screenState = 3;
                                    repaint();
                                    serviceRepaints();
                                    loadText(3);
                                    this.screenState = 5;
                                    break;
                                }
                                keepLevelData = 1;
                                this.screenState = 3;
                                repaint();
                                serviceRepaints();
                                loadRecords();
                                // In intro mode the stage number is stepped back before initLevel
                                // runs.
                                if (gameMode == 1) {
                                    chapter--;
                                }
                                initLevel();
                                roundStatus = 1;
                                resetLevel();
                                loadGame();
                                startTime = System.currentTimeMillis() - elapsedTime;
                                isPaused = false;
                                frameCounter = 0;
                                this.screenState = 101;
                                keepLevelData = 0;
                                collisionLock = false;
                            }
                            break;
                        case 5:
                            // A right soft key press first brings the text scroll to 20; once the
                            // scroll is past 20, the press resets it. Both cases advance the page.
                            // Advancing onto page 4 also ends the story in the same press, as does
                            // the left soft key.
                            if (keyCode == -7 && menuIndex != 4) {
                                if (fade < 21) {
                                    fade = 20;
                                } else {
                                    pieces = 0;
                                    fade = 0;
                                }
                                menuIndex++;
                            }
                            if (keyCode != -6 && (keyCode != -7 || menuIndex != 4)) {
                                break;
                            }
                            chaseState = 0;
                            pieces = 0;
                            menuCursor = 0;
                            fade = 0;
                            keepLevelData = 0;
                            ammo[0] = 0;
                            ammo[1] = 0;
                            // Ending the story always restarts at stage 1 in intro mode, with
                            // frame 1 on state 100.
                            chapter = 1;
                            helpLines = null;
                            System.gc();
                            gameMode = 1;
                            setStartPosition();
                            initLevel();
                            if (chapter == 4 && gameMode == 1) {
                                facing = 4;
                            }
                            frame = 1;
                            this.screenState = 100;
                            break;
                        case 10:
                            if (keyCode == -6) {
                                if (menuCursor == 0) {
                                    if (resumeState == 1) {
                                        resumeState = 0;
                                        this.screenState = 101;
                                        // Shifting startTime by frameStartTime keeps the time spent in
                                        // the menu out of the game clock.
                                        startTime = System.currentTimeMillis() - frameStartTime;
                                        if (playerState == 6) {
                                            playerState = 0;
                                            frameCounter = 0;
                                        }
                                        break;
                                    }
                                    // When resumeState is not 1, it holds the saved intro screen
                                    // timer, and control returns to state 100.
                                    frame = (byte) (resumeState - 1);
                                    resumeState = 0;
                                    this.screenState = 100;
                                    break;
                                }
                                if (menuCursor == 1) {
                                    // Once a game has started, new game first asks through the
                                    // two-item prompt in state 4.
                                    if (hasSave != 0) {
                                        menuCursor = 0;
                                        this.screenState = 4;
                                    } else {
                                        menuIndex = 0;
                                        this.screenState = 3;
                                        repaint();
                                        serviceRepaints();
                                        loadText(3);
                                        this.screenState = 5;
                                    }
                                    lives = 0;
                                    totalScore = 0L;
                                    break;
                                }
                                if (menuCursor == 2) {
                                    loadText(1);
                                    menuIndex = 0;
                                    this.screenState = 12;
                                    break;
                                }
                                if (menuCursor == 3) {
                                    this.screenState = 13;
                                    break;
                                }
                                if (menuCursor == 4) {
                                    this.screenState = 14;
                                    menuCursor = 0;
                                    break;
                                }
                                if (menuCursor == 5) {
                                    loadText(0);
                                    menuIndex = 0;
                                    this.screenState = 15;
                                    break;
                                }
                                if (menuCursor == 6) {
                                    model.quit();
                                }
                                break;
                            }
                            if (keyCode == -1) {
                                // Item 0 (resume) can be reached only when resumeState is
                                // nonzero. Up from the first item wraps to 6, and down from 6
                                // wraps back to the first item. With resumeState 0, up from 1
                                // goes to 6.
                                int firstItem = resumeState > 0 ? 0 : 1;
                                menuCursor = menuCursor < firstItem + 1 ? (byte) 6 : --menuCursor;
                                break;
                            }
                            if (keyCode == -2) {
                                int firstItem = resumeState > 0 ? 0 : 1;
                                menuCursor = menuCursor > 5 ? (byte) firstItem : ++menuCursor;
                            }
                            break;
                        case 11:
                            if (keyCode == -6) {
                                this.screenState = 3;
                                repaint();
                                serviceRepaints();
                                helpLines = null;
                                System.gc();
                                gameMode = 0;
                                resetLevel();
                                // Only stages 1 and 6 need loadMap here. Stage 6 also skips
                                // object loading.
                                if (chapter == 1 || chapter == 6) {
                                    loadMap();
                                }
                                setStartPosition();
                                facing = 0;
                                playerState = 0;
                                startTime = System.currentTimeMillis();
                                timeBonus = 0L;
                                musicFlag = 0;
                                currentTime = 0L;
                                score = 0;
                                bonusScore = 0;
                                energy = 100;
                                hudState = 0;
                                isPaused = false;
                                flashFrame = 2;
                                actionCooldown = 0;
                                animating = 0;
                                // hasSave stays 1 after this, so later new-game requests go
                                // through state 4.
                                hasSave = 1;
                                if (chapter != 6) {
                                    saveGame();
                                    saveRecords();
                                }
                                this.screenState = 101;
                            }
                            break;
                        case 12:
                            // Down or the right soft key turns the page up to page 2. On page 2
                            // only the left soft key leaves, and it clears every text entry.
                            if (keyCode != -7 && keyCode != -2 || menuIndex == 2) {
                                if (keyCode == -6) {
                                    menuIndex = 0;
                                    for (byte idx = 0; idx < helpLines.length; idx++) {
                                        helpLines[idx] = null;
                                    }
                                    this.screenState = 10;
                                    menuCursor = 2;
                                    break;
                                }
                                if (keyCode == -1 && menuIndex != 0) {
                                    menuIndex--;
                                }
                                break;
                            }
                            if (menuIndex < 2) {
                                menuIndex++;
                                break;
                            }
                            menuIndex = 0;
                            for (byte idx = 0; idx < helpLines.length; idx++) {
                                helpLines[idx] = null;
                            }
                            this.screenState = 10;
                            menuCursor = 2;
                            break;
                        case 13:
                            if (keyCode == -6) {
                                this.screenState = 10;
                            }
                            break;
                        case 14:
                            if (keyCode == -1) {
                                menuCursor = menuCursor > 0 ? --menuCursor : (byte) 2;
                                break;
                            }
                            if (keyCode == -2) {
                                menuCursor = menuCursor < 2 ? ++menuCursor : (byte) 0;
                                break;
                            }
                            if (keyCode == -6) {
                                if (menuCursor == 0) {
                                    soundOn = soundOn == 1 ? (byte) 0 : (byte) 1;
                                    break;
                                }
                                if (menuCursor == 1) {
                                    hintsOn = hintsOn == 1 ? (byte) 0 : (byte) 1;
                                    break;
                                }
                                initHighScores();
                                this.screenState = 13;
                                // menuCursor 3 makes leaving state 13 land on item 3 of the main
                                // menu.
                                menuCursor = 3;
                                break;
                            }
                            if (keyCode == -7) {
                                // Backing out of options lands on the options item (4) of the main
                                // menu.
                                menuCursor = 4;
                                this.screenState = 10;
                            }
                            break;
                        case 15:
                            // These pages work like the state 12 pages, but with a last page of 1.
                            // Leaving returns to the menu on item 5.
                            if (keyCode != -7 && keyCode != -2 || menuIndex == 1) {
                                if (keyCode == -6) {
                                    menuIndex = 0;
                                    for (byte idx = 0; idx < helpLines.length; idx++) {
                                        helpLines[idx] = null;
                                    }
                                    this.screenState = 10;
                                    menuCursor = 5;
                                    break;
                                }
                                if (keyCode == -1 && menuIndex != 0) {
                                    menuIndex--;
                                }
                                break;
                            }
                            if (menuIndex < 1) {
                                menuIndex++;
                                break;
                            }
                            menuIndex = 0;
                            for (byte idx = 0; idx < helpLines.length; idx++) {
                                helpLines[idx] = null;
                            }
                            this.screenState = 10;
                            menuCursor = 5;
                            break;
                        case 55:
                            if (keyCode == -6) {
                                this.screenState = 3;
                                chapter++;
                                // After stage 6 play wraps round to stage 1, and the next stage
                                // opens with its intro.
                                if (chapter > 6) {
                                    chapter = 1;
                                }
                                gameMode = 1;
                                setStartPosition();
                                initLevel();
                                if (chapter == 4 && gameMode == 1) {
                                    facing = 4;
                                }
                                frame = 1;
                                this.screenState = 100;
                            }
                            break;
                        case 56:
                            if (keyCode == -6) {
                                helpLines = null;
                                System.gc();
                                // A result of 1 from findRankSlot shows the high score form. Any
                                // other result returns to the main menu on item 1.
                                if (findRankSlot() == 1) {
                                    model.showHighScoreForm();
                                    break;
                                }
                                this.screenState = 10;
                                menuCursor = 1;
                            }
                            break;
                        case 101:
                            {
                                if (keyCode != 49 && keyCode != 51 && keyCode != 55 && keyCode != 57) {
                                    // These player states ignore every key, including pause. The
                                    // returns leave the key unlatched, so it takes effect once the
                                    // state ends.
                                    if (playerState == 26 && frameCounter < 3) {
                                        return;
                                    }
                                    if (this.screenState == 101 && (playerState == 17 || playerState == 18 || playerState == 2
                                            || playerState == 5 || playerState == 20 || playerState == 4)) {
                                        return;
                                    }
                                    if (this.screenState == 101 && playerState == 6 && keyCode == 48) {
                                        playerState = 0;
                                        frameCounter = 0;
                                    }
                                    // Weapon switching and pause still work during a cutscene. The
                                    // hidden return comes only after them.
                                    if (keyCode == 48) {
                                        switchWeapon();
                                    }
                                    if (keyCode == -7) {
                                        // frameStartTime keeps the elapsed time so that resuming from
                                        // the menu can rebuild startTime.
                                        frameStartTime = System.currentTimeMillis() - startTime;
                                        menuCursor = 0;
                                        resumeState = 1;
                                        this.screenState = 10;
                                    }
                                    if (hidden == 1) {
                                        return;
                                    }
                                    // In states 25, 27 and 28 the keys up, 2, down and 4 are
                                    // dropped. In states 22 and 23 every remaining key is dropped.
                                    if (playerState != 25 && playerState != 27 && playerState != 28
                                            || keyCode != -1 && keyCode != 50 && keyCode != -2 && keyCode != 52) {
                                        if (playerState != 22 && playerState != 23) {
                                            // Up or 2 goes to the jump and climb block, except in
                                            // state 9.
                                            if (keyCode != -1 && keyCode != 50 || playerState == 9) {
                                                // Down or 8 crouches (state 14), except in states 3,
                                                // 21, 14, 7 and 24.
                                                if (keyCode != -2 && keyCode != 56 || playerState == 3 || playerState == 21
                                                        || playerState == 14 || playerState == 7 || playerState == 24) {
                                                    // Key 5 acts only in states 0, 1, 6, 7 and 14 with
                                                    // alert at 0. Every path through this block
                                                    // ends in break or return, so key 5 never reaches
                                                    // the walking switch.
                                                    if (keyCode == 53 && (playerState == 0 || playerState == 1 || playerState == 6
                                                            || playerState == 7 || playerState == 14)
                                                            && playerState != 27 && playerState != 28 && playerState != 25
                                                            && playerState != 9 && alert == 0) {
                                                        // Open a chest in reach
                                                        if (alphaLevel != 0 && objectTable[alphaLevel][4] == 0
                                                                && boxesOverlap(playerX + cameraX2 - (facing == 0 ? 8 : -8),
                                                                playerY + cameraY2, 0, facing, objectTable[alphaLevel][1],
                                                                objectTable[alphaLevel][2] + 20, 52, 0) == 1
                                                                && objectTable[alphaLevel][4] < 10 && keyCode == 53) {
                                                            animating = 1;
                                                            saveGame();
                                                            saveRecords();
                                                            objectTable[alphaLevel][4]++;
                                                            frameCounter = 0;
                                                            return;
                                                        }
                                                        // While crouched (states 7 and 14), key 5 only opens
                                                        // chests.
                                                        if (playerState != 7 && playerState != 14) {
                                                            // Pull a lever in reach
                                                            if (colorIndex != 0 && objectTable[colorIndex][6] == 1
                                                                    && objectTable[colorIndex][5] == 0
                                                                    && boxesOverlap(playerX + cameraX2, playerY + cameraY2,
                                                                    spriteFrame, facing, objectTable[colorIndex][1],
                                                                    objectTable[colorIndex][2], 41, 0) == 1
                                                                    && objectTable[1][4] == 0 && keyCode == 53) {
                                                                playerState = 0;
                                                                frameCounter = 0;
                                                                objectTable[colorIndex][3] = 0;
                                                                objectTable[colorIndex + 1][4] = 1;
                                                                objectTable[colorIndex][4] = 1;
                                                                int unusedValue = 0;
                                                                checkpoint = 0;
                                                                return;
                                                            }
                                                            // Unlock or push a closed door
                                                            if (pushedBlock != 0 && objectTable[pushedBlock][3] != 1) {
                                                                int doorShift = 0;
                                                                if (fallState == 1 && keyCode == 53 && facing == 0) {
                                                                    doorShift = 0;
                                                                } else if (fallState == 1 && keyCode == 53 && facing == 4) {
                                                                    doorShift = 10;
                                                                }
                                                                if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, 0, facing,
                                                                        objectTable[pushedBlock][1] + doorShift,
                                                                        objectTable[pushedBlock][2],
                                                                        fallState == 1 && keyCode == 53 ? 35 : 19, 0) == 1) {
                                                                    if (fallState == 1 && keyCode == 53) {
                                                                        playerState = 0;
                                                                        frameCounter = 0;
                                                                        doorOpen = 0;
                                                                        objectTable[pushedBlock][3] = 1;
                                                                        // Column 4 records the opening direction: 1 when
                                                                        // facing right, 2 when facing left.
                                                                        objectTable[pushedBlock][4] = (short) (facing == 0 ? 1 : 2);
                                                                        return;
                                                                    }
                                                                    doorOpen = 1;
                                                                    playerState = 0;
                                                                    frameCounter = 0;
                                                                    // Without the key, the door pushes the player 6
                                                                    // pixels back, away from the direction faced.
                                                                    playerX += facing == 0 ? -6 : 6;
                                                                }
                                                            }
                                                            // On any of the four listed tiles the attack is
                                                            // refused, with two exceptions. In stage 5 it still
                                                            // goes through unless pieces is 4. In other
                                                            // stages it goes through once objectTable[0][4] is
                                                            // nonzero. When refused, the return leaves the key
                                                            // unlatched.
                                                            if (tileAt((byte) 0, (byte) 0) != 295
                                                                    && tileAt((byte) 0, (byte) 0) != 340
                                                                    && tileAt((byte) 0, (byte) 0) != 296
                                                                    && tileAt((byte) 0, (byte) 0) != 326 || (chapter == 5
                                                                    || objectTable[0][4] != 0) && (chapter != 5 || pieces != 4)) {
                                                                // Attack with the current weapon
                                                                if (weapon == 0 && playerState != 13) {
                                                                    playerState = 10;
                                                                    // Each press advances the melee combo 0, 1, 2, 0 and
                                                                    // starts the state 10 animation at frame 0, 6 or 12.
                                                                    // For example, a second press within a combo moves
                                                                    // from segment 1 to segment 2 and starts at frame
                                                                    // 12.
                                                                    blinkTimer = blinkTimer < 2 ? ++blinkTimer : (byte) 0;
                                                                    if (blinkTimer == 0) {
                                                                        frameCounter = 0;
                                                                        break;
                                                                    }
                                                                    if (blinkTimer == 1) {
                                                                        frameCounter = 6;
                                                                        break;
                                                                    }
                                                                    if (blinkTimer == 2) {
                                                                        frameCounter = 12;
                                                                    }
                                                                    break;
                                                                }
                                                                if (weapon == 1) {
                                                                    // Firing needs animStep at 0 and ammo for that
                                                                    // weapon: ammo[0] for weapon 1 and ammo[1] for
                                                                    // weapon 2. Otherwise the key is latched and nothing
                                                                    // happens.
                                                                    if (animStep == 0 && ammo[0] > 0) {
                                                                        playerState = 11;
                                                                        frameCounter = -1;
                                                                    }
                                                                    break;
                                                                }
                                                                if (weapon == 2 && animStep == 0 && ammo[1] > 0) {
                                                                    playerState = 12;
                                                                    frameCounter = -1;
                                                                }
                                                                break;
                                                            }
                                                            return;
                                                        }
                                                        return;
                                                    }
                                                    switch (playerState) {
                                                        case 0:
                                                        case 14:
                                                            // Only states 0 and 14 react to left and right. A
                                                            // press against the current facing just turns and
                                                            // nudges the player 4 pixels. Walking needs a second
                                                            // press in the facing direction.
                                                            if (keyCode != -3 && keyCode != 52) {
                                                                if (keyCode != -4 && keyCode != 54) {
                                                                    break;
                                                                }
                                                                if (facing == 4) {
                                                                    facing = 0;
                                                                    fallDistance = 2;
                                                                    playerX += 4;
                                                                    break;
                                                                }
                                                                if (playerState == 0) {
                                                                    // The foot-level tile ahead is checked first and
                                                                    // leads to state 1. Otherwise, if the tile ahead is
                                                                    // open, the player steps 12 pixels and scrolls
                                                                    // (state 2).
                                                                    if (tileAt((byte) 8, (byte) 18) >= 480) {
                                                                        playerState = 1;
                                                                        frameCounter = 0;
                                                                    } else if (tileAt((byte) 8, (byte) 8) < 468) {
                                                                        playerX += 12;
                                                                        fallDistance = 3;
                                                                        fallSpeed = 0;
                                                                        playerState = 2;
                                                                        counter = 0;
                                                                        frameCounter = 0;
                                                                    }
                                                                } else {
                                                                    playerState = 7;
                                                                }
                                                                frameCounter = 0;
                                                                // playerFrames is indexed by the new state, so
                                                                // playerState must be set before this lookup.
                                                                spriteFrame = (short) playerFrames[playerState][frameCounter];
                                                                break;
                                                            }
                                                            if (facing == 0) {
                                                                facing = 4;
                                                                fallDistance = 1;
                                                                playerX -= 4;
                                                                break;
                                                            }
                                                            if (playerState == 0) {
                                                                if (tileAt((byte) -8, (byte) 18) >= 480) {
                                                                    playerState = 1;
                                                                    frameCounter = 0;
                                                                } else if (tileAt((byte) -8, (byte) 8) < 468) {
                                                                    playerX -= 12;
                                                                    fallDistance = 3;
                                                                    fallSpeed = 0;
                                                                    playerState = 2;
                                                                    counter = 0;
                                                                    frameCounter = 0;
                                                                }
                                                            } else {
                                                                playerState = 7;
                                                            }
                                                            frameCounter = 0;
                                                            spriteFrame = (short) playerFrames[playerState][frameCounter];
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                playerState = 14;
                                                frameCounter = 0;
                                                keyHeld = 0;
                                                break;
                                            }
                                            // Jump, climb or grab depending on the surrounding tiles
                                            actionCooldown = 0;
                                            // fadeLevel or an active ledge climb (state 21) blocks
                                            // the whole block, but actionCooldown is still cleared
                                            // first.
                                            if (fadeLevel == 0 && playerState != 21) {
                                                if (playerState != 7 && playerState != 14) {
                                                    if (playerState != 3 && playerState != 24) {
                                                        // Jumping from state 6 records the facing at
                                                        // take-off in jumpCount.
                                                        if (playerState == 6) {
                                                            counter = 0;
                                                            playerState = 5;
                                                            jumpCount = facing;
                                                        } else if (tileAt((byte) (facing == 0 ? 8 : -8), (byte) 8) >= 468
                                                                && (tileAt((byte) (facing == 0 ? 8 : -8), (byte) -8) >= 480
                                                                && tileAt((byte) (facing == 0 ? 8 : -8), (byte) -8) < 504
                                                                || tileAt((byte) (facing == 0 ? 8 : -8), (byte) -16) >= 480
                                                                && tileAt((byte) (facing == 0 ? 8 : -8), (byte) -16) < 504)
                                                                && tileAt((byte) 0, (byte) -8) < 468 && playerState != 21
                                                                && playerState != 22 && playerState != 23 && playerState != 17
                                                                && playerState != 18) {
                                                            // The camera only starts scrolling when it is far
                                                            // enough from the edge. With screenWidth 176, facing
                                                            // left needs cameraX2 below 117 and facing right
                                                            // needs it above 58.
                                                            if (facing == 4 && cameraX2 < screenWidth * 2 / 3) {
                                                                fallDistance = 1;
                                                            } else if (facing == 0 && cameraX2 > screenWidth / 3) {
                                                                fallDistance = 2;
                                                            }
                                                            playerState = 21;
                                                            // This aligns the hang position to the 8-pixel grid
                                                            // from the screen offset. With playerX 50 and
                                                            // cameraX2 0, facing right gives 50 + 2 + 4 = 56 and
                                                            // facing left gives 50 - 2 = 48.
                                                            playerX += facing == 0 ? (playerX - cameraX2) % 8 + 4 : -((playerX - cameraX2) % 8);
                                                            keyHeld = 0;
                                                        } else if (tileAt((byte) (facing == 0 ? 8 : -8), (byte) 8) < 480
                                                                && tileAt((byte) (facing == 0 ? 8 : -8), (byte) 0) >= 480
                                                                && tileAt((byte) (facing == 0 ? 8 : -8), (byte) 0) < 504
                                                                && tileAt((byte) (facing == 0 ? 8 : -8), (byte) -8) < 468
                                                                && tileAt((byte) 0, (byte) -8) < 468 && playerState != 21
                                                                && playerState != 22 && playerState != 23 && playerState != 18
                                                                && playerState != 17) {
                                                            // A step up (state 23) moves the player 8 pixels
                                                            // toward the ledge.
                                                            playerState = 23;
                                                            playerX += facing == 0 ? 8 : -8;
                                                            keyHeld = 0;
                                                        } else if (tileAt((byte) (facing == 0 ? 8 : -8), (byte) 8) < 468
                                                                && playerState != 24 && playerState != 18 && playerState != 17
                                                                || isPaused) {
                                                            if (tileAt((byte) 0, (byte) 0) != 505
                                                                    && tileAt((byte) 0, (byte) -8) != 505
                                                                    && tileAt((byte) 0, (byte) 0) != 509
                                                                    && tileAt((byte) 0, (byte) -8) != 509) {
                                                                // A blocked tile three rows up cancels the jump to
                                                                // state 0. isPaused skips the 6-pixel lift because
                                                                // the player is already raised.
                                                                if (tileAt((byte) 0, (byte) -24) >= 468
                                                                        && tileAt((byte) 0, (byte) -24) != 504) {
                                                                    playerState = 0;
                                                                    frameCounter = 0;
                                                                } else {
                                                                    if (!isPaused) {
                                                                        playerY -= 6;
                                                                    }
                                                                    frameCounter = 0;
                                                                    playerState = 4;
                                                                    keyHeld = 0;
                                                                    int unusedValue = 0;
                                                                }
                                                            } else {
                                                                // Snap onto the ladder tile
                                                                int ladderSide = 1;
                                                                // On tiles 505 or 509 under the body the player
                                                                // snaps to the ladder in state 24. A hit at the body
                                                                // tile shifts the player 8 pixels right.
                                                                if (tileAt((byte) 0, (byte) 0) == 505
                                                                        || tileAt((byte) 0, (byte) 0) == 509) {
                                                                    ladderSide = 0;
                                                                }
                                                                playerState = 24;
                                                                tileIndex = 0;
                                                                try {
                                                                    // The map is 128 tiles wide with 8-pixel tiles. For
                                                                    // a world point of x 100 and y 50 this gives row 6,
                                                                    // column 12, so the index is 6 * 128 + 12 = 780.
                                                                    tileIndex = (short) ((cameraY2 + playerY) / 8 * 128 + (cameraX2 + playerX) / 8);
                                                                } catch (Exception ex) {}
                                                                playerX = (short) (tileIndex % 128 * 8 - cameraX2);
                                                                playerY = (short) (tileIndex / 128 * 8 - cameraY2);
                                                                // This snaps the world y down to a multiple of 16
                                                                // and lifts it 4 pixels. Row 6 gives 48, then 48 /
                                                                // 16 * 16 - 4 = 44 in world space, and 8 more when
                                                                // facing left.
                                                                playerY = (short) ((playerY + cameraY2) / 16 * 16 - cameraY2 - 4);
                                                                playerY += (short) (facing == 0 ? 0 : 8);
                                                                if (ladderSide == 0) {
                                                                    playerX += 8;
                                                                } else {
                                                                    playerX += 0;
                                                                }
                                                                keyHeld = 0;
                                                                frameCounter = 0;
                                                            }
                                                        }
                                                    }
                                                } else if (tileAt((byte) 0, (byte) -8) < 468 && tileAt((byte) 0, (byte) -16) < 468
                                                        || tileAt((byte) 0, (byte) -8) == 505
                                                        || tileAt((byte) 0, (byte) -16) == 505
                                                        || tileAt((byte) 0, (byte) -16) == 504
                                                        || tileAt((byte) 0, (byte) -8) == 509
                                                        || tileAt((byte) 0, (byte) -16) == 509) {
                                                    playerState = 0;
                                                }
                                            }
                                            // States 3 and 24 keep their frameCounter. Every other
                                            // result starts at -1, the same value the ranged
                                            // attacks use.
                                            if (playerState != 3 && playerState != 24) {
                                                frameCounter = -1;
                                            }
                                            break;
                                        }
                                        return;
                                    }
                                    return;
                                }
                                int unusedValue = 0;
                                keyHeld = 0;
                                return;
                            }
                        default:
                            break;
                    }
                } catch (Exception ex) {}
                // Only paths that leave the switch by break reach this line. A key is handled once
                // and then ignored until keyHeld is cleared back to 0. Paths that end in return
                // never latch the key, such as chest, lever and door use and the blocked player
                // states. An exception caught just above still latches it.
                keyHeld = 1;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public void keyReleased(int key) {
        // While fadeLevel is 1, every release clears keyHeld without going through the state
        // checks below.
        if (fadeLevel == 1) {
            keyHeld = 0;
            return;
        }

        if (screenState == 101 && key == 48 && playerState == 6) {
            keyHeld = 0;
            return;
        }
        if (screenState == 101 && key == 48 && playerState == 7) {
            keyHeld = 0;
            return;
        }
        if (screenState == 101 && (key == -2 || key == 56 || key == 48) && playerState == 7) {
            keyHeld = 0;
            return;
        }

        if (screenState == 100) return;
        // On screen 101 these player states keep keyHeld set after a release, and screen 100
        // ignores releases entirely.
        if (screenState == 101) {
            if (playerState == 17 || playerState == 18) return;
            if (playerState == 2) return;
            if (playerState == 5) return;
            if (playerState == 20) return;
            if (playerState == 4) return;
        }

        // Releasing a key ends state 10 by returning to state 0.
        if (playerState == 10) {
            playerState = 0;
        }
        if (playerState == 9) {
            int pending = 0;
        }
        keyHeld = 0;
    }

    public void loadData() {
        try {
            if (tilePatterns == null) {
                tilePatterns = new byte[512][];
                // Each record is a short row index followed by 64 bytes, and the index must be
                // below 512.
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/j"));
                try {
                    // đọc đến hết file, kết thúc bằng ngoại lệ EOF
                    while (true) {
                        int idx = dis.readShort();
                        byte[] row = new byte[64];
                        dis.readFully(row);
                        tilePatterns[idx] = row;
                    }
                } catch (Exception e) {
                    // palettes is only read here, after the level rows have run out, so both
                    // tables load in the same pass.
                    dis.close();
                    if (palettes == null) {
                        palettes = new short[2][256];
                        // "/y" fills row 1 and "/x" fills row 0, 256 shorts each. A shorter file
                        // throws to the outer catch, which skips loadMap and resetLevel.
                        dis = new DataInputStream(getClass().getResourceAsStream("/y"));
                        for (int i = 0; i < 256; i++) {
                            palettes[1][i] = dis.readShort();
                        }
                        dis.close();
                        dis = new DataInputStream(getClass().getResourceAsStream("/x"));
                        for (int i = 0; i < 256; i++) {
                            palettes[0][i] = dis.readShort();
                        }
                        dis.close();
                    }
                }
            }
            System.gc();
            if (solidTileColours == null) {
                solidTileColours = new byte[0];
            }
            System.gc();
            loadMap();
            System.gc();
            resetLevel();
        } catch (Exception e) {
        }
    }

    public void loadMap() throws Exception {
        // The old map is dropped before the new one is allocated, so the two arrays do not have to
        // exist at the same time.
        tileMap = null;
        System.gc();
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/m" + chapter));
        // Header bytes are powers of two. Bytes 6 and 5 give 64 by 32 tiles, which is 512 by 256
        // pixels at 8 pixels per tile, followed by 64*32 = 2048 shorts.
        mapWidth = (short) (1 << dis.readUnsignedByte());
        mapHeight = (short) (1 << dis.readUnsignedByte());
        mapPixelWidth = mapWidth << 3;
        mapPixelHeight = mapHeight << 3;
        if (tileMap == null) {
            tileMap = new short[mapWidth * mapHeight];
        }
        for (int i = 0; i < tileMap.length; i++) {
            tileMap[i] = dis.readShort();
        }
        dis.close();
        dis = null;
    }

    /**
     * Tests whether the player-relative point lies strictly inside box boxId placed at (x, y).
     * Each box row is read as {w, h, offX, offY}. Directions 1, 3, 6 and 7 swap width and height,
     * and each direction mirrors the offset its own way. Example: box {10, 6, 2, 3} at x=50, y=40
     * gives left 48, top 37 for direction 0, and left 42 (50 - (10 - 2)), top 37 for direction 2.
     */
    public byte pointInBox(int x, int y, int boxId, int direction,
                           int pointX, int pointY) {
        byte width = 0;
        byte height = 0;
        byte[] box = sprites[boxId];
        switch (direction) {
            case 0: width = box[0]; height = box[1]; x -= box[2]; y -= box[3]; break;
            case 1: width = box[1]; height = box[0]; x -= box[1] - box[3]; y -= box[2]; break;
            case 2: width = box[0]; height = box[1]; x -= box[0] - box[2]; y -= box[1] - box[3]; break;
            case 3: width = box[1]; height = box[0]; x -= box[3]; y -= box[0] - box[2]; break;
            case 4: width = box[0]; height = box[1]; x -= box[0] - box[2]; y -= box[3]; break;
            case 5: width = box[0]; height = box[1]; x -= box[2]; y -= box[1] - box[3]; break;
            case 6: width = box[1]; height = box[0]; x -= box[3]; y -= box[2]; break;
            case 7: width = box[1]; height = box[0]; x -= box[1] - box[3]; y -= box[0] - box[2]; break;
        }
        // The probe point is shifted by playerX + cameraX2 and playerY + cameraY2, so pointX and
        // pointY are offsets from the player's drawn position.
        int px = pointX + (playerX + cameraX2);
        int py = pointY + (playerY + cameraY2);
        // Bounds are exclusive, so a point on any edge returns 0. A direction outside 0..7 leaves
        // width and height at 0, so the result is then always 0.
        return (byte) ((px <= x || px >= x + width || py <= y || py >= y + height) ? 0 : 1);
    }

    /**
     * Uses the same box and direction rule as pointInBox for two boxes, and returns 1 only when
     * they share area.
     */
    public byte boxesOverlap(int x1, int y1, int boxId1, int dir1,
                             int x2, int y2, int boxId2, int dir2) {
        byte width1 = 0;
        byte height1 = 0;
        byte[] box1 = sprites[boxId1];
        switch (dir1) {
            case 0: width1 = box1[0]; height1 = box1[1]; x1 -= box1[2]; y1 -= box1[3]; break;
            case 1: width1 = box1[1]; height1 = box1[0]; x1 -= box1[1] - box1[3]; y1 -= box1[2]; break;
            case 2: width1 = box1[0]; height1 = box1[1]; x1 -= box1[0] - box1[2]; y1 -= box1[1] - box1[3]; break;
            case 3: width1 = box1[1]; height1 = box1[0]; x1 -= box1[3]; y1 -= box1[0] - box1[2]; break;
            case 4: width1 = box1[0]; height1 = box1[1]; x1 -= box1[0] - box1[2]; y1 -= box1[3]; break;
            case 5: width1 = box1[0]; height1 = box1[1]; x1 -= box1[2]; y1 -= box1[1] - box1[3]; break;
            case 6: width1 = box1[1]; height1 = box1[0]; x1 -= box1[3]; y1 -= box1[2]; break;
            case 7: width1 = box1[1]; height1 = box1[0]; x1 -= box1[1] - box1[3]; y1 -= box1[0] - box1[2]; break;
        }
        byte width2 = 0;
        byte height2 = 0;
        byte[] box2 = sprites[boxId2];
        switch (dir2) {
            case 0: width2 = box2[0]; height2 = box2[1]; x2 -= box2[2]; y2 -= box2[3]; break;
            case 1: width2 = box2[1]; height2 = box2[0]; x2 -= box2[1] - box2[3]; y2 -= box2[2]; break;
            case 2: width2 = box2[0]; height2 = box2[1]; x2 -= box2[0] - box2[2]; y2 -= box2[1] - box2[3]; break;
            case 3: width2 = box2[1]; height2 = box2[0]; x2 -= box2[3]; y2 -= box2[0] - box2[2]; break;
            case 4: width2 = box2[0]; height2 = box2[1]; x2 -= box2[0] - box2[2]; y2 -= box2[3]; break;
            case 5: width2 = box2[0]; height2 = box2[1]; x2 -= box2[2]; y2 -= box2[1] - box2[3]; break;
            case 6: width2 = box2[1]; height2 = box2[0]; x2 -= box2[3]; y2 -= box2[2]; break;
            case 7: width2 = box2[1]; height2 = box2[0]; x2 -= box2[1] - box2[3]; y2 -= box2[0] - box2[2]; break;
        }
        // Touching edges do not count: a box at x 0 with width 8 and a box at x 8 give 0.
        return (byte) (x1 + width1 <= x2 || x2 + width2 <= x1 || y1 + height1 <= y2 || y2 + height2 <= y1 ? 0 : 1);
    }

    public void paintSplash(Graphics g) {
        // frame runs from 0 to 19 for the loading bar and from 20 to 39 for the second image. It
        // then stays at 40 or more, where no branch increments it.
        if (frame < 40) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, height);
        }

        if (frame < 20) {
            // tải ảnh khi chưa có
            try {
                if (bgImage == null) bgImage = Image.createImage("/il");
                if (spriteSheet == null) spriteSheet = Image.createImage("/i");
            } catch (Exception e) { }

            // Vẽ background
            g.drawImage(bgImage,
                screenWidth / 2 - bgImage.getWidth() / 2,
                height / 2 - bgImage.getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);
            frame++;

            // ===== Progress bar =====
            g.setColor(255, 255, 255); // nền ô
            // There are twenty cells 4 pixels apart starting at x=24. Because frame was already
            // incremented, frame cells are drawn red, so all 20 are red when frame reaches 20.
            for (byte i = 0; i < 20; i++) {
                g.fillRect(24 + i * 4, height - 30, 3, 4);
            }

            g.setColor(255, 30, 30); // đỏ
            for (byte i = 0; i < frame; i++) {
                g.fillRect(24 + i * 4, height - 30, 3, 4);
            }

            // Clearing bgImage at the end of each phase makes the next phase load its own image,
            // "/f" and then "/t", into the same field.
            if (frame == 20) bgImage = null;

        } else if (frame >= 20 && frame < 40) {
            // tải ảnh khi chưa có
            try {
                if (bgImage == null) bgImage = Image.createImage("/f");
            } catch (Exception e) { }

            frame++;
            g.drawImage(bgImage,
                getWidth() / 2,
                39,
                Graphics.TOP | Graphics.HCENTER);
            if (frame == 40) bgImage = null;

        } else {
            // ===== màn Ok cuối =====
            g.setColor(0x440000); // nền đỏ sẫm
            g.fillRect(0, 0, screenWidth, height);

            if (bgImage == null) {
                try {
                    bgImage = Image.createImage("/t");
                } catch (Exception e) {}
            }

            if (bgImage != null) {
                // vẽ dải trên cùng của ảnh
                g.setClip(0, 0, 128, 12);
                g.drawImage(bgImage,
                    screenWidth / 2 - bgImage.getWidth() / 2,
                    2,
                    Graphics.TOP | Graphics.LEFT);

                // vẽ phần giữa
                g.setClip(0, 0, screenWidth, height);
                g.setClip(0, height / 2 - bgImage.getHeight() / 2 + 10, screenWidth, height);
                g.drawImage(bgImage,
                    screenWidth / 2 - bgImage.getWidth() / 2,
                    height / 2 - bgImage.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
            }

            setFontColor(g, (byte)1);
            g.drawString("Ok", 5, height - 10, Graphics.TOP | Graphics.LEFT);
            // This is called on every paint of this screen, and playSound only starts a tone when
            // none is already playing.
            playSound((byte)1);
        }
    }

    public static Sound loadSound(GM model, String name, byte[] buffer) throws Exception {
        DataInputStream dis = new DataInputStream(model.getClass().getResourceAsStream(name));
        // The tone data is whatever a single read returns, at most the 50 bytes of saveBuffer.
        byte[] data = new byte[dis.read(buffer)];
        System.arraycopy(buffer, 0, data, 0, data.length);
        Sound snd = new Sound(data, Sound.FORMAT_TONE);
        dis.close();
        return snd;
    }

    public void playSound(byte id) {
        try {
            // Only the first id loaded is cached. Later ids reuse that tone and only change the
            // loop count.
            if (sound == null) {
                sound = loadSound(this.model, "/" + id, saveBuffer);
            }
            if (sound.getState() != Sound.SOUND_PLAYING && soundOn == 1) {
                // In the Nokia Sound API a loop count of 0 repeats without end, so id 1 loops
                // until it is stopped.
                if (id == 1) sound.play(0);
                else sound.play(1);
            }
        } catch (Exception e) {}
    }

    public void paintPlay(Graphics g) {
        // Scripted demo: each chapter sets lastKey, keyHeld and playerState by frame number, as if
        // keys were pressed.
        scrollTo(playerX, playerY);
        flushDirty();
        updateSprites();
        frame++;

        // ===== CHAPTER 1 =====
        if (chapter == 1) {
            // Chapter 1 never jumps to 100, so its demo ends when frame counts up to 100 on its
            // own.
            if (frame < 21) {
                keyHeld = 1;
                playerState = 6;
                lastKey = -4; // RIGHT
            } else if (frame == 21) {
                lastKey = -1; // UP
                frameCounter = 0;
                jumpCount = facing;
                counter = 0;
                playerState = 5;
            } else if (frame == 29) {
                playerState = 3;
            } else if (frame > 29 && frame < 51) {
                playerState = 3;
                lastKey = -1; // UP
                keyHeld = 1;
            } else if (frame == 51 || frame == 66) {
                lastKey = -4; // RIGHT
            } else if (frame == 76) {
                lastKey = '5'; // 5
            }
        }

        // ===== CHAPTER 2 =====
        else if (chapter == 2) {
            if (frame < 13) {
                keyHeld = 1;
                playerState = 6;
                lastKey = -4; // RIGHT
            } else if (frame == 13) {
                lastKey = -1; // UP
            } else if (frame == 21 || frame == 40 || frame == 73) {
                lastKey = -4; // RIGHT
            } else if (frame == 31 || frame == 50) {
                lastKey = '5'; // 5
            } else if (frame >= 65 && frame < 73) {
                lastKey = -2; // DOWN
                keyHeld = 1;
            } else if (frame == 84) {
                playerState = 0;
            }
            if (frame == 88) {
                frame = 100;
            }
        }

        // ===== CHAPTER 3 =====
        else if (chapter == 3) {
            if (frame > 6 && frame < 11) {
                keyHeld = 1;
                playerState = 6;
                lastKey = -4; // RIGHT
            } else if (frame == 11) {
                lastKey = -1; // UP
            } else if (frame >= 20 && frame <= 22) {
                lastKey = -1; // UP
                keyHeld = 1;
            } else if (frame == 26 || frame == 48) {
                lastKey = -4; // RIGHT
                keyHeld = 1;
            } else if (frame == 63) {
                lastKey = -1; // UP
                frame = 100;
            }
        }

        // ===== CHAPTER 4 =====
        else if (chapter == 4) {
            if (frame == 6) {
                playerState = 4;
                playerY -= 6;
                keyHeld = 0;
                lastKey = 0;
            } else if (frame == 11) {
                lastKey = -1; // UP
                keyHeld = 1;
            } else if (frame > 16 && frame < 50) {
                keyHeld = 1;
                playerState = 6;
                lastKey = -3; // LEFT
            }
            if (frame >= 70 && frame < 80) {
                facing = 0;
                keyHeld = 1;
                playerState = 6;
                lastKey = -4; // RIGHT
            } else if (frame == 80) {
                frame = 100;
            }
        }

        // ===== CHAPTER 5 =====
        else if (chapter == 5) {
            if (frame < 8) {
                keyHeld = 1;
                playerState = 6;
                lastKey = -4; // RIGHT
            } else if (frame == 8) {
                lastKey = -1; // UP
            } else if ((frame >= 21 && frame < 31) ||
                       (frame >= 41 && frame < 46)) {
                lastKey = -2; // DOWN
                keyHeld = 1;
            } else if (frame == 31) {
                lastKey = -4; // RIGHT
            } else if (frame == 46) {
                frame = 100;
            }
        }

        // frame is a byte, so every script must reach 100 before frame would pass 127. State 3 is
        // painted synchronously through serviceRepaints before the text loads, and then the screen
        // switches to 11.
        if (frame >= 100) {
            screenState = 3;
            repaint();
            serviceRepaints();
            helpLines = null;
            System.gc();
            loadText(2);
            screenState = 11;
        }

        drawTransformedTile(playerX + cameraX2, playerY + cameraY2, spriteFrame, 1, facing);
        paintBuffer(directGraphics, 0, 0);

        // ===== vẽ overlay PAUSE + SKIP =====
        g.setColor(0);
        g.fillRect(0, getHeight() - 24, getWidth(), 24);
        setFontColor(g, (byte)1);
        g.drawString("PAUSE", screenWidth - 35, height - 15, Graphics.TOP | Graphics.LEFT);
        g.drawString("SKIP", 4, height - 15, Graphics.TOP | Graphics.LEFT);
    }

    public void loadLevelLayout() {
        int offset = 0;
        // These are byte offsets of each chapter's block in "/l". Chapter 1 and any chapter not
        // listed read from 0.
        if (chapter == 2) offset = 510;
        else if (chapter == 3) offset = 1050;
        else if (chapter == 4) offset = 1625;
        else if (chapter == 5) offset = 2193;
        else if (chapter == 6) offset = 2762;

        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/l"));
        try {
            dis.skipBytes(offset);
            // A group count, then for each group a row count followed by that many shorts. The
            // counts are signed bytes, so at most 127 of each.
            byte groups = dis.readByte();
            objectTable = new short[groups][];
            for (byte i = 0; i < groups; i++) {
                byte rows = dis.readByte();
                objectTable[i] = new short[rows];
                for (byte j = 0; j < rows; j++) {
                    objectTable[i][j] = dis.readShort();
                }
            }
            dis.close();
            dis = null;
        } catch (Exception e) {}
    }

    public void loadStrings() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/g"));
        int offset = 0;
        // The same offset scheme applies to "/g". Chapter 4 and chapters not listed read the block
        // at offset 0.
        if (chapter == 2) offset = 549;
        else if (chapter == 3) offset = 594;
        else if (chapter == 5) offset = 740;
        try {
            dis.skipBytes(offset);
            // A count byte, followed by that many UTF strings.
            byte count = dis.readByte();
            dialogLines = new String[count];
            for (byte i = 0; i < count; i++) {
                dialogLines[i] = dis.readUTF();
            }
            dis.close();
            dis = null;
        } catch (Exception e) {}
    }

    public void resetLevel() {
        try {
            // In gameMode 1 only chapters 1, 3 and 5 replace objectTable, so the other chapters keep
            // them when keepLevelData is set. Other modes reload them from "/l".
            if (keepLevelData == 0) objectTable = null;
            dialogLines = null;
            flags = null;
            System.gc();
            if (spriteSheet == null) {
                spriteSheet = Image.createImage("/i");
            }
            // The flag count depends on the chapter. Chapters 4, 6 and any others leave flags
            // null.
            if (chapter == 1) flags = new byte[10];
            else if (chapter == 2) flags = new byte[2];
            else if (chapter == 3) flags = new byte[5];
            else if (chapter == 5) flags = new byte[1];
            if (gameMode == 1) {
                if (chapter == 1) {
                    objectTable = new short[][]{{5, 384, 16, 10, 0, 0}};
                } else if (chapter == 3) {
                    objectTable = new short[][]{
                        {5, 200, 8, 8, 0, 0},
                        {23, 280, 80, 30, 0, 0, 0}
                    };
                } else if (chapter == 5) {
                    objectTable = new short[][]{{5, 816, 8, 13, 0, 0}};
                }
            } else {
                loadLevelLayout();
                loadStrings();
            }
            System.gc();
            // slotFlags is static, so it is cleared here on every level reset.
            for (byte i = 0; i < slotFlags.length; i++) {
                slotFlags[i] = 0;
            }
        } catch (Exception e) {}
    }

    /**
     * Draws one tile code at one position four times, with orientation values 0, 4, 5 and 7.
     */
    public void paintLayers(short x, short y, byte code) {
        drawTransformedTile(x, y, code, 1, 0);
        drawTransformedTile(x, y, code, 1, 4);
        drawTransformedTile(x, y, code, 1, 5);
        drawTransformedTile(x, y, code, 1, 7);
    }

    // Per-frame update of the sprite table: movement, animation, hit checks and their
    // effects on the player and the level.
    public void updateSprites() {
        // Without a sprite table there is nothing to update.
        if (objectTable == null) return;
        // alert is set again below only while the player touches a case 21 block.
        alert = 0;
        int attackPixelY = 0;
        for (byte i = 0; i < objectTable.length; i++) {
            // A sprite is handled only near the view, with w = screenWidth. Most sprites run while
            // x is in (playerX - w/2, playerX + 1.5w]; for w 128 and playerX 200 that is 137 to
            // 392. Types 5 and 55 run only while playerX is in [x - w + w/8 - 8, x). Types 1, 2,
            // 3, 10, 20 and 28 get 40 extra pixels on the left.
            if (objectTable[i][0] != 5 && objectTable[i][0] != 55 && (
                    objectTable[i][0] != 1 ||
                            objectTable[i][0] != 2 ||
                            objectTable[i][0] != 3 ||
                            objectTable[i][0] != 20 ||
                            objectTable[i][0] != 10 || objectTable[i][0] != 28) &&
                    objectTable[i][1] <= (playerX + screenWidth + (screenWidth / 2)) &&
                    objectTable[i][1] > (playerX - ((screenWidth / 2)))

                    ||
                    ((objectTable[i][0] == 5 || objectTable[i][0] == 55) &&
                            playerX >= objectTable[i][1] - screenWidth + ((screenWidth / 8)) - 8 &&
                            playerX < objectTable[i][1])
                    || (objectTable[i][0] == 20 &&
                    objectTable[i][1] <= (playerX + screenWidth + (screenWidth / 2)) &&
                    objectTable[i][1] + 15 > (playerX - (screenWidth / 2)) - 30 - 10)
                    || ((objectTable[i][0] == 1 || objectTable[i][0] == 2 || objectTable[i][0] == 3 || objectTable[i][0] == 20 || objectTable[i][0] == 10 || objectTable[i][0] == 28) &&
                    objectTable[i][1] <= (playerX + screenWidth + (screenWidth / 2))
                    && objectTable[i][1] > (playerX - ((screenWidth / 2)) - 30 - 10))) {
                // objectTable[i][3] packs two decimal digits, so 37 gives actionType 7 and paletteIdx
                // 3. Java's / and % keep the sign, so -13 gives -3 and -1.
                byte actionType = (byte) (objectTable[i][3] % 10);
                byte paletteIdx = (byte) (objectTable[i][3] / 10);
                // An exception thrown while handling one sprite is caught below, so only the rest
                // of that sprite's update is lost and the loop goes on with the next. This covers
                // an index past the end of sprites or tileMap.
                try {
                    // Each case sets danceFrame and attackTimer for its own sprite. Both are
                    // statics shared by all sprites, so a case that leaves them alone lets the
                    // previous sprite's values reach the checks after the switch.
                    switch (objectTable[i][0]) {
                        case 1:
                        case 2:
                        case 3: {
                            danceFrame = 0;

                            attackTimer = 0;

                            // actionType 6 skips both move and draw. Type 2 paints layers at x +
                            // [6], type 1 moves without drawing, and any other type draws tile [4]
                            // with paletteIdx as the transform.
                            if (actionType != 6) {
                                updateSprite(i);
                                if (actionType == 2) {
                                    paintLayers((short) (objectTable[i][1] + objectTable[i][6]), objectTable[i][2], (byte) objectTable[i][4]);
                                } else if (actionType != 1) {
                                    drawTransformedTile((int) (objectTable[i][1] + objectTable[i][6]),
                                            (int) objectTable[i][2],
                                            objectTable[i][4], 1, paletteIdx);
                                }
                            }
                            // Type 1 skips the shared attack. Every type 2 or 3 in range advances
                            // it by 4 px, so two of them on screen move it 8 px per frame.
                            if (objectTable[i][0] != 1) {
                                if (animPhase == 1 || animPhase == 2) {
                                    drawTransformedTile(attackX, attackY, attackWidth, 1, direction);
                                    // The attack moves 4 px per frame, right when direction is 0
                                    // and left otherwise.
                                    attackX += (direction == 0 ? +4 : -4);
                                    // & 0x7FFF drops the top bit of the tile entry before
                                    // comparing. A tile above 468, other than 504, 505 and 509,
                                    // stops the attack and parks it.
                                    short worldTile = (short) (tileMap[attackY / 8 * mapWidth + attackX / 8] & 0x7FFF);
                                    if (worldTile > 468 && worldTile != 505 && worldTile != 509 && worldTile != 504) {
                                        animPhase = 0;
                                        attackX = 0;
                                        attackY = 0;
                                    }
                                } else if (animPhase == 3) {
                                    // Phase 3 keeps the attack parked at 0,0.
                                    attackX = 0;
                                    attackY = 0;
                                }
                                // A type 2 hits only with a 52-wide attack, a type 3 only with a
                                // 16-wide attack that is moving. The hit uses up the attack and
                                // costs 15 energy.
                                if (boxesOverlap(attackX, attackY, attackWidth, 0, playerX + cameraX2, playerY + cameraY2, spriteFrame, facing) == 1 &&
                                        animPhase != 3 && playerState != 17 && playerState != 18 &&
                                        ((attackWidth == 52 && objectTable[i][0] == 2 ||
                                                (attackWidth == 16 && objectTable[i][0] == 3 && animPhase != 0)))) {
                                    animPhase = 0;
                                    attackX = 0;
                                    attackY = 0;
                                    frameCounter = -1;
                                    energy -= 15;
                                    playerState = 17;
                                    frameCounter = -1;
                                    bonusCount = direction;
                                }
                            }
                            break;
                        }
                        case 4:
                            // objectTable[i][3] is a frame count that runs 0 to [4] + [5], then wraps.
                            // Below [4] the sprite is drawn harmless; from [4] on it is active.
                            // With [4] 20 and [5] 10, one cycle is 31 frames, 20 of them harmless.
                            if (objectTable[i][3] < objectTable[i][4]) {
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2],
                                        30, 1, 0);
                                drawTransformedTile((int) objectTable[i][1] + 10,
                                        (int) objectTable[i][2],
                                        30, 1, 4);
                                danceFrame = 0;
                                attackTimer = 0;
                            } else {
                                danceFrame = 61;
                                attackTimer = 1;
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2],
                                        31, 1, 0);
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2],
                                        61, 1, 0);
                            }
                            objectTable[i][3]++;
                            if (objectTable[i][3] > (objectTable[i][4] + objectTable[i][5])) {
                                objectTable[i][3] = 0;
                            }
                            // Damage needs the count after the increment to be above [4]. A frame
                            // drawn harmless ends at exactly [4] and does no harm. The last active
                            // frame wraps to 0 and does no harm either.
                            if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1], objectTable[i][2], 61, 0) == 1 && objectTable[i][3] > objectTable[i][4] && playerState != 18 && playerState != 17 && playerState != 2) {
                                energy -= 20;
                                // 4 - facing turns facing 0 into 4 and 4 into 0, so the knockback
                                // goes opposite to the way the player faces.
                                bonusCount = (byte) (4 - facing);
                                // Only a drop below 0 sets state 18. At exactly 0 the player still
                                // gets the ordinary hit state below.
                                if (energy < 0) {
                                    playerState = 18;
                                }
                                if (playerState != 18) {
                                    // In state 20 the hit sends the player into a fall (state 2,
                                    // fallSpeed 3) instead of knockback state 17.
                                    if (playerState == 20) {
                                        frameCounter = 0;
                                        playerState = 2;
                                        fallSpeed = 3;
                                        counter = 0;
                                    } else {
                                        frameCounter = -1;
                                        playerState = 17;
                                    }
                                }
                            }
                            break;
                        case 5:
                            danceFrame = 0;
                            attackTimer = 0;


                            try {
                                // Marks the tile at the sprite and moves it one tile down.
                                if (objectTable[i][5] == 0) {
                                    // Tile index with rows of 128 tiles: x 40, y 24 gives 3 * 128
                                    // + 5 = 389.
                                    short tile = (short) ((objectTable[i][2] / 8) * 128 + objectTable[i][1] / 8);
                                    tileMap[tile] = 504;
                                    // The redraw is 24 by 8, starting one tile left of the marked
                                    // tile.
                                    drawClipped((int) objectTable[i][1] - 8, (int) objectTable[i][2], 8 * 3, 8);
                                    objectTable[i][2] += 8;
                                    objectTable[i][4]++;
                                    // After [3] steps, [5] 1 stops further moves.
                                    if (objectTable[i][4] >= objectTable[i][3]) {
                                        objectTable[i][5] = 1;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 6:
                            danceFrame = 0;
                            attackTimer = 0;

                            // objectTable[i][3] flips between 0 and 4 every frame. It is passed both
                            // as the draw transform and as the hit-box transform, so the two
                            // alternate together.
                            objectTable[i][3] = (short) ((objectTable[i][3] < 1) ? 4 : 0);
                            drawTransformedTile((int) objectTable[i][1],
                                    (int) objectTable[i][2],
                                    41, 1, objectTable[i][3]);
                            if (playerState != 18) {
                                animating = 0;
                            }
                            if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1], objectTable[i][2], 41, objectTable[i][3]) == 1 && (playerState != 18)) {
                                cameraY2++;
                                fallDistance = 0;
                                if (playerState != 18) {
                                    frameCounter = 0;
                                    playerState = 18;
                                    animating = 1;
                                }
                            }
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                        case 14:
                        case 88:

                            // Collectable items: they bob up and down and are taken on touch.
                            try {
                                danceFrame = 0;

                                attackTimer = 0;
                                byte slotType = 0;
                                // objectTable[i][4] is 1 while the item is still in the level; taking
                                // it sets 0.
                                if (objectTable[i][4] == 1) {
                                    // slotType indexes slotFlags, slotX and slotY (entries 0 to 6): 9
                                    // → 1, 12 → 2, 11 → 3, 7 → 4, 8 → 5, 88 → 6. Type 14 stays 0,
                                    // and so does type 11 while objectTable[2][5] is not 1.
                                    if (objectTable[i][0] == 12) {
                                        slotType = 2;
                                    } else if (objectTable[i][0] == 11 && objectTable[2][5] == 1) {
                                        slotType = 3;
                                    } else if (objectTable[i][0] == 9) {
                                        slotType = 1;
                                    } else if (objectTable[i][0] == 8) {
                                        slotType = 5;
                                    } else if (objectTable[i][0] == 88) {
                                        slotType = 6;
                                    } else if (objectTable[i][0] == 7) {
                                        slotType = 4;
                                    }

                                    // The bob offset comes from objectTable[i][3] cycling 0 to 9.
                                    // Counts 0 to 4 lift the item 0 to 4 px; counts 5 to 9 give
                                    // -3, -2, -1, 0 and +1.
                                    if (objectTable[i][3] < 5) {
                                        if (objectTable[i][0] == 14) {
                                            drawTransformedTile((int) objectTable[i][1] + 5,
                                                    (int) objectTable[i][2] - objectTable[i][3],
                                                    51, 1, 0);
                                        } else if (slotType < 7) {
                                            // Items other than 14 are not drawn here. Their flag
                                            // and position go into the slot arrays, 5 px up and
                                            // left of the bob position.
                                            slotFlags[slotType] = 1;
                                            slotX[slotType] = (short) (objectTable[i][1] - 5);
                                            slotY[slotType] = (short) (objectTable[i][2] - objectTable[i][3] - 5);
                                        }
                                    } else {
                                        if ((objectTable[i][0] == 14)) {
                                            drawTransformedTile((int) objectTable[i][1] + 5,
                                                    (int) objectTable[i][2] - 8 + objectTable[i][3],
                                                    51, 1, 0);
                                        } else if (slotType < 7) {
                                            slotFlags[slotType] = 1;
                                            slotX[slotType] = (short) (objectTable[i][1] - 5);
                                            slotY[slotType] = (short) (objectTable[i][2] - 8 + objectTable[i][3] - 5);
                                        }
                                    }
                                    objectTable[i][3] = (short) ((objectTable[i][3] < 9) ? objectTable[i][3] + 1 : 0);

                                    if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1], objectTable[i][2], 52, 0) == 1) {
                                        // Slot 1 adds 5 to ammo[0]. Type 14 and slot 2 fall to the
                                        // last branch and add 5 to ammo[1]. weapon records
                                        // which of the two grew.
                                        if (slotType == 1) {
                                            ammo[0] += 5;
                                            weapon = 1;
                                        } else if ((objectTable[i][0] != 14) && (slotType != 2)) {
                                            // Slot 3 clears its own entry here, since the common
                                            // clear below leaves slot 3 out.
                                            if (slotType == 3 && (objectTable[2][5] == 1)) {
                                                // In stage 1, a slot-3 pickup while flags[8] is
                                                // still 0 requests levelIndex 8 through
                                                // effectActive.
                                                if (chapter == 1 && flags[8] == 0) {
                                                    levelIndex = 8;
                                                    effectActive = 1;
                                                }
                                                pieces++;
                                                objectTable[i][4] = 0;
                                                slotFlags[slotType] = 0;
                                            } else if (slotType == 4) {
                                                checkpoint = 1;
                                            } else if ((slotType == 5) || (slotType == 6)) {
                                                if ((slotType == 5) || (slotType == 6)) {
                                                    if (energy == 100) {
                                                        // This break leaves the sprite-type switch, not just
                                                        // the if. At full energy the item is neither taken
                                                        // nor scored and stays in place.
                                                        break;
                                                    }
                                                }
                                                // Refill is 40, capped at 100: 50 becomes 90, and 70
                                                // becomes 100.
                                                if (energy < 60) {
                                                    energy += 40;
                                                } else {
                                                    energy = 100;
                                                }
                                            }
                                        } else {
                                            ammo[1] += 5;
                                            weapon = 2;
                                        }
                                        // Slot 3 scores 100 and every other non-zero slot scores
                                        // 20; type 14 scores nothing.
                                        if (slotType != 0) {
                                            bonusScore += (slotType == 3) ? 100 : 20;
                                        } else {
                                            if (chapter == 1 && flags[6] == 0 && slotType == 4) {
                                                levelIndex = 6;
                                                effectActive = 1;
                                            }
                                        }
                                        if (slotType != 3 && slotType < 7) {
                                            // Clearing objectTable[i][4] stops the item being drawn or
                                            // taken again; clearing slotFlags hides its slot.
                                            objectTable[i][4] = 0;
                                            slotFlags[slotType] = 0;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 10:
                        case 28: {
                            danceFrame = 0;
                            attackTimer = 0;
                            // objectTable[i][5] holds the state of this enemy.
                            try {
                                // State 8 is final: nothing is drawn or checked.
                                if (objectTable[i][5] == 8) break;
                                // States as handled below: 0 patrol, 3 close in, 1 hover at the
                                // player, 10 back off, 5 return to the span, 2 death frames, 4 fly
                                // off, 6 and 7 group moves, 8 done. State 9 is not drawn here.
                                switch (objectTable[i][5]) {
                                    case 0:
                                        // frameTable[objectTable[i][5]] uses the state as the row.
                                        // That holds only for states 0, 1 and 2, whose rows have
                                        // 4, 4 and 3 frames.
                                        objectTable[i][4] = (short) ((objectTable[i][4] < (frameTable[objectTable[i][5]].length - 1)) ? (objectTable[i][4] + 1) : 0);
                                        // x in [8] steps 3 px, right for direction 0 and left for
                                        // 4. It is clamped to [1] to [1] + [6] and turns at each
                                        // end.
                                        objectTable[i][8] += (short) ((objectTable[i][3] == 0) ? 3 : -3);
                                        if (objectTable[i][8] < objectTable[i][1]) {
                                            objectTable[i][8] = objectTable[i][1];
                                            objectTable[i][3] = 0;
                                        } else if (objectTable[i][8] > objectTable[i][1] + objectTable[i][6]) {
                                            objectTable[i][8] = (short) (objectTable[i][1] + objectTable[i][6]);
                                            objectTable[i][3] = 4;
                                        }
                                        // The trigger box is the patrol span: x from [1] to [1] +
                                        // [6], y from [2] to [2] + [7], tested against the
                                        // player's world point. While collisionLock is set, no
                                        // other enemy triggers.
                                        if (objectTable[i][1] < cameraX2 + playerX &&
                                                objectTable[i][1] + objectTable[i][6] > cameraX2 + playerX
                                                && objectTable[i][2] < cameraY2 + playerY &&
                                                objectTable[i][2] + objectTable[i][7] > cameraY2 + playerY
                                                && !collisionLock) {
                                            if (objectTable[i][0] == 28) {
                                                frozen = 1;
                                                // For type 28, objectTable[0][7] picks the response.
                                                // Unless it is 11, the first idle sprite among 1 to
                                                // 3 starts closing in, one per trigger. At 11 it is
                                                // reset, and every sprite 1 to 4 not in state 8
                                                // starts the group move of state 6.
                                                if (objectTable[0][7] != 11) for (byte e = 1; e < 4; e++) {
                                                    if (objectTable[e][5] == 0) {
                                                        objectTable[e][5] = 3;
                                                        break;
                                                    }
                                                }
                                                else {
                                                    objectTable[0][7] = 0;
                                                    for (byte e = 1; e < 5; e++) {
                                                        if (objectTable[e][5] != 8) {
                                                            objectTable[e][5] = 6;
                                                            frozen = 1;
                                                            objectTable[e][11] = 0;
                                                            // This is the x step per move of state 6. The target
                                                            // is 80 px right of the player when the player's x
                                                            // is under 110, and 80 px left otherwise. With the
                                                            // player at 200 and the enemy at 300, the step is
                                                            // (120 - 300) / 10 = -18; the division truncates
                                                            // toward zero.
                                                            objectTable[e][13] = (short) (((playerX + cameraX2 + (((cameraX2 + playerX < 110) ? +(10 * 8) : -(10 * 8))) - objectTable[e][8]) / 10));
                                                            objectTable[e][14] = (short) ((objectTable[0][2] - objectTable[e][9]) / 10);
                                                        }
                                                    }
                                                }
                                            } else {
                                                byte e = i;
                                                if (objectTable[i][0] == 10) {
                                                    // A type 10 starts closing in only when the player
                                                    // is more than 37 px away horizontally, and it then
                                                    // locks further triggers.
                                                    if (Math.abs(objectTable[i][8] - (playerX + cameraX2)) > (37)) {
                                                        if (objectTable[i][0] == 10 && (objectTable[i][5] != 8)) {
                                                            objectTable[i][5] = 3;
                                                            collisionLock = true;
                                                        }
                                                    }
                                                } else {
                                                    while (objectTable[e][0] == 10 && (objectTable[e][5] != 8)) e--;
                                                    objectTable[++e][5] = 3;
                                                }
                                            }
                                            if (objectTable[i][0] == 28) {
                                                collisionLock = true;
                                            }
                                        }
                                        drawTransformedTile((int) objectTable[i][8],
                                                (int) objectTable[i][9],
                                                frameTable[0][objectTable[i][4]], 1, objectTable[i][3]);
                                        break;
                                    case 5:
                                        objectTable[i][4] = (short) ((objectTable[i][4] < (frameTable[0].length - 1)) ? objectTable[i][4] + 1 : 0);
                                        objectTable[i][8] += (short) ((objectTable[i][3] == 0) ? -3 : 3);
                                        // While returning, the enemy climbs 2 px per frame until
                                        // it is back at start height [2].
                                        objectTable[i][9] += (objectTable[i][9] > objectTable[i][2] ? -2 : 0);
                                        // Once outside the span it goes back to patrol, and the
                                        // patrol clamp puts it on the nearer edge.
                                        if (objectTable[i][8] < objectTable[i][1] || objectTable[i][8] > objectTable[i][1] + objectTable[i][6]) {
                                            collisionLock = false;
                                            objectTable[i][5] = 0;
                                        }
                                        drawTransformedTile((int) objectTable[i][8],
                                                (int) objectTable[i][9],
                                                frameTable[0][objectTable[i][4]], 1, objectTable[i][3]);
                                        break;
                                    case 6:
                                        // Counter [11] starts at 0. Counts 0 to 10 move by [13],
                                        // [14] (11 moves), and 11 to 13 show tile 60, 10 px
                                        // higher. At 14 the sprite parks in state 9 and hands its
                                        // position to sprite 0.
                                        if (objectTable[i][11] <= 10) {
                                            objectTable[i][8] += objectTable[i][13];
                                            objectTable[i][9] += objectTable[i][14];
                                            drawTransformedTile((int) objectTable[i][8],
                                                    (int) objectTable[i][9],
                                                    frameTable[0][objectTable[i][4]], 1, objectTable[i][3]);
                                            frozen = 1;
                                        } else {
                                            drawTransformedTile((int) objectTable[i][8],
                                                    (int) objectTable[i][9] - (10),
                                                    60, 1, 0);
                                        }
                                        objectTable[i][11]++;

                                        if (objectTable[i][11] == (14)) {
                                            // Sprite 0 takes this x as its offset [6]. Its [3]
                                            // becomes 40 (digits 4 and 0 under the packing above)
                                            // when this enemy is right of the player, else 0. Its
                                            // [7] is reset, so the next type-28 trigger wakes a
                                            // single enemy again.
                                            objectTable[0][6] = (short) (objectTable[i][8] - objectTable[0][1]);
                                            objectTable[0][3] = (objectTable[i][8] > cameraX2 + playerX ? (short) (8 * 5) : (short) 0);
                                            objectTable[0][7] = 0;
                                            objectTable[i][5] = 9;
                                            frozen = 0;
                                            animPhase = 0;
                                            attackX = 0;
                                            attackY = 0;
                                        }
                                        break;
                                    case 7:
                                        // State 7 makes 10 moves up by [14] (counts 0 to 9). At 10
                                        // it returns to patrol and releases frozen and
                                        // collisionLock.
                                        if (objectTable[i][11] <= 10) {
                                            objectTable[i][9] -= objectTable[i][14];
                                            drawTransformedTile((int) objectTable[i][8],
                                                    (int) objectTable[i][9],
                                                    frameTable[0][objectTable[i][4]], 1, objectTable[i][3]);
                                            frozen = 1;
                                        }
                                        objectTable[i][11]++;
                                        if (objectTable[i][11] == (10)) {
                                            objectTable[i][5] = 0;
                                            collisionLock = false;
                                            frozen = 0;
                                        }
                                        break;
                                    case 2:
                                        // Death frames: index [4] runs through 1 and 2, drawn from
                                        // frameTable[2]. Wrapping to 0 ends the enemy in state 8,
                                        // so frame 0 is never drawn.
                                        objectTable[i][4] = (short) ((objectTable[i][4] < (frameTable[objectTable[i][5]].length - 1)) ? (objectTable[i][4] + 1) : 0);

                                        if (objectTable[i][4] == 0) {
                                            objectTable[i][5] = 8;
                                            try {
                                                // Except for type 10, and for type 28 until [12]
                                                // reaches 4, the next sprite (i + 1) is sent to fly
                                                // off. This sprite's direction [3] is set away from
                                                // the player.
                                                if (objectTable[i][0] != 10 && (objectTable[i][0] != 28 || objectTable[i][12] >= 4)) {
                                                    objectTable[i + 1][5] = 4;
                                                    objectTable[i][3] = (short) ((objectTable[i][8] < cameraX2 + playerX ? 0 : 4));
                                                } else {
                                                    // A type 28 with [12] under 4 sends every remaining
                                                    // sprite 1 to 4 into state 6. The x step here uses a
                                                    // 40 px offset by facing and divides by 12.
                                                    if (objectTable[i][0] == 28) for (byte e = 1; e < 5; e++) {
                                                        if (objectTable[e][5] != 8) {
                                                            objectTable[e][5] = 6;
                                                            frozen = 1;
                                                            objectTable[e][11] = 0;
                                                            objectTable[e][13] = (short) ((playerX + cameraX2 + (facing == 0 ? 40 : -40) - objectTable[e][8]) / 12);
                                                            objectTable[e][14] = (short) ((objectTable[0][2] - objectTable[e][9]) / 10);
                                                        }
                                                    }
                                                    else {
                                                        collisionLock = false;
                                                        // For type 10, [12] is the position in a group of
                                                        // three adjacent sprites: 3 is the last, 2 the
                                                        // middle, 1 the first. When one neighbour is already
                                                        // done, the other is sent to fly off. Indexes past
                                                        // the array ends fall into the catch.
                                                        if (objectTable[i][12] == 3 && objectTable[i - 1][5] == 8) objectTable[i - 2][5] = 4;
                                                        else if (objectTable[i][12] == 3 && objectTable[i - 2][5] == 8) objectTable[i - 1][5] = 4;
                                                        else if (objectTable[i][12] == 2 && objectTable[i - 1][5] == 8) objectTable[i + 1][5] = 4;
                                                        else if (objectTable[i][12] == 2 && objectTable[i + 1][5] == 8) objectTable[i - 1][5] = 4;
                                                        else if (objectTable[i][12] == 1 && objectTable[i + 1][5] == 8) objectTable[i + 2][5] = 4;
                                                        else if (objectTable[i][12] == 1 && objectTable[i + 2][5] == 8) objectTable[i + 1][5] = 4;
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (objectTable[i][4] != 0)
                                            paintLayers(objectTable[i][8],
                                                    objectTable[i][9],
                                                    frameTable[2][objectTable[i][4]]);
                                        break;
                                    case 3:
                                        frozen = 0;
                                        objectTable[i][4] = (short) ((objectTable[i][4] < (frameTable[0].length - 1)) ? objectTable[i][4] + 1 : 0);
                                        if (objectTable[i][0] == 10) {
                                            // A type 10 closes in horizontally at 3 px only while
                                            // within 25 px of the player vertically; a type 28
                                            // always does, at 2 px. The target is 10 px ahead of
                                            // the player in the facing direction.
                                            if (Math.abs(objectTable[i][9] - (cameraY2 + playerY)) < 25) {
                                                objectTable[i][8] += (playerX + cameraX2 + (facing == 0 ? (+10) : -10)
                                                        > objectTable[i][8] ? 3 : -3);
                                            }
                                        } else {
                                            objectTable[i][8] += (playerX + cameraX2 + (facing == 0 ? (+10) : -10)
                                                    > objectTable[i][8] ? +2 : -2);
                                        }

                                        // The vertical target is 20 px above the player's point,
                                        // approached at 3 px per frame.
                                        objectTable[i][9] += (cameraY2 + playerY - 20
                                                > objectTable[i][9] ? 3 : -3);

                                        // Within 20 px horizontally and lower than 30 px above the
                                        // player, the enemy switches to hover (state 1).
                                        if (objectTable[i][8] < playerX + cameraX2 + 20
                                                && objectTable[i][8] > (playerX + cameraX2 - 20)
                                                && objectTable[i][9] > (cameraY2 + playerY - (20 + 10))) {
                                            objectTable[i][5] = 1;
                                        }
                                        drawTransformedTile((int) objectTable[i][8],
                                                (int) objectTable[i][9],
                                                frameTable[0][objectTable[i][4]], 1, objectTable[i][3]);
                                        if (objectTable[i][0] == 10) {
                                            // A type 10 gives up once the player leaves its patrol
                                            // span, and returns (state 5).
                                            if (playerX + cameraX2 > objectTable[i][1] + objectTable[i][6]) {
                                                objectTable[i][3] = 0;
                                                objectTable[i][5] = 5;
                                            } else if (playerX + cameraX2 < objectTable[i][1]) {
                                                objectTable[i][3] = 4;
                                                objectTable[i][5] = 5;
                                            }
                                        }
                                        break;
                                    case 4:
                                        objectTable[i][4] = (short) ((objectTable[i][4] < (frameTable[0].length - 1)) ? objectTable[i][4] + 1 : 0);
                                        // The enemy flies 8 px sideways and 10 px up per frame
                                        // until it passes the screen edge on its side. It then
                                        // ends in state 8 and frees the lock.
                                        objectTable[i][8] += (objectTable[i][3] == 4 ? -8 : 8);
                                        objectTable[i][9] -= 10;
                                        if (playerX > objectTable[i][8] && objectTable[i][3] == 4
                                                || playerX + screenWidth < objectTable[i][8] && objectTable[i][3] == 0) {
                                            objectTable[i][5] = 8;
                                            collisionLock = false;
                                        }
                                        drawTransformedTile((int) objectTable[i][8],
                                                (int) objectTable[i][9],
                                                frameTable[0][objectTable[i][4]], 1, objectTable[i][3]);
                                        break;
                                    case 1:
                                        frozen = 0;
                                        objectTable[i][4] = (short) ((objectTable[i][4] < (frameTable[objectTable[i][5]].length - 1)) ? objectTable[i][4] + 1 : 0);
                                        if (playerX + cameraX2 > (objectTable[i][1] + objectTable[i][6])) {
                                            objectTable[i][3] = 0;
                                            objectTable[i][5] = 5;
                                            break;
                                        } else if (playerX + cameraX2 < (objectTable[i][1])) {
                                            objectTable[i][3] = 4;
                                            objectTable[i][5] = 5;
                                            break;
                                        } else {
                                            // While the player is in state 17 or 18, the enemy
                                            // swings ±30 px at 3 px per frame; otherwise it swings
                                            // ±40 px at 2 px.
                                            if (playerState == 17 || playerState == 18) {
                                                objectTable[i][8] += (short) ((objectTable[i][3] == 0) ? -3 : 3);
                                                if (objectTable[i][8] < playerX + cameraX2
                                                        - (30) && objectTable[i][3] == 4) {
                                                    objectTable[i][8] = (short) (playerX + cameraX2
                                                            - (30));
                                                    objectTable[i][3] = 0;
                                                } else if (objectTable[i][8] > playerX + cameraX2
                                                        + 30 && objectTable[i][3] == 0) {
                                                    objectTable[i][8] = (short) (playerX + cameraX2
                                                            + 30);
                                                    objectTable[i][3] = 4;
                                                }
                                            } else {
                                                objectTable[i][8] += (short) ((objectTable[i][3] == 0) ? 2 : -2);
                                                if (objectTable[i][8] < playerX + cameraX2
                                                        - (8 * 5) && objectTable[i][3] == 4) {
                                                    objectTable[i][8] = (short) (playerX + cameraX2
                                                            - (8 * 5));
                                                    objectTable[i][3] = 0;
                                                } else if (objectTable[i][8] > playerX + cameraX2
                                                        + 40 && objectTable[i][3] == 0) {
                                                    objectTable[i][8] = (short) (playerX + cameraX2
                                                            + 40);
                                                    objectTable[i][3] = 4;
                                                }
                                            }
                                        }
                                        // Within 15 px in front of the player it sits 4 px above
                                        // the player's point. Elsewhere it is raised by its
                                        // horizontal distance, so at 30 px away it is 30 px
                                        // higher.
                                        if (objectTable[i][8] > playerX + cameraX2
                                                - (facing == 0 ? 0 : 15) &&
                                                objectTable[i][8] < playerX + cameraX2
                                                        + (facing == 0 ? 15 : 0)) {
                                            objectTable[i][9] = (short) (playerY + cameraY2 - 4);
                                        } else {
                                            objectTable[i][9] = (short) (playerY + cameraY2
                                                    - Math.abs(objectTable[i][8] - playerX - cameraX2));
                                        }
                                        drawTransformedTile((int) objectTable[i][8],
                                                (int) objectTable[i][9],
                                                frameTable[1][objectTable[i][4]], 1, objectTable[i][3]);
                                        break;
                                    case 0xA:
                                        // Backing off moves it 3 px sideways and 3 px up per frame
                                        // until it is 30 px from the player, then it hovers again.
                                        objectTable[i][4] = (short) ((objectTable[i][4] < (frameTable[1].length - 1)) ? objectTable[i][4] + 1 : 0);
                                        objectTable[i][8] += (short) ((objectTable[i][3] == 0) ? -3 : 3);
                                        objectTable[i][9] -= 3;
                                        if (objectTable[i][8] < playerX + cameraX2 - (30)) {
                                            objectTable[i][8] = (short) (playerX + cameraX2 - (30));
                                            objectTable[i][3] = 0;
                                            objectTable[i][5] = 1;
                                        } else if (objectTable[i][8] > playerX + cameraX2 + 30) {
                                            objectTable[i][8] = (short) (playerX + cameraX2 + 30);
                                            objectTable[i][3] = 4;
                                            objectTable[i][5] = 1;
                                        }
                                        drawTransformedTile((int) objectTable[i][8],
                                                (int) objectTable[i][9],
                                                frameTable[1][objectTable[i][4]], 1, objectTable[i][3]);
                                        break;
                                }
                                // Only one outcome per frame, in this order: the player's own
                                // strike (state 10, reaching 16 px in the facing direction), then
                                // body contact, then the thrown effect (animStep 1).
                                if (pointInBox(objectTable[i][8], objectTable[i][9], frameTable[1][objectTable[i][4]], objectTable[i][3], (facing == 0 ? (16) : -16), 0) == 1 && playerState == 10 && objectTable[i][5] != 2 && objectTable[i][5] != 8
                                        && objectTable[i][5] != 6 && objectTable[i][5] != 7 && objectTable[i][5] != 9) {
                                    if (objectTable[i][0] == 28) {
                                        objectTable[i][15]++;
                                        // A type 28 counts hits in [15]. It dies when lives is 1,
                                        // or when lives is 0 and this is at least its 4th hit;
                                        // otherwise it backs off (state 10).
                                        if (((objectTable[i][15] >= 4) && lives == 0) || lives == 1) {
                                            objectTable[i][5] = 2;
                                        } else {
                                            objectTable[i][5] = 10;
                                        }
                                        objectTable[i][4] = 0;
                                    } else {
                                        score += 10;
                                        musicFlag++;
                                        objectTable[i][5] = 2;
                                        objectTable[i][4] = 0;
                                    }
                                } else if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][8], objectTable[i][9], frameTable[0][objectTable[i][4]], objectTable[i][3]) == 1
                                        && playerState != 17 && playerState != 18 && objectTable[i][5] != 2 && objectTable[i][5] != 10 && objectTable[i][5] != 8 && objectTable[i][5] != 6 && objectTable[i][5] != 7 && objectTable[i][5] != 9) {
                                    // An enemy that is flying off is also nudged 3 px and raised 5
                                    // px on contact.
                                    if (objectTable[i][5] == 4) {
                                        objectTable[i][8] -= facing == 0 ? 3 : -3;
                                        objectTable[i][9] -= 5;
                                    }

                                    // Contact costs 10 energy for type 28 and 3 for others, and
                                    // pushes the player 2 px against the facing direction.
                                    energy -= objectTable[i][0] == 28 ? 10 : 3;
                                    bonusCount = (byte) (4 - facing);
                                    playerX += (bonusCount == 0 ? 2 : -2);
                                    // In states 25, 20 and 2, contact turns into a fall instead of
                                    // knockback.
                                    if (playerState == 25 || playerState == 20 || playerState == 2) {
                                        fallDistance = 3;
                                        fallSpeed = 0;
                                        playerState = 2;
                                        counter = 0;
                                        frameCounter = 0;
                                    } else {
                                        frameCounter = -1;
                                        playerState = 17;

                                    }
                                } else if (boxesOverlap(playerX + effectOffsetX + cameraX2, effectY, effectType, effectDir, objectTable[i][8], objectTable[i][9], frameTable[0][objectTable[i][4]], objectTable[i][3]) == 1
                                        && animStep == 1 && objectTable[i][5] != 2 && objectTable[i][5] != 8 && objectTable[i][5] != 6 && objectTable[i][5] != 7 && objectTable[i][5] != 9) {
                                    animStep = 0;
                                    if (objectTable[i][0] == 28) {
                                        objectTable[i][15]++;
                                        if (((objectTable[i][15] >= 4) && lives == 0) || lives == 1) {
                                            objectTable[i][5] = 2;
                                        } else {
                                            objectTable[i][5] = 10;
                                        }
                                        objectTable[i][4] = 0;
                                    } else {
                                        score += 10;
                                        musicFlag++;
                                        objectTable[i][5] = 2;
                                        objectTable[i][4] = 0;
                                    }
                                }

                            } catch (Exception e) {
                            }
                            break;
                        }
                        case 23:
                            danceFrame = 55;

                            attackTimer = 1;

                            // [4] is the offset below [2] and moves 1 px per frame between 0 and
                            // [3]. [5] 0 moves down and 1 moves up; the checks after the draw flip
                            // it at the ends.
                            if (objectTable[i][4] < objectTable[i][3] && objectTable[i][5] == 0) {
                                objectTable[i][4]++;
                                if (objectTable[i][6] == 1) {
                                    // While [6] is 1 the player rides along, 18 px above the
                                    // platform top at [2] + [4]. With [2] 100, offset 5 and
                                    // cameraY2 20, playerY becomes 67.
                                    playerY = (short) (objectTable[i][2] + objectTable[i][4] - (20 - 2) - cameraY2);
                                }
                            } else if (objectTable[i][4] <= objectTable[i][3] && objectTable[i][5] == 1) {
                                objectTable[i][4]--;
                                if (objectTable[i][6] == 1) {
                                    playerY = (short) (objectTable[i][2] + objectTable[i][4] - (20 - 2) - cameraY2);
                                }
                            }
                            drawTransformedTile((int) objectTable[i][1],
                                    (int) objectTable[i][2] + objectTable[i][4],
                                    55, 1, 0);

                            if (objectTable[i][4] >= objectTable[i][3]) {
                                objectTable[i][5] = 1;
                            } else if (objectTable[i][4] <= 0) {
                                objectTable[i][5] = 0;
                            }

                            // Probes against the platform box. 16 px above the player's point
                            // makes the player fall. 8 px ahead stops the player when tileAt(0,
                            // 16) is above 468, and otherwise makes the player fall. 16 px below
                            // makes the player ride, except during the first 3 frames of state 4.
                            if (pointInBox(objectTable[i][1], objectTable[i][2] + objectTable[i][4], 55, 0, 0, -16) == 1) {
                                fallDistance = 3;
                                fallSpeed = 0;
                                counter = 0;
                                playerState = 2;
                                isPaused = false;
                                frameCounter = 0;
                            } else if (pointInBox(objectTable[i][1], objectTable[i][2] + objectTable[i][4], 55, 0, facing == 0 ? 8 : -8, 0) == 1) {
                                if (tileAt((byte) 0, (byte) 16) > 468) {
                                    playerState = 0;
                                } else {
                                    fallDistance = 3;
                                    fallSpeed = 0;
                                    counter = 0;
                                    playerState = 2;
                                    frameCounter = 0;
                                }

                                isPaused = false;
                                frameCounter = 0;
                            } else if (pointInBox(objectTable[i][1], objectTable[i][2] + objectTable[i][4], 55, 0, 0, 16) == 1
                                    && ((playerState == 4 && frameCounter > 2) || playerState != 4)) {
                                // isPaused stays true while riding, so the state reset runs only on
                                // the landing frame. keyHeld and lastKey are cleared on every
                                // riding frame.
                                if (!isPaused) {
                                    playerState = 0;
                                    spriteFrame = (short) playerFrames[playerState][frameCounter];
                                }
                                isPaused = true;
                                keyHeld = 0;
                                lastKey = 0;
                                objectTable[i][6] = 1;
                            } else {
                                isPaused = false;
                                objectTable[i][6] = 0;
                            }
                            if (objectTable[i][4] >= objectTable[i][3]) {
                                objectTable[i][5] = 1;
                            } else if (objectTable[i][4] <= 0) {
                                objectTable[i][5] = 0;
                            }
                            break;
                        case 55:
                            danceFrame = 0;
                            attackTimer = 0;

                            // A type 55 moves only once [6] is set; case 21 sets it for objectTable[6]
                            // in stage 3.
                            try {
                                // Marks the tile at the sprite and moves it one tile down.
                                if (objectTable[i][6] == 1 && objectTable[i][5] == 0) {
                                    short tile = (short) ((objectTable[i][2] / 8) * 128 + objectTable[i][1] / 8);
                                    tileMap[tile] = 504;
                                    drawClipped((int) objectTable[i][1] - 8, (int) objectTable[i][2], 8 * 3, 8);
                                    objectTable[i][2] += 8;
                                    objectTable[i][4]++;
                                    if (objectTable[i][4] >= objectTable[i][3]) {
                                        objectTable[i][5] = 1;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 17:
                            if (objectTable[i][4] == 1) {
                                final int replace = 36;
                                if (objectTable[i][3] < 5) {
                                    drawTransformedTile((int) objectTable[i][1],
                                            (int) objectTable[i][2] - objectTable[i][3],
                                            replace, 1, 0);
                                } else {
                                    drawTransformedTile((int) objectTable[i][1],
                                            (int) objectTable[i][2] - 8 + objectTable[i][3],
                                            replace, 1, 0);
                                }
                                objectTable[i][3] = (short) ((objectTable[i][3] < 9) ? objectTable[i][3] + 1 : 0);
                                // Taking it plays sound 2 and scores 50.
                                if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1], objectTable[i][2], replace, 0) == 1) {
                                    playSound((byte) 2);
                                    objectTable[i][4] = 0;
                                    bonusScore += 50;
                                }
                            } else sound = null;
                            break;
                        case 18:
                            danceFrame = 54;

                            attackTimer = 1;

                            drawTransformedTile((int) objectTable[i][1],
                                    (int) objectTable[i][2],
                                    53, 1, 0);
                            drawTransformedTile((int) objectTable[i][1],
                                    (int) objectTable[i][2] + 20,
                                    53, 1, 5);
                            drawTransformedTile((int) objectTable[i][1] + 24,
                                    (int) objectTable[i][2],
                                    53, 1, 4);
                            drawTransformedTile((int) objectTable[i][1] + 24,
                                    (int) objectTable[i][2] + 20,
                                    53, 1, 2);
                            // The moving tile sits at [1] + [3] * [4] - 10. [3] runs 0 to 20 and
                            // back, and [4] scales it, so [4] 2 with [3] 10 puts it at [1] + 10.
                            drawTransformedTile((int) objectTable[i][1] + objectTable[i][3] * objectTable[i][4] - 10,
                                    (int) objectTable[i][2] + 3,
                                    54, 1, 0);
                            if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1] + objectTable[i][3] * objectTable[i][4] - 10, objectTable[i][2] + 3, 61, 0) == 1
                                    && playerState != 18 && playerState != 17 && playerState != 2 && playerState != 19) {
                                energy -= 10;
                                playerState = 17;
                                // The knockback follows the movement: 0 while counting down ([5]
                                // 0), 4 while counting up.
                                bonusCount = ((byte) ((objectTable[i][5] == 0 ? (byte) 0 : (byte) 4)));
                                frameCounter = -1;
                            }
                            // With [5] 1 the count rises to 20, then drops to 18 with [5] set to
                            // 0. With [5] 0 it falls to 0 and switches back to 1.
                            if (objectTable[i][5] == 1) {
                                if (objectTable[i][3] > (19)) {
                                    objectTable[i][5] = 0;
                                    objectTable[i][3] = 18;
                                } else {
                                    objectTable[i][3]++;
                                }
                            } else {
                                if (objectTable[i][3] <= 0) {
                                    objectTable[i][5] = 1;
                                    objectTable[i][3] = 0;
                                } else {
                                    objectTable[i][3]--;
                                }
                            }
                            break;
                        case 16:
                            danceFrame = 0;
                            attackTimer = 0;
                            // Nothing changes while the player is in state 18.
                            if (playerState == 18) break;
                            // tileIndex is the tile under the sprite's top-left point, with rows
                            // of 128 tiles.
                            tileIndex = (short) ((objectTable[i][2] / 8) * 128 + objectTable[i][1] / 8);
                            // When [6] is 1, a row of [3] tiles is written: 482 first, 484 last,
                            // 483 between, so [3] 5 gives 482, 483, 483, 483, 484. It stays for
                            // [4] frames. Then [6] 0 writes 434 over the same row for [5] frames.
                            if (objectTable[i][6] == 1) {
                                try {

                                    tileMap[(int) tileIndex] = 482;
                                    tileMap[(int) tileIndex + objectTable[i][3] - 1] = 484;
                                    for (int j = 1; j < objectTable[i][3] - 1; j++) {
                                        tileMap[(int) tileIndex + j] = 483;
                                    }
                                    // The redraw covers the row plus 8 px, from 8 px above, 24 px
                                    // high; [3] 5 gives 48 by 24.
                                    drawClipped((int) objectTable[i][1],
                                            (int) objectTable[i][2] - 8,
                                            (objectTable[i][3] * 8 + 8), 24);
                                } catch (Exception e) {
                                    // If writing or redrawing fails, the phase flips at once.
                                    objectTable[i][6] = 0;
                                    objectTable[i][7] = 0;
                                }
                                objectTable[i][7]++;
                                if (objectTable[i][7] >= (objectTable[i][4])) {
                                    objectTable[i][6] = 0;
                                    objectTable[i][7] = 0;
                                }
                                // In stage 1, near the top of the view, a player in state 21 is
                                // dropped into a fall. This happens when the tile 18 px above the
                                // player's point lies between tileIndex - 1 and tileIndex + [3].
                                if (chapter == 1 && playerY < 10) {
                                    short tiles = 0;
                                    try {
                                        tiles = (short) ((cameraY2 + playerY - 18) / 8 * 128
                                                + (cameraX2 + playerX) / 8);
                                    } catch (Exception e) {
                                    }
                                    if (tiles >= tileIndex - 1 && tiles <=
                                            tileIndex + objectTable[i][3] && playerState == 21) {
                                        fallDistance = 3;
                                        fallSpeed = 0;
                                        playerState = 2;
                                        counter = 0;
                                        frameCounter = 0;
                                    }
                                }
                            } else {
                                try {
                                    for (int j = 1; j < objectTable[i][3] - 1; j++) {
                                        tileMap[(int) tileIndex + j] = 434;
                                    }
                                    tileMap[(int) tileIndex] = 434;
                                    tileMap[(int) tileIndex + objectTable[i][3] - 1] = 434;
                                } catch (Exception e) {
                                }
                                try {
                                    drawClipped((int) objectTable[i][1], (int) objectTable[i][2] - 8, (objectTable[i][3] * 8 + 8), 24);
                                } catch (Exception e) {
                                    objectTable[i][6] = 1;
                                    objectTable[i][7] = 0;
                                }
                                objectTable[i][7]++;
                                if (objectTable[i][7] >= (objectTable[i][5])) {
                                    objectTable[i][6] = 1;
                                    objectTable[i][7] = 0;
                                }
                            }
                            break;
                        case 13:
                            // Animation phase is taken from objectTable[i][3]; it hurts the player while 12 <= phase < 44.
                            try {
                                if (objectTable[i][3] > 11 && objectTable[i][3] < 44) {
                                    attackTimer = 1;
                                } else {
                                    danceFrame = 0;
                                    attackTimer = 0;
                                }

                                // Phases: under 8 the two side tiles rest. From 8 to 12 they
                                // spread. From 13 to 39 the middle tile alternates between 22 and
                                // 23 each frame. From 40 to 44 the middle rises, from 45 to 48 the
                                // sides close, and after that they rest until the count wraps.
                                if (objectTable[i][3] < 8) {
                                    drawTransformedTile((int) objectTable[i][1],
                                            (int) objectTable[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) objectTable[i][1] + 12,
                                            (int) objectTable[i][2],
                                            35, 1, 0);
                                } else if (objectTable[i][3] < 13) {
                                    drawTransformedTile((int) objectTable[i][1] - (objectTable[i][3] - 8) + 2,
                                            (int) objectTable[i][2] + (objectTable[i][3] - 13),
                                            22, 1, 0);
                                    drawTransformedTile((int) objectTable[i][1] - (objectTable[i][3] - 8) + 2,
                                            (int) objectTable[i][2] + (objectTable[i][3] - 13) + 5,
                                            22, 1, 5);
                                    drawTransformedTile((int) objectTable[i][1] - (objectTable[i][3] - 8) * 3,
                                            (int) objectTable[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) objectTable[i][1] + 12 + (objectTable[i][3] - 8),
                                            (int) objectTable[i][2],
                                            35, 1, 0);
                                } else if (objectTable[i][3] < 40) {
                                    drawTransformedTile((int) objectTable[i][1] - 9,
                                            (int) objectTable[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) objectTable[i][1] + 15,
                                            (int) objectTable[i][2],
                                            35, 1, 0);
                                    drawTransformedTile((int) objectTable[i][1] - 3 + 2,
                                            (int) objectTable[i][2] + 5,
                                            22 + objectTable[i][3] % 2, 1, 0);
                                    drawTransformedTile((int) objectTable[i][1] - 3 + 2,
                                            (int) objectTable[i][2] + 5 + 5,
                                            22 + objectTable[i][3] % 2, 1, 5);
                                } else if (objectTable[i][3] < 45) {
                                    drawTransformedTile((int) objectTable[i][1] - 9,
                                            (int) objectTable[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) objectTable[i][1] + 15,
                                            (int) objectTable[i][2],
                                            35, 1, 0);
                                    drawTransformedTile((int) objectTable[i][1] - 3 + 2 + (objectTable[i][3] - (8 + 32)),
                                            (int) objectTable[i][2] + 5 - (objectTable[i][3] - (8 + 32)),
                                            23, 1, 0);
                                    drawTransformedTile((int) objectTable[i][1] - 3 + 2 + (objectTable[i][3] - (8 + 32)),
                                            (int) objectTable[i][2] + 5 + 5 - (objectTable[i][3] - (8 + 32)),
                                            23, 1, 5);
                                } else if (objectTable[i][3] < 49) {
                                    drawTransformedTile((int) objectTable[i][1] + 2,
                                            (int) objectTable[i][2],
                                            22, 1, 0);
                                    drawTransformedTile((int) objectTable[i][1] + 2,
                                            (int) objectTable[i][2] + 5,
                                            22, 1, 5);
                                    drawTransformedTile((int) objectTable[i][1] - 9 + (objectTable[i][3] - 45) * 3,
                                            (int) objectTable[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) objectTable[i][1] + 15 - (objectTable[i][3] - 45),
                                            (int) objectTable[i][2],
                                            35, 1, 0);
                                } else {
                                    drawTransformedTile((int) objectTable[i][1],
                                            (int) objectTable[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) objectTable[i][1] + 12,
                                            (int) objectTable[i][2],
                                            35, 1, 0);
                                }

                                if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1] - 3 + 2, objectTable[i][2] + 3, 35, 0) == 1 && objectTable[i][3] >= 8 + 4
                                        && objectTable[i][3] < (8 + 4 + 32) && playerState != 17 && playerState != 18 && playerState != 17) {
                                    playerState = 17;
                                    energy -= 20;
                                    bonusCount = (byte) (4 - facing);
                                    frameCounter = -1;
                                }
                                objectTable[i][3]++;
                                // The phase wraps to 0 after passing [4], so one cycle is [4] + 1
                                // frames.
                                if (objectTable[i][3] > objectTable[i][4]) {
                                    objectTable[i][3] = 0;
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 15:
                            danceFrame = 35;

                            attackTimer = 1;

                            attackPixelY = 0;
                            // [5] counts frames through the phases. Below [6] the head rests at
                            // the top. For the next [3] frames it drops 8 px per frame, then holds
                            // at depth [3] * 8 for [7] frames, then climbs back, drawing the chain
                            // every 8 px. With [6] 10, at count 12 the head is 16 px down.
                            if (objectTable[i][5] < objectTable[i][6]) {
                                drawTransformedTile((int) objectTable[i][1] - 10,
                                        (int) objectTable[i][2],
                                        9, 1, 0);
                                drawTransformedTile((int) objectTable[i][1] + 10,
                                        (int) objectTable[i][2],
                                        9, 1, 0);
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 4,
                                        68, 1, 4);
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 4,
                                        68, 1, 0);
                                attackPixelY = objectTable[i][2] + 4;
                            } else if (objectTable[i][5] < objectTable[i][6] + objectTable[i][3]) {
                                for (byte j = 0; j < objectTable[i][5] - objectTable[i][6]; j++) {
                                    drawTransformedTile((int) objectTable[i][1] - 10,
                                            (int) objectTable[i][2] + j * 8,
                                            9, 1, 0);
                                    drawTransformedTile((int) objectTable[i][1] + 10,
                                            (int) objectTable[i][2] + j * 8,
                                            9, 1, 0);
                                }

                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 4 + (objectTable[i][5] - objectTable[i][6]) * 8,
                                        68, 1, 4);
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 4 + (objectTable[i][5] - objectTable[i][6]) * 8,
                                        68, 1, 0);
                                attackPixelY = objectTable[i][2] + 4 + (objectTable[i][5] - objectTable[i][6]) * 8;
                                // Touching the box at full depth while the head drops puts the
                                // player straight into state 18.
                                if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1], objectTable[i][2] + objectTable[i][3] * 8, 36, 0) == 1 && playerState != 18 && playerState != 17) {
                                    animating = 1;
                                    fallDistance = 0;
                                    playerState = 18;
                                    frameCounter = 0;
                                }
                            } else if (objectTable[i][5] < objectTable[i][6] + objectTable[i][3] + objectTable[i][7]) {
                                for (byte j = 0; j < objectTable[i][3]; j++) {
                                    drawTransformedTile((int) objectTable[i][1] - 10,
                                            (int) objectTable[i][2] + j * 8,
                                            9, 1, 0);
                                    drawTransformedTile((int) objectTable[i][1] + 10,
                                            (int) objectTable[i][2] + j * 8,
                                            9, 1, 0);
                                }
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 4 + (objectTable[i][3]) * 8,
                                        68, 1, 4);
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 4 + (objectTable[i][3]) * 8,
                                        68, 1, 0);
                                attackPixelY = objectTable[i][2] + 4 + objectTable[i][3] * 8;
                                if (objectTable[i][2] + 4 < playerY + cameraY2 &&
                                        objectTable[i][2] + 4 + (objectTable[i][3]) * 8 > playerY + cameraY2
                                        && objectTable[i][1] < playerX + cameraX2 + 60
                                        && objectTable[i][1] > playerX + cameraX2 - 60) {
                                    if (objectTable[i][5] % 2 == 0) {
                                        playerY -= ((objectTable[i][6] + objectTable[i][3] + objectTable[i][7] - objectTable[i][5]) / 2);
                                        // playerY and cameraY2 move by the same amount in opposite
                                        // directions. playerY + cameraY2, the point every hit test
                                        // uses, stays put and only the view shakes. The step is
                                        // half the hold frames left, plus 1 on an odd count. With
                                        // 6 frames left on an even count it is 3; with 5 left on
                                        // an odd count it is 2 + 1.
                                        cameraY2 += ((objectTable[i][6] + objectTable[i][3] + objectTable[i][7] - objectTable[i][5]) / 2);
                                    } else {
                                        playerY += ((objectTable[i][6] + objectTable[i][3] + objectTable[i][7] - objectTable[i][5]) / 2) + 1;
                                        cameraY2 -= ((objectTable[i][6] + objectTable[i][3] + objectTable[i][7] - objectTable[i][5]) / 2) + 1;
                                    }
                                }
                                // [8] counts climb frames; it is set back to 0 on every hold
                                // frame.
                                objectTable[i][8] = 0;
                            } else if (objectTable[i][5] < objectTable[i][6] + objectTable[i][3] + objectTable[i][7] + (objectTable[i][3] * 4)) {
                                for (byte j = 0; j < (objectTable[i][3] * 4) - (objectTable[i][5] - (objectTable[i][6] + objectTable[i][3] + objectTable[i][7]));
                                     j++) {
                                    if (j % 4 == 0) {
                                        drawTransformedTile((int) objectTable[i][1] - 10,
                                                (int) objectTable[i][2] + j * 2,
                                                9, 1, 0);
                                        drawTransformedTile((int) objectTable[i][1] + 10,
                                                (int) objectTable[i][2] + j * 2,
                                                9, 1, 0);
                                    }
                                }
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 4 + (objectTable[i][3]) * 8 - objectTable[i][8] * 4,
                                        68, 1, 4);
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 4 + (objectTable[i][3]) * 8 - objectTable[i][8] * 4,
                                        68, 1, 0);
                                attackPixelY = objectTable[i][2] + 4 + (objectTable[i][3]) * 8 - objectTable[i][8] * 2;
                                objectTable[i][8]++;
                            } else {
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2],
                                        9, 1, 0);
                                drawTransformedTile((int) objectTable[i][1] - 14,
                                        (int) objectTable[i][2] + 4,
                                        68, 1, 4);
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 4,
                                        68, 1, 0);
                                attackPixelY = objectTable[i][2] + 4;
                            }
                            objectTable[i][5]++;

                            // The count wraps to 0 after passing [6] + [7] + 3 * [3].
                            if (objectTable[i][5] > objectTable[i][6] + objectTable[i][7] + objectTable[i][3] + objectTable[i][3] * 2) {
                                objectTable[i][5] = 0;
                            }

                            // attackPixelY 0 means no head position this frame, and turns the
                            // check off.
                            if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1], attackPixelY - 5, 35, 0) == 1 && playerState != 17 && playerState != 18 && attackPixelY != 0) {
                                energy -= 20;
                                playerState = 17;
                                bonusCount = ((byte) (facing == 0 ? 4 : 0));
                                frameCounter = -1;
                            }
                            break;
                        case 19:
                            if (objectTable[i][6] == 1) {
                                danceFrame = 58;

                                attackTimer = 1;

                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2],
                                        56 + objectTable[i][4] + objectTable[i][3],
                                        1, 0);
                                // Tiles 56 to 58 are drawn a second time with transform 4, giving
                                // a mirrored pair.
                                if (56 + objectTable[i][4] + objectTable[i][3] == 56 || 56 + objectTable[i][4] + objectTable[i][3] == 57 || 56 + objectTable[i][4] + objectTable[i][3] == 58) {
                                    drawTransformedTile((int) objectTable[i][1],
                                            (int) objectTable[i][2],
                                            56 + objectTable[i][4] + objectTable[i][3], 1, 4);
                                }
                                // While [4] is 0, the tile blinks between 56 and 57 by toggling
                                // [3]. Once [4] is non-zero it counts to 4. It then marks this
                                // sprite done ([5] 1), starts the next sprite in the array ([4] 1)
                                // and stops drawing ([6] 0).
                                if (objectTable[i][4] == 0) {
                                    objectTable[i][3] = (short) (1 - objectTable[i][3]);
                                } else {
                                    objectTable[i][4]++;
                                    if (objectTable[i][4] == 4) {
                                        objectTable[i][5] = 1;
                                        objectTable[i + 1][4] = 1;
                                        objectTable[i][6] = 0;
                                        if (chapter == 1) {
                                            flags[3] = 1;
                                            levelIndex = 4;
                                            effectActive = 1;
                                        }
                                    }
                                }
                                if (objectTable[i][5] == 0 &&
                                        boxesOverlap(playerX + cameraX2, playerY + cameraY2, 0, facing, objectTable[i][1], objectTable[i][2], 41, 0) == 1
                                        && objectTable[1][4] == 0) {
                                    // colorIndex records this sprite while the player touches it,
                                    // but only before it is done and while objectTable[1][4] is 0.
                                    colorIndex = i;
                                }
                            } else {
                                danceFrame = 0;

                                attackTimer = 0;
                            }
                            break;
                        case 20: {
                            danceFrame = 0;

                            attackTimer = 0;
                            try {
                                // Nothing happens until objectTable[i + 3] reaches state 9. An index
                                // past the end is caught below.
                                if (objectTable[i + 3][5] != 9) {
                                    break;
                                }
                                if (actionType != 6) {
                                    updateSprite(i);
                                    if (actionType == 2) {

                                        for (byte e = 1; e < 5; e++) {
                                            if (objectTable[i + e][0] == 28 && objectTable[i + e][5] == 9) {
                                                // The finish runs only for the type 28 at i + 3 in
                                                // state 9, once objectTable[2] is done (state 8).
                                                if (e == 3 && objectTable[2][5] == 8) {
                                                    // exitFlag counts frames of the finish. Counts 1 to
                                                    // 4 paint frame objectTable[i][4], 5 to 9 paint 70, 10
                                                    // to 15 paint nothing, and at 16 the level is scored
                                                    // and closed.
                                                    if (++exitFlag < 5) {
                                                        paintLayers((short) (objectTable[i][1] + objectTable[i][6]), objectTable[i][2], (byte) objectTable[i][4]);
                                                        // A return here leaves updateSprites early: later
                                                        // sprites are neither updated nor drawn this frame,
                                                        // and resetFlag does not advance.
                                                        return;
                                                    } else if (exitFlag >= 5 && exitFlag < 10) {
                                                        paintLayers((short) (objectTable[i][1] + objectTable[i][6]), objectTable[i][2], (byte) 70);

                                                        return;
                                                    } else if (exitFlag > 15) {
                                                        exitFlag = 0;
                                                        score += 200;
                                                        musicFlag++;
                                                        hudState = 1;
                                                        currentTime = System.currentTimeMillis();
                                                        // Time bonus is 500 minus the whole seconds since
                                                        // startTime, floored at 0: 320 s gives 180, and 600
                                                        // s gives 0.
                                                        timeBonus = (short) (500 - (currentTime - startTime) / 1000);
                                                        if (timeBonus < 0) {
                                                            timeBonus = 0;
                                                        }
                                                        updateScore();
                                                        saveRecords();
                                                        screenState = 0x38;
                                                    }
                                                    return;
                                                }
                                                drawTransformedTile((int) objectTable[i][1] + objectTable[i][6],
                                                        (int) objectTable[i][2],
                                                        60, 1,
                                                        paletteIdx);
                                            }
                                        }

                                    } else if (actionType != 1) {
                                        if (objectTable[i][4] != 70)
                                            drawTransformedTile((int) objectTable[i][1] + objectTable[i][6],
                                                    (int) objectTable[i][2],
                                                    objectTable[i][4], 1, paletteIdx);
                                    }
                                } else {
                                    // With actionType 6, each type 28 in state 9 among the next
                                    // four sprites is sent back up in state 7 from this sprite's
                                    // x. The one at i + 3 is skipped while objectTable[2] is done.
                                    try {
                                        for (byte e = 1; e < 5; e++) {
                                            if (objectTable[i + e][0] == 28 && objectTable[i + e][5] == 9) {
                                                if (!(e == 3 && objectTable[2][5] == 8)) {
                                                    objectTable[i + e][11] = 0;
                                                    objectTable[i + e][5] = 7;
                                                    frozen = 1;
                                                    objectTable[i + e][8] = (short) (objectTable[i][1] + objectTable[i][6]);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    objectTable[i][7] = 0;
                                }
                                if (animPhase == 1 || animPhase == 2) {
                                    drawTransformedTile(attackX, attackY, attackWidth, 0, direction);
                                    attackX += (direction == 0 ? +4 : -4);
                                    short worldTile = (short) (tileMap[attackY / 8 * mapWidth + attackX / 8] & 0x7FFF);
                                    if (worldTile > 468 && worldTile != 505 && worldTile != 509 && worldTile != 504) {
                                        animPhase = 0;
                                        attackX = 0;
                                        attackY = 0;
                                    }
                                }
                                // The attack hurts the player here only at width 16 and only while
                                // it is moving.
                                if (boxesOverlap(attackX, attackY, attackWidth, direction, playerX + cameraX2, playerY + cameraY2, spriteFrame, facing) == 1 &&
                                        ((attackWidth == 16) && ((animPhase == 1) || (animPhase == 2))) && playerState != 17 && playerState != 18) {
                                    animPhase = 0;
                                    attackX = 0;
                                    attackY = 0;
                                    energy -= 20;
                                    frameCounter = -1;
                                    playerState = 17;
                                    bonusCount = direction;
                                }
                            } catch (Exception e) {
                            }
                            break;
                        }
                        case 21:
                            danceFrame = 62;

                            attackTimer = 1;

                            if (objectTable[i][5] == 0) {
                                // The drop [4] grows 10 px per frame until it reaches [7].
                                if (objectTable[i][4] < objectTable[i][7]) {
                                    objectTable[i][4] += 10;
                                } else {
                                    // Once the drop reaches [7], the three tiles under the block
                                    // around its landing tile are set to 483 on every frame. With
                                    // y 40, drop 30, x 80 and shift 0, the centre is 9 * 128 + 10
                                    // = 1162, so tiles 1161 to 1163 are set.
                                    tileIndex = (short) ((((objectTable[i][2] + objectTable[i][4] + 6) / 8)) * 128 + (objectTable[i][1] + objectTable[i][3]) / 8);
                                    tileMap[(int) tileIndex - 1] = 483;
                                    tileMap[(int) tileIndex] = 483;
                                    tileMap[(int) tileIndex + 1] = 483;
                                }
                            }

                            if (playerState != 18) {
                                if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1] + objectTable[i][3], objectTable[i][2], 62, 0) == 1 && objectTable[i][5] == 1) {
                                    alert = 1;
                                    // This applies only while touching and while [5] is 1. Keys -1
                                    // or 50 let go. In state 9, so does -3 or 52 while facing 0,
                                    // or -4 or 54 while facing 4. Letting go steps the player back
                                    // 4 px into state 0.
                                    if (lastKey == -1 || lastKey == 50 || ((((lastKey == -3 || lastKey == 52) && facing == 0)
                                            || ((lastKey == -4 || lastKey == 54) && facing == 4)) && playerState == 9)) {
                                        playerX += (facing == 0 ? -4 : 4);
                                        playerState = 0;
                                        frameCounter = 0;
                                    } else if (playerState != 9) {
                                        if (lastKey == 53) {
                                            if (playerState != 7 && playerState != 14 && playerState != 12 && playerState != 11) {
                                                playerState = 0;
                                                frameCounter = 0;
                                            }
                                        } else {
                                            if (playerState == 7 || playerState == 14) {
                                                playerState = 0;
                                                frameCounter = 0;
                                            } else {
                                                // State 9 starts only when the player faces the side
                                                // stored in [6].
                                                if (facing == objectTable[i][6]) playerState = 9;
                                            }
                                            frameCounter = 0;
                                        }
                                    } else {
                                        // In state 9 with the key held, the opposite key pair
                                        // moves block and view together by 2 px.
                                        if (((lastKey == -3 || lastKey == 52) && facing == 4) || ((lastKey == -4 || lastKey == 54) && facing == 0)) {
                                            if (playerState == 9 && keyHeld == 1) {
                                                // In stage 3, once sprites 4 and 5 are both in state
                                                // 1, their drop targets [7] are rewritten: 24 and 68
                                                // when 4 moves, 10 and 84 when 5 moves.
                                                if (chapter == 3) if (i == 4 && objectTable[4][5] == 1 && objectTable[5][5] == 1) {
                                                    objectTable[i][7] = 8 * 3;
                                                    objectTable[i + 1][7] = 8 * 8 + 4;
                                                } else if (i == 5 && objectTable[4][5] == 1 && objectTable[5][5] == 1) {
                                                    objectTable[i - 1][7] = 8 + 2;
                                                    objectTable[i][7] = 8 * 10 + 4;
                                                }
                                                if (objectTable[i][6] == 0) {
                                                    objectTable[i][3] += 2;
                                                    playerX += 2;
                                                } else {
                                                    objectTable[i][3] -= 2;
                                                    playerX -= 2;
                                                }

                                                // The shift [3] grows 2 px per frame. At 16, after 8
                                                // frames, it is folded into a 25 px move of [1], and
                                                // the block goes back to dropping ([5] 0).
                                                if (objectTable[i][6] == 0 && objectTable[i][3] >= (15)) {
                                                    objectTable[i][3] = 0;
                                                    objectTable[i][1] += 25;
                                                    playerState = 0;
                                                    frameCounter = 0;
                                                    objectTable[i][5] = 0;
                                                } else if (objectTable[i][6] != 0 && objectTable[i][3] <= -(15)) {
                                                    objectTable[i][3] = 0;
                                                    objectTable[i][1] -= 25;
                                                    playerState = 0;
                                                    frameCounter = 0;
                                                    objectTable[i][5] = 0;
                                                    // In stage 3, moving sprite 4 this way starts sprite
                                                    // 6 when it is a type 55.
                                                    if (chapter == 3) if ((objectTable[6][0] == 55) && i == 4) objectTable[6][6] = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            drawTransformedTile((int) objectTable[i][1] + objectTable[i][3],
                                    (int) objectTable[i][2] + objectTable[i][4],
                                    62, 1, 0);
                            break;
                        case 24:
                            try {
                                if (objectTable[i][3] < 2) {
                                    danceFrame = 34;
                                    attackTimer = 1;
                                    if (objectTable[i][4] == 0) {
                                        drawTransformedTile(objectTable[i][1],
                                                objectTable[i][2],
                                                34, 1, 0);
                                        fallState = 0;
                                        // Only effect type 51 counts. It uses up the effect, sets
                                        // fallState 1 and moves [3] to 5, so this branch never
                                        // runs again.
                                        if (boxesOverlap(playerX + effectOffsetX + cameraX2, effectY, effectType, effectDir, objectTable[i][1], objectTable[i][2], 34, 0) == 1 &&
                                                effectType == 51) {
                                            objectTable[i][4] = 1;
                                            fallState = 1;
                                            animStep = 0;
                                            effectOffsetX = 0;
                                            effectY = 0;
                                            objectTable[i][3] = 5;
                                            danceFrame = 0;

                                            attackTimer = 0;

                                            drawTransformedTile(objectTable[i][1],
                                                    objectTable[i][2],
                                                    69, 1, 0);
                                            drawTransformedTile(objectTable[i][1],
                                                    objectTable[i][2],
                                                    69, 1, 4);
                                            drawTransformedTile(objectTable[i][1],
                                                    objectTable[i][2],
                                                    69, 1, 5);
                                            drawTransformedTile(objectTable[i][1],
                                                    objectTable[i][2],
                                                    69, 1, 7);
                                        }
                                    }
                                } else {
                                    danceFrame = 0;

                                    attackTimer = 0;

                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 25:
                            if (objectTable[i][3] == 0) {
                                danceFrame = 19;
                                attackTimer = 1;
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2],
                                        19, 1, 0);

                                byte offset = 0;

                                // offset stays 0 except with fallState 1, key 53 and facing 4,
                                // which moves the box 10 px right. The box also widens from tile
                                // 19 to 35 under fallState 1 with key 53.
                                if (fallState == 1 && lastKey == 53 && facing == 0) {
                                    offset = 0;
                                } else if (fallState == 1 && lastKey == 53 && facing == 4) {
                                    offset = 10;
                                }

                                if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, 0, facing, objectTable[i][1] + offset, objectTable[i][2], 35, 0) == 1) {
                                    pushedBlock = i;
                                }
                                // Overlap pushes the player back 6 px against the facing
                                // direction, stops them (state 0) and sets doorOpen. Without
                                // overlap, doorOpen is cleared every frame.
                                if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, 0, facing, objectTable[i][1] + offset, objectTable[i][2], fallState == 1 && lastKey == 53 ? 35 : 19, 0) == 1) {
                                    pushedBlock = i;
                                    doorOpen = 1;
                                    playerState = 0;
                                    frameCounter = 0;
                                    playerX += (facing == 0 ? -6 : 6);
                                } else {
                                    doorOpen = 0;
                                }
                            } else {
                                danceFrame = 0;

                                attackTimer = 0;

                                // The tile is raised 6 px when y % 8 is 6 and 2 px otherwise. [4]
                                // 1 shifts it 12 px right.
                                drawTransformedTile((int) objectTable[i][1] + (objectTable[i][4] == 1 ? 12 : 0),
                                        (int) objectTable[i][2] - (objectTable[i][2] % (8) == 6 ? 6 : 2),
                                        20, 1, 4);
                                drawTransformedTile((int) objectTable[i][1] + (objectTable[i][4] == 1 ? 12 : 0),
                                        (int) objectTable[i][2] - (objectTable[i][2] % (8) == 6 ? 6 : 2),
                                        20, 1, 0);
                            }
                            break;
                        case 26:
                            danceFrame = 0;

                            attackTimer = 0;

                            drawTransformedTile((int) objectTable[i][1],
                                    (int) objectTable[i][2],
                                    2, 1, 0);
                            drawTransformedTile((int) objectTable[i][1],
                                    (int) objectTable[i][2],
                                    2, 1, 4);
                            // The probe sits 8 px in front of the player and is tested 20 px below
                            // the sprite.
                            if (boxesOverlap(playerX + cameraX2 - (facing == 0 ? 8 : -8), playerY + cameraY2, 0, facing, objectTable[i][1], objectTable[i][2] + 20, 52, 0) == 1 && objectTable[i][4] < 10) {
                                alphaLevel = i;
                            }
                            // This runs only once [4] is above 0. Counts 1 to 9 alternate
                            // transforms 0 and 4 by parity and hold animating at 1; at 10 it
                            // stops.
                            if (objectTable[i][4] < 10 && objectTable[i][4] > 0) {
                                drawTransformedTile((int) objectTable[i][1],
                                        (int) objectTable[i][2] + 17,
                                        3, 1, objectTable[i][4] % 2 == 0 ? 0 : 4);
                                animating = 1;
                                objectTable[i][4]++;
                                if (objectTable[i][4] >= 10) {
                                    animating = 0;
                                }
                            }
                            break;
                        case 27:
                            // Touching this item ends the level and moves on to stage 5.
                            if (objectTable[i][4] == 1) {
                                danceFrame = 21;

                                attackTimer = 1;

                                if (objectTable[i][3] < 5) {
                                    drawTransformedTile((int) objectTable[i][1],
                                            (int) (objectTable[i][2]) - objectTable[i][3],
                                            21, 1, 0);
                                } else {
                                    drawTransformedTile((int) objectTable[i][1],
                                            (int) objectTable[i][2] - 8 + objectTable[i][3],
                                            21, 1, 0);
                                }
                                objectTable[i][3] = (short) ((objectTable[i][3] < 9) ? objectTable[i][3] + 1 : 0);
                                if (boxesOverlap(playerX + cameraX2, playerY + cameraY2, spriteFrame, facing, objectTable[i][1], objectTable[i][2], 21, 0) == 1) {
                                    try {
                                        // The 400 ms sleep blocks this thread.
                                        Thread.sleep(400);
                                    } catch (Exception ex) {
                                    }
                                    screenState = 3;
                                    // repaint with serviceRepaints makes screen 3 paint before the
                                    // reset below.
                                    repaint();
                                    serviceRepaints();
                                    chapter = 5;
                                    pieces = 5;
                                    updateScore();
                                    resetLevel();
                                    roundStatus = 0;
                                    loadGame();
                                    // lives is assigned after loadGame and before saveGame.
                                    lives = 1;
                                    saveGame();
                                    frameCounter = 0;
                                    screenState = 101;
                                    fade = 0;
                                    bonusScore += 100;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // attackTimer and danceFrame, set by the case above for this sprite, decide
                    // whether it stops the player's thrown effect. With attackTimer 1, the effect
                    // is cleared when its box meets tile danceFrame at the sprite and the two are
                    // under 20 px apart vertically. Type 15 is tested at its moving head
                    // (attackPixelY - 5). Type 24 is left out because it handles its own hit.
                    if (attackTimer == 1 && animStep != 0 &&
                            boxesOverlap(playerX + cameraX2 + effectOffsetX, effectY, effectType, effectDir, objectTable[i][1], objectTable[i][0] == 15 ? attackPixelY - 5 : (int) objectTable[i][2], danceFrame, 0) == 1
                            && Math.abs(effectY - (objectTable[i][0] == 15 ? attackPixelY - 5 : (int) objectTable[i][2])) < 20
                            && objectTable[i][0] != 24) {
                        animStep = 0;
                        effectOffsetX = 0;
                        effectY = 0;
                    }
                    // The same blocking applies to the moving attack at attackX, attackY; it is
                    // parked at 0,0 with animPhase 0.
                    if (attackTimer == 1 && (animPhase == 1 || animPhase == 2) &&
                            boxesOverlap(attackX, attackY, attackWidth, effectDir, objectTable[i][1], objectTable[i][0] == 15 ? attackPixelY - 5 : (int) objectTable[i][2], danceFrame, 0) == 1
                    ) {
                        animPhase = 0;
                        attackX = 0;
                        attackY = 0;
                    }

                } catch (Exception er) {
                }

            }
        }
        // resetFlag stays within 0 to 119.
        resetFlag++;

        if (resetFlag >= 120) {
            resetFlag = 0;
        }
    }

    /**
     * Fields are written in a fixed order that loadGame reads back one by one. Adding, removing or
     * reordering a write here needs the same change there, or every later value is misread.
     */
    public void saveGame() throws Exception {
        // elapsedTime is taken before serializing, so the stored value covers play up to this
        // call.
        this.elapsedTime = System.currentTimeMillis() - startTime;
        RecordStore rs;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeShort(playerX);
        dos.writeShort(playerY);
        dos.writeShort(cameraX2);
        dos.writeShort(cameraY2);
        dos.writeByte(playerState);
        dos.writeByte(facing);
        dos.writeShort(fallDistance);
        dos.writeByte(chapter);
        dos.writeByte(energy);
        dos.writeByte(weapon);
        dos.writeInt(score);
        dos.writeInt(bonusScore);
        dos.writeByte(ammo[0]);
        dos.writeByte(ammo[1]);
        dos.writeByte(musicFlag);
        dos.writeLong(currentTime);
        dos.writeLong(startTime);
        dos.writeLong(this.elapsedTime);
        dos.writeLong(frameStartTime);
        dos.writeByte(checkpoint);
        dos.writeByte(lives);
        // Counts are stored as single signed bytes and walked with byte counters, so the sprite
        // count and each row length must stay at most 127.
        dos.writeByte(objectTable.length);
        for (byte i = 0; i < objectTable.length; i++) {
            dos.writeByte(objectTable[i].length);
            for (byte b = 0; b < objectTable[i].length; b++) {
                // sprites of type 5 or 55 with the flag at index 5 set are reset before saving
                if ((objectTable[i][0] == 5 || objectTable[i][0] == 55) && objectTable[i][5] == 1) {
                    short s = objectTable[i][2];
                    objectTable[i][2] = (short) (s - (objectTable[i][3] * 8));
                    objectTable[i][4] = 0;
                    objectTable[i][5] = 0;
                }
                dos.writeShort(objectTable[i][b]);
            }
        }
        byte[] data = baos.toByteArray();
        // The store holds a single record. The first save adds it and later saves overwrite record
        // 1, which relies on the first added record getting ID 1.
        rs = RecordStore.openRecordStore("d", true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
        dos.close();
        dos = null;
        baos.close();
        baos = null;
        System.gc();
    }

    public boolean loadGame() {
        flashFrame = 2;
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        // A missing or truncated record makes a read throw. The method then returns false, but
        // fields read before the failure keep their new values.
        try {
            rs = RecordStore.openRecordStore("d", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                if (data != null) {
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    // The record bytes are already in memory, so the store can be closed before
                    // parsing.
                    rs.closeRecordStore();
                    playerX = dis.readShort();
                    playerY = dis.readShort();
                    cameraX2 = dis.readShort();
                    cameraY2 = dis.readShort();
                    playerState = dis.readByte();
                    // The stored value is read only to keep the stream aligned; a loaded game
                    // always resumes with playerState 0.
                    playerState = 0;
                    facing = dis.readByte();
                    fallDistance = dis.readShort();
                    chapter = dis.readByte();
                    if (roundStatus == 1) {
                        energy = dis.readByte();
                        weapon = dis.readByte();
                        score = dis.readInt();
                        bonusScore = dis.readInt();
                        ammo[0] = dis.readByte();
                        ammo[1] = dis.readByte();
                    } else {
                        // When the saved fields are not read, 12 bytes are skipped to stay
                        // aligned: energy 1, weapon 1, score 4, bonusScore 4 and the two
                        // ammo bytes 1 each.
                        dis.skipBytes(12);
                    }
                    musicFlag = dis.readByte();
                    currentTime = dis.readLong();
                    startTime = dis.readLong();
                    this.elapsedTime = dis.readLong();
                    frameStartTime = dis.readLong();
                    checkpoint = dis.readByte();
                    lives = dis.readByte();
                    byte enemyLen = dis.readByte();
                    // The old table is dropped and collected before the new one is allocated, so
                    // both are never held at once.
                    objectTable = null;
                    System.gc();
                    objectTable = new short[enemyLen][];
                    for (byte i = 0; i < enemyLen; i++) {
                        byte spriteLen = dis.readByte();
                        objectTable[i] = new short[spriteLen];
                        for (byte j = 0; j < spriteLen; j++) {
                            objectTable[i][j] = dis.readShort();
                        }
                    }
                    // The saved health is overwritten, so a loaded game always starts at 100.
                    energy = 100;
                }
                dis.close();
                bais.close();
                data = null;
                bais = null;
                dis = null;
                System.gc();
                return true;
            }
            bais = null;
            dis = null;
            System.gc();
            return false;
        } catch (Exception e) {
            bais = null;
            dis = null;
            System.gc();
            return false;
        } catch (Throwable th) {
            bais = null;
            dis = null;
            System.gc();
            throw th;
        }
    }

    /**
     * Advances one sprite by one tick. Row entries as used here: 0 type, 1 base x, 2 y, 3 packed
     * direction and state, 4 frame, 5 width of the offset range, 6 x offset from index 1, 7 hits
     * taken. Dir 0 moves toward larger x and dir 4 toward smaller x.
     */
    public void updateSprite(byte index) {
        // Any exception, such as an index past a short row or an empty frame row, ends the update
        // quietly and leaves indices 3 and 4 as they were.
        try {
            // Frame 72 is not in frameTable2, so a type 1 sprite holding it is moved onto 75 before
            // animating.
            if (objectTable[index][0] == 1 && objectTable[index][4] == 72) {
                objectTable[index][4] = 75;
            }
            // index 3 holds direction * 10 + state
            byte frame = (byte) objectTable[index][4];
            byte state = (byte) (objectTable[index][3] % 10);
            byte dir = (byte) (objectTable[index][3] / 10);
            byte width = (byte) objectTable[index][5];
            byte[][] frames;
            if (objectTable[index][0] == 1) {
                frames = frameTable2;
            } else if (objectTable[index][0] == 2) {
                frames = frameTable3;
            } else if (objectTable[index][0] == 3) {
                frames = frameTable4;
            } else {
                frames = defaultFrames;
            }
            switch (state) {
                case 0:
                    if (resetFlag % 5 == 0) {
                        // Every fifth tick the sprite steps 4 px along its direction and advances
                        // its walk frame.
                        objectTable[index][6] += dir == 0 ? 4 : -4;
                        // Frames count up to the row's last entry and then wrap to the first: with
                        // {75, 76} the sequence is 75, 76, 75. A frame at or above the last entry
                        // also wraps.
                        frame = frame >= frames[state][frames[state].length - 1] ? frames[state][0] : (byte) (frame + 1);
                    }
                    // flipState 1 is cleared once the player is more than 20 px from the sprite's
                    // current x.
                    if (flipState == 1 && Math.abs(objectTable[index][1] + objectTable[index][6] - (playerX + cameraX2)) > 20) {
                        flipState = 0;
                    }
                    // In this state type 1 only turns and checks contact, then leaves; it never
                    // starts an attack here.
                    if (objectTable[index][0] == 1) {
                        // The player counts as on the sprite's level only when player y minus 4
                        // equals the sprite y exactly. Inside the range the sprite turns toward a
                        // player up to 90 px away, and otherwise turns back at the range ends.
                        if (playerX + cameraX2 > objectTable[index][1] && playerX + cameraX2 < objectTable[index][1] + width && flipState == 0
                                && playerY + cameraY2 - 4 == objectTable[index][2]) {
                            if (objectTable[index][1] + objectTable[index][6] - 90 < playerX + cameraX2
                                    && objectTable[index][1] + objectTable[index][6] > playerX + cameraX2) {
                                dir = 4;
                            } else if (objectTable[index][1] + objectTable[index][6] + 90 > playerX + cameraX2
                                    && objectTable[index][1] + objectTable[index][6] < playerX + cameraX2) {
                                dir = 0;
                            } else if (objectTable[index][6] > width) {
                                dir = 4;
                            } else if (objectTable[index][6] < 0) {
                                dir = 0;
                            }
                        } else if (playerX + cameraX2 > objectTable[index][1] - 20 && playerX + cameraX2 < objectTable[index][1]
                                && objectTable[index][1] + objectTable[index][6] < objectTable[index][1] + 40
                                && playerY + cameraY2 - 4 == objectTable[index][2]) {
                            dir = 0;
                        } else if (playerX + cameraX2 < objectTable[index][1] + width + 20 && playerX + cameraX2 > objectTable[index][1] + width
                                && objectTable[index][1] + objectTable[index][6] > objectTable[index][1] + width - 40
                                && playerY + cameraY2 - 4 == objectTable[index][2]) {
                            dir = 4;
                        } else if (objectTable[index][6] > width) {
                            dir = 4;
                        } else if (objectTable[index][6] < 0) {
                            dir = 0;
                        }
                        if (boxesOverlap(objectTable[index][1] + objectTable[index][6], objectTable[index][2], objectTable[index][4], dir,
                                playerX + cameraX2, playerY + cameraY2 - 4, spriteFrame, facing) == 1) {
                            playerBlocked = true;
                            break;
                        }
                        playerBlocked = false;
                        break;
                    }
                    // Other types react to a player inside the x range and within a vertical band:
                    // sprite y - 16 < player y < sprite y + 40.
                    if (playerX + cameraX2 > objectTable[index][1] && playerX + cameraX2 < objectTable[index][1] + width
                            && playerY + cameraY2 > objectTable[index][2] - 16 && playerY + cameraY2 - 40 < objectTable[index][2]
                            && flipState == 0) {
                        // Within 10 px the sprite snaps its offset onto the player's x.
                        if (objectTable[index][1] + objectTable[index][6] - 10 < playerX + cameraX2
                                && objectTable[index][1] + objectTable[index][6] > playerX + cameraX2) {
                            dir = 4;
                            objectTable[index][6] = (short) (playerX + cameraX2 - objectTable[index][1]);
                        } else if (objectTable[index][1] + objectTable[index][6] + 10 > playerX + cameraX2
                                && objectTable[index][1] + objectTable[index][6] < playerX + cameraX2) {
                            dir = 0;
                            objectTable[index][6] = (short) (playerX + cameraX2 - objectTable[index][1]);
                        } else if (objectTable[index][1] + objectTable[index][6] - 60 < playerX + cameraX2
                                && objectTable[index][1] + objectTable[index][6] - 20 > playerX + cameraX2 && animPhase == 0) {
                            // Between 20 and 60 px away, with no hit effect active, the sprite
                            // starts state 5 and records its direction in direction. Only a sprite
                            // whose index 3 is 0 is held back while playerState is 7 or 14.
                            if (objectTable[index][3] != 0 || playerState != 7 && playerState != 14) {
                                dir = 4;
                                state = 5;
                                direction = dir;
                                resetFlag = 0;
                            }
                        } else if (objectTable[index][1] + objectTable[index][6] + 60 > playerX + cameraX2
                                && objectTable[index][1] + objectTable[index][6] + 20 < playerX + cameraX2 && animPhase == 0) {
                            if (objectTable[index][3] != 0 || playerState != 7 && playerState != 14) {
                                dir = 0;
                                state = 5;
                                direction = dir;
                                resetFlag = 0;
                            }
                        } else if (objectTable[index][6] > width) {
                            dir = 4;
                        } else if (objectTable[index][6] < 0) {
                            dir = 0;
                        }
                    } else if (playerX + cameraX2 > objectTable[index][1] - 20 && playerX + cameraX2 < objectTable[index][1]
                            && objectTable[index][1] + objectTable[index][6] < objectTable[index][1] + 40
                            && playerY + cameraY2 - 4 == objectTable[index][2] && objectTable[index][0] != 20) {
                        // Type 20 skips these edge turns and only reverses at the range limits.
                        dir = 0;
                    } else if (playerX + cameraX2 < objectTable[index][1] + width + 20 && playerX + cameraX2 > objectTable[index][1] + width
                            && objectTable[index][1] + objectTable[index][6] > objectTable[index][1] + width - 40
                            && playerY + cameraY2 - 4 == objectTable[index][2] && objectTable[index][0] != 20) {
                        dir = 4;
                    } else if (objectTable[index][6] > width) {
                        dir = 4;
                    } else if (objectTable[index][6] < 0) {
                        dir = 0;
                    }
                    // For type 20 the box test always uses frame 71 instead of index 4.
                    if (boxesOverlap(objectTable[index][1] + objectTable[index][6], objectTable[index][2],
                            objectTable[index][0] == 20 ? 71 : (int) objectTable[index][4], dir, playerX + cameraX2, playerY + cameraY2,
                            spriteFrame, facing) == 1 && playerState != 17 && playerState != 18 && playerState != 21 && state != 17
                            && state != 1 && state != 2) {
                        playerBlocked = true;
                        // While playerState is 10, contact counts as a hit on the sprite. It turns
                        // toward the player, enters state 1, and its count in index 7 rises by
                        // one.
                        if (playerState == 10) {
                            if (state != 1) {
                                dir = (byte) (playerX + cameraX2 < objectTable[index][1] + objectTable[index][6] ? 4 : 0);
                                state = 1;
                                objectTable[index][7]++;
                                resetFlag = 1;
                            }
                            break;
                        }
                        if (state != 4) {
                            dir = (byte) (playerX + cameraX2 < objectTable[index][1] + objectTable[index][6] ? 4 : 0);
                            frame = frames[4][0];
                            state = 4;
                            resetFlag = 0;
                            // Contact with type 3 resets the player's state fields to 0 and sets
                            // hidden and doorOpen.
                            if (objectTable[index][0] == 3) {
                                hidden = 1;
                                doorOpen = 1;
                                playerState = 0;
                                frameCounter = 0;
                                keyHeld = 0;
                                lastKey = 0;
                            }
                        }
                        break;
                    }
                    playerBlocked = false;
                    break;
                case 1:
                    if (resetFlag % 2 == 0) {
                        state = 7;
                        frame = frames[7][0];
                        resetFlag = 1;
                        // && binds before ||, so types 2 and 3 fall at 6 hits and every type falls
                        // at 8. At 3 per player strike, types 2 and 3 fall after two strikes (6)
                        // and others after three (9). Type 20 gets 2 per strike and needs four
                        // (8).
                        if ((objectTable[index][0] == 2 || objectTable[index][0] == 3) && objectTable[index][7] >= 6 || objectTable[index][7] >= 8) {
                            if (playerState == 10) {
                                playerState = 13;
                                frameCounter = 0;
                            }
                            state = 2;
                            frame = frames[2][0];
                            resetFlag = 1;
                        }
                    }
                    if (boxesOverlap(objectTable[index][1] + objectTable[index][6], objectTable[index][2], objectTable[index][4], dir,
                            playerX + cameraX2, playerY + cameraY2, spriteFrame, facing) == 1 && playerState != 17
                            && playerState != 18 && playerState != 21 && state != 17 && state != 1 && state != 2) {
                        playerBlocked = true;
                        break;
                    }
                    playerBlocked = false;
                    break;
                case 2:
                    animStep = 0;
                    effectOffsetX = 0;
                    effectY = 0;
                    // For the first three ticks the first frame shows and sound 4 plays. From tick
                    // 3 on, points are added and the sprite moves to state 6, which no case here
                    // handles.
                    if (resetFlag < 3) {
                        frame = frames[state][0];
                        playSound((byte) 4);
                    } else {
                        sound = null;
                        frame = frames[state][1];
                        if (resetFlag >= 3) {
                            // Type 1 gives 20 points, types 2 and 3 give 30, and other types give
                            // none.
                            if (objectTable[index][0] != 2 && objectTable[index][0] != 3) {
                                if (objectTable[index][0] == 1) {
                                    score += 20;
                                    musicFlag++;
                                }
                            } else {
                                score += 30;
                                musicFlag++;
                            }
                            state = 6;
                        }
                    }
                    playerBlocked = false;
                    break;
                case 4:
                    if (objectTable[index][0] == 1) {
                        return;
                    }
                    if (resetFlag % 4 == 0) {
                        frame = frames[4][1];
                    }
                    if (boxesOverlap(objectTable[index][1] + objectTable[index][6], objectTable[index][2], objectTable[index][4], dir,
                            playerX + cameraX2, playerY + cameraY2, spriteFrame, facing) == 1 && playerState != 17
                            && playerState != 18 && state != 17 && state != 1 && state != 2) {
                        playerBlocked = true;
                        if (playerState == 10) {
                            if (state != 1) {
                                objectTable[index][7]++;
                                resetFlag = 1;
                                state = 1;
                                frame = frames[1][0];
                            }
                            break;
                        }
                        if (state != 4 && state != 5 || playerState == 18 || playerState == 17 || playerState == 21) {
                            break;
                        }
                        // flipState becomes 1 or 2 from the parity of the current second. A 2
                        // right after a 2 is turned into 1, so two 2s in a row never happen.
                        flipState = (byte) (int) (System.currentTimeMillis() / 1000L % 2L + 1L);
                        if (jumpState == flipState && flipState == 2) {
                            flipState = 1;
                        }
                        jumpState = flipState;
                        // Type 3 only strikes after more than 10 ticks of contact: 15 damage, a 12
                        // px shove along the sprite's direction, and the player set to face the
                        // opposite way (4 - dir).
                        if (objectTable[index][0] == 3 && resetFlag > 10) {
                            doorOpen = 0;
                            hidden = 0;
                            if (jumpState == 2) {
                                frameCounter = -1;
                            }
                            if (playerState != 18 && playerState != 17) {
                                playerState = 17;
                            }
                            energy -= 15;
                            bonusCount = dir;
                            facing = (byte) (4 - dir);
                            playerX += (byte) (bonusCount == 0 ? 12 : -12);
                            lastKey = 0;
                            keyHeld = 0;
                            playerBlocked = false;
                            state = 7;
                            frame = frames[7][0];
                            resetFlag = 0;
                            break;
                        }
                        if (objectTable[index][0] != 3 && playerState != 17 && playerState != 18) {
                            // Type 2 deals 15 damage and other types deal 20.
                            energy -= objectTable[index][0] == 2 ? 15 : 20;
                            frameCounter = -1;
                            playerState = 17;
                            bonusCount = dir;
                            resetFlag = 0;
                        }
                        break;
                    }
                    // After contact ends, flipState 0 or 1 sends the sprite to state 7 on the next
                    // multiple of 5 ticks, while flipState 2 restarts state 4 instead.
                    if (flipState == 1 && (state == 4 || state == 5)) {
                        if (resetFlag % 5 == 0) {
                            playerBlocked = false;
                            state = 7;
                            frame = frames[7][0];
                            resetFlag = 1;
                        }
                        break;
                    }
                    if (flipState == 0 && (state == 4 || state == 5)) {
                        if (resetFlag % 5 == 0) {
                            playerBlocked = false;
                            state = 7;
                            frame = frames[7][0];
                            resetFlag = 1;
                            flipState = 0;
                        }
                        break;
                    }
                    if (flipState == 2 && (state == 4 || state == 5) && resetFlag % 5 == 0) {
                        playerBlocked = false;
                        state = 4;
                        frame = frames[4][0];
                        if (objectTable[index][0] == 3) {
                            hidden = 1;
                        }
                        resetFlag = 1;
                        flipState = 0;
                    }
                    break;
                case 5:
                    if (objectTable[index][0] == 1) {
                        return;
                    }
                    if (boxesOverlap(objectTable[index][1] + objectTable[index][6], objectTable[index][2], objectTable[index][4], dir,
                            playerX + cameraX2, playerY + cameraY2, spriteFrame, facing) == 1 && playerState != 17
                            && playerState != 18 && playerState != 21 && state != 17 && state != 1 && state != 2) {
                        playerBlocked = true;
                        if (playerState == 10) {
                            if (state != 1) {
                                state = 1;
                                objectTable[index][7]++;
                                resetFlag = 1;
                            }
                        } else if (state != 4) {
                            dir = (byte) (playerX + cameraX2 < objectTable[index][1] + objectTable[index][6] ? 4 : 0);
                            frame = frames[4][0];
                            state = 4;
                            resetFlag = 0;
                            if (objectTable[index][0] == 3) {
                                hidden = 1;
                                doorOpen = 1;
                                playerState = 0;
                                frameCounter = 0;
                                keyHeld = 0;
                                lastKey = 0;
                            }
                        }
                    } else {
                        playerBlocked = false;
                    }
                    // The attack shows each frame of row 5 for 5 ticks. A three-frame row runs
                    // ticks 0 to 14, and at tick 15 the sprite goes to state 7.
                    if (resetFlag / 5 < frames[5].length) {
                        frame = frames[5][resetFlag / 5];
                        // The hit effect is set once, at tick 5. It is 52 px wide for type 2 and
                        // 16 otherwise, placed 15 px ahead of the sprite, with its top 8 or 6 px
                        // above the sprite y.
                        if (resetFlag == 5 && animPhase == 0) {
                            animPhase = 1;
                            attackWidth = (short) (objectTable[index][0] == 2 ? 52 : 16);
                            attackX = (short) (objectTable[index][1] + objectTable[index][6] + (dir == 0 ? 15 : -15));
                            attackY = (short) (objectTable[index][0] == 2 ? objectTable[index][2] - 8 : objectTable[index][2] - 6);
                        }
                        break;
                    }
                    state = 7;
                    frame = frames[7][0];
                    resetFlag = 1;
                    break;
                case 7:
                    if (objectTable[index][0] == 1) {
                        // Type 1 rests 15 ticks and other types 5 before walking again. flipState
                        // 1 makes the sprite walk back the way it came.
                        if (resetFlag % 15 == 0) {
                            state = 0;
                            frame = frameTable2[0][1];
                            playerBlocked = false;
                            if (flipState == 1) {
                                dir = (byte) (4 - dir);
                            } else {
                                flipState = 0;
                            }
                        }
                        if (boxesOverlap(objectTable[index][1] + objectTable[index][6], objectTable[index][2], objectTable[index][4], dir,
                                playerX + cameraX2, playerY + cameraY2 - 4, spriteFrame, facing) == 1 && state != 1) {
                            playerBlocked = true;
                            break;
                        }
                        playerBlocked = false;
                        break;
                    }
                    if (resetFlag % 5 == 0) {
                        state = 0;
                        frame = frames[0][0];
                        if (flipState == 1) {
                            dir = (byte) (4 - dir);
                        }
                    }
                    if (boxesOverlap(objectTable[index][1] + objectTable[index][6], objectTable[index][2], objectTable[index][4], dir,
                            playerX + cameraX2, playerY + cameraY2, spriteFrame, facing) == 1 && playerState != 18) {
                        playerBlocked = true;
                        state = 4;
                        frame = frames[4][0];
                        if (objectTable[index][0] == 3) {
                            hidden = 1;
                        }
                        break;
                    }
                    playerBlocked = false;
                    break;
                default:
                    break;
            }
            // the player's attack box against this sprite
            if (boxesOverlap(playerX + effectOffsetX + cameraX2, effectY, effectType, effectDir, objectTable[index][1] + objectTable[index][6],
                    objectTable[index][2], objectTable[index][4], dir) == 1 && animStep == 1 && state != 1 && state != 2) {
                // A player strike adds 2 hits to type 20 and 3 to other types, and clearing
                // animStep uses it up. Type 1 falls at once; other types enter state 1 facing
                // opposite to the player.
                objectTable[index][7] += objectTable[index][0] == 20 ? 2 : 3;
                if (objectTable[index][0] == 1) {
                    musicFlag++;
                    state = 2;
                    score += 20;
                } else {
                    state = 1;
                    dir = (byte) (4 - facing);
                }
                resetFlag = 1;
                animStep = 0;
            }
            if (playerBlocked && objectTable[index][0] == 1) {
                if (playerState == 10 && dir != facing) {
                    if ((facing == 0 && objectTable[index][1] + objectTable[index][6] > playerX + cameraX2
                            || facing == 4 && objectTable[index][1] + objectTable[index][6] < playerX + cameraX2) && state != 1) {
                        state = 1;
                        objectTable[index][7]++;
                        resetFlag = 1;
                    }
                } else if (state == 0) {
                    frameCounter = -1;
                    if (playerState != 17 && playerState != 18) {
                        if (dir == facing && dir != facing) {
                            if (tileAt((byte) 0, (byte) 18) > 480 && tileAt((byte) 0, (byte) 18) < 504) {
                                playerState = 0;
                                frameCounter = 0;
                            } else {
                                fallDistance = 3;
                                fallSpeed = 0;
                                counter = 0;
                                playerState = 2;
                                frameCounter = 0;
                            }
                            dir = (byte) (4 - dir);
                        } else {
                            dir = dir == 0 ? (byte) 4 : (byte) 0;
                            frameCounter = -1;
                            playerState = 17;
                            energy -= 10;
                            bonusCount = dir;
                        }
                    }
                    state = 7;
                    frame = frameTable2[7][0];
                    resetFlag = 1;
                    // This is the same choice as in state 4 but inverted: an even second gives 1
                    // and an odd one gives 2.
                    flipState = System.currentTimeMillis() / 1000L % 2L == 0L ? (byte) 1 : (byte) 2;
                    if (jumpState == flipState && flipState == 2) {
                        flipState = 1;
                    }
                    jumpState = flipState;
                } else if (state == 7) {
                    // Touching a resting type 1 pushes the player 8 px away from it.
                    if (playerX + cameraX2 < objectTable[index][1] + objectTable[index][6]) {
                        playerX -= 8;
                    } else {
                        playerX += 8;
                    }
                    if (playerState == 3) {
                        if (playerState != 4 && playerState != 17 && playerState != 18) {
                            frameCounter = -1;
                            playerState = 17;
                            energy -= 10;
                        }
                        bonusCount = dir;
                    }
                }
            }
            // Direction and state are packed back as decimal digits, so dir 4 with state 5 gives
            // "45" = 45 and dir 0 with state 5 gives "05" = 5. The split at the top of this method
            // reads both back. State must stay a single digit and dir must be 0 or 4 for this to
            // round-trip.
            objectTable[index][3] = Short.parseShort(new StringBuffer().append("").append(dir).append(state).toString());
            objectTable[index][4] = (short) frame;
        } catch (Exception e) {
        }
    }

  /**
   * Each trigger fires only while its flags entry is 0, and the first matching range wins. In
   * stage 1, levelIndex equals the flag index checked, and flags needs at least 10 entries.
   */
  public void checkTriggers() {
    if (chapter == 1) {
      if (playerX > 0 && playerX < 40 && flags[0] == 0) {
        levelIndex = 0;
        effectActive = 1;
      } else if (playerX > 200 && playerX < 250 && playerY > 20 && flags[1] == 0) {
        levelIndex = 1;
        effectActive = 1;
      } else if (playerX > 294 && playerX < 330 && playerState == 3 && flags[2] == 0) {
        levelIndex = 2;
        effectActive = 1;
      } else if (playerX > 500 && playerX < 532 && playerY < -20 && flags[3] == 0) {
        levelIndex = 3;
        effectActive = 1;
      } else if (playerX > 600 && playerX < 650 && playerY < 0 && playerState == 0 && flags[5] == 0) {
        levelIndex = 5;
        effectActive = 1;
      } else if (playerX > 700 && playerX < 800 && playerY < -10 && playerState == 0 && flags[9] == 0) {
        levelIndex = 9;
        effectActive = 1;
      } 
    } else if (chapter == 2) {
      if (playerX > 505 && playerX < 535 && flags[0] == 0 && playerY > -10) {
        levelIndex = 0;
        effectActive = 1;
      } 
    } else if (chapter == 3) {
      if (playerX > 540 && playerX < 570 && flags[0] == 0) {
        levelIndex = 0;
        effectActive = 1;
      } else if (playerX > 160 && playerX < 200 && playerY < 120 && playerY > 80 && flags[1] == 0 && fallState == 0) {
        levelIndex = 1;
        effectActive = 1;
      } else if (playerX > 100 && playerX < 175 && playerY > 150 && flags[2] == 0 && fallState == 0) {
        levelIndex = 2;
        effectActive = 1;
      } 
    } else if (chapter == 5 && lives == 1 && flags[0] == 0 && chaseState == 0) {
      levelIndex = 0;
      effectActive = 1;
      // Setting chaseState stops this branch from firing again.
      chaseState = 1;
    } 
  }

  public void drawTextBox(Graphics g) {
    g.setColor(0);
    g.fillRect(0, getHeight() - 35, getWidth(), 35);
    g.setColor(255, 0, 0);
    g.drawRect(1, getHeight() - 35, getWidth() - 3, 33);
    String s1 = "";
    String s2 = "";
    String s3 = "";
    // up to three '~'-terminated lines
    int i = dialogLines[levelIndex].indexOf("~", 0);
    if (i != -1) {
      s1 = dialogLines[levelIndex].substring(0, i);
      int j = dialogLines[levelIndex].indexOf("~", i + 1);
      if (j != -1) {
        s2 = dialogLines[levelIndex].substring(i + 1, j);
        int k = dialogLines[levelIndex].indexOf("~", j + 1);
        if (k != -1) {
          s3 = dialogLines[levelIndex].substring(j + 1, k);
        } 
      } 
    } 
    drawText(g, s1, screenWidth / 2, height - 30, 17);
    drawText(g, s2, screenWidth / 2, height - 20, 17);
    drawText(g, s3, screenWidth / 2, height - 10, 17);
  }

  public void allocBuffers(int columns, int rows) {
    this.cellsWide = columns + 2;
    this.cellsHigh = rows + 2;
    // Adds a one-tile margin on each side. Shift binds looser than +, so 16 gives 18 cells and 144
    // pixels.
    this.bufferWidth = columns + 2 << 3;
    this.bufferHeight = rows + 2 << 3;
    this.pixelBuffer = null;
    this.pixelBuffer = new short[this.bufferWidth * this.bufferHeight];
    this.dirtyRects = null;
    // 4 shorts per sprite rectangle.
    this.dirtyRects = new short[256];
  }

  // Renders map tiles into the wrapping pixel buffer; a non-zero last argument skips tiles equal to the one at that offset.
  private void drawTileRows(int x, int y, int width, int height, int compareOffset) {
    // Buffer cell where the wrap origin (originX, originY) sits.
    int originColumn = (this.originX >> 3) % this.cellsWide;
    int originRow = (this.originY >> 3) % this.cellsHigh;
    int seamRows = (this.originX & 0x7) * this.cellsHigh >> 3;
    int seamColumns = (this.originY & 0x7) * this.cellsWide >> 3;
    int mapColumn = (this.originX >> 3) - originColumn;
    int mapRow = (this.originY >> 3) - originRow;
    short[] buffer = this.pixelBuffer;
    byte[][] tiles = this.tilePatterns;
    short[] palette = this.palettes[0];
    while (height > 0) {
      // Work in bands that never cross an 8-pixel tile boundary, so each band reads from exactly
      // one tile. For example, y=13 gives a first band of 3 rows.
      int bandHeight = 8 - (y & 0x7);
      if (bandHeight > height)
        bandHeight = height; 
      int bufferX = x;
      for (int remaining = width; remaining > 0; ) {
        int runWidth = 8 - (bufferX & 0x7);
        if (runWidth > remaining) {
          runWidth = remaining;
        }
        int tileColumn = mapColumn + (bufferX >> 3);
        int tileRow = mapRow + (y >> 3);
        // Columns left of the wrap origin already hold the next wrap of the map, so they read one
        // wrap further on. In the seam column, rows above seamRows have been redrawn during a partial
        // scroll and also read ahead.
        if (bufferX >> 3 < originColumn || (bufferX >> 3 == originColumn && y >> 3 < seamRows))
          tileColumn += this.cellsWide; 
        if (y >> 3 < originRow || (y >> 3 == originRow && bufferX >> 3 < seamColumns))
          tileRow += this.cellsHigh; 
        int mapIndex = tileColumn + tileRow * this.mapWidth;
        short tile = this.tileMap[mapIndex];
        // With a non-zero offset, the tile is skipped when it equals the tile one wrap away,
        // because the buffer slot already shows those pixels.
        if (compareOffset == 0 || tile != this.tileMap[mapIndex + compareOffset]) {
          int pixel = bufferX + y * this.bufferWidth;
          int row = 0;
          // Tile values below solidTileColours.length are single-colour tiles whose palette index is in
          // solidTileColours.
          if (tile >= 0 && tile < this.solidTileColours.length) {
            // solid-colour tile
            tile = palette[this.solidTileColours[tile & Short.MAX_VALUE] & 0xFF];
            while (row < bandHeight) {
              // Unrolled copy of runWidth pixels (1..8). The cases fall through on purpose, and only
              // case 1 breaks.
              switch (runWidth) {
                case 8:
                  buffer[pixel++] = tile;
                case 7:
                  buffer[pixel++] = tile;
                case 6:
                  buffer[pixel++] = tile;
                case 5:
                  buffer[pixel++] = tile;
                case 4:
                  buffer[pixel++] = tile;
                case 3:
                  buffer[pixel++] = tile;
                case 2:
                  buffer[pixel++] = tile;
                case 1:
                  buffer[pixel++] = tile;
                  break;
              } 
              ++row;
              pixel += this.bufferWidth - runWidth;
            } 
          } else if ((tile & 0x8000) == 0) {
            // Non-negative values index 8x8 patterns of palette indices in tilePatterns.
            byte[] pattern = tiles[tile];
            int source = (bufferX & 0x7) + ((y & 0x7) << 3);
            while (row < bandHeight) {
              switch (runWidth) {
                case 8:
                  buffer[pixel++] = palette[pattern[source++] & 0xFF];
                case 7:
                  buffer[pixel++] = palette[pattern[source++] & 0xFF];
                case 6:
                  buffer[pixel++] = palette[pattern[source++] & 0xFF];
                case 5:
                  buffer[pixel++] = palette[pattern[source++] & 0xFF];
                case 4:
                  buffer[pixel++] = palette[pattern[source++] & 0xFF];
                case 3:
                  buffer[pixel++] = palette[pattern[source++] & 0xFF];
                case 2:
                  buffer[pixel++] = palette[pattern[source++] & 0xFF];
                case 1:
                  buffer[pixel++] = palette[pattern[source++] & 0xFF];
                  break;
              } 
              ++row;
              // Skip the rest of the 8-byte source row so the next band row starts in the same
              // column.
              source += 8 - runWidth;
              pixel += this.bufferWidth - runWidth;
            } 
          } else {
            // high bit set: horizontally mirrored tile
            byte[] pattern = tiles[tile & Short.MAX_VALUE];
            int source = 7 - (bufferX & 0x7) + ((y & 0x7) << 3);
            while (row < bandHeight) {
              switch (runWidth) {
                case 8:
                  buffer[pixel++] = palette[pattern[source--] & 0xFF];
                case 7:
                  buffer[pixel++] = palette[pattern[source--] & 0xFF];
                case 6:
                  buffer[pixel++] = palette[pattern[source--] & 0xFF];
                case 5:
                  buffer[pixel++] = palette[pattern[source--] & 0xFF];
                case 4:
                  buffer[pixel++] = palette[pattern[source--] & 0xFF];
                case 3:
                  buffer[pixel++] = palette[pattern[source--] & 0xFF];
                case 2:
                  buffer[pixel++] = palette[pattern[source--] & 0xFF];
                case 1:
                  buffer[pixel++] = palette[pattern[source--] & 0xFF];
                  break;
              } 
              ++row;
              // Mirrored rows are read backwards. Adding 8 + runWidth undoes the runWidth decrements and moves
              // down one row. For example, x&7=2 starts at byte 5 of each row.
              source += 8 + runWidth;
              pixel += this.bufferWidth - runWidth;
            } 
          } 
        } 
        bufferX += runWidth;
        if (bufferX >= this.bufferWidth)
          bufferX -= this.bufferWidth;
        remaining -= runWidth;
      } 
      y += bandHeight;
      if (y >= this.bufferHeight)
        y -= this.bufferHeight; 
      height -= bandHeight;
    } 
  }

  public void drawClipped(int x, int y, int width, int height) {
    // Areas are clipped to 16 pixels before the camera through the buffer's right and bottom
    // edges.
    if (x < this.cameraX - 16) {
      width -= this.cameraX - 16 - x;
      x = this.cameraX - 16;
    } 
    if (x + width > this.cameraX + this.bufferWidth)
      width = this.cameraX + this.bufferWidth - x; 
    if (width <= 0)
      return; 
    if (y < this.cameraY - 16) {
      height -= this.cameraY - 16 - y;
      y = this.cameraY - 16;
    } 
    if (y + height > this.cameraY + this.bufferHeight)
      height = this.cameraY + this.bufferHeight - y; 
    if (height <= 0)
      return; 
    drawTileRows(x % this.bufferWidth, y % this.bufferHeight, width, height, 0);
  }

  /**
   * The lower bound is checked first.
   */
  private int clamp(int value, int min, int max) {
    if (value < min)
      return min; 
    if (value > max)
      return max; 
    return value;
  }

  public void centerView(int x, int y) {
    // The camera may run 16 pixels past the buffer span, and the buffer origin trails it by 8.
    // Both are truncated to short.
    this.cameraX = (short)clamp(x, 0, this.mapPixelWidth - this.bufferWidth + 16);
    this.cameraY = (short)clamp(y, 0, this.mapPixelHeight - this.bufferHeight + 16);
    this.originX = (short)clamp(x - 8, 0, this.mapPixelWidth - this.bufferWidth);
    this.originY = (short)clamp(y - 8, 0, this.mapPixelHeight - this.bufferHeight);
    // Full redraw of the whole buffer.
    drawTileRows(0, 0, this.bufferWidth, this.bufferHeight, 0);
  }

  // Scrolls step by step to the target, redrawing only the tiles that come into view.
  public void scrollTo(int x, int y) {
    int targetX = clamp(x, 0, this.mapPixelWidth - this.bufferWidth + 16);
    while (this.cameraX > targetX) {
      // A left step moves back to the previous multiple of 8, always 1..8 pixels. For example,
      // cameraX 21 gives 5 and cameraX 16 gives 8. No step crosses a tile boundary.
      int step = this.cameraX - (this.cameraX - 1 & 0xFFFFFFF8);
      if (step > this.cameraX - targetX)
        step = this.cameraX - targetX; 
      this.cameraX -= step;
      // The buffer origin moves only while the camera stays inside the map margin. Near the edges,
      // only cameraX changes.
      if (this.cameraX >= 8 && this.cameraX < this.mapPixelWidth - this.bufferWidth + 8) {
        this.originX -= step;
        // Each step redraws step/8 of the seam column's rows. This spreads a column refresh
        // over eight 1-pixel steps. With cellsHigh 18 and originX&7 = 3, rows 48 up to the new
        // bound are drawn.
        int fromRow = (this.originX & 0x7) * this.cellsHigh & 0xFFFFFFF8;
        int toRow = ((this.originX & 0x7) + step) * this.cellsHigh & 0xFFFFFFF8;
        drawTileRows((this.originX & 0xFFFFFFF8) % this.bufferWidth, fromRow, 8, toRow - fromRow, this.cellsWide);
      } 
    } 
    while (this.cameraX < targetX) {
      int step = (this.cameraX + 8 & 0xFFFFFFF8) - this.cameraX;
      if (step > targetX - this.cameraX)
        step = targetX - this.cameraX; 
      this.cameraX += step;
      if (this.cameraX > 8 && this.cameraX <= this.mapPixelWidth - this.bufferWidth + 8) {
        int fromRow = (this.originX & 0x7) * this.cellsHigh & 0xFFFFFFF8;
        int toRow = ((this.originX & 0x7) + step) * this.cellsHigh & 0xFFFFFFF8;
        int oldOrigin = this.originX;
        // On a right scroll, the seam column at the old origin gets the tile one wrap ahead, so it
        // is compared with -cellsWide.
        this.originX += step;
        drawTileRows((oldOrigin & 0xFFFFFFF8) % this.bufferWidth, fromRow, 8, toRow - fromRow, -this.cellsWide);
      } 
    } 
    int targetY = clamp(y, 0, this.mapPixelHeight - this.bufferHeight + 16);
    while (this.cameraY > targetY) {
      int step = this.cameraY - (this.cameraY - 1 & 0xFFFFFFF8);
      if (step > this.cameraY - targetY)
        step = this.cameraY - targetY; 
      this.cameraY -= step;
      if (this.cameraY >= 8 && this.cameraY < this.mapPixelHeight - this.bufferHeight + 8) {
        this.originY -= step;
        int fromColumn = (this.originY & 0x7) * this.cellsWide & 0xFFFFFFF8;
        int toColumn = ((this.originY & 0x7) + step) * this.cellsWide & 0xFFFFFFF8;
        // Vertically, one wrap is cellsHigh map rows, so the compare offset is mapWidth *
        // cellsHigh.
        drawTileRows(fromColumn, (this.originY & 0xFFFFFFF8) % this.bufferHeight, toColumn - fromColumn, 8, this.mapWidth * this.cellsHigh);
      } 
    } 
    while (this.cameraY < targetY) {
      int step = (this.cameraY + 8 & 0xFFFFFFF8) - this.cameraY;
      if (step > targetY - this.cameraY)
        step = targetY - this.cameraY; 
      this.cameraY += step;
      if (this.cameraY > 8 && this.cameraY <= this.mapPixelHeight - this.bufferHeight + 8) {
        int fromColumn = (this.originY & 0x7) * this.cellsWide & 0xFFFFFFF8;
        int toColumn = ((this.originY & 0x7) + step) * this.cellsWide & 0xFFFFFFF8;
        int oldOrigin = this.originY;
        this.originY += step;
        drawTileRows(fromColumn, (oldOrigin & 0xFFFFFFF8) % this.bufferHeight, toColumn - fromColumn, 8, -(this.mapWidth * this.cellsHigh));
      } 
    } 
  }

  // Draws a sprite with one of eight rotations/flips and records its area for later restoring.
  public void drawTransformedTile(int x, int y, int spriteId, int paletteId, int transform) {
    byte[] sprite = this.sprites[spriteId];
    short[] palette = this.palettes[paletteId];
    int width = 0;
    int height = 0;
    int anchorX = 0;
    int anchorY = 0;
    int pixelStep = 0;
    int rowStep = 0;
    int source = 0;
    // pixelStep is the source step per output pixel and rowStep the source step per output row. source is the
    // index of the first output pixel. Cases 1, 3, 6 and 7 swap width and height.
    switch (transform) {
      case 0:
        width = sprite[0];
        height = sprite[1];
        anchorX = sprite[2];
        anchorY = sprite[3];
        pixelStep = 1;
        rowStep = width;
        source = 0;
        break;
      case 1:
        width = sprite[1];
        height = sprite[0];
        anchorX = sprite[1] - sprite[3];
        anchorY = sprite[2];
        pixelStep = -height;
        rowStep = 1;
        source = sprite[0] * (sprite[1] - 1);
        break;
      case 2:
        width = sprite[0];
        height = sprite[1];
        anchorX = sprite[0] - sprite[2];
        anchorY = sprite[1] - sprite[3];
        pixelStep = -1;
        rowStep = -width;
        source = sprite[0] * sprite[1] - 1;
        break;
      case 3:
        width = sprite[1];
        height = sprite[0];
        anchorX = sprite[3];
        anchorY = sprite[0] - sprite[2];
        pixelStep = height;
        rowStep = -1;
        source = sprite[0] - 1;
        break;
      case 4:
        width = sprite[0];
        height = sprite[1];
        pixelStep = -1;
        rowStep = width;
        anchorX = sprite[0] - sprite[2];
        anchorY = sprite[3];
        source = sprite[0] - 1;
        break;
      case 5:
        width = sprite[0];
        height = sprite[1];
        anchorX = sprite[2];
        anchorY = sprite[1] - sprite[3];
        pixelStep = 1;
        rowStep = -width;
        source = sprite[0] * (sprite[1] - 1);
        break;
      case 6:
        width = sprite[1];
        height = sprite[0];
        anchorX = sprite[3];
        anchorY = sprite[2];
        pixelStep = height;
        rowStep = 1;
        source = 0;
        break;
      case 7:
        width = sprite[1];
        height = sprite[0];
        anchorX = sprite[1] - sprite[3];
        anchorY = sprite[0] - sprite[2];
        pixelStep = -height;
        rowStep = -1;
        source = sprite[0] * sprite[1] - 1;
        break;
    } 
    int left = x - anchorX;
    int top = y - anchorY;
    if (left < this.cameraX) {
      // Clipping the left edge skips that many output pixels in the source as well.
      source += (this.cameraX - left) * pixelStep;
      width -= this.cameraX - left;
      left = this.cameraX;
    } 
    if (left + width > this.cameraX + this.bufferWidth)
      width = this.cameraX + this.bufferWidth - left; 
    if (width <= 0)
      return; 
    if (top < this.cameraY) {
      source += (this.cameraY - top) * rowStep;
      height -= this.cameraY - top;
      top = this.cameraY;
    } 
    if (top + height > this.cameraY + this.bufferHeight)
      height = this.cameraY + this.bufferHeight - top; 
    if (height <= 0)
      return; 
    int bufferX = left % this.bufferWidth;
    int bufferY = top % this.bufferHeight;
    // Pixel data starts after 4 header bytes: width, height, anchor x, anchor y. A value of 0 is
    // transparent and is not written.
    int index = source + 4;
    top = bufferY;
    int firstRun = 0;
    int wrappedRun = 0;
    // A row that runs past the buffer's right edge is split, and the remainder is drawn from
    // column 0.
    if (bufferX + width > this.bufferWidth) {
      firstRun = this.bufferWidth - bufferX;
      wrappedRun = width - firstRun;
    } else {
      firstRun = width;
    } 
    for (int row = 0; row < height; row++) {
      if (top >= this.bufferHeight)
        top -= this.bufferHeight; 
      int pixel = bufferX + top * this.bufferWidth;
      int end = pixel + firstRun;
      while (pixel < end) {
        byte colour = sprite[index];
        if (colour != 0)
          this.pixelBuffer[pixel] = palette[colour & 0xFF]; 
        pixel++;
        index += pixelStep;
      } 
      // part wrapped around the right edge of the buffer
      pixel -= this.bufferWidth;
      end = pixel + wrappedRun;
      while (pixel < end) {
        byte colour = sprite[index];
        if (colour != 0)
          this.pixelBuffer[pixel] = palette[colour & 0xFF]; 
        pixel++;
        index += pixelStep;
      } 
      top++;
      // Rewind the width pixels just read and take one row step.
      index += rowStep - width * pixelStep;
    } 
    // Pushed as h, w, y, x so flushDirty pops x, y, w, h, relying on Java's left-to-right argument
    // evaluation. 256 shorts hold 64 sprites between flushes.
    this.dirtyRects[this.dirtyCount++] = (short)height;
    this.dirtyRects[this.dirtyCount++] = (short)width;
    this.dirtyRects[this.dirtyCount++] = (short)bufferY;
    this.dirtyRects[this.dirtyCount++] = (short)bufferX;
  }

  /**
   * Restores sprite areas from the tile map, newest first.
   */
  public void flushDirty() {
    while (this.dirtyCount > 0)
      drawTileRows(this.dirtyRects[--this.dirtyCount],
        this.dirtyRects[--this.dirtyCount],
        this.dirtyRects[--this.dirtyCount],
        this.dirtyRects[--this.dirtyCount], 0); 
  }

  public void paintBuffer(DirectGraphics graphics, int x, int y) {
    // The buffer wraps, so it is drawn up to twice per axis to unwrap it on screen. Format 444 is
    // 12-bit RGB. With cameraX 20 and bufferWidth 144, copies go at x -20 and 124.
    for (int i = -this.cameraY % this.bufferHeight; i < this.bufferHeight - 16; i += this.bufferHeight) {
      for (int j = -this.cameraX % this.bufferWidth; j < this.bufferWidth - 16; j += this.bufferWidth)
        graphics.drawPixels(this.pixelBuffer, false, 0, this.bufferWidth, x + j, y + i, this.bufferWidth, this.bufferHeight, 0, 444); 
    } 
  }
}
