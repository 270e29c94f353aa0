import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The single game canvas. Each paint call runs one frame, and the scene being shown is kept in
 * mode.
 */
public final class GameScreen extends Canvas {
    private int[] workValues;
    private int[] spareValues;
    public static boolean musicEnabled = true;
    public static int stageIndex = 0;
    private static Vector objects;
    private Tower current;
    public static int objectCount;
    private static boolean canPlace;
    public static Image sharedImage;
    private static byte mode;
    private static int animTick;
    private static byte pendingAction;
    private boolean paused;
    private byte gameState = 5;
    private int stepCounter;
    private static int levelIndex = 0;
    private static int[] achievements = new int[13];
    public static int sharedState;
    static Font font;
    private int heldKeys;
    private int pressedKeys;
    private int releasedKeys;
    private boolean menuActive = false;
    public static int battleState = 0;
    public static int[] counts = new int[7];
    private static boolean stageFinished;
    public static Graphics screenGraphics;
    public static int screenOffsetX;
    public static int screenOffsetY;
    private static int viewX;
    private static int viewY;
    private int playerX;
    private int playerY;
    public static int offsetX = 0;
    public static int lastKey2 = 0;
    private int interruptTicks;
    private boolean achievementShowing;
    private int itemsPerPage = 6;
    private boolean canContinue = true;
    private boolean confirmExit;
    private int fadeStep;
    private int focusState = 1;
    private int achievementCursor = 0;
    private int achievementScroll;
    private int achievementsPerPage = 5;
    private boolean achievementDetailShown;
    private static boolean waveActive = false;
    public static int aliveCount;
    private int heroIndex;
    private int stageCursor;
    private int stageCount;
    private int stageColumns;
    private boolean inputEnabled;
    private int[] cursorPositions;
    private int[][] recordData;
    static byte[] eventFlags = new byte[35];
    private int pageIndex;
    private int pageCount;
    private int linesPerPage;
    private boolean atFirstPage;
    private int scrollX;
    private int scrollMax;
    private byte sceneBeforeInterrupt;
    private boolean soundBeforeInterrupt;
    private boolean introPending;
    private boolean creditsScrolling;
    private boolean askingSound;
    private static Image buttonImage;
    private static Image cachedImageA;

    /**
     * Handles the input of the current scene, advances its state, draws it and
     * then waits for the rest of the frame time.
     */
    protected final void paint(Graphics g) {
        // Other code draws through screenGraphics, so it is refreshed on every call. A Canvas
        // Graphics is only usable during the paint that received it.
        screenGraphics = g;
        g.setFont(font);
        try {
            long startTime = System.currentTimeMillis();
            // Copying the field and then clearing it means a press is seen by one frame only, even
            // when key events arrive while this frame runs.
            int pressed = pressedKeys;
            pressedKeys = 0;
            // held is read before the released bits are toggled out of heldKeys. A key pressed and
            // let go within one frame therefore still counts as held for this frame.
            int held = heldKeys;
            heldKeys ^= releasedKeys;
            releasedKeys = 0;
            // This inner catch lets a scene that throws still reach the sleep and repaint below,
            // so the frame loop keeps going after an error.
            try {
                switch (mode) {
                    case 1://sound prompt
                        // Bit 0x20 or 0x10 confirms and bit 0x40 backs out, as in the other
                        // scenes. Confirm turns sound on, back turns it off, and both then move to
                        // scene 2.
                        if ((countKeyBits(pressed) & 0x20) == 0 && (countKeyBits(pressed) & 0x10) == 0) {
                            if ((countKeyBits(pressed) & 0x40) != 0) {
                                confirmExit = false;
                                setScene((byte) 2);
                            }
                            break;
                        }
                        confirmExit = true;
                        playMusic("menu", true, 1);
                        setScene((byte) 2);
                        break;
                    case 2:
                        goBack();
                        break;
                    case 3://main menu
                        if (focusState == 0) {
                            if (menuActive) {
                                focusState = 1;
                            }
                            break;
                        }
                        if ((countKeyBits(pressed) & 1) != 0) {
                            // Bit 1 moves up the menu and bit 2 moves down. Both wrap over
                            // menuLabels.length, so with 9 labels, moving up from entry 0 lands on
                            // entry 8.
                            if (levelIndex <= 0) {
                                levelIndex = menuLabels.length - 1;
                                break;
                            }
                            levelIndex--;
                            break;
                        }
                        if ((countKeyBits(pressed) & 2) != 0) {
                            if (levelIndex >= menuLabels.length - 1) {
                                levelIndex = 0;
                                break;
                            }
                            levelIndex++;
                            break;
                        }
                        if ((countKeyBits(pressed) & 0x20) == 0 && (countKeyBits(pressed) & 0x10) == 0) {
                            break;
                        }
                        switch (levelIndex) {
                            case 0:
                                loadMenuImages();
                                // fadeStep chooses the stage set used by stage select: 0 is the
                                // grid of normal stages, and 1 is the row of three stages numbered
                                // 16 to 18.
                                fadeStep = 0;
                                // In this class musicEnabled decides whether starting a game opens
                                // the tutorial (scene 14) or stage select (scene 15). It is
                                // cleared when the tutorial ends or is skipped.
                                if (musicEnabled) {
                                    setScene((byte) 14);
                                    break;
                                }
                                setScene((byte) 15);
                                break;
                            case 1:
                                setScene((byte) 18);
                                break;
                            case 2:
                                loadMenuImages();
                                fadeStep = 1;
                                if (musicEnabled) {
                                    setScene((byte) 14);
                                    break;
                                }
                                setScene((byte) 15);
                                break;
                            case 3:
                                setScene((byte) 50);
                                stopMusic();
                                break;
                            case 4:
                                // In this class confirmExit is the sound-on flag. It is set
                                // together with playMusic("menu") and cleared together with
                                // stopMusic, so this entry toggles sound.
                                if (confirmExit) {
                                    confirmExit = false;
                                    stopMusic();
                                    break;
                                }
                                confirmExit = true;
                                playMusic("menu", true, 1);
                                break;
                            case 5:
                                setScene((byte) 17);
                                break;
                            case 6:
                                loadMenuImages();
                                setScene((byte) 7);
                                break;
                            case 7:
                                loadMenuImages();
                                setScene((byte) 6);
                                break;
                            case 8:
                                setScene((byte) 8);
                                stopMusic();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6://paged text
                        // pageIndex wraps to 0 once it passes the last page. For example, with 6
                        // items per page and a pageCount of 13, indices 0, 1 and 2 are valid, and
                        // index 3 gives 18, which is 13 or more, so it resets.
                        if (pageIndex * itemsPerPage >= pageCount) {
                            atFirstPage = false;
                            pageIndex = 0;
                        }
                        if ((countKeyBits(pressed) & 1) != 0) {
                            if (pageIndex - 1 < 0) {
                                pageIndex = 0;
                            } else {
                                pageIndex--;
                            }
                        } else if ((countKeyBits(pressed) & 2) != 0) {
                            // Moving down clamps pageIndex to pageCount - 1 and then applies the
                            // same wrap rule as above.
                            pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                            if (pageIndex * itemsPerPage >= pageCount) {
                                atFirstPage = false;
                                pageIndex = 0;
                            }
                        }
                        if ((countKeyBits(pressed) & 0x40) != 0) {
                            pageIndex = 0;
                            atFirstPage = false;
                            setScene((byte) 3);
                        }
                        break;
                    case 7://paged text, reachable from the game too
                        if (pageIndex * itemsPerPage >= pageCount) {
                            atFirstPage = false;
                            pageIndex = 0;
                        }
                        if ((countKeyBits(pressed) & 1) != 0) {
                            if (pageIndex - 1 < 0) {
                                pageIndex = 0;
                            } else {
                                pageIndex--;
                            }
                        } else if ((countKeyBits(pressed) & 2) != 0) {
                            pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                            if (pageIndex * itemsPerPage >= pageCount) {
                                atFirstPage = false;
                                pageIndex = 0;
                            }
                        }
                        if ((countKeyBits(pressed) & 0x40) != 0) {
                            pageIndex = 0;
                            atFirstPage = false;
                            // canContinue decides where back leads. If it is set, the text returns
                            // to the main menu. Otherwise play resumes in scene 9 with input on
                            // and gameState 2.
                            if (canContinue) {
                                setScene((byte) 3);
                                break;
                            }
                            setScene((byte) 9);
                            inputEnabled = true;
                            gameState = 2;
                        }
                        break;
                    case 8:
                        if ((countKeyBits(pressed) & 0x20) == 0 && (countKeyBits(pressed) & 0x10) == 0) {
                            if ((countKeyBits(pressed) & 0x40) != 0) {
                                buttonImage = null;
                                cachedImageA = null;
                                // pendingAction holds the scene to go back to. Returning to play
                                // also needs gameState 2, and menu music restarts only if sound is
                                // on.
                                setScene(pendingAction);
                                if (pendingAction == 9) {
                                    gameState = 2;
                                }
                                if (confirmExit) {
                                    playMusic("menu", true, 1);
                                }
                            }
                            break;
                        }
                        setScene((byte) 51);
                        break;
                    case 9://playing
                        if (inputEnabled) {
                            handleInput(pressed, held);
                        }
                        break;
                    case 14://guided tutorial, one step after another
                        if (inputEnabled) {
                            if ((countKeyBits(pressed) & 0x40) != 0) {
                                musicEnabled = false;
                                unloadLevel();
                                setScene((byte) 15);
                            }
                            // The tutorial is a chain of 35 steps in eventFlags. Only the first
                            // step whose flag is still 0 runs, and its break ends the scene
                            // handling for this frame. The flags must therefore be set strictly in
                            // order, and each step assumes every earlier one has run.
                            if (eventFlags[0] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    // A text step finishes only once pageIndex * linesPerPage
                                    // reaches pageCount, or when the text is a single line. For
                                    // example, with 3 lines per page and 7 lines, pageIndex must
                                    // be at least 3, because 2 * 3 = 6 is still below 7.
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[0] = 1;
                                }
                                break;
                            }
                            if (eventFlags[1] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[1] = 1;
                                }
                                break;
                            }
                            if (eventFlags[2] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[2] = 1;
                                }
                                break;
                            }
                            // In this step lastKey2 and offsetX are forced to fixed values on
                            // every frame. Only direction bits reach handleInput until a confirm
                            // arrives while canPlace is true.
                            if (eventFlags[3] == 0) {
                                lastKey2 = 279;
                                offsetX = 240;
                                if ((countKeyBits(pressed) & 1) != 0 || (countKeyBits(pressed) & 2) != 0
                                        || (countKeyBits(pressed) & 4) != 0 || (countKeyBits(pressed) & 8) != 0) {
                                    handleInput(pressed, held);
                                }
                                if ((countKeyBits(pressed) & 0x10) != 0 && canPlace) {
                                    handleInput(pressed, held);
                                    eventFlags[3] = 1;
                                    // scrollX and scrollMax are reused to keep the view position
                                    // where the tutorial tower went. Step 14 rebuilds a tower from
                                    // exactly these two values.
                                    scrollX = viewX;
                                    scrollMax = viewY;
                                }
                                break;
                            }
                            if (eventFlags[4] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[4] = 1;
                                }
                                break;
                            }
                            if (eventFlags[5] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    handleInput(pressed, held);
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[5] = 1;
                                }
                                break;
                            }
                            if (eventFlags[6] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    // Each tower's map cell is reset to 6 before the list is
                                    // emptied. Without this the cells would keep the value set
                                    // when the towers were placed. Pixel positions are divided by
                                    // the 16-pixel tile size, so a pixelX of 48 is column 3.
                                    for (int i = 0; i < objects.size(); i++) {
                                        TileMap.setCell(((Tower) objects.elementAt(i)).pixelX / 16,
                                                ((Tower) objects.elementAt(i)).pixelY / 16, (byte) 6, false);
                                    }
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    // Steps 6, 8, 10 and 12 load rows 0 to 3 of recordData in
                                    // turn, so recordData must have at least four rows.
                                    placeTowers(cursorPositions, recordData[0]);
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[6] = 1;
                                }
                                break;
                            }
                            if (eventFlags[7] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    waveActive = true;
                                    eventFlags[7] = 1;
                                }
                                break;
                            }
                            if (eventFlags[8] == 0) {
                                // This step and the later count steps compare aliveCount for
                                // equality. A step advances only on a frame where the count is
                                // exactly 5, 10, 15, 20 or 23.
                                if (aliveCount == 5) {
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    placeTowers(cursorPositions, recordData[1]);
                                    eventFlags[8] = 1;
                                }
                                break;
                            }
                            if (eventFlags[9] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[9] = 1;
                                    waveActive = true;
                                    advanceWave();
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[10] == 0) {
                                if (aliveCount == 10) {
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    placeTowers(cursorPositions, recordData[2]);
                                    eventFlags[10] = 1;
                                }
                                break;
                            }
                            if (eventFlags[11] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[11] = 1;
                                    // Images are released before they are preloaded again, so the
                                    // old set is dropped before the next one is read in.
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                    waveActive = true;
                                    advanceWave();
                                }
                                break;
                            }
                            if (eventFlags[12] == 0) {
                                if (aliveCount == 15) {
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    placeTowers(cursorPositions, recordData[3]);
                                    eventFlags[12] = 1;
                                }
                                break;
                            }
                            if (eventFlags[13] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[13] = 1;
                                    waveActive = true;
                                    advanceWave();
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[14] == 0) {
                                if (aliveCount == 20) {
                                    for (int i = 0; i < objects.size(); i++) {
                                        TileMap.setCell(((Tower) objects.elementAt(i)).pixelX / 16,
                                                ((Tower) objects.elementAt(i)).pixelY / 16, (byte) 6, false);
                                    }
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    // put a single tower back on the cell chosen in step 3
                                    int col = scrollX / 16;
                                    int row = scrollMax / 16;
                                    current = new Tower(1, col, row, 0, false);
                                    // The cell is marked with 10 so that the map matches the one
                                    // tower now held in objects. Column and row come from the
                                    // pixel position saved in step 3 divided by 16; for example,
                                    // scrollX 48 gives column 3.
                                    TileMap.setCell(col, row, (byte) 10, true);
                                    objects.addElement(current);
                                    eventFlags[14] = 1;
                                }
                                break;
                            }
                            if (eventFlags[15] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[15] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[16] == 0) {
                                // This step passes direction keys, confirm and the raw bits 2, 8,
                                // 0x80 and 0x200 to handleInput. It ends only on a frame where
                                // objectCount is exactly 3.
                                if ((countKeyBits(pressed) & 0x10) != 0 || (countKeyBits(pressed) & 1) != 0
                                        || (countKeyBits(pressed) & 2) != 0 || (countKeyBits(pressed) & 4) != 0
                                        || (countKeyBits(pressed) & 8) != 0 || (pressed & 2) != 0 || (pressed & 8) != 0
                                        || (pressed & 0x80) != 0 || (pressed & 0x200) != 0) {
                                    handleInput(pressed, held);
                                }
                                if (objectCount == 3) {
                                    eventFlags[16] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[17] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[17] = 1;
                                    waveActive = true;
                                    advanceWave();
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[18] == 0) {
                                if (aliveCount == 23) {
                                    ((Tower) objects.elementAt(0)).totalDamage = 1900;
                                    eventFlags[18] = 1;
                                }
                                break;
                            }
                            if (eventFlags[19] == 0) {
                                // This runs on every frame of the step, so the view follows the
                                // tower until confirm. X takes gridRow and Y takes gridCol,
                                // exactly as written.
                                playerX = viewX = ((Tower) objects.elementAt(0)).gridRow;
                                playerY = viewY = ((Tower) objects.elementAt(0)).gridCol;
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[19] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[20] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[20] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[21] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[21] = 1;
                                }
                                break;
                            }
                            if (eventFlags[22] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    handleInput(pressed, held);
                                    eventFlags[22] = 1;
                                }
                                break;
                            }
                            if (eventFlags[23] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    handleInput(pressed, held);
                                    eventFlags[23] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[24] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[24] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[25] == 0) {
                                // This step reacts to raw bit 0x400 of pressed rather than to a
                                // bit from countKeyBits.
                                if ((pressed & 0x400) != 0) {
                                    // GameConfig.mode is set before handleInput is called, so that
                                    // call already sees mode 1.
                                    GameConfig.mode = 1;
                                    handleInput(pressed, held);
                                    eventFlags[25] = 1;
                                }
                                break;
                            }
                            if (eventFlags[26] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[26] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[27] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[27] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[28] == 0) {
                                if ((pressed & 1) != 0) {
                                    handleInput(pressed, held);
                                    eventFlags[28] = 1;
                                }
                                break;
                            }
                            if (eventFlags[29] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[29] = 1;
                                }
                                break;
                            }
                            if (eventFlags[30] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[30] = 1;
                                }
                                break;
                            }
                            if (eventFlags[31] == 0) {
                                if ((pressed & 0x800) != 0) {
                                    handleInput(pressed, held);
                                    eventFlags[31] = 1;
                                }
                                break;
                            }
                            if (eventFlags[32] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[32] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.preloadImages();
                                }
                                break;
                            }
                            if (eventFlags[33] == 0) {
                                if ((countKeyBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                    if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                        break;
                                    }
                                    atFirstPage = false;
                                    pageIndex = 0;
                                    eventFlags[33] = 1;
                                }
                                break;
                            }
                            if (eventFlags[34] == 0 && (countKeyBits(pressed) & 0x10) != 0) {
                                pageIndex = MathUtil.min(pageIndex, pageCount - 1);
                                if (pageIndex * linesPerPage < pageCount && pageCount != 1) {
                                    break;
                                }
                                atFirstPage = false;
                                pageIndex = 0;
                                // Clearing musicEnabled means the main menu goes straight to stage
                                // select from now on, instead of starting the tutorial again.
                                // Skipping the tutorial with the back key clears it too.
                                musicEnabled = false;
                                achievements[0] = 1;
                                achievementShowing = true;
                                for (int i = 0; i < objects.size(); i++) {
                                    TileMap.setCell(((Tower) objects.elementAt(i)).pixelX / 16,
                                            ((Tower) objects.elementAt(i)).pixelY / 16, (byte) 6, false);
                                }
                                objects.removeAllElements();
                                objectCount = 0;
                                unloadLevel();
                                setScene((byte) 15);
                            }
                        }
                        break;
                    case 15://stage select
                        if (inputEnabled) {
                            if (fadeStep == 0) {
                                if ((countKeyBits(pressed) & 4) != 0) {
                                    // Up and down move one row of stageColumns and do nothing if
                                    // that would leave the grid. Left and right wrap instead. For
                                    // example, with 4 columns, cursor 5 moves up to 1, and a
                                    // second up stays at 1 because 1 - 4 is below 0.
                                    if (stageCursor - stageColumns >= 0) {
                                        stageCursor -= stageColumns;
                                    }
                                } else if ((countKeyBits(pressed) & 8) != 0) {
                                    if (stageCursor + stageColumns < stageCount) {
                                        stageCursor += stageColumns;
                                    }
                                } else if ((countKeyBits(pressed) & 2) != 0) {
                                    if (stageCursor + 1 < stageCount) {
                                        stageCursor++;
                                    } else {
                                        stageCursor = 0;
                                    }
                                } else if ((countKeyBits(pressed) & 1) != 0) {
                                    if (stageCursor - 1 > -1) {
                                        stageCursor--;
                                    } else {
                                        stageCursor = stageCount - 1;
                                    }
                                }
                            } else if ((countKeyBits(pressed) & 2) != 0) {
                                // With fadeStep 1 there are only three entries, so left and right
                                // wrap within 0 to 2, and up and down are ignored.
                                if (stageCursor + 1 < 3) {
                                    stageCursor++;
                                } else {
                                    stageCursor = 0;
                                }
                            } else if ((countKeyBits(pressed) & 1) != 0) {
                                if (stageCursor - 1 > -1) {
                                    stageCursor--;
                                } else {
                                    stageCursor = 2;
                                }
                            }
                            if ((countKeyBits(pressed) & 0x20) == 0 && (countKeyBits(pressed) & 0x10) == 0) {
                                if ((countKeyBits(pressed) & 0x40) != 0) {
                                    unloadStageSelect();
                                    setScene((byte) 3);
                                }
                                break;
                            }
                            if (fadeStep == 1) {
                                // The cursor may still hold a grid position from the other stage
                                // set. An index of 3 or more is ignored here instead of being
                                // turned into a stage number.
                                if (stageCursor >= 3) {
                                    break;
                                }
                                // Cursors 0 to 2 map to stages 16 to 18. In the normal grid,
                                // cursor 0 is stage 1.
                                stageIndex = 16 + stageCursor;
                            } else {
                                stageIndex = stageCursor + 1;
                            }
                            unloadStageSelect();
                            setScene((byte) 16);
                        }
                        break;
                    case 16://hero select
                        if (inputEnabled) {
                            if ((countKeyBits(pressed) & 2) != 0) {
                                // There are seven heroes, indices 0 to 6, and choosing wraps at
                                // both ends.
                                if (heroIndex + 1 < 7) {
                                    heroIndex++;
                                    break;
                                }
                                heroIndex = 0;
                                break;
                            }
                            if ((countKeyBits(pressed) & 1) != 0) {
                                if (heroIndex - 1 > -1) {
                                    heroIndex--;
                                    break;
                                }
                                heroIndex = 6;
                                break;
                            }
                            if ((countKeyBits(pressed) & 0x20) == 0 && (countKeyBits(pressed) & 0x10) == 0) {
                                if ((countKeyBits(pressed) & 0x40) != 0) {
                                    unloadRoleSelect();
                                    setScene((byte) 15);
                                }
                                break;
                            }
                            // The chosen hero goes into battleState. heroIndex is reset so the
                            // next visit starts on the first hero.
                            battleState = heroIndex;
                            heroIndex = 0;
                            unloadRoleSelect();
                            setScene((byte) 12);
                        }
                        break;
                    case 17://achievement list
                        // Up and down are ignored while a detail is open. Confirm toggles the
                        // detail on and off.
                        if (!achievementDetailShown) {
                            if ((countKeyBits(pressed) & 4) != 0) {
                                if (achievementCursor > 0) {
                                    achievementCursor--;
                                } else {
                                    if (achievementScroll > 0) {
                                        achievementScroll--;
                                    }
                                    achievementCursor = 0;
                                }
                            } else if ((countKeyBits(pressed) & 8) != 0) {
                                if (achievementCursor < achievementsPerPage - 1) {
                                    achievementCursor++;
                                } else {
                                    // The list scrolls only while rows remain below the page. For
                                    // example, with 13 achievements and 5 per page,
                                    // achievementScroll stops at 8, which shows entries 8 to 12.
                                    if (achievementScroll < achievements.length - achievementsPerPage) {
                                        achievementScroll++;
                                    }
                                    achievementCursor = achievementsPerPage - 1;
                                }
                            }
                        }
                        if ((countKeyBits(pressed) & 0x10) == 0 && (countKeyBits(pressed) & 0x20) == 0) {
                            // Backing out releases the images this screen uses and resets the
                            // cursor, scroll and detail state for the next visit.
                            if ((countKeyBits(pressed) & 0x40) != 0) {
                                ImageLoader.releaseImage("/pause.png");
                                ImageLoader.releaseImage("/chengjiu_1.png");
                                ImageLoader.releaseImage("/chengjiu_2.png");
                                ImageLoader.releaseImage("/chengjiu_3.png");
                                ImageLoader.releaseImage("/chengjiu_4.png");
                                ImageLoader.releaseImage("/yes.png");
                                ImageLoader.releaseImage("/no.png");
                                achievementCursor = 0;
                                achievementScroll = 0;
                                achievementDetailShown = false;
                                setScene((byte) 3);
                            }
                            break;
                        }
                        if (achievementDetailShown) {
                            achievementDetailShown = false;
                            break;
                        }
                        achievementDetailShown = true;
                        break;
                    case 18:
                        handleSettingsInput(pressed);
                        break;
                    case 19://resume after an interruption
                        if ((countKeyBits(pressed) & 0x40) != 0) {
                            setScene(sceneBeforeInterrupt);
                            interruptTicks = 0;
                            confirmExit = soundBeforeInterrupt;
                            // Resuming restores the scene and the sound flag saved at the
                            // interruption. Scene 21 only clears introPending. Other scenes
                            // restart menu music if sound was on, and play also gets gameState 2.
                            if (sceneBeforeInterrupt != 21) {
                                if (sceneBeforeInterrupt == 9) {
                                    gameState = 2;
                                }
                                if (soundBeforeInterrupt) {
                                    playMusic("menu", true, 1);
                                }
                            } else {
                                introPending = false;
                            }
                            inputEnabled = true;
                        }
                        break;
                    case 20://leave the game
                        if ((countKeyBits(pressed) & 0x20) == 0 && (countKeyBits(pressed) & 0x10) == 0) {
                            if ((countKeyBits(pressed) & 0x40) != 0) {
                                setScene((byte) 9);
                                inputEnabled = true;
                                // Back resumes play. gameState returns to 2 only when
                                // pendingAction is 9.
                                if (pendingAction == 9) {
                                    gameState = 2;
                                }
                            }
                            break;
                        }
                        // Leaving a game resets pause, gameState and stepCounter and unloads the
                        // level before the menu opens, so the next game starts from a clean state.
                        paused = false;
                        gameState = 1;
                        stepCounter = 0;
                        unloadLevel();
                        setScene((byte) 3);
                        break;
                    case 21:
                        if (askingSound) {
                            if ((countKeyBits(pressed) & 0x20) == 0 && (countKeyBits(pressed) & 0x10) == 0) {
                                if ((countKeyBits(pressed) & 0x40) != 0) {
                                    confirmExit = false;
                                    introPending = false;
                                    creditsScrolling = true;
                                    askingSound = false;
                                }
                                break;
                            }
                            confirmExit = true;
                            introPending = true;
                            creditsScrolling = true;
                            askingSound = false;
                            // Confirm turns sound on and plays "sound1" once, without looping.
                            // Back leaves sound off. Either answer starts the scroll.
                            playMusic("sound1", false, 1);
                        }
                        break;
                    case 50:
                        if ((countKeyBits(pressed) & 0x20) == 0 && (countKeyBits(pressed) & 0x10) == 0) {
                            if ((countKeyBits(pressed) & 0x40) != 0) {
                                setScene((byte) 3);
                                buttonImage = null;
                                cachedImageA = null;
                            }
                            break;
                        }
                        // running is cleared before exitApp is called.
                        CMidlet.midletInstance.running = false;
                        CMidlet.midletInstance.exitApp();
                        break;
                    case 51:
                        if ((countKeyBits(pressed) & 0x20) == 0 && (countKeyBits(pressed) & 0x10) == 0) {
                            if ((countKeyBits(pressed) & 0x40) != 0) {
                                CMidlet.midletInstance.exitApp();
                            }
                            break;
                        }
                        CMidlet.midletInstance.running = false;
                        CMidlet.midletInstance.exitApp();
                        break;
                    default:
                        break;
                }
                // animTick does not advance while paused, so anything timed by it waits during a
                // pause.
                if (!paused) {
                    animTick++;
                }
                switch (mode) {
                    case 9:
                        if (inputEnabled) {
                            updateGame();
                        }
                        break;
                    case 12:
                        // The equality test means this fires only on the tick where animTick is
                        // exactly 30.
                        if (animTick == 30) {
                            setScene((byte) 9);
                        }
                        break;
                    case 13:
                        if (stageFinished) {
                            // Normal stages are numbered 1 to stageCount, and the fadeStep 1
                            // stages are 16 to 18. stageCount + 1 and 19 are the values just past
                            // each range. At either of them the game goes back to the main menu
                            // instead of loading another stage.
                            if (stageIndex != stageCount + 1 && stageIndex != 19) {
                                setScene((byte) 12);
                                break;
                            }
                            setScene((byte) 3);
                        }
                        break;
                    case 14:
                        // The tutorial's game state only updates while interruptTicks is 0.
                        // Resuming from scene 19 sets it back to 0.
                        if (inputEnabled && interruptTicks == 0) {
                            updateGame();
                        }
                        break;
                    default:
                        break;
                }
                paintScene(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
            long sleepTime;
            // GameConfig.mapWidth is used here as the frame length in milliseconds. If it holds 80
            // and this frame's work took 30 ms, the thread sleeps 50 ms. A frame that ran over
            // gets no sleep at all.
            if ((sleepTime = GameConfig.mapWidth - (System.currentTimeMillis() - startTime)) > 0L) {
                Thread.sleep(sleepTime);
            }
            // Flushing pending paints and then asking for another repaint makes paint drive itself
            // as the game loop, with each call scheduling the next frame.
            serviceRepaints();
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
