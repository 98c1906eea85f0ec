import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    public GM model;
    public byte mode;
    public static byte stage = 1;
    public static short scrollX;
    public static short scrollY;
    public static short offsetX;
    public static short offsetY;
    public static short hitOffsetX;
    public static short hitY;
    public static byte hitW;
    public static byte hitH;
    public static byte lastDir;
    public static byte attackFlag;
    public static byte faceDir;
    public static byte swing;
    public static byte knockDir;
    public static byte stateFlag;
    public static byte[] extra = new byte[]{(byte) 0, (byte) 0};
    public static byte saveVersion = (byte) 1;
    public static short limit;
    public static short stateTimer;
    public static short fallDist;
    public static short fallTimer;
    public static byte playState;
    public static byte attackPhase;
    public static int phaseTimer;
    public static byte health = (byte) 100;
    public static long startMillis = 0;
    public static long saveMillis = 0;
    public static long bestTime = 0;
    public static byte killCount;
    public static int points = 0;
    public static int bonusTotal = 0;
    public static byte checkpointId = (byte) 0;
    public static byte spareCount = (byte) 0;
    public byte flashFrame;
    public static byte doorState;
    public static Sound soundClip;
    public short[][] sprites;
    /**
     * Each table is indexed by the state digit 0 to 7, and a state's row lists the frames it
     * shows. Empty rows belong to states that type does not animate here; reading one throws and
     * the update is abandoned.
     */
    public static final byte[][] frameSetA; // Animation frames for sprite type 1
    static { byte[] t0 = new byte[0]; byte[] t1 = new byte[0]; byte[] t2 = new byte[0]; byte[] t3 = new byte[0]; frameSetA = new byte[][]{new byte[]{(byte) 75, (byte) 76}, new byte[]{(byte) 75}, new byte[]{(byte) 69, (byte) 70}, t0, t1, t2, t3, new byte[]{(byte) 75}}; }
    public static final byte[][] frameSetB; // Animation frames for sprite type 2
    static {
        frameSetB = new byte[][]{new byte[]{(byte) 71, (byte) 72}, new byte[]{(byte) 72}, new byte[]{(byte) 69, (byte) 70}, new byte[]{(byte) 72, (byte) 72}, new byte[]{(byte) 73, (byte) 74}, new byte[]{(byte) 73, (byte) 74, (byte) 71}, new byte[0], new byte[]{(byte) 72}};
    }

    public static final byte[][] frameSetC; // Animation frames for sprite type 3
    static { byte[] u0 = new byte[0], u1 = new byte[0], u2 = new byte[0]; frameSetC = new byte[][]{new byte[]{(byte) 65, (byte) 66}, u0, new byte[]{(byte) 69, (byte) 70}, u1, new byte[]{(byte) 67, (byte) 67}, new byte[]{(byte) 66, (byte) 66, (byte) 66}, u2, new byte[]{(byte) 65}}; }
    public static final byte[][] frameSetD; // Animation frames for all other sprite types
    static { byte[] u0 = new byte[0], u1 = new byte[0]; frameSetD = new byte[][]{new byte[]{(byte) 48, (byte) 49}, new byte[]{(byte) 49}, new byte[]{(byte) 69, (byte) 70}, u0, new byte[]{(byte) 50, (byte) 50}, new byte[]{(byte) 50, (byte) 50, (byte) 50}, u1, new byte[]{(byte) 49}}; }

    public byte frameCounter;
    public static byte turnPhase = (byte) 0;
    public static byte lastTurn = (byte) 0;
    public static short hitWidth = (short) 16;
    public static short effectX = (short) 0;
    public static short hitTop = (short) 0;
    public static byte hitPhase = (byte) 0;
    public static boolean playerContact;
    public long elapsedTime;
    public static byte chargeFlag = (byte) 0;

    /**
     * Fields are written in a fixed order that loadGame reads back one by one. Adding, removing or
     * reordering a write here needs the same change there, or every later value is misread.
     */
    public void saveGame() throws Exception {
        // elapsedTime is taken before serializing, so the stored value covers play up to this
        // call.
        this.elapsedTime = System.currentTimeMillis() - startMillis;
        RecordStore rs;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeShort(scrollX);
        dos.writeShort(scrollY);
        dos.writeShort(offsetX);
        dos.writeShort(offsetY);
        dos.writeByte(playState);
        dos.writeByte(faceDir);
        dos.writeShort(fallDist);
        dos.writeByte(stage);
        dos.writeByte(health);
        dos.writeByte(spareCount);
        dos.writeInt(points);
        dos.writeInt(bonusTotal);
        dos.writeByte(extra[0]);
        dos.writeByte(extra[1]);
        dos.writeByte(killCount);
        dos.writeLong(bestTime);
        dos.writeLong(startMillis);
        dos.writeLong(this.elapsedTime);
        dos.writeLong(saveMillis);
        dos.writeByte(checkpointId);
        dos.writeByte(stateFlag);
        // Counts are stored as single signed bytes and walked with byte counters, so the sprite
        // count and each row length must stay at most 127.
        dos.writeByte(sprites.length);
        for (byte i = (byte) 0; i < sprites.length; i = (byte) (i + 1)) {
            dos.writeByte(sprites[i].length);
            for (byte b = (byte) 0; b < sprites[i].length; b = (byte) (b + 1)) {
                // sprites of type 5 or 55 with the flag at index 5 set are reset before saving
                if ((sprites[i][0] == 5 || sprites[i][0] == 55) && sprites[i][5] == 1) {
                    short s = sprites[i][2];
                    sprites[i][2] = (short) (s - (sprites[i][3] * 8));
                    sprites[i][4] = (short) 0;
                    sprites[i][5] = (short) 0;
                }
                dos.writeShort(sprites[i][b]);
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
        flashFrame = (byte) 2;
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
                    scrollX = (short) dis.readShort();
                    scrollY = (short) dis.readShort();
                    offsetX = (short) dis.readShort();
                    offsetY = (short) dis.readShort();
                    playState = (byte) dis.readByte();
                    // The stored value is read only to keep the stream aligned; a loaded game
                    // always resumes with playState 0.
                    playState = (byte) 0;
                    faceDir = (byte) dis.readByte();
                    fallDist = (short) dis.readShort();
                    stage = (byte) dis.readByte();
                    if (saveVersion == (byte) 1) {
                        health = (byte) dis.readByte();
                        spareCount = (byte) dis.readByte();
                        points = dis.readInt();
                        bonusTotal = dis.readInt();
                        extra[0] = (byte) dis.readByte();
                        extra[1] = (byte) dis.readByte();
                    } else {
                        // When the saved fields are not read, 12 bytes are skipped to stay
                        // aligned: health 1, spareCount 1, points 4, bonusTotal 4 and the two
                        // extra bytes 1 each.
                        dis.skipBytes(12);
                    }
                    killCount = (byte) dis.readByte();
                    bestTime = dis.readLong();
                    startMillis = dis.readLong();
                    this.elapsedTime = dis.readLong();
                    saveMillis = dis.readLong();
                    checkpointId = (byte) dis.readByte();
                    stateFlag = (byte) dis.readByte();
                    byte enemyLen = (byte) dis.readByte();
                    // The old table is dropped and collected before the new one is allocated, so
                    // both are never held at once.
                    sprites = null;
                    System.gc();
                    sprites = new short[enemyLen][];
                    for (byte i = (byte) 0; i < enemyLen; i = (byte) (i + 1)) {
                        byte spriteLen = (byte) dis.readByte();
                        sprites[i] = new short[spriteLen];
                        for (byte j = (byte) 0; j < spriteLen; j = (byte) (j + 1)) {
                            sprites[i][j] = (short) dis.readShort();
                        }
                    }
                    // The saved health is overwritten, so a loaded game always starts at 100.
                    health = (byte) 100;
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
            // Frame 72 is not in frameSetA, so a type 1 sprite holding it is moved onto 75 before
            // animating.
            if (sprites[index][0] == 1 && sprites[index][4] == 72) {
                sprites[index][4] = 75;
            }
            // index 3 holds direction * 10 + state
            byte frame = (byte) sprites[index][4];
            byte state = (byte) (sprites[index][3] % 10);
            byte dir = (byte) (sprites[index][3] / 10);
            byte width = (byte) sprites[index][5];
            byte[][] frames;
            if (sprites[index][0] == 1) {
                frames = frameSetA;
            } else if (sprites[index][0] == 2) {
                frames = frameSetB;
            } else if (sprites[index][0] == 3) {
                frames = frameSetC;
            } else {
                frames = frameSetD;
            }
            switch (state) {
                case 0:
                    if (frameCounter % 5 == 0) {
                        // Every fifth tick the sprite steps 4 px along its direction and advances
                        // its walk frame.
                        sprites[index][6] += dir == 0 ? 4 : -4;
                        // Frames count up to the row's last entry and then wrap to the first: with
                        // {75, 76} the sequence is 75, 76, 75. A frame at or above the last entry
                        // also wraps.
                        frame = frame >= frames[state][frames[state].length - 1] ? frames[state][0] : (byte) (frame + 1);
                    }
                    // turnPhase 1 is cleared once the player is more than 20 px from the sprite's
                    // current x.
                    if (turnPhase == 1 && Math.abs(sprites[index][1] + sprites[index][6] - (scrollX + offsetX)) > 20) {
                        turnPhase = 0;
                    }
                    // In this state type 1 only turns and checks contact, then leaves; it never
                    // starts an attack here.
                    if (sprites[index][0] == 1) {
                        // The player counts as on the sprite's level only when player y minus 4
                        // equals the sprite y exactly. Inside the range the sprite turns toward a
                        // player up to 90 px away, and otherwise turns back at the range ends.
                        if (scrollX + offsetX > sprites[index][1] && scrollX + offsetX < sprites[index][1] + width && turnPhase == 0
                                && scrollY + offsetY - 4 == sprites[index][2]) {
                            if (sprites[index][1] + sprites[index][6] - 90 < scrollX + offsetX
                                    && sprites[index][1] + sprites[index][6] > scrollX + offsetX) {
                                dir = 4;
                            } else if (sprites[index][1] + sprites[index][6] + 90 > scrollX + offsetX
                                    && sprites[index][1] + sprites[index][6] < scrollX + offsetX) {
                                dir = 0;
                            } else if (sprites[index][6] > width) {
                                dir = 4;
                            } else if (sprites[index][6] < 0) {
                                dir = 0;
                            }
                        } else if (scrollX + offsetX > sprites[index][1] - 20 && scrollX + offsetX < sprites[index][1]
                                && sprites[index][1] + sprites[index][6] < sprites[index][1] + 40
                                && scrollY + offsetY - 4 == sprites[index][2]) {
                            dir = 0;
                        } else if (scrollX + offsetX < sprites[index][1] + width + 20 && scrollX + offsetX > sprites[index][1] + width
                                && sprites[index][1] + sprites[index][6] > sprites[index][1] + width - 40
                                && scrollY + offsetY - 4 == sprites[index][2]) {
                            dir = 4;
                        } else if (sprites[index][6] > width) {
                            dir = 4;
                        } else if (sprites[index][6] < 0) {
                            dir = 0;
                        }
                        if (boxesOverlap(sprites[index][1] + sprites[index][6], sprites[index][2], sprites[index][4], dir,
                                scrollX + offsetX, scrollY + offsetY - 4, limit, faceDir) == 1) {
                            playerContact = true;
                            break;
                        }
                        playerContact = false;
                        break;
                    }
                    // Other types react to a player inside the x range and within a vertical band:
                    // sprite y - 16 < player y < sprite y + 40.
                    if (scrollX + offsetX > sprites[index][1] && scrollX + offsetX < sprites[index][1] + width
                            && scrollY + offsetY > sprites[index][2] - 16 && scrollY + offsetY - 40 < sprites[index][2]
                            && turnPhase == 0) {
                        // Within 10 px the sprite snaps its offset onto the player's x.
                        if (sprites[index][1] + sprites[index][6] - 10 < scrollX + offsetX
                                && sprites[index][1] + sprites[index][6] > scrollX + offsetX) {
                            dir = 4;
                            sprites[index][6] = (short) (scrollX + offsetX - sprites[index][1]);
                        } else if (sprites[index][1] + sprites[index][6] + 10 > scrollX + offsetX
                                && sprites[index][1] + sprites[index][6] < scrollX + offsetX) {
                            dir = 0;
                            sprites[index][6] = (short) (scrollX + offsetX - sprites[index][1]);
                        } else if (sprites[index][1] + sprites[index][6] - 60 < scrollX + offsetX
                                && sprites[index][1] + sprites[index][6] - 20 > scrollX + offsetX && hitPhase == 0) {
                            // Between 20 and 60 px away, with no hit effect active, the sprite
                            // starts state 5 and records its direction in lastDir. Only a sprite
                            // whose index 3 is 0 is held back while playState is 7 or 14.
                            if (sprites[index][3] != 0 || playState != 7 && playState != 14) {
                                dir = 4;
                                state = 5;
                                lastDir = dir;
                                frameCounter = 0;
                            }
                        } else if (sprites[index][1] + sprites[index][6] + 60 > scrollX + offsetX
                                && sprites[index][1] + sprites[index][6] + 20 < scrollX + offsetX && hitPhase == 0) {
                            if (sprites[index][3] != 0 || playState != 7 && playState != 14) {
                                dir = 0;
                                state = 5;
                                lastDir = dir;
                                frameCounter = 0;
                            }
                        } else if (sprites[index][6] > width) {
                            dir = 4;
                        } else if (sprites[index][6] < 0) {
                            dir = 0;
                        }
                    } else if (scrollX + offsetX > sprites[index][1] - 20 && scrollX + offsetX < sprites[index][1]
                            && sprites[index][1] + sprites[index][6] < sprites[index][1] + 40
                            && scrollY + offsetY - 4 == sprites[index][2] && sprites[index][0] != 20) {
                        // Type 20 skips these edge turns and only reverses at the range limits.
                        dir = 0;
                    } else if (scrollX + offsetX < sprites[index][1] + width + 20 && scrollX + offsetX > sprites[index][1] + width
                            && sprites[index][1] + sprites[index][6] > sprites[index][1] + width - 40
                            && scrollY + offsetY - 4 == sprites[index][2] && sprites[index][0] != 20) {
                        dir = 4;
                    } else if (sprites[index][6] > width) {
                        dir = 4;
                    } else if (sprites[index][6] < 0) {
                        dir = 0;
                    }
                    // For type 20 the box test always uses frame 71 instead of index 4.
                    if (boxesOverlap(sprites[index][1] + sprites[index][6], sprites[index][2],
                            sprites[index][0] == 20 ? 71 : (int) sprites[index][4], dir, scrollX + offsetX, scrollY + offsetY,
                            limit, faceDir) == 1 && playState != 17 && playState != 18 && playState != 21 && state != 17
                            && state != 1 && state != 2) {
                        playerContact = true;
                        // While playState is 10, contact counts as a hit on the sprite. It turns
                        // toward the player, enters state 1, and its count in index 7 rises by
                        // one.
                        if (playState == 10) {
                            if (state != 1) {
                                dir = (byte) (scrollX + offsetX < sprites[index][1] + sprites[index][6] ? 4 : 0);
                                state = 1;
                                sprites[index][7]++;
                                frameCounter = 1;
                            }
                            break;
                        }
                        if (state != 4) {
                            dir = (byte) (scrollX + offsetX < sprites[index][1] + sprites[index][6] ? 4 : 0);
                            frame = frames[4][0];
                            state = 4;
                            frameCounter = 0;
                            // Contact with type 3 resets the player's state fields to 0 and sets
                            // chargeFlag and doorState.
                            if (sprites[index][0] == 3) {
                                chargeFlag = 1;
                                doorState = 1;
                                playState = 0;
                                stateTimer = 0;
                                attackPhase = 0;
                                phaseTimer = 0;
                            }
                        }
                        break;
                    }
                    playerContact = false;
                    break;
                case 1:
                    if (frameCounter % 2 == 0) {
                        state = 7;
                        frame = frames[7][0];
                        frameCounter = 1;
                        // && binds before ||, so types 2 and 3 fall at 6 hits and every type falls
                        // at 8. At 3 per player strike, types 2 and 3 fall after two strikes (6)
                        // and others after three (9). Type 20 gets 2 per strike and needs four
                        // (8).
                        if ((sprites[index][0] == 2 || sprites[index][0] == 3) && sprites[index][7] >= 6 || sprites[index][7] >= 8) {
                            if (playState == 10) {
                                playState = 13;
                                stateTimer = 0;
                            }
                            state = 2;
                            frame = frames[2][0];
                            frameCounter = 1;
                        }
                    }
                    if (boxesOverlap(sprites[index][1] + sprites[index][6], sprites[index][2], sprites[index][4], dir,
                            scrollX + offsetX, scrollY + offsetY, limit, faceDir) == 1 && playState != 17
                            && playState != 18 && playState != 21 && state != 17 && state != 1 && state != 2) {
                        playerContact = true;
                        break;
                    }
                    playerContact = false;
                    break;
                case 2:
                    attackFlag = 0;
                    hitOffsetX = 0;
                    hitY = 0;
                    // For the first three ticks the first frame shows and sound 4 plays. From tick
                    // 3 on, points are added and the sprite moves to state 6, which no case here
                    // handles.
                    if (frameCounter < 3) {
                        frame = frames[state][0];
                        playSound((byte) 4);
                    } else {
                        soundClip = null;
                        frame = frames[state][1];
                        if (frameCounter >= 3) {
                            // Type 1 gives 20 points, types 2 and 3 give 30, and other types give
                            // none.
                            if (sprites[index][0] != 2 && sprites[index][0] != 3) {
                                if (sprites[index][0] == 1) {
                                    points += 20;
                                    killCount++;
                                }
                            } else {
                                points += 30;
                                killCount++;
                            }
                            state = 6;
                        }
                    }
                    playerContact = false;
                    break;
                case 4:
                    if (sprites[index][0] == 1) {
                        return;
                    }
                    if (frameCounter % 4 == 0) {
                        frame = frames[4][1];
                    }
                    if (boxesOverlap(sprites[index][1] + sprites[index][6], sprites[index][2], sprites[index][4], dir,
                            scrollX + offsetX, scrollY + offsetY, limit, faceDir) == 1 && playState != 17
                            && playState != 18 && state != 17 && state != 1 && state != 2) {
                        playerContact = true;
                        if (playState == 10) {
                            if (state != 1) {
                                sprites[index][7]++;
                                frameCounter = 1;
                                state = 1;
                                frame = frames[1][0];
                            }
                            break;
                        }
                        if (state != 4 && state != 5 || playState == 18 || playState == 17 || playState == 21) {
                            break;
                        }
                        // turnPhase becomes 1 or 2 from the parity of the current second. A 2
                        // right after a 2 is turned into 1, so two 2s in a row never happen.
                        turnPhase = (byte) (int) (System.currentTimeMillis() / 1000L % 2L + 1L);
                        if (lastTurn == turnPhase && turnPhase == 2) {
                            turnPhase = 1;
                        }
                        lastTurn = turnPhase;
                        // Type 3 only strikes after more than 10 ticks of contact: 15 damage, a 12
                        // px shove along the sprite's direction, and the player set to face the
                        // opposite way (4 - dir).
                        if (sprites[index][0] == 3 && frameCounter > 10) {
                            doorState = 0;
                            chargeFlag = 0;
                            if (lastTurn == 2) {
                                stateTimer = -1;
                            }
                            if (playState != 18 && playState != 17) {
                                playState = 17;
                            }
                            health -= 15;
                            knockDir = dir;
                            faceDir = (byte) (4 - dir);
                            scrollX += (byte) (knockDir == 0 ? 12 : -12);
                            phaseTimer = 0;
                            attackPhase = 0;
                            playerContact = false;
                            state = 7;
                            frame = frames[7][0];
                            frameCounter = 0;
                            break;
                        }
                        if (sprites[index][0] != 3 && playState != 17 && playState != 18) {
                            // Type 2 deals 15 damage and other types deal 20.
                            health -= sprites[index][0] == 2 ? 15 : 20;
                            stateTimer = -1;
                            playState = 17;
                            knockDir = dir;
                            frameCounter = 0;
                        }
                        break;
                    }
                    // After contact ends, turnPhase 0 or 1 sends the sprite to state 7 on the next
                    // multiple of 5 ticks, while turnPhase 2 restarts state 4 instead.
                    if (turnPhase == 1 && (state == 4 || state == 5)) {
                        if (frameCounter % 5 == 0) {
                            playerContact = false;
                            state = 7;
                            frame = frames[7][0];
                            frameCounter = 1;
                        }
                        break;
                    }
                    if (turnPhase == 0 && (state == 4 || state == 5)) {
                        if (frameCounter % 5 == 0) {
                            playerContact = false;
                            state = 7;
                            frame = frames[7][0];
                            frameCounter = 1;
                            turnPhase = 0;
                        }
                        break;
                    }
                    if (turnPhase == 2 && (state == 4 || state == 5) && frameCounter % 5 == 0) {
                        playerContact = false;
                        state = 4;
                        frame = frames[4][0];
                        if (sprites[index][0] == 3) {
                            chargeFlag = 1;
                        }
                        frameCounter = 1;
                        turnPhase = 0;
                    }
                    break;
                case 5:
                    if (sprites[index][0] == 1) {
                        return;
                    }
                    if (boxesOverlap(sprites[index][1] + sprites[index][6], sprites[index][2], sprites[index][4], dir,
                            scrollX + offsetX, scrollY + offsetY, limit, faceDir) == 1 && playState != 17
                            && playState != 18 && playState != 21 && state != 17 && state != 1 && state != 2) {
                        playerContact = true;
                        if (playState == 10) {
                            if (state != 1) {
                                state = 1;
                                sprites[index][7]++;
                                frameCounter = 1;
                            }
                        } else if (state != 4) {
                            dir = (byte) (scrollX + offsetX < sprites[index][1] + sprites[index][6] ? 4 : 0);
                            frame = frames[4][0];
                            state = 4;
                            frameCounter = 0;
                            if (sprites[index][0] == 3) {
                                chargeFlag = 1;
                                doorState = 1;
                                playState = 0;
                                stateTimer = 0;
                                attackPhase = 0;
                                phaseTimer = 0;
                            }
                        }
                    } else {
                        playerContact = false;
                    }
                    // The attack shows each frame of row 5 for 5 ticks. A three-frame row runs
                    // ticks 0 to 14, and at tick 15 the sprite goes to state 7.
                    if (frameCounter / 5 < frames[5].length) {
                        frame = frames[5][frameCounter / 5];
                        // The hit effect is set once, at tick 5. It is 52 px wide for type 2 and
                        // 16 otherwise, placed 15 px ahead of the sprite, with its top 8 or 6 px
                        // above the sprite y.
                        if (frameCounter == 5 && hitPhase == 0) {
                            hitPhase = 1;
                            hitWidth = (short) (sprites[index][0] == 2 ? 52 : 16);
                            effectX = (short) (sprites[index][1] + sprites[index][6] + (dir == 0 ? 15 : -15));
                            hitTop = (short) (sprites[index][0] == 2 ? sprites[index][2] - 8 : sprites[index][2] - 6);
                        }
                        break;
                    }
                    state = 7;
                    frame = frames[7][0];
                    frameCounter = 1;
                    break;
                case 7:
                    if (sprites[index][0] == 1) {
                        // Type 1 rests 15 ticks and other types 5 before walking again. turnPhase
                        // 1 makes the sprite walk back the way it came.
                        if (frameCounter % 15 == 0) {
                            state = 0;
                            frame = frameSetA[0][1];
                            playerContact = false;
                            if (turnPhase == 1) {
                                dir = (byte) (4 - dir);
                            } else {
                                turnPhase = 0;
                            }
                        }
                        if (boxesOverlap(sprites[index][1] + sprites[index][6], sprites[index][2], sprites[index][4], dir,
                                scrollX + offsetX, scrollY + offsetY - 4, limit, faceDir) == 1 && state != 1) {
                            playerContact = true;
                            break;
                        }
                        playerContact = false;
                        break;
                    }
                    if (frameCounter % 5 == 0) {
                        state = 0;
                        frame = frames[0][0];
                        if (turnPhase == 1) {
                            dir = (byte) (4 - dir);
                        }
                    }
                    if (boxesOverlap(sprites[index][1] + sprites[index][6], sprites[index][2], sprites[index][4], dir,
                            scrollX + offsetX, scrollY + offsetY, limit, faceDir) == 1 && playState != 18) {
                        playerContact = true;
                        state = 4;
                        frame = frames[4][0];
                        if (sprites[index][0] == 3) {
                            chargeFlag = 1;
                        }
                        break;
                    }
                    playerContact = false;
                    break;
                default:
                    break;
            }
            // the player's attack box against this sprite
            if (boxesOverlap(scrollX + hitOffsetX + offsetX, hitY, hitW, hitH, sprites[index][1] + sprites[index][6],
                    sprites[index][2], sprites[index][4], dir) == 1 && attackFlag == 1 && state != 1 && state != 2) {
                // A player strike adds 2 hits to type 20 and 3 to other types, and clearing
                // attackFlag uses it up. Type 1 falls at once; other types enter state 1 facing
                // opposite to the player.
                sprites[index][7] += sprites[index][0] == 20 ? 2 : 3;
                if (sprites[index][0] == 1) {
                    killCount++;
                    state = 2;
                    points += 20;
                } else {
                    state = 1;
                    dir = (byte) (4 - faceDir);
                }
                frameCounter = 1;
                attackFlag = 0;
            }
            if (playerContact && sprites[index][0] == 1) {
                if (playState == 10 && dir != faceDir) {
                    if ((faceDir == 0 && sprites[index][1] + sprites[index][6] > scrollX + offsetX
                            || faceDir == 4 && sprites[index][1] + sprites[index][6] < scrollX + offsetX) && state != 1) {
                        state = 1;
                        sprites[index][7]++;
                        frameCounter = 1;
                    }
                } else if (state == 0) {
                    stateTimer = -1;
                    if (playState != 17 && playState != 18) {
                        if (dir == faceDir && dir != faceDir) {
                            if (valueAt((byte) 0, (byte) 18) > 480 && valueAt((byte) 0, (byte) 18) < 504) {
                                playState = 0;
                                stateTimer = 0;
                            } else {
                                fallDist = 3;
                                fallTimer = 0;
                                swing = 0;
                                playState = 2;
                                stateTimer = 0;
                            }
                            dir = (byte) (4 - dir);
                        } else {
                            dir = dir == 0 ? (byte) 4 : (byte) 0;
                            stateTimer = -1;
                            playState = 17;
                            health -= 10;
                            knockDir = dir;
                        }
                    }
                    state = 7;
                    frame = frameSetA[7][0];
                    frameCounter = 1;
                    // This is the same choice as in state 4 but inverted: an even second gives 1
                    // and an odd one gives 2.
                    turnPhase = System.currentTimeMillis() / 1000L % 2L == 0L ? (byte) 1 : (byte) 2;
                    if (lastTurn == turnPhase && turnPhase == 2) {
                        turnPhase = 1;
                    }
                    lastTurn = turnPhase;
                } else if (state == 7) {
                    // Touching a resting type 1 pushes the player 8 px away from it.
                    if (scrollX + offsetX < sprites[index][1] + sprites[index][6]) {
                        scrollX -= 8;
                    } else {
                        scrollX += 8;
                    }
                    if (playState == 3) {
                        if (playState != 4 && playState != 17 && playState != 18) {
                            stateTimer = -1;
                            playState = 17;
                            health -= 10;
                        }
                        knockDir = dir;
                    }
                }
            }
            // Direction and state are packed back as decimal digits, so dir 4 with state 5 gives
            // "45" = 45 and dir 0 with state 5 gives "05" = 5. The split at the top of this method
            // reads both back. State must stay a single digit and dir must be 0 or 4 for this to
            // round-trip.
            sprites[index][3] = Short.parseShort(new StringBuffer().append("").append(dir).append(state).toString());
            sprites[index][4] = (short) frame;
        } catch (Exception e) {
        }
    }
}
