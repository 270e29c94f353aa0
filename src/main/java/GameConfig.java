// 游戏配置数据类，存储游戏所需的数据表
public final class GameConfig {
	public static final int[] achievementGold = new int[] {
			100, 200, 200, 400,
			1000, 300, 500, 100,
			200, 200, 300, 300, 100,

	};
	/**
	 * fastDelay is computed once, when the class loads, from frameDelay's starting 40, giving 20;
	 * later changes to frameDelay do not update it.
	 */
	public static int frameDelay = 40, normalDelay = 40;// 帧时长(ms)：当前与常速
	public static int fastDelay = frameDelay / 2;// 加速时的帧时长

	public static boolean fastMode;

	/**
	 * Six cooldown values, one per skill slot.
	 */
	public static final int[] skillCooldowns = new int[] {
			50, 25, 100,
			35, 40, 30,

	};

	static byte skillActive;

	/**
	 * Twelve hit-point values; the last two, 9000, are far above the rest.
	 */
	public static final int[] enemyHp = new int[] {
			800, 1000, 1000, 900,
			800, 800, 1000, 1000,
			1000, 1000,
			9000, 9000,
	};

	/**
	 * Tower.attackTargets indexes this as (type-1)*11 plus level below level 3, plus level or
	 * level+3 for levels 3–5 (normal or not), and 9 or 10 from level 6; e.g. a non-normal missile
	 * tower (type 3) at level 4 reads 22+3+4=29, which is 75.
	 */
	public static final int[] damageTable = new int[] {
			10, 12, 15, 20, 25, 30, 30, 40, 50, 35, 60, // 机枪塔伤害表，每种塔 11 项
			3, 5, 8, 8, 11, 15, 10, 13, 17, 15, 20, // 火焰塔伤害表
			50, 60, 70, 80, 100, 120, 70, 75, 80, 200, 80, // 导弹塔伤害表
			10, 15, 20, 20, 24, 28, 22, 25, 30, 30, 40, // 电能塔伤害表

	};

	/**
	 * Tower.updateStats reads (type-1)*5 plus 0 below level 2, 1 or 3 at level 2, and 2 or 4 for
	 * levels 3–6, then multiplies by 16; e.g. a non-normal electric tower (type 4) at level 2
	 * reads index 18, which is 8, giving a range of 128.
	 */
	public static final int[] radiusTable = new int[] {
			6, 6, 10, 7, 12, // 机枪塔攻击范围表，每种塔 5 项
			5, 5, 6, 5, 6, // 火焰塔攻击范围表
			8, 8, 10, 8, 10, // 导弹塔攻击范围表
			6, 8, 6, 8, 6, // 电能塔攻击范围表
	};

	/**
	 * Indexed the same way as radiusTable; e.g. a normal fire tower (type 2) at level 2 reads
	 * 5+1=6, which is 13.
	 */
	public static final int[] attackValues = new int[] { // 每种塔 5 项
			10, 8, 30, 8, 35, 15, 13, 13, 12, 12,
			45, 50, 40, 50, 40, 20, 20, 22, 18, 18,
	};

	/**
	 * Tower.canUpgrade uses base (type-1)*18: the damage threshold is at base+level and the price
	 * at base+9+level, with +3 for non-normal towers at levels 3–5; e.g. a type 1 tower at level 1
	 * needs more than 1250 damage and more than 500 gold.
	 */
	public static final int[] thresholdTable = new int[] {
			1000, 1250, 1500, 1500, 2000, 3000, 1500, 2000, 3000, 500, 500, 800, 800, 800, 1000, 800, 800, 1000, 1000,
			1250, 1500, 1500, 2000, 3000, 1500, 2000, 3000, 600, 600, 900, 900, 900, 1200, 900, 900, 1200, 1000,
			1250,
			1500, 1500, 2000, 3000, 1500, 2000, 3000, 600, 600, 900, 900, 900, 1200, 900, 900, 1200, 1000, 1250,
			1500,
			1500, 2000, 3000, 1500, 2000, 3000, 500, 500, 800, 800, 800, 1000, 800, 800, 1000, 1000, 1250, 1500, 1500,
			2000, 3000, 1500, 2000, 3000, 500, 500, 800, 800, 800, 1000, 800, 800, 1000,

	};

	public static final int[] killRewards = new int[] {
			100, 120, 200, 220, 260,
			300, 220, 240, 600,
			800, 800,
			1000, 1000, 1200,

	};

	// 关卡数据
	public static final int[] levelData = new int[] {
			5, 1, 16, 1, 0, 25, 0, 25,
			5, 1, 16, 1, 0, 25, 0, 25,
			1, 7, 3, 19, 0, 25, 0, 25,
			1, 7, 19, 1, 0, 25, 0, 25,
			1, 3, 1, 12, 0, 25, 0, 25,
			1, 7, 12, 7, 0, 25, 0, 25,
			23, 22, 19, 1, 0, 25, 0, 25,
			18, 4, 18, 13, 0, 25, 0, 25,
			1, 5, 1, 17, 0, 25, 0, 25,
			28, 15, 26, 1, 0, 25, 0, 25,
			1, 3, 1, 20, 0, 25, 0, 25,
			23, 4, 23, 22, 0, 25, 0, 25,
			1, 4, 1, 17, 0, 2, 0, 25,
			1, 11, 6, 20, 0, 2, 0, 25,
			1, 10, 2, 3, 0, 3, 0, 25,
			1, 13, 55, 20, 0, 3, 0, 25,
			28, 4, 1, 25, 0, 11, 0, 3,
			28, 4, 26, 16, 0, 11, 0, 3,
			28, 4, 18, 16, 0, 11, 54, 3,

	};

	public static final String[] stageNames = { // 关卡名称
			"新兵报到", "初次交锋", "分兵奇袭",
			"腹背受敌", "三路猛进", "迷藏森林",
			"舍近求远", "首尾难顾", "血腥回廊",
			"退无可退", "失落花园", "世外桃源",
			"雪域决战", "丢卒保车", "最后圣地",
			"生存关卡一", "生存关卡二", "生存关卡三",

	};

	public static int maxLevel = 5;

	public static int[][] waveData;

	static {
		// Twenty rows, one per level; each starts with 0 or 1, and the rows have two or three
		// values.
		waveData = new int[][] {
				{ 0, 3 }, // 关卡1
				{ 0, 3 }, // 关卡2
				{ 0, 5 }, // 关卡3
				{ 0, 3, 13 }, // 关卡4
				{ 0, 6, 14 }, // 关卡5
				{ 0, 3 }, // 关卡6
				{ 0, 3 }, // 关卡7
				{ 0, 3 }, // 关卡8
				{ 0, 3 }, // 关卡9
				{ 0, 3 }, // 关卡10
				{ 0, 3 }, // 关卡11
				{ 0, 4 }, // 关卡12
				{ 1, 3, }, // 关卡13
				{ 0, 5 }, // 关卡14
				{ 1, 3, 11 }, // 关卡15
				{ 0, 7 }, // 关卡16
				{ 0, 10 }, // 关卡17
				{ 0, 8 }, // 关卡18
				{ 0, 11 }, // 关卡19
				{ 0, 9 }, // 关卡20

		};
	}
}
