import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the splash screens, a scripted demo, level and map loading, and box
 * collision tests. Most game state is static and shared across instances.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public GM model;
    public short screenWidth;
    public short height;
    public byte screenState;
    public static byte chapter = 1;
    public static short playerX;
    public static short playerY;
    public static short cameraX2;
    public static short cameraY2;
    public static short cellSize2;
    public static byte facing;
    public static byte jumpCount;
    public static byte counter;
    public short tileIndex;
    public static short spriteFrame;
    public static short frameCounter2;
    public static byte playerState;
    public static byte keyHeld;
    public static int lastKey;
    public static byte energy = 100;
    public static String[] helpLines;
    public static DirectGraphics directGraphics;
    public static byte[] flags2 = new byte[7];
    public byte fadeLevel;
    public static byte keepLevelData = 0;
    public static byte gameMode = 1;
    public byte frame;
    public static Image bgImage;
    public static Image spriteSheet;
    public static byte soundOn = 1;
    public static Sound sound;
    public static byte[] saveBuffer = new byte[50];
    public short[][] sprites;
    public static byte[] flags;
    public static String[] dialogLines;
    public byte[][] levelData;
    public byte[] extraData;
    public byte[][] boxes;
    public short[][] animTable;
    public short[] tileMap;
    public int mapWidth;
    public int frameDelay;
    public int mapPixelWidth;
    public int mapPixelHeight;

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
            if (levelData == null) {
                levelData = new byte[512][];
                // Each record is a short row index followed by 64 bytes, and the index must be
                // below 512.
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/j"));
                try {
                    // đọc đến hết file, kết thúc bằng ngoại lệ EOF
                    while (true) {
                        int idx = dis.readShort();
                        byte[] row = new byte[64];
                        dis.readFully(row);
                        levelData[idx] = row;
                    }
                } catch (Exception e) {
                    // animTable is only read here, after the level rows have run out, so both
                    // tables load in the same pass.
                    dis.close();
                    if (animTable == null) {
                        animTable = new short[2][256];
                        // "/y" fills row 1 and "/x" fills row 0, 256 shorts each. A shorter file
                        // throws to the outer catch, which skips loadMap and resetLevel.
                        dis = new DataInputStream(getClass().getResourceAsStream("/y"));
                        for (int i = 0; i < 256; i++) {
                            animTable[1][i] = dis.readShort();
                        }
                        dis.close();
                        dis = new DataInputStream(getClass().getResourceAsStream("/x"));
                        for (int i = 0; i < 256; i++) {
                            animTable[0][i] = dis.readShort();
                        }
                        dis.close();
                    }
                }
            }
            System.gc();
            if (extraData == null) {
                extraData = new byte[0];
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
        frameDelay = (short) (1 << dis.readUnsignedByte());
        mapPixelWidth = mapWidth << 3;
        mapPixelHeight = frameDelay << 3;
        if (tileMap == null) {
            tileMap = new short[mapWidth * frameDelay];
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
        byte[] box = boxes[boxId];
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
        byte[] box1 = boxes[boxId1];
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
        byte[] box2 = boxes[boxId2];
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
        updateCamera(playerX, playerY);
        updateSprites();
        flushDirty();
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
                frameCounter2 = 0;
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
            sprites = new short[groups][];
            for (byte i = 0; i < groups; i++) {
                byte rows = dis.readByte();
                sprites[i] = new short[rows];
                for (byte j = 0; j < rows; j++) {
                    sprites[i][j] = dis.readShort();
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
            // In gameMode 1 only chapters 1, 3 and 5 replace sprites, so the other chapters keep
            // them when keepLevelData is set. Other modes reload them from "/l".
            if (keepLevelData == 0) sprites = null;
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
                    sprites = new short[][]{{5, 384, 16, 10, 0, 0}};
                } else if (chapter == 3) {
                    sprites = new short[][]{
                        {5, 200, 8, 8, 0, 0},
                        {23, 280, 80, 30, 0, 0, 0}
                    };
                } else if (chapter == 5) {
                    sprites = new short[][]{{5, 816, 8, 13, 0, 0}};
                }
            } else {
                loadLevelLayout();
                loadStrings();
            }
            System.gc();
            // flags2 is static, so it is cleared here on every level reset.
            for (byte i = 0; i < flags2.length; i++) {
                flags2[i] = 0;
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
}
