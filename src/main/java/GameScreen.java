/*
 * Runs the whole game on one full-screen canvas, with paint as the frame loop. Each frame paint
 * takes the key masks filled by keyPressed and keyReleased, handles input for currentScene,
 * advances the level through updateGame, draws with paintScene, sleeps out the rest of the frame
 * and asks for the next repaint. setScene switches screens, resets per-screen flags and loads
 * their assets, and inside play gameState chooses between the wave banner, running play, pause,
 * rating, defeat and story. loadLevel builds a level from waveData and the tile map, loadWave
 * unpacks each wave, spawnUnits fills the shared units array, and the Tower objects in objects
 * attack those units. saveGame writes progress to a record store and handleLoadInput reads it back
 * in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主循环 Canvas 类。处理状态机流转、动画播放与数据管理。
 */
public final class GameScreen extends Canvas {
    /** 本关的敌人单位 */
    public static Enemy[] units;
    /** 敌人绘制排序键 */
    private int[] sortKeys;
    /** 排序后的绘制顺序（units 下标） */
    private int[] sortIndex;
    /** 新手教程尚未完成 */
    public static boolean tutorialPending = true;
    /** 当前关卡编号 */
    public static int stageIndex = 0;
    public static int coins;
    /** 本关已建的炮塔（Tower） */
    private static Vector objects;
    /** 当前正在操作的炮台对象 */
    private Tower current;
    /** 待建造的炮塔类型（1..4，0 为未选） */
    private byte selectedType;
    /** 建造菜单光标（1..4） */
    private byte itemCursor = 1;
    /** 已建炮塔计数，作新塔的 towerId */
    public static int objectCount;
    /**
     * Player gold. loadLevel sets it to 3500 plus the GameConfig.achievementGold value of each
     * earned achievement. Building, upgrading and the hero-6 sale refund change it, and kill
     * rewards and wave completion add to it.
     */
    public static int gold = 3500;
    /** 触屏按下的 X 坐标 */
    private static int pointerX;
    /** 触屏按下的 Y 坐标 */
    private static int pointerY;
    /** 当前坐标是否满足建造条件 */
    private static boolean canPlace;
    /** 伤害数字图（/n1.png） */
    public static Image damageDigits;
    /** 当前场景编号 */
    private static byte currentScene;
    /** 动画时钟计数器 */
    private static int animTick;
    /** 返回时回到的场景 */
    private static byte returnScene;
    /** 开场 logo 图片 */
    private Image[] logoImages;
    /** 模式对应的 logo 图片路径 */
    private String[] logoFiles = {"logo_SP.png", "logo_CP.png"};
    /**
     * menu_6.png is cut into this many equal horizontal rows. Rows 0 to 8 follow mainMenuIndex,
     * and the last row is the sound-off version of entry 4.
     */
    private int menuStripRows = 10;
    /** 9 个主菜单选项文字 */
    private static String[] menuLabels = { "战役模式", "继续游戏", "生存模式", "更多游戏", "游戏设置", "成就", "帮助", "关于", "退出" };
    /**
     * Set by the left soft key during play. paintState then moves gameState to 2, and while it is
     * set paint stops advancing animTick, so scene timers freeze.
     */
    private boolean paused;
    /** 游戏执行状态机 */
    private byte gameState = 5;
    /** 暂停菜单光标位置 */
    private int menuIndex;
    /** 主菜单光标位置 */
    private static int mainMenuIndex = 0;
    /** 3 个出口的动画 */
    private DataFile[] effectSlots = new DataFile[3];
    /** 出口动画的播放器 */
    private Animator[] effectPlayers = new Animator[3];
    /**
     * Animation data and player for the area bomb skill of selectedHero 3. While bombActive is
     * set, paintState draws it at the cursor and removeDeadAndSort damages units near the cursor.
     */
    private DataFile bombEffect;
    private Animator bombEffectPlayer;
    /**
     * Scope image drawn over the snipe target while sniping. It is loaded when the skill starts
     * and released when the shot lands.
     */
    private Image scopeImage;
    /** 狙击技能进行中 */
    private static boolean sniping;
    /** 3 个出口的像素坐标，0 为无此出口 */
    private int[] exitX = new int[3];
    private int[] exitY = new int[3];
    /**
     * Half-width in pixels of the square around each exit centre in which units are stopped. With
     * 20 the square is 40 pixels wide, centred 8 pixels into the exit tile.
     */
    private int exitRadius = 20;
    /**
     * The build or coin effect played at the cursor. startActionEffect loads it and paintState
     * draws it. Its player's finished flag (state[4]) is what drawCursor waits for before placing
     * a tower and what updateAndDrawTowers waits for before selling one.
     */
    private DataFile activeEffect;
    private Animator activeEffectPlayer;
    /**
     * While set, handleGameInput returns at once, so no second build or sale can start before the
     * current effect has finished.
     */
    private boolean effectActive;
    /**
     * One entry per achievement, 1 once earned. drawAchievements reads it for the list, loadLevel
     * turns it into starting gold, and saveGame writes all 13 entries.
     */
    private static int[] achievements = new int[13];
    /**
     * Units that have started dying, escaped ones included, over all games. Achievements 1 to 4
     * are set when it equals 100, 1000, 5000 and 10000.
     */
    public static int killCount;
    /**
     * Deaths of units whose type is 2 or higher. Achievement 5 is set on the frame it equals
     * exactly 500.
     */
    private int nonBasicKills;
    /**
     * Deaths of units whose type is 5 or higher. Achievement 6 is set on the frame it equals
     * exactly 50.
     */
    private int eliteKills;
    /**
     * Stage clears with more than 18 lives left, counted once per clear on the first rating frame.
     * checkAchievements awards achievements 7 to 10 at 1, 5, 10 and 15.
     */
    private int perfectClears;
    /**
     * Stage-clear marks set by the rating state at index stageIndex - 1. checkAchievements sums
     * all but the last three entries for achievement 11.
     */
    private int[] clearedStageFlags = new int[20];
    /**
     * Set for selectedHero on each clear, so the sum in checkAchievements grows with the heroes
     * used as well as with the stages cleared.
     */
    private int[] clearedHeroFlags = new int[7];
    /**
     * Font applied to the Graphics at the start of every paint. Its line height and the width of
     * one CJK character are cached in the fields below.
     */
    static Font font;
    /**
     * Sets font, so it stays above fontHeight, which reads it. cjkWidth is the advance width of
     * one full-width CJK character in that font.
     */
    private static int cjkWidth = (font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)).charWidth('\u56fd');
    /**
     * Line height used to space the rows of wrapped text in the help, about, dialog and story
     * boxes.
     */
    private static int fontHeight = font.getHeight();
    /**
     * Bitmask of keys held down. keyPressed sets bits, and paint removes the bits found in
     * releasedKeys at the start of each frame.
     */
    private int heldKeys;
    /**
     * Keys pressed since the last frame. paint copies and clears it, so each press is handled by
     * exactly one frame.
     */
    private int pressedKeys;
    /**
     * Keys released since the last frame. paint applies it to heldKeys and clears it; keyPressed
     * clears a bit again when the same key goes down before the frame.
     */
    private int releasedKeys;
    /**
     * Set by any key or pointer press and cleared by any release. It drives the any-key screens
     * and the hold counter that turns on cursor auto-repeat.
     */
    private boolean keyDown = false;
    /** 选择的英雄（0..6），决定技能与天赋 */
    public static int selectedHero = 0;
    /** 各英雄的天赋，开局时为所选英雄置 1 */
    public static int[] heroTalents = new int[7];
    /**
     * Lives of the base. loadLevel sets 15, 18 or 20 from the hero talents, each escaped unit
     * costs one, and paintState switches to defeat once it drops below zero. The HUD bar is 4
     * pixels per life.
     */
    private static int lives = 15;
    /**
     * Set together with stageIndex++ when the last wave is over. paintState then enters the rating
     * state, and scene 13 uses it to choose between the next stage and the menu.
     */
    private static boolean stageCleared;
    private static boolean saveAsked;
    /**
     * Current wave, counted from 1. The packed wave value sits at waveData[stageIndex][waveIndex +
     * 1], and the stage is over when waveIndex reaches the row length minus 1.
     */
    private static int waveIndex = 1;
    /**
     * Set by loadWave to waveIndex + 1 when the wave has special units. The banner state then
     * plays a second banner with bannerStep 1 before play resumes, and clears this.
     */
    private int specialBannerPending = 0;
    /**
     * 0 for the wave-number banner, 1 for the special-unit banner. It picks the half of
     * begin_1.png that is drawn and whether the two-digit wave number is added.
     */
    private byte bannerStep = 0;
    /** 每关的波次配置 */
    private int[][] waveData = {
            { 12, 30, 550000, 450000, 550000, 550000, 130000, 102000, 102000 },
            { 12, 300, 150000, 180000, 103000, 150000, 100300, 190000, 100030,
                    155020, 155000, 155500, 100001 },
            { 12, 300, 160000, 180000, 150000, 161000, 152300, 190050, 180030,
                    150520, 150000, 150600, 100050, 160300, 100250, 100002 },
            { 12, 300, 161000, 182000, 153000, 173000, 155500, 290250, 258030,
                    155640, 255001, 255600, 209080, 265500, 209250, 289253 },
            { 12, 300, 250020, 280030, 252050, 283050, 255530, 266250, 258050,
                    255660, 255051, 255050, 209080, 255500, 209250, 355091 },
            { 12, 300, 270000, 280000, 205000, 255000, 255000, 200500, 255000,
                    255000, 250500, 265200, 268000, 299000, 285500, 266661 },
            { 12, 300, 252000, 283000, 255000, 255000, 255500, 290500, 290500,
                    255000, 250500, 265200, 268000, 299000, 266662 },
            { 12, 300, 290000, 295000, 295000, 255500, 255050, 285500, 180550,
                    155000, 250500, 265200, 268000, 299000, 285500, 355553 },
            { 12, 300, 250000, 255000, 290050, 255500, 255050, 285500, 155550,
                    255080, 200900, 265200, 265080, 295500, 285550, 309802 },
            { 12, 300, 250000, 255000, 250050, 255500, 255050, 285500, 155550,
                    255080, 200900, 265200, 265080, 295500, 285550, 309802 },
            { 12, 300, 204000, 255000, 290050, 255500, 255050, 285030, 156050,
                    255080, 200900, 265200, 365080, 395500, 385500, 409551 },
            { 12, 300, 380000, 352010, 382020, 355200, 355050, 385030, 356050,
                    355050, 350800, 365200, 365080, 395500, 385500, 409053 },
            { 12, 300, 352000, 344040, 394000, 350430, 350250, 385030, 356050,
                    355050, 350800, 365200, 465080, 495500, 455500, 409352 },
            { 12, 300, 480000, 440040, 454000, 450230, 450050, 485030, 457050,
                    455050, 450800, 465250, 462080, 495500, 458500, 580521 },
            { 12, 300, 453000, 426020, 444040, 450230, 450050, 482030, 456050,
                    455050, 450800, 465250, 462080, 495500, 557500, 580522 },
            { 12, 300, 551020, 521040, 524040, 550230, 541050, 562030, 546050,
                    555050, 550800, 555050, 562060, 555500, 557500, 699992 },
            { 12, 300, 551020, 521040, 524040, 550230, 541050, 562030, 546050,
                    555050, 550800, 555050, 562060, 555500, 557500, 557500,
                    699992 }, { 12, 300, 551020, 521040, 524040, 550230,
                    541050, 562030, 546050, 555050, 550800, 555050, 562060,
                    555500, 557500, 699992 },
            { 12, 300, 551020, 521040, 524040, 550230, 541050, 562030, 546050,
                    555050, 550800, 555050, 562060, 555500, 557500, 699992 }, };
    /**
     * Digits of the current wave's packed value, filled by loadWave and read by spawnUnits: the
     * shared unit parameter, four per-type counts, then the special category.
     */
    private int[] waveDigits = new int[6];

    /**
     * One past the last units slot of the current wave. Each loadWave adds the new wave's unit
     * count, so the slots of all waves lie end to end in units.
     */
    private int waveEnd = 0;

    /**
     * First units slot of the current wave, set by loadWave to the old waveEnd. Slots below it are
     * never sorted, drawn, attacked or saved again.
     */
    public static int waveStart = 0;

    /**
     * Graphics of the current paint call, kept for helpers such as fillScreen, drawWipe and
     * drawScrollingText that draw without a Graphics parameter.
     */
    public static Graphics screenGraphics;
    /** 地图矩阵管理器引用 */
    private static TileMap tileMap;
    /**
     * Map scroll offset in pixels, 0 or negative, added to map positions to get screen positions.
     * Cursor moves at the screen edges change it in 16-pixel steps.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Cursor position on the map in pixels, a multiple of 16. Divided by 16 it gives the top-left
     * tile of the 2 by 2 cursor, which placement and tower selection use.
     */
    private static int cursorMapX;
    private static int cursorMapY;
    /**
     * Cursor position on screen in pixels, kept within 0 to 208 across and 0 to 240 down so the
     * 32-pixel cursor stays above the HUD.
     */
    private int cursorX;

    private int cursorY;

    /**
     * Map size in pixels, the first layer of the loaded tile map times 16. It bounds cursor moves,
     * scrolling and unit movement.
     */
    public static int mapWidth = 0;

    public static int mapHeight = 0;

    /**
     * Three images loaded by the constructor from /p0.png, /p1.png and /p2.png.
     */
    public static Image[] icons = new Image[3];

    /**
     * Frames spent drawing the running state. drawEnemies reveals one more unit each time it is a
     * multiple of 20, and it is saved with the game.
     */
    private int frameCounter;
    /**
     * Next units slot for spawnUnits to fill; it reaches waveEnd once the current wave is fully
     * spawned.
     */
    private int spawnIndex;
    /** 教程被中断时为 1，恢复后清零 */
    private int tutorialInterrupted;
    /**
     * While set, paintScene draws the achievement banner in the bottom 41 pixels after the scene.
     * achievementTimer and achievementPhase step it through four phases lasting 2, 40, 2 and 2
     * frames before it is cleared.
     */
    private boolean achievementShowing;
    private int achievementTimer;
    private int achievementPhase;
    /**
     * Help text for scene 7. paintHelp wraps it on every frame to the text box width minus
     * textPadding, which is 190 pixels at the default sizes.
     */
    private String controlsText = "操作：\n2/4/6/8：控制光标移动;\n5：确认;\n1/3/7/9：选择要建造的炮塔;\n0：下一波敌人;\n#：游戏加速;\n左软键：菜单;\n炮台：\n(1键)机枪碉堡：\n基本的火力单位。可升级为狙击塔和重型机枪塔。\n(3键)火焰碉堡：\n可以攻击大面积敌人的单位。可升级为精炼燃油塔和超高温炽焰。\n(7键)火箭发射塔：\n对单体敌人造成巨大伤害的单位。可升级为核武器发射塔和拦截中心。\n(9键)科技中心：\n可以对敌人进行减速的单位。可升级为干扰终端和气象中心。\n保存游戏:\n每次保存游戏时才会覆盖上一次的存档.";
    private int itemsPerPage = 6;// 每页行数
    /**
     * Set while the main menu is drawn and cleared while the pause menu is drawn, so scene 7 knows
     * whether back leads to the menu or back into play.
     */
    private boolean openedFromMainMenu = true;
    /**
     * Text for the about screen, scene 6, wrapped and paged by drawAbout like the help text.
     */
    private String aboutText = "游戏名称：\n战争炮塔防御战\n开发商:\n示例游戏工作室\n客服电话:\n000-00000000\n客服邮箱:\nservice@game.example";

    /**
     * Sound setting. playMusic does nothing while it is clear, and hideNotify saves it so the
     * interrupt screen can restore it.
     */
    private boolean soundOn;
    /**
     * 0 for the campaign stage grid and 1 for the three later stages. It also selects the shorter
     * pause menu and skips the story briefing at level start.
     */
    private int gameMode;
    /**
     * menuBaseY is 302 minus this, the y that the main menu entry and its arrows are centred on:
     * 262 with the default.
     */
    private int menuBaseOffset = 40;

    /** 主菜单：0 为按任意键画面，1 为选项列表 */
    private int menuPhase = 1;
    private int menuBaseY = 302 - menuBaseOffset;
    /**
     * 0 asks whether to load the save, 1 reports that none exists. Back from 1 returns to 0.
     */
    private byte loadPromptState;

    /**
     * Row of the highlight within the visible page of achievements, from 0 to achievementsPerPage
     * - 1.
     */
    private int achievementCursor = 0;

    /**
     * Index of the first achievement on the page. The selected achievement is achievementScroll +
     * achievementCursor, which must stay below 13.
     */
    private int achievementScroll;

    private int achievementsPerPage = 5;

    /**
     * Shows the detail box of the selected achievement. Confirm toggles it, and while it is shown
     * up and down do nothing.
     */
    private boolean achievementDetailShown;
    /**
     * Build menu open. It takes the number keys and confirm in handleGameInput and is drawn by
     * paintHud.
     */
    private static boolean buildMenuOpen;
    /**
     * Tower panel open for the tower at selectedTower. It is drawn by paintState and takes the
     * sell, branch, confirm and back keys.
     */
    private static boolean towerPanelOpen;
    /**
     * Index in objects of the tower under the map cursor, set by updateAndDrawTowers each frame
     * and read by drawTowerPanel.
     */
    private int selectedTower;
    /**
     * Sell asked for from the tower panel. updateAndDrawTowers carries out the sale once the coin
     * effect has finished, and clears it.
     */
    private static boolean sellRequested;
    /**
     * Upgrade branch chosen in the tower panel: the 1 key sets the normal branch, the 3 key the
     * other one. The stat preview and the level 2 rebuild both read it.
     */
    private static boolean normalUpgrade = true;

    /**
     * Tower panel view: 1 shows the current stats and their change, 2 blanks the stats area.
     */
    private int panelView = 1;

    /** 本关是否处于波次刷兵中 */
    private static boolean waveActive = false;
    /** 两波之间等待的秒数 */
    private int barMax = 30;

    /**
     * Seconds waited since the last wave. The wait bar marker follows it, and the next wave is
     * called when it equals barMax.
     */
    private int barValue;

    /**
     * Width of the wait bar track in pixels. The marker sits barValue * barTrackWidth / barMax
     * pixels in.
     */
    private int barTrackWidth = 80;

    /** 游戏时间：时、分、秒 */
    private int[] playTime = new int[3];

    /**
     * Horizontal centre of the sliding banner in pixels. It runs from 0 to 120, holds there, then
     * moves on past 300.
     */
    private int slideX;
    /** 横幅每帧滑动的像素 */
    private int slideSpeed = 9;
    /**
     * animTick when the banner reached the centre, used to time its hold.
     */
    private int slideStartFrame;

    /**
     * Frames of running play. A second passes each time it is 1 modulo 1000 / frameDelay. In the
     * tutorial it only counts once event 27 is done.
     */
    private int gameTicks;
    /**
     * Frames the save message has been shown; the message hides past 20.
     */
    private int saveTipTimer;
    private boolean saveTipVisible;
    /**
     * Horizontal shake in pixels. paintScene shifts the view by it, flips its sign and shifts back
     * by the new value, which undoes the shift, so successive frames shake 3 pixels left and
     * right.
     */
    private int shakeOffset = 3;
    /**
     * Counts every third animTick while shaking; when it passes 5 the shake stops.
     */
    private int shakeFrame;
    private boolean shaking;

    /**
     * Rating of the cleared stage, 1 best and 5 worst; it selects the image /pingjia_N.png.
     */
    private int ratingIndex;

    /**
     * Frames spent in the rating state, so work meant to run once per clear runs only when it is
     * 1.
     */
    private int ratingFrames;
    private int ratingX = 70;
    private int ratingY = 35;
    /** 各关评价（1..5），0 为未通关 */
    private int[] stageRatings = new int[21];
    /**
     * Pause menu row pitch in pixels.
     */
    private int rowSpacing = 25;

    /**
     * Pause menu rows with gameMode 0; gameMode 1 has one fewer.
     */
    private int menuCount = 5;
    private int menuTop = 25;
    /**
     * The bomb skill animation is playing. On each of its frames removeDeadAndSort damages units
     * near the cursor.
     */
    private boolean bombActive;
    /**
     * Pixel constants for one screen layout. The values down to skillLabelSize are fixed sizes and
     * offsets, not derived from the canvas size.
     */
    private int buildX = 32;
    private int hudFillHeight = 41;
    private int hudLeft = 43;
    private int hpBarBottom = 25;
    private int goldTextX = 12;
    private int goldTextY = 17;
    private int portraitX = 10;
    private int portraitY = 8;
    private int skillIconX = 113;
    private int skillIconY = 11;
    private int skillLabelX = 138;
    private int skillLabelY = 14;
    private int skillLabelGap = 20;
    private int portraitSize = 23;
    private int skillIconSize = 21;
    private int skillLabelSize = 14;
    /**
     * Wait bar state in paintHud: 0 sliding in, 1 shown with the marker, 2 sliding out.
     */
    private byte barState = 0;
    /**
     * Wait bar y in pixels, from -10 when hidden up to 10 when shown.
     */
    private int barSlide;
    private int boxTextX = 32;
    private int boxTopMargin = 58;
    /**
     * Current and next values of three stats for the tower panel, stored as pairs: damage, radius,
     * then 100 minus the attack value.
     */
    private int[] towerStats = new int[6];
    private String[] statTexts = new String[6];
    /**
     * Size of the build and tower panel box, which is centred at x 120 and starts at y 5.
     */
    private int buildBoxW = 124;
    private int buildBoxH = 134;
    /**
     * Scroll position in pixels of the ticker drawn by drawScrollingText; drawDialog sets it back
     * to 0 for paged steps.
     */
    private int scrollOffset;
    private int scrollMax;
    /** 英雄技能就绪 */
    private boolean cooldownDone = true;
    /**
     * Seconds the current timed skill has run, for heroes 0 and 4.
     */
    private int skillTimer;
    /**
     * Buildable flag of each of the four tiles under the cursor, in the order top-left,
     * bottom-left, top-right, bottom-right.
     */
    private int[] cellBuildable = new int[4];
    /** 光标在炮塔上（格值 4） */
    private static boolean cursorOnTower = false;
    /**
     * Path of the effect loaded by startActionEffect, released when the effect has finished.
     */
    private String effectPath;
    /**
     * Units made so far of the type spawnUnits is currently working on.
     */
    private int spawnedOfType = 0;
    /**
     * Set once the current wave is fully spawned, and cleared again on a later frame when
     * spawnIndex has reached waveEnd, so the next wave can spawn.
     */
    private boolean waveSpawned;
    public static int canvasWidth = 240; //屏幕宽度
    public static int canvasHeight = 320; //屏幕高度
    /** 炮塔面板中已确认升级 */
    private static boolean upgradeRequested = false;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int dialogLine;
    private int dialogLineCount;
    private int dialogCharIndex;
    private int dialogTimer;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private int textScroll;
    /**
     * The one music player. stopMusic releases and nulls it, loadMusic replaces it.
     */
    private static Player musicPlayer;
    /** 支持的音频 MIME 类型 */
    private static String[] mediaTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
    /**
     * Compared by playMusic so an already chosen track is not restarted; stopMusic clears it.
     */
    private static String currentMusic = "";
    /**
     * x of the wipe's leading bar. It starts at the screen width and drops by 8 each frame until
     * it reaches 0.
     */
    private int wipeX = canvasWidth;
    /**
     * Keys and updates are taken only while set. setScene clears it and drawWipe sets it after the
     * wipe, so in scenes that draw the wipe keys are ignored for its 30 frames.
     */
    private boolean inputEnabled;
    /**
     * Twelve tile (x, y) pairs where the tutorial demo towers stand: column 1 and column 8, rows 3
     * to 13 in steps of 2.
     */
    private int[] demoTowerSpots = {
            1, 3, 1, 5, 1, 7, 1, 9, 1, 11, 1, 13, 8, 3, 8, 5, 8, 7, 8, 9, 8, 11, 8, 13
    };
    /**
     * Tower codes for the four demo sets, one row per tower type and one code per spot.
     * placeTowers decodes each as type * 100 + grade * 10 + branch digit.
     */
    private int[][] demoTowerCodes = {
            {100, 100, 150, 151, 160, 161, 100, 100, 150, 151, 160, 161},
            {200, 200, 250, 251, 260, 261, 200, 200, 250, 251, 260, 261},
            {300, 300, 350, 351, 360, 361, 300, 300, 350, 351, 360, 361},
            {400, 400, 450, 451, 460, 461, 400, 400, 450, 451, 460, 461}
    };
    /** 教程各步的完成标记 */
    static byte[] eventFlags = new byte[35];
    /**
     * Tutorial lines. drawDialog shows the line for the first unset event flag; from flag 9 on the
     * line index runs behind the flag number, because flags 8, 10, 12, 14 and 18 show no line.
     */
    private String[] dialogTexts = {
            "\u6b22\u8fce\u53c2\u52a0\u5b88\u536b\u5730\u7403\u7684\u7ec8\u6781\u6218\u5f79\uff01",
            "2/4/6/8\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c5\u952e\u4e3a\u786e\u8ba4\u3002",
            "\u9009\u6846\u5185\u5168\u7eff\u8272\u8868\u793a\u8be5\u5730\u5f62\u53ef\u5efa\u9020\u70ae\u5854\uff0c\u9009\u6846\u5185\u6709\u7ea2\u8272\u9009\u533a\u8868\u793a\u4e0d\u53ef\u5efa\u9020\u3002",
            "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u81f3\u7a7a\u5730\u4e0a\uff0c\u5e76\u6309\u4e0b5\u952e\uff0c\u5f00\u59cb\u5efa\u9020\u70ae\u5854\u3002",
            "\u63a5\u4e0b\u6765\uff0c\u8bf7\u9009\u62e9\u60a8\u60f3\u8981\u5efa\u9020\u7684\u70ae\u5854\u3002\u63091,3,7,9\u9009\u62e9\u76f8\u5e94\u70ae\u5854\uff0c5\u952e\u5efa\u9020\u3002",
            "\u73b0\u5728\uff0c\u8bf71\u952e\u9009\u62e9\u673a\u67aa\u7889\u5821\uff0c\u5e76\u63095\u5efa\u9020\u3002",
            "\u4e0b\u9762\u8ba9\u6211\u6f14\u793a\u4e00\u4e0b\u5404\u79cd\u70ae\u5854\u7684\u4f7f\u7528\u65b9\u6cd5\u3002",
            "\u673a\u67aa\u7889\u5821\uff081\u952e\uff09\u662f\u4e2d\u8ddd\u79bb\u7684\u5e38\u89c4\u6b66\u5668\uff0c\u6740\u4f24\u529b\u4e2d\u7b49\uff0c\u6027\u80fd\u7a33\u5b9a\uff0c\u662f\u5fc5\u4e0d\u53ef\u5c11\u7684\u57fa\u7840\u6b66\u5668\u3002\u53ef\u5347\u7ea7\u4e3a\u91cd\u578b\u673a\u67aa\u5854\u548c\u72d9\u51fb\u5854\u3002",
            "\u706b\u7130\u7889\u5821(3\u952e)\u662f\u8fd1\u8ddd\u79bb\u7684\u8303\u56f4\u6b66\u5668\uff0c\u5177\u6709\u6301\u7eed\u4f24\u5bb3\u7684\u6548\u679c\uff0c\u53ef\u4ee5\u5927\u9762\u79ef\u5730\u6d88\u706d\u654c\u4eba\u3002\u5347\u7ea7\u4e3a\u7cbe\u70bc\u71c3\u6cb9\u5854\u548c\u8d85\u9ad8\u6e29\u70bd\u7130\u3002",
            "\u706b\u7bad\u53d1\u5c04\u5854\uff087\u952e\uff09\u662f\u8fdc\u8ddd\u79bb\u7684\u7206\u70b8\u6b66\u5668\uff0c\u5177\u6709\u8f83\u9ad8\u7684\u6740\u4f24\u529b\uff0c\u662f\u6740\u6b7b\u5927\u578b\u602a\u7269\u7684\u91cd\u8981\u624b\u6bb5\u3002\u5347\u7ea7\u4e3a\u62e6\u622a\u4e2d\u5fc3\u548c\u6838\u6b66\u5668\u53d1\u5c04\u5854\u3002",
            "\u79d1\u6280\u4e2d\u5fc3\uff089\u952e\uff09\u662f\u4e2d\u8ddd\u79bb\u7684\u7275\u5236\u6b66\u5668\uff0c\u653b\u51fb\u9644\u5e26\u51cf\u901f\u6548\u679c\uff0c\u53ef\u4ee5\u4e3a\u5176\u4ed6\u7684\u70ae\u5854\u63d0\u4f9b\u652f\u63f4\u3002\u5347\u7ea7\u4e3a\u5e72\u6270\u7ec8\u7aef\u548c\u6c14\u8c61\u4e2d\u5fc3\u3002",
            "\u60a8\u5df2\u7ecf\u4e86\u89e3\u4e86\u6240\u6709\u70ae\u5854\u7684\u6027\u80fd\u4e86\uff0c\u73b0\u5728\u8bf7\u5c1d\u8bd5\u5efa\u90202\u4e2a\u70ae\u5854\u5427\u3002",
            "\u8bf7\u4efb\u610f\u5efa\u90202\u4e2a\u70ae\u53f0\u3002",
            "\u654c\u4eba\u53d1\u8d77\u8fdb\u653b\u4e86\uff0c\u4e0d\u8fc7\u6211\u4eec\u5df2\u7ecf\u505a\u4e86\u5145\u8db3\u7684\u51c6\u5907\uff0c\u6240\u4ee5\u4e0d\u7528\u62c5\u5fc3\u3002",
            "\u606d\u559c\uff0c\u60a8\u7684\u673a\u67aa\u5854\u5347\u7ea7\u4e86\u3002",
            "5\u952e\u9009\u62e9\u5347\u7ea7\u540e\u7684\u70ae\u5854\uff0c\u53ef\u4ee5\u8fdb\u884c\u5f3a\u5316\uff0c\u9700\u8981\u8017\u8d39\u4e00\u5b9a\u7684\u91d1\u94b1\u3002",
            "\u6709\u95ea\u52a8\u7bad\u5934\u7684\u8868\u793a\u8be5\u70ae\u5854\u53ef\u5347\u7ea7\u3002",
            "\u8bf75\u952e\u9009\u62e9\u70ae\u5854\u8fdb\u884c\u5347\u7ea7\u3002",
            "\u8bf7\u63095\u952e\u786e\u8ba4\u5347\u7ea7\u3002",
            "\u901a\u8fc7\u5347\u7ea7\uff0c\u60a8\u53ef\u4ee5\u63d0\u5347\u70ae\u5854\u7684\u706b\u529b\uff0c\u653b\u51fb\u8303\u56f4\u548c\u653b\u51fb\u9891\u7387\u3002\u5347\u7ea7\u70ae\u5854\u4e5f\u9700\u8981\u4e00\u5b9a\u7684\u91d1\u94b1\u3002\u9020\u5854\u8fd8\u662f\u5347\u7ea7\uff1f\u8fd9\u5c31\u9700\u8981\u60a8\u81ea\u5df1\u6743\u8861\u4e86\u3002\u4e0b\u9762\u4ecb\u7ecd\u4e00\u4e0b\u82f1\u96c4\u6280\u80fd\u3002\u6bcf\u4e2a\u82f1\u96c4\u90fd\u62e5\u6709\u72ec\u4e00\u65e0\u4e8c\u7684\u5f3a\u5927\u6280\u80fd\u3002\u6b66\u5668\u5927\u5e08\u7684\u6280\u80fd\u662f\u8ba9\u6240\u6709\u7684\u70ae\u53f0\u5c04\u901f\u63d0\u9ad850%\u3002",
            "*\u952e\u4f7f\u7528\u82f1\u96c4\u6280\u80fd\u3002",
            "\u82f1\u96c4\u6280\u80fd\u867d\u7136\u5f3a\u5927\uff0c\u4f46\u662f\u5374\u6709\u4e00\u5b9a\u7684\u51b7\u5374\u65f6\u95f4\uff0c\u6240\u4ee5\u8bf7\u52a1\u5fc5\u5408\u7406\u4f7f\u7528\u3002\u597d\u4e86\uff0c\u6211\u4eec\u4f3c\u4e4e\u5df2\u7ecf\u6ca1\u6709\u4ec0\u4e48\u53ef\u505a\u7684\u4e86\uff0c\u4f46\u662f\u654c\u4eba\u8fd8\u6ca1\u6709\u6765\uff0c\u600e\u4e48\u529e\uff1f",
            "\u901a\u8fc7\u5c4f\u5e55\u6b63\u4e0a\u65b9\u7684\u5730\u56fe\uff0c\u6211\u4eec\u53ef\u4ee5\u5f97\u77e5\u4e0b\u4e00\u6ce2\u602a\u7269\u5230\u6765\u7684\u65f6\u95f4\u3002\u5982\u679c\u60a8\u5df2\u7ecf\u505a\u597d\u4e86\u4e00\u5207\u51c6\u5907\uff0c\u8bf7\u63090\u952e\uff0c\u76f4\u63a5\u53ec\u5524\u4e0b\u4e00\u6ce2\u602a\u7269\u3002",
            "\u63090\u952e\uff0c\u76f4\u63a5\u8df3\u8fc7\u7b49\u5f85\u9636\u6bb5\uff0c\u8fdb\u5165\u4e0b\u4e00\u8f6e\u6218\u6597\u3002",
            "\u6ce8\u610f\uff01\u6709\u4e9b\u654c\u4eba\u53d7\u5230\u653b\u51fb\u540e\u662f\u4f1a\u6682\u65f6\u9690\u5f62\u7684\uff0c\u4e0d\u8fc7\u4ed6\u4eec\u4e5f\u53ea\u80fd\u9690\u5f62\u4e00\u6b21\uff0c\u6240\u4ee5\u5bf9\u4ed8\u4ed6\u4eec\u7684\u6700\u597d\u529e\u6cd5\u5c31\u662f\u5206\u6563\u5730\u5efa\u9020\u70ae\u5854\u3002",
            "\u4e0d\u540c\u602a\u7269\u6709\u4e0d\u540c\u7684\u7279\u6027\uff0c\u5982\u679c\u60f3\u67e5\u770b\u6bcf\u79cd\u602a\u7269\u7684\u5177\u4f53\u7279\u70b9\uff0c\u8bf7\u8fdb\u5165\u201c\u5e2e\u52a9\u201d\u67e5\u770b\u3002",
            "#\u952e\u53ef\u4ee5\u5927\u5e45\u52a0\u5feb\u6e38\u620f\u901f\u5ea6\u3002",
            "\u5728\u5c4f\u5e55\u4e0b\u65b9\u53ef\u4ee5\u67e5\u770b\u57fa\u5730\u7684\u5269\u4f59\u8840\u91cf\u548c\u91d1\u94b1\uff0c\u4fdd\u6301\u6ee1\u8840\u901a\u5173\u4f1a\u83b7\u5f97\u6700\u9ad8\u7684\u8bc4\u4ef7\u3002",
            "\u5728\u201c\u5e2e\u52a9\u201d\u4e2d\u53ef\u4ee5\u67e5\u770b\u70ae\u5854\u548c\u602a\u7269\u7684\u7279\u70b9\u3002",
            "\u6211\u4e0d\u8ba4\u4e3a\u6211\u8fd8\u6709\u4ec0\u4e48\u53ef\u4ee5\u6559\u4f60\u7684\u4e86\uff0c\u5982\u679c\u8fd8\u6709\u4e0d\u660e\u767d\u7684\uff0c\u8bf7\u53c2\u8003\u201c\u5e2e\u52a9\u201d\u3002"
    };
    /**
     * Lines of the current paged text after wrapping, or null when none is shown.
     */
    private String[] wrappedLines = null;
    /**
     * Page shown in the current paged text, counted from 0.
     */
    private int pageIndex = 0;
    /**
     * Line count of the current wrapped text, updated while drawing and read by the paging code on
     * the next frame.
     */
    private int lineCount = 0;
    /**
     * Lines shown per page in the tutorial dialog and the story box.
     */
    private int linesPerPage = 2;
    /**
     * Whether drawDialog draws the panel and border behind the text.
     */
    private boolean dialogBoxVisible;
    private int resultScore;
    private int resultKills;
    private int resultGold;
    private int resultLives;
    private int resultTime;
    private int resultBonus;
    private int resultTotal;
    /**
     * 1 makes drawDialog draw the portrait above the dialog box; steps that set 0 show the box
     * without it.
     */
    private byte portraitId;
    /**
     * Map pixel position of the cursor when the tutorial's first tower was built, used by step 14
     * to rebuild a tower there.
     */
    private int firstTowerX;
    private int firstTowerY;
    /**
     * Name of the record store; record 1 holds the only save.
     */
    private String recordName = "TD";
    /**
     * Tower data read from the save: tile pairs, packed codes and totalDamage, one entry per
     * tower.
     */
    private int[] savedTowerPositions;
    private int[] savedTowerCodes;
    private int[] savedTowerDamage;
    /**
     * Unit data read from the save for slots waveStart to waveEnd - 1: tile pairs, packed codes
     * and hp.
     */
    private int[] unitPositions;
    private int[] unitTypes;
    private int[] unitHp;
    private RecordStore recordStore;
    /**
     * Scene and sound setting saved by hideNotify, restored when the player leaves scene 19.
     */
    private byte sceneBeforeInterrupt;
    private boolean soundBeforeInterrupt;
    /** 各关卡的任务简报文本 */
    private static String[] briefingTexts = {"",
            "\u8fd9\u662f\u4f60\u7684\u7b2c\u4e00\u6b21\u5b9e\u6218\uff0c\u5f88\u7d27\u5f20\u5427\uff1f",
            "\u8fd8\u597d\u8fd9\u91cc\u7684\u5730\u5f62\u5e76\u590d\u6742\uff0c\u53ea\u662f\u4e00\u4e2a\u7b80\u5355\u7684U\u578b\u8def\u53e3\u3002",
            "\u5408\u7406\u8fd0\u7528\u4f60\u7684\u91d1\u94b1\uff0c\u91cd\u70b9\u4fdd\u62a4\u5165\u53e3\u5904\u548c\u57fa\u5730\u9644\u8fd1",
            "\u795d\u4f60\u597d\u8fd0\u3002                     ",
            "\u4f5c\u4e3a\u4e00\u4e2a\u5408\u683c\u7684\u65b0\u6307\u6325\u5b98\uff0c\u4e4b\u524d\u7684\u90fd\u53ea\u662f\u70ed\u8eab\u800c\u5df2\uff0c\u8fd9\u624d\u662f\u60a8\u7b2c\u4e00\u573a\u771f\u6b63\u7684\u6218\u6597\u3002",
            "\u6839\u636e\u5730\u5f62\u6765\u770b\uff0c\u654c\u4eba\u4f1a\u4ece\u4e0a\u65b9\u4fb5\u5165\u6211\u519b\u9635\u5730\uff0c\u5728\u4e2d\u95f4\u7684\u5e7f\u9614\u9ad8\u5730\u8bbe\u4e0b\u5927\u91cf\u7684\u9632\u5fa1\uff0c\u5e94\u8be5\u4f1a\u6709\u4e0d\u9519\u7684\u6548\u679c\u3002",
            "\u6ce8\u610f\u53ca\u65f6\u8865\u5145\u548c\u5f3a\u5316\u70ae\u5854\uff0c\u80dc\u5229\u5e94\u8be5\u4e0d\u6210\u95ee\u9898\u3002",
            "\u8fd9\u91cc\u662f\u4e2a\u654c\u4eba\u5fc5\u987b\u5206\u5175\u524d\u8fdb\u7684\u72ed\u7a84\u5c71\u8c37\u3002",
            "\u4e0d\u8fc7\u5e78\u8fd0\u7684\u662f\uff0c\u8fd9\u91cc\u7684\u9ad8\u5730\u8f83\u591a\uff0c\u9632\u5fa1\u7684\u5206\u5e03\u4e0d\u4f1a\u53d7\u5230\u592a\u591a\u9650\u5236\u3002",
            "\u4e2d\u95f4\u7684\u9ad8\u5730\u5e94\u8be5\u662f\u4f18\u5148\u5efa\u9020\u7684\u533a\u57df\u3002",
            "\u53c8\u662f\u4e00\u4e2a\u9700\u8981\u53cc\u7ebf\u4f5c\u6218\u7684\u6218\u573a\u3002",
            "\u6218\u573a\u5e7f\u9614\uff0c\u9ad8\u5730\u5206\u5e03\u4e5f\u540c\u6837\u5e7f\u9614\u3002",
            "\u654c\u4eba\u6700\u7ec8\u90fd\u5c06\u96c6\u4e2d\u4e8e\u4e0b\u65b9\u7684\u9053\u53e3\uff0c\u90a3\u91cc\u7edd\u5bf9\u4e0d\u5bb9\u6709\u6240\u758f\u5ffd\u3002",
            "\u6ca1\u9519\uff0c\u5982\u4f60\u6240\u89c1\uff0c\u8fd9\u91cc\u662f\u4e2a\u5178\u578b\u7684\u4e09\u5c94\u53e3\u3002",
            "\u60f3\u5b88\u4f4f\u8fd9\u91cc\uff0c\u4e00\u5b9a\u8981\u6ce8\u610f\u51fa\u53e3\u548c\u5165\u53e3\u7684\u5e03\u9632\u3002",
            "\u8c28\u614e\u8fd0\u7528\u60a8\u7684\u8d44\u91d1\uff0c\u8981\u505a\u5230\u6709\u7684\u653e\u77e2\u3002",
            "\u66f2\u6298\u72ed\u7a84\u7684\u5ce1\u8c37\uff0c\u8fd9\u662f\u4e00\u4e2a\u4f0f\u51fb\u7684\u7edd\u4f73\u5730\u70b9\u3002",
            "\u57fa\u5730\u9644\u8fd1\u7684\u5c94\u53e3\u53ef\u80fd\u4f1a\u5206\u6563\u6211\u65b9\u4e00\u90e8\u5206\u706b\u529b\u3002",
            "\u4e0d\u8fc7\u53ea\u8981\u4e25\u5bc6\u5e03\u9632\uff0c\u654c\u4eba\u7684\u673a\u4f1a\u5e76\u4e0d\u5927\u3002",
            "\u8fd9\u6b21\u60a8\u7684\u6311\u6218\u6765\u4e86\uff0c\u4e24\u5ea7\u57fa\u5730\u540c\u65f6\u53d7\u5230\u602a\u7269\u7684\u5a01\u80c1\u3002",
            "\u65e0\u8bba\u54ea\u4e00\u5ea7\u90fd\u5e02\u9677\u843d\uff0c\u6211\u65b9\u90fd\u4f1a\u635f\u5931\u60e8\u91cd\u3002",
            "\u60f3\u51fa\u4e00\u4e2a\u9c7c\u4e0e\u718a\u638c\u517c\u5f97\u7684\u529e\u6cd5\u5427\u3002",
            "\u8fd9\u4e00\u6218\u6050\u6015\u6bd4\u4e4b\u524d\u7684\u90fd\u8981\u8270\u82e6\u3002",
            "\u5c3d\u7ba1\u60a8\u4e5f\u66fe\u7ecf\u540c\u65f6\u5b88\u4f4f\u8fc7\u4e24\u5ea7\u57fa\u5730\uff0c\u4f46\u80af\u5b9a\u4e0d\u662f\u5728\u8fd9\u79cd\u5bb9\u6613\u8ba9\u4eba\u8ff7\u8def\u7684\u5ce1\u8c37\u3002",
            "\u5165\u53e3\u5904\u65e0\u7591\u662f\u6700\u4e3a\u5173\u952e\u7684\u5730\u70b9\uff0c\u4f46\u4e5f\u522b\u5bf9\u9690\u5f62\u7684\u654c\u4eba\u6389\u4ee5\u8f7b\u5fc3\u3002",
            "\u4e00\u4e2a\u87ba\u65cb\u5f0f\u7684\u5c71\u8c37\uff0c\u8868\u9762\u770b\u4e0a\u53bb\u4f3c\u4e4e\u975e\u5e38\u8f7b\u677e\u3002",
            "\u4f46\u4e5f\u522b\u6389\u4ee5\u8f7b\u5fc3\uff0c\u6562\u6765\u5543\u786c\u9aa8\u5934\u7684\u5f80\u5f80\u662f\u90a3\u4e9b\u6700\u75af\u72c2\u7684\u72d7\u3002",
            "\u53ef\u7591\u6446\u8bbe\u70ae\u5854\u7684\u5730\u65b9\u5e76\u4e0d\u591a\uff0c\u5408\u7406\u5229\u7528\u5427\u3002",
            "\u8fd9\u6761\u66f2\u6298\u5c71\u8c37\u7684\u5c3d\u5934\u662f\u6211\u4eec\u7684\u57fa\u5730\u3002",
            "\u5730\u5f62\u5e76\u4e0d\u96be\u628a\u63e1\uff0c\u5206\u6bb5\u5e03\u7f6e\u706b\u529b\uff0c\u9010\u6b65\u524a\u5f31\u654c\u4eba\u5427\u3002",
            "\u4e00\u4e2a\u5145\u6ee1\u53d8\u6570\u7684\u6218\u573a\uff0c\u5c94\u8def\u53e3\u5f88\u591a\u3002",
            "\u4e00\u5171\u6709\u4e24\u5ea7\u57fa\u5730\u9700\u8981\u5b88\u536b\uff0c\u4e0d\u8bba\u662f\u54ea\u4e00\u8fb9\u90fd\u4e0d\u53ef\u4ee5\u6389\u4ee5\u8f7b\u5fc3\u3002",
            "\u62a2\u5360\u5165\u53e3\u5904\u7684\u9ad8\u5730\uff0c\u96c6\u4e2d\u706b\u529b\u6253\u51fb\u654c\u4eba\u3002",
            "\u8fd9\u4e00\u6218\u53c8\u5c06\u8003\u9a8c\u60a8\u7684\u51b3\u7b56\u80fd\u529b\u3002",
            "\u66f2\u6298\u7684\u9053\u8def\u548c\u5c94\u8def\u7ed3\u5408\uff0c\u6784\u6210\u4e00\u4e2a\u5f88\u96be\u96c6\u4e2d\u6253\u51fb\u654c\u4eba\u7684\u533a\u57df\u3002",
            "\u4e0d\u8981\u758f\u5ffd\u4efb\u4f55\u4e00\u5757\u533a\u57df\u7684\u5e03\u9632\uff0c\u8981\u8003\u8651\u5468\u5168\u3002",
            "\u4e00\u4e2a\u6f2b\u957f\u800c\u5bd2\u51b7\u7684\u5ce1\u8c37\uff0c\u654c\u4eba\u5c06\u5206\u522b\u8fdb\u653b\u4e0a\u65b9\u548c\u4e0b\u65b9\u7684\u4e24\u4e2a\u57fa\u5730\u3002",
            "\u654c\u4eba\u5df2\u7ecf\u8d8a\u6765\u8d8a\u5f3a\u5927\u4e86\uff0c\u5347\u7ea7\u9ad8\u7ea7\u70ae\u5854\u7684\u540c\u65f6\uff0c\u8981\u6ce8\u610f\u5408\u7406\u642d\u914d\u3002",
            "\u5230\u4e86\u505a\u51fa\u51b3\u5b9a\u7684\u65f6\u5019\u4e86\u3002",
            "\u7a76\u7adf\u8981\u91cd\u70b9\u5e03\u9632\u54ea\u5ea7\u57fa\u5730\u5462\uff1f\u6050\u6015\u53ea\u6709\u4e0a\u5e1d\u77e5\u9053\u4e86\u3002",
            "\u8fd9\u662f\u6700\u540e\u4e00\u6218\u4e86\uff0c\u654c\u4eba\u5df2\u7ecf\u503e\u5de2\u51fa\u52a8\u3002",
            "\u5728\u8fd9\u91cc\u5f7b\u5e95\u6253\u8d25\u5b83\u4eec\uff0c\u6291\u6216\u662f\u88ab\u5b83\u4eec\u6bc1\u706d\u3002",
            "\u4eba\u7c7b\u7684\u547d\u8fd0\u638c\u63e1\u5728\u60a8\u7684\u624b\u91cc\u3002"};
    /**
     * Hero shown in hero select, from 0 to 6, wrapping at both ends.
     */
    private int heroIndex = 0;
    private int heroOffsetX = 40;
    private int fadeLevel = 12;
    private int flashTimer2 = 4; //动画相关
    private int pageIndex2 = 0;
    /**
     * Text is wrapped to textBoxWidth minus this, 190 pixels at a width of 240.
     */
    private int textPadding = 50;
    private int readPos = 0;
    /**
     * Height of the dialog and story box; boxTop is computed from it.
     */
    private int textBoxHeight = 70;
    /** 文本框纵跨 y 209 到 279 */
    private int boxTop = 279 - textBoxHeight;
    /**
     * Width of the text box and the base of every wrap width.
     */
    private int textBoxWidth = canvasWidth;
    /** 各关剧情在 briefingTexts 中的起始下标 */
    private int[] storyStartIndex = {
            0, 1, 5, 8, 11, 14, 17, 20, 23, 26, 29, 31, 34, 37, 39, 41
    };
    /**
     * Index into briefingTexts of the line shown in the story state.
     */
    private int storyIndex = 1;
    /**
     * Set on a 128-pixel-wide screen, which plays the short three-image intro instead of the
     * animated one.
     */
    private boolean smallScreenIntro;
    /**
     * Intro music was started; the intro then also waits for it to stop before opening the menu.
     */
    private boolean introMusicOn;
    /**
     * First phase of the large-screen intro, showing the game logo alone for about 20 frames.
     */
    private boolean fadeIn = true;
    /**
     * The large-screen intro is waiting for the answer to the sound prompt.
     */
    private boolean askingSound = true;
    private boolean hintsEnabled = true;
    /**
     * Frame counter of the intro phases, reset between them.
     */
    private int animFrame2;
    private Image gameLogo;
    private Image soundAskImage;
    private Image background = null; //背景图
    private Image[] introLogos;
    /**
     * Screen size saved when the intro starts.
     */
    private int screenWidth;
    /**
     * Row of introFrames being drawn; reset to 0 when the intro ends.
     */
    private static int introFrameIndex = 0;
    private Image logo51Image = null;
    private Image logo52Image = null;
    private int screenHeight;
    /**
     * Centre x of the three intro logo columns, recomputed in setScene from the screen width.
     */
    private int[] logoX = {
            48, 120, 190
    };
    /**
     * introFrames reads this array by index 0 to 6 and must stay declared after it. Reordering
     * or shortening the array changes or breaks those rows.
     */
    private int[] logoYOffsets = {
            16, 14, 5, 1, -3, -2, 2
    };
    /**
     * introFrames reads indices 0 to 3 of this array, so it must keep at least four entries and
     * stay declared above that table.
     */
    private int[] logo5Codes = {
            18, 15, -2, 0
    };
    /**
     * Base y of the intro logos; setScene sets it to half the screen height minus 80.
     */
    private int logoTop = 72;
    /**
     * Delay value stored in most introFrames rows.
     */
    private static int introFrameDelay = 40;
    /**
     * Every row is seven ints except rows 3 and 10, which carry an eighth value. The last slot is
     * introFrameDelay (40) in all rows but the first (500) and the last (1000). Values are copied from
     * logoYOffsets and logo5Codes when the object is built, so later writes to those arrays do
     * not reach this table.
     */
    private int[][] introFrames = {
            {2, logoYOffsets[6], 0, logoYOffsets[6], 1, logoYOffsets[6], 500},
            {2, logoYOffsets[2], 0, logoYOffsets[2], 1, logoYOffsets[2], introFrameDelay},
            {2, logoYOffsets[1], 0, logoYOffsets[1], 1, logoYOffsets[1], introFrameDelay},
            {2, logoYOffsets[0], 0, logoYOffsets[0], 1, logoYOffsets[0], introFrameDelay, 2},
            {-1, logo5Codes[0], -1, logo5Codes[0], -1, logo5Codes[0], introFrameDelay},
            {-1, logo5Codes[0], 5, logo5Codes[0], -1, logo5Codes[0], introFrameDelay},
            {-1, logo5Codes[0], 5, logo5Codes[1], -1, logo5Codes[0], introFrameDelay},
            {-1, logo5Codes[0], 5, logo5Codes[2], -1, logo5Codes[0], introFrameDelay},
            {-1, logo5Codes[0], 5, logo5Codes[3], -1, logo5Codes[0], introFrameDelay},
            {-1, logo5Codes[0], 5, logo5Codes[0], -1, logo5Codes[0], introFrameDelay},
            {-1, logo5Codes[0], 5, logo5Codes[1], 5, logo5Codes[0], introFrameDelay, 1},
            {-1, logo5Codes[0], 5, logo5Codes[2], 5, logo5Codes[1], introFrameDelay},
            {5, logo5Codes[0], 5, logo5Codes[3], 5, logo5Codes[2], introFrameDelay},
            {5, logo5Codes[1], 5, logo5Codes[0], 5, logo5Codes[3], introFrameDelay},
            {5, logo5Codes[2], 5, logo5Codes[1], 5, logo5Codes[0], introFrameDelay},
            {5, logo5Codes[3], 5, logo5Codes[2], 5, logo5Codes[1], introFrameDelay},
            {5, logo5Codes[0], 5, logo5Codes[3], 5, logo5Codes[2], introFrameDelay},
            {5, logo5Codes[1], 5, logo5Codes[0], 5, logo5Codes[3], introFrameDelay},
            {5, logo5Codes[2], 2, logoYOffsets[0], 5, logo5Codes[0], introFrameDelay},
            {5, logo5Codes[3], 2, logoYOffsets[1], 5, logo5Codes[1], introFrameDelay},
            {5, logo5Codes[0], 2, logoYOffsets[2], 5, logo5Codes[2], introFrameDelay},
            {5, logo5Codes[1], 2, logoYOffsets[3], 5, logo5Codes[3], introFrameDelay},
            {5, logo5Codes[2], 2, logoYOffsets[4], 5, logo5Codes[0], introFrameDelay},
            {5, logo5Codes[3], 2, logoYOffsets[5], 5, logo5Codes[1], introFrameDelay},
            {3, logoYOffsets[0], 2, logoYOffsets[6], 5, logo5Codes[2], introFrameDelay},
            {3, logoYOffsets[1], 2, logoYOffsets[6], 5, logo5Codes[3], introFrameDelay},
            {3, logoYOffsets[2], 2, logoYOffsets[6], 5, logo5Codes[0], introFrameDelay},
            {3, logoYOffsets[3], 2, logoYOffsets[6], 5, logo5Codes[1], introFrameDelay},
            {3, logoYOffsets[4], 2, logoYOffsets[6], 5, logo5Codes[2], introFrameDelay},
            {3, logoYOffsets[5], 2, logoYOffsets[6], 5, logo5Codes[3], introFrameDelay},
            {4, logoYOffsets[0], 2, logoYOffsets[6], 3, logoYOffsets[6], introFrameDelay},
            {4, logoYOffsets[1], 2, logoYOffsets[6], 3, logoYOffsets[6], introFrameDelay},
            {4, logoYOffsets[2], 2, logoYOffsets[6], 3, logoYOffsets[6], introFrameDelay},
            {4, logoYOffsets[6], 2, logoYOffsets[6], 3, logoYOffsets[6], 1000},
    };
    /**
     * Images for the more-games and leaving screens. They are loaded on first draw and dropped
     * when those screens are left.
     */
    private static Image moreImage;
    private static Image lastImage;

    /**
     * Scene number of the opening intro, the first scene the constructor sets.
     */
    private static final byte SCENE_INTRO = 21;
    /**
     * Units of the level that have started dying, escaped ones included. A wave is over when it
     * equals waveEnd.
     */
    public static int finishedCount;
    /**
     * Selected entry on stage select: 0 to stageCount - 1 in the grid, 0 to 2 with gameMode 1.
     */
    private int stageCursor;
    /**
     * Stages in the campaign grid.
     */
    private int stageCount = 15;
    /**
     * Columns of the stage grid; cells are 38 pixels apart across and 37 down.
     */
    private int levelColumns = 5;
    /**
     * The large-screen intro logos are animating through introFrames.
     */
    private boolean introAnimating;
    private int comboCount;
    /**
     * Frames counted toward the next cooldown second.
     */
    private int cooldownTicks;
    /**
     * Cooldown seconds passed; the skill is ready again when this equals the hero's
     * GameConfig.skillCooldowns entry.
     */
    private int cooldownCount;
    /**
     * One past the last revealed unit. Slots waveStart to activeCount - 1 are sorted, drawn and
     * attacked.
     */
    public static int activeCount;
    /**
     * units index the snipe skill aims at.
     */
    private int snipeTarget;
    /**
     * Frames a key has been held. From 6 on, cursor moves read the held mask and so repeat on
     * every frame.
     */
    private int holdFrames;


    private static final int SLOT_H   = 21; //插槽高度
    private static final int ICON_H  = 15; //图标高度
    private static final int SLOT_W  = 20; //插槽宽度
    /**
     * Frames the scope has been shown; the shot lands after 20.
     */
    private int flashTimer;
    /**
     * Offsets used to place the hidden followers of a dying type 5 unit.
     */
    private int offsetDx;
    private int offsetDy;
/**
 * Position and totalDamage of a level 2 tower while it is replaced by its upgraded form.
 */
private int upgradeX;
private int upgradeY;
private int upgradeDamage;

    /**
     * Opens the record store, makes the tile map, switches to full-screen mode, loads three icons
     * and starts the intro scene.
     */
    public GameScreen(CMidlet midlet) {
        // Opened with create set, so the store exists before any save or load; handleLoadInput
        // opens it again when it reads.
        openStore();

        //地图区域初始化
        tileMap = new TileMap();
        setFullScreenMode(true);

        icons[0] = ImageLoader.load("/p0.png");
        icons[1] = ImageLoader.load("/p1.png");
        icons[2] = ImageLoader.load("/p2.png");
        // The intro is the first scene; when it ends it opens the main menu.
        setScene(SCENE_INTRO);
    }

    /**
     * Handles the input of the current scene, advances its state, draws it and
     * then waits for the rest of the frame time.
     */
    protected final void paint(Graphics g) {
        // Saved so fillScreen, drawWipe and the other helpers draw into this frame.
        screenGraphics = g;
        g.setFont(font);
        try {
            // Frame start time, used at the end to sleep only for what is left of the frame.
            long startTime = System.currentTimeMillis();
            // pressed is this frame's copy of new presses. Clearing the field means a press is
            // seen by this frame only.
            int pressed = pressedKeys;
            pressedKeys = 0;
            // held is taken before released bits are removed, so a key released during this frame
            // still counts as held for it.
            int held = heldKeys;
            // For a key that was pressed and then released, the bit is set in both masks, so the
            // XOR clears it from heldKeys.
            heldKeys ^= releasedKeys;
            releasedKeys = 0;
            // The inner try keeps an exception in one scene from skipping the sleep and the next
            // repaint below.
            try {
                // First switch: input and state changes for the current scene.
                switch (currentScene) {
                    case 1://sound prompt
                        // Confirm (fire or left soft key) turns sound on and starts menu music,
                        // the right soft key turns it off, and both go on to the any-key screen,
                        // scene 2.
                        if ((toInputBits(pressed) & 0x20) == 0 && (toInputBits(pressed) & 0x10) == 0) {
                            if ((toInputBits(pressed) & 0x40) != 0) {
                                soundOn = false;
                                setScene((byte) 2);
                            }
                            break;
                        }
                        soundOn = true;
                        playMusic("menu", true, 1);
                        setScene((byte) 2);
                        break;
                    case 2:
                        continueOnAnyKey();
                        break;
                    case 3://main menu
                        // Phase 0 is a press-any-key screen. With the default of 1 the entry list
                        // is shown at once.
                        if (menuPhase == 0) {
                            if (keyDown) {
                                menuPhase = 1;
                            }
                            break;
                        }
                        // Left and right step through the nine entries and wrap at both ends; for
                        // example, left from entry 0 goes to entry 8.
                        if ((toInputBits(pressed) & 1) != 0) {
                            if (mainMenuIndex <= 0) {
                                mainMenuIndex = menuLabels.length - 1;
                                break;
                            }
                            mainMenuIndex--;
                            break;
                        }
                        if ((toInputBits(pressed) & 2) != 0) {
                            if (mainMenuIndex >= menuLabels.length - 1) {
                                mainMenuIndex = 0;
                                break;
                            }
                            mainMenuIndex++;
                            break;
                        }
                        // Only fire or the left soft key picks the highlighted entry.
                        if ((toInputBits(pressed) & 0x20) == 0 && (toInputBits(pressed) & 0x10) == 0) {
                            break;
                        }
                        switch (mainMenuIndex) {
                            case 0:
                                // The menu images are freed before leaving for screens that load
                                // their own.
                                releaseMenuImages();
                                // gameMode chooses the stage set used by stage select: 0 is the
                                // grid of normal stages, and 1 is the row of three stages numbered
                                // 16 to 18.
                                gameMode = 0;
                                // tutorialPending decides whether starting a game opens
                                // the tutorial (scene 14) or stage select (scene 15). It is
                                // cleared when the tutorial ends or is skipped.
                                if (tutorialPending) {
                                    setScene((byte) 14);
                                    break;
                                }
                                setScene((byte) 15);
                                break;
                            // Continue opens the load prompt, scene 18.
                            case 1:
                                setScene((byte) 18);
                                break;
                            // Entry 2 starts the three-stage set. stageCursor is reset because a
                            // grid cursor could be past 2.
                            case 2:
                                releaseMenuImages();
                                gameMode = 1;
                                stageCursor = 0;
                                if (tutorialPending) {
                                    setScene((byte) 14);
                                    break;
                                }
                                setScene((byte) 15);
                                break;
                            // Entry 3 opens the more-games screen, scene 50, and stops the music.
                            case 3:
                                setScene((byte) 50);
                                stopMusic();
                                break;
                            case 4:
                                // soundOn is set together with playMusic("menu") and cleared
                                // together with stopMusic, so this entry toggles sound.
                                if (soundOn) {
                                    soundOn = false;
                                    stopMusic();
                                    break;
                                }
                                soundOn = true;
                                playMusic("menu", true, 1);
                                break;
                            case 5:
                                setScene((byte) 17);
                                break;
                            case 6:
                                releaseMenuImages();
                                setScene((byte) 7);
                                break;
                            case 7:
                                releaseMenuImages();
                                setScene((byte) 6);
                                break;
                            // Exit goes to the leaving screen, scene 8, with the music stopped.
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
                        // items per page and a lineCount of 13, indices 0, 1 and 2 are valid, and
                        // index 3 gives 18, which is 13 or more, so it resets.
                        if (pageIndex * itemsPerPage >= lineCount) {
                            dialogBoxVisible = false;
                            pageIndex = 0;
                        }
                        // Left moves back a page and stops at page 0; right moves on and wraps to
                        // page 0 after the last.
                        if ((toInputBits(pressed) & 1) != 0) {
                            if (pageIndex - 1 < 0) {
                                pageIndex = 0;
                            } else {
                                pageIndex--;
                            }
                        } else if ((toInputBits(pressed) & 2) != 0) {
                            // Moving down clamps pageIndex to lineCount - 1 and then applies the
                            // same wrap rule as above.
                            pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                            if (pageIndex * itemsPerPage >= lineCount) {
                                dialogBoxVisible = false;
                                pageIndex = 0;
                            }
                        }
                        // The right soft key leaves the about screen for the main menu with paging
                        // reset.
                        if ((toInputBits(pressed) & 0x40) != 0) {
                            pageIndex = 0;
                            dialogBoxVisible = false;
                            setScene((byte) 3);
                        }
                        break;
                    case 7://paged text, reachable from the game too
                        if (pageIndex * itemsPerPage >= lineCount) {
                            dialogBoxVisible = false;
                            pageIndex = 0;
                        }
                        if ((toInputBits(pressed) & 1) != 0) {
                            if (pageIndex - 1 < 0) {
                                pageIndex = 0;
                            } else {
                                pageIndex--;
                            }
                        } else if ((toInputBits(pressed) & 2) != 0) {
                            pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                            if (pageIndex * itemsPerPage >= lineCount) {
                                dialogBoxVisible = false;
                                pageIndex = 0;
                            }
                        }
                        if ((toInputBits(pressed) & 0x40) != 0) {
                            pageIndex = 0;
                            dialogBoxVisible = false;
                            // openedFromMainMenu decides where back leads. If it is set, the text returns
                            // to the main menu. Otherwise play resumes in scene 9 with input on
                            // and gameState 2.
                            if (openedFromMainMenu) {
                                setScene((byte) 3);
                                break;
                            }
                            setScene((byte) 9);
                            inputEnabled = true;
                            gameState = 2;
                        }
                        break;
                    case 8:
                        // On the leaving screen confirm goes on to scene 51, and back returns to
                        // the saved scene with its music.
                        if ((toInputBits(pressed) & 0x20) == 0 && (toInputBits(pressed) & 0x10) == 0) {
                            if ((toInputBits(pressed) & 0x40) != 0) {
                                moreImage = null;
                                lastImage = null;
                                // returnScene holds the scene to go back to. Returning to play
                                // also needs gameState 2, and menu music restarts only if sound is
                                // on.
                                setScene(returnScene);
                                if (returnScene == 9) {
                                    gameState = 2;
                                }
                                if (soundOn) {
                                    playMusic("menu", true, 1);
                                }
                            }
                            break;
                        }
                        setScene((byte) 51);
                        break;
                    case 9://playing
                        // Play takes no keys until the wipe has turned input on.
                        if (inputEnabled) {
                            handleGameInput(pressed, held);
                        }
                        break;
                    // Each frame works only on the first event flag still at 0. Text steps page
                    // the dialog on confirm, action steps pass selected keys to handleGameInput,
                    // and count steps wait for finishedCount. Setting the flag moves on to the
                    // next step, and drawDialog picks the text by the same rule.
                    case 14://guided tutorial, one step after another
                        if (inputEnabled) {
                            // The right soft key skips the tutorial for good and opens stage
                            // select.
                            if ((toInputBits(pressed) & 0x40) != 0) {
                                tutorialPending = false;
                                unloadLevel();
                                setScene((byte) 15);
                                break;
                            }
                            if (eventFlags[0] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    // A text step finishes only once pageIndex * linesPerPage
                                    // reaches lineCount, or when the text is a single line. For
                                    // example, with 3 lines per page and 7 lines, pageIndex must
                                    // be at least 3, because 2 * 3 = 6 is still below 7.
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[0] = 1;
                                }
                                break;
                            }
                            if (eventFlags[1] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[1] = 1;
                                }
                                break;
                            }
                            if (eventFlags[2] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[2] = 1;
                                }
                                break;
                            }
                            // In this step mapHeight and mapWidth are forced to fixed values on
                            // every frame. Only direction bits reach handleGameInput until a confirm
                            // arrives while canPlace is true.
                            if (eventFlags[3] == 0) {
                                mapHeight = 279;
                                mapWidth = 240;
                                if ((toInputBits(pressed) & 1) != 0 || (toInputBits(pressed) & 2) != 0
                                        || (toInputBits(pressed) & 4) != 0 || (toInputBits(pressed) & 8) != 0) {
                                    handleGameInput(pressed, held);
                                }
                                if ((toInputBits(pressed) & 0x10) != 0 && canPlace) {
                                    handleGameInput(pressed, held);
                                    eventFlags[3] = 1;
                                    // Keeps the map position of the tutorial tower. Step 14
                                    // rebuilds a tower there.
                                    firstTowerX = cursorMapX;
                                    firstTowerY = cursorMapY;
                                }
                                break;
                            }
                            // Step 4 pages the build-menu explanation. The build menu opened by
                            // the confirm of step 3 stays open meanwhile, because this paging does
                            // not go through handleGameInput.
                            if (eventFlags[4] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[4] = 1;
                                }
                                break;
                            }
                            // The confirm passed here reaches the still open build menu, which
                            // picks the highlighted item 1 and starts the build effect; drawCursor
                            // then places the tower once the effect has finished.
                            if (eventFlags[5] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    handleGameInput(pressed, held);
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[5] = 1;
                                }
                                break;
                            }
                            // Step 6 removes the player's towers from map and list and shows the
                            // first demo set. Clearing inputEnabled replays the wipe before keys
                            // are taken again.
                            if (eventFlags[6] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    // Each tower's top-left tile is set back to 6, as a sale does,
                                    // before the list is emptied.
                                    for (int i = 0; i < objects.size(); i++) {
                                        TileMap.setTile(((Tower) objects.elementAt(i)).pixelX / 16,
                                                ((Tower) objects.elementAt(i)).pixelY / 16, (byte) 6, false);
                                    }
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    // Steps 6, 8, 10 and 12 load rows 0 to 3 of demoTowerCodes in
                                    // turn, so demoTowerCodes must have at least four rows.
                                    placeTowers(demoTowerSpots, demoTowerCodes[0]);
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[6] = 1;
                                }
                                break;
                            }
                            // Step 7 pages its text and then lets the first wave be revealed.
                            if (eventFlags[7] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    waveActive = true;
                                    eventFlags[7] = 1;
                                }
                                break;
                            }
                            if (eventFlags[8] == 0) {
                                // This step and the later count steps compare finishedCount for
                                // equality. A step advances only on a frame where the count is
                                // exactly 5, 10, 15, 20 or 23.
                                if (finishedCount == 5) {
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    placeTowers(demoTowerSpots, demoTowerCodes[1]);
                                    eventFlags[8] = 1;
                                }
                                break;
                            }
                            // After its text, step 9 calls the next wave through advanceWave,
                            // whose tutorial branch loads it once every unit of the previous wave
                            // has finished.
                            if (eventFlags[9] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[9] = 1;
                                    waveActive = true;
                                    advanceWave();
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[10] == 0) {
                                if (finishedCount == 10) {
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    placeTowers(demoTowerSpots, demoTowerCodes[2]);
                                    eventFlags[10] = 1;
                                }
                                break;
                            }
                            if (eventFlags[11] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[11] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                    waveActive = true;
                                    advanceWave();
                                }
                                break;
                            }
                            if (eventFlags[12] == 0) {
                                if (finishedCount == 15) {
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    placeTowers(demoTowerSpots, demoTowerCodes[3]);
                                    eventFlags[12] = 1;
                                }
                                break;
                            }
                            // Step 13 ends on a single confirm without paging, then starts the
                            // next wave.
                            if (eventFlags[13] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[13] = 1;
                                    waveActive = true;
                                    advanceWave();
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[14] == 0) {
                                if (finishedCount == 20) {
                                    for (int i = 0; i < objects.size(); i++) {
                                        TileMap.setTile(((Tower) objects.elementAt(i)).pixelX / 16,
                                                ((Tower) objects.elementAt(i)).pixelY / 16, (byte) 6, false);
                                    }
                                    objects.removeAllElements();
                                    objectCount = 0;
                                    inputEnabled = false;
                                    // put a single tower back on the cell chosen in step 3
                                    int col = firstTowerX / 16;
                                    int row = firstTowerY / 16;
                                    current = new Tower(1, col, row, 0, false);
                                    // The cell is marked with 10 so that the map matches the one
                                    // tower now held in objects. Column and row come from the
                                    // pixel position saved in step 3 divided by 16; for example,
                                    // firstTowerX 48 gives column 3.
                                    TileMap.setTile(col, row, (byte) 10, true);
                                    objects.addElement(current);
                                    eventFlags[14] = 1;
                                }
                                break;
                            }
                            if (eventFlags[15] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[15] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[16] == 0) {
                                // This step passes direction keys, confirm and the raw bits 2, 8,
                                // 0x80 and 0x200 to handleGameInput. It ends only on a frame where
                                // objectCount is exactly 3.
                                if ((toInputBits(pressed) & 0x10) != 0 || (toInputBits(pressed) & 1) != 0
                                        || (toInputBits(pressed) & 2) != 0 || (toInputBits(pressed) & 4) != 0
                                        || (toInputBits(pressed) & 8) != 0 || (pressed & 2) != 0 || (pressed & 8) != 0
                                        || (pressed & 0x80) != 0 || (pressed & 0x200) != 0) {
                                    handleGameInput(pressed, held);
                                }
                                if (objectCount == 3) {
                                    eventFlags[16] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[17] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[17] = 1;
                                    waveActive = true;
                                    advanceWave();
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            // Once 23 units have finished, the first tower's totalDamage is set to
                            // 1900 for the upgrade steps that follow.
                            if (eventFlags[18] == 0) {
                                if (finishedCount == 23) {
                                    ((Tower) objects.elementAt(0)).totalDamage = 1900;
                                    eventFlags[18] = 1;
                                }
                                break;
                            }
                            if (eventFlags[19] == 0) {
                                // This runs on every frame of the step, so the view follows the
                                // tower until confirm.
                                cursorX = cursorMapX = ((Tower) objects.elementAt(0)).screenX;
                                cursorY = cursorMapY = ((Tower) objects.elementAt(0)).screenY;
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[19] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[20] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[20] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[21] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[21] = 1;
                                }
                                break;
                            }
                            // Steps 22 and 23 each pass exactly one confirm to handleGameInput and
                            // end at once, without paging any text.
                            if (eventFlags[22] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    handleGameInput(pressed, held);
                                    eventFlags[22] = 1;
                                }
                                break;
                            }
                            if (eventFlags[23] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    handleGameInput(pressed, held);
                                    eventFlags[23] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[24] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[24] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[25] == 0) {
                                // This step reacts to raw bit 0x400 of pressed rather than to a
                                // bit from toInputBits.
                                if ((pressed & 0x400) != 0) {
                                    GameConfig.skillActive = 1;
                                    handleGameInput(pressed, held);
                                    eventFlags[25] = 1;
                                }
                                break;
                            }
                            if (eventFlags[26] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[26] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[27] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[27] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            // Step 28 waits for the 0 key (raw bit 1) and passes it on, which
                            // calls advanceWave. From then on updateGame keeps the wait bar at 0.
                            if (eventFlags[28] == 0) {
                                if ((pressed & 1) != 0) {
                                    handleGameInput(pressed, held);
                                    eventFlags[28] = 1;
                                }
                                break;
                            }
                            if (eventFlags[29] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[29] = 1;
                                }
                                break;
                            }
                            if (eventFlags[30] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[30] = 1;
                                }
                                break;
                            }
                            // Step 31 waits for # (raw bit 0x800) and passes it on; with no panel
                            // open this toggles fast mode.
                            if (eventFlags[31] == 0) {
                                if ((pressed & 0x800) != 0) {
                                    handleGameInput(pressed, held);
                                    eventFlags[31] = 1;
                                }
                                break;
                            }
                            if (eventFlags[32] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[32] = 1;
                                    ImageLoader.releaseImages();
                                    ImageLoader.collectGarbage();
                                }
                                break;
                            }
                            if (eventFlags[33] == 0) {
                                if ((toInputBits(pressed) & 0x10) != 0) {
                                    pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                    if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                        break;
                                    }
                                    dialogBoxVisible = false;
                                    pageIndex = 0;
                                    eventFlags[33] = 1;
                                }
                                break;
                            }
                            if (eventFlags[34] == 0 && (toInputBits(pressed) & 0x10) != 0) {
                                pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                                if (pageIndex * linesPerPage < lineCount && lineCount != 1) {
                                    break;
                                }
                                dialogBoxVisible = false;
                                pageIndex = 0;
                                // Clearing tutorialPending means the main menu goes straight to stage
                                // select from now on, instead of starting the tutorial again.
                                // Skipping the tutorial with the back key clears it too.
                                tutorialPending = false;
                                // Finishing the tutorial earns achievement 0 and shows the banner.
                                achievements[0] = 1;
                                achievementShowing = true;
                                for (int i = 0; i < objects.size(); i++) {
                                    TileMap.setTile(((Tower) objects.elementAt(i)).pixelX / 16,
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
                            if (gameMode == 0) {
                                if ((toInputBits(pressed) & 4) != 0) {
                                    // Up and down move one row of levelColumns and do nothing if
                                    // that would leave the grid. Left and right wrap instead. For
                                    // example, with 4 columns, cursor 5 moves up to 1, and a
                                    // second up stays at 1 because 1 - 4 is below 0.
                                    if (stageCursor - levelColumns >= 0) {
                                        stageCursor -= levelColumns;
                                    }
                                } else if ((toInputBits(pressed) & 8) != 0) {
                                    if (stageCursor + levelColumns < stageCount) {
                                        stageCursor += levelColumns;
                                    }
                                } else if ((toInputBits(pressed) & 2) != 0) {
                                    if (stageCursor + 1 < stageCount) {
                                        stageCursor++;
                                    } else {
                                        stageCursor = 0;
                                    }
                                } else if ((toInputBits(pressed) & 1) != 0) {
                                    if (stageCursor - 1 > -1) {
                                        stageCursor--;
                                    } else {
                                        stageCursor = stageCount - 1;
                                    }
                                }
                            } else if ((toInputBits(pressed) & 2) != 0) {
                                // With gameMode 1 there are only three entries, so left and right
                                // wrap within 0 to 2, and up and down are ignored.
                                if (stageCursor + 1 < 3) {
                                    stageCursor++;
                                } else {
                                    stageCursor = 0;
                                }
                            } else if ((toInputBits(pressed) & 1) != 0) {
                                if (stageCursor - 1 > -1) {
                                    stageCursor--;
                                } else {
                                    stageCursor = 2;
                                }
                            }
                            // Back leaves for the main menu; only confirm goes on to hero select.
                            if ((toInputBits(pressed) & 0x20) == 0 && (toInputBits(pressed) & 0x10) == 0) {
                                if ((toInputBits(pressed) & 0x40) != 0) {
                                    releaseLevelImages();
                                    setScene((byte) 3);
                                }
                                break;
                            }
                            if (gameMode == 1) {
                                // Menu entry 2 resets the cursor, so it holds no grid position
                                // from the other stage set. An index of 3 or more is ignored here
                                // instead of being turned into a stage number.
                                if (stageCursor >= 3) {
                                    break;
                                }
                                stageIndex = 16 + stageCursor;
                            } else {
                                // Grid cursor 0 is stage 1.
                                stageIndex = stageCursor + 1;
                            }
                            // Stage select images are freed before hero select loads its own.
                            releaseLevelImages();
                            setScene((byte) 16);
                        }
                        break;
                    // Left and right wrap through the seven heroes.
                    case 16://hero select
                        if (inputEnabled) {
                            if ((toInputBits(pressed) & 2) != 0) {
                                if (heroIndex + 1 < 7) {
                                    heroIndex++;
                                    break;
                                }
                                heroIndex = 0;
                                break;
                            }
                            if ((toInputBits(pressed) & 1) != 0) {
                                if (heroIndex - 1 > -1) {
                                    heroIndex--;
                                    break;
                                }
                                heroIndex = 6;
                                break;
                            }
                            // Back returns to stage select.
                            if ((toInputBits(pressed) & 0x20) == 0 && (toInputBits(pressed) & 0x10) == 0) {
                                if ((toInputBits(pressed) & 0x40) != 0) {
                                    releaseHeroSelectImages();
                                    setScene((byte) 15);
                                }
                                break;
                            }
                            // The chosen hero goes into selectedHero. heroIndex is reset so the
                            // next visit starts on the first hero.
                            selectedHero = heroIndex;
                            heroIndex = 0;
                            releaseHeroSelectImages();
                            // Scene 12 loads the level and starts play 30 frames later.
                            setScene((byte) 12);
                        }
                        break;
                    // Up and down move the highlight; at either end of the page they scroll the
                    // list by one instead, stopping at the first and last page.
                    case 17://achievement list
                        if (!achievementDetailShown) {
                            if ((toInputBits(pressed) & 4) != 0) {
                                if (achievementCursor > 0) {
                                    achievementCursor--;
                                } else {
                                    if (achievementScroll > 0) {
                                        achievementScroll--;
                                    }
                                    achievementCursor = 0;
                                }
                            } else if ((toInputBits(pressed) & 8) != 0) {
                                if (achievementCursor < achievementsPerPage - 1) {
                                    achievementCursor++;
                                } else {
                                    if (achievementScroll < achievements.length - achievementsPerPage) {
                                        achievementScroll++;
                                    }
                                    achievementCursor = achievementsPerPage - 1;
                                }
                            }
                        }
                        // Back frees the achievement images and resets the list before the main
                        // menu opens.
                        if ((toInputBits(pressed) & 0x10) == 0 && (toInputBits(pressed) & 0x20) == 0) {
                            if ((toInputBits(pressed) & 0x40) != 0) {
                                ImageLoader.release("/pause.png");
                                ImageLoader.release("/chengjiu_1.png");
                                ImageLoader.release("/chengjiu_2.png");
                                ImageLoader.release("/chengjiu_3.png");
                                ImageLoader.release("/chengjiu_4.png");
                                ImageLoader.release("/yes.png");
                                ImageLoader.release("/no.png");
                                achievementCursor = 0;
                                achievementScroll = 0;
                                achievementDetailShown = false;
                                setScene((byte) 3);
                            }
                            break;
                        }
                        // Confirm toggles the detail box.
                        if (achievementDetailShown) {
                            achievementDetailShown = false;
                            break;
                        }
                        achievementDetailShown = true;
                        break;
                    case 18:
                        handleLoadInput(pressed);
                        break;
                    case 19://resume after an interruption
                        if ((toInputBits(pressed) & 0x40) != 0) {
                            setScene(sceneBeforeInterrupt);
                            tutorialInterrupted = 0;
                            soundOn = soundBeforeInterrupt;
                            // Resuming restores the scene and the sound flag saved at the
                            // interruption. Scene 21 only clears introMusicOn. Other scenes
                            // restart menu music if sound was on, and running play also gets
                            // gameState 2; a rating, defeat or story keeps its own state.
                            if (sceneBeforeInterrupt != SCENE_INTRO) {
                                if (sceneBeforeInterrupt == 9 && gameState == 1) {
                                    gameState = 2;
                                }
                                if (soundBeforeInterrupt) {
                                    playMusic("menu", true, 1);
                                }
                            } else {
                                introMusicOn = false;
                            }
                            inputEnabled = true;
                        }
                        break;
                    case 20://leave the game
                        if ((toInputBits(pressed) & 0x20) == 0 && (toInputBits(pressed) & 0x10) == 0) {
                            if ((toInputBits(pressed) & 0x40) != 0) {
                                setScene((byte) 9);
                                inputEnabled = true;
                                // Back resumes play. gameState returns to 2 only when
                                // returnScene is 9.
                                if (returnScene == 9) {
                                    gameState = 2;
                                }
                            }
                            break;
                        }
                        // Leaving a game resets pause, gameState and menuIndex and unloads the
                        // level before the menu opens, so the next game starts from a clean state.
                        paused = false;
                        gameState = 1;
                        menuIndex = 0;
                        unloadLevel();
                        setScene((byte) 3);
                        break;
                    // Confirm turns sound and intro music on and starts the logo animation; back
                    // starts it silently. Keys are taken from the first intro frame, while the
                    // prompt is shown only after the fade-in.
                    case SCENE_INTRO:
                        if (askingSound) {
                            if ((toInputBits(pressed) & 0x20) == 0 && (toInputBits(pressed) & 0x10) == 0) {
                                if ((toInputBits(pressed) & 0x40) != 0) {
                                    soundOn = false;
                                    introMusicOn = false;
                                    introAnimating = true;
                                    askingSound = false;
                                }
                                break;
                            }
                            soundOn = true;
                            introMusicOn = true;
                            introAnimating = true;
                            askingSound = false;
                            playMusic("sound1", false, 1);
                        }
                        break;
                    // More-games screen: confirm exits the application, back returns to the main
                    // menu.
                    case 50:
                        if ((toInputBits(pressed) & 0x20) == 0 && (toInputBits(pressed) & 0x10) == 0) {
                            if ((toInputBits(pressed) & 0x40) != 0) {
                                setScene((byte) 3);
                                moreImage = null;
                                lastImage = null;
                            }
                            break;
                        }
                        CMidlet.instance.running = false;
                        CMidlet.instance.exitApp();
                        break;
                    // Scene 51: both confirm and back exit the application.
                    case 51:
                        if ((toInputBits(pressed) & 0x20) == 0 && (toInputBits(pressed) & 0x10) == 0) {
                            if ((toInputBits(pressed) & 0x40) != 0) {
                                CMidlet.instance.exitApp();
                            }
                            break;
                        }
                        CMidlet.instance.running = false;
                        CMidlet.instance.exitApp();
                        break;
                    default:
                        break;
                }
                // animTick drives scene timers, so pausing play freezes them too.
                if (!paused) {
                    animTick++;
                }
                // Second switch: per-frame updates that run after input and before drawing.
                switch (currentScene) {
                    case 9:
                        if (inputEnabled) {
                            updateGame();
                        }
                        break;
                    case 12:
                        // The loading screen shows for 30 frames before play starts.
                        if (animTick == 30) {
                            setScene((byte) 9);
                        }
                        break;
                    case 13:
                        if (stageCleared) {
                            // Normal stages are numbered 1 to stageCount, and the gameMode 1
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
                        // The tutorial's game state only updates while tutorialInterrupted is 0.
                        // Resuming from scene 19 sets it back to 0.
                        if (inputEnabled && tutorialInterrupted == 0) {
                            updateGame();
                        }
                        break;
                    default:
                        break;
                }
                // Drawing comes last, so it shows this frame's input and updates.
                paintScene(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
            long sleepTime;
            // GameConfig.frameDelay is the frame length in milliseconds. If it holds 80
            // and this frame's work took 30 ms, the thread sleeps 50 ms. A frame that ran over
            // gets no sleep at all.
            if ((sleepTime = GameConfig.frameDelay - (System.currentTimeMillis() - startTime)) > 0L) {
                Thread.sleep(sleepTime);
            }
            // Asking for another repaint makes paint drive itself as the game loop, with each call
            // scheduling the next frame. No serviceRepaints here: MicroEmulator's event thread
            // would run paint again inside it, so the stack grew each frame until it overflowed.
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the per-scene counters and flags, then loads the assets of the new scene. currentScene is
     * assigned before any loading, so a failed load still leaves the new scene active; the outer
     * catch only prints the trace.
     */
    private void setScene(byte scene) {
        try {
            // Per-scene state is reset first, so every scene starts with the menus closed, its
            // timers at zero and input off until its wipe finishes.
            this.achievementDetailShown = false;
            this.comboCount = 0;
            this.ratingFrames = 0;
            mainMenuIndex = 0;
            this.keyDown = false;
            buildMenuOpen = false;
            towerPanelOpen = false;
            this.panelView = 1;
            this.inputEnabled = false;
            animTick = 0;
            // An interruption (scene 19) in between leaves the scene to go back to as it was.
            if (scene != 51 && scene != 19 && currentScene != 19) {
                returnScene = currentScene;
            }
            currentScene = scene;
            // Every cached image is dropped on each switch; screens load what they use again on
            // first draw.
            ImageLoader.releaseImages();
            ImageLoader.collectGarbage();
            // Keys pressed during the switch are dropped so they do not act on the new scene.
            this.heldKeys = this.pressedKeys = this.releasedKeys = 0;
            int i = 0;
            switch (currentScene) {
                case 0:
                    // Scene 0 loads one logo per entry in logoFiles.
                    if (this.logoImages == null) {
                        this.logoImages = new Image[logoFiles.length];
                    }
                    for (i = 0; i < logoFiles.length; i++) {
                        this.logoImages[i] = ImageLoader.load("/" + logoFiles[i]);
                    }
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    // Entering the menu clears the stage result flags.
                    stageCleared = false;
                    saveAsked = false;
                    // Menu music is started only when soundOn is set. Otherwise entering the
                    // menu leaves playback as it is.
                    if (this.soundOn) {
                        playMusic("menu", true, 1);
                        break;
                    }
                    break;
                case 9:
                    // These calls only request the build-screen images ahead of the first paint.
                    ImageLoader.load("/build_ta.png");
                    ImageLoader.load("/build_h_ta.png");
                    ImageLoader.load("/build_jieshao.png");
                    ImageLoader.load("/build_kuang.png");
                    ImageLoader.load("/ui_h_level.png");
                    ImageLoader.load("/ui_level.png");
                    ImageLoader.load("/ui_jiantou.png");
                    ImageLoader.load("/pause_02.png");
                    ImageLoader.load("/ui_jiantou.png");
                    ImageLoader.load("/ui_jiantou.png");
                    break;
                // The level is loaded here, while the loading screen is up.
                case 12:
                    loadLevel();
                    break;
                case 13:
                    // Scene 13 clears the wave counters; stageIndex stays as advanceWave left it,
                    // so scene 12 then loads the next stage.
                    resetLevelState();
                    break;
                case 14:
                    // A fresh run starts only when tutorialInterrupted is 0. It clears every event flag and
                    // restarts from stage 0.
                    if (this.tutorialInterrupted == 0) {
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
                case SCENE_INTRO:
                    this.screenWidth = canvasWidth;
                    this.screenHeight = canvasHeight;
                    // Only widths of 128 and 240 are told apart; any other width uses the z_
                    // images.
                    if (this.screenWidth == 128) {
                        this.smallScreenIntro = true;
                        try {
                            // The short intro loads only the game logo and logos 2 and 4; load
                            // errors are ignored.
                            this.introLogos = new Image[6];
                            this.gameLogo = Image.createImage("/logo/gameLogo.png");
                            this.introLogos[2] = Image.createImage("/logo/logo2.png");
                            this.introLogos[4] = Image.createImage("/logo/logo4.png");
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            this.gameLogo = Image.createImage("/logo/gameLogo.png");
                            if (this.screenWidth == 240) {
                                this.background = Image.createImage("/logo/d_bg.png");
                                this.soundAskImage = Image.createImage("/logo/d_soundAsk.png");
                            } else {
                                this.background = Image.createImage("/logo/z_bg.png");
                                this.soundAskImage = Image.createImage("/logo/z_soundAsk.png");
                            }
                            this.introLogos = new Image[6];
                            for (i = 0; i < 6; i++) {
                                this.introLogos[i] = Image.createImage("/logo/logo" + i + ".png");
                            }
                            this.logo51Image = Image.createImage("/logo/logo51.png");
                            this.logo52Image = Image.createImage("/logo/logo52.png");
                        } catch (Exception e) {
                            System.out.println("there is a error when init");
                        }
                        // Worked example at 240x320: logoSpacing is 70, so the three buttons sit at x 48,
                        // 120 and 190, and logoTop is 160 - 80 = 80.
                        int logoSpacing = this.screenWidth == 240 ? 70 : 53;
                        this.logoX[0] = this.screenWidth / 2 - (logoSpacing + 2);
                        this.logoX[1] = this.screenWidth / 2;
                        this.logoX[2] = this.screenWidth / 2 + logoSpacing;
                        this.logoTop = this.screenHeight / 2 - 80;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the screen to black, draws the current scene and then overlays the achievement banner
     * if one is showing. Some scene draws also advance timers or switch scene, so drawing is not
     * free of side effects.
     */
    private void paintScene(Graphics g) {
        try {
            fillScreen(0);
            switch (currentScene) {
                case 0:
                    fillScreen(0xFFFFFFFF);
                    // Ticks 0 to 30 show the first logo and ticks 31 to 60 the second.
                    if (animTick <= 30) {
                        g.drawImage(this.logoImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (animTick <= 60) {
                        g.drawImage(this.logoImages[1], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        // After 60 ticks both logos are released and the sound prompt follows.
                        ImageLoader.release("/" + logoFiles[0]);
                        ImageLoader.release("/" + logoFiles[1]);
                        this.logoImages = null;
                        setScene((byte) 1);
                    }
                    break;
                case 1:
                    // Sound prompt text with yes and no labels in the soft-key corners.
                    g.setColor(-1);
                    g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50？", 120, 160, Graphics.TOP | Graphics.HCENTER);
                    drawLabels(g, "\u662F", "\u5426", -1);
                    break;
                case 2:
                    g.setColor(-1);
                    g.drawString("\u4efb\u610F\u952e\u7EE7\u7EED", 120, 160, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 3:
                    // Drawing the main menu marks later help visits as coming from the menu.
                    openedFromMainMenu = true;
                    drawClippedRegion(g, ImageLoader.load("/menu_1.png"),
                            0, 0, canvasWidth, canvasHeight, Sprite.TRANS_NONE, 0, 0, 0);
                    g.setColor(0xFF0000);
                    // The entry name is drawn in red, four text lines above the bottom of the
                    // screen.
                    g.drawString(menuLabels[mainMenuIndex], 120, 320 - (font.getHeight() << 2), Graphics.TOP | Graphics.HCENTER);
                    switch (menuPhase) {
                        case 0:
                            // The press-any-key image blinks: it is hidden on every tenth tick.
                            if (animTick % 10 != 0) {
                                g.drawImage(ImageLoader.load("/menu_4.png"), 120 - ImageLoader.load("/menu_4.png").getWidth() / 2, menuBaseY - 30 - ImageLoader.load("/menu_4.png").getHeight() / 2, 0);
                            }
                            drawClippedRegion(g, ImageLoader.load("/menu_2.png"),
                                    0, 0, ImageLoader.load("/menu_2.png").getWidth(), ImageLoader.load("/menu_2.png").getHeight(), Sprite.TRANS_NONE, 120 - ImageLoader.load("/menu_2.png").getWidth() / 2, menuBaseY - ImageLoader.load("/menu_2.png").getHeight() / 2 + 8, 0);
                            break;
                        case 1:
                            // With mainMenuIndex 4 and no soundOn, the last strip row (menuStripRows -
                            // 1) is shown instead of row 4.
                            if (mainMenuIndex == 4 && !soundOn) {
                                drawClippedRegion(g, ImageLoader.load("/menu_6.png"),
                                        0, (menuStripRows - 1) * ImageLoader.load("/menu_6.png").getHeight()
                                                / menuStripRows,
                                        ImageLoader.load("/menu_6.png").getWidth(),
                                        ImageLoader.load("/menu_6.png").getHeight() / menuStripRows,
                                        Sprite.TRANS_NONE, 120 - ImageLoader.load("/menu_6.png").getWidth() / 2,
                                        menuBaseY - ImageLoader.load("/menu_6.png").getHeight()
                                                / (menuStripRows << 1),
                                        0);
                            } else {
                                // Source row y is mainMenuIndex * height / menuStripRows. With menuStripRows 10
                                // and a 200 px strip, row 3 starts at y 60 and is 20 px tall. It
                                // is drawn centred on menuBaseY, because height / (menuStripRows * 2)
                                // is half a row.
                                drawClippedRegion(g, ImageLoader.load("/menu_6.png"),
                                        0, mainMenuIndex * ImageLoader.load("/menu_6.png").getHeight() / menuStripRows,
                                        ImageLoader.load("/menu_6.png").getWidth(),
                                        ImageLoader.load("/menu_6.png").getHeight() / menuStripRows,
                                        Sprite.TRANS_NONE, 120 - ImageLoader.load("/menu_6.png").getWidth() / 2,
                                        menuBaseY - ImageLoader.load("/menu_6.png").getHeight()
                                                / (menuStripRows << 1),
                                        0);
                            }
                            // menu_5.png holds two arrows side by side. Each half is drawn beside
                            // the entry and jumps by 2 pixels every 3 ticks, the two moving in
                            // opposite directions.
                            drawClippedRegion(g, ImageLoader.load("/menu_5.png"),
                                    0, 0, ImageLoader.load("/menu_5.png").getWidth() / 2,
                                    ImageLoader.load("/menu_5.png").getHeight(), Sprite.TRANS_NONE,
                                    55 + (animTick / 3 % 2 == 0 ? -2 : 2) - ImageLoader.load("/menu_5.png").getWidth()
                                            / 4,
                                    menuBaseY - ImageLoader.load("/menu_5.png").getHeight() / 2, 0);
                            drawClippedRegion(g, ImageLoader.load("/menu_5.png"),
                                    ImageLoader.load("/menu_5.png").getWidth() / 2, 0,
                                    ImageLoader.load("/menu_5.png").getWidth() / 2,
                                    ImageLoader.load("/menu_5.png").getHeight(), Sprite.TRANS_NONE,
                                    185 + (animTick / 3 % 2 == 0 ? 2 : -2) - ImageLoader.load("/menu_5.png").getWidth()
                                            / 4,
                                    menuBaseY - ImageLoader.load("/menu_5.png").getHeight() / 2, 0);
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
                    try {
                        if (lastImage == null) {
                            lastImage = Image.createImage("/last.png");
                        }
                        if (moreImage == null) {
                            moreImage = Image.createImage("/more.png");
                        }
                    } catch (Exception e) {
                    }
                    // The leaving screen cuts parts out of more.png by setting a clip and shifting
                    // the image, so each offset picks one region of the sheet.
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(lastImage, 0, 0, 0);
                    g.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 12);
                    g.drawImage(moreImage, canvasWidth / 2 - 40 - 54, canvasHeight / 2 - 18, 0);
                    g.setClip(0, canvasHeight - 14, 12, 12);
                    g.drawImage(moreImage, -72, canvasHeight - 14 - 90, 0);
                    g.setClip(canvasWidth - 12, canvasHeight - 14, 12, 12);
                    g.drawImage(moreImage, canvasWidth - 12 - 84, canvasHeight - 14 - 90, 0);
                    break;
                case 9:
                    // The shift here is undone after drawing by the same translate with the
                    // flipped sign, so only this frame's drawing moves.
                    if (this.shaking) {
                        screenGraphics.translate(this.shakeOffset, 0);
                        this.shakeOffset = -this.shakeOffset;
                    }
                    paintState(g);
                    drawWipe();
                    if (this.shaking) {
                        screenGraphics.translate(this.shakeOffset, 0);
                    }
                    break;
                case 12:
                    // The loading bar is 107 pixels wide and grows by 8 every 2 ticks in four
                    // steps that repeat, up to 131.
                    drawClippedRegion(g, ImageLoader.load("/loading.png"),
                            0, 0, 107 + (animTick / 2 % 4 << 3), ImageLoader.load("/loading.png").getHeight(), Sprite.TRANS_NONE, 45, 160, 0);
                    break;
                case 14:
                    // While the tutorial is interrupted nothing is drawn over the black screen.
                    if (this.tutorialInterrupted == 0) {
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
                    // Hero portrait, talent and skill rows are cut from sprite sheets by
                    // heroIndex: 13-pixel talent-name rows, 27-pixel description rows, and 26
                    // pixels per hero in ji_1.png for two 13-pixel skill labels.
                    paintOverlay(g, canvasWidth, canvasHeight);
                    drawClippedRegion(g, ImageLoader.load("/guanqia_2.png"),
                            0, 17, ImageLoader.load("/guanqia_2.png").getWidth(), 17, Sprite.TRANS_NONE, 120 - ImageLoader.load("/guanqia_2.png").getWidth() / 2, 17, 0);
                    int heroX = 65 + heroOffsetX;
                    drawClippedRegion(g, ImageLoader.load("/ui_tou.png"),
                            heroIndex * portraitSize, 0, portraitSize, portraitSize, Sprite.TRANS_NONE, heroX + 7, 39, 0);
                    drawClippedRegion(g, ImageLoader.load("/hero_1.png"),
                            ImageLoader.load("/hero_1.png").getWidth() / 2, 0, ImageLoader.load("/hero_1.png").getWidth() / 2,
                            ImageLoader.load("/hero_1.png").getHeight(), Sprite.TRANS_NONE, heroX, 34, 0);
                    g.setColor(12682501);
                    g.drawRect(10, 70, 220, 95);
                    g.setColor(4073222);
                    g.drawLine(10, 131, 230, 131);
                    drawClippedRegion(g, ImageLoader.load("/guoguanpingjia.png"),
                            0, 26, ImageLoader.load("/guoguanpingjia.png").getWidth(), 13, Sprite.TRANS_NONE, 0, 75, 0);
                    drawClippedRegion(g, ImageLoader.load("/tianfu_1.png"),
                            0, 13 * heroIndex, ImageLoader.load("/tianfu_1.png").getWidth(), 13, Sprite.TRANS_NONE, 60, 75, 0);
                    drawClippedRegion(g, ImageLoader.load("/tianfu_2.png"),
                            0, 27 * heroIndex, ImageLoader.load("/tianfu_2.png").getWidth(), 27, Sprite.TRANS_NONE, 15, 90, 0);
                    drawClippedRegion(g, ImageLoader.load("/guoguanpingjia.png"),
                            0, 13, ImageLoader.load("/guoguanpingjia.png").getWidth(), 13, Sprite.TRANS_NONE, 0, 135, 0);
                    drawClippedRegion(g, ImageLoader.load("/ji_1.png"),
                            0, 26 * heroIndex, ImageLoader.load("/ji_1.png").getWidth(), 13, Sprite.TRANS_NONE, 47, 135, 0);
                    drawClippedRegion(g, ImageLoader.load("/ji_1.png"),
                            0, 26 * heroIndex + 13, ImageLoader.load("/ji_1.png").getWidth(), 13, Sprite.TRANS_NONE, 107, 135, 0);
                    drawWipe();
                    break;
                case 17:
                    drawAchievements(g);
                    break;
                case 18:
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.setColor(-1);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    // loadPromptState 0 asks whether to load the save and loadPromptState 1 reports that none
                    // exists. Any other value leaves only the black screen.
                    switch (loadPromptState) {
                        case 0:
                            g.drawString("\u662f\u5426\u8BFB\u53D6\u5B58\u6863！", 120, 160, Graphics.TOP | Graphics.HCENTER);
                            // The soft-key labels sit in the lower corners.
                            g.drawString("\u662F", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
                            g.drawString("\u5426", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                            break;
                        case 1:
                            g.drawString("\u6E38\u620F\u65E0\u5B58\u6863！", 120, 160, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u8FD4\u56DE", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                            break;
                    }
                    break;
                // Scene 19 asks to return to the game; only the right soft key answers it.
                case 19:
                    g.setColor(-1);
                    g.drawString("\u8FD4\u56DE\u6E38\u620F", 120, 160, Graphics.TOP | Graphics.HCENTER);
                    drawLabels(g, "", "\u8FD4\u56DE", -1);
                    break;
                case 20:
                    g.setColor(-1);
                    g.drawString("\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355？", 120, 160, Graphics.TOP | Graphics.HCENTER);
                    drawLabels(g, "\u662F", "\u5426", -1);
                    break;
                case SCENE_INTRO:
                    // Short intro: the game logo for frames 1 to 20, logo 2 for 21 to 40, logo 4
                    // for 41 to 70, then the main menu.
                    if (smallScreenIntro) {
                        animFrame2++;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (animFrame2 > 70) {
                            gameLogo = null;
                            introLogos[4] = null;
                            introLogos[2] = null;
                            setScene((byte) 3);
                            introFrameIndex = 0;
                        } else if (animFrame2 > 40) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(introLogos[4], screenWidth / 2, screenHeight / 2 - 10,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        } else if (animFrame2 > 20) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(introLogos[2], screenWidth / 2, screenHeight / 2 - 10,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        } else if (animFrame2 > 0) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(gameLogo, 0, 0, 0);
                        }
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Large intro: the game logo alone for 21 frames, then the sound prompt,
                        // then the logo animation, then a hold until the menu.
                        if (fadeIn) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(gameLogo, 0, 0, 0);
                            if (fadeIn) {
                                animFrame2++;
                                if (animFrame2 > 20) {
                                    fadeIn = false;
                                    animFrame2 = 0;
                                }
                            }
                        } else if (askingSound) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(gameLogo, 0, 0, 0);
                            animFrame2++;
                            g.setColor(0xFF0000);
                            g.drawImage(soundAskImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                        } else if (introAnimating) {
                            // introFrameIndex stops one short of the frame array length. After that
                            // scrolling ends and the counter restarts.
                            if (++introFrameIndex >= introFrames.length - 1) {
                                introAnimating = false;
                                animFrame2 = 0;
                            }
                            drawIntroLogos(g);
                        } else {
                            // Hold phase: the last logo frame stays on screen.
                            g.setColor(0);
                            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                            drawIntroLogos(g);
                            animFrame2++;
                            // At the end of media a player leaves STARTED (to PREFETCHED, or to
                            // CLOSED in MicroEmulator). With intro music on, the intro therefore
                            // waits for the music to end as well as for 30 frames.
                            if (animFrame2 > 30 && (!introMusicOn
                                    || musicPlayer.getState() != Player.STARTED)) {
                                setScene((byte) 3);
                                gameLogo = null;
                                soundAskImage = null;
                                background = null;
                                introLogos = null;
                                logo51Image = null;
                                logo52Image = null;
                                introFrameIndex = 0;
                            }
                        }
                    }
                    break;
                case 50:
                    try {
                        if (lastImage == null) {
                            lastImage = Image.createImage("/last.png");
                        }
                        if (moreImage == null) {
                            moreImage = Image.createImage("/more.png");
                        }
                    } catch (Exception e) {
                    }
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(lastImage, 0, 0, 0);
                    // The more-games screen shows four regions of more.png, placed by clip
                    // rectangles in the same way as the leaving screen.
                    g.setClip(canvasWidth / 2 - 60, canvasHeight / 2, 120, 12);
                    g.drawImage(moreImage, canvasWidth / 2 - 60, canvasHeight / 2, 0);
                    g.setClip(canvasWidth / 2 - 40, canvasHeight / 2 + 20, 120, 12);
                    g.drawImage(moreImage, canvasWidth / 2 - 40 - 120, canvasHeight / 2 + 20, 0);
                    g.setClip(0, canvasHeight - 14, 24, 12);
                    g.drawImage(moreImage, 0, canvasHeight - 14 - 90, 0);
                    g.setClip(canvasWidth - 24, canvasHeight - 14, 24, 12);
                    g.drawImage(moreImage, canvasWidth - 24 - 24, canvasHeight - 14 - 90, 0);
                    break;
                case 51:
                    try {
                        if (lastImage == null) {
                            lastImage = Image.createImage("/last.png");
                        }
                        if (moreImage == null) {
                            moreImage = Image.createImage("/more.png");
                        }
                    } catch (Exception e) {
                    }
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(lastImage, 0, 0, 0);
                    g.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 48);
                    g.drawImage(moreImage, canvasWidth / 2 - 40 - 54, canvasHeight / 2 - 36, 0);
                    g.setClip(0, canvasHeight - 14, 24, 12);
                    g.drawImage(moreImage, 0, canvasHeight - 14 - 90, 0);
                    g.setClip(canvasWidth - 24, canvasHeight - 14, 24, 12);
                    g.drawImage(moreImage, canvasWidth - 24 - 48, canvasHeight - 14 - 90, 0);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The achievement banner is drawn into the bottom 41 pixels after the scene, whatever
        // scene is showing.
        if (this.achievementShowing) {
            g.setClip(0, 279, 240, 41);
            achievementTimer++;
            // Phases last 2, 40, 2 and 2 frames and all draw the same image.
            switch (achievementPhase) {
                case 0:
                    if (achievementTimer == 2) {
                        achievementPhase++;
                        achievementTimer = 0;
                    }
                    g.drawImage(ImageLoader.load("/chengjiu.png"), 120 - ImageLoader.load("/chengjiu.png").getWidth() / 2, 279, 0);
                    break;
                case 1:
                    if (achievementTimer == 40) {
                        achievementPhase++;
                        achievementTimer = 0;
                    }
                    g.drawImage(ImageLoader.load("/chengjiu.png"), 120 - ImageLoader.load("/chengjiu.png").getWidth() / 2, 279, 0);
                    break;
                case 2:
                    if (achievementTimer == 2) {
                        achievementPhase++;
                        achievementTimer = 0;
                    }
                    g.drawImage(ImageLoader.load("/chengjiu.png"), 120 - ImageLoader.load("/chengjiu.png").getWidth() / 2, 279, 0);
                    break;
                case 3:
                    if (achievementTimer == 2) {
                        achievementPhase = 0;
                        achievementTimer = 0;
                        achievementShowing = false;
                    }
                    g.drawImage(ImageLoader.load("/chengjiu.png"), 120 - ImageLoader.load("/chengjiu.png").getWidth() / 2, 279, 0);
                    break;
            }
        }
    }

    /**
     * Wraps and draws the help text one page at a time. lineCount is set here, so the paging in
     * paint works from the count of the previous frame.
     */
    private void paintHelp(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        // Wrapped again on every frame.
        this.wrappedLines = MathUtil.wrapText(this.controlsText, this.textBoxWidth - this.textPadding, 0);
        if (this.wrappedLines != null) {
            this.lineCount = this.wrappedLines.length;
            // Index of the first line of the current page.
            int i = pageIndex * itemsPerPage;
            int row = 0;
            for (; i < wrappedLines.length && row < itemsPerPage; i++, row++) {
                // Rows start at y 53 and are fontHeight + 2 pixels apart.
                MathUtil.drawText(g, wrappedLines[i], 20, 53 + row * (fontHeight + 2), 0, -1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(-1);
            g.drawString("\u6E38\u620F\u5E2E\u52A9", 120, 5, Graphics.TOP | Graphics.HCENTER);
            // The page total is the line count divided by itemsPerPage, rounded up. For example,
            // 13 lines give 3 pages, shown as "1 / 3", and 12 lines give 2.
            g.drawString("<<  " + (pageIndex + 1) + " / " + (lineCount + itemsPerPage - 1) / itemsPerPage + "  >>", 120, 300, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u8FD4\u56DE", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Same layout as paintHelp, with the about text and its own title.
     */
    private void drawAbout(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        wrappedLines = MathUtil.wrapText(aboutText, textBoxWidth - textPadding, 0);
        if(wrappedLines != null) {
            lineCount = wrappedLines.length;
            int lineIndex = pageIndex * itemsPerPage;
            for(int row = 0; lineIndex < wrappedLines.length && row < itemsPerPage; row++) {
                MathUtil.drawText(graphics, wrappedLines[lineIndex], 20, 53 + row * (fontHeight + 2), 0, -1, Graphics.TOP | Graphics.LEFT);
                lineIndex++;
            }

            graphics.setColor(-1);
            graphics.drawString("\u6e38\u620f\u5173\u4e8e", 120, 5, Graphics.TOP | Graphics.HCENTER);
            // The page total shown is lineCount / itemsPerPage rounded up; for example, 14 lines at
            // 6 per page shows 3.
            graphics.drawString("<<  " + (pageIndex + 1) + " / " + ((lineCount + itemsPerPage - 1) / itemsPerPage) + "  >>", 120, 300, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Leaves the any-key screen for the main menu while a key or touch is down.
     */
    private void continueOnAnyKey() {
        // Any key leaves to scene 3 while keyDown is set.
        if(keyDown) {
            try {
                setScene((byte)3);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Frees the five main menu images from the image cache.
     */
    private static void releaseMenuImages() {
        ImageLoader.release("/menu_1.png");
        ImageLoader.release("/menu_2.png");
        ImageLoader.release("/menu_6.png");
        ImageLoader.release("/menu_4.png");
        ImageLoader.release("/menu_5.png");
    }

    /**
     * Handles the load prompt. On confirm it reads record 1 in saveGame's field order, rebuilds
     * the level containers and map for the restored stage, puts back towers and units, and starts
     * play; with no record it shows the no-save message.
     */
    private void handleLoadInput(int keys) {
        switch(loadPromptState) {
        case 0:
            if((toInputBits(keys) & 0x20) != 0 || (toInputBits(keys) & 0x10) != 0)
                try {
                    // The store is opened to count records, then closed and opened again to read
                    // record 1.
                    openStore();
                    if(recordStore.getNumRecords() > 0) {
                        recordStore.closeRecordStore();
                        try {
                            recordStore = RecordStore.openRecordStore(recordName, true);
                            if(recordStore.getNumRecords() > 0) {
                                byte data[] = recordStore.getRecord(1);
                                System.out.println("\u6709\u8bb0\u5f55");
                                recordStore.closeRecordStore();
                                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                                DataInputStream in = new DataInputStream(byteIn);
                                // Fields are read in exactly the order saveGame writes them;
                                // slotCount is the tower count written second.
                                gameMode = in.readInt();
                                int slotCount = in.readInt();
                                stageIndex = in.readInt();
                                gold = in.readInt();
                                selectedHero = in.readInt();
                                lives = in.readInt();
                                gameState = in.readByte();
                                // The saved gameState is read to keep the stream position and then
                                // replaced by 1, so a loaded game starts running rather than
                                // paused.
                                gameState = 1;
                                tutorialPending = in.readBoolean();
                                barValue = in.readInt();
                                activeCount = in.readInt();
                                waveStart = in.readInt();
                                waveEnd = in.readInt();
                                waveIndex = in.readInt();
                                finishedCount = in.readInt();
                                waveActive = in.readBoolean();
                                frameCounter = in.readInt();
                                spawnIndex = in.readInt();
                                cooldownDone = in.readBoolean();
                                cooldownTicks = in.readInt();
                                cooldownCount = in.readInt();
                                cursorX = in.readInt();
                                cursorY = in.readInt();
                                cursorMapX = in.readInt();
                                cursorMapY = in.readInt();
                                offsetX = in.readInt();
                                offsetY = in.readInt();
                                // Tower positions take two ints per tower, x then y in tiles.
                                savedTowerPositions = new int[slotCount << 1];
                                savedTowerCodes = new int[slotCount];
                                savedTowerDamage = new int[slotCount];
                                for(int i = 0; i < slotCount; i++) {
                                    savedTowerPositions[i << 1] = in.readInt();
                                    savedTowerPositions[(i << 1) + 1] = in.readInt();
                                    savedTowerCodes[i] = in.readInt();
                                    savedTowerDamage[i] = in.readInt();
                                }
                                // The number of saved units is waveEnd - waveStart, so both values
                                // must be restored before these arrays are sized.
                                unitPositions = new int[waveEnd - waveStart << 1];
                                unitTypes = new int[waveEnd - waveStart];
                                unitHp = new int[waveEnd - waveStart];
                                for(int j = 0; j < waveEnd - waveStart; j++) {
                                    unitPositions[j << 1] = in.readInt();
                                    unitPositions[(j << 1) + 1] = in.readInt();
                                    unitTypes[j] = in.readInt();
                                    unitHp[j] = in.readInt();
                                }
                                // These loops read as many entries as the arrays hold, matching
                                // what saveGame wrote for 13 achievements and 21 ratings.
                                for(int i = 0; i < achievements.length; i++)
                                    achievements[i] = in.readInt();
                                for(int i = 0; i < stageRatings.length; i++)
                                    stageRatings[i] = in.readInt();
                                byteIn.close();
                                in.close();
                                recordStore.closeRecordStore();
                            } else {
                                System.out.println("\u6ca1\u6709\u8bb0\u5f55");
                            }
                        }
                        catch(Exception exception) {
                            exception.printStackTrace();
                        }
                        // Level containers are sized from waveData for the restored stageIndex,
                        // so this must run after the record is read.
                        objects = new Vector(waveData[stageIndex][0]);
                        units = new Enemy[waveData[stageIndex][1]];
                        sortKeys = new int[waveData[stageIndex][1]];
                        sortIndex = new int[waveData[stageIndex][1]];
                        tileMap.needsRedraw = true;
                        // The saved hero's talent is turned on, as loadLevel does for a fresh
                        // start.
                        heroTalents[selectedHero] = 1;
                        damageDigits = ImageLoader.load("/n1.png");
                        // While tutorialPending is set, map1 is loaded whatever stageIndex holds.
                        if(tutorialPending)
                            tileMap.load("/map1.bin");
                        else
                            tileMap.load("/map" + stageIndex + ".bin");
                        mapWidth = TileMap.widths[0] << 4;
                        mapHeight = TileMap.heights[0] << 4;
                        // Exits come from GameConfig.levelData for the restored stage.
                        initExits();
                        // Towers are rebuilt first; restoreUnits then fills the saved wave's unit
                        // slots.
                        placeTowersWithDamage(savedTowerPositions, savedTowerCodes, savedTowerDamage);
                        restoreUnits(unitPositions, unitTypes, unitHp);
                        setScene((byte)9);
                        return;
                    } else {
                        // No record: the prompt changes to the no-save message.
                        loadPromptState = 1;
                        return;
                    }
                }
                catch(Exception exception1) {
                    exception1.printStackTrace();
                    return;
                }
            // The right soft key returns to the main menu.
            if((toInputBits(keys) & 0x40) != 0) {
                setScene((byte)3);
                return;
            }
            break;

        case 1:
            // Back from the no-save message returns to the prompt.
            if((toInputBits(keys) & 0x40) != 0)
                loadPromptState = 0;
            break;
        }
    }

    /**
     * Draws a page of achievement names with their earned marks, the highlight arrows and, when
     * open, the selected achievement's detail box.
     */
    private void drawAchievements(Graphics graphics) {
        paintOverlay(graphics, canvasWidth, canvasHeight);
        // chengjiu_1.png has 13 equal name rows, one per achievement.
        int rowHeight = ImageLoader.load("/chengjiu_1.png").getHeight() / 13;
        // achievementScroll + achievementsPerPage must stay at or below 13, or the achievements lookup
        // runs past the array.
        for(int row = 0; row < achievementsPerPage; row++) {
            drawClippedRegion(graphics, ImageLoader.load("/chengjiu_1.png"), 0, (row + achievementScroll) * rowHeight, ImageLoader.load("/chengjiu_1.png").getWidth(), ImageLoader.load("/chengjiu_1.png").getHeight() / 13, Sprite.TRANS_NONE, 25, 53 + row * 25, 0);
            // chengjiu_2.png holds two halves: the top one for an earned entry (value 1), the
            // bottom one otherwise.
            drawClippedRegion(graphics, ImageLoader.load("/chengjiu_2.png"), 0, achievements[row + achievementScroll] != 1 ? ImageLoader.load("/chengjiu_2.png").getHeight() / 2 : 0, ImageLoader.load("/chengjiu_2.png").getWidth(), ImageLoader.load("/chengjiu_2.png").getHeight() / 2, Sprite.TRANS_NONE, 25 + ImageLoader.load("/chengjiu_1.png").getWidth() + 10, 53 + row * 25, 0);
        }

        // The arrows are clipped to the area above the HUD.
        graphics.setClip(0, 10, 240, 237);
        drawClippedRegion(graphics, ImageLoader.load("/chengjiu_5.png"), 0, 0, ImageLoader.load("/chengjiu_5.png").getWidth() / 2, ImageLoader.load("/chengjiu_5.png").getHeight(), Sprite.TRANS_NONE, 20, 53 + achievementCursor * 25 - 2, 0);
        drawClippedRegion(graphics, ImageLoader.load("/chengjiu_5.png"), ImageLoader.load("/chengjiu_5.png").getWidth() / 2, 0, ImageLoader.load("/chengjiu_5.png").getWidth() / 2, ImageLoader.load("/chengjiu_5.png").getHeight(), Sprite.TRANS_NONE, 83, 53 + achievementCursor * 25 - 2, 0);
        int achievementIndex = achievementScroll + achievementCursor;
        if(achievementDetailShown) {
            drawClippedRegion(graphics, ImageLoader.load("/chengjiu_4.png"), 0, 0, ImageLoader.load("/chengjiu_4.png").getWidth(), ImageLoader.load("/chengjiu_4.png").getHeight(), Sprite.TRANS_NONE, 120 - ImageLoader.load("/chengjiu_4.png").getWidth() / 2, 139 - ImageLoader.load("/chengjiu_4.png").getHeight() / 2, 0);
            drawClippedRegion(graphics, ImageLoader.load("/chengjiu_1.png"), 0, achievementIndex * rowHeight, ImageLoader.load("/chengjiu_1.png").getWidth(), rowHeight, Sprite.TRANS_NONE, 120 - ImageLoader.load("/chengjiu_1.png").getWidth() / 2, 101 - rowHeight / 2, 0);
            // Detail rows on this sheet are twice the name row height, so row achievementIndex starts at 2 * achievementIndex
            // * rowHeight. The full double-height row is drawn only when the entry is 1.
            drawClippedRegion(graphics, ImageLoader.load("/chengjiu_3.png"), 0, (achievementIndex * rowHeight) << 1, ImageLoader.load("/chengjiu_3.png").getWidth(), achievements[achievementIndex] != 1 ? rowHeight : rowHeight << 1, Sprite.TRANS_NONE, 120 - ImageLoader.load("/chengjiu_3.png").getWidth() / 2, 139 - rowHeight / 2 - 14, 0);
        }
    }

    /**
     * Advances the play clock and the play state each frame while input is on: banner sliding, the
     * wait between waves, timed skills, the shake, and the defeat banner.
     */
    private void updateGame() {
        // 每秒一次
        if(gameTicks % (1000 / GameConfig.frameDelay) == 1) {
            // playTime holds hours, minutes and seconds; seconds roll into minutes at 60 and
            // minutes into hours at 60.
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
            // Wave banner: it moves 9 pixels a frame until it passes 120, where it is clamped and
            // the time is noted. From 0 it passes 120 on the 14th frame, at 126.
            if(slideX < 120) {
                slideX += slideSpeed;
                if(slideX > 120) {
                    slideX = 120;
                    slideStartFrame = animTick;
                    return;
                }
                break;
            }
            // Held at the centre for 20 animTick frames.
            if(animTick - slideStartFrame < 20) {
                slideX = 120;
                return;
            }
            // Then it slides on until it is past 300.
            if(slideX <= 300) {
                slideX += slideSpeed;
                return;
            }
            // A wave with special units gets a second banner before play resumes.
            if(specialBannerPending != 0) {
                specialBannerPending = 0;
                bannerStep = 1;
                slideX = 0;
                return;
            }
            // Play resumes with a fresh wait bar.
            bannerStep = 0;
            slideX = 0;
            barValue = 0;
            gameState = 1;
            return;

        case 1:
            if(!tutorialPending || eventFlags[27] == 1)
                gameTicks++;
            // Between waves (all units alive or none active), barValue counts seconds. When it
            // reaches barMax, the next wave starts.
            if((finishedCount == waveEnd || activeCount == 0) && gameTicks % (1000 / GameConfig.frameDelay) == 1) {
                // Outside the tutorial the bar counts one per second. In the tutorial it is held
                // at 0 once step 28 is done, so only the 0 key then brings a wave.
                if(barValue == barMax) {
                    waveActive = true;
                    advanceWave();
                } else if(tutorialPending) {
                    if(eventFlags[28] == 1)
                        barValue = 0;
                    else
                        barValue++;
                } else {
                    barValue++;
                }
            }
            // Timed skills end here: hero 0's after 8 seconds and hero 4's after 2. Hero 2 places
            // a level 3 tower of type 2 at the cursor once the spot is buildable and keeps waiting
            // otherwise. Hero 3 starts the bomb animation at once.
            if(GameConfig.skillActive == 1) {
                switch(selectedHero) {
                case 0:
                    if(gameTicks % (1000 / GameConfig.frameDelay) == 1)
                        skillTimer++;
                    if(skillTimer == 8) {
                        skillTimer = 0;
                        GameConfig.skillActive = 0;
                    }
                    break;

                case 2:
                    // chargeGold is false, so the tower costs nothing, though placeTower still
                    // refuses it while gold is below its price.
                    if(canPlace) {
                        selectedType = 2;
                        placeTower(cursorMapX / 16, cursorMapY / 16, false, true, 0, true);
                        GameConfig.skillActive = 0;
                        break;
                    }
                    selectedType = 0;
                    break;

                case 3:
                    bombActive = true;
                    bombEffect = ImageLoader.loadData("/a/dabaozha.dat");
                    bombEffectPlayer = new Animator();
                    bombEffectPlayer.setAction(0, bombEffect);
                    GameConfig.skillActive = 0;
                    break;

                case 4:
                    if(gameTicks % (1000 / GameConfig.frameDelay) == 1)
                        skillTimer++;
                    if(skillTimer == 2) {
                        skillTimer = 0;
                        GameConfig.skillActive = 0;
                    }
                    break;

                default:
                    break;
                }
            }
            // While shaking, the rest of the update is skipped. The shake ends when shakeFrame
            // passes 5, which takes about 18 ticks at one step per 3.
            if(shaking) {
                if(animTick % 3 == 0)
                    shakeFrame++;
                if(shakeFrame > 5) {
                    shakeFrame = 0;
                    shaking = false;
                }
                return;
            }
            break;

        // Rating state: nothing updates here; handleGameInput waits for a key.
        case 3:
            return;

        // Defeat banner: it slides to the centre, holds for 90 ticks, then the level is unloaded
        // and the main menu opens.
        case 4:
            if(slideX < 120) {
                slideX += slideSpeed;
                if(slideX > 120) {
                    slideX = 120;
                    slideStartFrame = animTick;
                    return;
                }
                break;
            }
            if(animTick - slideStartFrame > 90) {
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

    /**
     * Handles play keys by gameState: cursor, build menu, tower panel, wave call, skill, speed and
     * pause while running; the pause menu; the rating and defeat prompts; and paging the story.
     * Nothing is handled while a build or coin effect plays.
     */
    private void handleGameInput(int keys, int repeatKeys) {
        if(effectActive)
            return;
        switch(gameState) {
        case 0:
            return;

        case 1: {
            // During the first 6 frames of a hold only new presses move the cursor; after that the
            // held mask moves it on every frame.
            if(keyDown)
                holdFrames++;
            else
                holdFrames = 0;
            int moveKeys;
            if(holdFrames < 6)
                moveKeys = keys;
            else
                moveKeys = repeatKeys;
            // The cursor moves only when no menu, panel or bomb is active.
            if(!buildMenuOpen && !towerPanelOpen && !bombActive) {
                if((toInputBits(moveKeys) & 4) != 0) {
                    // The screen cursor moves first; at the screen edge the map scrolls instead,
                    // in 16-pixel steps.
                    if(cursorY > 0) {
                        cursorY -= 16;
                    } else {
                        cursorY = 0;
                        if(offsetY < 0)
                            offsetY += 16;
                        else
                            offsetY = 0;
                    }
                    // cursorMapY moves in both cases, so it stays the cursor's map position.
                    if(cursorMapY > 0)
                        cursorMapY -= 16;
                } else if((toInputBits(moveKeys) & 8) != 0) {
                    if(cursorY < 240) {
                        cursorY += 16;
                    } else {
                        cursorY = 240;
                        // At the bottom edge the map scrolls until its offset reaches 288 -
                        // mapHeight; for example, a 480 px map stops at -192.
                        if(offsetY > 288 - mapHeight)
                            offsetY -= 16;
                        else
                            offsetY = 288 - mapHeight;
                    }
                    if(cursorMapY < mapHeight - 48)
                        cursorMapY += 16;
                    System.out.println("offset_mapx " + cursorMapX + ",offset_mapy " + cursorMapY + "id +" + mapHeight);
                } else if((toInputBits(moveKeys) & 1) != 0) {
                    if(cursorX > 0) {
                        cursorX -= 16;
                    } else {
                        cursorX = 0;
                        if(offsetX < 0)
                            offsetX += 16;
                        else
                            offsetX = 0;
                    }
                    if(cursorMapX > 0)
                        cursorMapX -= 16;
                } else if((toInputBits(moveKeys) & 2) != 0) {
                    if(cursorX < 208) {
                        cursorX += 16;
                    } else {
                        cursorX = 208;
                        // The horizontal scroll limit is 240 - mapWidth, and the map cursor
                        // stops 32 px short of the map width.
                        if(offsetX > canvasWidth - mapWidth)
                            offsetX -= 16;
                        else
                            offsetX = canvasWidth - mapWidth;
                    }
                    if(cursorMapX < mapWidth - 32)
                        cursorMapX += 16;
                }
            }
            if(buildMenuOpen) {
                // Four raw key bits pick items 1 to 4. The item number minus one indexes
                // GameConfig.enemyHp.
                if((keys & 2) != 0) {
                    itemCursor = 1;
                } else if((keys & 8) != 0) {
                    itemCursor = 2;
                } else if((keys & 0x80) != 0) {
                    itemCursor = 3;
                } else if((keys & 0x200) != 0) {
                    itemCursor = 4;
                } else if((toInputBits(keys) & 0x10) != 0) {
                    selectedType = itemCursor;
                    // The item is only placed when gold cover its cost; the menu closes either
                    // way.
                    if(gold >= GameConfig.enemyHp[selectedType - 1])
                        startActionEffect(0);
                    itemCursor = 1;
                    buildMenuOpen = false;
                } else if((toInputBits(keys) & 0x40) != 0) {
                    buildMenuOpen = false;
                }
            } else if(towerPanelOpen) {
                // # sells the tower: the coin effect starts now and updateAndDrawTowers removes
                // the tower once it has finished.
                if((keys & 0x800) != 0) {
                    sellRequested = true;
                    towerPanelOpen = false;
                    startActionEffect(1);
                }
                if((keys & 2) != 0)
                    normalUpgrade = true;
                else if((keys & 8) != 0)
                    normalUpgrade = false;
                // Confirm closes the panel and asks updateAndDrawTowers to upgrade the tower under
                // the cursor along the chosen branch.
                if((toInputBits(keys) & 0x10) != 0) {
                    towerPanelOpen = !towerPanelOpen;
                    cursorOnTower = false;
                    upgradeRequested = true;
                    resetPanel();
                } else if((toInputBits(keys) & 0x40) != 0) {
                    towerPanelOpen = !towerPanelOpen;
                    resetPanel();
                }
            } else if((toInputBits(keys) & 0x10) != 0) {
                selectedType = 0;
                // Tile 4 (a tower's top-left cell) toggles the tower panel; any other tile opens
                // the build menu, but only when canPlace.
                if(TileMap.getTile(cursorMapX / 16, cursorMapY / 16) == 4)
                    cursorOnTower = true;
                else
                    cursorOnTower = false;
                if(cursorOnTower)
                    towerPanelOpen = !towerPanelOpen;
                else if(canPlace)
                    buildMenuOpen = true;
                else
                    buildMenuOpen = false;
            }
            // The 0 key calls the next wave.
            if((keys & 1) != 0) {
                waveActive = true;
                advanceWave();
            }
            // The skill key does nothing in selectedHero 6. cooldownDone is cleared after any use, so
            // only the first press activates the skill until it has cooled down.
            if((keys & 0x400) != 0 && selectedHero != 6 && cooldownDone) {
                if(cooldownDone)
                    GameConfig.skillActive = 1;
                if(selectedHero == 1) {
                    sniping = true;
                    scopeImage = ImageLoader.load("/juji.png");
                    // A target is picked from the index range given by waveStart and activeCount.
                    // A removed unit (null slot) or one with negative hp cancels the snipe.
                    snipeTarget = MathUtil.randomInt(waveStart, activeCount);
                    if(units[snipeTarget] == null || units[snipeTarget].hp < 0)
                        sniping = false;
                } else if(selectedHero == 3 || selectedHero == 4) {
                    shaking = true;
                }
                cooldownDone = false;
            }
            // # toggles fast mode. sellRequested, set just above when the panel sells, keeps the
            // same press from also changing the speed.
            if((keys & 0x800) != 0 && !sellRequested) {
                if(GameConfig.fastMode) {
                    GameConfig.fastMode = false;
                    GameConfig.frameDelay = GameConfig.normalDelay;
                } else {
                    GameConfig.fastMode = true;
                    GameConfig.frameDelay = GameConfig.fastDelay;
                }
            }
            // The left soft key pauses.
            if((toInputBits(keys) & 0x20) != 0) {
                paused = true;
                gameState = 2;
                return;
            }
            break;
        }

        // Pause menu. The entries are resume and sound, then save, quit and help with gameMode 0,
        // or quit and help with gameMode 1.
        case 2: {
            int itemCount;
            // 有一项不显示时菜单少一项
            if(gameMode == 1)
                itemCount = menuCount - 1;
            else
                itemCount = menuCount;
            if((toInputBits(keys) & 4) != 0) {
                if(menuIndex <= 0)
                    menuIndex = itemCount - 1;
                else
                    menuIndex--;
                saveTipVisible = false;
                return;
            }
            if((toInputBits(keys) & 8) != 0) {
                if(menuIndex >= itemCount - 1)
                    menuIndex = 0;
                else
                    menuIndex++;
                saveTipVisible = false;
                return;
            }
            // The right soft key resumes play.
            if((toInputBits(keys) & 0x10) == 0 && (toInputBits(keys) & 0x20) == 0) {
                if((toInputBits(keys) & 0x40) != 0) {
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

            // This toggles soundOn and starts or stops the menu music to match.
            case 1:
                if(soundOn)
                    soundOn = false;
                else
                    soundOn = true;
                if(soundOn) {
                    playMusic("menu", true, 1);
                    return;
                }
                stopMusic();
                return;

            case 2:
                if(gameMode == 1) {
                    setScene((byte)20);
                    return;
                }
                // Saving keeps the pause menu open and shows the saved message for about 20
                // frames.
                saveGame();
                saveTipTimer = 0;
                saveTipVisible = true;
                return;

            case 3:
                if(gameMode == 1) {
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

        // Rating screen: confirm goes to scene 13 for the next stage, and back unloads the level
        // and opens the menu.
        case 3:
            if((toInputBits(keys) & 0x20) == 0 && (toInputBits(keys) & 0x10) == 0) {
                if((toInputBits(keys) & 0x40) != 0) {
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

        // Defeat screen: confirm and back both unload the level and open the menu.
        case 4:
            if((toInputBits(keys) & 0x20) == 0 && (toInputBits(keys) & 0x10) == 0) {
                if((toInputBits(keys) & 0x40) != 0) {
                    unloadLevel();
                    setScene((byte)3);
                    gameState = 0;
                    return;
                }
                break;
            }
            unloadLevel();
            setScene((byte)3);
            gameState = 0;
            return;

        // Story: the current briefing line is wrapped each frame; confirm pages it, and once it is
        // finished the next line follows.
        case 5:
            wrappedLines = MathUtil.wrapText(briefingTexts[storyIndex], textBoxWidth - textPadding, 0);
            if((toInputBits(keys) & 0x10) != 0) {
                pageIndex = MathUtil.nextPage(pageIndex, lineCount - 1);
                if(pageIndex * linesPerPage >= lineCount || pageIndex == 0) {
                    dialogBoxVisible = false;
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
                        storyIndex = 3;
                        break;

                    case 4:
                        wrappedLines = null;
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


    private void paintState(Graphics g) {
        switch (gameState) {
            case 0:
                // State 0: map, towers, exits and HUD under the sliding wave banner.
                drawMap();
                g.setClip(0, 0, canvasWidth, canvasHeight);
                updateAndDrawTowers(g);
                drawExits(g);
                paintHud(g);
                // begin.png is centred on slideX at y 139. begin_1.png holds two stacked halves:
                // the top one for bannerStep 0, the bottom one otherwise.
                drawClippedRegion(g, ImageLoader.load("/begin.png"), 0, 0, ImageLoader.load("/begin.png").getWidth(), ImageLoader.load("/begin.png").getHeight(), Sprite.TRANS_NONE, slideX - ImageLoader.load("/begin.png").getWidth() / 2, 139 - ImageLoader.load("/begin.png").getHeight() / 2, 0);
                drawClippedRegion(g, ImageLoader.load("/begin_1.png"), 0, bannerStep == 0 ? 0 : ImageLoader.load("/begin_1.png").getHeight() / 2, ImageLoader.load("/begin_1.png").getWidth(), ImageLoader.load("/begin_1.png").getHeight() / 2, Sprite.TRANS_NONE, slideX + 1 - ImageLoader.load("/begin_1.png").getWidth() / 2, 139 - ImageLoader.load("/begin_1.png").getHeight() / 4, 0);
                if (bannerStep == 0) {
                    // 波次号补齐为两位数字
                    drawImageText(g, ImageLoader.load("/ui_num_2.png"), "0123456789", waveIndex < 10 ? "0" + waveIndex : String.valueOf(waveIndex), slideX - 18, 139 - 3, 0, 0);
                }
                break;
            case 1:
                // Running: spawning and movement happen inside drawing, in this order: map, cursor
                // (which may place a tower), towers and their attacks, then units.
                frameCounter++;
                spawnUnits();
                drawMap();
                g.setClip(0, 0, canvasWidth, canvasHeight);
                drawCursor(g);
                updateAndDrawTowers(g);
                drawEnemies(g);
                drawExits(g);
                // The bomb animation plays once at the cursor and clears itself.
                if (bombActive) {
                    bombEffect.draw(g, cursorX, cursorY, false, false, bombEffectPlayer.state[0]);
                    bombEffectPlayer.nextFrame(bombEffect, 1, false);
                    if (bombEffectPlayer.state[4] == 1) {
                        bombEffect = null;
                        bombEffectPlayer = null;
                        bombActive = false;
                    }
                }
                paintHud(g);
                // These checks run in this order and each one overwrites state, so when several
                // hold in one frame the last wins: stageCleared beats paused, and both beat lives below
                // zero.
                if (lives < 0) {
                    gameState = 4;
                    ImageLoader.releaseImages();
                    ImageLoader.collectGarbage();
                }
                if (paused) {
                    gameState = 2;
                }
                if (stageCleared) {
                    gameState = 3;
                    ImageLoader.releaseImages();
                    ImageLoader.collectGarbage();
                }
                // The build or coin effect is drawn 16 pixels in from the cursor, at the centre of
                // the 2 by 2 area.
                if (effectActive) {
                    activeEffect.draw(g, cursorX + 16, cursorY + 16, false, false, activeEffectPlayer.state[0]);
                    activeEffectPlayer.nextFrame(activeEffect, -1, false);
                    if (activeEffectPlayer.state[4] == 1) {
                        ImageLoader.release(effectPath);
                        effectActive = false;
                    }
                }

                if (towerPanelOpen) {
                    drawTowerPanel(g);
                }
                // The scope follows the target for 20 frames, then the target loses 500 hp.
                if (sniping) {
                    if(sniping)
                    {
                        flashTimer++;
                        g.drawImage(scopeImage, units[snipeTarget].posX - scopeImage.getWidth()/2, units[snipeTarget].posY - scopeImage.getHeight()/2, 0);
                        if (flashTimer > 20)
                        {
                            flashTimer = 0;
                            units[snipeTarget].hp = units[snipeTarget].hp - 500;
                            ImageLoader.release("/juji.png");
                            scopeImage = null;
                            sniping = false;
                        }
                    }
                    else
                    {
                        ImageLoader.release("/juji.png");
                        scopeImage = null;
                        flashTimer = 0;
                    }
                }
                break;
            // Paused: map, cursor and HUD under the pause menu and the save message.
            case 2:
                drawMap();
                drawCursor(g);
                paintHud(g);
                paintPauseMenu(g);
                if (saveTipVisible) {
                    MathUtil.drawPanel(g, 50, 129, 140, 50);
                    g.setClip(0, 0, canvasWidth, 240 + 15 + 24);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u4fdd\u5b58\u6210\u529f", 120, 139, Graphics.TOP | Graphics.HCENTER);
                    saveTipTimer++;
                    // The message shows while saveTipTimer is 20 or less. Each frame
                    // counts it up; a save sets it back to 0.
                    if (saveTipTimer > 20) {
                        saveTipVisible = false;
                    }
                }
                break;
            case 3:
                drawMap();
                paintHud(g);
                // stageIndex has already been advanced past the cleared stage when this runs.
                clearedStageFlags[stageIndex - 1] = 1;
                clearedHeroFlags[selectedHero] = 1;
                ratingFrames++;
                // A lower ratingIndex means more lives left: 17 or 18 gives 1, 15 or 16 gives 2,
                // 13 or 14 gives 3, 9 to 12 gives 4, and 8 or fewer gives 5. Above 18, the rating,
                // perfectClears and the achievement check are set only while ratingFrames is 1.
                if (lives > 18) {
                    if (ratingFrames == 1) {
                        ratingIndex = 1;
                        perfectClears++;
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
                // So stageIndex - 2 is the zero-based slot of the cleared stage, the slot
                // drawLevelSelect reads as stageRatings[i].
                stageRatings[stageIndex - 2] = ratingIndex;
                paintOverlay(g, 240, 240 + 15 + 24);
                drawClippedRegion(g, ImageLoader.load("/pingjia_" + ratingIndex + ".png"), 0, 0, 62, 62, Sprite.TRANS_NONE, ratingX, ratingY, 0);
                drawClippedRegion(g, ImageLoader.load("/guoguanpingjia.png"), 0, 39, ImageLoader.load("/guoguanpingjia.png").getWidth(), 13, Sprite.TRANS_NONE, 8, ratingY + 7, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                drawMap();
                paintHud(g);
                drawClippedRegion(g, ImageLoader.load("/begin.png"), 0, 0, ImageLoader.load("/begin.png").getWidth() / 2, ImageLoader.load("/begin.png").getHeight(), Sprite.TRANS_NONE, slideX - ImageLoader.load("/begin.png").getWidth() / 2, 139, 0);
                drawClippedRegion(g, ImageLoader.load("/begin.png"), ImageLoader.load("/begin.png").getWidth() / 2, 0, ImageLoader.load("/begin.png").getWidth() / 2, ImageLoader.load("/begin.png").getHeight(), Sprite.TRANS_NONE, 240 - slideX, 139, 0);
                // The two halves of begin.png are placed from either side. At slideX 120 the left
                // half ends and the right half starts at x 120, so the caption is added only once
                // they meet.
                if (slideX == 120) {
                    drawClippedRegion(g, ImageLoader.load("/begin_2.png"), 0, 0, ImageLoader.load("/begin_2.png").getWidth(), ImageLoader.load("/begin_2.png").getHeight(), Sprite.TRANS_NONE, 120 - ImageLoader.load("/begin_2.png").getWidth() / 2, 139 + 5, 0);
                }
                break;
            case 5:

                drawMap();
                paintHud(g);
                // Story state: the box above the HUD with the portrait standing on its top edge,
                // and one page of the current briefing line.
                MathUtil.drawPanel(g, 0, boxTop, textBoxWidth, textBoxHeight);

                if (wrappedLines != null) {
                    g.drawImage(ImageLoader.load("/meinv.png"), 0, boxTop, Graphics.LEFT | Graphics.BOTTOM);

                    System.out.println("zai zhe li de ba");
                    lineCount = wrappedLines.length;
                    int i = 0;
                    int drawIndex = pageIndex * linesPerPage;
                    // Only one page is drawn. With linesPerPage 3 and pageIndex 1, lines 3 to 5
                    // are drawn, and the loop also stops at the end of wrappedLines.
                    while (drawIndex < wrappedLines.length && i < linesPerPage) {
                        MathUtil.drawText(g, wrappedLines[drawIndex], 20, boxTop +13 + (i * fontHeight) + 2, 0, -1, Graphics.TOP | Graphics.LEFT);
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
        // Drawing the pause menu marks later help visits as coming from play.
        openedFromMainMenu = false;
        int stripHeight;
        int iconColWidth;
        paintOverlay(g, 240, 240 + 15 + 24);
        iconColWidth = ImageLoader.load("/pause_02.png").getWidth();
        // pause_02.png holds 7 rows: the 5 menu entries, then the sound-on and sound-off marks.
        stripHeight = ImageLoader.load("/pause_02.png").getHeight() / 7;

        for (int i = 0; i < menuCount; i++) {
            if (i == 1) {
                drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, stripHeight * i, iconColWidth, stripHeight, Sprite.TRANS_NONE, 120 - (iconColWidth / 2), menuTop + rowSpacing * i - stripHeight / 2, 0);
                // Row 1 carries a second strip 20 pixels to the right: strip 5 when soundOn is
                // set, strip 6 otherwise.
                drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, soundOn ? stripHeight * 5 : stripHeight * 6, iconColWidth, stripHeight, Sprite.TRANS_NONE, 140 - (iconColWidth / 2), menuTop + rowSpacing * i - stripHeight / 2, 0);
            } else {
                // With gameMode 1 the rows after the second use the next strip down, and the last
                // row is left out. With menuCount 5, rows 0 and 1 use strips 0 and 1, rows 2 and 3
                // use strips 3 and 4, and row 4 is not drawn.
                if (gameMode == 1) {
                    if (i > 1) {
                        if (i < menuCount - 1) {
                            drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, stripHeight * (i + 1), iconColWidth, stripHeight, Sprite.TRANS_NONE, 120 - (iconColWidth / 2), menuTop + rowSpacing * i - stripHeight / 2, 0);
                        }
                    } else {
                        drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, stripHeight * i, iconColWidth, stripHeight, Sprite.TRANS_NONE, 120 - (iconColWidth / 2), menuTop + rowSpacing * i - stripHeight / 2, 0);
                    }
                } else {
                    drawClippedRegion(g, ImageLoader.load("/pause_02.png"), 0, stripHeight * i, iconColWidth, stripHeight, Sprite.TRANS_NONE, 120 - (iconColWidth / 2), menuTop + rowSpacing * i - stripHeight / 2, 0);
                }
            }
        }
        // 选中项两侧的箭头
        drawClippedRegion(g, ImageLoader.load("/chengjiu_5.png"), 0, 0, ImageLoader.load("/chengjiu_5.png").getWidth() / 2, ImageLoader.load("/chengjiu_5.png").getHeight(), Sprite.TRANS_NONE, (120 - (iconColWidth / 2)) - 5, menuTop + rowSpacing * menuIndex - stripHeight / 2, 0);
        drawClippedRegion(g, ImageLoader.load("/chengjiu_5.png"), ImageLoader.load("/chengjiu_5.png").getWidth() / 2, 0, ImageLoader.load("/chengjiu_5.png").getWidth() / 2, ImageLoader.load("/chengjiu_5.png").getHeight(), Sprite.TRANS_NONE, 120 - (iconColWidth / 2) + 5 + 60, menuTop + rowSpacing * menuIndex - stripHeight / 2, 0);
    }

    /**
     * Draws the dark panel over the top h pixels across the whole canvas width, with the yes and
     * no images in its bottom corners.
     */
    private static void paintOverlay(Graphics g, int w, int h) {
        MathUtil.drawPanel(g, 0, 0, canvasWidth, h);
        g.setClip(0, 0, canvasWidth, h);
        g.drawImage(ImageLoader.load("/yes.png"), 0, h - ImageLoader.load("/yes.png").getHeight(), 0);
        g.drawImage(ImageLoader.load("/no.png"), 240 - ImageLoader.load("/no.png").getWidth(), h - ImageLoader.load("/no.png").getHeight(), 0);
    }

    /**
     * Builds a fresh level for stageIndex: containers sized from waveData, the opening state,
     * lives, gold, cursor and scroll, the first wave, the map and the exits.
     */
    private void loadLevel() {
        // waveData[stageIndex] holds the object capacity in [0] and the slot count in [1]. units,
        // sortKeys and sortIndex are sized alike and indexed in parallel.
        objects = new Vector(waveData[stageIndex][0]);
        units = new Enemy[waveData[stageIndex][1]];
        sortKeys = new int[waveData[stageIndex][1]];
        sortIndex = new int[waveData[stageIndex][1]];
        tileMap.needsRedraw = true;
        cooldownCount = 0;
        cooldownTicks = 0;
        cooldownDone = true;
        stageCleared = false;
        saveAsked = false;
        barValue = 0;
        // The tutorial always uses hero 0 and starts running; campaign stages open with the story,
        // and gameMode 1 stages go straight to the banner.
        if (tutorialPending) {
            selectedHero = 0;
            gameState = 1;
        } else if (gameMode == 0) {
            gameState = 5;
            storyIndex = storyStartIndex[stageIndex];
        } else {
            gameState = 0;
        }
        heroTalents[selectedHero]=1;

        // heroTalents is not cleared in this method, so a flag set by an earlier level still picks the
        // starting lives: 20 if heroTalents[4] is set, else 18 if heroTalents[5] is set, else 15.
        if (heroTalents[4] == 1)
        {
            lives=20;
        }
        else if(heroTalents[5]==1)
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
                gold += GameConfig.achievementGold[i];
            }
        }
        offsetY = 0;
        offsetX = 0;
        cursorY = 0;
        cursorX = 0;
        cursorMapY = 0;
        cursorMapX = 0;
        // loadWave fills waveDigits and waveEnd for wave 1; the units themselves are made later by
        // spawnUnits.
        loadWave(stageIndex);
        damageDigits = ImageLoader.load("/n1.png");
        // With tutorialPending the level always uses map1.bin and starts straight in state 1.
        // Otherwise the map follows stageIndex and the level opens on the banner in state 0.
        if (tutorialPending) {
            tileMap.load("/map1.bin");
        } else {
            tileMap.load("/map" + stageIndex + ".bin");
        }
        // Tile entries are shifted by 4 to get pixels, so an entry of 10 gives 160. This must
        // follow tileMap.load, which fills the TileMap entries read here.
        mapWidth = TileMap.widths[0] << 4;
        mapHeight = TileMap.heights[0] << 4;

        initExits();

    }
    /**
     * Clears the per-level counters and arrays and empties the image cache. resetLevelState clears
     * the same counters but keeps sortKeys, sortIndex and the cache.
     */
    private void unloadLevel() {
        // Speed and skill are reset so the next level starts at normal speed with no skill
        // running.
        GameConfig.fastMode = false;
        GameConfig.frameDelay = GameConfig.normalDelay;
        GameConfig.skillActive = 0;
        skillTimer = 0;
        waveIndex = 1;
        wrappedLines = null;
        waveActive = false;
        paused = false;
        for (int i = 0; i < playTime.length; i++) {
            playTime[i] = 0;
        }
        barValue = 0;
        finishedCount = 0;
        waveEnd = 0;
        spawnIndex = 0;
        waveSpawned = false;
        activeCount = 0;
        objects = null;
        units = null;
        sortKeys = null;
        sortIndex = null;
        ImageLoader.releaseImages();
        ImageLoader.collectGarbage();
    }

    /**
     * Clears the wave counters, play time and level containers between stages; loadLevel builds
     * new ones.
     */
    private void resetLevelState() {
        finishedCount = 0;
        waveEnd = 0;
        spawnIndex = 0;
        activeCount = 0;
        objects = null;
        units = null;
        for (int i = 0; i < playTime.length; i++) {
            playTime[i] = 0;
        }
    }
    /**
     * Draws the tile map scrolled by the negated view offset.
     */
    private static void drawMap() {
        tileMap.scroll(-offsetX, -offsetY);
    }

    /**
     * Draws the wait bar between waves, the speed toggle, the bottom HUD with lives, portrait,
     * skill icon and gold, and the build menu. It also advances the skill cooldown, so the
     * cooldown counts only while the HUD is drawn.
     */
    private void paintHud(Graphics g) {
        if ((finishedCount == waveEnd || activeCount == 0) && inputEnabled) {
            int width = ImageLoader.load("/jindu.png").getWidth();
            switch (barState) {
                case 0:
                    if ((finishedCount == waveEnd || activeCount == 0) && inputEnabled) {
                        // Slides down 2 pixels a frame until it reaches y 10.
                        barSlide += 2;
                        g.drawImage(ImageLoader.load("/jindu.png"), 120 - (width / 2), barSlide, 0);
                        if (barSlide >= 10) {
                            barState = 1;
                            break;
                        }
                    }
                    break;
                case 1:
                    if (finishedCount != waveEnd && activeCount != 0) {
                        barState = 2;
                        break;
                    }
                    g.drawImage(ImageLoader.load("/jindu.png"), 120 - (width / 2), barSlide, 0);
                    // Marker example: barValue 15 of 30 on an 80-pixel track puts it 40 pixels in.
                    g.drawImage(ImageLoader.load("/guai.png"), ((120 - (width / 2)) + 2) + ((barValue * barTrackWidth) / barMax), barSlide + 1, 0);
                    // jindu_2.png holds 3 frames side by side, and the frame advances every 2
                    // ticks of gameTicks.
                    drawClippedRegion(g, ImageLoader.load("/jindu_2.png"), gameTicks / 2 % 3 * (ImageLoader.load("/jindu_2.png").getWidth() / 3), 0, ImageLoader.load("/jindu_2.png").getWidth() / 3, ImageLoader.load("/jindu_2.png").getHeight(), Sprite.TRANS_NONE, 120 + width / 2 + 5, barSlide, 0);
                    break;
                case 2:
                    // Slides up a pixel a frame; at -10 it waits for the wave to end and then
                    // starts again from 0.
                    barSlide--;
                    g.drawImage(ImageLoader.load("/jindu.png"), 120 - (width / 2), barSlide, 0);
                    if (barSlide <= -10) {
                        barSlide = -10;
                        if (finishedCount != waveEnd && activeCount != 0) {
                            break;
                        }
                        barSlide = 0;
                        barState = 0;
                        break;
                    }
                    break;

                default:
                    break;
            }
        }
        int halfHeight = ImageLoader.load("/jiasu.png").getHeight() / 2;
        // jiasu.png stacks two square states. The top one is shown while GameConfig.fastMode is
        // set.
        drawClippedRegion(g, ImageLoader.load("/jiasu.png"), 0, GameConfig.fastMode ? 0 : halfHeight, halfHeight, halfHeight, Sprite.TRANS_NONE, 0, 0, 0);
        // The HUD is the bottom strip the height of ui_kuang.png.
        g.setClip(0, 320 - ImageLoader.load("/ui_kuang.png").getHeight(), 240, ImageLoader.load("/ui_kuang.png").getHeight());
        g.setColor(0);
        g.fillRect(0, 320 - ImageLoader.load("/ui_kuang.png").getHeight(), 240, hudFillHeight);
        g.drawImage(ImageLoader.load("/ui_kuang.png"), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        // 血条按剩余生命裁剪
        g.setClip(hudLeft + 4, (320 - hpBarBottom) - ImageLoader.load("/ui_xue.png").getHeight(), (lives << 2), ImageLoader.load("/ui_xue.png").getHeight());
        // The clip set just above is lives << 2 wide, so 15 lives show 60 pixels of the bar.
        g.drawImage(ImageLoader.load("/ui_xue.png"), hudLeft + 4, 320 - hpBarBottom, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(0, 240 + 15 + 24, 240, 41);
        // ui_tou.png has one 23-pixel column per selectedHero. The top row is used once that
        // hero's heroTalents flag is set, the lower row otherwise.
        drawClippedRegion(g, ImageLoader.load("/ui_tou.png"), selectedHero * portraitSize, heroTalents[selectedHero]==1 ? 0 : portraitSize, portraitSize, portraitSize, Sprite.TRANS_NONE, portraitX, (320 - portraitY) - portraitSize, 0);
        int barLengthAfterResizing;
        if (!cooldownDone) {
            drawClippedRegion(g, ImageLoader.load("/ui_ji1.png"), selectedHero * skillIconSize, skillIconSize, skillIconSize, skillIconSize, Sprite.TRANS_NONE, skillIconX, (320 - skillIconY) - skillIconSize, 0);

            int period = GameConfig.skillCooldowns[selectedHero];
            if (!cooldownDone) {
                cooldownTicks++;
                // GameConfig.frameDelay must stay between 1 and 1000. Outside that range the divisor
                // is zero and the modulo throws. With 100, the count rises every 10 frames.
                if (cooldownTicks % (1000 / GameConfig.frameDelay) == 0) {
                    cooldownCount++;
                }
            }
            if (cooldownCount == period) {
                cooldownDone = true;
                cooldownTicks = 0;
                cooldownCount = 0;
            }
            // The lit icon is revealed from the top in step with progress. With skillIconSize 21, a period
            // of 7 and a count of 3 it is 21*3/7 = 9 pixels tall. The skillCooldowns entry must not be
            // zero.
            barLengthAfterResizing = (skillIconSize * cooldownCount) / GameConfig.skillCooldowns[selectedHero];
        } else {
            barLengthAfterResizing = skillIconSize;
        }
        drawClippedRegion(g, ImageLoader.load("/ui_ji1.png"), selectedHero * skillIconSize, heroTalents[selectedHero]==1 ? 0 : skillIconSize, skillIconSize, barLengthAfterResizing, Sprite.TRANS_NONE, skillIconX, (320 - skillIconY) - skillIconSize, 0);
        g.setClip(0, 240 + 15 + 24, 240, 41);
        // ui_ji2.png holds two 14-pixel labels per hero side by side, drawn 20 pixels apart.
        drawClippedRegion(g, ImageLoader.load("/ui_ji2.png"), selectedHero * skillLabelSize * 2, 0, skillLabelSize, skillLabelSize, Sprite.TRANS_NONE, skillLabelX, (320 - skillLabelY) - skillLabelSize, 0);
        drawClippedRegion(g, ImageLoader.load("/ui_ji2.png"), (selectedHero * skillLabelSize * 2) + skillLabelSize, 0, skillLabelSize, skillLabelSize, Sprite.TRANS_NONE, skillLabelX + skillLabelGap, (320 - skillLabelY) - skillLabelSize, 0);
        // Negative gold is not drawn.
        if (gold >= 0) {
            drawImageText(g, ImageLoader.load("/ui_num_jinbi.png"), "0123456789", String.valueOf(gold), hudLeft + goldTextX, 320 - goldTextY, 0, 0);
        }
        g.setClip(0, 0, canvasWidth, 240 + 15 + 24);
        if (buildMenuOpen && !cursorOnTower) {
            // Slots form a 2 by 2 grid from x 79, with columns 50 pixels apart and rows 55 apart;
            // slot 3 sits at x 129, y 75.
            int slotStartX = this.buildX + 47;
            int slotBoxWidth = ImageLoader.load("/build_ta.png").getWidth() / 3;
            int slotBoxHeight = ImageLoader.load("/build_ta.png").getHeight() / 4;
            MathUtil.drawPanel(g, 120 - (buildBoxW / 2), 5, buildBoxW, buildBoxH);
            g.drawImage(ImageLoader.load("/build_beijing_2.png"), 120 - (buildBoxW / 2), 5 + buildBoxH, 0);
            int currentSlot = 0;
            boolean canAfford = true;

            while (currentSlot < 4) {
                // A slot is drawn grey when gold is below its price.
                canAfford = !(gold < GameConfig.enemyHp[currentSlot]);
                drawClippedRegion(g, ImageLoader.load("/build_kuang.png"), 0, 0, ImageLoader.load("/build_kuang.png").getWidth(), ImageLoader.load("/build_kuang.png").getHeight(), Sprite.TRANS_NONE, slotStartX + ((currentSlot % 2) * (SLOT_W * 2 + 10)), 20 + ((currentSlot / 2) * (SLOT_H * 2 + 13)), Graphics.TOP | Graphics.LEFT);
                drawClippedRegion(g, ImageLoader.load("/" + (canAfford ? "build_ta.png" : "build_h_ta.png")), 0, currentSlot * slotBoxHeight, slotBoxWidth, slotBoxHeight, Sprite.TRANS_NONE, slotStartX + 3 + ((currentSlot % 2) * (SLOT_W * 2 + 10)), 24 + ((currentSlot / 2) * (SLOT_H * 2 + 13)), Graphics.TOP | Graphics.LEFT);
                drawImageText(g, ImageLoader.load("/" + (canAfford ? "ui_num_jinbi.png" : "ui_num_3.png")), "0123456789", String.valueOf(GameConfig.enemyHp[currentSlot]), slotStartX + 4 + ((currentSlot % 2) * (SLOT_W * 2 + 9)), 60 + ((currentSlot / 2) * (SLOT_H * 2 + 13)), 2, 0);
                drawClippedRegion(g, ImageLoader.load("/kuaijie.png"), (currentSlot + 1) * ICON_H, 0, ICON_H, ICON_H, Sprite.TRANS_NONE, slotStartX + ((currentSlot % 2) * (SLOT_W * 2 + 10)), 20 + ((currentSlot / 2) * (SLOT_H * 2 + 13)), 0);
                currentSlot++;
            }
            // The highlight frame marks slot itemCursor - 1, so itemCursor 1 to 4 maps onto the
            // grid, with 1 at the top left.
            drawClippedRegion(g, ImageLoader.load("/build_5.png"), 0, 0, ImageLoader.load("/build_5.png").getWidth(), ImageLoader.load("/build_5.png").getHeight(), Sprite.TRANS_NONE, slotStartX + (((this.itemCursor - 1) % 2) * (SLOT_W * 2 + 10)) + 1, 20 + (((this.itemCursor - 1) / 2) * (SLOT_H * 2 + 13)) + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

	/**
	 * 绘制所选炮塔的升级/出售面板
	 */
	private void drawTowerPanel(Graphics g) {
		// towerType counts from 1; typeRow is its 0-based row in the sprite sheet and stat tables.
		int typeRow = ((Tower) objects.elementAt(selectedTower)).towerType - 1;
		// Offsets are measured up from anchorY; with boxTopMargin 58 the frame centre is at y 139
		// - 103 = 36.
		int frameOffsetY = 45 + boxTopMargin;
		int anchorX = 120;
		int anchorY = 139;
		int iconOffsetY = 50 + boxTopMargin;
		int priceOffsetY = 33 + boxTopMargin;

		int statX = 64 + boxTextX;
		int statY = 84;
		int statRowStep = 13;

		MathUtil.drawPanel(g, 120 - buildBoxW / 2, 5, buildBoxW, buildBoxH);// 背景

		g.drawImage(ImageLoader.load("/build_beijing_3.png"), 120
				- ImageLoader.load("/build_beijing_3.png").getWidth() / 2, 5
				+ buildBoxH, 0);
		g.drawImage(ImageLoader.load("/build_jieshao.png"), 120
				- ImageLoader.load("/build_beijing_3.png").getWidth() / 2 + 20,
				149 - boxTopMargin, Graphics.HCENTER | Graphics.VCENTER);

		g.setColor(9525512);
		g.fillRect(120 - ImageLoader.load("/build_beijing_3.png").getWidth() / 2
				+ 8, 60, 108, 2);
		int iconWidth = ImageLoader.load("/build_ta.png").getWidth() / 3;
		int iconHeight = ImageLoader.load("/build_ta.png").getHeight() / 4;

		int frameWidth = ImageLoader.load("/build_kuang.png").getWidth();
		int frameHeight = ImageLoader.load("/build_kuang.png").getHeight();

		// A level 6 tower shows no upgrade option.
		if (((Tower) objects.elementAt(selectedTower)).level == 6) {
			// 满级时不显示升级选项
		} else {
			// Levels other than 2 show one option; level 2 shows the two branches side by side, 30
			// pixels left and right of centre.
			if (((Tower) objects.elementAt(selectedTower)).level != 2) {
				// 普通建造
				drawClippedRegion(g, ImageLoader.load("/build_kuang.png"), 0, 0,
						frameWidth, frameHeight, Sprite.TRANS_NONE, anchorX - frameWidth / 2, anchorY - frameOffsetY
								- frameHeight / 2, 0);

				// 绘制等级图标
				drawClippedRegion(g, ImageLoader
						.load("/"
								+ (((Tower) objects.elementAt(selectedTower)).upgradable ? "ui_level.png"
										: "ui_h_level.png")), 0, 0, iconWidth,
						iconHeight, Sprite.TRANS_NONE, anchorX - iconWidth / 2, anchorY - iconOffsetY - iconHeight / 2,
						0);

				// 绘制具体花费多少金币

				drawImageText(g, ImageLoader.load("/"
						+ (((Tower) objects.elementAt(selectedTower)).affordable ? "ui_num_jinbi.png"
								: "ui_num_3.png")), "0123456789", ""
						+ ((Tower) objects.elementAt(selectedTower)).upgradePrice,
						anchorX, anchorY - priceOffsetY, 0, 2);

			} else {
				// 二级建造 =======================================
				drawClippedRegion(g, ImageLoader.load("/build_kuang.png"), 0, 0,
						frameWidth, frameHeight, Sprite.TRANS_NONE, anchorX - 30 - frameWidth / 2,
						anchorY - frameOffsetY - frameHeight / 2, 0);

				// 绘制第一个塔图标
				drawClippedRegion(g, ImageLoader.load("/"
						+ (((Tower) objects.elementAt(selectedTower)).upgradable ? "build_ta.png"
								: "build_h_ta.png")), iconWidth, typeRow * iconHeight,
						iconWidth, iconHeight, Sprite.TRANS_NONE, anchorX - 30 - iconWidth / 2, anchorY - iconOffsetY
								- iconHeight / 2, 0);

				// 获取参数列表价格
				((Tower) objects.elementAt(selectedTower)).upgradePrice = GameConfig.thresholdTable[9
						+ (typeRow * 9 << 1)
						+ ((Tower) objects.elementAt(selectedTower)).level];
				// The price drawn here was stored in the tower just above, from thresholdTable
				// index 9 + typeRow * 18 + level. For typeRow 1 at level 2 that is entry 29, and the right
				// option below reads 3 entries further, entry 32. Both writes land in
				// upgradePrice, so after drawing the tower holds the right option's price.
				drawImageText(g, ImageLoader.load("/"
						+ (((Tower) objects.elementAt(selectedTower)).affordable ? "ui_num_jinbi.png"
								: "ui_num_3.png")), "0123456789", ""
						+ ((Tower) objects.elementAt(selectedTower)).upgradePrice,
						anchorX - 30, anchorY - priceOffsetY, 0, 2);

				drawClippedRegion(g, ImageLoader.load("/build_kuang.png"), 0, 0,
						frameWidth, frameHeight, Sprite.TRANS_NONE, anchorX + 30 - frameWidth / 2, anchorY
								- frameOffsetY - frameHeight / 2, 0);
				// 绘制第二个塔图标
				drawClippedRegion(g, ImageLoader.load("/"
						+ (((Tower) objects.elementAt(selectedTower)).upgradable ? "build_ta.png"
								: "build_h_ta.png")), iconWidth << 1, typeRow
						* iconHeight, iconWidth, iconHeight, Sprite.TRANS_NONE, anchorX + 30 - iconWidth / 2,
						anchorY - iconOffsetY - iconHeight / 2, 0);

				// 获取参数列表价格
				((Tower) objects.elementAt(selectedTower)).upgradePrice = GameConfig.thresholdTable[9
						+ (typeRow * 9 << 1)
						+ ((Tower) objects.elementAt(selectedTower)).level + 3];
				drawImageText(g, ImageLoader.load("/"
						+ (((Tower) objects.elementAt(selectedTower)).affordable ? "ui_num_jinbi.png"
								: "ui_num_3.png")), "0123456789", ""
						+ ((Tower) objects.elementAt(selectedTower)).upgradePrice,
						anchorX + 30, anchorY - priceOffsetY, 0, 2);

			}
		}
		// 绘制当前属性值及升级后的变化
		switch (panelView) {
		// towerStats holds pairs: current and next damage, current and next radius, and current
		// and next 100 minus the attack value. damageTable has 11 entries per tower type, while
		// radiusTable and attackValues have 5. normalUpgrade picks between two upgrade branches.
		case 1:
			if (((Tower) objects.elementAt(selectedTower)).level < 2) {
				// 等级0、1
				towerStats[0] = GameConfig.damageTable[((Tower) objects
						.elementAt(selectedTower)).level + typeRow * 11];
				towerStats[1] = GameConfig.damageTable[((Tower) objects
						.elementAt(selectedTower)).level + 1 + typeRow * 11];
				towerStats[2] = towerStats[3] = GameConfig.radiusTable[typeRow
						* 5];
				
				towerStats[4] = towerStats[5] = 100 - GameConfig.attackValues[typeRow
						* 5];
				
			} else if (((Tower) objects.elementAt(selectedTower)).level == 2) {
				// 等级2
				towerStats[0] = GameConfig.damageTable[((Tower) objects
						.elementAt(selectedTower)).level + typeRow * 11];
				towerStats[1] = GameConfig.damageTable[((Tower) objects
						.elementAt(selectedTower)).level + typeRow* 11 + (normalUpgrade ? 1 : 4)];
				towerStats[2] = GameConfig.radiusTable[typeRow * 5];
				towerStats[3] = GameConfig.radiusTable[typeRow * 5 + (normalUpgrade ? 1 : 3)];
				
				towerStats[4] = 100 - GameConfig.attackValues[typeRow * 5];
				towerStats[5] = 100 - GameConfig.attackValues[typeRow
						* 5 + (normalUpgrade ? 1 : 3)];
				
			} else if (((Tower) objects.elementAt(selectedTower)).level < 5) {
				// 等级3、4
				towerStats[0] = GameConfig.damageTable[((Tower) objects
						.elementAt(selectedTower)).level + typeRow * 11 + (normalUpgrade ? 0 : 3)];
				towerStats[1] = GameConfig.damageTable[((Tower) objects
						.elementAt(selectedTower)).level + typeRow* 11 + (normalUpgrade ? 1 : 4)];
				towerStats[2] = towerStats[3] = GameConfig.radiusTable[typeRow * 5];
				towerStats[4] = towerStats[5] = 100 - GameConfig.attackValues[typeRow * 5];

			} else if (((Tower) objects.elementAt(selectedTower)).level == 5) {
				// 等级5
				towerStats[0] = GameConfig.damageTable[((Tower) objects
						.elementAt(selectedTower)).level + typeRow * 11 + (normalUpgrade ? 0 : 3)];
				towerStats[1] = GameConfig.damageTable[((Tower) objects
						.elementAt(selectedTower)).level + typeRow * 11 + (normalUpgrade ? 4 : 5)];
				towerStats[2] = GameConfig.radiusTable[typeRow * 5 + (normalUpgrade ? 1 : 3)];
				towerStats[3] = GameConfig.radiusTable[typeRow * 5 + (normalUpgrade ? 2 : 4)];
				
				towerStats[4] = 100 - GameConfig.attackValues[typeRow
						* 5 + (normalUpgrade ? 1 : 3)]; 
				towerStats[5] = 100 - GameConfig.attackValues[typeRow
						* 5 + (normalUpgrade ? 2 : 4)];
			} else if (((Tower) objects.elementAt(selectedTower)).level == 6) {
				// 等级6 没有升级后的值
				towerStats[0] = GameConfig.damageTable[normalUpgrade ? typeRow * 11 + 9
						: typeRow * 11 + 10];
				towerStats[1] = 0;
				towerStats[2] = GameConfig.radiusTable[typeRow * 5 + (normalUpgrade ? 2 : 4)];
				towerStats[3] = 0;

				towerStats[4] = 100 - GameConfig.attackValues[typeRow
						* 5 + (normalUpgrade ? 2 : 4)];
				towerStats[5] = 0;
				
			}
			
			// For each stat the current value is drawn, then, when the next value is neither 0 nor
			// equal, an arrow pair around the size of the change in ui_num_2 digits for a rise or
			// ui_num_3 digits for a fall.
			for (int i = 0; i < 3; i++) {
				statTexts[i << 1] = towerStats[i << 1] + "";
				statTexts[(i << 1) + 1] = Math.abs(towerStats[(i << 1) + 1]
						- towerStats[i << 1]) + "";
				drawImageText(g, ImageLoader.load("/ui_num_1.png"), "0123456789",
						statTexts[i << 1], statX, statY + i * statRowStep, 0, 0);
				if (towerStats[(i << 1) + 1] != 0&&towerStats[(i << 1) + 1]- towerStats[i << 1] != 0) {
	
					if (towerStats[(i << 1) + 1] - towerStats[i << 1] >= 0) {
						// 上箭头
						drawClippedRegion(g, ImageLoader.load("/ui_jiantou.png"), 0,
								0, 7, 7, Sprite.TRANS_NONE,
								statX + statTexts[i << 1].length()
										* font.charWidth('9'), statY + i * statRowStep, 0);
						
						drawClippedRegion(g, ImageLoader.load("/ui_jiantou.png"), 7,
								0, 7, 7, Sprite.TRANS_NONE, 
								statX + (statTexts[i << 1].length() + statTexts[(i << 1) + 1].length() +2)*font.charWidth('9'), statY + i * statRowStep, 0);
						
						drawImageText(g, ImageLoader.load("/ui_num_2.png"),
								"0123456789", statTexts[(i << 1) + 1], statX
										+ statTexts[i << 1].length()
										* font.charWidth('9')+10, statY + i
										* statRowStep, 0, 0);


					} else {
					
						// 下箭头
						drawClippedRegion(g, ImageLoader.load("/ui_jiantou.png"), 14,
								0, 7, 7, Sprite.TRANS_NONE,
								statX + statTexts[i << 1].length()
										* font.charWidth('9'), statY + i * statRowStep, 0);
						
						drawClippedRegion(g, ImageLoader.load("/ui_jiantou.png"), 21,
								0, 7, 7, Sprite.TRANS_NONE, 
								statX + (statTexts[(i << 1) + 1].length() + statTexts[i << 1].length() +2)*font.charWidth('9'), statY + i * statRowStep, 0);
						drawImageText(g, ImageLoader.load("/ui_num_3.png"),
								"0123456789", statTexts[(i << 1) + 1], statX
										+ statTexts[i << 1].length()
										* font.charWidth('9')+10, statY + i
										* statRowStep, 0, 0);
							
					}
				}
			}

			break;
		case 2:
			// 清空信息区
			g.setColor(0);
			// View 2 only blanks the stats area.
			g.fillRect(64 + boxTextX - 28, 79, 90, 43);

			int level = 0;
			if ((level = ((Tower) objects.elementAt(selectedTower)).level) < 2) {
				// 等级0、1
			} else if (level == 2) {
				objects.elementAt(selectedTower);
			} else {
				objects.elementAt(selectedTower);
			}

			break;
		}

		// 经验条长度按 totalDamage / requiredDamage 计算, 最长50
		int requiredDamage = ((Tower) objects.elementAt(selectedTower)).requiredDamage;
		// Bar width is totalDamage * 50 / requiredDamage, so 30 of 60 gives 25. Once totalDamage
		// exceeds requiredDamage the old width is kept, and drawing caps it at 50. A level-6 tower
		// has no next level (requiredDamage 0) and keeps its bar.
		if (((Tower) objects.elementAt(selectedTower)).totalDamage <= requiredDamage && requiredDamage > 0) {
			((Tower) objects.elementAt(selectedTower)).expBarWidth = ((Tower) objects
					.elementAt(selectedTower)).totalDamage
					* 50 / requiredDamage;
		}

		// Levels are stored from 0 and shown from 1.
		// 绘制等级情况
		drawImageText(g, ImageLoader.load("/ui_num_3.png"), "0123456789", (((Tower) objects.elementAt(selectedTower)).level + 1) + "",
				statX - 2, statY - 18, 0, 0);
		// Experience bar: a 50-pixel track with the fill drawn over it.
		g.setColor(130556);
		g.fillRect(statX + 10, statY - 18, 50, 7);
		g.setColor(30583);
		
		g.fillRect(statX + 10, statY - 18,
				((Tower) objects.elementAt(selectedTower)).expBarWidth > 50 ? 50
						: ((Tower) objects.elementAt(selectedTower)).expBarWidth,
				7);
	}

	/**
	 * Closes both the build menu and the tower panel.
	 */
	private void resetPanel() {
		buildMenuOpen = false;
		towerPanelOpen = false;
		// Setting panelView back to 1 returns the build panel to the stats view.
		panelView = 1;
	}

	// 绘制光标, cellBuildable 为1表示该格可建造
	private void drawCursor(Graphics g) {

		// Draws the 2 by 2 placement grid in green or red, updates canPlace, places a pending
		// tower once the build effect has finished, and draws the cursor.
		int screenX = cursorX;
		int screenY = cursorY;
		g.setClip(0, 0, canvasWidth, canvasHeight);
		int tileX = (cursorMapX) / 16;
		int tileY = (cursorMapY) / 16;
		for (int i = 0; i < 4; i++) {
			// A tile counts as buildable only when its value is 2 and the cursor is not on a
			// tower.
			if (TileMap.getTile(tileX + i / 2, tileY + i % 2) == 2
					&& !cursorOnTower) {
				g.setColor(0x67f60e);
				cellBuildable[i] = 1;
			} else {
				g.setColor(0xff0000);
				cellBuildable[i] = 0;
			}
			// Snaps to the 16-pixel grid: screenX 50 with i 2
			// gives (3 + 1) << 4 = 64. Near the right and bottom edges the column or row is pinned
			// to 13 or 15.
			if (screenX < 208) {
				g
						.fillRect(screenX / 16 + i / 2 << 4, screenY
								/ 16 + i % 2 << 4,
								16, 16);
			} else {
				g.fillRect(13 + i / 2 << 4, screenY / 16 + i % 2
						<< 4, 16, 16);
			}
			if (screenY < 247) {
				g.fillRect(screenX / 16 + i / 2 << 4, screenY
						/ 16 + i % 2 << 4,
						16, 16);
			} else {
				g.fillRect(screenX / 16 + i / 2 << 4, 15 + i % 2
						<< 4, 16, 16);
			}
		}
		// 四格都可建造时才能放置
		if (TileMap.getTile(tileX, tileY) != 4) {
			if (cellBuildable[0] == 1 && cellBuildable[1] == 1
					&& cellBuildable[2] == 1 && cellBuildable[3] == 1) {
				canPlace = true;
			} else {
				canPlace = false;
			}
		}
		// Without enough gold the selection is cleared instead of waiting. activeEffectPlayer must
		// already exist here, so startActionEffect has to run before any placement.
		if (selectedType != 0 && canPlace) {
			// 金钱足够时放置
			if (gold >= GameConfig.enemyHp[selectedType - 1]) {
				if (activeEffectPlayer.state[4] == 1) {// 表示可以放置
					// The tower is placed with gold charged. canPlace stays cleared until the
					// tiles are checked again on the next frame.
					placeTower(tileX, tileY, true, false, 0, true);

					canPlace = false;

				}
			} else {
				selectedType = 0;
				canPlace = false;
			}

		}
		drawClippedRegion(g, ImageLoader.load("/cursor.png"), 0, 0, 32, 32, Sprite.TRANS_NONE, screenX, screenY, 0);
	}

	// 初始化出口
	private void initExits() {
		for (int i = 0; i < 3; i++) {
			// levelData holds 8 entries per stage. Entries 2 to 7 are three tile (x, y) pairs,
			// shifted left by 4 into pixels. A zero x marks an unused exit: it gets no
			// animation and is skipped everywhere else.
			exitX[i] = GameConfig.levelData[(stageIndex << 3) + 2 + (i << 1)] << 4;
			exitY[i] = GameConfig.levelData[(stageIndex << 3) + 3 + (i << 1)] << 4;
			if (exitX[i] == 0) {
				continue;
			}
			effectSlots[i] = ImageLoader.loadData("/a/chukou.dat");// 出口
			effectPlayers[i] = new Animator();
		}
	}

	/**
	 * A stopped unit gets escaped 1, which removeDeadAndSort later turns into a lost life instead
	 * of a kill reward.
	 */
	private void applyExitZone(Enemy unit) {
		// 到达出口附近的单位停止移动
		for (int i = 0; i < 3; i++) {
			if (exitX[i] == 0) {
				continue;
			}
			// A unit stops only when it is strictly within exitRadius pixels of the exit tile
			// centre (tile origin + 8) on both axes.
			if (unit.posX > exitX[i] + 8 - exitRadius
					&& unit.posX < exitX[i] + 8
							+ exitRadius
					&& unit.posY < exitY[i] + 8
							+ exitRadius
					&& unit.posY > exitY[i] + 8
							- exitRadius) {
				unit.speed = 0;
				unit.escaped = 1;
			}
		}
	}

	// 绘制出口
	private void drawExits(Graphics g) {
		// Each exit with a loaded animation is drawn at its tile centre plus the view offset.
		for (int e = 0; e < 3; e++) {
			if (exitX[e] == 0) {
				continue;
			}

			if (effectSlots[e] == null) {
				continue;
			}
			int x = exitX[e] + 8 + offsetX;
			int y = exitY[e] + 8 + offsetY;
			// Only exits whose centre lies inside 240 by 279 are drawn.
			if (x > 0 && x < 240 && y > 0 && y < 279) {
				effectSlots[e].draw(g, x, y, false, false,
						effectPlayers[e].state[0]);
			}
			// The animation advances even while the exit is off screen.
			effectPlayers[e].nextFrame(effectSlots[e], -1, false);
		}
	}

	/**
	 * Starts the build effect (0) or the coin effect (1); while it plays, handleGameInput takes no
	 * keys.
	 */
	private void startActionEffect(int kind) {

		effectActive = true;
		// 载入特效动画: 0 建造特效, 1 金币
		switch (kind) {
		case 0:
			effectPath = "/a/jianzaotexiao.dat";
			break;
		case 1:
			effectPath = "/a/jinbi.dat";
			break;
		default:
			break;
		}
		// Any kind other than 0 or 1 reloads whatever effectPath held before.
		activeEffect = ImageLoader.loadData(effectPath);
		activeEffectPlayer = new Animator();

	}

	// 按当前波次数据逐个生成怪物

	private void spawnUnits() {
		// Fills the slots of the current wave in one call: for each type 1 to 4 it makes
		// waveDigits[type] units with the shared parameter waveDigits[0], then the special units.
		// For example, waveDigits {1,5,0,0,0,0} makes five type 1 units.
		if (spawnIndex < waveEnd) {
			while (!(waveSpawned)) {
				// i walks the per-type counts in waveDigits[1..4] and only advances once spawnedOfType
				// reaches that count. The last index handles the special category and sets
				// waveSpawned, which ends the outer loop.
				for (int i = 1; i < waveDigits.length;) {
					if (i == waveDigits.length - 1) {
						if (waveDigits[waveDigits.length - 1] != 0) {
							// 按最后一位的类别生成特殊怪
							switch (waveDigits[waveDigits.length - 1]) {
							// Category 1 is a type 5 unit followed by three hidden type 1 units,
							// which appear when it dies; categories 2 and 3 add one unit of type 6
							// or 7.
							case 1:
								units[spawnIndex] = new Enemy(5, waveDigits[0]);
								spawnIndex++;
								units[spawnIndex] = new Enemy(1, waveDigits[0]);
								units[spawnIndex].isActive = false;
								spawnIndex++;

								units[spawnIndex] = new Enemy(1, waveDigits[0]);
								units[spawnIndex].isActive = false;
								spawnIndex++;

								units[spawnIndex] = new Enemy(1, waveDigits[0]);
								units[spawnIndex].isActive = false;
								spawnIndex++;

								break;
							case 2:
								units[spawnIndex] = new Enemy(6, waveDigits[0]);
								spawnIndex++;
								break;
							case 3:
								units[spawnIndex] = new Enemy(7, waveDigits[0]);
								spawnIndex++;
								break;
							default:
								break;
							}

							i++;
							spawnedOfType = 0;
							waveSpawned = true;
						} else {
							i++;
							spawnedOfType = 0;
							waveSpawned = true;
						}
					} else {

						if (spawnedOfType == waveDigits[i]) {
							// 该类怪已生成完, 转下一类
							i++;

							spawnedOfType = 0;
						} else {
							// waveDigits[0] 为该波怪物共用的参数
							if (waveDigits[0] != 0) {
								units[spawnIndex] = new Enemy(i, waveDigits[0]);
								spawnIndex++;
								spawnedOfType++;
							}

						}
					}
				}
			}
		} else {
			// Cleared once the wave is fully spawned, so the next wave's spawn can run.
			waveSpawned = false;

		}
	}

	/**
	 * Rebuilds the saved wave's units from the slot at waveStart, decoding each code as type,
	 * level and direction, then sorts them and marks the wave spawned so spawnUnits does not fill
	 * it again.
	 */
	private void restoreUnits(int[] positions, int[] codes, int[] hps) {
		int enemyType, enemyLevel;

		int nextSlot = waveStart;

		for (int i = 0; i < (waveEnd - waveStart); i++) {
			// 类型编码: 百位 enemyType, 十位 enemyLevel, 个位 savedDirection
			enemyType = codes[i] / 100;
			enemyLevel = codes[i] / 10 % 10;
			int savedDirection = codes[i] % 10;
			// A slot saved with hp 0, empty or dead, is left alone, but the write index still
			// moves on.
			if (hps[i] > 0) {
				switch (enemyType) {
				// Type 5 fills four consecutive slots from nextSlot, the same four-slot group
				// spawnUnits makes for special category 1.
				case 5:
					units[nextSlot] = new Enemy(enemyType, enemyLevel, savedDirection, positions[i << 1],
							positions[(i << 1) + 1]);
					units[nextSlot].hp = hps[i];
					nextSlot++;
					units[nextSlot] = new Enemy(1, enemyLevel);
					units[nextSlot].isActive = false;
					nextSlot++;

					units[nextSlot] = new Enemy(1, enemyLevel);
					units[nextSlot].isActive = false;
					nextSlot++;

					units[nextSlot] = new Enemy(1, enemyLevel);
					units[nextSlot].isActive = false;
					nextSlot++;
					break;

				default:
					// Other types go back into waveStart + i, the slot they were saved from.
					units[waveStart + i] = new Enemy(enemyType, enemyLevel, savedDirection, positions[i << 1],
							positions[(i << 1) + 1]);
					units[waveStart + i].hp = hps[i];
					nextSlot++;
					break;
				}
			} else {
				nextSlot++;
			}
			// Stops once the write index reaches waveEnd, so slots past this wave are left
			// alone.
			if (nextSlot == waveEnd) {
				break;

			}
		}

		removeDeadAndSort();

		waveSpawned = true;
	}

	/**
	 * Unpacks the wave for waveIndex into waveDigits and grows waveEnd by its unit count, so the
	 * new wave's slots follow the old ones.
	 */
	private void loadWave(int stageIndex) {
		// 读取该关当前波次的怪物数据, 每一位为一项
		waveStart = waveEnd;

		// Each wave is packed in decimal digits: the leading part is the shared unit parameter,
		// then four per-type counts, then a special-unit category. For example, 312040 gives
		// waveDigits {3,1,2,0,4,0}. This reads index waveIndex + 1, so waveIndex must stay below
		// length - 1.
		int wave = waveData[stageIndex][waveIndex + 1];
		waveDigits[0] = wave / 100000;
		waveDigits[1] = wave % 100000 / 10000;
		waveDigits[2] = wave % 10000 / 1000;
		waveDigits[3] = wave % 1000 / 100;
		waveDigits[4] = wave % 100 / 10;
		waveDigits[5] = wave % 10;

		// Only the four per-type counts are summed; entry 0 is a parameter and entry 5 a category.
		// For example, 312040 adds 1 + 2 + 0 + 4 = 7.
		for (int i = 1; i < waveDigits.length - 1; i++) {
			waveEnd += waveDigits[i];
		}

		// 最后一位不为0时另有特殊怪, 类别1占4个位置
		if (waveDigits[5] != 0) {
			specialBannerPending = waveIndex + 1;
			if (waveDigits[5] == 1) {
				waveEnd += 4;
			} else {
				waveEnd += 1;
			}
		}
	}

	/**
	 * Called by the 0 key, the full wait bar and the tutorial. Outside the tutorial it moves on
	 * only once every unit of the wave has finished: it pays 800 plus 100 per wave number (wave 3
	 * pays 1100), starts the banner and loads the next wave, and after the last wave clears the
	 * stage.
	 */
	private void advanceWave() {
		barValue = 0;
		if (!tutorialPending) {
			if (finishedCount == waveEnd && waveActive) {
				towerPanelOpen = false;
				gold += 800 + waveIndex * 100;
				waveIndex++;
				gameState = 0;
				if (waveIndex < waveData[stageIndex].length - 1) {
					loadWave(stageIndex);
				}
			}
			// Waves are entries 2 to length - 2, so waveIndex reaching length - 1 means none are
			// left. This check also runs when no wave was advanced.
			if (waveIndex == waveData[stageIndex].length - 1) {
				// 本关所有波次结束, 进入下一关
				waveIndex = 1;
				stageIndex++;

				stageCleared = true;
				waveActive = false;
			}
		} else {

			// In the tutorial a call during a wave stops further reveals, and a call after it
			// loads the next wave.
			if (waveActive) {
				if (finishedCount != waveEnd) {

					waveActive = false;

				} else {

					waveIndex++;

					if (waveIndex < waveData[stageIndex].length - 1) {
						loadWave(stageIndex);
					} else {
						return;
					}

				}
			}
		}

	}

    /**
     * Reveals units over time and sorts them, then for each visible slot applies skills, moves the
     * unit along the path, plays its death, stun and hit animations, draws its hp bar and damage
     * text, and checks the exits.
     */
    private void drawEnemies(Graphics graphics) {
        if (waveActive) {
            if (tutorialPending) {
                // One new unit is revealed every 20 frames until waveEnd units are out.
                if (frameCounter % 20 == 0 && activeCount < waveEnd) {
                    activeCount++;
                }
            } else if (frameCounter % 20 == 0 && activeCount < waveEnd) {
                activeCount++;
            }
        }
        removeDeadAndSort();
        // Units before waveStart are never drawn or moved. After the sort, position drawPos holds the
        // index of a unit in units, not the unit itself.
        for (int drawPos = waveStart; drawPos < activeCount; drawPos++) {
            if (sortIndex[drawPos] == -1 || sortKeys[drawPos] == -1) {
                continue;
            }
            // A one-shot: clears every stun, then resets GameConfig.skillActive on the last visible
            // position (removed units sort to the end) so this does not repeat next frame.
            if (selectedHero == 5 && GameConfig.skillActive == 1) {
                if (units[sortIndex[drawPos]].stunned) {
                    units[sortIndex[drawPos]].stunned = false;
                    units[sortIndex[drawPos]].animator.setAction(units[sortIndex[drawPos]].direction, units[sortIndex[drawPos]].sprite);
                }
                if (drawPos == activeCount - 1 || sortKeys[drawPos + 1] == -1) {
                    GameConfig.skillActive = 0;
                }
            }
            if (units[sortIndex[drawPos]].isActive) {
                Enemy unit = units[sortIndex[drawPos]];
                unit.screenX = offsetX + unit.posX + 4;
                unit.screenY = offsetY + unit.posY;
                graphics.setColor(0xFF0000);
                if (selectedHero == 4) {
                    if (GameConfig.skillActive == 1) {
                        unit.frozen = true;
                    } else {
                        unit.frozen = false;
                    }
                }

                // A moving unit probes one step plus its radius ahead. If that tile is walkable it
                // moves; otherwise the tile value under the probe decides a turn.
                if (unit.direction != 4 && !unit.frozen) {
                    boolean canMove = true;
                    int probeX = unit.posX;
                    int probeY = unit.posY;
                    // 方向：0上 1下 2左 3右 4死亡
                    switch (unit.direction) {
                        case 0:
                            probeY -= unit.speedY + unit.radius;
                            break;
                        case 1:
                            probeY += unit.speedY + unit.radius;
                            break;
                        case 2:
                            probeX -= unit.speedX + unit.radius;
                            break;
                        case 3:
                            probeX += unit.speedX + unit.radius;
                            break;
                        default:
                            break;
                    }
                    // A probe outside the map stops the unit for this frame.
                    if (probeX - unit.radius < 0 || probeX + unit.radius > mapWidth + (unit.radius << 1) || probeY - unit.radius < 0 || probeY + unit.radius > mapHeight + (unit.radius << 1)) {
                        canMove = false;
                    } else if (Enemy.isWalkable(probeX / 16, probeY / 16)) {
                        unit.goStraight = 0;
                        canMove = true;
                    } else {
                        canMove = false;
                        // Tile 6, which a sale also writes back: vertical movers turn left or
                        // right at random; horizontal movers with tile 1 beyond pick down, up or
                        // straight at random, and otherwise turn up or down at random.
                        if (TileMap.getTile(probeX / 16, probeY / 16) == 6) {
                            switch (unit.direction) {
                                case 0:
                                case 1:
                                    unit.direction = MathUtil.randomInt(0, 100) % 2 == 1 ? 2 : 3;
                                    unit.animator.setAction(unit.direction, unit.sprite);
                                    break;
                                case 2:
                                case 3:
                                    if (unit.goStraight == 1) {
                                        canMove = true;
                                        break;
                                    }
                                    if (TileMap.getTile(probeX / 16 + (unit.direction == 3 ? 1 : -1), probeY / 16) == 1) {
                                        int turnChoice = MathUtil.randomInt(0, 100) % 3;
                                        System.out.println("/////////////////////////////////" + turnChoice);
                                        switch (turnChoice) {
                                            case 0:
                                                unit.direction = 1;
                                                unit.animator.setAction(unit.direction, unit.sprite);
                                                break;
                                            case 1:
                                                unit.direction = 0;
                                                unit.animator.setAction(unit.direction, unit.sprite);
                                                break;
                                            case 2:
                                                unit.animator.setAction(unit.direction, unit.sprite);
                                                unit.goStraight = 1;
                                                canMove = true;
                                                break;
                                        }
                                        break;
                                    }
                                    unit.direction = MathUtil.randomInt(0, 100) % 2 == 1 ? 1 : 0;
                                    unit.animator.setAction(unit.direction, unit.sprite);
                                    break;
                            }
                        } else if (TileMap.getTile(probeX / 16, probeY / 16) >= 7) {
                            // Tiles of 7 and above: when the path continues and two tiles ahead
                            // are also path, a coin flip may keep the unit going straight;
                            // otherwise the value under the probe, 9 or 7, chooses the turn.
                            boolean preferStraight = MathUtil.randomInt(0, 100) % 2 == 1;
                            int turnDirection = 0;
                            switch (unit.direction) {
                                default:
                                    break;

                                case 0: // '\0'
                                    if (unit.goStraight == 1) {
                                        canMove = true;
                                        break;
                                    }
                                    if (TileMap.getTile(probeX / 16, probeY / 16 - 1) == 1) {
                                        if (TileMap.getTile(probeX / 16, probeY / 16 - 2) == 1 && preferStraight) {
                                            canMove = true;
                                            if (unit.goStraight == 0) {
                                                unit.goStraight = 1;
                                            }
                                            break;
                                        }
                                        unit.goStraight = 0;
                                        System.out.println("左右选择 =" + TileMap.getTile(probeX / 16, probeY / 16));
                                        if (TileMap.getTile(probeX / 16, probeY / 16) == 9) {
                                            unit.direction = 2;
                                            unit.animator.setAction(unit.direction, unit.sprite);
                                            break;
                                        }
                                        unit.direction = 3;
                                        unit.animator.setAction(unit.direction, unit.sprite);
                                        break;
                                    }
                                    if (TileMap.getTile(probeX / 16, probeY / 16) == 9) {
                                        turnDirection = 2;
                                    } else {
                                        turnDirection = 3;
                                    }
                                    unit.direction = turnDirection;
                                    unit.animator.setAction(unit.direction, unit.sprite);
                                    break;

                                case 1: // '\001'
                                    if (unit.goStraight == 1) {
                                        canMove = true;
                                        break;
                                    }
                                    if (TileMap.getTile(probeX / 16, probeY / 16 + 1) == 1) {
                                        if (TileMap.getTile(probeX / 16, probeY / 16 + 2) == 1 && preferStraight) {
                                            canMove = true;
                                            if (unit.goStraight == 0) {
                                                unit.goStraight = 1;
                                            }
                                            break;
                                        }
                                        unit.goStraight = 0;
                                        if (TileMap.getTile(probeX / 16, probeY / 16) == 9) {
                                            unit.direction = 3;
                                            unit.animator.setAction(unit.direction, unit.sprite);
                                            break;
                                        }
                                        unit.direction = 2;
                                        unit.animator.setAction(unit.direction, unit.sprite);
                                        break;
                                    }
                                    if (TileMap.getTile(probeX / 16, probeY / 16) == 9) {
                                        turnDirection = 2;
                                    } else {
                                        turnDirection = 3;
                                    }
                                    unit.direction = turnDirection;
                                    unit.animator.setAction(unit.direction, unit.sprite);
                                    break;

                                case 2: // '\002'
                                    if (unit.goStraight == 1) {
                                        canMove = true;
                                        break;
                                    }
                                    if (TileMap.getTile(probeX / 16 - 1, probeY / 16) == 1) {
                                        if (TileMap.getTile(probeX / 16 - 2, probeY / 16) == 1 && preferStraight) {
                                            canMove = true;
                                            if (unit.goStraight == 0) {
                                                unit.goStraight = 1;
                                            }
                                            break;
                                        }
                                        unit.goStraight = 0;
                                        if (TileMap.getTile(probeX / 16, probeY / 16) == 7) {
                                            if (stageIndex == 4) {
                                                // On stage 4 the unit snaps to the left edge of its
                                                // column before turning vertical. For example, probeX =
                                                // 37 gives posX 32.
                                                unit.posX = (probeX / 16) << 4;
                                            }
                                            unit.direction = 0;
                                            unit.animator.setAction(unit.direction, unit.sprite);
                                            break;
                                        }
                                        unit.direction = 1;
                                        unit.animator.setAction(unit.direction, unit.sprite);
                                        break;
                                    }
                                    if (TileMap.getTile(probeX / 16, probeY / 16) == 7) {
                                        turnDirection = 0;
                                    } else {
                                        turnDirection = 1;
                                    }
                                    unit.direction = turnDirection;
                                    unit.animator.setAction(unit.direction, unit.sprite);
                                    break;

                                case 3: // '\003'
                                    if (unit.goStraight == 1) {
                                        canMove = true;
                                        break;
                                    }
                                    if (TileMap.getTile(probeX / 16 + 1, probeY / 16) == 1) {
                                        if (TileMap.getTile(probeX / 16 + 2, probeY / 16) == 1 && preferStraight) {
                                            System.out.println("可以向右走");
                                            canMove = true;
                                            if (unit.goStraight == 0) {
                                                unit.goStraight = 1;
                                            }
                                            break;
                                        }
                                        unit.goStraight = 0;
                                        if (TileMap.getTile(probeX / 16, probeY / 16) == 7) {
                                            if (stageIndex == 4) {
                                                unit.posX = (probeX / 16) << 4;
                                            }
                                            unit.direction = 0;
                                            unit.animator.setAction(unit.direction, unit.sprite);
                                            break;
                                        }
                                        unit.direction = 1;
                                        unit.animator.setAction(unit.direction, unit.sprite);
                                        break;
                                    }
                                    if (TileMap.getTile(probeX / 16, probeY / 16) == 7) {
                                        turnDirection = 0;
                                    } else {
                                        turnDirection = 1;
                                    }
                                    unit.direction = turnDirection;
                                    unit.animator.setAction(unit.direction, unit.sprite);
                                    break;
                            }
                        } else {
                            // Any other blocked tile: the probe is shifted 4 pixels on both axes
                            // and the unit turns toward a walkable side tile, or keeps its heading
                            // when neither side is walkable.
                            int nudgedY = probeY;
                            int nudgedX = probeX;
                            int heading = unit.direction;
                            if (heading == 3 || heading == 1) {
                                nudgedX -= 4;
                                nudgedY -= 4;
                            } else {
                                nudgedX += 4;
                                nudgedY += 4;
                            }
                            int escapeDirection;
                            switch (heading) {
                                default:
                                    escapeDirection = 0;
                                    break;

                                case 0: // '\0'
                                case 1: // '\001'
                                    if (Enemy.isWalkable(nudgedX / 16 + 1, nudgedY / 16)) {
                                        escapeDirection = 3;
                                    } else if (Enemy.isWalkable(nudgedX / 16 - 1, nudgedY / 16)) {
                                        escapeDirection = 2;
                                    } else {
                                        escapeDirection = heading;
                                    }
                                    break;
                                case 2: // '\002'
                                case 3: // '\003'
                                    if (Enemy.isWalkable(nudgedX / 16, nudgedY / 16 + 1)) {
                                        escapeDirection = 1;
                                    } else {
                                        Enemy.isWalkable(nudgedX / 16, nudgedY / 16 - 1);
                                        escapeDirection = 0;
                                    }
                                    break;
                            }

                            unit.direction = escapeDirection;
                            unit.animator.setAction(unit.direction, unit.sprite);
                        }
                    }
                    // Moves one step along the direction, which may have just changed.
                    if (canMove) {
                        switch (unit.direction) {
                            case 0:
                                unit.posY -= unit.speedY;
                                break;
                            case 1:
                                unit.posY += unit.speedY;
                                break;
                            case 2:
                                unit.posX -= unit.speedX;
                                break;
                            case 3:
                                unit.posX += unit.speedX;
                                break;
                            default:
                                break;
                        }
                    }
                    unit.update();
                    // A shadow is drawn 20 pixels above the unit's screen position.
                    graphics.drawImage(ImageLoader.load("/yingzi_1.png"), unit.screenX, unit.screenY - 20, Graphics.HCENTER | Graphics.TOP);

                } else if (unit.dying) {
                    // Death animation: each time an action ends the next one (deathAction + 3)
                    // starts and deathTicks counts; at 30 the unit is dead and the next sort
                    // clears its slot.
                    unit.deathSprite.draw(graphics, unit.screenX, unit.screenY, false, false, unit.deathAnimator.state[0]);
                    unit.deathAnimator.nextFrame(unit.deathSprite, -1, false);
                    if (unit.deathAnimator.state[4] == 1) {
                        unit.deathAnimator.setAction(unit.deathAction + 3, unit.deathSprite);
                        unit.deathTicks++;
                    }
                    if (unit.deathTicks == 30) {
                        unit.dying = false;
                        unit.deathTicks = 0;
                        unit.dead = true;
                    }
                }
                // Type 2 units show action 5 while stunned and recover after one second.
                switch (unit.type) {
                    default:
                        break;

                    case 2: // '\002'
                        if (unit.stunned) {
                            unit.idleTicks = 0;
                            unit.animator.setAction(5, unit.sprite);
                            unit.stunTicks++;
                            // GameConfig.frameDelay must be between 1 and 1000, or the divisor
                            // becomes zero and this throws. With a value of 100, a stun lasts 10
                            // frames.
                            if (unit.stunTicks % (1000 / GameConfig.frameDelay) == 0) {
                                unit.stunSeconds++;
                            }
                            if (unit.stunSeconds == 1) {
                                unit.stunTicks = 0;
                                unit.stunSeconds = 0;
                                unit.animator.setAction(unit.direction, unit.sprite);
                                unit.stunned = false;
                            }
                        } else {
                            unit.idleTicks++;
                            if (unit.idleTicks == 1) {
                                unit.animator.setAction(unit.direction, unit.sprite);
                            }
                        }
                        break;
                }
                // Units are drawn only when they are on screen above the HUD, but their animation
                // always advances.
                if (unit.screenX > 0 && unit.screenX < 240 && unit.screenY > 0 && unit.screenY < 279) {
                    unit.sprite.draw(graphics, unit.screenX, unit.screenY, false, false, unit.animator.state[0]);
                }
                unit.animator.nextFrame(unit.sprite, -1, false);
                if (unit.effectPlaying) {
                    if (unit.hp > 0 && unit.screenX > 0 && unit.screenX < 240 && unit.screenY > 0 && unit.screenY < 279) {
                        unit.effectSprite.draw(graphics, unit.screenX, unit.screenY, false, false, unit.effectAnimator.state[0]);
                    }
                    unit.effectAnimator.nextFrame(unit.effectSprite, 1, false);
                    if (unit.effectAnimator.state[4] == 1) {
                        unit.damageChanged = true;
                        unit.effectPlaying = false;
                        ImageLoader.release("/a/" + unit.effectFile);
                        unit.effectSprite = null;
                        unit.effectAnimator = null;
                    }
                }
                // While stunned, speed goes back to its base values.
                if (unit.stunned) {
                    unit.speedX = unit.baseSpeedX;
                    unit.speedY = unit.baseSpeedY;
                }
                // hp bar example: 30 pixels at full hp, so a unit at half hp fills 15.
                if (!unit.dying && unit.hp > 0) {
                    if (unit.damageChanged) {
                        unit.damageText = String.valueOf(unit.damage);
                        unit.damageChanged = false;
                    }

                    // 实时显示血条
                    unit.hpBarWidth = (unit.hp * 30) / unit.maxHp;
                    graphics.setColor(0xffffff);
                    graphics.drawRect(unit.screenX - 15, unit.screenY - unit.radius - 5, 30, 3);
                    graphics.setColor(0xff0000);
                    graphics.fillRect(unit.screenX + 1 - 15, unit.screenY + 1 - unit.radius - 5, unit.hpBarWidth - 1, 2);

                    if (unit.damageText != null) {
                        // Damage text rises 4 pixels a frame and is dropped once it has risen past
                        // 26; a damage of 0 shows miss.png instead of digits.
                        unit.textRise += 4;
                        if (unit.damage == 0) {
                            drawClippedRegion(graphics, ImageLoader.load("/miss.png"), 0, 0, ImageLoader.load("/miss.png").getWidth(), ImageLoader.load("/miss.png").getHeight(), Sprite.TRANS_NONE, unit.screenX - 15, unit.screenY - 15 - unit.textRise, 0);
                        } else {
                            drawImageText(graphics, damageDigits, "0123456789", unit.damageText, unit.screenX - 15, unit.screenY - 15 - unit.textRise, 0, 0);
                        }
                    }
                    if (unit.textRise > 26) {
                        unit.damageText = null;
                        unit.textRise = 0;
                    }
                }
            }
            // The exit check runs for every visited slot, drawn or not.
            applyExitZone(units[sortIndex[drawPos]]);
        }

    }

    /**
     * Builds the draw order for units waveStart..activeCount-1. It also settles units whose hp
     * has dropped to zero: the first pass starts the death animation and pays the reward, and a
     * later pass, once dead is set, clears the slot. Null slots get key -1, sort to the end, and are
     * skipped by drawEnemies.
     */
    private void removeDeadAndSort() {
        for (int l1 = waveStart; l1 < activeCount; l1++) {
            if (units[l1] == null) {
                sortKeys[l1] = -1;
                sortIndex[l1] = -1;
                continue;
            }
            // While the bomb plays, the first unit found in the box around the cursor loses 300 hp
            // and the loop ends there for this frame.
            if (bombActive && units[l1].screenX > cursorMapX - 16 && units[l1].screenX < cursorMapX + 48 && units[l1].screenY > cursorMapY - 32 && units[l1].screenY < cursorMapY + 64) {
                units[l1].hp -= 300;
                break;
            }
            if (units[l1].hp <= 0) {
                if (units[l1].dead) {
                    if (tutorialPending) {
                        // During the wave started by tutorial step 11, each cleared unit adds 600
                        // to the first tower's bonus.
                        if (eventFlags[12] == 0 && eventFlags[11] == 1) {
                            ((Tower) objects.elementAt(0)).bonus += 600;
                        }
                    }
                    // A dead type 5 unit activates the three hidden units stored right after it,
                    // which spawnUnits and restoreUnits create inactive, and moves them next to
                    // its position.
                    if (units[l1].type == 5) {
                        if (units[l1].direction < 2) {
                            offsetDx = 0;
                            offsetDy = 20;
                        } else {
                            offsetDx = 20;
                            offsetDy = 0;
                        }
                        for (int i1 = 1; i1 < 4; i1++) {
                            units[l1 + i1].isActive = true;
                            if (i1 == 1) {
                                offsetDx = 0;
                                offsetDy = 0;
                            } else {
                                offsetDx *= i1;
                                offsetDy *= i1;
                            }
                            units[l1 + i1].posX = units[l1].posX + offsetDx;
                            units[l1 + i1].posY = units[l1].posY + offsetDx;
                        }
                    }
                    if (units[l1].type >= 5) {
                        eliteKills++;
                    }
                    if (units[l1].type >= 2) {
                        nonBasicKills++;
                    }
                    if (nonBasicKills == 500) {
                    	// 成就：累计杀敌500
                        achievements[5] = 1;
                        achievementShowing = true;
                    }
                    if (eliteKills == 50) {
                    	// 成就：累计杀敌中型以上敌军50
                        achievements[6] = 1;
                        achievementShowing = true;
                    }
                    units[l1] = null;

                    // 最后一波敌军全部死亡后进入下一关
                    if (waveIndex == waveData[stageIndex].length - 2) {
                        if (finishedCount == waveEnd) {
                            waveIndex = 1;
                            stageIndex++;
                            stageCleared = true;
                            waveActive = false;
                        }
                    }
                }


                if (units[l1] == null) {
                    sortKeys[l1] = -1;
                    sortIndex[l1] = -1;
                    continue;
                }
                // First pass for a unit at 0 hp or below: switch it to the death animation and
                // settle it exactly once.
                if (!units[l1].dying) {
                    units[l1].direction = 4;
                    units[l1].animator.setAction(units[l1].direction, units[l1].sprite);
                    Enemy dyingUnit = units[l1];
                    dyingUnit.dying = true;
                    dyingUnit.deathSprite = ImageLoader.loadData("/a/siwang.dat");
                    dyingUnit.deathAnimator = new Animator();
                    // Types 1 to 3 get a random death action from MathUtil.randomInt(0, 2); other
                    // types always use action 2.
                    if (dyingUnit.type <= 3) {
                        dyingUnit.deathAction = MathUtil.randomInt(0, 2);
                    } else {
                        dyingUnit.deathAction = 2;
                    }
                    // Counts toward waveEnd; the wave is over when the two match.
                    finishedCount++;
                    if (units[l1].escaped == 0) {
                        // GameConfig.killRewards holds a min/max pair per type.
                        // For example, type 3 reads entries 4 and 5. Type 55 pays nothing. The
                        // reward comes from this branch only, which runs once per unit as its
                        // death starts, so a next wave called before the slot is cleared loses none.
                        gold += dyingUnit.type != 55 ? MathUtil.randomInt(GameConfig.killRewards[dyingUnit.type - 1 << 1], GameConfig.killRewards[(dyingUnit.type - 1 << 1) + 1]) + dyingUnit.bonusGold : 0;
                    } else {
                        lives--;
                    }
                    killCount++;
                    // Checked on each count, so two deaths in one frame pass over no threshold.
                    if (killCount == 100) {
                        achievements[1] = 1;
                        achievementShowing = true;
                    } else if (killCount == 1000) {
                        achievements[2] = 1;
                        achievementShowing = true;
                    } else if (killCount == 5000) {
                        achievements[3] = 1;
                        achievementShowing = true;
                    } else if (killCount == 10000) {
                        achievements[4] = 1;
                        achievementShowing = true;
                    }
                    dyingUnit.deathAnimator.setAction(dyingUnit.deathAction, dyingUnit.deathSprite);
                    sortKeys[l1] = 0;
                    sortIndex[l1] = l1;
                }

            }
            if (!units[l1].dying) {
                sortKeys[l1] = units[l1].posY;
                sortIndex[l1] = l1;
            } else {
                sortKeys[l1] = 999999;
                sortIndex[l1] = l1;
            }
        }

        // 按纵坐标从大到小排序
        // Selection-style swap sort, descending by key. Dying units carry 999999, so they come
        // first and are drawn under the living ones. Both arrays are swapped together so that
        // sortIndex keeps pointing at the right unit.
        for (int l1 = waveStart; l1 < activeCount - 1; l1++) {
            for (int laterPos = l1 + 1; laterPos < activeCount; laterPos++) {
                if (sortKeys[l1] < sortKeys[laterPos]) {
                    int swapKey = sortKeys[l1];
                    sortKeys[l1] = sortKeys[laterPos];
                    sortKeys[laterPos] = swapKey;
                    int swapIndex = sortIndex[l1];
                    sortIndex[l1] = sortIndex[laterPos];
                    sortIndex[laterPos] = swapIndex;
                }
            }
        }

    }

    /**
     * Runs on the first rating frame of a clear with more than 18 lives: awards the perfect-clear
     * steps, then checks the stage total and the stage-plus-hero total.
     */
    private void checkAchievements() {
        if (perfectClears == 1) {
            achievements[7] = 1;
            achievementShowing = true;
        } else if (perfectClears == 5) {
            achievements[8] = 1;
            achievementShowing = true;
        } else if (perfectClears == 10) {
            achievements[9] = 1;
            achievementShowing = true;
        } else if (perfectClears == 15) {
            achievements[10] = 1;
            achievementShowing = true;
        }

        int clearedTotal = 0;
        // Sums all but the last three clearedStageFlags entries.
        for (int i = 0; i < clearedStageFlags.length - 3; i++) {
            clearedTotal += clearedStageFlags[i];
        }
        if (clearedTotal == 15) {
            achievements[11] = 1;
            achievementShowing = true;
        }
        // clearedTotal is not reset, so achievement 12 needs clearedStageFlags (as summed above) plus clearedHeroFlags to total
        // exactly 15.
        for (int i = 0; i < clearedHeroFlags.length; i++) {
            clearedTotal += clearedHeroFlags[i];
        }
        if (clearedTotal == 15) {
            achievements[12] = 1;
            achievementShowing = true;
        }
    }

    /**
     * Places a tower of selectedType at tile (x, y). selectedType must be at least 1, since it
     * indexes GameConfig.enemyHp with selectedType - 1. atLevel3 forces the tower's fourth argument to 3
     * and ignores level.
     */
    private void placeTower(int x, int y, boolean chargeGold, boolean atLevel3, int level, boolean isNormalMode) {
        buildMenuOpen = false;
        if (gold < GameConfig.enemyHp[selectedType - 1]) {
            return;
        }
        if (atLevel3) {
            current = new Tower(selectedType, x, y, 3, isNormalMode);
        } else {
            current = new Tower(selectedType, x, y, level, isNormalMode);
        }
        if (chargeGold) {
        	// heroTalents[6] 为 1 时造价优惠 200
            if (heroTalents[6] == 1) {
                // Discounted price. For example, a price of 800 costs 600. Gold is only deducted
                // when chargeGold is set.
                gold -= GameConfig.enemyHp[selectedType - 1] - 200;
            } else {
                gold -= GameConfig.enemyHp[selectedType - 1];
            }
        }
        TileMap.setTile(x, y, (byte) 10, true);
        objects.addElement(current);
        selectedType = 0;
    }


/**
 * Builds a fixed set of towers from tile pairs and codes, as for the tutorial demos, without
 * charging gold. Each code is type * 100 + grade * 10 + branch, a last digit of 0 meaning the
 * normal branch; for example, 251 is type 2, grade 5, other branch.
 */
private void placeTowers(int[] positions, int[] codes) {
	for(int i=0; i<codes.length; i++) {
		int tileX = positions[(i<<1)];
		int tileY = positions[(i<<1)+ 1];
		int towerType = codes[i]/100;
		int grade = codes[i]/10%10;
		boolean plain = codes[i]%10 == 0;
		current = new Tower(towerType,tileX,tileY,grade,plain);
  		TileMap.setTile(tileX,tileY,(byte)10,true);
		objects.addElement(current);
	}
 }
 /**
  * Same as placeTowers, for a loaded save, also restoring each tower's totalDamage.
  */
 private void placeTowersWithDamage(int[] positions, int[] codes, int[] damages) {
	for(int i=0; i<codes.length; i++) {
		int tileX = positions[(i<<1)];
		int tileY = positions[(i<<1)+ 1];
		int towerType = codes[i]/100;
		int grade = codes[i]/10%10;
		boolean plain = codes[i]%10 == 0;
		current = new Tower(towerType,tileX,tileY,grade,plain);
		current.totalDamage = damages[i];
  		TileMap.setTile(tileX,tileY,(byte)10,true);
		objects.addElement(current);
	}
}
/**
 * For each tower: updates its screen position and range box, draws it and its effect, fires at
 * units in range every attackInterval frames, advances its boost and build effects and its
 * projectile, and sells or upgrades the tower under the cursor.
 */
private void updateAndDrawTowers(Graphics graphics)
{
	for(int s = 0;s< objects.size();s++) {
		if(objects.elementAt(s) != null) {
		Tower tower = (Tower)objects.elementAt(s);
		tower.screenX = offsetX + tower.pixelX;
 		tower.screenY = offsetY + tower.pixelY;

 		// Range box: the screen position plus or minus range on both axes; a unit must be strictly
 		// inside.
 		int[]rangeBox =new int[4]; 
 		rangeBox[0] = tower.screenX-tower.range;
 		rangeBox[1] = tower.screenX+tower.range;
 		rangeBox[2] = tower.screenY-tower.range;
 		rangeBox[3] = tower.screenY+tower.range;
		tower.rangeBox = rangeBox;
		// The tower image is drawn while its top-left lies within 100 pixels left of or above the
		// view, or inside it.
		if(tower.screenX>-100 && tower.screenX<240 && tower.screenY>-100 && tower.screenY < 279)
			graphics.drawImage(ImageLoader.load(tower.imagePath),tower.screenX+16,tower.screenY,Graphics.TOP | Graphics.HCENTER);
		if(tower.screenX>0 && tower.screenX<240 && tower.screenY>0 && tower.screenY<279)
		tower.effectData.draw(graphics,tower.screenX+16,tower.screenY+16,false,false,tower.effectPlayer.state[0]);

		tower.attackTick++;
		tower.upgradable = tower.canUpgrade();
		// Hero 0's skill halves the attack interval of every tower while it is active.
		if(selectedHero == 0)
		{
			if(GameConfig.skillActive == 1)
				tower.attackInterval = tower.cooldown/2;
			else
				tower.attackInterval = tower.cooldown;
		}
		attack: {
		// Attacks fire once every attackInterval frames, so attackInterval must not be zero. While
		// boosted, a cooldown of 10 gives an attack every 5 frames.
		if(tower.attackTick%tower.attackInterval == 0) {

			for(int k = waveStart;k< activeCount;k++)
			{
				if(units[k]==null) {continue;}
				// Units out of range, dead, or within 16 pixels of the map's top or left edge are
				// skipped and free any target slot that points at them.
				if(units[k].hp<=0 || units[k].screenX <= tower.rangeBox[0] || units[k].screenX >= tower.rangeBox[1] || units[k].screenY <= tower.rangeBox[2] || units[k].screenY >= tower.rangeBox[3] || units[k].dead || units[k].posX <= 16 || units[k].posY <= 16) {
					// the enemy left the range: free its target slot
					for(int targetSlot=0;targetSlot<tower.maxTargets;targetSlot++) {
						if(tower.targetIds[targetSlot] == k) {
							// Clamped so that repeated releases never push targetCount below 0.
							tower.targetCount=(tower.targetCount-1)>0?(tower.targetCount-1):0;
						 	tower.targetIds[targetSlot] = -1;
						}
					}
					continue;
				}

				Enemy enemy = units[k];
				// Asked for on each shot; playMusic returns at once while a track is already
				// playing.
				CMidlet.gameCanvas.playMusic("battle",true,1);	

				tower.effectActive = true;
				tower.projectileAnimator = new Animator();
				switch(tower.towerType) {
					case 2:
						tower.projectile = ImageLoader.loadData("/a/huoyanxiaoguo.dat");
						tower.projectileAnimator.setAction(1,tower.projectile);
					break;
					case 4:
						tower.projectile = ImageLoader.loadData("/a/dianqiu.dat");
						tower.projectileAnimator.setAction(0,tower.projectile);
					break;
					default:
					break;				
				}	
				// The projectile starts at the tower's map position and flies toward the tile
				// stored below.
				tower.projectileX = tower.pixelX;
				tower.projectileY = tower.pixelY; 

				tower.effectSlots[0] = tower.screenX;
				tower.effectSlots[1] = tower.screenY;
				tower.effectSlots[2] = enemy.type;
				// Stores the enemy's tile; later shifts by 4 turn it back into the tile's top-left
				// pixel. For example, posX 40 gives tile 2, which gives pixel 32.
				tower.effectSlots[6] = enemy.posX/16;
				tower.effectSlots[7] = enemy.posY/16;
				tower.effectSlots[3] = tower.towerId;
				tower.effectSlots[4] = 0;
				tower.effectSlots[5] = tower.cooldown;

				// Once all target slots are full the tower stops scanning for this attack.
				if(tower.targetCount>=tower.maxTargets) {
					break attack;
				}
				tower.targetIds[tower.targetCount] = k;
				tower.targetCount++;

				enemy.effectPlaying = true;
				switch(tower.towerType) {
					case 1:
						enemy.effectFile = "jiqiangguangxiao.dat";
					break;
					case 2:
						enemy.effectFile = "huoyanxiaoguo.dat";
					break;
					case 3:
						enemy.effectFile = "dabaozha.dat";
					break;
					case 4:
						enemy.effectFile = "diantaxiaoguo.dat";
					break;
					default:
					break;
				}
				enemy.effectSprite = ImageLoader.loadData("/a/"+enemy.effectFile);
				enemy.effectAnimator = new Animator();
				// attackTargets runs once for each unit taken in this attack.
				tower.attackTargets();
			}
		}
		// The labelled break above jumps past this reset, so a tower whose target slots are full
		// keeps targetCount at maxTargets until enemies leaving range free slots.
		tower.targetCount = 0;
		}
		// The boost from hero 0 plays effect action 0, and when it ends the boost and skill flag
		// are cleared. Otherwise a finished build effect switches to action 2 and state 2.
		if(tower.boosted)  {
			tower.buildEffectState =  1;
			tower.effectPlayer.setAction(0,tower.effectData);
		}
		
		if(tower.buildEffectState==1) {
			tower.readyEffectStarted = true;
			tower.effectPlayer.nextFrame(tower.effectData,1,false);
			if(tower.effectPlayer.state[4]==1) {
				if(tower.boosted) {
					GameConfig.skillActive = 0;
					tower.boosted = false;
					tower.effectPlayer.setAction(1,tower.effectData);
					tower.buildEffectState=0;	
				}
				else {
					tower.effectPlayer.setAction(2,tower.effectData);
					tower.buildEffectState=2; 
				}
			}
		} else {
			tower.effectPlayer.nextFrame(tower.effectData,-1,false);
		}
     
		// level.png holds an 11-pixel badge per level from 1; level 0 shows none.
		if(tower.level > 0 )
        {
        	drawClippedRegion(graphics,ImageLoader.load("/level.png"),(tower.level-1)*11,0,11,13,Sprite.TRANS_NONE,tower.screenX,(tower.screenY + 18),0);
        }
		
		// Types 2 and 4 fire a moving projectile. Phase 0 flies it toward the target tile until it
		// is within hitRadius; type 2 then plays its impact (phase 1) and burns for burnDuration
		// seconds (phase 2), and type 4 stops there.
		if(tower.effectActive) {
			if(tower.towerType != 1 && tower.towerType != 3) {
				switch(tower.effectPhase) {
					case 0:
					if(tower.projectileX > ((tower.effectSlots[6]<<4)-tower.hitRadius) && tower.projectileX < ((tower.effectSlots[6]<<4)+tower.hitRadius) && tower.projectileY < ((tower.effectSlots[7]<<4)+tower.hitRadius) && tower.projectileY > ((tower.effectSlots[7]<<4)-tower.hitRadius))
					{
						if(tower.towerType == 2) {
							tower.effectPhase++;
							tower.projectileAnimator.setAction(2,tower.projectile);
							break;
						}
						tower.effectActive = false;
						break;
					} 
					// The projectile steps by stepX and stepY toward the target tile on each
					// frame.
					if(tower.projectileX < tower.effectSlots[6]<<4)
					{
					tower.projectileX += tower.stepX;
					if(tower.projectileY < tower.effectSlots[7]<<4)
					tower.projectileY += tower.stepY;
					else
					tower.projectileY -= tower.stepY;
					}
					else 
					{
					tower.projectileX -= tower.stepX;
					if(tower.projectileY < tower.effectSlots[7]<<4)
					tower.projectileY += tower.stepY;
					else
					tower.projectileY -= tower.stepY;
					}
					break;
					case 1:	
					tower.projectileX=((tower.effectSlots[6]<<4)+8);
					tower.projectileY=((tower.effectSlots[7]<<4)+8);
					if(tower.towerType == 2 && tower.projectileAnimator.state[4]==1)
			 		{
						tower.effectPhase++;
						tower.projectileAnimator.setAction(3,tower.projectile);
			 		}
					break;
					case 2:
					tower.projectileX=((tower.effectSlots[6]<<4)+8);
					tower.projectileY=((tower.effectSlots[7]<<4)+8);
					if(tower.towerType == 2) {
						// the burn lasts burnDuration seconds
						int duration = tower.burnDuration;
				  		tower.burnTicks++;
						// With a frameDelay of 50, a burn second passes every 20 ticks. frameDelay
						// must be between 1 and 1000, or the modulus is zero.
						if(tower.burnTicks%(1000/GameConfig.frameDelay) == 0)
							tower.burnSeconds++;
						if(tower.burnSeconds==duration) {
							tower.burnTicks = 0;
							tower.burnSeconds = 0;
							tower.effectPhase = 0;
							tower.effectActive = false;
						}
					}
					break;
					default:	
					break;
				}
				if(tower.screenX>0 && tower.screenX<240 && tower.screenY>0 && tower.screenY<279)
				tower.projectile.draw(graphics,offsetX + tower.projectileX,offsetY + tower.projectileY,false,false,tower.projectileAnimator.state[0]);
				tower.projectileAnimator.nextFrame(tower.projectile,-1,false);
			}
		}
		}
		
		// During hero 0's skill every tower is boosted.
		if(GameConfig.skillActive==1 && selectedHero==0)
			((Tower)objects.elementAt(s)).boosted=true;
		// Only the tower whose top-left matches the map cursor is selected and can be sold or
		// upgraded.
		if(cursorMapX == ((Tower)objects.elementAt(s)).pixelX && cursorMapY == ((Tower)objects.elementAt(s)).pixelY) {

			selectedTower = s;
			
			if(towerPanelOpen)
				objects.elementAt(s);
			else
				objects.elementAt(s);
			// The sale waits for the coin effect to finish. It returns at once, so the remaining
			// towers skip this frame.
			if(sellRequested && activeEffectPlayer.state[4]==1)
			{
				TileMap.setTile(((Tower)objects.elementAt(s)).pixelX/16,((Tower)objects.elementAt(s)).pixelY/16,(byte)6,false);
				objects.elementAt(s);
				// Refund example: with a table value of 1000, heroTalents[6]==1 returns 800, otherwise
				// 500.
				if(heroTalents[6] == 1)
					gold += GameConfig.enemyHp[((Tower)objects.elementAt(s)).towerType-1] - 200;
				else
					gold += GameConfig.enemyHp[((Tower)objects.elementAt(s)).towerType-1]/2;
				objects.removeElementAt(s);
				sellRequested = false;
				cursorOnTower = false;
				return;
			}
			if(upgradeRequested)
			{
				if(!normalUpgrade)
					((Tower)objects.elementAt(s)).isNormal = false;
				if(((Tower)objects.elementAt(s)).canUpgrade())
				{
					// A level 2 tower is rebuilt as a level 3 tower of the same type in the chosen
					// branch; its totalDamage carries over minus 1500.
					if(((Tower)objects.elementAt(s)).level == 2)
					{
						// a level 2 tower is replaced by a new tower of the same type, only when
						// its full price is covered: placeTower refuses it otherwise
						if(gold >= GameConfig.enemyHp[((Tower)objects.elementAt(s)).towerType - 1]) {
						upgradeDamage =((Tower)objects.elementAt(s)).totalDamage;
						upgradeX =((Tower)objects.elementAt(s)).pixelX;
						upgradeY =((Tower) objects.elementAt(s)).pixelY;
						int index =((Tower)objects.elementAt(s)).towerType;
						TileMap.setTile((((Tower)objects.elementAt(s)).pixelX/16),(((Tower)objects.elementAt(s)).pixelY/16),(byte)6,false);
						objects.removeElementAt(s);
						selectedType = (byte)index;
						placeTower(upgradeX/16,upgradeY/16,true,false,3,normalUpgrade);
						((Tower)objects.elementAt(objects.size()-1)).totalDamage = upgradeDamage - 1500;}}
					else {
					// Other levels upgrade in place: the price is paid, the required damage is
					// used up and the level rises by one.
					Tower tower = (Tower)objects.elementAt(s);
					tower.upgradable = tower.canUpgrade();
 					if(tower.upgradable && tower.level < 6)
					{tower.upgradedLevels[tower.level]=1;
					// Here level is never 2, so this test always passes and upgradePrice is always
					// charged.
					if(heroTalents[1] != 0 || tower.towerType != 1 || tower.level != 2 || tower.isNormal)
							gold -= tower.upgradePrice;

					tower.totalDamage -= tower.requiredDamage;
					if(tower.level < 6)
						tower.level++;
 					tower.effectPlayer.setAction(1,tower.effectData); 

  					tower.buildEffectState = 0;
					tower.readyEffectStarted = false;
					// Non-normal type 3 towers hit 3 targets at levels 3 to 5 (5 when
					// heroTalents[5]==1) and 5 at level 6.
					if(tower.towerType==3 && !tower.isNormal)
						{if(tower.level > 2 && tower.level < 6)
						{
							if(heroTalents[5] == 1)
							tower.maxTargets = 5;
							else
							tower.maxTargets = 3;

						}
						else if(tower.level == 6)
							tower.maxTargets = 5;}


					tower.updateStats();
 					tower.expBarWidth = 0;
					tower.upgradable = false;
					}
					}
				}
				upgradeRequested = false;
			}
		}
	}
}

	
	/**
	 * Draws text from a strip of equal-width glyph images in the order of glyphs. align 1 ends the
	 * text at x, 2 centres it on x, and any other value starts it at x. For example, 3 glyphs 8
	 * wide with spacing 2 span 28 pixels, so centring moves x left by 14.
	 */
	public static void drawImageText(Graphics g, Image img, String glyphs, String text, int x, int y, int spacing, int align)
	{
		int width = img.getWidth() / glyphs.length();
		int height = img.getHeight();
		if(align == 1)
			x -= text.length() * width + (text.length() - 1) * spacing;
		else if(align == 2)
			x -= (text.length() * width + (text.length() - 1) * spacing) / 2;
		for(int i = 0; i < text.length(); i++)
		{
			drawClippedRegion(g, img, glyphs.indexOf(text.charAt(i)) * width, 0, width, height, Sprite.TRANS_NONE, x + i * width + i * spacing, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * Draws the soft-key labels in white, 3 pixels in from the bottom corners.
	 */
	private static void drawLabels(Graphics g, String left, String right, int unused)
	{
		g.setColor(0xffffff);
		g.drawString(left,3,317,Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(right,237,317,Graphics.BOTTOM | Graphics.RIGHT);
	}
	/**
	 * Fills the 240 by 320 screen through screenGraphics, which paint sets first.
	 */
	public static void fillScreen(int colour)
	{
		screenGraphics.setColor(colour);
		screenGraphics.fillRect(0,0,240,320);
	}
	/**
	 * Skips regions lying wholly outside 240 by 320, judged from x and y as the top-left corner
	 * whatever the anchor.
	 */
	public static void drawClippedRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{
		if (x + width < 0 || x > 240 ||
				y + height < 0 || y > 320)
			return;
		graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}
	/**
	 * Touches in the bottom 60 by 60 corners act as the soft keys; every touch also sets keyDown
	 * for the any-key screens.
	 */
	protected final void pointerPressed(int x, int y)
	{
		pointerX = x;pointerY = y;
		if(pointerX > 0 && pointerX < 60 && pointerY > 260 && pointerY < 320)
		keyPressed(-6);
		else if(pointerX > 180 && pointerX < 240 && pointerY > 260 && pointerY < 320)
		keyPressed(-7);

		keyDown = true;
}
	protected final void pointerReleased(int x, int y)
	{
			keyDown = false; 
	}
	protected final void pointerDragged(int x, int y)
	{
	}
	/**
	 * Records a press in pressedKeys and heldKeys and cancels a pending release of the same key;
	 * an unknown key only sets keyDown.
	 */
	protected final void keyPressed(int keyCode)
	{

		keyDown = true;
		 int keyBit = mapKeyToFlag(keyCode);

    	if (keyBit == 0) return;

    	pressedKeys |= keyBit;

    	releasedKeys &= ~keyBit;

    	heldKeys |= keyBit;

	}
	/**
	 * Marks the key as released; paint removes it from heldKeys at the start of the next frame.
	 */
	protected final void keyReleased(int keyCode)
	{
keyDown = false;
int keyBit = mapKeyToFlag(keyCode);

    	if (keyBit == 0) return;

   		// Only the released mask is set here; heldKeys keeps the bit.
   		releasedKeys |= keyBit;

	}

	/**
	 * Maps a key code to one bit: -6 and -7, the soft keys as used here, get high bits, the
	 * number, # and * keys the low bits, and game actions 0x1000 and up. Number keys are tested
	 * before game actions, so a digit always maps to its own bit.
	 */
	private int mapKeyToFlag(int  keyCode)
	{
		if (keyCode == -6) return 0x20000;
    	if (keyCode == -7) return 0x40000;
    	if (keyCode == -10) return 0x80000;
    	if (keyCode == -11) return 0x100000;
    	if (keyCode == Canvas.KEY_NUM0) return 0x1;
    	if (keyCode == Canvas.KEY_NUM1) return 0x2;
    	if (keyCode == Canvas.KEY_NUM2) return 0x4;
    	if (keyCode == Canvas.KEY_NUM3) return 0x8;
    	if (keyCode == Canvas.KEY_NUM4) return 0x10;
    	if (keyCode == Canvas.KEY_NUM5) return 0x20;
    	if (keyCode == Canvas.KEY_NUM6) return 0x40;
    	if (keyCode == Canvas.KEY_NUM7) return 0x80;
    	if (keyCode == Canvas.KEY_NUM8) return 0x100;
    	if (keyCode == Canvas.KEY_NUM9) return 0x200;
    	if (keyCode == Canvas.KEY_POUND) return 0x800;
    	if (keyCode == Canvas.KEY_STAR) return 0x400;
    	if (getGameAction(keyCode) == Canvas.LEFT) return 0x1000;
    	if (getGameAction(keyCode) == Canvas.RIGHT) return 0x2000;
    	if (getGameAction(keyCode) == Canvas.UP) return 0x4000;
    	if (getGameAction(keyCode) == Canvas.DOWN) return 0x8000;
    	if (getGameAction(keyCode) == Canvas.FIRE) return 0x10000;
		return 0;
	}
	// folds the arrow keys and their number-pad twins into one bit each
	private static int toInputBits(int flags)
    {
        // Result bits: 1 left or 4, 2 right or 6, 4 up or 2, 8 down or 8, 16 fire or 5, 32 left
        // soft key, 64 right soft key. For example, pressing 6 (0x40) gives 2.
        int bits = 0;
		if((flags & 0x1000) != 0 || (flags & 0x10) != 0) bits++;
		if((flags & 0x2000) != 0 || (flags & 0x40) != 0) bits+=2;
		if((flags & 0x4000) != 0 || (flags & 0x4) != 0) bits+=4;
		if((flags & 0x8000) != 0 || (flags & 0x100) != 0) bits+=8;
		if((flags & 0x10000) != 0 || (flags & 0x20) != 0) bits+=16;
		if((flags & 0x20000) != 0) bits+=32;
		if((flags & 0x40000) != 0) bits+=64;

        return bits;
    }
	/**
	 * Frees the hero select images from the image cache.
	 */
	private static void releaseHeroSelectImages()
	{
 		ImageLoader.release("/ji_1.png");
  		ImageLoader.release("/ji_2.png");
  		ImageLoader.release("/ui_ji1.png");
  		ImageLoader.release("/ui_ji2.png");
  		ImageLoader.release("/tianfu_2.png");
  		ImageLoader.release("/tianfu_1.png");
  		ImageLoader.release("/tianfu_1.png");
  		ImageLoader.release("/guoguanpingjia.png");
  		ImageLoader.release("/hero_1.png");
  		ImageLoader.release("/ui_tou.png");
 		ImageLoader.release("/guanqia_2.png");
  		ImageLoader.release("/pause.png");
  		ImageLoader.release("/yes.png");
  		ImageLoader.release("/no.png");
}
	/**
	 * Draws the stage grid from x 44, y 44, each cell with its rating from guanqia_1.png's six
	 * cells (ratings 1 to 5, then the empty frame), the selected stage's name and the cursor
	 * frame.
	 */
	private void drawLevelSelect(Graphics graphics)
	{
 	paintOverlay(graphics,canvasWidth, canvasHeight);
 	int cellWidth = ImageLoader.load("/guanqia_1.png").getWidth() / 6;
	int cellHeight = ImageLoader.load("/guanqia_1.png").getHeight();
	drawClippedRegion(graphics,ImageLoader.load("/guanqia_2.png"),0,0, ImageLoader.load("/guanqia_2.png").getWidth(),17, Sprite.TRANS_NONE,120 - ImageLoader.load("/guanqia_2.png").getWidth()/2, 17, 0);
	
	graphics.setColor(0xc18505);

	graphics.drawRect(44,155,150,23);
	
	if(gameMode == 0)
	{
		graphics.drawString(GameConfig.stageNames[stageCursor], 120, 158, Graphics.TOP | Graphics.HCENTER);
	}
	else
	{
		// gameMode 1 names and ratings are read 15 entries further on.
		graphics.drawString(GameConfig.stageNames[stageCursor + 15], 120, 158, Graphics.TOP | Graphics.HCENTER);
	}
	for(int i = 0; i < stageCount; i++)
	{
		
		if(gameMode == 0)
		{
			drawClippedRegion(graphics,ImageLoader.load("/guanqia_1.png"),cellWidth * 5,0,cellWidth,cellHeight,Sprite.TRANS_NONE,44 + i % levelColumns * 38,44 +  i/levelColumns * 37,0);
  			if(stageRatings[i] != 0)
				drawClippedRegion(graphics,ImageLoader.load("/guanqia_1.png"),(stageRatings[i]-1)*cellWidth,0,cellWidth,cellHeight,Sprite.TRANS_NONE,44 + i % levelColumns * 38,44 +  i/levelColumns * 37,0);
  		}
		else if(i < 3)
		{
			drawClippedRegion(graphics,ImageLoader.load("/guanqia_1.png"),cellWidth*5,0,cellWidth,cellHeight,Sprite.TRANS_NONE,44 + i % levelColumns * 38,44 +  i/levelColumns * 37,0);
  			if(stageRatings[i + 15] != 0)
			drawClippedRegion(graphics,ImageLoader.load("/guanqia_1.png"),(stageRatings[i+15]-1)*cellWidth,0,cellWidth,cellHeight,Sprite.TRANS_NONE,44 + i % levelColumns * 38,44 +  i/levelColumns * 37,0);
  		}
 	}

	drawClippedRegion(graphics,ImageLoader.load("/guanqia_3.png"),0,0,ImageLoader.load("/guanqia_3.png").getWidth(),ImageLoader.load("/guanqia_3.png").getHeight(),Sprite.TRANS_NONE,45 + stageCursor % levelColumns * 38, 44 + stageCursor/levelColumns * 37,0);
 	}
	/**
	 * Frees the stage select images from the image cache.
	 */
	private static void releaseLevelImages()
	{
 		ImageLoader.release("/guanqia_1.png");
  		ImageLoader.release("/guanqia_2.png");
  		ImageLoader.release("/guanqia_3.png");
  		ImageLoader.release("/guoguanpingjia.png");
  		ImageLoader.release("/guanqia_4.png");
  		ImageLoader.release("/pause.png");
  		ImageLoader.release("/yes.png");
  		ImageLoader.release("/no.png");
	}

	/**
	 * Starts a track only when sound is on and nothing is already playing.
	 */
	public final void playMusic(String musicName,boolean loop,int mediaType)
	{
		if(!soundOn) return;
		// A started player blocks any new track, so a caller that wants to switch tracks must stop
		// the music first.
		if(musicPlayer != null && musicPlayer.getState() == Player.STARTED) return;
		if (currentMusic.equals(musicName)) 
		{
			return;
		}
		stopMusic();
		// music is always loaded as MIDI
		loadMusic(musicName,loop,1); 
		try
		{
			if (musicPlayer != null)
			{
				// realize and prefetch are called again before start; errors are printed and leave
				// the player as it is.
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.start();
			}
		} 
		catch (Exception e) 
		{
			System.out.println("出错的音乐是"+musicName);
			e.printStackTrace();
		}

	}

	/**
	 * Opens /name.mid as a stream and creates a realized player for it, looping forever when loop
	 * is set. A missing resource leaves musicPlayer as it was.
	 */
	private void loadMusic(String musicName,boolean loop,int mediaType)
	{
		try
		{
			InputStream stream = getClass().getResourceAsStream("/"+musicName+".mid");
			if (stream != null)
			{
				musicPlayer = Manager.createPlayer(stream, mediaTypes[mediaType]);
				musicPlayer.realize();
				if (loop)
				{
					musicPlayer.setLoopCount(-1);
				}
			}
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    
    
    

    /**
     * Players are released in stop, deallocate, close order. Clearing currentMusic lets the same
     * track be started again. Errors are only printed, and musicPlayer stays set if stop throws.
     */
    private static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                currentMusic = "";
                System.gc();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    // black bars sweeping leftwards across the screen until the wipe is done
    private void drawWipe() {
        // Runs only until input is on. From 240 at 8 pixels a frame it reaches 0 after 30 frames;
        // the screen width must be a multiple of 8 for it to land exactly on 0.
        if (!inputEnabled) {
            wipeX -= 8;
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            screenGraphics.fillRect(wipeX, 0, 4, 320);
            screenGraphics.fillRect(wipeX - 13, 0, 8, 320);
            screenGraphics.fillRect(wipeX - 26, 0, 10, 320);
            // fillRect draws nothing for a non-positive width, so this solid part disappears once
            // wipeX falls to 28 or below.
            screenGraphics.fillRect(0, 0, wipeX - 28, 320);
            if (wipeX == 0) {
                inputEnabled = true;
                wipeX = canvasWidth;
            }
        }
    }

    // picks the text of the first event not yet seen and draws it
    private void drawDialog(Graphics gr) {
        // portraitId 1 draws the portrait; steps that set 0 show the box without it.
        portraitId = 1;
        if (eventFlags[0] == 0) {
            
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[0], textBoxWidth - textPadding, 0);
            }else if (eventFlags[1] == 0) {
            
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[1], textBoxWidth - textPadding, 0);
            }else if (eventFlags[2] == 0) {
            
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[2], textBoxWidth - textPadding, 0);
            }else if (eventFlags[3] == 0) {
            
                dialogBoxVisible = false;
                // Scrolling events clear wrappedLines so the paged block below is skipped and only
                // the ticker is drawn.
                wrappedLines = null;
                drawScrollingText(dialogTexts[3], 40);
            }else if (eventFlags[4] == 0) {
            
                portraitId = 0;
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[4], textBoxWidth - textPadding, 0);
            }else if (eventFlags[5] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
                drawScrollingText(dialogTexts[5], 40);
            }else if (eventFlags[6] == 0) {
            
                portraitId = 0;
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[6], textBoxWidth - textPadding, 0);
            }else if (eventFlags[7] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[7], textBoxWidth - textPadding, 0);
            }else if (eventFlags[8] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
            }else if (eventFlags[9] == 0) {
            
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[8], textBoxWidth - textPadding, 0);
            }else if (eventFlags[10] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
            }else if (eventFlags[11] == 0) {
            
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[9], textBoxWidth - textPadding, 0);
            }else if (eventFlags[12] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
            }else if (eventFlags[13] == 0) {
            
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[10], textBoxWidth - textPadding, 0);
            }else if (eventFlags[14] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
            }else if (eventFlags[15] == 0) {
            
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[11], textBoxWidth - textPadding, 0);
            }else if (eventFlags[16] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
                drawScrollingText(dialogTexts[12], 40);
            }else if (eventFlags[17] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[13], textBoxWidth - textPadding, 0);
            }else if (eventFlags[18] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
            }else if (eventFlags[19] == 0) {
            
                dialogBoxVisible = true;
                portraitId = 0;
                wrappedLines = MathUtil.wrapText(dialogTexts[14], textBoxWidth - textPadding, 0);
            }else if (eventFlags[20] == 0) {
            
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[15], textBoxWidth - textPadding, 0);
            }else if (eventFlags[21] == 0) {
            
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[16], textBoxWidth - textPadding, 0);
            }else if (eventFlags[22] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
                drawScrollingText(dialogTexts[17], 40);
            }else if (eventFlags[23] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
                drawScrollingText(dialogTexts[18], 40);
            }else if (eventFlags[24] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[19], textBoxWidth - textPadding, 0);
            }else if (eventFlags[25] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
                drawScrollingText(dialogTexts[20], 40);
            }else if (eventFlags[26] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                portraitId = 0;
                wrappedLines = MathUtil.wrapText(dialogTexts[21], textBoxWidth - textPadding, 0);
            }else if (eventFlags[27] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[22], textBoxWidth - textPadding, 0);
            }else if (eventFlags[28] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
                drawScrollingText(dialogTexts[23], 40);
            }else if (eventFlags[29] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[24], textBoxWidth - textPadding, 0);
            }else if (eventFlags[30] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[25], textBoxWidth - textPadding, 0);
            }else if (eventFlags[31] == 0) {
            
                dialogBoxVisible = false;
                wrappedLines = null;
                drawScrollingText(dialogTexts[26], 40);
            }else if (eventFlags[32] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[27], textBoxWidth - textPadding, 0);
            }else if (eventFlags[33] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[28], textBoxWidth - textPadding, 0);
            }else if (eventFlags[34] == 0) {
            
                scrollOffset = 0;
                dialogBoxVisible = true;
                wrappedLines = MathUtil.wrapText(dialogTexts[29], textBoxWidth - textPadding, 0);
            }

        
        
        // The dialog is clipped to the area above the HUD.
        gr.setClip(0, 0, canvasWidth, 279);
        if (dialogBoxVisible) {
            MathUtil.drawPanel(gr, 0, boxTop, textBoxWidth, textBoxHeight);
            drawDialogBorder(gr, 240, boxTop);
        }
        int idx;
        int n;
        if (wrappedLines != null) {
            if (portraitId == 1) {
                gr.drawImage(ImageLoader.load("/meinv.png"), 0, boxTop, Graphics.BOTTOM | Graphics.LEFT);
            }
            // lineCount is set from the text drawn, for the paging in paint's tutorial steps on
            // the next frame.
            lineCount = wrappedLines.length;
            for (idx = pageIndex * linesPerPage, n = 0; idx < wrappedLines.length && n < linesPerPage; ++idx, ++n) {
                MathUtil.drawText(gr, wrappedLines[idx], 20, boxTop + 13 + n * fontHeight + 2, 0, -1, Graphics.TOP | Graphics.LEFT);
            }
            scrollOffset = 0;
        
    }
        
    }

    /**
     * Draws tiao.png with its bottom-right corner at x 240, y.
     */
    private static void drawDialogBorder(Graphics gr, int x, int y) {
        // Always drawn at the right edge, x 240.
        gr.drawImage(ImageLoader.load("/tiao.png"), 240, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws a text ticker in a 40-pixel box at y 239, moving 3 pixels a frame. It starts again
     * once the text has fully left, after 240 pixels plus its length in CJK widths.
     */
    private void drawScrollingText(String text, int speed) {
        MathUtil.drawPanel(screenGraphics, 0, 239, 240, 40);
        
        drawDialogBorder(screenGraphics, 240, 239);
        scrollOffset += 3;
        screenGraphics.setClip(10, 239, 220, 40);
        MathUtil.drawText(screenGraphics, text, 240 - scrollOffset, 240 + 29, 0, -1, Graphics.BOTTOM | Graphics.LEFT);
        if (scrollOffset >= 240 +text.length()* cjkWidth) {
            scrollOffset = 0;
        }
        // Leaves the clip at the area above the HUD, 4 pixels in from the right edge.
        screenGraphics.setClip(0, 0, 240-4, 320-41);
    }

    /**
     * Opens or creates the store; errors are only printed.
     */
    private void openStore() {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            
        } catch (Exception e) {
            
            e.printStackTrace();
        }
    }

    /**
     * Writes the game to record 1 of the store, replacing it when it exists: header fields,
     * towers, the current wave's unit slots, achievements and ratings.
     */
    private void saveGame() {
        try {
            int saveSize;
            
                // The tower count is written second so the reader knows how many tower entries
                // follow.
                saveSize = objects.size();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
            
                // The field order here is the record layout, and whatever reads the save must
                // follow it exactly. The record length also depends on the object count, the slot
                // range and the sizes of achievements (13) and stageRatings (21).
                out.writeInt(gameMode);
                
                    int i;
                out.writeInt(saveSize);
                out.writeInt(stageIndex);
                out.writeInt(gold);
                out.writeInt(selectedHero);
                out.writeInt(lives);
                
                // gameState goes out as one byte; the loader reads it back and then sets 1.
                out.writeByte(gameState);
                out.writeBoolean(tutorialPending);
                out.writeInt(barValue);
                out.writeInt(activeCount);
                out.writeInt(waveStart);
                out.writeInt(waveEnd);
                out.writeInt(waveIndex);
                out.writeInt(finishedCount);
                out.writeBoolean(waveActive);
                out.writeInt(frameCounter);
                out.writeInt(spawnIndex);
                out.writeBoolean(cooldownDone);
                out.writeInt(cooldownTicks);
                out.writeInt(cooldownCount);
                out.writeInt(cursorX);
                out.writeInt(cursorY);
                out.writeInt(cursorMapX);
                out.writeInt(cursorMapY);
                
                out.writeInt(offsetX);
                out.writeInt(offsetY);
                
                // type, level and flag are packed into one int as type*100 + level*10 + flag
                for (i = 0; i < saveSize; ++i) {
                    // Tower positions are saved in tiles, the form the Tower constructor takes
                    // back on load.
                    out.writeInt(((Tower) objects.elementAt(i)).pixelX / 16);
                    out.writeInt(((Tower) objects.elementAt(i)).pixelY / 16);
                    out.writeInt(((Tower) objects.elementAt(i)).towerType * 100 + ((Tower) objects.elementAt(i)).level * 10 + (((Tower) objects.elementAt(i)).isNormal ? 0 : 1));
                    out.writeInt(((Tower) objects.elementAt(i)).totalDamage);
                }
                
                // Writes waveEnd minus waveStart slots. An empty slot still writes four zeros,
                // so every slot has the same length and later fields keep their offsets.
                for (i = waveStart; i < waveEnd; ++i) {
                    if (units[i] == null) {
                        out.writeInt(0);
                        out.writeInt(0);
                        out.writeInt(0);
                        out.writeInt(0);
                        
                    } else {
                        // Unit positions are saved in tiles (pixels / 16), dropping the offset
                        // within the tile.
                        out.writeInt(units[i].posX / 16);
                        out.writeInt(units[i].posY / 16);
                        // Same packing as towers, but the last digit is savedDirection. It only
                        // decodes cleanly while savedDirection stays 0 to 9.
                        out.writeInt(units[i].type * 100 + units[i].level * 10 + units[i].savedDirection);
                        out.writeInt(units[i].hp);
                        
                    }
                }
                
                for (i = 0; i < achievements.length; ++i) {
                    out.writeInt(achievements[i]);
                }
                
                for (i = 0; i < stageRatings.length; ++i) {
                    out.writeInt(stageRatings[i]);
                }
                
                
                byte[] data = bout.toByteArray();
                bout.close();
                out.close();
                // The store is opened again here, because a load may have closed the handle opened
                // earlier.
                recordStore = RecordStore.openRecordStore(recordName, true);
                // Record 1 is overwritten when it exists, so there is a single save slot.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, data, 0, data.length);
                
            } else {
                    recordStore.addRecord(data, 0, data.length);
                
            }
                recordStore.closeRecordStore();
                recordStore = null;
            
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write still closes the store opened above.
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            recordStore = null;
        }
    }

    
    
    
    
    
        /**
         * When the application is hidden, music stops and the interrupt screen opens.
         */
        protected final void hideNotify() {
        // Scene 19 is the state this switches into. Skipping it when already there keeps
        // sceneBeforeInterrupt and soundBeforeInterrupt from being overwritten by 19.
        if (currentScene != 19) {
            // Saved before the switch so scene 19 can restore them.
            soundBeforeInterrupt = soundOn;
            sceneBeforeInterrupt = currentScene;
            if (currentScene == 14) {
                tutorialInterrupted = 1;
            }
        }
        // Resuming restarts menu music only if sound was on before the interruption.
        stopMusic();
        setScene((byte) 19);
    }

    /**
     * Resuming is left to the key press on scene 19.
     */
    protected final void showNotify() {
    }

    
    /**
     * Draws the intro background and the three logo columns for row introFrameIndex of
     * introFrames. Each column reads a kind and a value: -1 skips it, 3 and 4 draw their image in
     * the left or right column, 5 picks an image by code, and other kinds draw introLogos[kind]
     * shifted down by the value.
     */
    private void drawIntroLogos(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        for (int i = 0; i < 3; ++i) {
            if(introFrames[introFrameIndex][i << 1] == -1) {
                continue;
            }
            int x = logoX[i];
            if (introFrames[introFrameIndex][i << 1] == 3) {
                x = logoX[0];
            } else if (introFrames[introFrameIndex][i << 1] == 4) {
                x = logoX[2];
            }
            if (introFrames[introFrameIndex][i << 1] == 5) {
                // offsets moves the logo51 and logo52 images 1 pixel left in columns 1 and 2.
                int[] offsets = new int[3];
                offsets[1] = -1 ;
                offsets[2] = -1;
                // For kind 5, the value is matched against logo5Codes to pick which image is drawn,
                // and an unmatched value draws nothing.
                if (introFrames[introFrameIndex][(i << 1) + 1] == this.logo5Codes[0]) {
                    g.drawImage(this.logo51Image, x + offsets[i], logoTop + 55, Graphics.TOP | Graphics.HCENTER);
                } else if (introFrames[introFrameIndex][(i << 1) + 1] == this.logo5Codes[1]) {
                    // This indexes introLogos with kind 5, so introLogos needs at least six
                    // entries.
                    g.drawImage(introLogos[introFrames[introFrameIndex][i << 1]], x, logoTop + 28 + 55, Graphics.HCENTER | Graphics.VCENTER);
                } else if (introFrames[introFrameIndex][(i << 1) + 1] == this.logo5Codes[2]) {
                    g.drawImage(this.logo52Image, x + offsets[i], logoTop + 55, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                // For other kinds, the value is a vertical offset added to the base y of logoTop
                // + 83.
                g.drawImage(introLogos[introFrames[introFrameIndex][i << 1]], x, introFrames[introFrameIndex][(i << 1) + 1] + logoTop + 28 + 55, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
}
