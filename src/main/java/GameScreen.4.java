import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Single canvas for every screen of the game. The byte mode picks the scene; setScene resets
 * shared state and loads that scene's images, and paintScene draws whatever scene mode currently
 * names.
 */
public final class GameScreen extends Canvas {
    public static boolean musicEnabled = true;
    public static int stageIndex = 0;
    public static int coins;
    /**
     * Current scene number, as switched on by setScene and paintScene.
     */
    private static byte mode;
    private static int animTick;
    /**
     * Scene that was active before the last setScene call. A switch into scene 51 leaves it
     * untouched, so it still names the scene from before 51.
     */
    private static byte pendingAction;
    private Image[] buttonImages;
    private String[] logoFiles = { "logo_SP.png", "logo_CP.png" };
    /**
     * Number of equal-height rows in the menu_6.png strip. Each row is height / maxCount pixels
     * tall.
     */
    private int maxCount = 10;
    private static int levelIndex = 0;
    public static int lastKey2;
    static Font font;
    private static int fontHeight = font.getHeight();
    private int cellX;
    private int cellY;
    private int cellSize;
    private boolean menuActive = false;
    private static boolean defeat;
    private static boolean saveAsked;
    public static Graphics screenGraphics;
    public static int offsetX;
    public static int offsetY;
    public static int mapHeight = 0;
    private int iconSize;
    private boolean achievementShowing;
    private int achievementTimer;
    private int achievementPhase;
    /**
     * Help lines shown per page; paintHelp starts page p at line p * itemsPerPage.
     */
    private int itemsPerPage = 6;
    private boolean canContinue = true;
    private boolean confirmExit;
    private int focusState = 1;
    private int menuBaseY = 302 - hudHeight;
    private byte lastKey;
    private boolean inHelp;
    private static boolean buildMenuOpen;
    private static boolean autoFlag;
    /**
     * Shake offset for scene 9. Its sign flips every frame the shake runs.
     */
    private int gameSpeed = 1;
    private int buttonRows = 3;
    private boolean blinking;
    private int levelTicks;
    /**
     * Side length of one square portrait cell in ui_tou.png. heroIndex selects the column.
     */
    private int boxHeight = 23;
    private int heroIndex;
    private int heroOffsetX;
    private int comboCount;
    private static Player bgmPlayer;
    private boolean inputEnabled;
    /**
     * One entry per event. Scene 14 zeroes all 35 entries when it starts a fresh run.
     */
    static byte[] eventFlags = new byte[35];
    private String[] helpLines;
    private int pageIndex;
    private int pageCount;
    private int textPadding;
    private int boxWidth2;
    private boolean introPlaying;
    private boolean introHasMusic;
    private boolean creditsScrolling;
    private boolean fadeIn;
    private boolean askingSound;
    private int animFrame2;
    private Image gameLogo;
    private Image enemyImage;
    private Image background;
    private Image[] iconImages;
    private int screenWidth;
    private static int creditsIndex = 0;
    private Image cursorImage2;
    private Image cursorImageAlt;
    private int screenHeight;
    private int[] buttonX2;
    private int baseCost;
    private int[][] creditsFrames;
    private static Image cachedImageA;
    private static Image buttonImage;
    private static int canvasWidth = 240;
    private static int canvasHeight = 320;

    /**
     * Resets the per-scene counters and flags, then loads the assets of the new scene. mode is
     * assigned before any loading, so a failed load still leaves the new scene active; the outer
     * catch only prints the trace.
     */
    private void setScene(byte scene) {
        try {
            this.inHelp = false;
            this.comboCount = 0;
            this.levelTicks = 0;
            levelIndex = 0;
            this.menuActive = false;
            buildMenuOpen = false;
            autoFlag = false;
            this.gameSpeed = 1;
            this.inputEnabled = false;
            animTick = 0;
            if (scene != 51) {
                pendingAction = mode;
            }
            mode = scene;
            // Runs before the switch, so the images loaded below are requested after the cache
            // calls.
            ImageLoader.clearCache();
            ImageLoader.trimCache();
            this.cellX = this.cellY = this.cellSize = 0;
            int i = 0;
            switch (mode) {
                case 0:
                    // The array is allocated only once, with one slot per entry in logoFiles.
                    // Later entries into scene 0 reuse it.
                    if (this.buttonImages == null) {
                        this.buttonImages = new Image[logoFiles.length];
                    }
                    for (i = 0; i < logoFiles.length; i++) {
                        this.buttonImages[i] = ImageLoader.loadImage("/" + logoFiles[i]);
                    }
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    defeat = (false);
                    saveAsked = (false);
                    // Menu music is started only when confirmExit is set. Otherwise entering the
                    // menu leaves playback as it is.
                    if (this.confirmExit) {
                        playMusic("menu", true, 1);
                        break;
                    }
                    break;
                case 9:
                    // The return values are discarded. These calls only request the build-screen
                    // images ahead of the first paint.
                    ImageLoader.loadImage("/build_ta.png");
                    ImageLoader.loadImage("/build_h_ta.png");
                    ImageLoader.loadImage("/build_jieshao.png");
                    ImageLoader.loadImage("/build_kuang.png");
                    ImageLoader.loadImage("/ui_h_level.png");
                    ImageLoader.loadImage("/ui_level.png");
                    ImageLoader.loadImage("/ui_jiantou.png");
                    ImageLoader.loadImage("/pause_02.png");
                    ImageLoader.loadImage("/ui_jiantou.png");
                    ImageLoader.loadImage("/ui_jiantou.png");
                    break;
                case 12:
                    loadLevel();
                    break;
                case 13:
                    resetLevelState();
                    break;
                case 14:
                    // A fresh run starts only when iconSize is 0. It clears every event flag and
                    // restarts from stage 0.
                    if (this.iconSize == 0) {
                        for (i = 0; i < eventFlags.length; i++) {
                            eventFlags[i] = 0;
                        }
                        stageIndex = 0;
                        loadLevel();
                    }
                    break;
                case 15:
                    break;
                case 16:
                    break;
                case 21:
                    this.screenWidth = 240;
                    this.screenHeight = 320;
                    if (this.screenWidth == 128) {
                        this.introPlaying = true;
                        try {
                            this.iconImages = new Image[6];
                            this.gameLogo = Image.createImage("/logo/gameLogo.png");
                            this.iconImages[2] = Image.createImage("/logo/logo2.png");
                            this.iconImages[4] = Image.createImage("/logo/logo4.png");
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            this.gameLogo = Image.createImage("/logo/gameLogo.png");
                            if (this.screenWidth == 240) {
                                this.background = Image.createImage("/logo/d_bg.png");
                                this.enemyImage = Image.createImage("/logo/d_soundAsk.png");
                            } else {
                                this.background = Image.createImage("/logo/z_bg.png");
                                this.enemyImage = Image.createImage("/logo/z_soundAsk.png");
                            }
                            this.iconImages = new Image[6];
                            for (i = 0; i < 6; i++) {
                                this.iconImages[i] = Image.createImage(new StringBuffer("/logo/logo").append(i).append(".png").toString());
                            }
                            this.cursorImage2 = Image.createImage("/logo/logo51.png");
                            this.cursorImageAlt = Image.createImage("/logo/logo52.png");
                        } catch (Exception e) {
                            System.out.println("there is a error when init");
                        }
                        // Worked example at 240x320: tmp is 70, so the three buttons sit at x 48,
                        // 120 and 190, and baseCost is 160 - 80 = 80.
                        int tmp = this.screenWidth == 240 ? 70 : 53;
                        this.buttonX2[0] = this.screenWidth / 2 - (tmp + 2);
                        this.buttonX2[1] = this.screenWidth / 2;
                        this.buttonX2[2] = this.screenWidth / 2 + tmp;
                        this.baseCost = this.screenHeight / 2 - 80;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the screen, then draws the current scene. The achievement banner is drawn after the
     * try block, so it still appears when the scene drawing throws.
     */
    private void paintScene(Graphics g) {
        try {
            fillScreen(0);
            Graphics g2 = g;
            GameScreen screen = this;
            switch (mode) {
                case 0:
                    fillScreen(0xFFFFFFFF);
                    // Ticks 0 to 30 show the first logo and ticks 31 to 60 the second. The anchor
                    // value 3 is HCENTER | VCENTER.
                    if (animTick <= 30) {
                        g.drawImage(this.buttonImages[0], 120, 160, 3);
                    } else if (animTick <= 60) {
                        g.drawImage(this.buttonImages[1], 120, 160, 3);
                    } else {
                        // After tick 60 both logos are released and the array is dropped before
                        // moving on to scene 1. Drawing scene 0 again after this would meet a null
                        // array.
                        ImageLoader.unloadImage(new StringBuffer("/").append(logoFiles[0]).toString());
                        ImageLoader.unloadImage(new StringBuffer("/").append(logoFiles[1]).toString());
                        this.buttonImages = null;
                        setScene((byte) 1);
                    }
                    break;
                case 1:
                    // -1 is 0xFFFFFFFF; setColor keeps the low 24 bits, which gives white.
                    g.setColor(-1);
                    // Anchor 17 is HCENTER | TOP, so the text is centred on x 120 with its top at
                    // y 160.
                    g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50？", 120, 160, 17);
                    drawLabels(g, "\u662F", "\u5426", -1);
                    break;
                case 2:
                    g.setColor(-1);
                    g.drawString("\u4efb\u610F\u952e\u7EE7\u7EED", 120, 160, 17);
                    break;
                case 3:
                    g2 = g;
                    screen = this;
                    canContinue = (true);
                    g2.setColor(0xFF0000);
                    // The label's top sits four font heights above the bottom edge.
                    g2.drawString(menuLabels[levelIndex], 120, 320 - (font.getHeight() << 2), 17);
                    drawClippedRegion(g2, ImageLoader.loadImage("/menu_1.png"),
                            0, 0, 240, 320, 0, 0, 0, 0);
                    switch (screen.focusState) {
                        case 0:
                            // The highlight is skipped on every tenth tick, which makes it blink.
                            if (animTick % 10 != 0) {
                                g2.drawImage(ImageLoader.loadImage("/menu_4.png"), 120 - ImageLoader.loadImage("/menu_4.png").getWidth() / 2, screen.menuBaseY - 30 - ImageLoader.loadImage("/menu_4.png").getHeight() / 2, 0);
                            }
                            drawClippedRegion(g2, ImageLoader.loadImage("/menu_2.png"),
                                    0, 0, ImageLoader.loadImage("/menu_2.png").getWidth(), ImageLoader.loadImage("/menu_2.png").getHeight(), 0, 120 - ImageLoader.loadImage("/menu_2.png").getWidth() / 2, screen.menuBaseY - ImageLoader.loadImage("/menu_2.png").getHeight() / 2 + 8, 0);
                            break;
                        case 1:
                            // With levelIndex 4 and no confirmExit, the last strip row (maxCount -
                            // 1) is shown instead of row 4.
                            if (levelIndex == 4 && !screen.confirmExit) {
                                drawClippedRegion(g2, ImageLoader.loadImage("/menu_6.png"),
                                        0, (screen.maxCount - 1) * ImageLoader.loadImage("/menu_6.png").getHeight()
                                                / screen.maxCount,
                                        ImageLoader.loadImage("/menu_6.png").getWidth(),
                                        ImageLoader.loadImage("/menu_6.png").getHeight() / screen.maxCount,
                                        0, 120 - ImageLoader.loadImage("/menu_6.png").getWidth() / 2,
                                        screen.menuBaseY - ImageLoader.loadImage("/menu_6.png").getHeight()
                                                / (screen.maxCount << 1),
                                        0);
                            } else {
                                // Source row y is levelIndex * height / maxCount. With maxCount 10
                                // and a 200 px strip, row 3 starts at y 60 and is 20 px tall. It
                                // is drawn centred on menuBaseY, because height / (maxCount * 2)
                                // is half a row.
                                drawClippedRegion(g2, ImageLoader.loadImage("/menu_6.png"),
                                        0, levelIndex * ImageLoader.loadImage("/menu_6.png").getHeight() / screen.maxCount,
                                        ImageLoader.loadImage("/menu_6.png").getWidth(),
                                        ImageLoader.loadImage("/menu_6.png").getHeight() / screen.maxCount,
                                        0, 120 - ImageLoader.loadImage("/menu_6.png").getWidth() / 2,
                                        screen.menuBaseY - ImageLoader.loadImage("/menu_6.png").getHeight()
                                                / (screen.maxCount << 1),
                                        0);
                            }
                            // menu_5.png holds both arrows side by side. The left half is centred
                            // on x 55, since width / 4 is half of one half. It moves 2 px every 3
                            // ticks, opposite to the right arrow.
                            drawClippedRegion(g2, ImageLoader.loadImage("/menu_5.png"),
                                    0, 0, ImageLoader.loadImage("/menu_5.png").getWidth() / 2,
                                    ImageLoader.loadImage("/menu_5.png").getHeight(), 0,
                                    55 + (animTick / 3 % 2 == 0 ? -2 : 2) - ImageLoader.loadImage("/menu_5.png").getWidth()
                                            / 4,
                                    screen.menuBaseY - ImageLoader.loadImage("/menu_5.png").getHeight() / 2, 0);
                            drawClippedRegion(g2, ImageLoader.loadImage("/menu_5.png"),
                                    ImageLoader.loadImage("/menu_5.png").getWidth() / 2, 0,
                                    ImageLoader.loadImage("/menu_5.png").getWidth() / 2,
                                    ImageLoader.loadImage("/menu_5.png").getHeight(), 0,
                                    185 + (animTick / 3 % 2 == 0 ? 2 : -2) - ImageLoader.loadImage("/menu_5.png").getWidth()
                                            / 4,
                                    screen.menuBaseY - ImageLoader.loadImage("/menu_5.png").getHeight() / 2, 0);
                            break;
                    }
                    break;
                case 6:
                    drawAbout(g);
                    break;
                case 7:
                    paintHelp(g);
                    break;
                case 8:
                    g2 = g;
                    try {
                        // Both images are loaded lazily, once, into static fields shared by scenes
                        // 8, 50 and 51. A failed load is swallowed and leaves the field null.
                        if (cachedImageA == null) {
                            cachedImageA = Image.createImage("/last.png");
                        }
                        if (buttonImage == null) {
                            buttonImage = Image.createImage("/more.png");
                        }
                    } catch (Exception e) {
                    }
                    g2.setClip(0, 0, canvasWidth, canvasHeight);
                    g2.setColor(0);
                    g2.fillRect(0, 0, canvasWidth, canvasHeight);
                    g2.drawImage(cachedImageA, 0, 0, 0);
                    // Each clip window shows only one region of more.png, chosen by offsetting the
                    // whole image. Here the clip is at (80,160) and the image at (26,142), so
                    // source pixels x 54 to 134 and y 18 to 30 appear.
                    g2.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 12);
                    g2.drawImage(buttonImage, canvasWidth / 2 - 40 - 54, canvasHeight / 2 - 18, 0);
                    g2.setClip(0, canvasHeight - 14, 12, 12);
                    // Bottom-left 12x12 key: the image drawn at (-72, 216) exposes source x 72 to
                    // 84, y 90 to 102.
                    g2.drawImage(buttonImage, -72, canvasHeight - 14 - 90, 0);
                    g2.setClip(canvasWidth - 12, canvasHeight - 14, 12, 12);
                    g2.drawImage(buttonImage, canvasWidth - 12 - 84, canvasHeight - 14 - 90, 0);
                    break;
                case 9:
                    if (this.blinking) {
                        // The second translate uses the already-flipped value, so it cancels the
                        // first and leaves the origin unchanged. The frame is drawn 3 px right,
                        // then 3 px left on the next frame.
                        screenGraphics.translate(this.buttonRows, 0);
                        this.buttonRows = -this.buttonRows;
                    }
                    paintState(g);
                    drawWipe();
                    if (this.blinking) {
                        screenGraphics.translate(this.buttonRows, 0);
                    }
                    break;
                case 12:
                    // The bar width steps through 107, 115, 123 and 131, advancing every 2 ticks.
                    drawClippedRegion(g, ImageLoader.loadImage("/loading.png"),
                            0, 0, 107 + (animTick / 2 % 4 << 3), ImageLoader.loadImage("/loading.png").getHeight(), 0, 45, 160, 0);
                    break;
                case 14:
                    if (this.iconSize == 0) {
                        paintState(g);
                        drawDialog(g);
                        drawWipe();
                    }
                    break;
                case 15:
                    drawLevelSelect(g);
                    drawWipe();
                    break;
                case 16:
                    g2 = g;
                    screen = this;
                    paintOverlay(g2, 240, 320);
                    drawClippedRegion(g2, ImageLoader.loadImage("/guanqia_2.png"),
                            0, 17, ImageLoader.loadImage("/guanqia_2.png").getWidth(), 17, 0, 120 - ImageLoader.loadImage("/guanqia_2.png").getWidth() / 2, 17, 0);
                    // Portrait x position. The face icon is drawn 7 px to the right of it.
                    int i = 65 + screen.heroOffsetX;
                    drawClippedRegion(g2, ImageLoader.loadImage("/ui_tou.png"),
                            screen.heroIndex * screen.boxHeight, 0, screen.boxHeight, screen.boxHeight, 0, i + 7, 39, 0);
                    drawClippedRegion(g2, ImageLoader.loadImage("/hero_1.png"),
                            ImageLoader.loadImage("/hero_1.png").getWidth() / 2, 0, ImageLoader.loadImage("/hero_1.png").getWidth() / 2,
                            ImageLoader.loadImage("/hero_1.png").getHeight(), 0, i, 34, 0);
                    g2.setColor(12682501);
                    g2.drawRect(10, 70, 220, 95);
                    g2.setColor(4073222);
                    g2.drawLine(10, 131, 230, 131);
                    drawClippedRegion(g2, ImageLoader.loadImage("/guoguanpingjia.png"),
                            0, 26, ImageLoader.loadImage("/guoguanpingjia.png").getWidth(), 13, 0, 0, 75, 0);
                    // tianfu_1.png stacks one 13 px row per hero; tianfu_2.png stacks one 27 px
                    // row per hero.
                    drawClippedRegion(g2, ImageLoader.loadImage("/tianfu_1.png"),
                            0, 13 * screen.heroIndex, ImageLoader.loadImage("/tianfu_1.png").getWidth(), 13, 0, 60, 75, 0);
                    drawClippedRegion(g2, ImageLoader.loadImage("/tianfu_2.png"),
                            0, 27 * screen.heroIndex, ImageLoader.loadImage("/tianfu_2.png").getWidth(), 27, 0, 15, 90, 0);
                    drawClippedRegion(g2, ImageLoader.loadImage("/guoguanpingjia.png"),
                            0, 13, ImageLoader.loadImage("/guoguanpingjia.png").getWidth(), 13, 0, 0, 135, 0);
                    // ji_1.png has two 13 px rows per hero, so a hero's block starts at 26 *
                    // heroIndex. The second row is at +13.
                    drawClippedRegion(g2, ImageLoader.loadImage("/ji_1.png"),
                            0, 26 * screen.heroIndex, ImageLoader.loadImage("/ji_1.png").getWidth(), 13, 0, 47, 135, 0);
                    drawClippedRegion(g2, ImageLoader.loadImage("/ji_1.png"),
                            0, 26 * screen.heroIndex + 13, ImageLoader.loadImage("/ji_1.png").getWidth(), 13, 0, 107, 135, 0);
                    drawWipe();
                    break;
                case 17:
                    drawAchievements(g);
                    break;
                case 18:
                    g2 = g;
                    screen = this;
                    g2.setColor(0);
                    g2.fillRect(0, 0, 240, 320);
                    g2.setColor(-1);
                    g2.setClip(0, 0, 240, 320);
                    // lastKey 0 asks whether to load the save and lastKey 1 reports that none
                    // exists. Any other value leaves only the black screen.
                    switch (screen.lastKey) {
                        case 0:
                            g2.drawString("\u662f\u5426\u8BFB\u53D6\u5B58\u6863！", 120, 160, 17);
                            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which places
                            // the soft-key labels in the lower corners.
                            g2.drawString("\u662F", 2, 318, 36);
                            g2.drawString("\u5426", 238, 318, 40);
                            break;
                        case 1:
                            g2.drawString("\u6E38\u620F\u65E0\u5B58\u6863！", 120, 160, 17);
                            g2.drawString("\u8FD4\u56DE", 238, 318, 40);
                            break;
                    }
                    break;
                case 19:
                    g.setColor(-1);
                    g.drawString("\u8FD4\u56DE\u6E38\u620F", 120, 160, 17);
                    drawLabels(g, "", "\u8FD4\u56DE", -1);
                    break;
                case 20:
                    g.setColor(-1);
                    g.drawString("\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355？", 120, 160, 17);
                    drawLabels(g, "\u662F", "\u5426", -1);
                    break;
                case 21:
                    g2 = g;
                    screen = this;
                    if (screen.introPlaying) {
                        // The counter is incremented before the checks, so the first drawn frame
                        // is 1. Frames 1 to 20 show the logo on black, 21 to 40 logo2, 41 to 70
                        // logo4, and after 70 the scene moves on to the menu.
                        screen.animFrame2++;
                        g2.setClip(0, 0, screen.screenWidth, screen.screenHeight);
                        if (screen.animFrame2 > 70) {
                            screen.gameLogo = null;
                            screen.iconImages[4] = null;
                            screen.iconImages[2] = null;
                            setScene((byte) 3);
                            creditsIndex = (0);
                        } else if (screen.animFrame2 > 40) {
                            g2.setColor(16777215);
                            g2.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
                            g2.drawImage(screen.iconImages[4], screen.screenWidth / 2, screen.screenHeight / 2 - 10,
                                    3);
                        } else if (screen.animFrame2 > 20) {
                            g2.setColor(16777215);
                            g2.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
                            g2.drawImage(screen.iconImages[2], screen.screenWidth / 2, screen.screenHeight / 2 - 10,
                                    3);
                        } else if (screen.animFrame2 > 0) {
                            g2.setColor(0);
                            g2.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
                            g2.drawImage(screen.gameLogo, 0, 0, 0);
                        }
                    } else {
                        g2.setClip(0, 0, screen.screenWidth, screen.screenHeight);
                        if (screen.fadeIn) {
                            g2.setColor(0);
                            g2.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
                            g2.drawImage(screen.gameLogo, 0, 0, 0);
                            // The logo stays up for 21 frames. The counter is then zeroed so the
                            // next phase starts counting from 0.
                            if (screen.fadeIn) {
                                screen.animFrame2++;
                                if (screen.animFrame2 > 20) {
                                    screen.fadeIn = (false);
                                    screen.animFrame2 = 0;
                                }
                            }
                        } else if (screen.askingSound) {
                            g2.setColor(0);
                            g2.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
                            g2.drawImage(screen.gameLogo, 0, 0, 0);
                            screen.animFrame2++;
                            g2.setColor(0xFF0000);
                            g2.drawImage(screen.enemyImage, 0, screen.screenHeight, 36);
                        } else if (screen.creditsScrolling) {
                            // creditsIndex stops one short of the frame array length. After that
                            // scrolling ends and the counter restarts.
                            if (++creditsIndex >= screen.creditsFrames.length - 1) {
                                screen.creditsScrolling = (false);
                                screen.animFrame2 = 0;
                            }
                            drawLayout(g2);
                        } else {
                            g2.setColor(0);
                            g2.fillRect(0, 0, g2.getClipWidth(), g2.getClipHeight());
                            drawLayout(g2);
                            screen.animFrame2++;
                            // 300 is Player.PREFETCHED, the state a player returns to when it
                            // stops or reaches the end of media. With intro music on, the intro
                            // therefore waits for the music to end as well as for 30 frames.
                            if (screen.animFrame2 > 30 && (!screen.introHasMusic
                                    || bgmPlayer.getState() == 300)) {
                                // The scene switch comes first and the intro images are released
                                // afterwards. Scene 3's setup does not touch these fields.
                                setScene((byte) 3);
                                screen.gameLogo = null;
                                screen.enemyImage = null;
                                screen.background = null;
                                screen.iconImages = null;
                                screen.cursorImage2 = null;
                                screen.cursorImageAlt = null;
                                creditsIndex = (0);
                            }
                        }
                    }
                    break;
                case 50:
                    g2 = g;
                    try {
                        if (cachedImageA == null) {
                            cachedImageA = Image.createImage("/last.png");
                        }
                        if (buttonImage == null) {
                            buttonImage = Image.createImage("/more.png");
                        }
                    } catch (Exception e) {
                    }
                    g2.setClip(0, 0, canvasWidth, canvasHeight);
                    g2.setColor(0);
                    g2.fillRect(0, 0, canvasWidth, canvasHeight);
                    g2.drawImage(cachedImageA, 0, 0, 0);
                    g2.setClip(canvasWidth / 2 - 60, canvasHeight / 2, 120, 12);
                    g2.drawImage(buttonImage, canvasWidth / 2 - 60, canvasHeight / 2, 0);
                    g2.setClip(canvasWidth / 2 - 40, canvasHeight / 2 + 20, 120, 12);
                    g2.drawImage(buttonImage, canvasWidth / 2 - 40 - 120, canvasHeight / 2 + 20, 0);
                    g2.setClip(0, canvasHeight - 14, 24, 12);
                    g2.drawImage(buttonImage, 0, canvasHeight - 14 - 90, 0);
                    g2.setClip(canvasWidth - 24, canvasHeight - 14, 24, 12);
                    g2.drawImage(buttonImage, canvasWidth - 24 - 24, canvasHeight - 14 - 90, 0);
                    break;
                case 51:
                    g2 = g;
                    try {
                        if (cachedImageA == null) {
                            cachedImageA = Image.createImage("/last.png");
                        }
                        if (buttonImage == null) {
                            buttonImage = Image.createImage("/more.png");
                        }
                    } catch (Exception e) {
                    }
                    g2.setClip(0, 0, canvasWidth, canvasHeight);
                    g2.setColor(0);
                    g2.fillRect(0, 0, canvasWidth, canvasHeight);
                    g2.drawImage(cachedImageA, 0, 0, 0);
                    g2.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 48);
                    g2.drawImage(buttonImage, canvasWidth / 2 - 40 - 54, canvasHeight / 2 - 36, 0);
                    g2.setClip(0, canvasHeight - 14, 24, 12);
                    g2.drawImage(buttonImage, 0, canvasHeight - 14 - 90, 0);
                    g2.setClip(canvasWidth - 24, canvasHeight - 14, 24, 12);
                    g2.drawImage(buttonImage, canvasWidth - 24 - 48, canvasHeight - 14 - 90, 0);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.achievementShowing) {
            Graphics g2 = g;
            GameScreen screen = this;
            // The banner is clipped to the bottom 41 px, rows 279 to 319.
            g2.setClip(0, 279, 240, 41);
            screen.achievementTimer++;
            // Because the timer is incremented before each check, the phases last 2, 40, 2 and 2
            // frames. After that the banner hides and the phase and timer are ready for the next
            // showing.
            switch (screen.achievementPhase) {
                case 0:
                    if (screen.achievementTimer == 2) {
                        screen.achievementPhase++;
                        screen.achievementTimer = 0;
                    }
                    g2.drawImage(ImageLoader.loadImage("/chengjiu.png"), 120 - ImageLoader.loadImage("/chengjiu.png").getWidth() / 2, 279, 0);
                    break;
                case 1:
                    if (screen.achievementTimer == 40) {
                        screen.achievementPhase++;
                        screen.achievementTimer = 0;
                    }
                    g2.drawImage(ImageLoader.loadImage("/chengjiu.png"), 120 - ImageLoader.loadImage("/chengjiu.png").getWidth() / 2, 279, 0);
                    break;
                case 2:
                    if (screen.achievementTimer == 2) {
                        screen.achievementPhase++;
                        screen.achievementTimer = 0;
                    }
                    g2.drawImage(ImageLoader.loadImage("/chengjiu.png"), 120 - ImageLoader.loadImage("/chengjiu.png").getWidth() / 2, 279, 0);
                    break;
                case 3:
                    if (screen.achievementTimer == 2) {
                        screen.achievementPhase = (0);
                        screen.achievementTimer = 0;
                        screen.achievementShowing = (false);
                    }
                    g2.drawImage(ImageLoader.loadImage("/chengjiu.png"), 120 - ImageLoader.loadImage("/chengjiu.png").getWidth() / 2, 279, 0);
                    break;
            }
        }
    }

    /**
     * Rewraps the help text on every paint and draws one page of itemsPerPage lines. Nothing is
     * drawn when wrapping returns null.
     */
    private void paintHelp(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.helpLines = MathUtil.wrapText(this.controlsText, this.boxWidth2 - this.textPadding, 0);
        if (this.helpLines != null) {
            // pageCount holds the number of wrapped lines, not pages.
            this.pageCount = this.helpLines.length;
            int i = pageIndex * itemsPerPage;
            int row = 0;
            for (; i < helpLines.length && row < itemsPerPage; i++, row++) {
                // Rows are fontHeight + 2 px apart, starting at y 53.
                MathUtil.drawText(g, helpLines[i], 20, 53 + row * (fontHeight + 2), 0, -1, 20);
            }
            g.setColor(-1);
            g.drawString("\u6E38\u620F\u5E2E\u52A9", 120, 5, 17);
            // The page total is lines / itemsPerPage + 1 while that quotient is below
            // itemsPerPage. For example, 13 lines give 13 / 6 = 2, shown as "1 / 3".
            g.drawString(new StringBuffer("<<  ").append((pageIndex + 1)).append(" / ").append(pageCount / itemsPerPage < itemsPerPage ? pageCount / itemsPerPage + 1 : pageCount / itemsPerPage).append("  >>").toString(), 120, 300, 17);
            g.drawString("\u8FD4\u56DE", 238, 318, 40);
        }
    }
}
