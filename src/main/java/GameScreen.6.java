import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full 240 by 320 screen. paintState draws by state: 0 wave banner, 1 play, 2 pause menu, 3 rating
 * screen, 4 the screen reached when lives fall below 0, 5 help text.
 */
public final class GameScreen extends Canvas {

    private static final int SLOT_H   = 21; //插槽高度
    private static final int ICON_H  = 15; //图标高度
    private static final int SLOT_W  = 20; //插槽宽度

    public static BuildSlot[] units;

    private int[] depthKeys;
    private int[] drawOrder;

    public static boolean musicEnabled  = true;

    public static int stageIndex = 0;
    public static int selection;

    private static Vector objects;

    private byte difficulty = 1;

    public static int gold = 3500;
    public static Image logoImage;

    private boolean paused;
    private byte state = 5;
    private int barIndex;

    private Sprite effectA;
    private Animator effect;
    private Image cursorImage;
    private static boolean flashActive;
    private Sprite effectB;
    private Animator activeEffectPlayer;
    private boolean effectActive;

    private static int[] achievements = new int[13];
    public static int score;
    private int buildCount;
    private int[] buildCosts = new int[20];
    private int[] itemCounts = new int[7];
    private static int fontHeight = GameScreen.font.getHeight();

    public static int battleState = 0;
    public static int[] counts = new int[7];
    private static int lives = 15;

    private static boolean defeat;
    private static boolean saveAsked;

    private static int waveIndex = 1;
    private byte menuCursor = 0;
    private int itemCount = 0;
    public static int tick = 0;

    public static Graphics screenGraphics;
    private static TileMap gameLogic;
    public static int offsetX;
    public static int offsetY;
    private static int viewX;
    private static int viewY;
    private int playerX;
    private int playerY;

    // ==================== 卷轴滚动相关 ====================
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    private int frameCounter;
    private int anchorY;
    // ==================== 卷轴滚动相关 ====================

    private boolean canContinue = true;
    private boolean confirmExit;
    private int fadeStep;
    private static boolean buildMenuOpen;
    private static boolean autoFlag;
    private static boolean loading = false;

    // ==================== 进度条 ====================
    private int barMax = 30;
    private int barValue;
    private int bannerY = 80;
    // ==================== 进度条 ====================

    private int[] timeParts = new int[3];
    private int centerX;
    private int barAnimTick;
    private int buttonIndex;
    private boolean buttonPressed;
    private int ratingIndex;
    private int levelTicks;
    private int ratingX = 70;
    private int eventCount = 35;
    private int[] buttonStates = new int[21];

    // ==================== 暂停相关 ====================
    private int rowSpacing = 25;
    private int menuCount = 5;
    private int menuTop = 25;
    // ==================== 暂停相关 ====================

    private boolean cutscenePlaying;

    // ==================== 界面布局 ====================
    private int buildX = 32;
    private int hudHeight = 41;
    private int hudLeft = 43;
    private int hpBarBottom = 25;
    private int goldTextX = 12;
    private int goldTextY = 17;
    private int margin = 10;
    private int portraitY = 8;
    private int infoX = 113;
    private int infoY = 11;
    private int rightX = 138;
    private int skillIconBottom = 14;
    private int boxWidth = 20;
    private int lineHeight = 23;
    private int boxY = 21;
    private int boxX = 14;
    // ==================== 界面布局 ====================

    private byte barState = 0;
    private int barSlide;
    private int buildBoxW = 124;
    private int buildBoxH = 134;

    // 技能冷却
    private int cooldownTicks;
    private int cooldownCount;
    private boolean cooldownDone = true;

    private static boolean buildDismissed = false;
    private String effectPath;

    public static int activeCount;
    public static int aliveCount;

    private int currentLevel;
    private int flashTimer;
    private boolean inputEnabled;

    // ==================== 引导提示相关字段 ====================
    private String[] helpLines; // 存放正在显示的提示文本行
    private int pageIndex;            // 当前页码 (从 0 开始)
    private int pageCount;           // 总页数
    private int linesPerPage;          // 每页显示行数
    private int scrollOffset;

    private int boxHeight2;          // 底框实际高度
    private int boxTop;
    private int boxWidth2;

    private int[] levelConfigs;
    private int chapterIndex;


    private void paintState(Graphics g) {
        switch (state) {
            case 0:
                scrollCamera();
                g.setClip(0, 0, 240, 320);
                updateTowers(g);
                drawEntrances(g);
                paintHud(g);
                // begin.png is centred on centerX at y 139. begin_1.png holds two stacked halves:
                // the top one for menuCursor 0, the bottom one otherwise.
                drawClippedRegion(g, ImageLoader.load("/begin.png"), 0, 0, ImageLoader.load("/begin.png").getWidth(), ImageLoader.load("/begin.png").getHeight(), 0, centerX - ImageLoader.load("/begin.png").getWidth() / 2, 139 - ImageLoader.load("/begin.png").getHeight() / 2, 0);
                drawClippedRegion(g, ImageLoader.load("/begin_1.png"), 0, menuCursor == 0 ? 0 : ImageLoader.load("/begin_1.png").getHeight() / 2, ImageLoader.load("/begin_1.png").getWidth(), ImageLoader.load("/begin_1.png").getHeight() / 2, 0, centerX + 1 - ImageLoader.load("/begin_1.png").getWidth() / 2, 139 - ImageLoader.load("/begin_1.png").getHeight() / 4, 0);
                if (menuCursor == 0) {
                    // 波次号补齐为两位数字
                    drawImageText(g, ImageLoader.load("/ui_num_2.png"), "0123456789", waveIndex < 10 ? new StringBuffer("0").append(waveIndex).toString() : new StringBuffer().append(waveIndex).toString(), centerX - 18, 139 - 3, 0, 0);
                }
                break;
            case 1:
                frameCounter++;
                spawnUnits();
                scrollCamera();
                g.setClip(0, 0, 240, 320);
                drawCursor(g);
                updateTowers(g);
                drawEnemies(g);
                drawEntrances(g);
                if (cutscenePlaying) {
                    // The cutscene effect plays once. When its state[4] reaches 1, both references
                    // are dropped so later frames skip it.
                    effectA.draw(g, playerX, playerY, false, false, effect.state[0]);
                    effect.update(effectA, 1, false);
                    if (effect.state[4] == 1) {
                        effectA = null;
                        effect = null;
                        cutscenePlaying = false;
                    }
                }
                paintHud(g);
                // These checks run in this order and each one overwrites state, so when several
                // hold in one frame the last wins: defeat beats paused, and both beat lives below
                // zero.
                if (lives < 0) {
                    state = 4;
                    ImageLoader.clearCache();
                    ImageLoader.trimCache();
                }
                if (paused) {
                    state = 2;
                }
                if (defeat) {
                    state = 3;
                    ImageLoader.clearCache();
                    ImageLoader.trimCache();
                }
                if (effectActive) {
                    effectB.draw(g, playerX + 16, playerY + 16, false, false, activeEffectPlayer.state[0]);
                    activeEffectPlayer.update(effectB, -1, false);
                    if (activeEffectPlayer.state[4] == 1) {
                        // The image at effectPath is released as soon as the animation reports it
                        // has ended.
                        ImageLoader.release(effectPath);
                        effectActive = false;
                    }
                }

                if (autoFlag) {
                    drawBuildingPanel(g);
                }
                if (flashActive) {
                    if(flashActive)
                    {
                        flashTimer++;
                        g.drawImage(cursorImage, units[currentLevel].posX - cursorImage.getWidth()/2, units[currentLevel].posY - cursorImage.getHeight()/2, 0);
                        // The marker stays for 21 frames. On the frame flashTimer passes 20, the
                        // slot loses 500 value once and the image is released.
                        if (flashTimer > 20)
                        {
                            flashTimer = 0;
                            units[currentLevel].value = units[currentLevel].value - 500;
                            ImageLoader.release("/juji.png");
                            cursorImage = null;
                            flashActive = false;
                        }
                    }
                    else
                    {
                        ImageLoader.release("/juji.png");
                        cursorImage = null;
                        flashTimer = 0;
                    }
                }
                break;
            case 2:
                scrollCamera();
                drawCursor(g);
                paintHud(g);
                paintPauseMenu(g);
                if (buttonPressed) {
                    MathUtil.fillRect(g, 50, 129, 140, 50);
                    // 240 + 15 + 24 = 279 is the top of the 41-pixel HUD strip, and this clip
                    // keeps the message out of it.
                    g.setClip(0, 0, 240, 240 + 15 + 24);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u4fdd\u5b58\u6210\u529f", 120, 139, 17);
                    buttonIndex++;
                    // The message shows while buttonIndex is 20 or less. This code only ever
                    // increments it.
                    if (buttonIndex > 20) {
                        buttonPressed = false;
                    }
                }
                break;
            case 3:
                scrollCamera();
                paintHud(g);
                // These marks are rewritten every frame the rating screen is shown. Writing 1
                // again changes nothing.
                buildCosts[stageIndex - 1] = 1;
                itemCounts[battleState] = 1;
                levelTicks++;
                // A lower ratingIndex means more lives left: 17 or 18 gives 1, 15 or 16 gives 2,
                // 13 or 14 gives 3, 9 to 12 gives 4, and 8 or fewer gives 5. Above 18, the rating,
                // buildCount and the achievement check are set only while levelTicks is 1.
                if (lives > 18) {
                    if (levelTicks == 1) {
                        ratingIndex = 1;
                        buildCount++;
                        checkAchievements();
                    }
                } else if (lives > 16) {
                    ratingIndex = 1;
                } else if (lives > 14) {
                    ratingIndex = 2;
                } else if (lives > 12) {
                    ratingIndex = 3;
                } else if (lives > 8) {
                    ratingIndex = 4;
                } else {
                    ratingIndex =5;
                }
                buttonStates[stageIndex - 2] = ratingIndex;
                paintOverlay(g, 240, 240 + 15 + 24);
                drawClippedRegion(g, ImageLoader.load(new StringBuffer("/pingjia_").append(ratingIndex).append(".png").toString()), 0, 0, 62, 62, 0, ratingX, eventCount, 0);
                drawClippedRegion(g, ImageLoader.load("/guoguanpingjia.png"), 0, 39, ImageLoader.load("/guoguanpingjia.png").getWidth(), 13, 0, 8, eventCount + 7, 20);
                break;
            case 4:
                scrollCamera();
                paintHud(g);
                drawClippedRegion(g, ImageLoader.load("/begin.png"), 0, 0, ImageLoader.load("/begin.png").getWidth() / 2, ImageLoader.load("/begin.png").getHeight(), 0, centerX - ImageLoader.load("/begin.png").getWidth() / 2, 139, 0);
                drawClippedRegion(g, ImageLoader.load("/begin.png"), ImageLoader.load("/begin.png").getWidth() / 2, 0, ImageLoader.load("/begin.png").getWidth() / 2, ImageLoader.load("/begin.png").getHeight(), 0, 240 - centerX, 139, 0);
                // The two halves of begin.png are placed from either side. At centerX 120 the left
                // half ends and the right half starts at x 120, so the caption is added only once
                // they meet.
                if (centerX == 120) {
                    drawClippedRegion(g, ImageLoader.load("/begin_2.png"), 0, 0, ImageLoader.load("/begin_2.png").getWidth(), ImageLoader.load("/begin_2.png").getHeight(), 0, 120 - ImageLoader.load("/begin_2.png").getWidth() / 2, 139 + 5 - 0, 0);
                }
                break;
            case 5:

                scrollCamera();
                paintHud(g);
                MathUtil.fillRect(g, 0, boxTop, boxWidth2, boxHeight2);

                if (helpLines != null) {
                    // The portrait is anchored by its bottom-left corner at boxTop, so it sits
                    // directly above the text box.
                    g.drawImage(ImageLoader.load("/meinv.png"), 0, boxTop, Graphics.LEFT | Graphics.BOTTOM);

                    System.out.println("zai zhe li de ba");
                    // pageCount receives the line count, not a page count.
                    pageCount = helpLines.length;
                    int startIndex = pageIndex * linesPerPage;
                    int i = 0;
                    int drawIndex = startIndex;
                    // Only one page is drawn. With linesPerPage 3 and pageIndex 1, lines 3 to 5
                    // are drawn, and the loop also stops at the end of helpLines.
                    while (drawIndex < helpLines.length && i < linesPerPage) {
                        MathUtil.drawText(g, helpLines[drawIndex], 20, boxTop +13 + (i * GameScreen.fontHeight) + 2, 0, -1, 20);
                        i++;
                        drawIndex++;
                    }
                    scrollOffset = 0;
                }
                break;
            default:
                break;
        }
    }

    // ==================== 绘制 ====================
    private void paintPauseMenu(Graphics g) {
        canContinue = false;
        int iconHalfHeight;
        int iconColWidth;
        paintOverlay(g, 240, 240 + 15 + 24);
        iconColWidth = ImageLoader.load("/pause_02.png").getWidth();
        // pause_02.png is cut into 7 equal strips, one per label.
        iconHalfHeight = ImageLoader.load("/pause_02.png").getHeight() / 7;

        // Row i is centred vertically on menuTop + rowSpacing * i, so row 2 is centred on 25 + 50
        // = 75.
        for (int i = 0; i < menuCount; i++) {
            if (i == 1) {
                drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, iconHalfHeight * i, iconColWidth, iconHalfHeight, 0, 120 - (iconColWidth / 2), menuTop + rowSpacing * i - iconHalfHeight / 2, 0);
                // Row 1 carries a second strip 20 pixels to the right: strip 5 when confirmExit is
                // set, strip 6 otherwise.
                drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, confirmExit ? iconHalfHeight * 5 : iconHalfHeight * 6, iconColWidth, iconHalfHeight, 0, 140 - (iconColWidth / 2), menuTop + rowSpacing * i - iconHalfHeight / 2, 0);
            } else {
                // With fadeStep 1 the rows after the second use the next strip down, and the last
                // row is left out. With menuCount 5, rows 0 and 1 use strips 0 and 1, rows 2 and 3
                // use strips 3 and 4, and row 4 is not drawn.
                if (fadeStep == 1) {
                    if (i > 1) {
                        if (i < menuCount - 1) {
                            drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, iconHalfHeight * (i + 1), iconColWidth, iconHalfHeight, 0, 120 - (iconColWidth / 2), menuTop + rowSpacing * i - iconHalfHeight / 2, 0);
                        }
                    } else {
                        drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, iconHalfHeight * i, iconColWidth, iconHalfHeight, 0, 120 - (iconColWidth / 2), menuTop + rowSpacing * i - iconHalfHeight / 2, 0);
                    }
                } else {
                    drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, iconHalfHeight * i, iconColWidth, iconHalfHeight, 0, 120 - (iconColWidth / 2), menuTop + rowSpacing * i - iconHalfHeight / 2, 0);
                }
            }
        }
        // 选中项两侧的箭头
        drawClippedRegion(g, ImageLoader.load("/chengjiu_5.png"), 0, 0, ImageLoader.load("/chengjiu_5.png").getWidth() / 2, ImageLoader.load("/chengjiu_5.png").getHeight(), 0, (120 - (iconColWidth / 2)) - 5, menuTop + rowSpacing * barIndex - iconHalfHeight / 2, 0);
        // The right arrow sits 65 pixels past the column start, mirroring the left arrow's 5-pixel
        // gap around a 60-pixel span.
        drawClippedRegion(g, ImageLoader.load("/chengjiu_5.png"), ImageLoader.load("/chengjiu_5.png").getWidth() / 2, 0, ImageLoader.load("/chengjiu_5.png").getWidth() / 2, ImageLoader.load("/chengjiu_5.png").getHeight(), 0, 120 - (iconColWidth / 2) + 5 + 60, menuTop + rowSpacing * barIndex - iconHalfHeight / 2, 0);
    }

    private static void paintOverlay(Graphics g, int w, int h) {
        MathUtil.fillRect(g, 0, 0, 240, h);
        g.setClip(0, 0, 240, h);
        // yes.png and no.png go in the bottom-left and bottom-right corners of the covered area,
        // and the clip is left at height h for the caller.
        g.drawImage(ImageLoader.load("/yes.png"), 0, h - ImageLoader.load("/yes.png").getHeight(), 0);
        g.drawImage(ImageLoader.load("/no.png"), 240 - ImageLoader.load("/no.png").getWidth(), h - ImageLoader.load("/no.png").getHeight(), 0);
    }

    private void loadLevel() {
        // waveData[stageIndex] holds the object capacity in [0] and the slot count in [1]. units,
        // depthKeys and drawOrder are sized alike and indexed in parallel.
        objects = new Vector(waveData[stageIndex][0]);
        units = new BuildSlot[waveData[stageIndex][1]];
        depthKeys = new int[waveData[stageIndex][1]];
        drawOrder = new int[waveData[stageIndex][1]];
        gameLogic.loaded = true;
        cooldownCount = 0;
        cooldownTicks = 0;
        cooldownDone = true;
        defeat = false;
        saveAsked = false;
        barValue = 0;
        if (musicEnabled) {
            battleState = 0;
            state = 1;
        } else if (fadeStep == 0) {
            state = 0;
            chapterIndex = levelConfigs[stageIndex];
        } else {
            state = 0;
        }
        counts[battleState]=1;

        // counts is not cleared in this method, so a flag set by an earlier level still picks the
        // starting lives: 20 if counts[4] is set, else 18 if counts[5] is set, else 15.
        if (counts[4] == 1)
        {
            lives=20;
        }
        else if(counts[5]==1)
        {
            lives=18;
        }
        else
        {
            lives=15;
        }
        gold = 3500;
        // 成就币结算
        for (int i = 0; i < achievements.length; i++) {
            if (achievements[i] == 1) {
                gold += GameConfig.buildCosts[i];
            }
        }
        offsetY = 0;
        offsetX = 0;
        playerY = 0;
        playerX = 0;
        viewY = 0;
        viewX = 0;
        loadWave(stageIndex);
        logoImage = ImageLoader.load("/n1.png");
        // With musicEnabled the level always uses map1.bin and starts straight in state 1.
        // Otherwise the map follows stageIndex and the level opens on the banner in state 0.
        if (musicEnabled) {
            gameLogic.load("/map1.bin");
        } else {
            gameLogic.load(new StringBuffer("/map").append(stageIndex).append(".bin").toString());
        }
        // Tile entries are shifted by 4 to get pixels, so an entry of 10 gives 160. This must
        // follow gameLogic.load, which fills the TileMap entries read here.
        GameScreen.mapWidth = TileMap.entryX[0] << 4;
        GameScreen.mapHeight = TileMap.entryY[0] << 4;

        initEntrances();

    }
    /**
     * Clears the per-level counters and arrays and empties the image cache. resetLevelState clears
     * the same counters but keeps depthKeys, drawOrder and the cache.
     */
    private void unloadLevel() {
        GameConfig.isMuted = false;
        waveIndex = 1;
        helpLines = null;
        loading = false;
        paused = false;
        for (int i = 0; i < timeParts.length; i++) {
            timeParts[i] = 0;
        }
        barValue = 0;
        aliveCount = 0;
        itemCount = 0;
        anchorY = 0;
        activeCount = 0;
        objects = null;
        units = null;
        depthKeys = null;
        drawOrder = null;
        ImageLoader.clearCache();
        ImageLoader.trimCache();
    }

    private void resetLevelState() {
        aliveCount = 0;
        itemCount = 0;
        anchorY = 0;
        activeCount = 0;
        objects = null;
        units = null;
        for (int i = 0; i < timeParts.length; i++) {
            timeParts[i] = 0;
        }
    }
    private static void scrollCamera() {
        gameLogic.scroll(-offsetX, -offsetY);
    }

    private void paintHud(Graphics g) {
        if ((aliveCount == itemCount || activeCount == 0) && inputEnabled) {
            int width = ImageLoader.load("/jindu.png").getWidth();
            switch (barState) {
                case 0:
                    if ((aliveCount == itemCount || activeCount == 0) && inputEnabled) {
                        // The bar drops 2 pixels a frame and settles once barSlide reaches 10.
                        // Starting from 0, that takes 5 frames.
                        barSlide += 2;
                        g.drawImage(ImageLoader.load("/jindu.png"), 120 - (width / 2), barSlide, 0);
                        if (barSlide >= 10) {
                            barState = (byte) 1;
                            break;
                        }
                    }
                    break;
                case 1:
                    if (aliveCount != itemCount && activeCount != 0) {
                        barState = (byte) 2;
                        break;
                    }
                    g.drawImage(ImageLoader.load("/jindu.png"), 120 - (width / 2), barSlide, 0);
                    // The marker moves along an 80-pixel track. With barMax 30, a barValue of 15
                    // puts it 40 pixels in.
                    g.drawImage(ImageLoader.load("/guai.png"), ((120 - (width / 2)) + 2) + ((barValue * bannerY) / barMax), barSlide + 1, 0);
                    // jindu_2.png holds 3 frames side by side, and the frame advances every 2
                    // ticks of barAnimTick.
                    drawClippedRegion(g, ImageLoader.load("/jindu_2.png"), barAnimTick / 2 % 3 * (ImageLoader.load("/jindu_2.png").getWidth() / 3), 0, ImageLoader.load("/jindu_2.png").getWidth() / 3, ImageLoader.load("/jindu_2.png").getHeight(), 0, 120 + width / 2 + 5, barSlide, 0);
                    break;
                case 2:
                    barSlide--;
                    g.drawImage(ImageLoader.load("/jindu.png"), 120 - (width / 2), barSlide, 0);
                    if (barSlide <= -10) {
                        barSlide = -10;
                        if (aliveCount != itemCount && activeCount != 0) {
                            break;
                        }
                        barSlide = 0;
                        barState = (byte) 0;
                        break;
                    }
                    break;

                default:
                    break;
            }
        }
        int halfHeight = ImageLoader.load("/jiasu.png").getHeight() / 2;
        // jiasu.png stacks two square states. The top one is shown while GameConfig.isMuted is
        // set.
        drawClippedRegion(g, ImageLoader.load("/jiasu.png"), 0, GameConfig.isMuted ? 0 : halfHeight, halfHeight, halfHeight, 0, 0, 0, 0);
        g.setClip(0, 320 - ImageLoader.load("/ui_kuang.png").getHeight(), 240, ImageLoader.load("/ui_kuang.png").getHeight());
        g.setColor(0);
        g.fillRect(0, 320 - ImageLoader.load("/ui_kuang.png").getHeight(), 240, hudHeight);
        g.drawImage(ImageLoader.load("/ui_kuang.png"), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        // 血条按剩余生命裁剪
        g.setClip(hudLeft + 4, (320 - hpBarBottom) - ImageLoader.load("/ui_xue.png").getHeight(), (lives << 2), ImageLoader.load("/ui_xue.png").getHeight());
        g.drawImage(ImageLoader.load("/ui_xue.png"), hudLeft + 4, 320 - hpBarBottom, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(0, 240 + 15 + 24, 240, 41);
        // ui_tou.png has one 23-pixel column per battleState. The top row is used once that
        // state's counts flag is set, the lower row otherwise.
        drawClippedRegion(g, ImageLoader.load("/ui_tou.png"), battleState * lineHeight, counts[battleState]==1 ? 0 : lineHeight, lineHeight, lineHeight, 0, margin, (320 - portraitY) - lineHeight, 0);
        int barLengthAfterResizing;
        if (!cooldownDone) {
            // The dimmed icon is drawn in full first, so the partly revealed lit icon below covers
            // it from the top.
            drawClippedRegion(g, ImageLoader.load("/ui_ji1.png"), battleState * boxY, boxY, boxY, boxY, 0, infoX, (320 - infoY) - boxY, 0);

            int period = GameConfig.rangeTable[battleState];
            if (!cooldownDone) {
                cooldownTicks++;
                // GameConfig.mapWidth must stay between 1 and 1000. Outside that range the divisor
                // is zero and the modulo throws. With 100, the count rises every 10 frames.
                if (cooldownTicks % (1000 / GameConfig.mapWidth) == 0) {
                    cooldownCount++;
                }
            }
            if (cooldownCount == period) {
                cooldownDone = true;
                cooldownTicks = 0;
                cooldownCount = 0;
            }
            // The lit icon is revealed from the top in step with progress. With boxY 21, a period
            // of 7 and a count of 3 it is 21*3/7 = 9 pixels tall. The rangeTable entry must not be
            // zero.
            barLengthAfterResizing = (boxY * cooldownCount) / GameConfig.rangeTable[battleState];
        } else {
            barLengthAfterResizing = boxY;
        }
        drawClippedRegion(g, ImageLoader.load("/ui_ji1.png"), battleState * boxY, counts[battleState]==1 ? 0 : boxY, boxY, barLengthAfterResizing, 0, infoX, (320 - infoY) - boxY, 0);
        g.setClip(0, 240 + 15 + 24, 240, 41);
        drawClippedRegion(g, ImageLoader.load("/ui_ji2.png"), battleState * boxX * 2, 0, boxX, boxX, 0, rightX, (320 - skillIconBottom) - boxX, 0);
        drawClippedRegion(g, ImageLoader.load("/ui_ji2.png"), (battleState * boxX * 2) + boxX, 0, boxX, boxX, 0, rightX + boxWidth, (320 - skillIconBottom) - boxX, 0);
        // The digit strip holds only 0 to 9, so a negative amount, with its minus sign, is not
        // drawn at all.
        if (gold >= 0) {
            drawImageText(g, ImageLoader.load("/ui_num_jinbi.png"), "0123456789", new StringBuffer().append(gold).toString(), hudLeft + goldTextX, 320 - goldTextY, 0, 0);
        }
        g.setClip(0, 0, 240, 240 + 15 + 24);
        if (buildMenuOpen && !GameScreen.buildDismissed) {
            int slotStartX = this.buildX + 47;
            int slotBoxWidth = ImageLoader.load("/build_ta.png").getWidth() / 3;
            int slotBoxHeight = ImageLoader.load("/build_ta.png").getHeight() / 4;
            int slotX = 120 - (buildBoxW / 2);
            int slotY = 5;
            MathUtil.fillRect(g, slotX, slotY, buildBoxW, buildBoxH);
            g.drawImage(ImageLoader.load("/build_beijing_2.png"), 120 - (buildBoxW / 2), 5 + buildBoxH, 0);
            int currentSlot = 0;
            boolean canAfford = true;

            while (currentSlot < 4) {
                // A slot whose GameConfig.enemyHp price exceeds gold switches to the grey tower
                // image and the ui_num_3 digits.
                canAfford = !(gold < GameConfig.enemyHp[currentSlot]);
                // The four slots form a 2 by 2 grid with a column step of 2*20+10 = 50 and a row
                // step of 2*21+13 = 55, so slot 3 sits 50 right and 55 down from slot 0. The price
                // text uses a 49-pixel column step.
                drawClippedRegion(g, ImageLoader.load("/build_kuang.png"), 0, 0, ImageLoader.load("/build_kuang.png").getWidth(), ImageLoader.load("/build_kuang.png").getHeight(), 0, slotStartX + ((currentSlot % 2) * (SLOT_W * 2 + 10)), 20 + ((currentSlot / 2) * (SLOT_H * 2 + 13)), 20);
                drawClippedRegion(g, ImageLoader.load(new StringBuffer("/").append(canAfford ? "build_ta.png" : "build_h_ta.png").toString()), 0, currentSlot * slotBoxHeight, slotBoxWidth, slotBoxHeight, 0, slotStartX + 3 + ((currentSlot % 2) * (SLOT_W * 2 + 10)), 24 + ((currentSlot / 2) * (SLOT_H * 2 + 13)), 20);
                drawImageText(g, ImageLoader.load(new StringBuffer("/").append(canAfford ? "ui_num_jinbi.png" : "ui_num_3.png").toString()), "0123456789", new StringBuffer().append(GameConfig.enemyHp[currentSlot]).toString(), slotStartX + 4 + ((currentSlot % 2) * (SLOT_W * 2 + 9)), 60 + ((currentSlot / 2) * (SLOT_H * 2 + 13)), 0 | 2, 0);
                drawClippedRegion(g, ImageLoader.load("/kuaijie.png"), (currentSlot + 1) * ICON_H, 0, ICON_H, ICON_H, 0, slotStartX + ((currentSlot % 2) * (SLOT_W * 2 + 10)), 20 + ((currentSlot / 2) * (SLOT_H * 2 + 13)), 0);
                currentSlot++;
            }
            // The highlight frame marks slot difficulty - 1, so difficulty 1 to 4 maps onto the
            // grid, with 1 at the top left.
            drawClippedRegion(g, ImageLoader.load("/build_5.png"), 0, 0, ImageLoader.load("/build_5.png").getWidth(), ImageLoader.load("/build_5.png").getHeight(), 0, slotStartX + (((this.difficulty - 1) % 2) * (SLOT_W * 2 + 10)) + 1, 20 + (((this.difficulty - 1) / 2) * (SLOT_H * 2 + 13)) + 1, 20);
        }
    }

}
