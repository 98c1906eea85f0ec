import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

// Game canvas: menus, story screens and in-game input handling
public class GameCanvas extends FullCanvas implements Runnable {
    public GM model;
    public short screenWidth;
    public short screenHeight;
    /**
     * 101 is the game itself, 100 the timed intro screen, 10 the main menu, and 3 the loading
     * screen painted before long loads.
     */
    public byte screenState;
    public static byte stage = 1;
    public static byte hint = 1;
    public static short playerX;
    public static short playerY;
    public static short cameraX;
    public static short cameraY;
    public static short auxValue;
    public static byte shotDelay;
    // 0 = facing right, 4 = facing left
    public static byte facing;
    public static byte jumpFacing;
    public static byte actionStep;
    public static byte attackCombo;
    public static byte chestOpened;
    public static byte eventStep;
    public static byte continueFlag;
    public static byte actionLock;
    /**
     * Ammo is indexed by weapon minus 1: ammo[0] feeds weapon 1 and ammo[1] feeds weapon 2.
     */
    public static byte[] ammo = {0, 0};
    public static byte textScroll;
    public static boolean eventActive;
    public static byte inputLocked = 0;
    public static byte levelActive = 1;
    public short tileIndex;
    public static short spriteFrame;
    public static short animFrame;
    public static short scrollMode;
    public static short scrollStep;
    public static byte playerState;
    /**
     * This is 1 once the current key has been handled. keyPressed ignores further keys until it is
     * back to 0.
     */
    public static byte keyHeld;
    public static int lastKeyCode;
    public static byte health = 100;
    public static byte gameStarted = 0;
    // 1 = return to the game, otherwise the screen timer to restore plus one
    public static byte resumeTarget = 0;
    public static byte menuIndex = 1;
    public byte pageIndex;
    public static String[] texts;
    /**
     * The current elapsed game time is the current time minus startTime.
     */
    public static long startTime = 0L;
    public static long pauseTime = 0L;
    public static long timerValue = 0L;
    public static long idleTime = 0L;
    public static long score;
    public static byte bonusCount;
    public static int itemCount = 0;
    public static int enemyCount = 0;
    public static byte scoreBonus;
    public static byte triggerState = 0;
    /**
     * Weapon 0 uses the melee combo. Weapons 1 and 2 fire and need ammo.
     */
    public static byte weapon = 0;
    public static byte moveFlag = 0;
    public byte lives;
    public static byte pushing;
    public byte jumpLock;
    public static byte loading = 0;
    public static byte introMode = 1;
    public byte screenTimer;
    public static Image pauseBg;
    public static byte soundOn = 1;
    public static Sound introSound;
    public short[][] objects;
    public static byte hasKey = 0;
    public static boolean hanging;
    /**
     * 0 means none, so object row 0 is never used as a door, chest or lever.
     */
    public static byte doorIndex;
    public static byte chestIndex;
    public static byte leverIndex;
    public long savedElapsed;
    public static byte cutsceneActive = 0;
    public static byte storyFlag = 0;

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
                    animFrame = 0;
                }
            }
            if (this.screenState == 101 && inputLocked == 1) {
                return;
            }
            if (this.screenState == 100) {
                if (keyCode == -6) {
                    this.screenState = 3;
                    repaint();
                    // serviceRepaints makes the loading screen (state 3) paint before the blocking
                    // loads that follow. Without it the old screen stays up while they run. The
                    // same pattern is used before every loadText, loadLevel and initStage below.
                    serviceRepaints();
                    texts = null;
                    System.gc();
                    loadText(2);
                    // The switch below runs afterwards with the new state. While keyHeld is 0, the
                    // same left soft key press is therefore also handled by case 11.
                    this.screenState = 11;
                } else {
                    if (keyCode != -7) {
                        return;
                    }
                    menuIndex = 0;
                    resumeTarget = screenTimer;
                    this.screenState = 10;
                    keyHeld = 0;
                }
            }
            if (keyHeld == 0) {
                lastKeyCode = keyCode;
                try {
                    switch (this.screenState) {
                        case 0:
                            // The intro cannot be skipped until screenTimer reaches 40. The sound
                            // and old image are released and collected before "/b" loads. A failed
                            // load leaves pauseBg null.
                            if (keyCode == -6 && screenTimer >= 40) {
                                introSound.stop();
                                introSound = null;
                                pauseBg = null;
                                System.gc();
                                try {
                                    pauseBg = Image.createImage("/b");
                                } catch (Exception ex) {}
                                screenTimer = 0;
                                this.screenState = 10;
                            }
                            break;
                        case 2:
                            if (keyCode == -6) {
                                this.screenState = 3;
                                repaint();
                                serviceRepaints();
                                // A retry in stage 6 restarts stage 5 through initStage. Other
                                // stages only reload the level.
                                if (stage == 6) {
                                    stage = 5;
                                    initStage();
                                } else {
                                    loadLevel();
                                }
                                triggerState = 0;
                                prepareLevel();
                                levelActive = 1;
                                restoreState();
                                centerCamera(playerX, playerY);
                                // Subtracting savedElapsed makes the game clock carry on from the
                                // saved elapsed time instead of restarting.
                                startTime = System.currentTimeMillis() - savedElapsed;
                                hanging = false;
                                animFrame = 0;
                                moveFlag = 0;
                                chestOpened = 0;
                                eventActive = false;
                                this.screenState = 101;
                                break;
                            }
                            if (keyCode == -7) {
                                scoreBonus = 0;
                                score = 0L;
                                updateScore();
                                this.screenState = 56;
                            }
                            break;
                        case 4:
                            if (keyCode == -1) {
                                // The two-item prompt wraps: up from 0 goes to 1, and down from 1
                                // goes to 0.
                                menuIndex = menuIndex > 0 ? --menuIndex : (byte) 1;
                                break;
                            }
                            if (keyCode == -2) {
                                menuIndex = menuIndex < 1 ? ++menuIndex : (byte) 0;
                                break;
                            }
                            if (keyCode == -7) {
                                // Backing out returns to the main menu on Resume when a game can
                                // be resumed, otherwise on New game.
                                menuIndex = resumeTarget > 0 ? (byte) 0 : (byte) 1;
                                this.screenState = 10;
                                break;
                            }
                            if (keyCode == -6) {
                                if (menuIndex == 0) {
                                    ammo[0] = 0;
                                    ammo[1] = 0;
                                    weapon = 0;
                                    pageIndex = 0;
                                    this.screenState = 3;
                                    repaint();
                                    serviceRepaints();
                                    loadText(3);
                                    this.screenState = 5;
                                    break;
                                }
                                loading = 1;
                                this.screenState = 3;
                                repaint();
                                serviceRepaints();
                                prepareLevel();
                                // In intro mode the stage number is stepped back before initStage
                                // runs.
                                if (introMode == 1) {
                                    stage--;
                                }
                                initStage();
                                levelActive = 1;
                                loadResources();
                                restoreState();
                                startTime = System.currentTimeMillis() - savedElapsed;
                                hanging = false;
                                animFrame = 0;
                                this.screenState = 101;
                                loading = 0;
                                eventActive = false;
                            }
                            break;
                        case 5:
                            // A right soft key press first brings the text scroll to 20; once the
                            // scroll is past 20, the press resets it. Both cases advance the page.
                            // Advancing onto page 4 also ends the story in the same press, as does
                            // the left soft key.
                            if (keyCode == -7 && pageIndex != 4) {
                                if (textScroll < 21) {
                                    textScroll = 20;
                                } else {
                                    eventStep = 0;
                                    textScroll = 0;
                                }
                                pageIndex++;
                            }
                            if (keyCode != -6 && (keyCode != -7 || pageIndex != 4)) {
                                break;
                            }
                            storyFlag = 0;
                            eventStep = 0;
                            menuIndex = 0;
                            textScroll = 0;
                            loading = 0;
                            ammo[0] = 0;
                            ammo[1] = 0;
                            // Ending the story always restarts at stage 1 in intro mode, with
                            // screenTimer 1 on state 100.
                            stage = 1;
                            texts = null;
                            System.gc();
                            introMode = 1;
                            resetStage();
                            initStage();
                            if (stage == 4 && introMode == 1) {
                                facing = 4;
                            }
                            screenTimer = 1;
                            this.screenState = 100;
                            break;
                        case 10:
                            if (keyCode == -6) {
                                if (menuIndex == 0) {
                                    if (resumeTarget == 1) {
                                        resumeTarget = 0;
                                        this.screenState = 101;
                                        // Shifting startTime by pauseTime keeps the time spent in
                                        // the menu out of the game clock.
                                        startTime = System.currentTimeMillis() - pauseTime;
                                        if (playerState == 6) {
                                            playerState = 0;
                                            animFrame = 0;
                                        }
                                        break;
                                    }
                                    // When resumeTarget is not 1, it holds the saved intro screen
                                    // timer, and control returns to state 100.
                                    screenTimer = (byte) (resumeTarget - 1);
                                    resumeTarget = 0;
                                    this.screenState = 100;
                                    break;
                                }
                                if (menuIndex == 1) {
                                    // Once a game has started, new game first asks through the
                                    // two-item prompt in state 4.
                                    if (gameStarted != 0) {
                                        menuIndex = 0;
                                        this.screenState = 4;
                                    } else {
                                        pageIndex = 0;
                                        this.screenState = 3;
                                        repaint();
                                        serviceRepaints();
                                        loadText(3);
                                        this.screenState = 5;
                                    }
                                    continueFlag = 0;
                                    idleTime = 0L;
                                    break;
                                }
                                if (menuIndex == 2) {
                                    loadText(1);
                                    pageIndex = 0;
                                    this.screenState = 12;
                                    break;
                                }
                                if (menuIndex == 3) {
                                    this.screenState = 13;
                                    break;
                                }
                                if (menuIndex == 4) {
                                    this.screenState = 14;
                                    menuIndex = 0;
                                    break;
                                }
                                if (menuIndex == 5) {
                                    loadText(0);
                                    pageIndex = 0;
                                    this.screenState = 15;
                                    break;
                                }
                                if (menuIndex == 6) {
                                    model.quit();
                                }
                                break;
                            }
                            if (keyCode == -1) {
                                // Item 0 (resume) can be reached only when resumeTarget is
                                // nonzero. Up from the first item wraps to 6, and down from 6
                                // wraps back to the first item. With resumeTarget 0, up from 1
                                // goes to 6.
                                int firstItem = resumeTarget > 0 ? 0 : 1;
                                menuIndex = menuIndex < firstItem + 1 ? (byte) 6 : --menuIndex;
                                break;
                            }
                            if (keyCode == -2) {
                                int firstItem = resumeTarget > 0 ? 0 : 1;
                                menuIndex = menuIndex > 5 ? (byte) firstItem : ++menuIndex;
                            }
                            break;
                        case 11:
                            if (keyCode == -6) {
                                this.screenState = 3;
                                repaint();
                                serviceRepaints();
                                texts = null;
                                System.gc();
                                introMode = 0;
                                loadResources();
                                // Only stages 1 and 6 need loadLevel here. Stage 6 also skips
                                // object loading.
                                if (stage == 1 || stage == 6) {
                                    loadLevel();
                                }
                                resetStage();
                                facing = 0;
                                playerState = 0;
                                startTime = System.currentTimeMillis();
                                score = 0L;
                                bonusCount = 0;
                                timerValue = 0L;
                                itemCount = 0;
                                enemyCount = 0;
                                health = 100;
                                scoreBonus = 0;
                                hanging = false;
                                lives = 2;
                                moveFlag = 0;
                                chestOpened = 0;
                                // gameStarted stays 1 after this, so later new-game requests go
                                // through state 4.
                                gameStarted = 1;
                                if (stage != 6) {
                                    loadObjects();
                                    placeObjects();
                                }
                                this.screenState = 101;
                            }
                            break;
                        case 12:
                            // Down or the right soft key turns the page up to page 2. On page 2
                            // only the left soft key leaves, and it clears every text entry.
                            if (keyCode != -7 && keyCode != -2 || pageIndex == 2) {
                                if (keyCode == -6) {
                                    pageIndex = 0;
                                    for (byte idx = 0; idx < texts.length; idx++) {
                                        texts[idx] = null;
                                    }
                                    this.screenState = 10;
                                    menuIndex = 2;
                                    break;
                                }
                                if (keyCode == -1 && pageIndex != 0) {
                                    pageIndex--;
                                }
                                break;
                            }
                            if (pageIndex < 2) {
                                pageIndex++;
                                break;
                            }
                            pageIndex = 0;
                            for (byte idx = 0; idx < texts.length; idx++) {
                                texts[idx] = null;
                            }
                            this.screenState = 10;
                            menuIndex = 2;
                            break;
                        case 13:
                            if (keyCode == -6) {
                                this.screenState = 10;
                            }
                            break;
                        case 14:
                            if (keyCode == -1) {
                                menuIndex = menuIndex > 0 ? --menuIndex : (byte) 2;
                                break;
                            }
                            if (keyCode == -2) {
                                menuIndex = menuIndex < 2 ? ++menuIndex : (byte) 0;
                                break;
                            }
                            if (keyCode == -6) {
                                if (menuIndex == 0) {
                                    soundOn = soundOn == 1 ? (byte) 0 : (byte) 1;
                                    break;
                                }
                                if (menuIndex == 1) {
                                    hint = hint == 1 ? (byte) 0 : (byte) 1;
                                    break;
                                }
                                prepareHelp();
                                this.screenState = 13;
                                // menuIndex 3 makes leaving state 13 land on item 3 of the main
                                // menu.
                                menuIndex = 3;
                                break;
                            }
                            if (keyCode == -7) {
                                // Backing out of options lands on the options item (4) of the main
                                // menu.
                                menuIndex = 4;
                                this.screenState = 10;
                            }
                            break;
                        case 15:
                            // These pages work like the state 12 pages, but with a last page of 1.
                            // Leaving returns to the menu on item 5.
                            if (keyCode != -7 && keyCode != -2 || pageIndex == 1) {
                                if (keyCode == -6) {
                                    pageIndex = 0;
                                    for (byte idx = 0; idx < texts.length; idx++) {
                                        texts[idx] = null;
                                    }
                                    this.screenState = 10;
                                    menuIndex = 5;
                                    break;
                                }
                                if (keyCode == -1 && pageIndex != 0) {
                                    pageIndex--;
                                }
                                break;
                            }
                            if (pageIndex < 1) {
                                pageIndex++;
                                break;
                            }
                            pageIndex = 0;
                            for (byte idx = 0; idx < texts.length; idx++) {
                                texts[idx] = null;
                            }
                            this.screenState = 10;
                            menuIndex = 5;
                            break;
                        case 55:
                            if (keyCode == -6) {
                                this.screenState = 3;
                                stage++;
                                // After stage 6 play wraps round to stage 1, and the next stage
                                // opens with its intro.
                                if (stage > 6) {
                                    stage = 1;
                                }
                                introMode = 1;
                                resetStage();
                                initStage();
                                if (stage == 4 && introMode == 1) {
                                    facing = 4;
                                }
                                screenTimer = 1;
                                this.screenState = 100;
                            }
                            break;
                        case 56:
                            if (keyCode == -6) {
                                texts = null;
                                System.gc();
                                // A result of 1 from findRankSlot shows the high score form. Any
                                // other result returns to the main menu on item 1.
                                if (findRankSlot() == 1) {
                                    model.showHighScoreForm();
                                    break;
                                }
                                this.screenState = 10;
                                menuIndex = 1;
                            }
                            break;
                        case 101:
                            {
                                if (keyCode != 49 && keyCode != 51 && keyCode != 55 && keyCode != 57) {
                                    // These player states ignore every key, including pause. The
                                    // returns leave the key unlatched, so it takes effect once the
                                    // state ends.
                                    if (playerState == 26 && animFrame < 3) {
                                        return;
                                    }
                                    if (this.screenState == 101 && (playerState == 17 || playerState == 18 || playerState == 2
                                            || playerState == 5 || playerState == 20 || playerState == 4)) {
                                        return;
                                    }
                                    if (this.screenState == 101 && playerState == 6 && keyCode == 48) {
                                        playerState = 0;
                                        animFrame = 0;
                                    }
                                    // Weapon switching and pause still work during a cutscene. The
                                    // cutsceneActive return comes only after them.
                                    if (keyCode == 48) {
                                        switchWeapon();
                                    }
                                    if (keyCode == -7) {
                                        // pauseTime keeps the elapsed time so that resuming from
                                        // the menu can rebuild startTime.
                                        pauseTime = System.currentTimeMillis() - startTime;
                                        menuIndex = 0;
                                        resumeTarget = 1;
                                        this.screenState = 10;
                                    }
                                    if (cutsceneActive == 1) {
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
                                                    // actionLock at 0. Every path through this block
                                                    // ends in break or return, so key 5 never reaches
                                                    // the walking switch.
                                                    if (keyCode == 53 && (playerState == 0 || playerState == 1 || playerState == 6
                                                            || playerState == 7 || playerState == 14)
                                                            && playerState != 27 && playerState != 28 && playerState != 25
                                                            && playerState != 9 && actionLock == 0) {
                                                        // Open a chest in reach
                                                        if (chestIndex != 0 && objects[chestIndex][4] == 0
                                                                && collides(playerX + cameraX - (facing == 0 ? 8 : -8),
                                                                playerY + cameraY, 0, facing, objects[chestIndex][1],
                                                                objects[chestIndex][2] + 20, 52, 0) == 1
                                                                && objects[chestIndex][4] < 10 && keyCode == 53) {
                                                            chestOpened = 1;
                                                            loadObjects();
                                                            placeObjects();
                                                            objects[chestIndex][4]++;
                                                            animFrame = 0;
                                                            return;
                                                        }
                                                        // While crouched (states 7 and 14), key 5 only opens
                                                        // chests.
                                                        if (playerState != 7 && playerState != 14) {
                                                            // Pull a lever in reach
                                                            if (leverIndex != 0 && objects[leverIndex][6] == 1
                                                                    && objects[leverIndex][5] == 0
                                                                    && collides(playerX + cameraX, playerY + cameraY,
                                                                    spriteFrame, facing, objects[leverIndex][1],
                                                                    objects[leverIndex][2], 41, 0) == 1
                                                                    && objects[1][4] == 0 && keyCode == 53) {
                                                                playerState = 0;
                                                                animFrame = 0;
                                                                objects[leverIndex][3] = 0;
                                                                objects[leverIndex + 1][4] = 1;
                                                                objects[leverIndex][4] = 1;
                                                                int unusedValue = 0;
                                                                triggerState = 0;
                                                                return;
                                                            }
                                                            // Unlock or push a closed door
                                                            if (doorIndex != 0 && objects[doorIndex][3] != 1) {
                                                                int doorShift = 0;
                                                                if (hasKey == 1 && keyCode == 53 && facing == 0) {
                                                                    doorShift = 0;
                                                                } else if (hasKey == 1 && keyCode == 53 && facing == 4) {
                                                                    doorShift = 10;
                                                                }
                                                                if (collides(playerX + cameraX, playerY + cameraY, 0, facing,
                                                                        objects[doorIndex][1] + doorShift,
                                                                        objects[doorIndex][2],
                                                                        hasKey == 1 && keyCode == 53 ? 35 : 19, 0) == 1) {
                                                                    if (hasKey == 1 && keyCode == 53) {
                                                                        playerState = 0;
                                                                        animFrame = 0;
                                                                        pushing = 0;
                                                                        objects[doorIndex][3] = 1;
                                                                        // Column 4 records the opening direction: 1 when
                                                                        // facing right, 2 when facing left.
                                                                        objects[doorIndex][4] = (short) (facing == 0 ? 1 : 2);
                                                                        return;
                                                                    }
                                                                    pushing = 1;
                                                                    playerState = 0;
                                                                    animFrame = 0;
                                                                    // Without the key, the door pushes the player 6
                                                                    // pixels back, away from the direction faced.
                                                                    playerX += facing == 0 ? -6 : 6;
                                                                }
                                                            }
                                                            // On any of the four listed tiles the attack is
                                                            // refused, with two exceptions. In stage 5 it still
                                                            // goes through unless eventStep is 4. In other
                                                            // stages it goes through once objects[0][4] is
                                                            // nonzero. When refused, the return leaves the key
                                                            // unlatched.
                                                            if (tileAt((byte) 0, (byte) 0) != 295
                                                                    && tileAt((byte) 0, (byte) 0) != 340
                                                                    && tileAt((byte) 0, (byte) 0) != 296
                                                                    && tileAt((byte) 0, (byte) 0) != 326 || (stage == 5
                                                                    || objects[0][4] != 0) && (stage != 5 || eventStep != 4)) {
                                                                // Attack with the current weapon
                                                                if (weapon == 0 && playerState != 13) {
                                                                    playerState = 10;
                                                                    // Each press advances the melee combo 0, 1, 2, 0 and
                                                                    // starts the state 10 animation at frame 0, 6 or 12.
                                                                    // For example, a second press within a combo moves
                                                                    // from segment 1 to segment 2 and starts at frame
                                                                    // 12.
                                                                    attackCombo = attackCombo < 2 ? ++attackCombo : (byte) 0;
                                                                    if (attackCombo == 0) {
                                                                        animFrame = 0;
                                                                        break;
                                                                    }
                                                                    if (attackCombo == 1) {
                                                                        animFrame = 6;
                                                                        break;
                                                                    }
                                                                    if (attackCombo == 2) {
                                                                        animFrame = 12;
                                                                    }
                                                                    break;
                                                                }
                                                                if (weapon == 1) {
                                                                    // Firing needs shotDelay at 0 and ammo for that
                                                                    // weapon: ammo[0] for weapon 1 and ammo[1] for
                                                                    // weapon 2. Otherwise the key is latched and nothing
                                                                    // happens.
                                                                    if (shotDelay == 0 && ammo[0] > 0) {
                                                                        playerState = 11;
                                                                        animFrame = -1;
                                                                    }
                                                                    break;
                                                                }
                                                                if (weapon == 2 && shotDelay == 0 && ammo[1] > 0) {
                                                                    playerState = 12;
                                                                    animFrame = -1;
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
                                                                    scrollMode = 2;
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
                                                                        animFrame = 0;
                                                                    } else if (tileAt((byte) 8, (byte) 8) < 468) {
                                                                        playerX += 12;
                                                                        scrollMode = 3;
                                                                        scrollStep = 0;
                                                                        playerState = 2;
                                                                        actionStep = 0;
                                                                        animFrame = 0;
                                                                    }
                                                                } else {
                                                                    playerState = 7;
                                                                }
                                                                animFrame = 0;
                                                                // frameTable is indexed by the new state, so
                                                                // playerState must be set before this lookup.
                                                                spriteFrame = (short) frameTable[playerState][animFrame];
                                                                break;
                                                            }
                                                            if (facing == 0) {
                                                                facing = 4;
                                                                scrollMode = 1;
                                                                playerX -= 4;
                                                                break;
                                                            }
                                                            if (playerState == 0) {
                                                                if (tileAt((byte) -8, (byte) 18) >= 480) {
                                                                    playerState = 1;
                                                                    animFrame = 0;
                                                                } else if (tileAt((byte) -8, (byte) 8) < 468) {
                                                                    playerX -= 12;
                                                                    scrollMode = 3;
                                                                    scrollStep = 0;
                                                                    playerState = 2;
                                                                    actionStep = 0;
                                                                    animFrame = 0;
                                                                }
                                                            } else {
                                                                playerState = 7;
                                                            }
                                                            animFrame = 0;
                                                            spriteFrame = (short) frameTable[playerState][animFrame];
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                playerState = 14;
                                                animFrame = 0;
                                                keyHeld = 0;
                                                break;
                                            }
                                            // Jump, climb or grab depending on the surrounding tiles
                                            moveFlag = 0;
                                            // jumpLock or an active ledge climb (state 21) blocks
                                            // the whole block, but moveFlag is still cleared
                                            // first.
                                            if (jumpLock == 0 && playerState != 21) {
                                                if (playerState != 7 && playerState != 14) {
                                                    if (playerState != 3 && playerState != 24) {
                                                        // Jumping from state 6 records the facing at
                                                        // take-off in jumpFacing.
                                                        if (playerState == 6) {
                                                            actionStep = 0;
                                                            playerState = 5;
                                                            jumpFacing = facing;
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
                                                            // left needs cameraX below 117 and facing right
                                                            // needs it above 58.
                                                            if (facing == 4 && cameraX < screenWidth * 2 / 3) {
                                                                scrollMode = 1;
                                                            } else if (facing == 0 && cameraX > screenWidth / 3) {
                                                                scrollMode = 2;
                                                            }
                                                            playerState = 21;
                                                            // This aligns the hang position to the 8-pixel grid
                                                            // from the screen offset. With playerX 50 and
                                                            // cameraX 0, facing right gives 50 + 2 + 4 = 56 and
                                                            // facing left gives 50 - 2 = 48.
                                                            playerX += facing == 0 ? (playerX - cameraX) % 8 + 4 : -((playerX - cameraX) % 8);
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
                                                                || hanging) {
                                                            if (tileAt((byte) 0, (byte) 0) != 505
                                                                    && tileAt((byte) 0, (byte) -8) != 505
                                                                    && tileAt((byte) 0, (byte) 0) != 509
                                                                    && tileAt((byte) 0, (byte) -8) != 509) {
                                                                // A blocked tile three rows up cancels the jump to
                                                                // state 0. hanging skips the 6-pixel lift because
                                                                // the player is already raised.
                                                                if (tileAt((byte) 0, (byte) -24) >= 468
                                                                        && tileAt((byte) 0, (byte) -24) != 504) {
                                                                    playerState = 0;
                                                                    animFrame = 0;
                                                                } else {
                                                                    if (!hanging) {
                                                                        playerY -= 6;
                                                                    }
                                                                    animFrame = 0;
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
                                                                    tileIndex = (short) ((cameraY + playerY) / 8 * 128 + (cameraX + playerX) / 8);
                                                                } catch (Exception ex) {}
                                                                playerX = (short) (tileIndex % 128 * 8 - cameraX);
                                                                playerY = (short) (tileIndex / 128 * 8 - cameraY);
                                                                // This snaps the world y down to a multiple of 16
                                                                // and lifts it 4 pixels. Row 6 gives 48, then 48 /
                                                                // 16 * 16 - 4 = 44 in world space, and 8 more when
                                                                // facing left.
                                                                playerY = (short) ((playerY + cameraY) / 16 * 16 - cameraY - 4);
                                                                playerY += (short) (facing == 0 ? 0 : 8);
                                                                if (ladderSide == 0) {
                                                                    playerX += 8;
                                                                } else {
                                                                    playerX += 0;
                                                                }
                                                                keyHeld = 0;
                                                                animFrame = 0;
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
                                            // States 3 and 24 keep their animFrame. Every other
                                            // result starts at -1, the same value the ranged
                                            // attacks use.
                                            if (playerState != 3 && playerState != 24) {
                                                animFrame = -1;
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
}
