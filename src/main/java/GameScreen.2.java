import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Main game canvas: holds the tutorial text, tower and wave tables and the icon images,
// and switches to the first scene once set up.
public final class GameScreen extends Canvas {
    public static int globalState;
    /**
     * This is static, so building a second GameScreen replaces the map the first one used.
     */
    private static TileMap gameLogic;
    /**
     * This is static and shared by every GameScreen, and each constructor call overwrites all
     * three slots.
     */
    public static Image[] icons = new Image[3];
    private int heroIndex = 0;
    private int heroOffsetX = 40;
    private int fadeLevel = 12;
    private int flashTimer2 = 4; //动画相关
    private int saveCount = 240;
    /**
     * This is a flat list of 12 pairs read two at a time. The first value of each pair is 1 for
     * the first six pairs and 8 for the last six. The second value runs 3, 5, 7, 9, 11, 13 in each
     * half. Twelve pairs is the same count as each towerCodes row.
     */
    private int[] cursorPositions = {
            1, 3, 1, 5, 1, 7, 1, 9, 1, 11, 1, 13, 8, 3, 8, 5, 8, 7, 8, 9, 8, 11, 8, 13
    };
    /**
     * There are four rows of twelve codes. In every row, entries 6 to 11 repeat entries 0 to 5,
     * and the hundreds digit is the row index plus one (row 0 holds 1xx, row 3 holds 4xx).
     */
    private int[][] towerCodes = {
            {100, 100, 150, 151, 160, 161, 100, 100, 150, 151, 160, 161},
            {200, 200, 250, 251, 260, 261, 200, 200, 250, 251, 260, 261},
            {300, 300, 350, 351, 360, 361, 300, 300, 350, 351, 360, 361},
            {400, 400, 450, 451, 460, 461, 400, 400, 450, 451, 460, 461}
    };
    // Tutorial lines, shown one step at a time
    private String[] tutorialTexts = {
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
    private String[] pageLines = null;
    private int tutorialStep = 0;
    private int textOffset = 0;
    private int linesPerPage = 2;
    private int pageIndex2 = 0;
    private int textPadding = 50;
    private int readPos = 0;
    private int boxHeight2 = 70;
    /**
     * Java rejects forward references in field initializers, so boxHeight2 must stay declared
     * above this line. Here 279 - 70 = 209, so the box spans y 209 to 279.
     */
    private int boxTop = 279 - boxHeight2;
    private int boxWidth2 = 240;
    private String recordName = "TD";
    /**
     * There are sixteen values, rising from 0 to 41 with no repeats.
     */
    private int[] levelConfigs = {
            0, 1, 5, 8, 11, 14, 17, 20, 23, 26, 29, 31, 34, 37, 39, 41
    };
    private int chapterIndex = 1;
    private boolean introPlaying;
    private boolean introHasMusic;
    private boolean fadeIn = true;
    private boolean askingSound = true;
    private boolean hintsEnabled = true;
    private int menuIndex;
    private Image gameLogo;
    private Image enemyImage;
    private Image background = null; //背景图
    private Image[] iconImages;
    private int animFrame2;
    private static int creditsIndex = 0;
    private Image cursorImage2 = null;
    private Image cursorImageAlt = null;
    private int selectedButton;
    private int[] buttonX2 = {
            48, 120, 190
    };
    /**
     * creditsFrames reads this array by index 0 to 6 and must stay declared after it. Reordering
     * or shortening the array changes or breaks those rows.
     */
    private int[] towerDamageValues = {
            16, 14, 5, 1, -3, -2, 2
    };
    /**
     * creditsFrames reads indices 0 to 3 of this array, so it must keep at least four entries and
     * stay declared above that table.
     */
    private int[] keyIds = {
            18, 15, -2, 0
    };
    private int buttonSpacing = 72;
    /**
     * Being static, this is set before any instance initializer runs, so creditsFrames can read it
     * whatever the declaration order.
     */
    private static int tileSize = 40;
    /**
     * Every row is seven ints except rows 3 and 10, which carry an eighth value. The last slot is
     * tileSize (40) in all rows but the first (500) and the last (1000). Values are copied from
     * towerDamageValues and keyIds when the object is built, so later writes to those arrays do
     * not reach this table.
     */
    private int[][] creditsFrames = {
            {2, towerDamageValues[6], 0, towerDamageValues[6], 1, towerDamageValues[6], 500},
            {2, towerDamageValues[2], 0, towerDamageValues[2], 1, towerDamageValues[2], tileSize},
            {2, towerDamageValues[1], 0, towerDamageValues[1], 1, towerDamageValues[1], tileSize},
            {2, towerDamageValues[0], 0, towerDamageValues[0], 1, towerDamageValues[0], tileSize, 2},
            {-1, keyIds[0], -1, keyIds[0], -1, keyIds[0], tileSize},
            {-1, keyIds[0], 5, keyIds[0], -1, keyIds[0], tileSize},
            {-1, keyIds[0], 5, keyIds[1], -1, keyIds[0], tileSize},
            {-1, keyIds[0], 5, keyIds[2], -1, keyIds[0], tileSize},
            {-1, keyIds[0], 5, keyIds[3], -1, keyIds[0], tileSize},
            {-1, keyIds[0], 5, keyIds[0], -1, keyIds[0], tileSize},
            {-1, keyIds[0], 5, keyIds[1], 5, keyIds[0], tileSize, 1},
            {-1, keyIds[0], 5, keyIds[2], 5, keyIds[1], tileSize},
            {5, keyIds[0], 5, keyIds[3], 5, keyIds[2], tileSize},
            {5, keyIds[1], 5, keyIds[0], 5, keyIds[3], tileSize},
            {5, keyIds[2], 5, keyIds[1], 5, keyIds[0], tileSize},
            {5, keyIds[3], 5, keyIds[2], 5, keyIds[1], tileSize},
            {5, keyIds[0], 5, keyIds[3], 5, keyIds[2], tileSize},
            {5, keyIds[1], 5, keyIds[0], 5, keyIds[3], tileSize},
            {5, keyIds[2], 2, towerDamageValues[0], 5, keyIds[0], tileSize},
            {5, keyIds[3], 2, towerDamageValues[1], 5, keyIds[1], tileSize},
            {5, keyIds[0], 2, towerDamageValues[2], 5, keyIds[2], tileSize},
            {5, keyIds[1], 2, towerDamageValues[3], 5, keyIds[3], tileSize},
            {5, keyIds[2], 2, towerDamageValues[4], 5, keyIds[0], tileSize},
            {5, keyIds[3], 2, towerDamageValues[5], 5, keyIds[1], tileSize},
            {3, towerDamageValues[0], 2, towerDamageValues[6], 5, keyIds[2], tileSize},
            {3, towerDamageValues[1], 2, towerDamageValues[6], 5, keyIds[3], tileSize},
            {3, towerDamageValues[2], 2, towerDamageValues[6], 5, keyIds[0], tileSize},
            {3, towerDamageValues[3], 2, towerDamageValues[6], 5, keyIds[1], tileSize},
            {3, towerDamageValues[4], 2, towerDamageValues[6], 5, keyIds[2], tileSize},
            {3, towerDamageValues[5], 2, towerDamageValues[6], 5, keyIds[3], tileSize},
            {4, towerDamageValues[0], 2, towerDamageValues[6], 3, towerDamageValues[6], tileSize},
            {4, towerDamageValues[1], 2, towerDamageValues[6], 3, towerDamageValues[6], tileSize},
            {4, towerDamageValues[2], 2, towerDamageValues[6], 3, towerDamageValues[6], tileSize},
            {4, towerDamageValues[6], 2, towerDamageValues[6], 3, towerDamageValues[6], 1000},
    };
    private static Image buttonImage;
    private static Image cachedImageA;
    private static int canvasWidth = 240; //屏幕宽度
    private static int canvasHeight = 320; //屏幕高度

    private static final byte SCENE_ENDING = 21;

    public GameScreen(CMidlet am) {
        int[] paraCol = {5, 18, 45, 65};
        int[] damageSteps = {16, 12, 2, -8, -12};
        openStore();

        //地图区域初始化
        gameLogic = new TileMap();
        // Full-screen mode is requested before the icons load and before any scene is set.
        setFullScreenMode(true);

        // All three icons are loaded before setScene, so they are assigned by the time the first
        // scene starts.
        icons[0] = ImageLoader.loadImage("/p0.png");
        icons[1] = ImageLoader.loadImage("/p1.png");
        icons[2] = ImageLoader.loadImage("/p2.png");
        // This call runs last, after gameLogic and icons are assigned, so the scene can read both.
        setScene(SCENE_ENDING);
    }
}
