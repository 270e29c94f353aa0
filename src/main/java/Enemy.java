// 敌军单位。GameScreen.drawEnemies 按 direction 和 speedX/speedY 移动它并处理转弯，
// update() 不移动单位，只结算出口和速度。
public final class Enemy {
	public int posX, posY;// 地图像素坐标，格子中心为 格*16+8
	// 屏幕坐标由 GameScreen 每帧算出；出场前放在屏幕外，塔不会瞄准它
	public int screenX = -1000, screenY = -1000;
	public int type;// 种类 1..7
	public int level;// 等级，来自波次数据的首位
	public int savedDirection;// 存档用：当前行走方向
	public int hp, maxHp;
	public int damage;// 最近一次受到的伤害，0 为未命中
	public int bonusGold;// 击杀时额外的金币
	public int direction;// 方向：0上 1下 2左 3右 4死亡
	public int speed;// 行走速度(像素/帧)，到达出口后为 0
	public int speedX, speedY;// 本帧每步的位移
	public int baseSpeedX, baseSpeedY;// 正常速度
	public int radius = 8;// 探测半径：前方 speed+radius 处的格子决定能否前进
	public int hitRadius = 12;
	public int goStraight;// 1：本次遇到标记格时直行
	public boolean isActive = true;// false：尚未出场(随 5 号单位死亡出现)
	public boolean frozen;
	public boolean marked;// 被电能塔标记，减速一半
	public boolean stunned;// 2 号单位第一次被击中时的眩晕
	public int triggers;
	public int idleTicks, stunTicks, stunSeconds;
	public int escaped;// 1：到达出口
	public boolean dying, dead;
	public DataFile sprite;// 行走动画：动作 0..3 行走，4 死亡，5 眩晕
	public Animator animator;
	public DataFile deathSprite;
	public Animator deathAnimator;
	public int deathAction, deathTicks;
	public boolean effectPlaying;// 受击特效播放中
	public DataFile effectSprite;
	public Animator effectAnimator;
	public String effectFile;
	public String damageText;
	public boolean damageChanged;
	public int textRise;
	public int hpBarWidth;

	// 各种类的行走速度，不超过 4 才能在格子中央转弯
	private static final int[] SPEEDS = { 2, 2, 4, 2, 1, 1, 1 };

	// 波次生成：从本关出生格出发
	public Enemy(int type, int level) {
		this(type, level, -1, GameConfig.levelData[GameScreen.stageIndex << 3],
				GameConfig.levelData[(GameScreen.stageIndex << 3) + 1]);
	}

	// 读档生成：savedDirection 为存档时的方向(0..3)，否则取该格旁第一条道路的方向
	public Enemy(int type, int level, int savedDirection, int tileX, int tileY) {
		this.type = type;
		this.level = level;
		this.posX = (tileX << 4) + 8;
		this.posY = (tileY << 4) + 8;
		this.direction = savedDirection >= 0 && savedDirection < 4 ? savedDirection : wayOut(tileX, tileY);
		this.savedDirection = this.direction;
		// 生命值：GameConfig.enemyHp[type + 4] 为 GameConfig.maxLevel(5) 级的血量，按等级比例缩放
		this.maxHp = GameConfig.enemyHp[type + 4] * level / GameConfig.maxLevel;
		this.hp = this.maxHp;
		this.bonusGold = (level - 1) * 20;
		this.speed = SPEEDS[type - 1];
		this.baseSpeedX = this.speed;
		this.baseSpeedY = this.speed;
		this.speedX = this.speed;
		this.speedY = this.speed;
		this.sprite = ImageLoader.loadData("/a/guai.dat");
		this.animator = new Animator();
		this.animator.setAction(this.direction, this.sprite);
	}

	// 只有道路(1)可走；标记格 6、7..9 不可走，由 GameScreen 另行处理
	public static boolean isWalkable(int tx, int ty) {
		return TileMap.getTile(tx, ty) == 1;
	}

	// 格子旁第一条道路的方向，依次看右、左、下、上
	private static int wayOut(int tx, int ty) {
		if (isWalkable(tx + 1, ty)) {
			return 3;
		}
		if (isWalkable(tx - 1, ty)) {
			return 2;
		}
		if (isWalkable(tx, ty + 1)) {
			return 1;
		}
		if (isWalkable(tx, ty - 1)) {
			return 0;
		}
		return 1;
	}

	// 每帧在 GameScreen 移动之后调用
	public void update() {
		if (this.escaped == 1) {
			// 到达出口：生命清零，GameScreen 在消失动画开始时按 escaped 扣一条命
			this.hp = 0;
		}
		int s = this.marked ? (this.speed + 1) >> 1 : this.speed;
		this.speedX = s;
		this.speedY = s;
		this.savedDirection = this.direction;
	}
}
