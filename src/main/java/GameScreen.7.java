import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {

	public static boolean musicEnabled = true;
	public static int stageIndex = 0;
	public static int coins;
	private static Vector objects;
	private byte selectedType;
	public static int gold = 3500;
	private static boolean canPlace;
	public static Image logoImage;
	private String[] logoFiles = { "logo_SP.png", "logo_CP.png" };

	private int maxCount = 10;
	private byte gameState = 5;
	private DataFile[] effectSlots = new DataFile[3];
	private Animator[] effectPlayers = new Animator[3];
	private int[] costs = new int[3];
	private int[] entranceY = new int[3];
	private int cursorSpeed = 20;
	private DataFile effectB;
	private Animator activeEffectPlayer;
	private boolean effectActive;
	public static int lastKey2;
	static Font font;
	public static int offsetX;
	public static int offsetY;

	public static int cursorMode = 0;

	public static int[] counts = new int[7];
	private static boolean defeat;

	private static int waveIndex = 1;// next is +1
	private int lastSlot = 0;
	private int[] scores = new int[6];

	private int itemCount = 0;
	private static int viewX;
	private static int viewY;
	private int playerX;
	private int playerY;
	public static Image[] images = new Image[3];
	private int anchorY;
	private static boolean buildMenuOpen;
	private static boolean autoFlag;
	private int saveSlot;
	private static boolean autoPlace = true;
	private int boxTextX = 32;
	private int boxTopMargin = 58;
	private int[] bossDamage = new int[6];
	private String[] bossNames = new String[6];
	private int buildBoxW = 124;
	private int buildBoxH = 134;
	private int[] cellBlocked = new int[4];
	private static boolean buildDismissed = false;
	private String effectPath;

	/**
	 * 绘制建造塔界面
	 */
	private void drawBuildingPanel(Graphics g) {
		// towerType counts from 1; ksz is its 0-based row in the sprite sheet and stat tables.
		int ksz = ((Tower) objects.elementAt(saveSlot)).towerType - 1;
		int boxY = 45 + boxTopMargin;
		int kX = 120;
		int kY = 139;
		int tY = 50 + boxTopMargin;
		int tyY = 33 + boxTopMargin;

		int nyX = 64 + boxTextX;
		int nY = 84;
		int jtS = 13;

		MathUtil.drawPanel(g, 120 - buildBoxW / 2, 5, buildBoxW, buildBoxH);// 背景

		g.drawImage(ImageLoader.getImage("/build_beijing_3.png"), 120
				- ImageLoader.getImage("/build_beijing_3.png").getWidth() / 2, 5
				+ buildBoxH, 0);
		g.drawImage(ImageLoader.getImage("/build_jieshao.png"), 120
				- ImageLoader.getImage("/build_beijing_3.png").getWidth() / 2 + 20,
				149 - boxTopMargin, 3);

		g.setColor(9525512);
		g.fillRect(120 - ImageLoader.getImage("/build_beijing_3.png").getWidth() / 2
				+ 8, 60, 108, 2);
		int taWidth = ImageLoader.getImage("/build_ta.png").getWidth() / 3;
		int taHieght = ImageLoader.getImage("/build_ta.png").getHeight() / 4;

		int kubgWidth = ImageLoader.getImage("/build_kuang.png").getWidth();
		int kuangHieght = ImageLoader.getImage("/build_kuang.png").getHeight();

		if (((Tower) objects.elementAt(saveSlot)).level == 6) {
			// 满级时不显示升级选项
		} else {
			if (((Tower) objects.elementAt(saveSlot)).level != 2) {
				// 普通建造
				drawClippedRegion(g, ImageLoader.getImage("/build_kuang.png"), 0, 0,
						kubgWidth, kuangHieght, 0, kX - kubgWidth / 2, kY - boxY
								- kuangHieght / 2, 0);

				// 绘制等级图标
				drawClippedRegion(g, ImageLoader
						.getImage("/"
								+ (((Tower) objects.elementAt(saveSlot)).isBuilt ? "ui_level.png"
										: "ui_h_level.png")), 0, 0, taWidth,
						taHieght, 0, kX - taWidth / 2, kY - tY - taHieght / 2,
						0);

				// 绘制具体花费多少金币

				drawImageText(g, ImageLoader.getImage("/"
						+ (((Tower) objects.elementAt(saveSlot)).isReady ? "ui_num_jinbi.png"
								: "ui_num_3.png")), "0123456789", ""
						+ ((Tower) objects.elementAt(saveSlot)).requiredScore,
						kX, kY - tyY, 0, 2);

			} else {
				// 二级建造 =======================================
				drawClippedRegion(g, ImageLoader.getImage("/build_kuang.png"), 0, 0,
						kubgWidth, kuangHieght, 0, kX - 30 - kubgWidth / 2,
						kY - boxY - kuangHieght / 2, 0);

				// 绘制第一个塔图标
				drawClippedRegion(g, ImageLoader.getImage("/"
						+ (((Tower) objects.elementAt(saveSlot)).isBuilt ? "build_ta.png"
								: "build_h_ta.png")), taWidth, ksz * taHieght,
						taWidth, taHieght, 0, kX - 30 - taWidth / 2, kY - tY
								- taHieght / 2, 0);

				// 获取参数列表价格
				((Tower) objects.elementAt(saveSlot)).requiredScore = GameConfig.thresholdTable[9
						+ (ksz * 9 << 1)
						+ ((Tower) objects.elementAt(saveSlot)).level];
				// The price drawn here was stored in the tower just above, from thresholdTable
				// index 9 + ksz * 18 + level. For ksz 1 at level 2 that is entry 29, and the right
				// option below reads 3 entries further, entry 32. Both writes land in
				// requiredScore, so after drawing the tower holds the right option's price.
				drawImageText(g, ImageLoader.getImage("/"
						+ (((Tower) objects.elementAt(saveSlot)).isReady ? "ui_num_jinbi.png"
								: "ui_num_3.png")), "0123456789", ""
						+ ((Tower) objects.elementAt(saveSlot)).requiredScore,
						kX - 30, kY - tyY, 0, 2);

				drawClippedRegion(g, ImageLoader.getImage("/build_kuang.png"), 0, 0,
						kubgWidth, kubgWidth, 0, kX + 30 - kubgWidth / 2, kY
								- boxY - kuangHieght / 2, 0);
				// 绘制第二个塔图标
				drawClippedRegion(g, ImageLoader.getImage("/"
						+ (((Tower) objects.elementAt(saveSlot)).isBuilt ? "build_ta.png"
								: "build_h_ta.png")), taWidth << 1, ksz
						* taHieght, taWidth, taHieght, 0, kX + 30 - taWidth / 2,
						kY - tY - taHieght / 2, 0);

				// 获取参数列表价格
				((Tower) objects.elementAt(saveSlot)).requiredScore = GameConfig.thresholdTable[9
						+ (ksz * 9 << 1)
						+ ((Tower) objects.elementAt(saveSlot)).level + 3];
				drawImageText(g, ImageLoader.getImage("/"
						+ (((Tower) objects.elementAt(saveSlot)).isReady ? "ui_num_jinbi.png"
								: "ui_num_3.png")), "0123456789", ""
						+ ((Tower) objects.elementAt(saveSlot)).requiredScore,
						kX + 30, kY - tyY, 0, 2);

			}
		}
		// 绘制当前属性值及升级后的变化
		switch (gameSpeed) {
		// bossDamage holds pairs: current and next damage, current and next radius, and current
		// and next 100 minus the attack value. damageTable has 11 entries per tower type, while
		// radiusTable and attackValues have 5. autoPlace picks between two upgrade branches.
		case 1:
			if (((Tower) objects.elementAt(saveSlot)).level < 2) {
				// 等级0、1
				bossDamage[0] = GameConfig.damageTable[((Tower) objects
						.elementAt(saveSlot)).level + ksz * 11];
				bossDamage[1] = GameConfig.damageTable[((Tower) objects
						.elementAt(saveSlot)).level + 1 + ksz * 11];
				bossDamage[2] = bossDamage[3] = GameConfig.radiusTable[ksz
						* 5];
				
				bossDamage[4] = bossDamage[5] = 100 - GameConfig.attackValues[ksz
						* 5];
				
			} else if (((Tower) objects.elementAt(saveSlot)).level == 2) {
				// 等级2
				bossDamage[0] = GameConfig.damageTable[((Tower) objects
						.elementAt(saveSlot)).level + ksz * 11];
				bossDamage[1] = GameConfig.damageTable[((Tower) objects
						.elementAt(saveSlot)).level + ksz* 11 + (autoPlace ? 1 : 4)];
				bossDamage[2] = GameConfig.radiusTable[ksz * 5];
				bossDamage[3] = GameConfig.radiusTable[ksz * 5 + (autoPlace ? 1 : 3)];
				
				bossDamage[4] = 100 - GameConfig.attackValues[ksz * 5];
				bossDamage[5] = 100 - GameConfig.attackValues[ksz
						* 5 + (autoPlace ? 1 : 3)];
				
			} else if (((Tower) objects.elementAt(saveSlot)).level < 5) {
				// 等级3、4
				bossDamage[0] = GameConfig.damageTable[((Tower) objects
						.elementAt(saveSlot)).level + ksz * 11 + (autoPlace ? 0 : 3)];
				bossDamage[1] = GameConfig.damageTable[((Tower) objects
						.elementAt(saveSlot)).level + ksz* 11 + (autoPlace ? 1 : 4)];
				bossDamage[2] = bossDamage[3] = GameConfig.radiusTable[ksz * 5];
				bossDamage[4] = bossDamage[5] = 100 - GameConfig.attackValues[ksz * 5];

			} else if (((Tower) objects.elementAt(saveSlot)).level == 5) {
				// 等级5
				bossDamage[0] = GameConfig.damageTable[((Tower) objects
						.elementAt(saveSlot)).level + ksz * 11 + (autoPlace ? 0 : 3)];
				bossDamage[1] = GameConfig.damageTable[((Tower) objects
						.elementAt(saveSlot)).level + ksz * 11 + (autoPlace ? 4 : 5)];
				bossDamage[2] = GameConfig.radiusTable[ksz * 5 + (autoPlace ? 1 : 3)];
				bossDamage[3] = GameConfig.radiusTable[ksz * 5 + (autoPlace ? 2 : 4)];
				
				bossDamage[4] = 100 - GameConfig.attackValues[ksz
						* 5 + (autoPlace ? 1 : 3)]; 
				bossDamage[5] = 100 - GameConfig.attackValues[ksz
						* 5 + (autoPlace ? 2 : 4)];
			} else if (((Tower) objects.elementAt(saveSlot)).level == 6) {
				// 等级6 没有升级后的值
				bossDamage[0] = GameConfig.damageTable[autoPlace ? ksz * 11 + 9
						: ksz * 11 + 10];
				// Zero next values at the top level make the loop below skip the arrows and the
				// difference.
				bossDamage[1] = 0;
				bossDamage[2] = GameConfig.radiusTable[ksz * 5 + (autoPlace ? 2 : 4)];
				bossDamage[3] = 0;

				bossDamage[4] = 100 - GameConfig.attackValues[ksz
						* 5 + (autoPlace ? 2 : 4)];
				bossDamage[5] = 0;
				
			}
			
			for (int i = 0; i < 3; i++) {
				bossNames[i << 1] = bossDamage[i << 1] + "";
				bossNames[(i << 1) + 1] = Math.abs(bossDamage[(i << 1) + 1]
						- bossDamage[i << 1]) + "";
				drawImageText(g, ImageLoader.getImage("/ui_num_1.png"), "0123456789",
						bossNames[i << 1], nyX, nY + i * jtS, 0, 0);
				// The difference is drawn as an absolute value; its sign only picks the arrow
				// frames, which are 7-pixel tiles at x 0 and 7 for up and 14 and 21 for down. A
				// pair whose next value is zero or unchanged shows only the current value.
				if (bossDamage[(i << 1) + 1] != 0&&bossDamage[(i << 1) + 1]- bossDamage[i << 1] != 0) {
	
					if (bossDamage[(i << 1) + 1] - bossDamage[i << 1] >= 0) {
						// 上箭头
						drawClippedRegion(g, ImageLoader.getImage("/ui_jiantou.png"), 0,
								0, 7, 7, 0,
								nyX + bossNames[i << 1].length()
										* font.charWidth('9'), nY + i * jtS, 0);
						
						drawClippedRegion(g, ImageLoader.getImage("/ui_jiantou.png"), 7,
								0, 7, 7, 0, 
								nyX + (bossNames[i << 1].length() + bossNames[(i << 1) + 1].length() +2)*font.charWidth('9'), nY + i * jtS, 0);
						
						drawImageText(g, ImageLoader.getImage("/ui_num_2.png"),
								"0123456789", bossNames[(i << 1) + 1], nyX
										+ bossNames[i << 1].length()
										* font.charWidth('9')+10, nY + i
										* jtS, 0, 0);


					} else {
					
						// 下箭头
						drawClippedRegion(g, ImageLoader.getImage("/ui_jiantou.png"), 14,
								0, 7, 7, 0,
								nyX + bossNames[i << 1].length()
										* font.charWidth('9'), nY + i * jtS, 0);
						
						drawClippedRegion(g, ImageLoader.getImage("/ui_jiantou.png"), 21,
								0, 7, 7, 0, 
								nyX + (bossNames[(i << 1) + 1].length() + bossNames[i << 1].length() +2)*font.charWidth('9'), nY + i * jtS, 0);
						drawImageText(g, ImageLoader.getImage("/ui_num_3.png"),
								"0123456789", bossNames[(i << 1) + 1], nyX
										+ bossNames[i << 1].length()
										* font.charWidth('9')+10, nY + i
										* jtS, 0, 0);
							
					}
				}
			}

			break;
		case 2:
			// 清空信息区
			g.setColor(0);
			g.fillRect(64 + boxTextX - 28, 79, 90, 43);

			int level = 0;
			if ((level = ((Tower) objects.elementAt(saveSlot)).level) < 2) {
				// 等级0、1
			} else if (level == 2) {
				objects.elementAt(saveSlot);
			} else {
				objects.elementAt(saveSlot);
			}

			break;
		}

		// 经验条长度按 totalDamage / requiredDamage 计算, 最长50
		int requiredDamage = ((Tower) objects.elementAt(saveSlot)).requiredDamage;
		// Bar width is totalDamage * 50 / requiredDamage, so 30 of 60 gives 25. Once totalDamage
		// exceeds requiredDamage the old width is kept, and drawing caps it at 50.
		if (((Tower) objects.elementAt(saveSlot)).totalDamage <= requiredDamage) {
			((Tower) objects.elementAt(saveSlot)).cooldownTicks = ((Tower) objects
					.elementAt(saveSlot)).totalDamage
					* 50 / requiredDamage;
		}

		// Levels are stored from 0 and shown from 1.
		int taNow = ((Tower) objects.elementAt(saveSlot)).level + 1;
		// 获取炮台当前等级

		// 绘制等级情况
		String text = taNow + "";
		drawImageText(g, ImageLoader.getImage("/ui_num_3.png"), "0123456789", text,
				nyX - 2, nY - 18, 0, 0);
		g.setColor(130556);
		g.fillRect(nyX + 10, nY - 18, 50, 7);
		g.setColor(30583);
		
		g.fillRect(nyX + 10, nY - 18,
				((Tower) objects.elementAt(saveSlot)).cooldownTicks > 50 ? 50
						: ((Tower) objects.elementAt(saveSlot)).cooldownTicks,
				7);
	}

	private void resetPanel() {
		buildMenuOpen = false;
		autoFlag = false;
		// Setting gameSpeed back to 1 returns the build panel to the stats view.
		gameSpeed = 1;
	}

	// 绘制光标, cellBlocked 为1表示该格可建造
	private void drawCursor(Graphics g) {

		int pX = playerX;
		int pY = playerY;
		g.setClip(0, 0, 240, 320);
		int mX = (viewX) / 16;
		int mY = (viewY) / 16;
		for (int i = 0; i < 4; i++) {
			// i / 2 is the column and i % 2 the row, so i = 0..3 covers the 2x2 tiles (0,0),
			// (0,1), (1,0), (1,1) from the view's top-left tile.
			if (TileMap.getTile(mX + i / 2, mY + i % 2) == 2
					&& !buildDismissed) {
				g.setColor(0x67f60e);
				cellBlocked[i] = 1;
			} else {
				g.setColor(0xff0000);
				cellBlocked[i] = 0;
			}
			// The shift binds after the addition, which snaps to the 16-pixel grid: pX 50 with i 2
			// gives (3 + 1) << 4 = 64. Near the right and bottom edges the column or row is pinned
			// to 13 or 15.
			if (pX < 208) {
				g
						.fillRect(pX / 16 + i / 2 << 4, pY
								/ 16 + i % 2 << 4,
								16, 16);
			} else {
				g.fillRect(13 + i / 2 << 4, pY / 16 + i % 2
						<< 4, 16, 16);
			}
			if (pY < 247) {
				g.fillRect(pX / 16 + i / 2 << 4, pY
						/ 16 + i % 2 << 4,
						16, 16);
			} else {
				g.fillRect(pX / 16 + i / 2 << 4, 15 + i % 2
						<< 4, 16, 16);
			}
		}
		// 四格都可建造时才能放置
		if (TileMap.getTile(mX, mY) != 4) {
			// When the top-left tile is 4, canPlace keeps its earlier value.
			if (cellBlocked[0] == 1 && cellBlocked[1] == 1
					&& cellBlocked[2] == 1 && cellBlocked[3] == 1) {
				canPlace = true;
			} else {
				canPlace = false;
			}
		}
		// Without enough gold the selection is cleared instead of waiting. activeEffectPlayer must
		// already exist here, so setStage has to run before any placement.
		if (selectedType != 0 && canPlace) {
			// 金钱足够时放置
			if (gold >= GameConfig.enemyHp[selectedType - 1]) {
				if (activeEffectPlayer.frames[4] == 1) {// 表示可以放置
					placeItem(mX, mY, true, false, 0, true);

					canPlace = false;

				}
			} else {
				selectedType = 0;
				canPlace = false;
			}

		}
		drawClippedRegion(g, ImageLoader.getImage("/cursor.png"), 0, 0, 32, 32, 0, pX, pY, 0);
	}

	// 初始化传送门
	private void initEntrances() {
		for (int i = 0; i < 3; i++) {
			// levelData holds 8 entries per stage. Entries 2 to 7 are three tile (x, y) pairs,
			// shifted left by 4 into pixels. A zero x marks an unused entrance: it gets no
			// animation and is skipped everywhere else.
			costs[i] = GameConfig.levelData[(stageIndex << 3) + 2 + (i << 1)] << 4;
			entranceY[i] = GameConfig.levelData[(stageIndex << 3) + 3 + (i << 1)] << 4;
			if (costs[i] == 0) {
				continue;
			}
			effectSlots[i] = ImageLoader.loadData("/a/chukou.dat");// 出口
			effectPlayers[i] = new Animator();
		}
	}

	private void applyEntranceZone(BuildSlot slot) {
		// 到达出口附近的单位停止移动
		for (int i = 0; i < 3; i++) {
			if (costs[i] == 0) {
				continue;
			}
			// A unit stops only when it is strictly within cursorSpeed pixels of the entrance tile
			// centre (tile origin + 8) on both axes.
			if (slot.pixelX > costs[i] + 8 - cursorSpeed
					&& slot.pixelX < costs[i] + 8
							+ cursorSpeed
					&& slot.pixelY < entranceY[i] + 8
							+ cursorSpeed
					&& slot.pixelY > entranceY[i] + 8
							- cursorSpeed) {
				slot.speed = 0;
				slot.state = 1;
			}
		}
	}

	// 绘制出口
	private void drawEntrances(Graphics g) {
		for (int e = 0; e < 3; e++) {
			if (costs[e] == 0) {
				continue;
			}

			if (effectSlots[e] == null) {
				continue;
			}
			int x = costs[e] + 8 + offsetX;
			int y = entranceY[e] + 8 + offsetY;
			// Only entrances whose centre lies inside 240 by 279 are drawn.
			if (x > 0 && x < 240 && y > 0 && y < 279) {
				effectSlots[e].draw(g, x, y, false, false,
						effectPlayers[e].frames[0]);
			}
			// The animation advances even while the entrance is off screen.
			effectPlayers[e].play(effectSlots[e], -1, false);
		}
	}

	private void setStage(int cy) {

		effectActive = true;
		// 载入特效动画: 0 建造特效, 1 金币
		switch (cy) {
		case 0:
			effectPath = "/a/jianzaotexiao.dat";
			break;
		case 1:
			effectPath = "/a/jinbi.dat";
			break;
		default:
			break;
		}
		// Any cy other than 0 or 1 reloads whatever effectPath held before.
		effectB = ImageLoader.loadData(effectPath);
		activeEffectPlayer = new Animator();

	}

	private int nameIndex = 0;

	private boolean nameEditing;
	public static BuildSlot[] units;
	public static int activeCount;
	public static int aliveCount;

	// 按当前波次数据逐个生成怪物

	private void spawnUnits() {
		if (anchorY < itemCount) {
			while (!(nameEditing)) {
				// i walks the per-type counts in scores[1..4] and only advances once nameIndex
				// reaches that count. The last index handles the special category and sets
				// nameEditing, which ends the outer loop.
				for (int i = 1; i < scores.length;) {
					if (i == scores.length - 1) {
						if (scores[scores.length - 1] != 0) {
							// 按最后一位的类别生成特殊怪
							switch (scores[scores.length - 1]) {
							// Four slots are written here, matching the +4 that loadWave adds for
							// category 1.
							case 1:
								units[anchorY] = new BuildSlot(5, scores[0]);
								anchorY++;
								units[anchorY] = new BuildSlot(1, scores[0]);
								units[anchorY].isActive = false;
								anchorY++;

								units[anchorY] = new BuildSlot(1, scores[0]);
								units[anchorY].isActive = false;
								anchorY++;

								units[anchorY] = new BuildSlot(1, scores[0]);
								units[anchorY].isActive = false;
								anchorY++;

								break;
							case 2:
								units[anchorY] = new BuildSlot(6, scores[0]);
								anchorY++;
								break;
							case 3:
								units[anchorY] = new BuildSlot(7, scores[0]);
								anchorY++;
								break;
							default:
								break;
							}

							i++;
							nameIndex = 0;
							nameEditing = true;
						} else {
							i++;
							nameIndex = 0;
							nameEditing = true;
						}
					} else {

						if (nameIndex == scores[i]) {
							// 该类怪已生成完, 转下一类
							i++;

							nameIndex = 0;
						} else {
							// scores[0] 为该波怪物共用的参数
							if (scores[0] != 0) {
								units[anchorY] = new BuildSlot(i, scores[0]);
								anchorY++;
								nameIndex++;
							}

						}
					}
				}
			}
		} else {
			nameEditing = false;

		}
	}

	private void spawnWave(int[] pathList, int[] unitTypeList, int[] unitCount) {
		int cX, cY;

		int agX = cursorMode;

		for (int i = 0; i < (itemCount - cursorMode); i++) {
			// 类型编码: 百位 cX, 十位 cY, 个位 ruler
			cX = unitTypeList[i] / 100;
			cY = unitTypeList[i] / 10 % 10;
			int ruler = unitTypeList[i] % 10 % 10;
			if (unitCount[i] > 0) {
				switch (cX) {
				// Type 5 fills four consecutive slots from agX, the same four-slot group
				// spawnUnits makes for special category 1.
				case 5:
					units[agX] = new BuildSlot(cX, cY, ruler, pathList[i << 1],
							pathList[(i << 1) + 1]);
					agX++;
					units[agX] = new BuildSlot(1, scores[0]);
					units[agX].isActive = false;
					agX++;

					units[agX] = new BuildSlot(1, scores[0]);
					units[agX].isActive = false;
					agX++;

					units[agX] = new BuildSlot(1, scores[0]);
					units[agX].isActive = false;
					break;

				default:
					units[cursorMode + i] = new BuildSlot(cX, cY, ruler, pathList[i << 1],
							pathList[(i << 1) + 1]);
					break;
				}
			} else {
				agX++;
			}
			// Stops once the write index reaches itemCount, so slots past this wave are left
			// alone.
			if (agX == itemCount) {
				break;

			}
		}

		removeDeadAndSort();

		nameEditing = true;
	}

	private int gameSpeed = 1;
	private static boolean waveActive = false;
	private int barValue;

	private void loadWave(int stageIndex) {
		// 读取该关当前波次的怪物数据, 每一位为一项
		cursorMode = itemCount;

		// Each wave is packed in decimal digits: the leading part is the shared unit parameter,
		// then four per-type counts, then a special-unit category. For example, 312040 gives
		// scores {3,1,2,0,4,0}. This reads index waveIndex + 1, so waveIndex must stay below
		// length - 1.
		int wave = waveData[stageIndex][waveIndex + 1];
		scores[0] = wave / 100000;
		scores[1] = wave % 100000 / 10000;
		scores[2] = wave % 10000 / 1000;
		scores[3] = wave % 1000 / 100;
		scores[4] = wave % 100 / 10;
		scores[5] = wave % 10;

		for (int i = 1; i < scores.length - 1; i++) {
			itemCount += scores[i];
		}

		// 最后一位不为0时另有特殊怪, 类别1占4个位置
		if (scores[5] != 0) {
			lastSlot = waveIndex + 1;
			if (scores[5] == 1) {
				itemCount += 4;
			} else {
				itemCount += 1;
			}
		}
	}

	private void advanceWave() {
		barValue = 0;
		if (!musicEnabled) {
			if (aliveCount == itemCount && waveActive) {
				autoFlag = false;
				// The reward uses the wave number before the increment, so wave 3 pays 800 + 300 =
				// 1100.
				gold += 800 + waveIndex * 100;
				waveIndex++;
				gameState = 0;
				// loadWave reads index waveIndex + 1, so it only runs while that index stays
				// inside the array.
				if (waveIndex < waveData[stageIndex].length - 1) {
					loadWave(stageIndex);
				}
			}
			// After the last wave, the wave counter restarts at 1 for the next stage.
			if (waveIndex == waveData[stageIndex].length - 1) {
				// 本关所有波次结束, 进入下一关
				waveIndex = 1;
				stageIndex++;

				defeat = true;
				waveActive = false;
			}
		} else {

			if (waveActive) {
				// In this branch, clearing a wave gives no gold and leaves gameState unchanged.
				if (aliveCount != itemCount) {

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

}
