import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia full-screen canvas whose paint() both draws and advances the game according to
 * screenState.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public GM model;

    public short screenWidth;
    public short height;
    public byte screenState;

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

    public static byte stage = 1;

    public static byte mode = 1;
    public static short scrollX;
    public static short scrollY;
    public static short baseX;
    public static short baseY;
    public static short shiftX;
    public static short shiftY;
    public static byte shiftTile;
    public static byte shiftDir;
    public static byte shifting;
    public static byte heroFacing;
    public static byte spawnCounter;
    public static byte stepState;
    public static byte lives;
    public static byte[] hudValues = {0, 0};
    public static byte cLevel;

    public static byte effectOn;
    public static byte animTick;

    public short tileIndex;

    public static short heroTile;
    public static short frame;
    public static short jumpState;
    public static short jumpSpeed;
    public static byte heroState;
    public static byte jumpHeld;
    public static byte health = 100;

    public byte menuIndex;
    public static String[] strings;

    public static long levelStart = 0;
    public static long timerBase = 0;
    public static long nowTime = 0;
    public static long totalScore = 0;
    public static long bonusTotal;
    public static int slayBonus = 0;
    public static int invBonus = 0;
    public static byte endState;

    public static DirectGraphics directGraphics;
    public static byte showIcon = 0;
    public static byte[] spriteFlags = new byte[7];
    public short[] slotX;
    public short[] slotY;
    public static String levelTime;
    public static byte activeCounter = 0;
    public static byte actionCooldown = 0;
    public byte flashFrame;
    public byte fadeLevel;

    public static Image bgImage;
    public static Image spriteSheet;
    public static byte hidden = 0;
    public static byte[] flags;

    public int cX;
    public int cY;

    public short[] tiles;

    public int LEVEL_W;

    public void loadText(int action) {
        byte[] tempText;
        String line;


        try {
            InputStream is = null;
            Class rec = this.getClass();
            if (action == 1)
            {
                strings = new String[30];
                is = rec.getResourceAsStream("/h");

            } else if (action == 0)
            {
                strings = new String[20];
                is = rec.getResourceAsStream("/h");
                // Skip counts are byte offsets where each section starts in the resource file.
                // They must change whenever the text before them changes.
                is.skip(380);
            } else if (action == 3)
            {
                strings = new String[40];
                is = rec.getResourceAsStream("/le");

                is.skip(643);
            } else if (action == 2)//level
            {
                is = rec.getResourceAsStream("/le");
                if (stage == 1) {
                    strings = new String[9];
                } else if (stage == 2) {
                    strings = new String[8];
                    is.skip(158);
                } else if (stage == 3) {
                    strings = new String[4];
                    is.skip(316);
                } else if (stage == 4) {
                    strings = new String[6];
                    is.skip(387);
                } else if (stage == 5) {
                    strings = new String[5];
                    is.skip(497);
                } else if (stage == 6) {
                    strings = new String[2];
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
                if (counter > strings.length - 1) {

                    is.close();
                    is = null;
                    line = "";
                    tempText = null;
                    System.gc();
                    return;
                }
                if (new String(tempText).equals("~")) {


                    strings[counter] = line;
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
        // animTick climbs once to 24, then cycles 21 to 24. The second half of the page appears
        // once it passes 20, and OK shows only on 22 and 23 (the ticks not divisible by 3), so it
        // blinks.
        animTick = animTick < 24 ? ++animTick : (byte) 21;
        setFontColor(g, (byte) 0);
        for (byte c = 0; c < 5; c++) {
            // Page menuIndex uses strings menuIndex*10 to menuIndex*10+9, so strings must hold at
            // least (menuIndex+1)*10 entries.
            g.drawString(strings[c + menuIndex * 10], 4, 8 + c * 10,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (animTick > 20) {
            for (byte c = 5; c < 10; c++) {
                g.drawString(strings[c + menuIndex * 10], 4, 16 + c * 10,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(255, 255, 0);
        g.drawString("SKIP", 8, height - 10,
                Graphics.TOP | Graphics.LEFT);
        if (animTick % 3 != 0 && animTick > 20) {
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
                    for (byte c = 0; c < strings.length; c++) {
                        g.drawString("" + strings[c], getWidth() / 2, 10 * (c + 2),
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
                    // updateScore sets nowTime, so later paints show the totals and the score is
                    // added only once until nowTime is zeroed again.
                    if (nowTime == 0) {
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
                    g.drawString("Slaying bonus - " + slayBonus, getWidth() / 2, 30,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Level Time - " + levelTime, getWidth() / 2, 30 + 15,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Health Bonus - " + health, getWidth() / 2, 30 + 15 * 2,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Inventory Bonus - " + invBonus, getWidth() / 2, 30 + 15 * 3,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Score - " + totalScore, getWidth() / 2, 30 + 15 * 4 + 5,
                            Graphics.HCENTER | Graphics.TOP);
                    break;
                case STAP2:
                    drawEndScreen(g, endState);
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
                        if (health < 0) {
                            health = 0;
                        }
                        if (health > 100) {
                            health = 100;
                        }
                        if (mode == 0) {
                            effectOn = 0;
                        }
                        if (mode == 1) {
                            checkTriggers();
                        }
                        //update level
                        if (fadeLevel == 0) {
                            update();
                        }

                        scrollTo(scrollX, scrollY);
                        drawWorld(g);


                        // animTick is shared with drawDialog. The text box stays until animTick
                        // passes 25, and then flags[cLevel] is set to 1.
                        if (effectOn == 1 && mode == 1) {
                            drawTextBox(g);
                            animTick++;
                            if (animTick > 25) {
                                flags[cLevel] = 1;
                                effectOn = 0;
                                animTick = 0;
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
        nowTime = System.currentTimeMillis();
        // Formats elapsed time as minutes and zero-padded seconds. For example, 125000 ms gives "2
        // : 05".
        if (((nowTime - levelStart) / 1000) % 60 < 10) {
            levelTime = (nowTime - levelStart) / 1000 / 60 + " : 0" + (nowTime - levelStart) / 1000 % 60;
        } else {
            levelTime = (nowTime - levelStart) / 1000 / 60 + " : " + (nowTime - levelStart) / 1000 % 60;
        }
        // bonusTotal accumulates, so every call adds the current bonuses to earlier ones, and
        // totalScore then gains the whole running total. The (short) cast truncates only
        // slayBonus. For example, slayBonus 50, health 80 and invBonus 20 add 150.
        bonusTotal += (short) slayBonus + health + invBonus;
        totalScore = totalScore + bonusTotal;

    }

    public void drawWorld(Graphics g) {
        flushDirty();
        // Sprites draw before the hero when stepState is 0 and after it when stepState is 1, which
        // decides which one appears on top.
        if (stepState == 0) {
            updateSprites();
        }
        if (shifting == 1) {
            drawTransformedTile(scrollX + baseX + shiftX, shiftY, shiftTile, 1, shiftDir);
            // The shifting tile moves 4 px per frame, to the right when shiftDir is 0 and to the
            // left otherwise.
            shiftX += (shiftDir == 0 ? 4 : -4);
            // The top bit is masked off before comparing tile ids. Movement stops on any tile
            // above 468 except 504, 505 and 509.
            short tmp = (short) ((tiles[(shiftY / 8) * LEVEL_W + ((scrollX + shiftX + baseX) / 8)]) & 0x7FFF);

            if (tmp > 468 && tmp != 12 * 42 + 1 && tmp != 12 * 42 + 5 && tmp != 12 * 42) {
                shifting = 0;
                shiftX = 0;
                shiftY = 0;
            }

        }
        if (hidden == 0) {

            // States 29 and 17 blink by skipping the hero on even frames. State 18 blinks for
            // frames 0 to 7, then hides the hero, and resets stepState at frame 13.
            if (!(((heroState == 29 || heroState == 17)) && frame % 2 == 0)) {

                if (heroState == 18 && frame < 8) {
                    if (frame % 2 == 0) {
                        drawTransformedTile(scrollX + baseX, scrollY + baseY, heroTile, 1, heroFacing);
                    }
                } else if (heroState == 18 && frame == 13) {
                    stepState = 0;
                } else if (heroState != 18) {
                    drawTransformedTile(scrollX + baseX, scrollY + baseY, heroTile, 1, heroFacing);
                }
            }
        }

        if (heroState == 18 && frame > 0) {
            // Rising overlay for state 18. Its height grows as frame*(frame+2)/2 + 15 (frame 4
            // gives 27 px), and its x alternates between +4 and -6.
            drawTransformedTile(scrollX + baseX - (frame % 4 > 1 ? -4 : 6), scrollY + baseY - (frame * (frame + 2) / 2) - 15, 48 / 6, 1, (frame % 2 == 0 ? 0 : 4));
        }
        if (stepState == 1) {
            updateSprites();
        }
        paintBuffer(directGraphics, 0, 0);
        drawHud(g);

    }

    public void drawHud(Graphics g) {

        for (int x = 6; x > 0; x--) {
            if (spriteFlags[x] == 1) {
                // Each slot is clipped to one 15x13 sheet cell. Slot x shows cell x, and slot 6
                // reuses cell 5. Slot 0 is never drawn.
                g.setClip(slotX[x] - cX, slotY[x] - cY, 15, 13);
                if (x == 6) {
                    g.drawImage(spriteSheet, slotX[x] - 5 * 15 - cX, slotY[x] - cY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(spriteSheet, slotX[x] - 15 * x - cX, slotY[x] - cY, Graphics.TOP | Graphics.LEFT);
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
        if (health < 10 && heroState != 18 && heroState != 17) {
            heroState = 18;
            frame = 0;
        }
        // One pip per full 10 health, up to 10 pips inside the 32 px outline. For example, health
        // 45 gives 4 pips.
        for (byte i = 0; health > 0 && i < health / 10; i++) {
            g.fillRect(17 + i * 3, 119, 2, 3);
        }

        g.drawRect(15, 117, 32, 6);
        if (activeCounter == 1 || activeCounter == 2) {
            setFontColor(g, (byte) 1);
            // hudValues has two entries, so activeCounter must be 1 or 2 to index it.
            byte c = hudValues[activeCounter - 1];
            drawText(g, "" + c, 116, 117, 99);
        }
        g.setColor(0xFF, 0, 0);
        // Each life up to four adds one icon. The second to fourth icons are flipped horizontally,
        // vertically and both ways.
        if (lives >= 1) {
            g.setClip(55 - 5, 106, 15, 13);
            g.drawImage(spriteSheet, 5, 106 - 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 128, 128);
        }
        if (lives >= 2) {
            g.setClip(62 - 5, 106, 15, 13);
            directGraphics.drawImage(spriteSheet, 27, 106, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(0, 0, 128, 128);
        }
        if (lives >= 3) {
            g.setClip(55 - 5, 113, 15, 13);
            directGraphics.drawImage(spriteSheet, 5, 113, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            g.setClip(0, 0, 128, 128);
        }
        if (lives >= 4) {
            g.setClip(62 - 5, 113, 15, 13);
            directGraphics.drawImage(spriteSheet, 27, 113, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
            g.setClip(0, 0, 128, 128);
        }

        g.drawImage(bgImage, getWidth() / 2 + 7, getHeight() - 24,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(97 + 1, 108, 15, 13);
        g.drawImage(spriteSheet, 98 - 15 * activeCounter, 108, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        if (showIcon == 1) {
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
            if (heroFacing == 0 || heroFacing == 4) {

                // Enters this branch when not in state 21 and the tile 16 px above is 469 to 503
                // or 81. The hero is then forced into state 2 with jumpState 3 instead of
                // searching for a grab.
                if (!((tileAt((byte) 0, (byte) -16) <= 468 || tileAt((byte) 0, (byte) -16) >= 504)
                        && tileAt((byte) 0, (byte) -16) != 81
                        || heroState == 21)) {
                    jumpState = 3;
                    jumpSpeed = 0;
                    spawnCounter = 0;
                    heroState = 2;

                    frame = 0;
                } else {

                    done:
                    {
                        // Scans three rows upward and two columns toward the facing side for the
                        // listed tile ids. The first match wins, and break done leaves both loops.
                        for (h = 0; h < 3; h++) {
                            for (c = 0; c < 2; c++) {
                                if (!((heroFacing == 0 && tileAt((byte) (8 * c), (byte) (-h * 8)) == 482)
                                        || (heroFacing == 0 && tileAt((byte) (8 * c), (byte) (-h * 8)) == 487)
                                        || (heroFacing == 0 && tileAt((byte) (8 * c), (byte) (-h * 8)) == 501)
                                        || (heroFacing == 0 && tileAt((byte) (-8 * c), (byte) (-h * 8)) == 499)
                                        || (heroFacing == 4 && tileAt((byte) (-8 * c), (byte) (-h * 8)) == 484)
                                        || (heroFacing == 4 && tileAt((byte) (-8 * c), (byte) (-h * 8)) == 495)
                                        || (heroFacing == 4 && tileAt((byte) (-8 * c), (byte) (-h * 8)) == 493)) || tileAt((byte) 0, (byte) -16) >= 468 || heroState == 17 || heroState == 18) {
                                    continue;
                                } else {
                                    // A 507 or 508 tile 8 or 16 px below takes priority over the
                                    // grab. It starts state 18 and returns before any scroll is
                                    // changed.
                                    if ((tileAt((byte) 0, (byte) 16) == 508
                                            || tileAt((byte) 0, (byte) 16) == 507
                                            || tileAt((byte) 0, (byte) 8) == 508
                                            || tileAt((byte) 0, (byte) 8) == 507) && heroState != 18 && heroState != 17) {
                                        jumpState = 0;
                                        heroState = 18;
                                        frame = 0;
                                        return;
                                    }
                                    if (heroFacing == 4 && baseX < screenWidth * 2 / 3) {
                                        jumpState = 1;
                                    } else if (heroFacing == 0 && baseX > screenWidth / 3) {
                                        jumpState = 2;
                                    }
                                    if (actionCooldown == 0) {
                                        heroState = 21;

                                    }
                                    jumpHeld = 0;
                                    jumpState = 0;
                                    frame = 0;
                                    tileIndex = 0;

                                    try {
                                        if (heroFacing == 0) {
                                            // The row stride here is the constant 128 rather than
                                            // LEVEL_W, and the tile's column and row are recovered
                                            // below with the same 128.
                                            tileIndex = (short) ((((h * -8) + baseY + scrollY) / 8 * 128) + ((baseX + scrollX + (c * 8)) / 8));
                                        } else {
                                            tileIndex = (short) (((h * -8 + baseY + scrollY) / 8 * 128) + ((baseX + scrollX + (c * -8)) / 8));
                                        }
                                    } catch (Exception e) {
                                    }
                                    // Example: baseX 40, scrollX 200, baseY 60, scrollY 100,
                                    // facing 0, h 1, c 1 gives row 19 and column 31, so tileIndex
                                    // is 2463, scrollX becomes 208 (then 206 after the nudge) and
                                    // scrollY becomes 110, which puts the hero on the grabbed
                                    // tile.
                                    scrollX = (short) ((((tileIndex) % 128) * 8) - baseX);
                                    scrollY = (short) ((((tileIndex) / 128) * 8) - baseY + 8 + 10);

                                    scrollX = (short) (scrollX + (heroFacing == 0 ? -2 : 4));
                                    break done;
                                }
                            }
                        }
                    }
                }
                // Without a grab, a tile of 480 or more directly below lifts the hero 8 px, unless
                // the tiles are 504, 505, 506 or 509 or state 17 or 18 is running.
                if (heroState != 21 && tileAt((byte) 0, (byte) 8) >= 12 * 40 &&
                        tileAt((byte) 0, (byte) 0) != 12 * 42 + 1 && tileAt((byte) 0, (byte) 8) != 12 * 42 + 1 &&
                        tileAt((byte) 0, (byte) 0) != 12 * 42 + 5 && tileAt((byte) 0, (byte) 8) != 12 * 42 + 5 &&
                        tileAt((byte) 0, (byte) 8) != 12 * 42 + 2 &&
                        tileAt((byte) 0, (byte) 0) != 12 * 42 && heroState != 18 && heroState != 17) {
                    scrollY -= 8;
                    if (tileAt((byte) 0, (byte) 0) != 12 * 42 + 1 && tileAt((byte) 0, (byte) 0) != 12 * 42 + 5) {
                        heroState = 0;
                    }
                    frame = 0;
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
}
