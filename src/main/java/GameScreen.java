import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主循环 Canvas 类。处理状态机流转、动画播放与数据管理。
 */
public final class GameScreen extends Canvas {
    /** 建造槽位数据 */
    public static BuildSlot[] units;
    /** 建造槽位 X 坐标表 */
    private int[] slotXs;
    /** 建造槽位 Y 坐标表 */
    private int[] slotYs;
    /** 背景音乐开关 */
    public static boolean musicEnabled = true;
    /** 炮台选择 */
    public static int selectedIndex = 0;
    /**
     * Static with no initializer, so it starts at 0.
     */
    public static int coins;
    /**
     * CLDC has no generics, so elements come back as Object and must be cast on retrieval.
     */
    private static Vector pool;
    /** 当前正在操作的炮台对象 */
    private Tower current;
    /** 游戏逻辑状态机状态 */
    private byte state;
    /** 难度 */
    private byte difficulty = 1;
    /** 地图图层节点总数 */
    public static int objectCount;
    /**
     * Static starting amount of 3500, set once at class load. coins above has no initializer and
     * starts at 0.
     */
    public static int gold = 3500;
    /** 构建移动光标 X 坐标 */
    private static int pointerX;
    /** 构建移动光标 Y 坐标 */
    private static int pointerY;
    /** 当前坐标是否满足建造条件 */
    private static boolean canPlace;
    /** 背景装饰图 */
    public static Image logoImage;
    /** 游戏主模式 */
    private static byte mode;
    /** 动画时钟计数器 */
    private static int animTick;
    /** 待执行的菜单选项 */
    private static byte pendingAction;
    /** 交互按钮贴图 */
    private Image[] buttonImages;
    /** 模式对应的 logo 图片路径 */
    private String[] logoFiles = {"logo_SP.png", "logo_CP.png"};
    /**
     * Instance default of 10, set again each time a new GameScreen is created.
     */
    private int maxCount = 10;
    /** 9 个主菜单选项文字 */
    private static String[] menuLabels = { "战役模式", "继续游戏", "生存模式", "游戏设置", "成就", "更多游戏", "帮助", "关于", "退出" };
    private boolean paused;
    /** 游戏执行状态机 */
    private byte gameState = 5;
    /** 选项列表的光标位置 */
    private int cursorRow;
    /** 当前第几关 */
    private static int levelIndex = 0;
    /** 3 个特效资源槽位 */
    private DataFile[] effectSlots = new DataFile[3];
    /** 特效动画播放器实例 */
    private Animator[] effectPlayers = new Animator[3];
    private DataFile effect;
    private Animator effectB;
    private Image cursorImage;
    /** 开始界面闪光效果激活状态 */
    private static boolean flashActive;
    /**
     * Three entries each, the same count as effectSlots and effectPlayers.
     */
    private int[] costs = new int[3];
    private int[] entranceY = new int[3];
    /**
     * Instance default of 20, reset with each new GameScreen.
     */
    private int cursorSpeed = 20;
    private DataFile effectA;
    private Animator activeEffectPlayer;
    private boolean effectActive;
    /**
     * Holds exactly 13 entries, so valid indexes are 0 to 12.
     */
    private static int[] achievements = new int[13];
    public static int lastKey2;
    private int mapTop;
    private int eliteKills;
    private int buildCount;
    /**
     * Fixed at 20 entries. Indexes must stay within 0 to 19.
     */
    private int[] buildCosts = new int[20];
    /**
     * Same length, 7, as the static counts array.
     */
    private int[] itemCounts = new int[7];
    /**
     * This is static and package-visible, so every instance and class in the package shares one
     * font. Its only assignment here is in the cjkWidth initializer.
     */
    static Font font;
    /**
     * Static initializers run in textual order, so this line must stay above fontHeight, which
     * reads font. The cast of null to GameScreen only names the class: a static field is reached
     * through its type, so no NullPointerException occurs. Font.getFont(64, 0, 8) asks for the
     * proportional face, plain style, small size. cjkWidth is the advance width of one full-width
     * CJK character in that font.
     */
    private static int cjkWidth = (((GameScreen) null).font = Font.getFont(64, 0, 8)).charWidth('\u56fd');
    /**
     * This depends on font having been set one line above. If the two declarations are swapped,
     * font is still null here and class initialization fails.
     */
    private static int fontHeight = ((GameScreen) null).font.getHeight();
    private int cellX;
    private int cellY;
    private int cellSize;
    private boolean menuActive = false;
    /**
     * Static and public, so other classes can read and change this state.
     */
    public static int battleState = 0;
    /**
     * Static and length 7, matching itemCounts.
     */
    public static int[] counts = new int[7];
    /**
     * As a static field, 15 is assigned only once, when the class loads. A later round keeps
     * whatever value is left unless it is set again.
     */
    private static int lives = 15;
    private static boolean defeat;
    private static boolean saveAsked;
    /**
     * The wave counter starts at 1, while levelIndex starts at 0.
     */
    private static int waveIndex = 1;
    private int lastSlot = 0;
    private byte menuCursor = 0;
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
    private int[] scores = new int[6];

    private int itemCount = 0;

    /**
     * Static and public, defaulting to 0.
     */
    public static int cursorMode = 0;

    /**
     * Static and public, so drawing code outside this class can reach this Graphics.
     */
    public static Graphics screenGraphics;
    /** 地图矩阵管理器引用 */
    private static TileMap gameLogic;
    /**
     * Public and static, so other classes can read and change this value.
     */
    public static int offsetX;
    public static int offsetY;
    private static int viewX;
    private static int viewY;
    private int playerX;

    private int playerY;

    /**
     * Stays 0 until the map size is assigned.
     */
    public static int mapWidth = 0;

    /**
     * Stays 0 until the map size is assigned.
     */
    public static int mapHeight = 0;

    /**
     * Static array of three images. Slots stay null until assigned.
     */
    public static Image[] icons = new Image[3];

    private int frameCounter;
    private int anchorY;
    /** 资源图排列的节点长宽 */
    private int iconSize;
    private boolean achievementShowing;
    private int achievementTimer;
    private int achievementPhase;
    /**
     * Each \n in this help text starts a new line. The numbers in parentheses are the keys that
     * pick each tower.
     */
    private String controlsText = "操作：\n2/4/6/8：控制光标移动;\n5：确认;\n1/3/7/9：选择要建造的炮塔;\n0：下一波敌人;\n#：游戏加速;\n左软键：菜单;\n炮台：\n(1键)机枪碉堡：\n基本的火力单位。可升级为狙击塔和重型机枪塔。\n(3键)火焰碉堡：\n可以攻击大面积敌人的单位。可升级为精炼燃油塔和超高温炽焰。\n(7键)火箭发射塔：\n对单体敌人造成巨大伤害的单位。可升级为核武器发射塔和拦截中心。\n(9键)科技中心：\n可以对敌人进行减速的单位。可升级为干扰终端和气象中心。\n保存游戏:\n每次保存游戏时才会覆盖上一次的存档.";
    private int aboutTextSpace = 6;// 行间距
    private boolean canContinue = true;
    /**
     * Lines here are also separated by \n, with each label line followed by its value line.
     */
    private String aboutText = "游戏名称：\n战争炮塔防御战\n开发商:\n示例游戏工作室\n客服电话:\n000-00000000\n客服邮箱:\nservice@game.example";

    private boolean confirmExit;
    private int fadeStep;
    private int hudHeight = 40;

    /**
     * Starts at 1 rather than the default 0.
     */
    private int focusState = 1;
    /**
     * Instance field initializers also run top to bottom, and hudHeight (40) is set above. So this
     * evaluates to 302 - 40 = 262. If this line were moved above hudHeight, it would read 0 and
     * give 302.
     */
    private int menuBaseY = 302 - hudHeight;
    private byte lastKey;

    private int pauseTimer = 0;

    private int hitCount;

    private int visibleRows = 5;

    private boolean inHelp;
    private static boolean buildMenuOpen;
    private static boolean autoFlag;
    private int saveSlot;
    private static boolean dialogDone;
    private static boolean autoPlace = true;

    private int gameSpeed = 1;

    /** 本关是否处于波次刷兵中 */
    private static boolean waveActive = false;
    /**
     * Fixed upper value of 30 for the bar.
     */
    private int barMax = 30;

    private int barValue;

    private int bannerY = 80;

    /**
     * Three parts, indexes 0 to 2.
     */
    private int[] timeParts = new int[3];

    private int centerX;
    /** 按钮总数 */
    private int buttonCount = 9;
    private int buttonX;

    private int animTick2;
    private int buttonIndex;
    private boolean buttonPressed;
    private int buttonRows = 3;
    private int blinkCounter;
    private boolean blinking;

    private int ratingIndex;

    private int levelTicks;
    private int ratingX = 70;
    private int eventCount = 35;
    /**
     * Fixed at 21 entries, more than the 9 in buttonCount.
     */
    private int[] buttonStates = new int[21];
    private int rowSpacing = 25;

    private int menuCount = 5;
    private int menuTop = 25;
    private boolean cutscenePlaying;
    /**
     * Pixel constants for one screen layout. The values down to boxHeight are fixed sizes and
     * offsets, not derived from the canvas size.
     */
    private int statsLeft = 32;
    private int statsTop = 41;
    private int statsLineHeight = 43;
    private int statsIconSize = 25;
    private int statsPadding = 12;
    private int labelOffsetY = 17;
    private int labelOffsetX = 10;
    private int labelGap = 8;
    private int valueColumnX = 113;
    private int valueOffsetY = 11;
    private int secondColumnX = 138;
    private int secondOffsetY = 14;
    private int iconWidth = 20;
    private int iconHeight = 23;
    private int boxWidth = 21;
    private int boxHeight = 14;
    private byte tabIndex = 0;
    private int tabOffset;
    /**
     * Pixel origin of a list, fixed rather than derived from the canvas size.
     */
    private int listLeft = 32;
    private int listTop = 58;
    private int[] recordValues = new int[6];
    private String[] recordLabels = new String[6];
    private int recordColumnX = 124;
    private int recordColumnY = 134;
    private int scrollOffset;
    private int scrollMax;
    /**
     * True only until first cleared, so the first display can differ from later ones.
     */
    private boolean firstShow = true;
    private int promptIndex;
    private int[] softKeyBounds = new int[4];
    /**
     * Static flag, so it stays true for the life of the class once set. Later instances see it as
     * already loaded.
     */
    private static boolean resourcesLoaded = false;
    private String messageText;
    private int messageTimer = 0;
    private boolean messageShowing;
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Static, like player below, so the audio setup state is shared by all instances.
     */
    private static boolean soundReady = false;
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
     * A single static MMAPI Player shared across instances. A new sound reuses this one reference.
     */
    private static Player player;
    /** 支持的音频 MIME 类型 */
    private static String[] mediaTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
    /**
     * Static, so the last sound name persists across instances.
     */
    private static String currentSound = "";
    private int volume;
    private boolean soundPlaying;
    private int[] tileData;
    private int[][] tileLayers;
    /**
     * Fixed 35-byte buffer that is shared statically. Anything packed into it must fit in 35
     * bytes.
     */
    static byte[] recordBytes = new byte[35];
    private String[] briefingLines;
    private String[] wrappedLines;
    private int lineIndex;
    private int lineCount;
    private int lineOffset;
    private boolean briefingDone;
    private int resultScore;
    private int resultKills;
    private int resultGold;
    private int resultLives;
    private int resultTime;
    private int resultBonus;
    private int resultTotal;
    private byte resultStage;
    private int resultX;
    private int resultY;
    private String resultTitle;
    private int[] towerKinds;
    private int[] towerLevels;
    private int[] towerXs;
    private int[] towerYs;
    private int[] towerTimers;
    private int[] towerTargets;
    /**
     * In RMS, a store opened several times stays open until it is closed the same number of times.
     */
    private RecordStore recordStore;
    private byte recordStatus;
    private boolean recordLoaded;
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
}
