import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{
    public GM model;
    public short screenWidth;
    public short height;
    public final byte cellSize;
    public byte screenState;
    public byte nokiaMode;
    public static byte chapter;
    public static byte hintsOn;
    public static short playerX;
    public static short playerY;
    public static short cameraX2;
    public static short cameraY2;
    public static short cellSize2;
    public static short effectY;
    public static byte effectType;
    public static byte effectDir;
    public static byte direction;
    public static byte animStep;
    public static byte facing;
    public static byte jumpCount;
    public static byte maxSlots;
    public static byte counter;
    public static byte hitCount;
    public static byte bonusCount;
    public static byte blinkTimer;
    public static byte animating;
    public static byte lives2;
    public static byte lives;
    public static byte danceFrame;
    public static byte attackTimer;
    public static byte alert;
    public static byte[] ammo = {0, 0};
    public static byte levelIndex;
    public static byte effectActive;
    public static byte fade;
    public static boolean collisionLock;
    public static byte frozen;
    public static byte roundStatus;
    public short tileIndex;
    public static final byte[][] menuIconData = { { 0, 0 }, { 4, 5, 4, 5, 4, 5, 4, 5 }, { 17, 17 }, { 32, 33, 32, 33 }, { 14, 15, 15, 15, 15, 17, 17, 17, 17 }, { 37, 38, 38, 38, 38, 39, 39, 17, 17 }, { 46, 47, 47, 46 }, { 28, 29, 39 }, new byte[0], { 6, 7 }, { 11, 12, 12, 11, 0, 1, 11, 12, 12, 11, 0, 1, 24, 25, 25, 24, 0, 1 }, { 11, 12, 12, 0, 1 }, { 13, 13, 13 }, { 10, 10, 10 }, { 28 }, new byte[0], new byte[0], { 40, 40, 40, 40 }, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, { 18, 18 }, { 42, 42, 42, 43, 44, 44, 44, 44, 44, 44, 44 }, { 45 }, { 26, 27, 28, 14 }, { 27, 27, 27 }, { 32, 33, 32, 33 }, { 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45 }, { 28, 27, 45, 45, 45 }, { 45, 38, 39, 38, 45, 38, 45, 38, 38 }, { 45, 38, 39, 38, 45, 38, 45, 38, 38, 39, 38, 44, 45, 45 }, { 14, 14, 14, 14, 14, 14 } };
    public static short spriteFrame;
    public static short frameCounter2;
    public static short fallDistance;
    public static short fallSpeed;
    public static byte playerState;
    public static byte keyHeld;
    public static int lastKey;
    public static byte energy;
    public static byte hasSave;
    public static Image titleImage;
    public static byte resumeState;
    public static byte menuCursor;
    public static byte menuAnimTick;
    public byte rankIndex;
    public static String[] highScoreNames;
    public static int[] highScoreValues;
    public byte menuIndex;
    public static String[] helpLines;
    public static long startTime;
    public static long frameStartTime;
    public static long currentTime;
    public static long score2;
    public static long bestScore;
    public static byte musicFlag;
    public static int score;
    public static int bonusScore;
    public static byte hudState;
    public static DirectGraphics directGraphics;
    public static byte checkpoint;
    public static byte[] flags2;
    public short[] slotX;
    public short[] slotY;
    public static String recordName;
    public static byte activeCounter;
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
    public static final byte[][] frameTable;
    public static final byte[][] frameTable2;
    public static final byte[][] frameTable3;
    public static final byte[][] frameTable4;
    public static final byte[][] defaultFrames;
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
    public static byte pushedBlock;
    public static byte alphaLevel;
    public static byte colorIndex;
    public static boolean debugFlag;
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
    private int playerX2;
    private int playerY2;
    public int cameraX;
    public int cameraY;
    private short[] dirtyRects;
    private int dirtyCount;
    public byte[][] levelData;
    public byte[] extraData;
    public byte[][] sprites;
    public short[][] animTable;
    public short[] tileMap;
    public int mapWidth;
    public int frameDelay;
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
    public void setDifficultyParams() {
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
        // Both camera values are overwritten here, whatever setDifficultyParams or loadData set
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
                final StringBuffer sb = new StringBuffer().append(lines[row]).append((row == lines.length - 1) ? new StringBuffer().append("").append(GameCanvas.score2).toString() : "");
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
                final StringBuffer sb = new StringBuffer().append(lines[row]).append((row == lines.length - 1) ? new StringBuffer().append("").append(GameCanvas.score2).toString() : "");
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
            if (GameCanvas.highScoreValues[b] < GameCanvas.score2 && GameCanvas.score2 != 0L) {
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
        // score2 is a long and is narrowed to int here. A value above the int range wraps before
        // it is stored and saved.
        GameCanvas.highScoreValues[rankIndex] = (int)GameCanvas.score2;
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
            dataOutputStream.writeByte(GameCanvas.lives2);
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
                    GameCanvas.lives2 = dataInputStream.readByte();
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
        GameCanvas.score2 = 0L;
        GameCanvas.score = 0;
        GameCanvas.bonusScore = 0;
        GameCanvas.checkpoint = 0;
        GameCanvas.flags2 = new byte[7];
        GameCanvas.activeCounter = 0;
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
}
