// 防御塔类，管理塔的属性、升级和攻击逻辑
public final class Tower {
	public String imagePath;// 图片路径
	public int pixelX, pixelY;
	public int range;// 攻击范围
	public int size;// 塔的尺寸
	public int[] rangeBox;
	public int maxTargets;
	public int targetCount;
	public int[] targetIds;// 存储当前攻击目标的数组
	public int towerType;
	public int towerId;
	public int cooldown;// 攻击冷却时间
	public int attackInterval;// 当前攻击间隔，作取模除数，构造时取 cooldown
	public int damage;// 攻击伤害值
	public int damageBase;// 基础伤害值
	public int totalDamage;// 累计总伤害
	public int bonus;
	public byte[] upgradedLevels = new byte[7];// 升级过的等级置 1
	public boolean isNormal = true;// 塔的正常模式
	public int level = 0;// 塔的等级
	public boolean upgradable = false;// 可升级
	public boolean isSold = false;// 塔是否已出售
	int attackTick;
	public int screenX, screenY;
	public int effectSlots[];
	public DataFile projectile;
	public Animator projectileAnimator;
	public boolean effectActive;// 攻击特效是否在播放
	public int effectPhase;// 攻击特效阶段
	public boolean isStunned;
	int projectileX, projectileY;
	int hitRadius = 10;
	int stepX = 10;
	int stepY = 10;
	public int kills;
	public int burnDuration = 1;
	int burnTicks, burnSeconds;// 燃烧计时
	int requiredDamage = 0;
	int upgradePrice = 0;
	boolean affordable;
	public int buildEffectState;
	public boolean readyEffectStarted;
	public boolean boosted;// 技能加速中
	DataFile effectData;
	Animator effectPlayer;
	int expBarWidth = 0;
	int tickCount;
	int unused;

	/**
	 * 构造函数，创建一个新的防御塔实例。 该函数初始化塔的属性，包括位置、类型、等级、
	 * 以及根据塔的类型和等级设置的攻击范围、攻击冷却时间、攻击伤害值和图片路径。
	 * 
	 * @param type         塔的类型
	 * @param x            塔的网格X坐标
	 * @param y            塔的网格Y坐标
	 * @param level        塔的等级
	 * @param isNormalMode 塔是否为普通模式
	 */
	public Tower(int type, int x, int y, int level, boolean isNormalMode) {
		try {
			// Grid cells are 16 pixels, so cell 3 maps to pixel 48.
			this.pixelX = x << 4;
			this.pixelY = y << 4;
			this.isNormal = isNormalMode;
			this.level = level;
			this.towerType = type;

			// The shared counter is bumped first, so ids start at 1 and each new tower gets a
			// fresh one.
			GameScreen.objectCount++;
			this.towerId = GameScreen.objectCount;
			this.effectData = ImageLoader.loadData("/a/jianzaotexiao.dat");
			this.effectPlayer = new Animator();
			// Clip 1 of the build effect plays on creation; canUpgrade plays clip 0.
			this.effectPlayer.setAction(1, this.effectData);
			// 初始化攻击间隔和攻击值
			switch (type) {
				case 1: // 机枪塔
					this.size = 16;
					this.maxTargets = 1;
					this.cooldown = 10; // 攻击冷却时间
					this.damage = 10; // 基础攻击值
					this.damageBase = 10; // 基础伤害值

					// 特殊处理：heroTalents[0] 为 1 时 0 级机枪塔直接升为 1 级
					if (GameScreen.heroTalents[0] == 1 && this.level == 0) {
						// This runs before updateStats, so the promoted tower gets level-1 stats.
						this.level = 1;
					}
					// 根据塔的等级设置图片
					if (this.level >= 3) {
						this.imagePath = isNormalMode ? "/zhongjiqiang.png" : "/jujita.png";

					} else {
						this.imagePath = "/jiqiang.png";
					}
					break;


				case 2: // 火焰塔
					this.size = 20;
					this.maxTargets = 3;
					this.cooldown = 11; // 攻击冷却时间
					this.damage = 30; // 基础攻击值
					this.damageBase = 30;
					// 根据塔的等级设置图片
					if (level >= 3) {
						this.imagePath = isNormalMode ? "/huoyanta2.png" : "/huoyanta3.png";
					} else {
						this.imagePath = "/huoyan.png";
					}
					break;
				case 3: // 导弹塔
					this.size = 20;
					this.cooldown = 11; // 攻击冷却时间
					this.damage = 100; // 基础攻击值
					this.damageBase = 100;
					// 根据塔的等级设置图片
					if (level >= 3) {
						this.imagePath = isNormalMode ? "/daodanta2.png" : "/daodanta3.png";
					} else {
						this.imagePath = "/daodan.png";
					}
					break;
				case 4: // 电能塔
					this.size = 20;
					this.maxTargets = 1;

					this.cooldown = 11; // 攻击冷却时间
					this.damage = 20; // 基础攻击值
					this.damageBase = 20;

					// 根据塔的等级设置图片
					if (level >= 3) {
						this.imagePath = isNormalMode ? "/dianta2.png" : "/dianta3.png";
					} else {
						this.imagePath = "/dianta.png";
					}
					break;
			}
			this.attackInterval = this.cooldown;
			// updateStats runs last, so its table values replace the damage, damageBase and
			// maxTargets set in the switch above.
			this.effectSlots = new int[8];
			this.targetIds = new int[10];
			for (int i = 0; i < this.targetIds.length; i++) {
				// -1 marks an empty target slot, and attackTargets skips such slots.
				this.targetIds[i] = -1;
			}
			updateStats();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 根据塔的类型和等级更新攻击模式、攻击范围和伤害值
	// 该函数用于在塔升级时更新其属性
	public final void updateStats() {
		int type = this.towerType;
		int level = this.level;
		boolean isNormal = this.isNormal;

		// 根据塔的类型和等级以及是否为普通模式，更新目标数
		switch (type) {
			case 1: // 机枪塔
				this.maxTargets = 1;
				break;
			case 2: // 火焰塔
				this.maxTargets = 4;
				break;
			case 3: // 导弹塔
				// Only non-normal missile towers of level 2 and up change their target count: 3 below level 6, 5
				// from level 6.
				if (level >= 2) {
					if (level < 6) {
						this.maxTargets = isNormal ? 1 : 3;
					} else {
						this.maxTargets = isNormal ? 1 : 5;
					}
				} else {
					this.maxTargets = 1;
				}
				break;
			case 4: // 电能塔
				this.maxTargets = 1;
				break;
			default:
				this.maxTargets = 0;
				break;
		}

		// 根据塔的类型和等级以及是否为普通模式，更新伤害值
		int damageVal = 0;
		// Levels above 6 match no branch, so damage and range fall to 0.
		int baseIndex = (type - 1) * 5;

		if (level < 2) {
			damageVal = GameConfig.attackValues[baseIndex];
		} else if (level == 2) {
			damageVal = GameConfig.attackValues[baseIndex + (isNormal ? 1 : 3)];
		} else if (level <= 6) {
			damageVal = GameConfig.attackValues[baseIndex + (isNormal ? 2 : 4)];
		}

		this.damage = damageVal;
		this.damageBase = damageVal;

		// 更新攻击范围
		int rangeVal = 0;

		if (level < 2) {
			rangeVal = GameConfig.radiusTable[baseIndex];
		} else if (level == 2) {
			rangeVal = GameConfig.radiusTable[baseIndex + (isNormal ? 1 : 3)];
		} else if (level <= 6) {
			rangeVal = GameConfig.radiusTable[baseIndex + (isNormal ? 2 : 4)];
		}

		// The radius is in cells, so 6 cells becomes 96 pixels.
		this.range = rangeVal << 4;
	}

	// 攻击目标
	// 对塔选定的目标执行攻击操作
	public final void attackTargets() {

		int damage = 0;
		int type = this.towerType;
		int level = this.level;
		type -= 1;
		int damageIndex;
		if (level < 3) {
			damageIndex = type * 11 + level;
		} else if (level < 6) {
			damageIndex = this.isNormal ? ((type * 11) + level) : ((type * 11) + 3 + level);
		} else {
			damageIndex = this.isNormal ? ((type * 11) + 9) : ((type * 11) + 10);
		}
		// Example: a non-normal missile tower at level 4 reads index 22+3+4=29, giving 75.
		damage = GameConfig.damageTable[damageIndex];
		if ((GameScreen.heroTalents[0] == 1)) {
			if (this.towerType == 1) {
			}
		}

		// 非普通模式的机枪塔有几率造成双倍伤害
		if (this.towerType == 1 && !this.isNormal) {
			// A roll below 25 on randomInt(0, 100) doubles damage when heroTalents[1] is 1; otherwise
			// the roll must be below 15.
			if ((GameScreen.heroTalents[1] == 1)) {
				if (MathUtil.randomInt(0, 100) < 25) {
					damage = damage << 1;
				}
			} else {
				if (MathUtil.randomInt(0, 100) < 15) {
					damage = damage << 1;
				}
			}
		}
		if (GameScreen.heroTalents[2] == 1) {
			if (this.towerType == 2) {

			}
			if (this.isNormal && this.level > 2 && this.level < 6) {

			}

		}
		if (this.towerType == 3) {
			if (GameScreen.heroTalents[3] == 1) {
				if (this.isNormal) {
					if (this.level > 0 && this.level < 3) {
						if (MathUtil.randomInt(0, 100) < 10) {

							damage = damage << 1;
						}
					}
					if (this.level > 2 && this.level < 6) {
						if (MathUtil.randomInt(0, 100) < 15) {
							damage = damage << 1;
						}
						// The flat bonus comes after the possible doubling, so 80 becomes 220 or
						// 140.
						damage = damage + 60;
					}
				}
			} else {
				if (this.isNormal) {
					if (this.level > 0 && this.level < 3) {
						if (MathUtil.randomInt(0, 100) < 10) {

							damage = damage << 1;
						}
					}
					if (this.level > 2 && this.level < 6) {
						if (MathUtil.randomInt(0, 100) < 15) {
							damage = damage << 1;
						}
					}
				}
			}
		}
		int damageVal = damage;
		for (int di = 0; di < this.targetIds.length; ++di) {
			if (this.targetIds[di] != -1) {
				if (GameScreen.units[this.targetIds[di]] != null) {
					damageVal = damage;
					// 根据目标种类调整伤害
					if (GameScreen.units[targetIds[di]].type == 2) {
						// Kind 2 targets are flagged only on their first hit, but damage still
						// applies every time.
						if (GameScreen.units[targetIds[di]].triggers < 1) {
							if (GameScreen.tutorialPending) {
								GameScreen.eventFlags[28] = 1;
							}
							GameScreen.units[targetIds[di]].stunned = true;
							GameScreen.units[targetIds[di]].triggers++;
						}
					} else if (GameScreen.units[targetIds[di]].type == 3) {

						damageVal = damageVal << 1;
					} else if (GameScreen.units[targetIds[di]].type == 4) {
						if (MathUtil.randomInt(0, 10) <= 2) {
							damageVal = 0;
						}
					} else if (GameScreen.units[targetIds[di]].type == 5) {
						if (MathUtil.randomInt(0, 10) <= 2) {
							damageVal = 0;
						}
					} else if (GameScreen.units[targetIds[di]].type == 6) {
						if (MathUtil.randomInt(0, 10) <= 3) {
							damageVal = 0;
						}
					} else if (GameScreen.units[targetIds[di]].type == 7) {
						if (this.towerType == 2) {
							damageVal = damageVal << 1;
						} else {
							// Integer math: 50 loses 10 and becomes 40.
							damageVal -= (damageVal * 20) / 100;
						}
					}
					// 电能塔的附加效果
					if (this.towerType == 4) {
						if (this.level < 3) {
							if (MathUtil.randomInt(0, 10) < 2) {
							}
						} else if (this.level < 6) {
							if (this.isNormal) {
								if (MathUtil.randomInt(0, 100) < 15) {
									GameScreen.units[targetIds[di]].marked = true;
								}
							} else {
								if (MathUtil.randomInt(0, 10) < 3) {
								}
							}
						} else if (this.isNormal) {
							if (MathUtil.randomInt(0, 100) < 30) {
								GameScreen.units[targetIds[di]].marked = true;
							}
						} else {
							MathUtil.randomInt(0, 10);
						}
					}
					if (GameScreen.tutorialPending && GameScreen.eventFlags[17] == 1) {
						// While the tutorial is pending and eventFlags[17] is set, every hit deals exactly 40, overriding
						// all earlier adjustments.
						damageVal = 40;
					}
					GameScreen.units[targetIds[di]].hp -= damageVal;
					GameScreen.units[targetIds[di]].damage = damageVal;

				}
			}

		}
		if (this.level < 6) {
			// Only the value after the last target is added, once per call, and it feeds the
			// damage threshold in canUpgrade.
			totalDamage = totalDamage + damageVal;
		}
	}
	public final boolean canUpgrade() {
		int type = this.towerType - 1;
		if (this.level < 3) {
			// Each type has 18 entries, 9 damage thresholds then 9 gold thresholds. Non-normal
			// towers at levels 3-5 add 3 to the index, and from level 6 the previous thresholds
			// stay.
			this.requiredDamage = GameConfig.thresholdTable[(type * 9 << 1) + this.level];
			this.upgradePrice = GameConfig.thresholdTable[9 + (type * 9 << 1) + this.level];
		} else if (this.level < 6) {
			this.requiredDamage = this.isNormal ? GameConfig.thresholdTable[(type * 9 << 1) + this.level]
					: GameConfig.thresholdTable[(type * 9 << 1) + this.level + 3];
			this.upgradePrice = this.isNormal ? GameConfig.thresholdTable[9 + (type * 9 << 1) + this.level]
					: GameConfig.thresholdTable[9 + (type * 9 << 1) + this.level + 3];
		}
		// Both checks are strict: gold must exceed the price, and totalDamage must
		// exceed the damage threshold.
		if (GameScreen.gold > upgradePrice) {
			this.affordable = true;
		} else {
			this.affordable = false;
		}
		if (this.totalDamage > this.requiredDamage) {
			this.expBarWidth = 60;
			if (this.affordable) {
				if (!this.readyEffectStarted) {
					// The return is true whenever both thresholds pass, but clip 0 starts only
					// once, until the next upgrade.
					this.buildEffectState = 1;
					this.effectPlayer.setAction(0, this.effectData);
				}
				return true;
			}
			return false;
		}
		return false;
	}
}
