import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {

    public GM model;


    public short screenWidth;
    public byte screenState;

    public static byte stage = 1;
    public static short scrollX;
    public static short playerY;
    public static short cameraX2;
    public static short cameraY2;

    public static short cellSize2;
    public static short effectY;

    public static byte effectType;

    public static byte effectDir;
    public static byte direction;

    public static byte animStep;
    /**
     * facing is compared only with 0 and 4.
     */
    public static byte facing;
    public static byte counter;
    public static byte bonusCount;
    public static byte animating;
    public static byte lives2;
    public static byte lives;

    public static byte danceFrame;

    public static byte attackTimer;

    public static byte alert;
    /**
     * ammo[0] grows with slot 1 items and ammo[1] with type 14 and slot 2 items, 5 per item.
     */
    public static byte[] ammo = new byte[]{0, 0};

    public static byte levelIndex;

    public static byte effectActive;

    public static byte fade;

    /**
     * Set when an enemy engages; cleared by the return, fly-off, state 7 and type 10 death paths.
     */
    public static boolean collisionLock;

    public static byte frozen = 0;

    public static byte roundStatus = 1;

    public short tileIndex;

    public static short spriteFrame;

    public static short frameCounter2;

    public static short fallDistance;

    public static short fallSpeed;
    public static byte playerState;

    public static byte keyHeld;

    public static int lastKey;

    /**
     * Refills cap energy at 100. Hits can take it below 0, and only some hits check for that.
     */
    public static byte energy = 100;

    public static long startTime = 0;

    public static long currentTime = 0;

    public static long bestScore;

    public static byte comboCount;
    public static int score = 0;
    public static int bonusScore = 0;
    public static byte hudState;
    public static byte checkpoint = 0;

    /**
     * One flag per item slot, 0 to 6. slotX and slotY hold the position for the same index.
     */
    public static byte[] flags2 = {0, 0, 0, 0, 0, 0, 0};
    public short[] slotX;

    public short[] slotY;


    public static byte activeCounter = 0;
    public static byte doorOpen;
    public static Sound sound;
    public short[][] sprites;

    /**
     * Row 0 holds frames for most enemy states, row 1 for states 1 and 10, row 2 for the death
     * frames. An enemy's frame index [4] must stay inside the row it is drawn from.
     */
    public static final byte[][] frameTable = {{63, 64, 64, 63}, {63, 64, 63, 64}, {64, 69, 70}};

    public byte frameCounter;
    public static short attackWidth = 16;

    public static short attackX = 0;
    public static short attackY = 0;
    public static byte animPhase = 0;
    public byte exitFlag;

    public static byte fallState = 0;

    public static boolean hurt;

    public static byte pushedBlock;

    public static byte alphaLevel;

    public static byte colorIndex;
    public static byte[] flags;
    public short[] tileMap;
    public int mapWidth;

    // Per-frame update of the sprite table: movement, animation, hit checks and their
    // effects on the player and the level.
    public void updateSprites() {
        // Without a sprite table there is nothing to update.
        if (sprites == null) return;
        // alert is set again below only while the player touches a case 21 block.
        alert = 0;
        int attackPixelY = 0;
        for (byte i = 0; i < sprites.length; i++) {
            // A sprite is handled only near the view, with w = screenWidth. Most sprites run while
            // x is in (scrollX - w/2, scrollX + 1.5w]; for w 128 and scrollX 200 that is 137 to
            // 392. Types 5 and 55 run only while scrollX is in [x - w + w/8 - 8, x). Types 1, 2,
            // 3, 10, 20 and 28 get 40 extra pixels on the left.
            if (sprites[i][0] != 5 && sprites[i][0] != 55 && (
                    sprites[i][0] != 1 ||
                            sprites[i][0] != 2 ||
                            sprites[i][0] != 3 ||
                            sprites[i][0] != 20 ||
                            sprites[i][0] != 10 || sprites[i][0] != 28) &&
                    sprites[i][1] <= (scrollX + screenWidth + (screenWidth / 2)) &&
                    sprites[i][1] > (scrollX - ((screenWidth / 2)))

                    ||
                    ((sprites[i][0] == 5 || sprites[i][0] == 55) &&
                            scrollX >= sprites[i][1] - screenWidth + ((screenWidth / 8)) - 8 &&
                            scrollX < sprites[i][1])
                    || (sprites[i][0] == 20 &&
                    sprites[i][1] <= (scrollX + screenWidth + (screenWidth / 2)) &&
                    sprites[i][1] + 15 > (scrollX - (screenWidth / 2)) - 30 - 10)
                    || ((sprites[i][0] == 1 || sprites[i][0] == 2 || sprites[i][0] == 3 || sprites[i][0] == 20 || sprites[i][0] == 10 || sprites[i][0] == 28) &&
                    sprites[i][1] <= (scrollX + screenWidth + (screenWidth / 2))
                    && sprites[i][1] > (scrollX - ((screenWidth / 2)) - 30 - 10))) {
                // sprites[i][3] packs two decimal digits, so 37 gives actionType 7 and paletteIdx
                // 3. Java's / and % keep the sign, so -13 gives -3 and -1.
                byte actionType = (byte) (sprites[i][3] % 10);
                byte paletteIdx = (byte) (sprites[i][3] / 10);
                // An exception thrown while handling one sprite is caught below, so only the rest
                // of that sprite's update is lost and the loop goes on with the next. This covers
                // an index past the end of sprites or tileMap.
                try {
                    // Each case sets danceFrame and attackTimer for its own sprite. Both are
                    // statics shared by all sprites, so a case that leaves them alone lets the
                    // previous sprite's values reach the checks after the switch.
                    switch (sprites[i][0]) {
                        case 1:
                        case 2:
                        case 3: {
                            danceFrame = 0;

                            attackTimer = 0;

                            // actionType 6 skips both move and draw. Type 2 paints layers at x +
                            // [6], type 1 moves without drawing, and any other type draws tile [4]
                            // with paletteIdx as the transform.
                            if (actionType != (byte) 6) {
                                updateSprite(i);
                                if (actionType == 2) {
                                    paintLayers((short) (sprites[i][1] + sprites[i][6]), sprites[i][2], (byte) sprites[i][4]);
                                } else if (actionType != 1) {
                                    drawTransformedTile((int) (sprites[i][1] + sprites[i][6]),
                                            (int) sprites[i][2],
                                            sprites[i][4], 1, paletteIdx);
                                }
                            }
                            // Type 1 skips the shared attack. Every type 2 or 3 in range advances
                            // it by 4 px, so two of them on screen move it 8 px per frame.
                            if (sprites[i][0] != 1) {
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
                                if (boxesOverlap(attackX, attackY, attackWidth, 0, scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing) == 1 &&
                                        animPhase != 3 && playerState != 17 && playerState != 18 &&
                                        ((attackWidth == 52 && sprites[i][0] == 2 ||
                                                (attackWidth == 16 && sprites[i][0] == 3 && animPhase != 0)))) {
                                    animPhase = 0;
                                    attackX = 0;
                                    attackY = 0;
                                    frameCounter2 = -1;
                                    energy -= 15;
                                    playerState = 17;
                                    frameCounter2 = -1;
                                    bonusCount = direction;
                                }
                            }
                            break;
                        }
                        case 4:
                            // sprites[i][3] is a frame count that runs 0 to [4] + [5], then wraps.
                            // Below [4] the sprite is drawn harmless; from [4] on it is active.
                            // With [4] 20 and [5] 10, one cycle is 31 frames, 20 of them harmless.
                            if (sprites[i][3] < sprites[i][4]) {
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2],
                                        30, 1, 0);
                                drawTransformedTile((int) sprites[i][1] + 10,
                                        (int) sprites[i][2],
                                        30, 1, 4);
                                danceFrame = 0;
                                attackTimer = 0;
                            } else {
                                danceFrame = 61;
                                attackTimer = 1;
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2],
                                        31, 1, 0);
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2],
                                        61, 1, 0);
                            }
                            sprites[i][3]++;
                            if (sprites[i][3] > (sprites[i][4] + sprites[i][5])) {
                                sprites[i][3] = 0;
                            }
                            // Damage needs the count after the increment to be above [4]. A frame
                            // drawn harmless ends at exactly [4] and does no harm. The last active
                            // frame wraps to 0 and does no harm either.
                            if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1], sprites[i][2], 61, 0) == 1 && sprites[i][3] > sprites[i][4] && playerState != 18 && playerState != 17 && playerState != 2) {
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
                                        frameCounter2 = 0;
                                        playerState = 2;
                                        fallSpeed = 3;
                                        counter = 0;
                                    } else {
                                        frameCounter2 = -1;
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
                                if (sprites[i][5] == 0) {
                                    // Tile index with rows of 128 tiles: x 40, y 24 gives 3 * 128
                                    // + 5 = 389.
                                    short tile = (short) ((sprites[i][2] / 8) * 128 + sprites[i][1] / 8);
                                    tileMap[tile] = 504;
                                    // The redraw is 24 by 8, starting one tile left of the marked
                                    // tile.
                                    drawClipped((int) sprites[i][1] - 8, (int) sprites[i][2], 8 * 3, 8);
                                    sprites[i][2] += 8;
                                    sprites[i][4]++;
                                    // After [3] steps, [5] 1 stops further moves.
                                    if (sprites[i][4] >= sprites[i][3]) {
                                        sprites[i][5] = 1;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 6:
                            danceFrame = 0;
                            attackTimer = 0;

                            // sprites[i][3] flips between 0 and 4 every frame. It is passed both
                            // as the draw transform and as the hit-box transform, so the two
                            // alternate together.
                            sprites[i][3] = (short) ((sprites[i][3] < 1) ? 4 : 0);
                            drawTransformedTile((int) sprites[i][1],
                                    (int) sprites[i][2],
                                    41, 1, sprites[i][3]);
                            if (playerState != 18) {
                                animating = 0;
                            }
                            if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1], sprites[i][2], 41, sprites[i][3]) == 1 && (playerState != 18)) {
                                cameraY2++;
                                fallDistance = 0;
                                if (playerState != 18) {
                                    frameCounter2 = 0;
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
                                // sprites[i][4] is 1 while the item is still in the level; taking
                                // it sets 0.
                                if (sprites[i][4] == 1) {
                                    // slotType indexes flags2, slotX and slotY (entries 0 to 6): 9
                                    // → 1, 12 → 2, 11 → 3, 7 → 4, 8 → 5, 88 → 6. Type 14 stays 0,
                                    // and so does type 11 while sprites[2][5] is not 1.
                                    if (sprites[i][0] == 12) {
                                        slotType = 2;
                                    } else if (sprites[i][0] == 11 && sprites[2][5] == 1) {
                                        slotType = 3;
                                    } else if (sprites[i][0] == 9) {
                                        slotType = 1;
                                    } else if (sprites[i][0] == 8) {
                                        slotType = 5;
                                    } else if (sprites[i][0] == 88) {
                                        slotType = 6;
                                    } else if (sprites[i][0] == 7) {
                                        slotType = 4;
                                    }

                                    // The bob offset comes from sprites[i][3] cycling 0 to 9.
                                    // Counts 0 to 4 lift the item 0 to 4 px; counts 5 to 9 give
                                    // -3, -2, -1, 0 and +1.
                                    if (sprites[i][3] < 5) {
                                        if (sprites[i][0] == 14) {
                                            drawTransformedTile((int) sprites[i][1] + 5,
                                                    (int) sprites[i][2] - sprites[i][3],
                                                    51, 1, 0);
                                        } else if (slotType < 7) {
                                            // Items other than 14 are not drawn here. Their flag
                                            // and position go into the slot arrays, 5 px up and
                                            // left of the bob position.
                                            flags2[slotType] = 1;
                                            slotX[slotType] = (short) (sprites[i][1] - 5);
                                            slotY[slotType] = (short) (sprites[i][2] - sprites[i][3] - 5);
                                        }
                                    } else {
                                        if ((sprites[i][0] == 14)) {
                                            drawTransformedTile((int) sprites[i][1] + 5,
                                                    (int) sprites[i][2] - 8 + sprites[i][3],
                                                    51, 1, 0);
                                        } else if (slotType < 7) {
                                            flags2[slotType] = 1;
                                            slotX[slotType] = (short) (sprites[i][1] - 5);
                                            slotY[slotType] = (short) (sprites[i][2] - 8 + sprites[i][3] - 5);
                                        }
                                    }
                                    sprites[i][3] = (short) ((sprites[i][3] < 9) ? sprites[i][3] + 1 : 0);

                                    if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1], sprites[i][2], 52, 0) == 1) {
                                        // Slot 1 adds 5 to ammo[0]. Type 14 and slot 2 fall to the
                                        // last branch and add 5 to ammo[1]. activeCounter records
                                        // which of the two grew.
                                        if (slotType == 1) {
                                            ammo[0] += 5;
                                            activeCounter = 1;
                                        } else if ((sprites[i][0] != 14) && (slotType != 2)) {
                                            // Slot 3 clears its own entry here, since the common
                                            // clear below leaves slot 3 out.
                                            if (slotType == 3 && (sprites[2][5] == 1)) {
                                                // In stage 1, a slot-3 pickup while flags[8] is
                                                // still 0 requests levelIndex 8 through
                                                // effectActive.
                                                if (stage == 1 && flags[8] == 0) {
                                                    levelIndex = 8;
                                                    effectActive = 1;
                                                }
                                                lives2++;
                                                sprites[i][4] = 0;
                                                flags2[slotType] = 0;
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
                                            activeCounter = 2;
                                        }
                                        // Slot 3 scores 100 and every other non-zero slot scores
                                        // 20; type 14 scores nothing.
                                        if (slotType != 0) {
                                            bonusScore += (slotType == 3) ? 100 : 20;
                                        } else {
                                            if (stage == 1 && flags[6] == 0 && slotType == 4) {
                                                levelIndex = 6;
                                                effectActive = 1;
                                            }
                                        }
                                        if (slotType != 3 && slotType < 7) {
                                            // Clearing sprites[i][4] stops the item being drawn or
                                            // taken again; clearing flags2 hides its slot.
                                            sprites[i][4] = 0;
                                            flags2[slotType] = 0;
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
                            // sprites[i][5] holds the state of this enemy.
                            try {
                                // State 8 is final: nothing is drawn or checked.
                                if (sprites[i][5] == 8) break;
                                // States as handled below: 0 patrol, 3 close in, 1 hover at the
                                // player, 10 back off, 5 return to the span, 2 death frames, 4 fly
                                // off, 6 and 7 group moves, 8 done. State 9 is not drawn here.
                                switch (sprites[i][5]) {
                                    case 0:
                                        // frameTable[sprites[i][5]] uses the state as the row.
                                        // That holds only for states 0, 1 and 2, whose rows have
                                        // 4, 4 and 3 frames.
                                        sprites[i][4] = (short) ((sprites[i][4] < (frameTable[sprites[i][5]].length - 1)) ? (sprites[i][4] + 1) : 0);
                                        // x in [8] steps 3 px, right for direction 0 and left for
                                        // 4. It is clamped to [1] to [1] + [6] and turns at each
                                        // end.
                                        sprites[i][8] += (short) ((sprites[i][3] == 0) ? 3 : -3);
                                        if (sprites[i][8] < sprites[i][1]) {
                                            sprites[i][8] = sprites[i][1];
                                            sprites[i][3] = 0;
                                        } else if (sprites[i][8] > sprites[i][1] + sprites[i][6]) {
                                            sprites[i][8] = (short) (sprites[i][1] + sprites[i][6]);
                                            sprites[i][3] = 4;
                                        }
                                        // The trigger box is the patrol span: x from [1] to [1] +
                                        // [6], y from [2] to [2] + [7], tested against the
                                        // player's world point. While collisionLock is set, no
                                        // other enemy triggers.
                                        if (sprites[i][1] < cameraX2 + scrollX &&
                                                sprites[i][1] + sprites[i][6] > cameraX2 + scrollX
                                                && sprites[i][2] < cameraY2 + playerY &&
                                                sprites[i][2] + sprites[i][7] > cameraY2 + playerY
                                                && !collisionLock) {
                                            if (sprites[i][0] == 28) {
                                                frozen = 1;
                                                // For type 28, sprites[0][7] picks the response.
                                                // Unless it is 11, the first idle sprite among 1 to
                                                // 3 starts closing in, one per trigger. At 11 it is
                                                // reset, and every sprite 1 to 4 not in state 8
                                                // starts the group move of state 6.
                                                if (sprites[0][7] != 11) for (byte e = 1; e < 4; e++) {
                                                    if (sprites[e][5] == 0) {
                                                        sprites[e][5] = 3;
                                                        break;
                                                    }
                                                }
                                                else {
                                                    sprites[0][7] = 0;
                                                    for (byte e = 1; e < 5; e++) {
                                                        if (sprites[e][5] != 8) {
                                                            sprites[e][5] = 6;
                                                            frozen = 1;
                                                            sprites[e][11] = 0;
                                                            // This is the x step per move of state 6. The target
                                                            // is 80 px right of the player when the player's x
                                                            // is under 110, and 80 px left otherwise. With the
                                                            // player at 200 and the enemy at 300, the step is
                                                            // (120 - 300) / 10 = -18; the division truncates
                                                            // toward zero.
                                                            sprites[e][13] = (short) (((scrollX + cameraX2 + (((cameraX2 + scrollX < 110) ? +(10 * 8) : -(10 * 8))) - sprites[e][8]) / 10));
                                                            sprites[e][14] = (short) ((sprites[0][2] - sprites[e][9]) / 10);
                                                        }
                                                    }
                                                }
                                            } else {
                                                byte e = i;
                                                if (sprites[i][0] == 10) {
                                                    // A type 10 starts closing in only when the player
                                                    // is more than 37 px away horizontally, and it then
                                                    // locks further triggers.
                                                    if (Math.abs(sprites[i][8] - (scrollX + cameraX2)) > (37)) {
                                                        if (sprites[i][0] == 10 && (sprites[i][5] != 8)) {
                                                            sprites[i][5] = 3;
                                                            collisionLock = true;
                                                        }
                                                    }
                                                } else {
                                                    while (sprites[e][0] == 10 && (sprites[e][5] != 8)) e--;
                                                    sprites[++e][5] = 3;
                                                }
                                            }
                                            if (sprites[i][0] == 28) {
                                                collisionLock = true;
                                            }
                                        }
                                        drawTransformedTile((int) sprites[i][8],
                                                (int) sprites[i][9],
                                                frameTable[0][sprites[i][4]], 1, sprites[i][3]);
                                        break;
                                    case 5:
                                        sprites[i][4] = (short) ((sprites[i][4] < (frameTable[0].length - 1)) ? sprites[i][4] + 1 : 0);
                                        sprites[i][8] += (short) ((sprites[i][3] == 0) ? -3 : 3);
                                        // While returning, the enemy climbs 2 px per frame until
                                        // it is back at start height [2].
                                        sprites[i][9] += (sprites[i][9] > sprites[i][2] ? -2 : 0);
                                        // Once outside the span it goes back to patrol, and the
                                        // patrol clamp puts it on the nearer edge.
                                        if (sprites[i][8] < sprites[i][1] || sprites[i][8] > sprites[i][1] + sprites[i][6]) {
                                            collisionLock = false;
                                            sprites[i][5] = 0;
                                        }
                                        drawTransformedTile((int) sprites[i][8],
                                                (int) sprites[i][9],
                                                frameTable[0][sprites[i][4]], 1, sprites[i][3]);
                                        break;
                                    case 6:
                                        // Counter [11] starts at 0. Counts 0 to 10 move by [13],
                                        // [14] (11 moves), and 11 to 13 show tile 60, 10 px
                                        // higher. At 14 the sprite parks in state 9 and hands its
                                        // position to sprite 0.
                                        if (sprites[i][11] <= 10) {
                                            sprites[i][8] += sprites[i][13];
                                            sprites[i][9] += sprites[i][14];
                                            drawTransformedTile((int) sprites[i][8],
                                                    (int) sprites[i][9],
                                                    frameTable[0][sprites[i][4]], 1, sprites[i][3]);
                                            frozen = 1;
                                        } else {
                                            drawTransformedTile((int) sprites[i][8],
                                                    (int) sprites[i][9] - (10),
                                                    60, 1, 0);
                                        }
                                        sprites[i][11]++;

                                        if (sprites[i][11] == (14)) {
                                            // Sprite 0 takes this x as its offset [6]. Its [3]
                                            // becomes 40 (digits 4 and 0 under the packing above)
                                            // when this enemy is right of the player, else 0. Its
                                            // [7] is reset, so the next type-28 trigger wakes a
                                            // single enemy again.
                                            sprites[0][6] = (short) (sprites[i][8] - sprites[0][1]);
                                            sprites[0][3] = (sprites[i][8] > cameraX2 + scrollX ? (short) (8 * 5) : (short) 0);
                                            sprites[0][7] = 0;
                                            sprites[i][5] = 9;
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
                                        if (sprites[i][11] <= 10) {
                                            sprites[i][9] -= sprites[i][14];
                                            drawTransformedTile((int) sprites[i][8],
                                                    (int) sprites[i][9],
                                                    frameTable[0][sprites[i][4]], 1, sprites[i][3]);
                                            frozen = 1;
                                        }
                                        sprites[i][11]++;
                                        if (sprites[i][11] == (10)) {
                                            sprites[i][5] = 0;
                                            collisionLock = false;
                                            frozen = 0;
                                        }
                                        break;
                                    case 2:
                                        // Death frames: index [4] runs through 1 and 2, drawn from
                                        // frameTable[2]. Wrapping to 0 ends the enemy in state 8,
                                        // so frame 0 is never drawn.
                                        sprites[i][4] = (short) ((sprites[i][4] < (frameTable[sprites[i][5]].length - 1)) ? (sprites[i][4] + 1) : 0);

                                        if (sprites[i][4] == 0) {
                                            sprites[i][5] = 8;
                                            try {
                                                // Except for type 10, and for type 28 until [12]
                                                // reaches 4, the next sprite (i + 1) is sent to fly
                                                // off. This sprite's direction [3] is set away from
                                                // the player.
                                                if (sprites[i][0] != 10 && (sprites[i][0] != 28 || sprites[i][12] >= 4)) {
                                                    sprites[i + 1][5] = 4;
                                                    sprites[i][3] = (short) ((sprites[i][8] < cameraX2 + scrollX ? 0 : 4));
                                                } else {
                                                    // A type 28 with [12] under 4 sends every remaining
                                                    // sprite 1 to 4 into state 6. The x step here uses a
                                                    // 40 px offset by facing and divides by 12.
                                                    if (sprites[i][0] == 28) for (byte e = 1; e < 5; e++) {
                                                        if (sprites[e][5] != 8) {
                                                            sprites[e][5] = 6;
                                                            frozen = 1;
                                                            sprites[e][11] = 0;
                                                            sprites[e][13] = (short) ((scrollX + cameraX2 + (facing == 0 ? 40 : -40) - sprites[e][8]) / 12);
                                                            sprites[e][14] = (short) ((sprites[0][2] - sprites[e][9]) / 10);
                                                        }
                                                    }
                                                    else {
                                                        collisionLock = false;
                                                        // For type 10, [12] is the position in a group of
                                                        // three adjacent sprites: 3 is the last, 2 the
                                                        // middle, 1 the first. When one neighbour is already
                                                        // done, the other is sent to fly off. Indexes past
                                                        // the array ends fall into the catch.
                                                        if (sprites[i][12] == 3 && sprites[i - 1][5] == 8) sprites[i - 2][5] = 4;
                                                        else if (sprites[i][12] == 3 && sprites[i - 2][5] == 8) sprites[i - 1][5] = 4;
                                                        else if (sprites[i][12] == 2 && sprites[i - 1][5] == 8) sprites[i + 1][5] = 4;
                                                        else if (sprites[i][12] == 2 && sprites[i + 1][5] == 8) sprites[i - 1][5] = 4;
                                                        else if (sprites[i][12] == 1 && sprites[i + 1][5] == 8) sprites[i + 2][5] = 4;
                                                        else if (sprites[i][12] == 1 && sprites[i + 2][5] == 8) sprites[i + 1][5] = 4;
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (sprites[i][4] != 0)
                                            paintLayers(sprites[i][8],
                                                    sprites[i][9],
                                                    frameTable[2][sprites[i][4]]);
                                        break;
                                    case 3:
                                        frozen = 0;
                                        sprites[i][4] = (short) ((sprites[i][4] < (frameTable[0].length - 1)) ? sprites[i][4] + 1 : 0);
                                        if (sprites[i][0] == 10) {
                                            // A type 10 closes in horizontally at 3 px only while
                                            // within 25 px of the player vertically; a type 28
                                            // always does, at 2 px. The target is 10 px ahead of
                                            // the player in the facing direction.
                                            if (Math.abs(sprites[i][9] - (cameraY2 + playerY)) < 25) {
                                                sprites[i][8] += (scrollX + cameraX2 + (facing == 0 ? (+10) : -10)
                                                        > sprites[i][8] ? 3 : -3);
                                            }
                                        } else {
                                            sprites[i][8] += (scrollX + cameraX2 + (facing == 0 ? (+10) : -10)
                                                    > sprites[i][8] ? +2 : -2);
                                        }

                                        // The vertical target is 20 px above the player's point,
                                        // approached at 3 px per frame.
                                        sprites[i][9] += (cameraY2 + playerY - 20
                                                > sprites[i][9] ? 3 : -3);

                                        // Within 20 px horizontally and lower than 30 px above the
                                        // player, the enemy switches to hover (state 1).
                                        if (sprites[i][8] < scrollX + cameraX2 + 20
                                                && sprites[i][8] > (scrollX + cameraX2 - 20)
                                                && sprites[i][9] > (cameraY2 + playerY - (20 + 10))) {
                                            sprites[i][5] = 1;
                                        }
                                        drawTransformedTile((int) sprites[i][8],
                                                (int) sprites[i][9],
                                                frameTable[0][sprites[i][4]], 1, sprites[i][3]);
                                        if (sprites[i][0] == 10) {
                                            // A type 10 gives up once the player leaves its patrol
                                            // span, and returns (state 5).
                                            if (scrollX + cameraX2 > sprites[i][1] + sprites[i][6]) {
                                                sprites[i][3] = 0;
                                                sprites[i][5] = 5;
                                            } else if (scrollX + cameraX2 < sprites[i][1]) {
                                                sprites[i][3] = 4;
                                                sprites[i][5] = 5;
                                            }
                                        }
                                        break;
                                    case 4:
                                        sprites[i][4] = (short) ((sprites[i][4] < (frameTable[0].length - 1)) ? sprites[i][4] + 1 : 0);
                                        // The enemy flies 8 px sideways and 10 px up per frame
                                        // until it passes the screen edge on its side. It then
                                        // ends in state 8 and frees the lock.
                                        sprites[i][8] += (sprites[i][3] == 4 ? -8 : 8);
                                        sprites[i][9] -= 10;
                                        if (scrollX > sprites[i][8] && sprites[i][3] == 4
                                                || scrollX + screenWidth < sprites[i][8] && sprites[i][3] == 0) {
                                            sprites[i][5] = 8;
                                            collisionLock = false;
                                        }
                                        drawTransformedTile((int) sprites[i][8],
                                                (int) sprites[i][9],
                                                frameTable[0][sprites[i][4]], 1, sprites[i][3]);
                                        break;
                                    case 1:
                                        frozen = 0;
                                        sprites[i][4] = (short) ((sprites[i][4] < (frameTable[sprites[i][5]].length - 1)) ? sprites[i][4] + 1 : 0);
                                        if (scrollX + cameraX2 > (sprites[i][1] + sprites[i][6])) {
                                            sprites[i][3] = 0;
                                            sprites[i][5] = 5;
                                            break;
                                        } else if (scrollX + cameraX2 < (sprites[i][1])) {
                                            sprites[i][3] = 4;
                                            sprites[i][5] = 5;
                                            break;
                                        } else {
                                            // While the player is in state 17 or 18, the enemy
                                            // swings ±30 px at 3 px per frame; otherwise it swings
                                            // ±40 px at 2 px.
                                            if (playerState == 17 || playerState == 18) {
                                                sprites[i][8] += (short) ((sprites[i][3] == 0) ? -3 : 3);
                                                if (sprites[i][8] < scrollX + cameraX2
                                                        - (30) && sprites[i][3] == 4) {
                                                    sprites[i][8] = (short) (scrollX + cameraX2
                                                            - (30));
                                                    sprites[i][3] = 0;
                                                } else if (sprites[i][8] > scrollX + cameraX2
                                                        + 30 && sprites[i][3] == 0) {
                                                    sprites[i][8] = (short) (scrollX + cameraX2
                                                            + 30);
                                                    sprites[i][3] = 4;
                                                }
                                            } else {
                                                sprites[i][8] += (short) ((sprites[i][3] == 0) ? 2 : -2);
                                                if (sprites[i][8] < scrollX + cameraX2
                                                        - (8 * 5) && sprites[i][3] == 4) {
                                                    sprites[i][8] = (short) (scrollX + cameraX2
                                                            - (8 * 5));
                                                    sprites[i][3] = 0;
                                                } else if (sprites[i][8] > scrollX + cameraX2
                                                        + 40 && sprites[i][3] == 0) {
                                                    sprites[i][8] = (short) (scrollX + cameraX2
                                                            + 40);
                                                    sprites[i][3] = 4;
                                                }
                                            }
                                        }
                                        // Within 15 px in front of the player it sits 4 px above
                                        // the player's point. Elsewhere it is raised by its
                                        // horizontal distance, so at 30 px away it is 30 px
                                        // higher.
                                        if (sprites[i][8] > scrollX + cameraX2
                                                - (facing == 0 ? 0 : 15) &&
                                                sprites[i][8] < scrollX + cameraX2
                                                        + (facing == 0 ? 15 : 0)) {
                                            sprites[i][9] = (short) (playerY + cameraY2 - 4);
                                        } else {
                                            sprites[i][9] = (short) (playerY + cameraY2
                                                    - Math.abs(sprites[i][8] - scrollX - cameraX2));
                                        }
                                        drawTransformedTile((int) sprites[i][8],
                                                (int) sprites[i][9],
                                                frameTable[1][sprites[i][4]], 1, sprites[i][3]);
                                        break;
                                    case 0xA:
                                        // Backing off moves it 3 px sideways and 3 px up per frame
                                        // until it is 30 px from the player, then it hovers again.
                                        sprites[i][4] = (short) ((sprites[i][4] < (frameTable[1].length - 1)) ? sprites[i][4] + 1 : 0);
                                        sprites[i][8] += (short) ((sprites[i][3] == 0) ? -3 : 3);
                                        sprites[i][9] -= 3;
                                        if (sprites[i][8] < scrollX + cameraX2 - (30)) {
                                            sprites[i][8] = (short) (scrollX + cameraX2 - (30));
                                            sprites[i][3] = 0;
                                            sprites[i][5] = 1;
                                        } else if (sprites[i][8] > scrollX + cameraX2 + 30) {
                                            sprites[i][8] = (short) (scrollX + cameraX2 + 30);
                                            sprites[i][3] = 4;
                                            sprites[i][5] = 1;
                                        }
                                        drawTransformedTile((int) sprites[i][8],
                                                (int) sprites[i][9],
                                                frameTable[1][sprites[i][4]], 1, sprites[i][3]);
                                        break;
                                }
                                // Only one outcome per frame, in this order: the player's own
                                // strike (state 10, reaching 16 px in the facing direction), then
                                // body contact, then the thrown effect (animStep 1).
                                if (overlapsPlayer(sprites[i][8], sprites[i][9], frameTable[1][sprites[i][4]], sprites[i][3], (facing == 0 ? (16) : -16), 0) == 1 && playerState == 10 && sprites[i][5] != 2 && sprites[i][5] != 8
                                        && sprites[i][5] != 6 && sprites[i][5] != 7 && sprites[i][5] != 9) {
                                    if (sprites[i][0] == 28) {
                                        sprites[i][15]++;
                                        // A type 28 counts hits in [15]. It dies when lives is 1,
                                        // or when lives is 0 and this is at least its 4th hit;
                                        // otherwise it backs off (state 10).
                                        if (((sprites[i][15] >= 4) && lives == 0) || lives == 1) {
                                            sprites[i][5] = 2;
                                        } else {
                                            sprites[i][5] = 10;
                                        }
                                        sprites[i][4] = 0;
                                    } else {
                                        score += 10;
                                        comboCount++;
                                        sprites[i][5] = 2;
                                        sprites[i][4] = 0;
                                    }
                                } else if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][8], sprites[i][9], frameTable[0][sprites[i][4]], sprites[i][3]) == 1
                                        && playerState != 17 && playerState != 18 && sprites[i][5] != 2 && sprites[i][5] != 10 && sprites[i][5] != 8 && sprites[i][5] != 6 && sprites[i][5] != 7 && sprites[i][5] != 9) {
                                    // An enemy that is flying off is also nudged 3 px and raised 5
                                    // px on contact.
                                    if (sprites[i][5] == 4) {
                                        sprites[i][8] -= facing == 0 ? 3 : -3;
                                        sprites[i][9] -= 5;
                                    }

                                    // Contact costs 10 energy for type 28 and 3 for others, and
                                    // pushes the player 2 px against the facing direction.
                                    energy -= sprites[i][0] == 28 ? 10 : 3;
                                    bonusCount = (byte) (4 - facing);
                                    scrollX += (bonusCount == 0 ? 2 : -2);
                                    // In states 25, 20 and 2, contact turns into a fall instead of
                                    // knockback.
                                    if (playerState == 25 || playerState == 20 || playerState == 2) {
                                        fallDistance = 3;
                                        fallSpeed = 0;
                                        playerState = 2;
                                        counter = 0;
                                        frameCounter2 = 0;
                                    } else {
                                        frameCounter2 = -1;
                                        playerState = 17;

                                    }
                                } else if (boxesOverlap(scrollX + cellSize2 + cameraX2, effectY, effectType, effectDir, sprites[i][8], sprites[i][9], frameTable[0][sprites[i][4]], sprites[i][3]) == 1
                                        && animStep == 1 && sprites[i][5] != 2 && sprites[i][5] != 8 && sprites[i][5] != 6 && sprites[i][5] != 7 && sprites[i][5] != 9) {
                                    animStep = 0;
                                    if (sprites[i][0] == 28) {
                                        sprites[i][15]++;
                                        if (((sprites[i][15] >= 4) && lives == 0) || lives == 1) {
                                            sprites[i][5] = 2;
                                        } else {
                                            sprites[i][5] = 10;
                                        }
                                        sprites[i][4] = 0;
                                    } else {
                                        score += 10;
                                        comboCount++;
                                        sprites[i][5] = 2;
                                        sprites[i][4] = 0;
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
                            if (sprites[i][4] < sprites[i][3] && sprites[i][5] == 0) {
                                sprites[i][4]++;
                                if (sprites[i][6] == 1) {
                                    // While [6] is 1 the player rides along, 18 px above the
                                    // platform top at [2] + [4]. With [2] 100, offset 5 and
                                    // cameraY2 20, playerY becomes 67.
                                    playerY = (short) (sprites[i][2] + sprites[i][4] - (20 - 2) - cameraY2);
                                }
                            } else if (sprites[i][4] <= sprites[i][3] && sprites[i][5] == 1) {
                                sprites[i][4]--;
                                if (sprites[i][6] == 1) {
                                    playerY = (short) (sprites[i][2] + sprites[i][4] - (20 - 2) - cameraY2);
                                }
                            }
                            drawTransformedTile((int) sprites[i][1],
                                    (int) sprites[i][2] + sprites[i][4],
                                    55, 1, 0);

                            if (sprites[i][4] >= sprites[i][3]) {
                                sprites[i][5] = 1;
                            } else if (sprites[i][4] <= 0) {
                                sprites[i][5] = 0;
                            }

                            // Probes against the platform box. 16 px above the player's point
                            // makes the player fall. 8 px ahead stops the player when tileAt(0,
                            // 16) is above 468, and otherwise makes the player fall. 16 px below
                            // makes the player ride, except during the first 3 frames of state 4.
                            if (overlapsPlayer(sprites[i][1], sprites[i][2] + sprites[i][4], 55, 0, 0, -16) == 1) {
                                fallDistance = 3;
                                fallSpeed = 0;
                                counter = 0;
                                playerState = 2;
                                hurt = false;
                                frameCounter2 = 0;
                            } else if (overlapsPlayer(sprites[i][1], sprites[i][2] + sprites[i][4], 55, 0, facing == 0 ? 8 : -8, 0) == 1) {
                                if (tileAt((byte) 0, (byte) 16) > 468) {
                                    playerState = 0;
                                } else {
                                    fallDistance = 3;
                                    fallSpeed = 0;
                                    counter = 0;
                                    playerState = 2;
                                    frameCounter2 = 0;
                                }

                                hurt = false;
                                frameCounter2 = 0;
                            } else if (overlapsPlayer(sprites[i][1], sprites[i][2] + sprites[i][4], 55, 0, 0, 16) == 1
                                    && ((playerState == 4 && frameCounter2 > 2) || playerState != 4)) {
                                // hurt stays true while riding, so the state reset runs only on
                                // the landing frame. keyHeld and lastKey are cleared on every
                                // riding frame.
                                if (!hurt) {
                                    playerState = 0;
                                    spriteFrame = (short) menuIconData[playerState][frameCounter2];
                                }
                                hurt = true;
                                keyHeld = 0;
                                lastKey = 0;
                                sprites[i][6] = 1;
                            } else {
                                hurt = false;
                                sprites[i][6] = 0;
                            }
                            if (sprites[i][4] >= sprites[i][3]) {
                                sprites[i][5] = 1;
                            } else if (sprites[i][4] <= 0) {
                                sprites[i][5] = 0;
                            }
                            break;
                        case 55:
                            danceFrame = 0;
                            attackTimer = 0;

                            // A type 55 moves only once [6] is set; case 21 sets it for sprites[6]
                            // in stage 3.
                            try {
                                // Marks the tile at the sprite and moves it one tile down.
                                if (sprites[i][6] == 1 && sprites[i][5] == 0) {
                                    short tile = (short) ((sprites[i][2] / 8) * 128 + sprites[i][1] / 8);
                                    tileMap[tile] = 504;
                                    drawClipped((int) sprites[i][1] - 8, (int) sprites[i][2], 8 * 3, 8);
                                    sprites[i][2] += 8;
                                    sprites[i][4]++;
                                    if (sprites[i][4] >= sprites[i][3]) {
                                        sprites[i][5] = 1;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 17:
                            if (sprites[i][4] == 1) {
                                final int replace = 36;
                                if (sprites[i][3] < 5) {
                                    drawTransformedTile((int) sprites[i][1],
                                            (int) sprites[i][2] - sprites[i][3],
                                            replace, 1, 0);
                                } else {
                                    drawTransformedTile((int) sprites[i][1],
                                            (int) sprites[i][2] - 8 + sprites[i][3],
                                            replace, 1, 0);
                                }
                                sprites[i][3] = (short) ((sprites[i][3] < 9) ? sprites[i][3] + 1 : 0);
                                // Taking it plays sound 2 and scores 50.
                                if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1], sprites[i][2], replace, 0) == 1) {
                                    playSound((byte) 2);
                                    sprites[i][4] = 0;
                                    bonusScore += 50;
                                }
                            } else sound = null;
                            break;
                        case 18:
                            danceFrame = 54;

                            attackTimer = 1;

                            drawTransformedTile((int) sprites[i][1],
                                    (int) sprites[i][2],
                                    53, 1, 0);
                            drawTransformedTile((int) sprites[i][1],
                                    (int) sprites[i][2] + 20,
                                    53, 1, 5);
                            drawTransformedTile((int) sprites[i][1] + 24,
                                    (int) sprites[i][2],
                                    53, 1, 4);
                            drawTransformedTile((int) sprites[i][1] + 24,
                                    (int) sprites[i][2] + 20,
                                    53, 1, 2);
                            // The moving tile sits at [1] + [3] * [4] - 10. [3] runs 0 to 20 and
                            // back, and [4] scales it, so [4] 2 with [3] 10 puts it at [1] + 10.
                            drawTransformedTile((int) sprites[i][1] + sprites[i][3] * sprites[i][4] - 10,
                                    (int) sprites[i][2] + 3,
                                    54, 1, 0);
                            if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1] + sprites[i][3] * sprites[i][4] - 10, sprites[i][2] + 3, 61, 0) == 1
                                    && playerState != 18 && playerState != 17 && playerState != 2 && playerState != 19) {
                                energy -= 10;
                                playerState = 17;
                                // The knockback follows the movement: 0 while counting down ([5]
                                // 0), 4 while counting up.
                                bonusCount = ((byte) ((sprites[i][5] == 0 ? (byte) 0 : (byte) 4)));
                                frameCounter2 = -1;
                            }
                            // With [5] 1 the count rises to 20, then drops to 18 with [5] set to
                            // 0. With [5] 0 it falls to 0 and switches back to 1.
                            if (sprites[i][5] == 1) {
                                if (sprites[i][3] > (19)) {
                                    sprites[i][5] = 0;
                                    sprites[i][3] = 18;
                                } else {
                                    sprites[i][3]++;
                                }
                            } else {
                                if (sprites[i][3] <= 0) {
                                    sprites[i][5] = 1;
                                    sprites[i][3] = 0;
                                } else {
                                    sprites[i][3]--;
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
                            tileIndex = (short) ((sprites[i][2] / 8) * 128 + sprites[i][1] / 8);
                            // When [6] is 1, a row of [3] tiles is written: 482 first, 484 last,
                            // 483 between, so [3] 5 gives 482, 483, 483, 483, 484. It stays for
                            // [4] frames. Then [6] 0 writes 434 over the same row for [5] frames.
                            if (sprites[i][6] == 1) {
                                try {

                                    tileMap[(int) tileIndex] = 482;
                                    tileMap[(int) tileIndex + sprites[i][3] - 1] = 484;
                                    for (int j = 1; j < sprites[i][3] - 1; j++) {
                                        tileMap[(int) tileIndex + j] = 483;
                                    }
                                    // The redraw covers the row plus 8 px, from 8 px above, 24 px
                                    // high; [3] 5 gives 48 by 24.
                                    drawClipped((int) sprites[i][1],
                                            (int) sprites[i][2] - 8,
                                            (sprites[i][3] * 8 + 8), 24);
                                } catch (Exception e) {
                                    // If writing or redrawing fails, the phase flips at once.
                                    sprites[i][6] = 0;
                                    sprites[i][7] = 0;
                                }
                                sprites[i][7]++;
                                if (sprites[i][7] >= (sprites[i][4])) {
                                    sprites[i][6] = 0;
                                    sprites[i][7] = 0;
                                }
                                // In stage 1, near the top of the view, a player in state 21 is
                                // dropped into a fall. This happens when the tile 18 px above the
                                // player's point lies between tileIndex - 1 and tileIndex + [3].
                                if (stage == 1 && playerY < 10) {
                                    short tiles = 0;
                                    try {
                                        tiles = (short) ((cameraY2 + playerY - 18) / 8 * 128
                                                + (cameraX2 + scrollX) / 8);
                                    } catch (Exception e) {
                                    }
                                    if (tiles >= tileIndex - 1 && tiles <=
                                            tileIndex + sprites[i][3] && playerState == 21) {
                                        fallDistance = 3;
                                        fallSpeed = 0;
                                        playerState = 2;
                                        counter = 0;
                                        frameCounter2 = 0;
                                    }
                                }
                            } else {
                                try {
                                    for (int j = 1; j < sprites[i][3] - 1; j++) {
                                        tileMap[(int) tileIndex + j] = 434;
                                    }
                                    tileMap[(int) tileIndex] = 434;
                                    tileMap[(int) tileIndex + sprites[i][3] - 1] = 434;
                                } catch (Exception e) {
                                }
                                try {
                                    drawClipped((int) sprites[i][1], (int) sprites[i][2] - 8, (sprites[i][3] * 8 + 8), 24);
                                } catch (Exception e) {
                                    sprites[i][6] = 1;
                                    sprites[i][7] = 0;
                                }
                                sprites[i][7]++;
                                if (sprites[i][7] >= (sprites[i][5])) {
                                    sprites[i][6] = 1;
                                    sprites[i][7] = 0;
                                }
                            }
                            break;
                        case 13:
                            // Animation phase is taken from sprites[i][3]; it hurts the player while 12 <= phase < 44.
                            try {
                                if (sprites[i][3] > 11 && sprites[i][3] < 44) {
                                    attackTimer = 1;
                                } else {
                                    danceFrame = 0;
                                    attackTimer = 0;
                                }

                                // Phases: under 8 the two side tiles rest. From 8 to 12 they
                                // spread. From 13 to 39 the middle tile alternates between 22 and
                                // 23 each frame. From 40 to 44 the middle rises, from 45 to 48 the
                                // sides close, and after that they rest until the count wraps.
                                if (sprites[i][3] < 8) {
                                    drawTransformedTile((int) sprites[i][1],
                                            (int) sprites[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) sprites[i][1] + 12,
                                            (int) sprites[i][2],
                                            35, 1, 0);
                                } else if (sprites[i][3] < 13) {
                                    drawTransformedTile((int) sprites[i][1] - (sprites[i][3] - 8) + 2,
                                            (int) sprites[i][2] + (sprites[i][3] - 13),
                                            22, 1, 0);
                                    drawTransformedTile((int) sprites[i][1] - (sprites[i][3] - 8) + 2,
                                            (int) sprites[i][2] + (sprites[i][3] - 13) + 5,
                                            22, 1, 5);
                                    drawTransformedTile((int) sprites[i][1] - (sprites[i][3] - 8) * 3,
                                            (int) sprites[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) sprites[i][1] + 12 + (sprites[i][3] - 8),
                                            (int) sprites[i][2],
                                            35, 1, 0);
                                } else if (sprites[i][3] < 40) {
                                    drawTransformedTile((int) sprites[i][1] - 9,
                                            (int) sprites[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) sprites[i][1] + 15,
                                            (int) sprites[i][2],
                                            35, 1, 0);
                                    drawTransformedTile((int) sprites[i][1] - 3 + 2,
                                            (int) sprites[i][2] + 5,
                                            22 + sprites[i][3] % 2, 1, 0);
                                    drawTransformedTile((int) sprites[i][1] - 3 + 2,
                                            (int) sprites[i][2] + 5 + 5,
                                            22 + sprites[i][3] % 2, 1, 5);
                                } else if (sprites[i][3] < 45) {
                                    drawTransformedTile((int) sprites[i][1] - 9,
                                            (int) sprites[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) sprites[i][1] + 15,
                                            (int) sprites[i][2],
                                            35, 1, 0);
                                    drawTransformedTile((int) sprites[i][1] - 3 + 2 + (sprites[i][3] - (8 + 32)),
                                            (int) sprites[i][2] + 5 - (sprites[i][3] - (8 + 32)),
                                            23, 1, 0);
                                    drawTransformedTile((int) sprites[i][1] - 3 + 2 + (sprites[i][3] - (8 + 32)),
                                            (int) sprites[i][2] + 5 + 5 - (sprites[i][3] - (8 + 32)),
                                            23, 1, 5);
                                } else if (sprites[i][3] < 49) {
                                    drawTransformedTile((int) sprites[i][1] + 2,
                                            (int) sprites[i][2],
                                            22, 1, 0);
                                    drawTransformedTile((int) sprites[i][1] + 2,
                                            (int) sprites[i][2] + 5,
                                            22, 1, 5);
                                    drawTransformedTile((int) sprites[i][1] - 9 + (sprites[i][3] - 45) * 3,
                                            (int) sprites[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) sprites[i][1] + 15 - (sprites[i][3] - 45),
                                            (int) sprites[i][2],
                                            35, 1, 0);
                                } else {
                                    drawTransformedTile((int) sprites[i][1],
                                            (int) sprites[i][2],
                                            35, 1, 2);
                                    drawTransformedTile((int) sprites[i][1] + 12,
                                            (int) sprites[i][2],
                                            35, 1, 0);
                                }

                                if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1] - 3 + 2, sprites[i][2] + 3, 35, 0) == 1 && sprites[i][3] >= 8 + 4
                                        && sprites[i][3] < (8 + 4 + 32) && playerState != 17 && playerState != 18 && playerState != 17) {
                                    playerState = 17;
                                    energy -= 20;
                                    bonusCount = (byte) (4 - facing);
                                    frameCounter2 = -1;
                                }
                                sprites[i][3]++;
                                // The phase wraps to 0 after passing [4], so one cycle is [4] + 1
                                // frames.
                                if (sprites[i][3] > sprites[i][4]) {
                                    sprites[i][3] = 0;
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
                            if (sprites[i][5] < sprites[i][6]) {
                                drawTransformedTile((int) sprites[i][1] - 10,
                                        (int) sprites[i][2],
                                        9, 1, 0);
                                drawTransformedTile((int) sprites[i][1] + 10,
                                        (int) sprites[i][2],
                                        9, 1, 0);
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 4,
                                        68, 1, 4);
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 4,
                                        68, 1, 0);
                                attackPixelY = sprites[i][2] + 4;
                            } else if (sprites[i][5] < sprites[i][6] + sprites[i][3]) {
                                for (byte j = 0; j < sprites[i][5] - sprites[i][6]; j++) {
                                    drawTransformedTile((int) sprites[i][1] - 10,
                                            (int) sprites[i][2] + j * 8,
                                            9, 1, 0);
                                    drawTransformedTile((int) sprites[i][1] + 10,
                                            (int) sprites[i][2] + j * 8,
                                            9, 1, 0);
                                }

                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 4 + (sprites[i][5] - sprites[i][6]) * 8,
                                        68, 1, 4);
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 4 + (sprites[i][5] - sprites[i][6]) * 8,
                                        68, 1, 0);
                                attackPixelY = sprites[i][2] + 4 + (sprites[i][5] - sprites[i][6]) * 8;
                                // Touching the box at full depth while the head drops puts the
                                // player straight into state 18.
                                if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1], sprites[i][2] + sprites[i][3] * 8, 36, 0) == 1 && playerState != 18 && playerState != 17) {
                                    animating = 1;
                                    fallDistance = 0;
                                    playerState = 18;
                                    frameCounter2 = 0;
                                }
                            } else if (sprites[i][5] < sprites[i][6] + sprites[i][3] + sprites[i][7]) {
                                for (byte j = 0; j < sprites[i][3]; j++) {
                                    drawTransformedTile((int) sprites[i][1] - 10,
                                            (int) sprites[i][2] + j * 8,
                                            9, 1, 0);
                                    drawTransformedTile((int) sprites[i][1] + 10,
                                            (int) sprites[i][2] + j * 8,
                                            9, 1, 0);
                                }
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 4 + (sprites[i][3]) * 8,
                                        68, 1, 4);
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 4 + (sprites[i][3]) * 8,
                                        68, 1, 0);
                                attackPixelY = sprites[i][2] + 4 + sprites[i][3] * 8;
                                if (sprites[i][2] + 4 < playerY + cameraY2 &&
                                        sprites[i][2] + 4 + (sprites[i][3]) * 8 > playerY + cameraY2
                                        && sprites[i][1] < scrollX + cameraX2 + 60
                                        && sprites[i][1] > scrollX + cameraX2 - 60) {
                                    if (sprites[i][5] % 2 == 0) {
                                        playerY -= ((sprites[i][6] + sprites[i][3] + sprites[i][7] - sprites[i][5]) / 2);
                                        // playerY and cameraY2 move by the same amount in opposite
                                        // directions. playerY + cameraY2, the point every hit test
                                        // uses, stays put and only the view shakes. The step is
                                        // half the hold frames left, plus 1 on an odd count. With
                                        // 6 frames left on an even count it is 3; with 5 left on
                                        // an odd count it is 2 + 1.
                                        cameraY2 += ((sprites[i][6] + sprites[i][3] + sprites[i][7] - sprites[i][5]) / 2);
                                    } else {
                                        playerY += ((sprites[i][6] + sprites[i][3] + sprites[i][7] - sprites[i][5]) / 2) + 1;
                                        cameraY2 -= ((sprites[i][6] + sprites[i][3] + sprites[i][7] - sprites[i][5]) / 2) + 1;
                                    }
                                }
                                // [8] counts climb frames; it is set back to 0 on every hold
                                // frame.
                                sprites[i][8] = 0;
                            } else if (sprites[i][5] < sprites[i][6] + sprites[i][3] + sprites[i][7] + (sprites[i][3] * 4)) {
                                for (byte j = 0; j < (sprites[i][3] * 4) - (sprites[i][5] - (sprites[i][6] + sprites[i][3] + sprites[i][7]));
                                     j++) {
                                    if (j % 4 == 0) {
                                        drawTransformedTile((int) sprites[i][1] - 10,
                                                (int) sprites[i][2] + j * 2,
                                                9, 1, 0);
                                        drawTransformedTile((int) sprites[i][1] + 10,
                                                (int) sprites[i][2] + j * 2,
                                                9, 1, 0);
                                    }
                                }
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 4 + (sprites[i][3]) * 8 - sprites[i][8] * 4,
                                        68, 1, 4);
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 4 + (sprites[i][3]) * 8 - sprites[i][8] * 4,
                                        68, 1, 0);
                                attackPixelY = sprites[i][2] + 4 + (sprites[i][3]) * 8 - sprites[i][8] * 2;
                                sprites[i][8]++;
                            } else {
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2],
                                        9, 1, 0);
                                drawTransformedTile((int) sprites[i][1] - 14,
                                        (int) sprites[i][2] + 4,
                                        68, 1, 4);
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 4,
                                        68, 1, 0);
                                attackPixelY = sprites[i][2] + 4;
                            }
                            sprites[i][5]++;

                            // The count wraps to 0 after passing [6] + [7] + 3 * [3].
                            if (sprites[i][5] > sprites[i][6] + sprites[i][7] + sprites[i][3] + sprites[i][3] * 2) {
                                sprites[i][5] = 0;
                            }

                            // attackPixelY 0 means no head position this frame, and turns the
                            // check off.
                            if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1], attackPixelY - 5, 35, 0) == 1 && playerState != 17 && playerState != 18 && attackPixelY != 0) {
                                energy -= 20;
                                playerState = 17;
                                bonusCount = ((byte) (facing == 0 ? 4 : 0));
                                frameCounter2 = -1;
                            }
                            break;
                        case 19:
                            if (sprites[i][6] == 1) {
                                danceFrame = 58;

                                attackTimer = 1;

                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2],
                                        56 + sprites[i][4] + sprites[i][3],
                                        1, 0);
                                // Tiles 56 to 58 are drawn a second time with transform 4, giving
                                // a mirrored pair.
                                if (56 + sprites[i][4] + sprites[i][3] == 56 || 56 + sprites[i][4] + sprites[i][3] == 57 || 56 + sprites[i][4] + sprites[i][3] == 58) {
                                    drawTransformedTile((int) sprites[i][1],
                                            (int) sprites[i][2],
                                            56 + sprites[i][4] + sprites[i][3], 1, 4);
                                }
                                // While [4] is 0, the tile blinks between 56 and 57 by toggling
                                // [3]. Once [4] is non-zero it counts to 4. It then marks this
                                // sprite done ([5] 1), starts the next sprite in the array ([4] 1)
                                // and stops drawing ([6] 0).
                                if (sprites[i][4] == 0) {
                                    sprites[i][3] = (short) (1 - sprites[i][3]);
                                } else {
                                    sprites[i][4]++;
                                    if (sprites[i][4] == 4) {
                                        sprites[i][5] = 1;
                                        sprites[i + 1][4] = 1;
                                        sprites[i][6] = 0;
                                        if (stage == 1) {
                                            flags[3] = 1;
                                            levelIndex = 4;
                                            effectActive = 1;
                                        }
                                    }
                                }
                                if (sprites[i][5] == 0 &&
                                        boxesOverlap(scrollX + cameraX2, playerY + cameraY2, 0, facing, sprites[i][1], sprites[i][2], 41, 0) == 1
                                        && sprites[1][4] == 0) {
                                    // colorIndex records this sprite while the player touches it,
                                    // but only before it is done and while sprites[1][4] is 0.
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
                                // Nothing happens until sprites[i + 3] reaches state 9. An index
                                // past the end is caught below.
                                if (sprites[i + 3][5] != 9) {
                                    break;
                                }
                                if (actionType != (byte) 6) {
                                    updateSprite(i);
                                    if (actionType == 2) {

                                        for (byte e = 1; e < 5; e++) {
                                            if (sprites[i + e][0] == 28 && sprites[i + e][5] == 9) {
                                                // The finish runs only for the type 28 at i + 3 in
                                                // state 9, once sprites[2] is done (state 8).
                                                if (e == 3 && sprites[2][5] == 8) {
                                                    // exitFlag counts frames of the finish. Counts 1 to
                                                    // 4 paint frame sprites[i][4], 5 to 9 paint 70, 10
                                                    // to 15 paint nothing, and at 16 the level is scored
                                                    // and closed.
                                                    if (++exitFlag < 5) {
                                                        paintLayers((short) (sprites[i][1] + sprites[i][6]), sprites[i][2], (byte) sprites[i][4]);
                                                        // A return here leaves updateSprites early: later
                                                        // sprites are neither updated nor drawn this frame,
                                                        // and frameCounter does not advance.
                                                        return;
                                                    } else if (exitFlag >= 5 && exitFlag < 10) {
                                                        paintLayers((short) (sprites[i][1] + sprites[i][6]), sprites[i][2], (byte) 70);

                                                        return;
                                                    } else if (exitFlag > 15) {
                                                        exitFlag = 0;
                                                        score += 200;
                                                        comboCount++;
                                                        hudState = 1;
                                                        currentTime = System.currentTimeMillis();
                                                        // Time bonus is 500 minus the whole seconds since
                                                        // startTime, floored at 0: 320 s gives 180, and 600
                                                        // s gives 0.
                                                        bestScore = (short) ((int) (500 - (currentTime - startTime) / 1000));
                                                        if (bestScore < 0) {
                                                            bestScore = 0;
                                                        }
                                                        saveRecords();
                                                        screenState = 0x38;
                                                    }
                                                    return;
                                                }
                                                drawTransformedTile((int) sprites[i][1] + sprites[i][6],
                                                        (int) sprites[i][2],
                                                        60, 1,
                                                        paletteIdx);
                                            }
                                        }

                                    } else if (actionType != 1) {
                                        if (sprites[i][4] != 70)
                                            drawTransformedTile((int) sprites[i][1] + sprites[i][6],
                                                    (int) sprites[i][2],
                                                    sprites[i][4], 1, paletteIdx);
                                    }
                                } else {
                                    // With actionType 6, each type 28 in state 9 among the next
                                    // four sprites is sent back up in state 7 from this sprite's
                                    // x. The one at i + 3 is skipped while sprites[2] is done.
                                    try {
                                        for (byte e = 1; e < 5; e++) {
                                            if (sprites[i + e][0] == 28 && sprites[i + e][5] == 9) {
                                                if (!(e == 3 && sprites[2][5] == 8)) {
                                                    sprites[i + e][11] = 0;
                                                    sprites[i + e][5] = 7;
                                                    frozen = 1;
                                                    sprites[i + e][8] = (short) (sprites[i][1] + sprites[i][6]);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    sprites[i][7] = 0;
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
                                if (boxesOverlap(attackX, attackY, attackWidth, direction, scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing) == 1 &&
                                        ((attackWidth == 16) && ((animPhase == 1) || (animPhase == 2))) && playerState != 17 && playerState != 18) {
                                    animPhase = 0;
                                    attackX = 0;
                                    attackY = 0;
                                    energy -= 20;
                                    frameCounter2 = -1;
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

                            if (sprites[i][5] == 0) {
                                // The drop [4] grows 10 px per frame until it reaches [7].
                                if (sprites[i][4] < sprites[i][7]) {
                                    sprites[i][4] += 10;
                                } else {
                                    // Once the drop reaches [7], the three tiles under the block
                                    // around its landing tile are set to 483 on every frame. With
                                    // y 40, drop 30, x 80 and shift 0, the centre is 9 * 128 + 10
                                    // = 1162, so tiles 1161 to 1163 are set.
                                    tileIndex = (short) ((((sprites[i][2] + sprites[i][4] + 6) / 8)) * 128 + (sprites[i][1] + sprites[i][3]) / 8);
                                    tileMap[(int) tileIndex - 1] = 483;
                                    tileMap[(int) tileIndex] = 483;
                                    tileMap[(int) tileIndex + 1] = 483;
                                }
                            }

                            if (playerState != 18) {
                                if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1] + sprites[i][3], sprites[i][2], 62, 0) == 1 && sprites[i][5] == 1) {
                                    alert = 1;
                                    // This applies only while touching and while [5] is 1. Keys -1
                                    // or 50 let go. In state 9, so does -3 or 52 while facing 0,
                                    // or -4 or 54 while facing 4. Letting go steps the player back
                                    // 4 px into state 0.
                                    if (lastKey == -1 || lastKey == 50 || ((((lastKey == -3 || lastKey == 52) && facing == 0)
                                            || ((lastKey == -4 || lastKey == 54) && facing == 4)) && playerState == 9)) {
                                        scrollX += (facing == 0 ? -4 : 4);
                                        playerState = 0;
                                        frameCounter2 = 0;
                                    } else if (playerState != 9) {
                                        if (lastKey == 53) {
                                            if (playerState != 7 && playerState != 14 && playerState != 12 && playerState != 11) {
                                                playerState = 0;
                                                frameCounter2 = 0;
                                            }
                                        } else {
                                            if (playerState == 7 || playerState == 14) {
                                                playerState = 0;
                                                frameCounter2 = 0;
                                            } else {
                                                // State 9 starts only when the player faces the side
                                                // stored in [6].
                                                if (facing == sprites[i][6]) playerState = 9;
                                            }
                                            frameCounter2 = 0;
                                        }
                                    } else {
                                        // In state 9 with the key held, the opposite key pair
                                        // moves block and view together by 2 px.
                                        if (((lastKey == -3 || lastKey == 52) && facing == 4) || ((lastKey == -4 || lastKey == 54) && facing == 0)) {
                                            if (playerState == 9 && keyHeld == 1) {
                                                // In stage 3, once sprites 4 and 5 are both in state
                                                // 1, their drop targets [7] are rewritten: 24 and 68
                                                // when 4 moves, 10 and 84 when 5 moves.
                                                if (stage == 3) if (i == 4 && sprites[4][5] == 1 && sprites[5][5] == 1) {
                                                    sprites[i][7] = 8 * 3;
                                                    sprites[i + 1][7] = 8 * 8 + 4;
                                                } else if (i == 5 && sprites[4][5] == 1 && sprites[5][5] == 1) {
                                                    sprites[i - 1][7] = 8 + 2;
                                                    sprites[i][7] = 8 * 10 + 4;
                                                }
                                                if (sprites[i][6] == 0) {
                                                    sprites[i][3] += 2;
                                                    scrollX += 2;
                                                } else {
                                                    sprites[i][3] -= 2;
                                                    scrollX -= 2;
                                                }

                                                // The shift [3] grows 2 px per frame. At 16, after 8
                                                // frames, it is folded into a 25 px move of [1], and
                                                // the block goes back to dropping ([5] 0).
                                                if (sprites[i][6] == 0 && sprites[i][3] >= (15)) {
                                                    sprites[i][3] = 0;
                                                    sprites[i][1] += 25;
                                                    playerState = 0;
                                                    frameCounter2 = 0;
                                                    sprites[i][5] = 0;
                                                } else if (sprites[i][6] != 0 && sprites[i][3] <= -(15)) {
                                                    sprites[i][3] = 0;
                                                    sprites[i][1] -= 25;
                                                    playerState = 0;
                                                    frameCounter2 = 0;
                                                    sprites[i][5] = 0;
                                                    // In stage 3, moving sprite 4 this way starts sprite
                                                    // 6 when it is a type 55.
                                                    if (stage == 3) if ((sprites[6][0] == 55) && i == 4) sprites[6][6] = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            drawTransformedTile((int) sprites[i][1] + sprites[i][3],
                                    (int) sprites[i][2] + sprites[i][4],
                                    62, 1, 0);
                            break;
                        case 24:
                            try {
                                if (sprites[i][3] < 2) {
                                    danceFrame = 34;
                                    attackTimer = 1;
                                    if (sprites[i][4] == 0) {
                                        drawTransformedTile(sprites[i][1],
                                                sprites[i][2],
                                                34, 1, 0);
                                        fallState = 0;
                                        // Only effect type 51 counts. It uses up the effect, sets
                                        // fallState 1 and moves [3] to 5, so this branch never
                                        // runs again.
                                        if (boxesOverlap(scrollX + cellSize2 + cameraX2, effectY, effectType, effectDir, sprites[i][1], sprites[i][2], 34, 0) == 1 &&
                                                effectType == 51) {
                                            sprites[i][4] = 1;
                                            fallState = 1;
                                            animStep = 0;
                                            cellSize2 = 0;
                                            effectY = 0;
                                            sprites[i][3] = 5;
                                            danceFrame = 0;

                                            attackTimer = 0;

                                            drawTransformedTile(sprites[i][1],
                                                    sprites[i][2],
                                                    69, 1, 0);
                                            drawTransformedTile(sprites[i][1],
                                                    sprites[i][2],
                                                    69, 1, 4);
                                            drawTransformedTile(sprites[i][1],
                                                    sprites[i][2],
                                                    69, 1, 5);
                                            drawTransformedTile(sprites[i][1],
                                                    sprites[i][2],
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
                            if (sprites[i][3] == 0) {
                                danceFrame = 19;
                                attackTimer = 1;
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2],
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

                                if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, 0, facing, sprites[i][1] + offset, sprites[i][2], 35, 0) == 1) {
                                    pushedBlock = i;
                                }
                                // Overlap pushes the player back 6 px against the facing
                                // direction, stops them (state 0) and sets doorOpen. Without
                                // overlap, doorOpen is cleared every frame.
                                if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, 0, facing, sprites[i][1] + offset, sprites[i][2], fallState == 1 && lastKey == 53 ? 35 : 19, 0) == 1) {
                                    pushedBlock = i;
                                    doorOpen = 1;
                                    playerState = 0;
                                    frameCounter2 = 0;
                                    scrollX += (facing == 0 ? -6 : 6);
                                } else {
                                    doorOpen = 0;
                                }
                            } else {
                                danceFrame = 0;

                                attackTimer = 0;

                                // The tile is raised 6 px when y % 8 is 6 and 2 px otherwise. [4]
                                // 1 shifts it 12 px right.
                                drawTransformedTile((int) sprites[i][1] + (sprites[i][4] == 1 ? 12 : 0),
                                        (int) sprites[i][2] - (sprites[i][2] % (8) == 6 ? 6 : 2),
                                        20, 1, 4);
                                drawTransformedTile((int) sprites[i][1] + (sprites[i][4] == 1 ? 12 : 0),
                                        (int) sprites[i][2] - (sprites[i][2] % (8) == 6 ? 6 : 2),
                                        20, 1, 0);
                            }
                            break;
                        case 26:
                            danceFrame = 0;

                            attackTimer = 0;

                            drawTransformedTile((int) sprites[i][1],
                                    (int) sprites[i][2],
                                    2, 1, 0);
                            drawTransformedTile((int) sprites[i][1],
                                    (int) sprites[i][2],
                                    2, 1, 4);
                            // The probe sits 8 px in front of the player and is tested 20 px below
                            // the sprite.
                            if (boxesOverlap(scrollX + cameraX2 - (facing == 0 ? 8 : -8), playerY + cameraY2, 0, facing, sprites[i][1], sprites[i][2] + 20, 52, 0) == 1 && sprites[i][4] < 10) {
                                alphaLevel = i;
                            }
                            // This runs only once [4] is above 0. Counts 1 to 9 alternate
                            // transforms 0 and 4 by parity and hold animating at 1; at 10 it
                            // stops.
                            if (sprites[i][4] < 10 && sprites[i][4] > 0) {
                                drawTransformedTile((int) sprites[i][1],
                                        (int) sprites[i][2] + 17,
                                        3, 1, sprites[i][4] % 2 == 0 ? 0 : 4);
                                animating = 1;
                                sprites[i][4]++;
                                if (sprites[i][4] >= 10) {
                                    animating = 0;
                                }
                            }
                            break;
                        case 27:
                            // Touching this item ends the level and moves on to stage 5.
                            if (sprites[i][4] == 1) {
                                danceFrame = 21;

                                attackTimer = 1;

                                if (sprites[i][3] < 5) {
                                    drawTransformedTile((int) sprites[i][1],
                                            (int) (sprites[i][2]) - sprites[i][3],
                                            21, 1, 0);
                                } else {
                                    drawTransformedTile((int) sprites[i][1],
                                            (int) sprites[i][2] - 8 + sprites[i][3],
                                            21, 1, 0);
                                }
                                sprites[i][3] = (short) ((sprites[i][3] < 9) ? sprites[i][3] + 1 : 0);
                                if (boxesOverlap(scrollX + cameraX2, playerY + cameraY2, spriteFrame, facing, sprites[i][1], sprites[i][2], 21, 0) == 1) {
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
                                    stage = 5;
                                    lives2 = 5;
                                    updateScore();
                                    resetLevel();
                                    roundStatus = 0;
                                    loadGame();
                                    // lives is assigned after loadGame and before saveGame.
                                    lives = 1;
                                    saveGame();
                                    frameCounter2 = 0;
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
                            boxesOverlap(scrollX + cameraX2 + cellSize2, effectY, effectType, effectDir, sprites[i][1], sprites[i][0] == 15 ? attackPixelY - 5 : (int) sprites[i][2], danceFrame, 0) == 1
                            && Math.abs(effectY - (sprites[i][0] == 15 ? attackPixelY - 5 : (int) sprites[i][2])) < 20
                            && sprites[i][0] != 24) {
                        animStep = 0;
                        cellSize2 = 0;
                        effectY = 0;
                    }
                    // The same blocking applies to the moving attack at attackX, attackY; it is
                    // parked at 0,0 with animPhase 0.
                    if (attackTimer == 1 && (animPhase == 1 || animPhase == 2) &&
                            boxesOverlap(attackX, attackY, attackWidth, effectDir, sprites[i][1], sprites[i][0] == 15 ? attackPixelY - 5 : (int) sprites[i][2], danceFrame, 0) == 1
                    ) {
                        animPhase = 0;
                        attackX = 0;
                        attackY = 0;
                    }

                } catch (Exception er) {
                }

            }
        }
        // frameCounter stays within 0 to 119.
        frameCounter++;

        if (frameCounter >= 120) {
            frameCounter = 0;
        }
    }
}
