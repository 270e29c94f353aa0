import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas {
    public static BuildSlot[] units;
    private int[] slotTimers;
    private int[] slotFlags;
    public static boolean musicEnabled = true;
    public static int currentTile = 0;
    public static int mode;
    private static Vector queue;
    private byte selectedItem;
    private byte itemCursor = 1;
    public static int coins = 3500;
    private static boolean itemAvailable;
    public static Image numbersImage;
    private static int frameCount;
    private boolean paused;
    private byte gameState = 5;//1游戏中 2暂停菜单 5剧情对话
    private int menuIndex;
    private AnimationData explosionData;
    private Animation explosionAnim;
    private Image scopeImage;
    private static boolean sniping;
    private boolean inputLocked;
    private static int[] achievements = new int[13];
    public static int extraCount;
    private static int fontHeight = font.getHeight();
    private boolean menuActive = false;
    public static int battleState = 0;
    public static int[] states = new int[7];
    private static int throttle = 15;
    private static int waveIndex = 1;
    private int pendingIntro = 0;
    private byte introStep = 0;
    private int fEnd = 0;
    public static int cursorMode = 0;
    public static Graphics bufferGraphics;
    private static TileMap tileMap;
    public static int mapOffsetX;
    public static int mapOffsetY;
    private static int cursorMapX;
    private static int cursorMapY;
    private int cursorX;
    private int cursorY;
    public static int mapPixelWidth = 0;
    public static int mapPixelHeight = 0;
    public static Image[] panelImages = new Image[3];
    private int stageScore;
    private int stageStars;
    private int pageSize = 6;
    private boolean musicOn;
    private int defaultSpeed;
    private byte lastKey;
    private int achievementCursor = 0;
    private int achievementScroll;
    private int achievementRows = 5;
    private boolean achievementDetail;
    private static boolean itemMenuOpen;
    private static boolean buildMenuOpen;
    private static boolean buildSwitched;
    private static boolean buildOptionLeft = true;
    private static boolean buildDismissed = false;
    private int waveDelay = 30;
    private int refreshSpeed;
    private int[] playTime = new int[3];
    private int slideX;
    private int slideSpeed = 9;
    private int slideStartFrame;
    private int gameTicks;
    private int saveTipTimer;
    private boolean saveTipVisible;
    private int shakeFrame;
    private boolean shaking;
    private int[] statistics = new int[21];
    private int menuItemCount = 5;
    private boolean exploding;
    private int reserveTime;
    private int reserveCount;
    private boolean skillReady = true;
    private int skillTimer;
    private static boolean onBuildTile = false;
    public static int activeCount;
    public static int aliveCount;
    private static boolean buildRequested = false;
    private int targetIndex;
    private int holdFrames;
    static byte[] tutorialFlags = new byte[35];
    private String[] helpLines;
    private int pageIndex;
    private int pageCount;
    private int linesPerPage;
    private boolean dialogVisible;
    private int textPadding;
    private int textAreaWidth;
    private String storeName;
    private int[] slotPositions;
    private int[] slotTypes;
    private int[] slotLevels;
    private int[] unitPositions;
    private int[] unitTypes;
    private int[] towerSpeed;
    private RecordStore record;
    private int storyIndex;

    private void drawAbout(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        helpLines = MathUtil.wrapText(aboutText, textAreaWidth - textPadding, 0);
        if(helpLines != null) {
            pageCount = helpLines.length;
            int i1 = pageIndex * pageSize;
            for(int j1 = 0; i1 < helpLines.length && j1 < pageSize; j1++) {
                MathUtil.drawText(graphics, helpLines[i1], 20, 53 + j1 * (fontHeight + 2), 0, -1, 20);
                i1++;
            }

            graphics.setColor(-1);
            graphics.drawString("\u6e38\u620f\u5173\u4e8e", 120, 5, 17);
            // The page total shown is pageCount / pageSize + 1 while that quotient is under
            // pageSize; for example, 14 lines at 6 per page shows 3.
            graphics.drawString("<<  " + (pageIndex + 1) + " / " + (pageCount / pageSize < pageSize ? pageCount / pageSize + 1 : pageCount / pageSize) + "  >>", 120, 300, 17);
            graphics.drawString("\u8fd4\u56de", 238, 318, 40);
        }
    }

    private void goBack() {
        // Back only leaves to scene 3 while menuActive is set.
        if(menuActive) {
            try {
                setScene((byte)3);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private static void loadMenuImages() {
        ImageLoader.release("/menu_1.png");
        ImageLoader.release("/menu_2.png");
        ImageLoader.release("/menu_6.png");
        ImageLoader.release("/menu_4.png");
        ImageLoader.release("/menu_5.png");
    }

    private void handleLoadInput(int k) {
        switch(lastKey) {
        case 0:
            if((countKeyBits(k) & 0x20) != 0 || (countKeyBits(k) & 0x10) != 0)
                try {
                    openStore();
                    if(record.getNumRecords() > 0) {
                        record.closeRecordStore();
                        try {
                            record = RecordStore.openRecordStore(storeName, true);
                            if(record.getNumRecords() > 0) {
                                byte data[] = record.getRecord(1);
                                System.out.println("\u6709\u8bb0\u5f55");
                                record.closeRecordStore();
                                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                                defaultSpeed = datainputstream.readInt();
                                int slotCount = datainputstream.readInt();
                                currentTile = datainputstream.readInt();
                                coins = datainputstream.readInt();
                                battleState = datainputstream.readInt();
                                throttle = datainputstream.readInt();
                                // The stored byte must still be read to keep the stream aligned,
                                // even though the next line overrides it.
                                gameState = datainputstream.readByte();
                                gameState = 1;
                                musicEnabled = datainputstream.readBoolean();
                                refreshSpeed = datainputstream.readInt();
                                activeCount = datainputstream.readInt();
                                cursorMode = datainputstream.readInt();
                                fEnd = datainputstream.readInt();
                                waveIndex = datainputstream.readInt();
                                aliveCount = datainputstream.readInt();
                                buildDismissed = datainputstream.readBoolean();
                                stageScore = datainputstream.readInt();
                                stageStars = datainputstream.readInt();
                                skillReady = datainputstream.readBoolean();
                                reserveTime = datainputstream.readInt();
                                // The read order is the record layout: every field is consumed in
                                // sequence, so moving, adding or dropping one read shifts every
                                // value after it.
                                reserveCount = datainputstream.readInt();
                                cursorX = datainputstream.readInt();
                                cursorY = datainputstream.readInt();
                                cursorMapX = datainputstream.readInt();
                                cursorMapY = datainputstream.readInt();
                                mapOffsetX = datainputstream.readInt();
                                mapOffsetY = datainputstream.readInt();
                                // Positions are packed as x,y pairs, so slot i uses entries 2i and
                                // 2i+1.
                                slotPositions = new int[slotCount << 1];
                                slotTypes = new int[slotCount];
                                slotLevels = new int[slotCount];
                                for(int i = 0; i < slotCount; i++) {
                                    slotPositions[i << 1] = datainputstream.readInt();
                                    slotPositions[(i << 1) + 1] = datainputstream.readInt();
                                    slotTypes[i] = datainputstream.readInt();
                                    slotLevels[i] = datainputstream.readInt();
                                }
                                // The number of saved units is fEnd - cursorMode, so both values
                                // must be restored before these arrays are sized.
                                unitPositions = new int[fEnd - cursorMode << 1];
                                unitTypes = new int[fEnd - cursorMode];
                                towerSpeed = new int[fEnd - cursorMode];
                                for(int j = 0; j < fEnd - cursorMode; j++) {
                                    unitPositions[j << 1] = datainputstream.readInt();
                                    unitPositions[(j << 1) + 1] = datainputstream.readInt();
                                    unitTypes[j] = datainputstream.readInt();
                                    towerSpeed[j] = datainputstream.readInt();
                                }
                                // These loop counts come from the array lengths (13 and 21), so
                                // resizing either array changes the record format.
                                for(int i = 0; i < achievements.length; i++)
                                    achievements[i] = datainputstream.readInt();
                                for(int i = 0; i < statistics.length; i++)
                                    statistics[i] = datainputstream.readInt();
                                bytearrayinputstream.close();
                                datainputstream.close();
                                record.closeRecordStore();
                            } else {
                                System.out.println("\u6ca1\u6709\u8bb0\u5f55");
                            }
                        }
                        catch(Exception exception) {
                            exception.printStackTrace();
                        }
                        // Level containers are sized from levelInfo for the restored currentTile,
                        // so this must run after the record is read.
                        queue = new Vector(levelInfo[currentTile][0]);
                        units = new BuildSlot[levelInfo[currentTile][1]];
                        slotTimers = new int[levelInfo[currentTile][1]];
                        slotFlags = new int[levelInfo[currentTile][1]];
                        tileMap.needsRedraw = true;
                        states[battleState] = 1;
                        numbersImage = ImageLoader.getImage("/n1.png");
                        // While musicEnabled is set, map1 is loaded whatever currentTile holds.
                        if(musicEnabled)
                            tileMap.loadMap("/map1.bin");
                        else
                            tileMap.loadMap("/map" + currentTile + ".bin");
                        // Tiles are 16 pixels, so a map 15 tiles wide gives 240 pixels.
                        mapPixelWidth = TileMap.widths[0] << 4;
                        mapPixelHeight = TileMap.heights[0] << 4;
                        initEntrances();
                        placeTowersWithCosts(slotPositions, slotTypes, slotLevels);
                        spawnWave(unitPositions, unitTypes, towerSpeed);
                        setScene((byte)9);
                        return;
                    } else {
                        // With no saved record, state 1 waits for the back key (0x40) before
                        // returning to state 0.
                        lastKey = 1;
                        return;
                    }
                }
                catch(Exception exception1) {
                    exception1.printStackTrace();
                    return;
                }
            if((countKeyBits(k) & 0x40) != 0) {
                setScene((byte)3);
                return;
            }
            break;

        case 1:
            if((countKeyBits(k) & 0x40) != 0)
                lastKey = 0;
            break;
        }
    }

    private void drawAchievements(Graphics graphics) {
        renderHighlighted(graphics, 240, 320);
        // The achievement name sheet has 13 equal rows, one per entry in achievements.
        int i1 = ImageLoader.getImage("/chengjiu_1.png").getHeight() / 13;
        // achievementScroll + achievementRows must stay at or below 13, or the achievements lookup
        // runs past the array.
        for(int j1 = 0; j1 < achievementRows; j1++) {
            drawClippedRegion(graphics, ImageLoader.getImage("/chengjiu_1.png"), 0, (j1 + achievementScroll) * i1, ImageLoader.getImage("/chengjiu_1.png").getWidth(), ImageLoader.getImage("/chengjiu_1.png").getHeight() / 13, 0, 25, 53 + j1 * 25, 0);
            // The status sheet has two halves: the top half is drawn when the value is 1, the
            // bottom half otherwise.
            drawClippedRegion(graphics, ImageLoader.getImage("/chengjiu_2.png"), 0, achievements[j1 + achievementScroll] != 1 ? ImageLoader.getImage("/chengjiu_2.png").getHeight() / 2 : 0, ImageLoader.getImage("/chengjiu_2.png").getWidth(), ImageLoader.getImage("/chengjiu_2.png").getHeight() / 2, 0, 25 + ImageLoader.getImage("/chengjiu_1.png").getWidth() + 10, 53 + j1 * 25, 0);
        }

        graphics.setClip(0, 10, 240, 237);
        drawClippedRegion(graphics, ImageLoader.getImage("/chengjiu_5.png"), 0, 0, ImageLoader.getImage("/chengjiu_5.png").getWidth() / 2, ImageLoader.getImage("/chengjiu_5.png").getHeight(), 0, 20, 53 + achievementCursor * 25 - 2, 0);
        drawClippedRegion(graphics, ImageLoader.getImage("/chengjiu_5.png"), ImageLoader.getImage("/chengjiu_5.png").getWidth() / 2, 0, ImageLoader.getImage("/chengjiu_5.png").getWidth() / 2, ImageLoader.getImage("/chengjiu_5.png").getHeight(), 0, 83, 53 + achievementCursor * 25 - 2, 0);
        int l1 = achievementScroll + achievementCursor;
        if(achievementDetail) {
            drawClippedRegion(graphics, ImageLoader.getImage("/chengjiu_4.png"), 0, 0, ImageLoader.getImage("/chengjiu_4.png").getWidth(), ImageLoader.getImage("/chengjiu_4.png").getHeight(), 0, 120 - ImageLoader.getImage("/chengjiu_4.png").getWidth() / 2, 139 - ImageLoader.getImage("/chengjiu_4.png").getHeight() / 2, 0);
            drawClippedRegion(graphics, ImageLoader.getImage("/chengjiu_1.png"), 0, l1 * i1, ImageLoader.getImage("/chengjiu_1.png").getWidth(), i1, 0, 120 - ImageLoader.getImage("/chengjiu_1.png").getWidth() / 2, 101 - i1 / 2, 0);
            // Detail rows on this sheet are twice the name row height, so row l1 starts at 2 * l1
            // * i1. The full double-height row is drawn only when the entry is 1.
            drawClippedRegion(graphics, ImageLoader.getImage("/chengjiu_3.png"), 0, (l1 * i1) << 1, ImageLoader.getImage("/chengjiu_3.png").getWidth(), achievements[l1] != 1 ? i1 : i1 << 1, 0, 120 - ImageLoader.getImage("/chengjiu_3.png").getWidth() / 2, 139 - i1 / 2 - 14, 0);
        }
    }

    private void updateGame() {
        // 每秒一次
        if(gameTicks % (1000 / Settings.frameDelay) == 1) {
            // playTime holds hours, minutes and seconds; each lower unit rolls over at 60.
            playTime[2]++;
            if(playTime[2] / 60 == 1) {
                playTime[1]++;
                playTime[2] = 0;
            }
            if(playTime[1] / 60 == 1) {
                playTime[1] = 0;
                playTime[0]++;
            }
        }
        switch(gameState) {
        case 0:
            // Intro banner: slide in to x 120, hold for 20 frames, slide out past 300, then either
            // start the queued second intro or enter play.
            if(slideX < 120) {
                slideX += slideSpeed;
                // Overshoot is clamped to 120, and the frame is recorded to start the hold.
                if(slideX > 120) {
                    slideX = 120;
                    slideStartFrame = frameCount;
                    return;
                }
                break;
            }
            if(frameCount - slideStartFrame < 20) {
                slideX = 120;
                return;
            }
            if(slideX <= 300) {
                slideX += slideSpeed;
                return;
            }
            if(pendingIntro != 0) {
                pendingIntro = 0;
                introStep = 1;
                slideX = 0;
                return;
            }
            introStep = 0;
            slideX = 0;
            refreshSpeed = 0;
            gameState = 1;
            return;

        case 1:
            if(!musicEnabled || tutorialFlags[27] == 1)
                gameTicks++;
            // Between waves (all units alive or none active), refreshSpeed counts seconds. When it
            // reaches waveDelay, the next wave starts.
            if((aliveCount == fEnd || activeCount == 0) && gameTicks % (1000 / Settings.frameDelay) == 1) {
                if(refreshSpeed == waveDelay) {
                    buildDismissed = true;
                    advanceWave();
                } else if(musicEnabled) {
                    if(tutorialFlags[28] == 1)
                        refreshSpeed = 0;
                    else
                        refreshSpeed++;
                } else {
                    refreshSpeed++;
                }
            }
            if(Settings.skillActive == 1) {
                switch(battleState) {
                case 0:
                    if(gameTicks % (1000 / Settings.frameDelay) == 1)
                        skillTimer++;
                    // Skill 0 lasts 8 seconds and skill 4 lasts 2, both counted on the
                    // once-per-second tick.
                    if(skillTimer == 8) {
                        skillTimer = 0;
                        Settings.skillActive = 0;
                    }
                    break;

                case 2:
                    if(itemAvailable) {
                        selectedItem = 2;
                        // The cursor map position is divided by 16 to get the tile index.
                        placeItem(cursorMapX / 16, cursorMapY / 16, false, true, 0, true);
                        Settings.skillActive = 0;
                        break;
                    }
                    selectedItem = 0;
                    break;

                case 3:
                    exploding = true;
                    explosionData = ImageLoader.loadData("/a/dabaozha.dat");
                    explosionAnim = new Animation();
                    explosionAnim.play(0, explosionData);
                    Settings.skillActive = 0;
                    break;

                case 4:
                    if(gameTicks % (1000 / Settings.frameDelay) == 1)
                        skillTimer++;
                    if(skillTimer == 2) {
                        skillTimer = 0;
                        Settings.skillActive = 0;
                    }
                    break;

                default:
                    break;
                }
            }
            if(shaking) {
                // The shake advances one step every 3 frames and ends after step 5, roughly 18
                // frames.
                if(frameCount % 3 == 0)
                    shakeFrame++;
                if(shakeFrame > 5) {
                    shakeFrame = 0;
                    shaking = false;
                }
                return;
            }
            break;

        case 3:
            return;

        case 4:
            if(slideX < 120) {
                slideX += slideSpeed;
                if(slideX > 120) {
                    slideX = 120;
                    slideStartFrame = frameCount;
                    return;
                }
                break;
            }
            // The end banner holds for 90 frames after it settles, then the level is unloaded and
            // the menu scene is shown.
            if(frameCount - slideStartFrame > 90) {
                ImageLoader.release("/begin.png");
                ImageLoader.release("/begin_2.png");
                slideX = 0;
                unloadLevel();
                gameState = 0;
                setScene((byte)3);
            }
            break;

        default:
            break;
        }
    }

    private void handleGameInput(int keys, int repeatKeys) {
        if(inputLocked)
            return;
        switch(gameState) {
        case 0:
            return;

        case 1: {
            if(menuActive)
                holdFrames++;
            else
                holdFrames = 0;
            int moveKeys;
            // For the first 6 frames the fresh key bits drive movement. After that, the repeat
            // bits take over so a held key keeps moving.
            if(holdFrames < 6)
                moveKeys = keys;
            else
                moveKeys = repeatKeys;
            // Cursor and map movement is blocked while a menu is open or an explosion is playing.
            if(!itemMenuOpen && !buildMenuOpen && !exploding) {
                if((countKeyBits(moveKeys) & 4) != 0) {
                    if(cursorY > 0) {
                        cursorY -= 16;
                    } else {
                        // At the top edge the cursor stays put and the map scrolls down 16 px per
                        // step, up to offset 0.
                        cursorY = 0;
                        if(mapOffsetY < 0)
                            mapOffsetY += 16;
                        else
                            mapOffsetY = 0;
                    }
                    if(cursorMapY > 0)
                        cursorMapY -= 16;
                } else if((countKeyBits(moveKeys) & 8) != 0) {
                    if(cursorY < 240) {
                        cursorY += 16;
                    } else {
                        cursorY = 240;
                        // At the bottom edge the map scrolls until its offset reaches 288 -
                        // mapPixelHeight; for example, a 480 px map stops at -192.
                        if(mapOffsetY > 288 - mapPixelHeight)
                            mapOffsetY -= 16;
                        else
                            mapOffsetY = 288 - mapPixelHeight;
                    }
                    // The map-space cursor stops 48 px short of the map height. It moves even when
                    // only the view scrolled, so it stays in step with cursorY plus the offset.
                    if(cursorMapY < mapPixelHeight - 48)
                        cursorMapY += 16;
                    System.out.println("offset_mapx " + cursorMapX + ",offset_mapy " + cursorMapY + "id +" + mapPixelHeight);
                } else if((countKeyBits(moveKeys) & 1) != 0) {
                    if(cursorX > 0) {
                        cursorX -= 16;
                    } else {
                        cursorX = 0;
                        if(mapOffsetX < 0)
                            mapOffsetX += 16;
                        else
                            mapOffsetX = 0;
                    }
                    if(cursorMapX > 0)
                        cursorMapX -= 16;
                } else if((countKeyBits(moveKeys) & 2) != 0) {
                    if(cursorX < 208) {
                        cursorX += 16;
                    } else {
                        cursorX = 208;
                        // The horizontal scroll limit is 240 - mapPixelWidth, and the map cursor
                        // stops 32 px short of the map width.
                        if(mapOffsetX > 240 - mapPixelWidth)
                            mapOffsetX -= 16;
                        else
                            mapOffsetX = 240 - mapPixelWidth;
                    }
                    if(cursorMapX < mapPixelWidth - 32)
                        cursorMapX += 16;
                }
            }
            if(itemMenuOpen) {
                // Four raw key bits pick items 1 to 4. The item number minus one indexes
                // itemCosts.
                if((keys & 2) != 0) {
                    itemCursor = 1;
                } else if((keys & 8) != 0) {
                    itemCursor = 2;
                } else if((keys & 0x80) != 0) {
                    itemCursor = 3;
                } else if((keys & 0x200) != 0) {
                    itemCursor = 4;
                } else if((countKeyBits(keys) & 0x10) != 0) {
                    selectedItem = itemCursor;
                    // The item is only placed when coins cover its cost; the menu closes either
                    // way.
                    if(coins >= Settings.itemCosts[selectedItem - 1])
                        setStage(0);
                    itemCursor = 1;
                    itemMenuOpen = false;
                } else if((countKeyBits(keys) & 0x40) != 0) {
                    itemMenuOpen = false;
                }
            } else if(buildMenuOpen) {
                if((keys & 0x800) != 0) {
                    buildSwitched = true;
                    buildMenuOpen = false;
                    setStage(1);
                }
                if((keys & 2) != 0)
                    buildOptionLeft = true;
                else if((keys & 8) != 0)
                    buildOptionLeft = false;
                if((countKeyBits(keys) & 0x10) != 0) {
                    buildMenuOpen = !buildMenuOpen;
                    onBuildTile = false;
                    buildRequested = true;
                    refreshBuildMenu();
                } else if((countKeyBits(keys) & 0x40) != 0) {
                    buildMenuOpen = !buildMenuOpen;
                    refreshBuildMenu();
                }
            } else if((countKeyBits(keys) & 0x10) != 0) {
                selectedItem = 0;
                // Tile type 4 opens the build menu. Any other tile opens the item menu, but only
                // when an item is available.
                if(TileMap.getTile(cursorMapX / 16, cursorMapY / 16) == 4)
                    onBuildTile = true;
                else
                    onBuildTile = false;
                if(onBuildTile)
                    buildMenuOpen = !buildMenuOpen;
                else if(itemAvailable)
                    itemMenuOpen = true;
                else
                    itemMenuOpen = false;
            }
            if((keys & 1) != 0) {
                buildDismissed = true;
                advanceWave();
            }
            // The skill key does nothing in battleState 6. skillReady is cleared after any use, so
            // only the first press activates the skill.
            if((keys & 0x400) != 0 && battleState != 6) {
                if(skillReady)
                    Settings.skillActive = 1;
                if(battleState == 1) {
                    sniping = true;
                    scopeImage = ImageLoader.getImage("/juji.png");
                    // A target is picked from the index range given by cursorMode and activeCount.
                    // A unit with negative hp cancels the snipe.
                    targetIndex = MathUtil.randomIndex(cursorMode, activeCount);
                    if(units[targetIndex].hp < 0)
                        sniping = false;
                } else if(battleState == 3 || battleState == 4) {
                    shaking = true;
                }
                skillReady = false;
            }
            if((keys & 0x800) != 0) {
                if(Settings.fastMode) {
                    Settings.fastMode = false;
                    Settings.frameDelay = Settings.normalDelay;
                } else {
                    Settings.fastMode = true;
                    Settings.frameDelay = Settings.fastDelay;
                }
            }
            // Pause saves nothing. It only switches to the menu state, and state 1 resumes from
            // there.
            if((countKeyBits(keys) & 0x20) != 0) {
                paused = true;
                gameState = 2;
                return;
            }
            break;
        }

        case 2: {
            int itemCount;
            // 有一项不显示时菜单少一项
            if(defaultSpeed == 1)
                itemCount = menuItemCount - 1;
            else
                itemCount = menuItemCount;
            if((countKeyBits(keys) & 4) != 0) {
                // Up and down wrap around the visible entry count. Moving also hides the save
                // notice.
                if(menuIndex <= 0)
                    menuIndex = itemCount - 1;
                else
                    menuIndex--;
                saveTipVisible = false;
                return;
            }
            if((countKeyBits(keys) & 8) != 0) {
                if(menuIndex >= itemCount - 1)
                    menuIndex = 0;
                else
                    menuIndex++;
                saveTipVisible = false;
                return;
            }
            if((countKeyBits(keys) & 0x10) == 0 && (countKeyBits(keys) & 0x20) == 0) {
                if((countKeyBits(keys) & 0x40) != 0) {
                    paused = false;
                    gameState = 1;
                    saveTipVisible = false;
                }
                break;
            }
            switch(menuIndex) {
            case 0:
                paused = false;
                gameState = 1;
                return;

            // This toggles musicOn and starts or stops the menu music to match.
            case 1:
                if(musicOn)
                    musicOn = false;
                else
                    musicOn = true;
                if(musicOn) {
                    playMusic("menu", true, 1);
                    return;
                }
                stopMusic();
                return;

            case 2:
                if(defaultSpeed == 1) {
                    setScene((byte)20);
                    return;
                }
                saveGame();
                // The timer restarts so the save notice shows for its full time.
                saveTipTimer = 0;
                saveTipVisible = true;
                return;

            case 3:
                if(defaultSpeed == 1) {
                    setScene((byte)7);
                    return;
                }
                setScene((byte)20);
                return;

            case 4:
                setScene((byte)7);
                break;

            default:
                break;
            }
            return;
        }

        case 3:
            if((countKeyBits(keys) & 0x20) == 0 && (countKeyBits(keys) & 0x10) == 0) {
                if((countKeyBits(keys) & 0x40) != 0) {
                    unloadLevel();
                    setScene((byte)3);
                    gameState = 0;
                    return;
                }
                break;
            }
            setScene((byte)13);
            gameState = 0;
            return;

        case 4:
            if((countKeyBits(keys) & 0x20) == 0 && (countKeyBits(keys) & 0x10) == 0) {
                if((countKeyBits(keys) & 0x40) != 0) {
                    unloadLevel();
                    setScene((byte)3);
                    gameState = 0;
                    return;
                }
                break;
            }
            setScene((byte)13);
            gameState = 0;
            return;

        case 5:
            // Lines are re-wrapped on every input frame from the current story text.
            helpLines = MathUtil.wrapText(storyTexts[storyIndex], textAreaWidth - textPadding, 0);
            if((countKeyBits(keys) & 0x10) != 0) {
                // The dialogue ends when the page index wraps back to 0 or passes the line count.
                pageIndex = MathUtil.nextIndex(pageIndex, pageCount - 1);
                if(pageIndex * linesPerPage >= pageCount || pageIndex == 0) {
                    dialogVisible = false;
                    pageIndex = 0;
                    switch(storyIndex) {
                    case 3:
                    case 7:
                    case 10:
                    case 13:
                    case 16:
                    case 19:
                    case 22:
                    case 25:
                    case 28:
                    case 30:
                    case 33:
                    case 36:
                    case 38:
                    case 40:
                    case 43:
                        // These entries jump back to 3, and the increment below turns that into 4.
                        storyIndex = 3;
                        break;

                    case 4:
                        // Entry 4 closes the dialogue and frees its portrait. It then starts the
                        // intro banner in state 0, and storyIndex moves on to 5.
                        helpLines = null;
                        ImageLoader.release("/meinv.png");
                        gameState = 0;
                        break;

                    default:
                        break;
                    }
                    storyIndex++;
                }
            }
            return;

        default:
            break;
        }
    }
}
