import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Campaign and survival play through the real canvas. The tests share one running game and
 * follow each other (name order): each one leaves the game where the next one starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
	static final int KEY3 = 51;

	static int gs() throws Exception {
		return num("gameState");
	}

	/** From the menu: entry (0 campaign, 2 survival), stage-select cursor, hero; on to play. */
	static void enter(int entry, int cursor, int hero) throws Exception {
		for (int i = 0; i < entry; i++)
			press(RIGHT);
		press(FIRE);
		if (scene() == 14 && ready())
			press(RIGHT_SOFT);
		assertTrue(ready());
		for (int i = 0; i < 15 && num("stageCursor") != cursor; i++)
			press(cursor < num("stageCursor") || cursor - num("stageCursor") > 7 ? LEFT : RIGHT);
		press(FIRE);
		assertTrue(ready());
		for (int i = 0; i < hero; i++)
			press(RIGHT);
		press(FIRE);
		assertTrue(until(9, 100) && ready());
		toPlay();
	}

	/** Pages the story and waits for the wave banner to pass. */
	static void toPlay() throws Exception {
		for (int i = 0; i < 10 && gs() == 5; i++)
			press(FIRE);
		for (int i = 0; i < 200 && gs() != 1; i++)
			frame();
		assertEquals(1, gs());
	}

	/** Marks the wave now loaded as the stage's last. */
	static void lastWaveOf(int stage) throws Exception {
		set("waveIndex", Integer.valueOf(((int[][]) get("waveData"))[stage].length - 2));
	}

	/** From play: pause, the leave entry, confirm twice; the menu opens. */
	static void leave() throws Exception {
		press(LEFT_SOFT);
		for (int i = num("gameMode") == 1 ? 2 : 3; i > 0; i--)
			press(DOWN);
		press(FIRE);
		press(FIRE);
		assertTrue(until(3, 10));
	}

	@Test
	public void a1_stageSelectGridAndSurvivalRow() throws Exception {
		toMenu();
		press(FIRE);
		assertEquals(14, scene());
		assertTrue(ready());
		press(RIGHT_SOFT); // back skips the tutorial
		assertEquals(15, scene());
		assertTrue(ready()); // the grid draws (15 stages in 5 columns)
		press(LEFT);
		assertEquals(14, num("stageCursor"));
		press(RIGHT);
		assertEquals(0, num("stageCursor"));
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(10, num("stageCursor"));
		press(UP);
		assertEquals(5, num("stageCursor"));
		press(RIGHT_SOFT);
		assertEquals(3, scene());

		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertEquals(15, scene());
		assertTrue(ready());
		press(LEFT);
		assertEquals(2, num("stageCursor"));
		press(RIGHT);
		assertEquals(0, num("stageCursor"));
		press(RIGHT);
		press(FIRE);
		assertEquals(16, scene());
		assertEquals(17, GameScreen.stageIndex);
		assertTrue(ready());
		press(RIGHT_SOFT);
		assertEquals(15, scene());
		assertTrue(ready());
		press(RIGHT_SOFT);
		assertEquals(3, scene());
	}

	@Test
	public void a2_heroSelect() throws Exception {
		press(FIRE);
		assertTrue(ready());
		press(LEFT);
		assertEquals(0, num("stageCursor"));
		press(FIRE);
		assertEquals(16, scene());
		assertEquals(1, GameScreen.stageIndex);
		assertTrue(ready());
		press(LEFT);
		assertEquals(6, num("heroIndex"));
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, num("heroIndex"));
		press(FIRE);
		assertEquals(2, GameScreen.selectedHero);
		assertEquals(12, scene());
		assertTrue(until(9, 40));
	}

	@Test
	public void a3_storyThenBanner() throws Exception {
		assertTrue(ready());
		assertEquals(5, gs());
		for (int story = 1; story <= 4; story++) {
			assertEquals(story, num("storyIndex"));
			pageThrough(() -> num("storyIndex"));
		}
		assertEquals(0, gs());
		int top = 0;
		for (int i = 0; i < 100 && gs() == 0; i++) {
			frame();
			top = Math.max(top, num("slideX"));
		}
		assertTrue(top > 120);
		assertEquals(1, gs());
	}

	@Test
	public void b1_cursorMovesAndScrollsAtEdges() throws Exception {
		for (int i = 0; i < 14; i++)
			press(RIGHT);
		assertEquals(208, num("cursorX"));
		assertEquals(224, num("cursorMapX"));
		assertEquals(-16, GameScreen.offsetX);
		for (int i = 0; i < 4; i++)
			press(RIGHT);
		assertEquals(240 - 288, GameScreen.offsetX);
		assertEquals(256, num("cursorMapX"));
		for (int i = 0; i < 18; i++)
			press(LEFT);
		assertEquals(0, GameScreen.offsetX);
		assertEquals(0, num("cursorMapX"));
		press(DOWN);
		assertEquals(16, num("cursorY"));
		assertEquals(16, num("cursorMapY"));
		press(UP);
		assertEquals(0, num("cursorMapY"));
	}

	@Test
	public void b2_buildTakesPriceOrIsRefused() throws Exception {
		press(RIGHT);
		press(RIGHT); // the 2x2 spot at tile (2, 0)
		assertTrue(Boolean.TRUE.equals(get("canPlace")));
		int gold = GameScreen.gold;
		press(FIRE);
		assertTrue(Boolean.TRUE.equals(get("buildMenuOpen")));
		press(KEY3);
		assertEquals(2, num("itemCursor"));
		press(FIRE);
		Vector towers = (Vector) get("objects");
		for (int i = 0; i < 40 && towers.size() == 0; i++)
			frame();
		assertEquals(1, towers.size());
		Tower t = (Tower) towers.elementAt(0);
		assertEquals(2, t.towerType);
		assertEquals(32, t.pixelX);
		assertEquals(gold - GameConfig.enemyHp[1], GameScreen.gold);
		assertEquals(4, TileMap.getTile(2, 0));

		for (int i = 0; i < 4; i++)
			press(RIGHT); // tile (6, 0)
		press(DOWN);
		press(DOWN);
		GameScreen.gold = 700;
		press(FIRE);
		assertTrue(Boolean.TRUE.equals(get("buildMenuOpen")));
		press(FIRE); // a machine-gun tower costs 800
		frames(20);
		assertEquals(1, towers.size());
		assertEquals(700, GameScreen.gold);
		assertEquals(2, TileMap.getTile(6, 2));
	}

	@Test
	public void b3_towerPanelUpgradesBranchesAndSells() throws Exception {
		for (int i = 0; i < 4; i++)
			press(LEFT);
		press(UP);
		press(UP); // back on the tower at tile (2, 0)
		Vector towers = (Vector) get("objects");
		Tower t = (Tower) towers.elementAt(0);
		GameScreen.gold = 5000;
		press(FIRE);
		assertTrue(Boolean.TRUE.equals(get("towerPanelOpen")));
		int[] stats = (int[]) get("towerStats");
		assertEquals(GameConfig.damageTable[11], stats[0]); // flame tower, level 0
		assertEquals(GameConfig.damageTable[12], stats[1]);
		press(FIRE); // no damage dealt yet: nothing happens
		assertFalse(Boolean.TRUE.equals(get("towerPanelOpen")));
		assertEquals(0, t.level);
		assertEquals(5000, GameScreen.gold);

		for (int level = 1; level <= 2; level++) {
			t.totalDamage = 3000;
			press(FIRE);
			int price = t.upgradePrice;
			press(FIRE);
			assertEquals(level, t.level);
			assertEquals(5000 - price, GameScreen.gold);
			GameScreen.gold = 5000;
		}
		GameScreen.gold = GameConfig.enemyHp[1] - 50; // over the price shown, under the new tower's
		t.totalDamage = 3000;
		press(FIRE);
		press(FIRE);
		assertSame("the level-2 tower stays", t, towers.elementAt(0));
		assertEquals(GameConfig.enemyHp[1] - 50, GameScreen.gold);
		GameScreen.gold = 5000;
		press(FIRE);
		press(KEY3); // the right branch
		assertEquals(GameConfig.radiusTable[5 + 3], stats[3]);
		press(FIRE);
		t = (Tower) towers.elementAt(0);
		assertEquals(3, t.level);
		assertFalse(t.isNormal);
		assertEquals("/huoyanta3.png", t.imagePath);
		assertEquals(5000 - GameConfig.enemyHp[1], GameScreen.gold);
		t.level = 6; // its last upgrade done, damage left over
		t.totalDamage = 3000;
		press(FIRE);
		press(FIRE); // nothing more to buy
		assertEquals(5000 - GameConfig.enemyHp[1], GameScreen.gold);

		boolean fast = GameConfig.fastMode;
		press(FIRE);
		press(HASH);
		for (int i = 0; i < 30 && towers.size() > 0; i++)
			frame();
		assertEquals(0, towers.size());
		assertEquals("# sells, the speed stays", fast, GameConfig.fastMode);
		assertEquals(5000 - GameConfig.enemyHp[1] / 2, GameScreen.gold);
		assertEquals(2, TileMap.getTile(2, 0));
	}

	static Enemy firstUnit() {
		for (int i = GameScreen.waveStart; i < GameScreen.activeCount; i++)
			if (GameScreen.units[i] != null && GameScreen.units[i].hp > 0)
				return GameScreen.units[i];
		return null;
	}

	/** '*' with the given hero once its skill has cooled down. */
	static void skill(int hero) throws Exception {
		GameScreen.selectedHero = hero;
		set("cooldownDone", Boolean.TRUE);
		set("skillTimer", Integer.valueOf(0));
		press(STAR);
	}

	@Test
	public void c1_waveSpeedAndSkillKeys() throws Exception {
		press(KEY0);
		assertTrue(Boolean.TRUE.equals(get("waveActive")));
		for (int i = 0; i < 25 && GameScreen.activeCount == 0; i++)
			frame();
		assertTrue(GameScreen.activeCount > 0);

		boolean fast = GameConfig.fastMode;
		press(HASH);
		assertEquals(!fast, GameConfig.fastMode);
		assertEquals(fast ? 40 : 20, GameConfig.frameDelay);
		if (!fast)
			press(HASH);
		assertEquals(40, GameConfig.frameDelay);

		Vector towers = (Vector) get("objects");
		int gold = GameScreen.gold;
		skill(2); // a free flame tower on the cursor's spot
		frame();
		assertEquals(1, towers.size());
		assertEquals(gold, GameScreen.gold);
		Tower t = (Tower) towers.elementAt(0);
		assertEquals(3, t.level);

		skill(0); // towers fire twice as often while boosted
		assertEquals(t.cooldown / 2, t.attackInterval);
		assertFalse(Boolean.TRUE.equals(get("cooldownDone")));
		for (int i = 0; i < 250 && GameConfig.skillActive == 1; i++)
			frame();
		frame();
		assertEquals(t.cooldown, t.attackInterval);

		skill(1); // a snipe: 500 off one unit
		Enemy u = GameScreen.units[num("snipeTarget")];
		int hp = u.hp;
		for (int i = 0; i < 25 && Boolean.TRUE.equals(get("sniping")); i++)
			frame();
		assertTrue(u.hp <= hp - 500);

		skill(4); // units stand still for 2 seconds
		u = firstUnit();
		int x = u.posX, y = u.posY;
		frames(5);
		assertEquals(x + y, u.posX + u.posY);
		frames(55);
		assertEquals(0, GameConfig.skillActive);
		frames(2);
		assertTrue(u.posX + u.posY != x + y);

		firstUnit().hp = 0;
		frames(40); // one unit removed: its slot sorts last
		u = firstUnit();
		u.stunned = true;
		skill(5); // stuns end, once
		assertFalse(u.stunned);
		assertEquals(0, GameConfig.skillActive);

		skill(3); // a blast at the cursor, 300 a frame to a unit under it
		assertTrue(Boolean.TRUE.equals(get("bombActive")));
		for (int i = 0; i < 20 && Boolean.TRUE.equals(get("bombActive")); i++)
			frame();
		assertFalse(Boolean.TRUE.equals(get("bombActive")));

		skill(6); // hero 6 has no skill
		assertEquals(0, GameConfig.skillActive);
		assertTrue(Boolean.TRUE.equals(get("cooldownDone")));

		GameScreen.selectedHero = 1;
		set("cooldownDone", Boolean.FALSE);
		set("cooldownCount", Integer.valueOf(GameConfig.skillCooldowns[1] - 1));
		press(STAR); // still cooling down: no snipe
		assertFalse(Boolean.TRUE.equals(get("sniping")));
		frames(30);
		assertTrue(Boolean.TRUE.equals(get("cooldownDone")));
	}

	/** Lowers every unit of the wave to hp. */
	static void hurtAll(int hp) {
		for (int i = GameScreen.waveStart; i < GameScreen.units.length; i++)
			if (GameScreen.units[i] != null && GameScreen.units[i].hp > hp)
				GameScreen.units[i].hp = hp;
	}

	static boolean[] deathActions = new boolean[3];

	static void clearWave() throws Exception {
		killWave();
		frames(40); // the last death animation
	}

	/** Kills the wave until every unit counts as dead; the last deaths may still be playing. */
	static void killWave() throws Exception {
		for (int i = 0; i < 300 && num("finishedCount") != num("waveEnd"); i++) {
			hurtAll(0);
			frame();
			for (int k = GameScreen.waveStart; k < GameScreen.activeCount; k++)
				if (GameScreen.units[k] != null && GameScreen.units[k].dying)
					deathActions[GameScreen.units[k].deathAction] = true;
		}
	}

	@Test
	public void d1_towersShootUnitsAndKillsPay() throws Exception {
		Vector towers = (Vector) get("objects");
		towers.addElement(new Tower(3, 6, 8, 0, true)); // a rocket tower beside the road
		TileMap.setTile(6, 8, (byte) 10, true);
		int gold = GameScreen.gold, kills = GameScreen.killCount;
		hurtAll(1);
		for (int i = 0; i < 150 && GameScreen.killCount == kills; i++)
			frame();
		int k = GameScreen.killCount - kills;
		assertTrue(k > 0);
		for (int i = 0; i < 40 && GameScreen.gold == gold; i++)
			frame();
		assertTrue(GameScreen.gold - gold >= GameConfig.killRewards[0]);
		assertTrue(GameScreen.gold - gold < k * GameConfig.killRewards[1]);
	}

	@Test
	public void d2_nextWaveOnKey0WalksSpawnToExit() throws Exception {
		((Vector) get("objects")).removeAllElements();
		int gold = GameScreen.gold, lives = num("lives"), pay = 0;
		for (int i = GameScreen.waveStart; i < num("waveEnd"); i++)
			if (GameScreen.units[i] != null && GameScreen.units[i].hp > 0)
				pay += GameConfig.killRewards[GameScreen.units[i].type - 1 << 1] + GameScreen.units[i].bonusGold;
		killWave();
		press(KEY0); // the last deaths still playing: their gold comes all the same
		assertEquals(2, num("waveIndex"));
		assertTrue(GameScreen.gold >= gold + 900 + pay);
		assertEquals(0, gs());
		for (int i = 0; i < 100 && gs() != 1; i++)
			frame();
		Enemy u = GameScreen.units[GameScreen.waveStart];
		assertEquals(5 * 16 + 8, u.posX);
		assertEquals(1 * 16 + 8, u.posY);
		StringBuffer turns = new StringBuffer().append(u.direction);
		press(HASH);
		for (int i = 0; i < 800 && u.escaped == 0; i++) {
			frame();
			if (u.direction != turns.charAt(turns.length() - 1) - '0')
				turns.append(u.direction);
		}
		assertEquals(1, u.escaped);
		assertEquals("1303", turns.toString()); // down, right, up, right
		assertTrue(Math.abs(u.posX - (16 * 16 + 8)) < 20 && Math.abs(u.posY - (1 * 16 + 8)) < 20);
		for (int i = 0; i < 60 && num("lives") == lives; i++)
			frame();
		assertEquals(lives - 1, num("lives"));
		press(HASH);
	}

	@Test
	public void d3_nextWaveAfterTheWaitAndKillsCount() throws Exception {
		clearWave();
		skill(1); // no unit out: the snipe is cancelled
		assertFalse(Boolean.TRUE.equals(get("sniping")));
		int gold = GameScreen.gold;
		set("barValue", Integer.valueOf(num("barMax") - 1));
		for (int i = 0; i < 60 && num("waveIndex") == 2; i++)
			frame();
		assertEquals(3, num("waveIndex"));
		assertEquals(gold + 1000, GameScreen.gold);
		for (int i = 0; i < 100 && firstUnit() == null; i++)
			frame();
		for (int i = 0; i < 100 && GameScreen.activeCount - GameScreen.waveStart < 2; i++)
			frame();
		GameScreen.killCount = 99; // the second death starts before the first one's slot is cleared
		GameScreen.units[GameScreen.waveStart].hp = 0;
		GameScreen.units[GameScreen.waveStart + 1].hp = 0; // two die in one frame
		frames(40);
		assertEquals(1, ((int[]) get("achievements"))[1]); // the 100th kill
	}

	@Test
	public void e1_lastWaveClearedRatesAndLoadsNextStage() throws Exception {
		lastWaveOf(1);
		clearWave();
		assertEquals(3, gs());
		assertEquals(2, GameScreen.stageIndex);
		assertEquals(3, ((int[]) get("stageRatings"))[0]); // 14 lives left
		interrupt();
		assertEquals("the rating stays, no pause menu", 3, gs());
		press(FIRE);
		assertTrue(until(9, 60));
		assertEquals(2, GameScreen.stageIndex);
		assertEquals(5, gs());
		assertEquals(5, num("storyIndex"));
		assertTrue(ready());
		toPlay();
		leave(); // on play's first frame, as the wave is spawned
		press(FIRE);
		assertTrue(ready()); // stage select, stage 1 now rated
		press(RIGHT_SOFT);
		assertEquals(3, scene());
	}

	@Test
	public void e2_afterStage15TheMenuOpens() throws Exception {
		enter(0, 14, 0);
		lastWaveOf(15);
		press(KEY0);
		clearWave();
		assertEquals(3, gs());
		press(FIRE);
		assertTrue(until(3, 10));
	}

	@Test
	public void e3_survivalForkAndAfterStage18TheMenuOpens() throws Exception {
		enter(2, 2, 0);
		lastWaveOf(18);
		assertEquals(18, GameScreen.stageIndex);
		press(KEY0);
		Enemy u = GameScreen.units[GameScreen.waveStart];
		for (int i = 0; i < 100 && u.direction == 1; i++)
			frame();
		assertTrue(u.direction == 2 || u.direction == 3); // the fork marker below row 9
		assertEquals(9, u.posY / 16);
		clearWave();
		assertEquals(3, gs());
		press(FIRE);
		assertTrue(until(3, 10));
	}

	@Test
	public void e4_defeatReturnsToMenuByItself() throws Exception {
		enter(2, 0, 0);
		GameConfig.skillActive = 1; // a skill still running
		set("lives", Integer.valueOf(-1));
		frame();
		assertEquals(4, gs());
		assertTrue(until(3, 200));
		assertEquals(0, GameConfig.skillActive);
	}

	@Test
	public void e5_defeatReturnsToMenuByKey() throws Exception {
		enter(2, 0, 0);
		set("lives", Integer.valueOf(-1));
		frame();
		assertEquals(4, gs());
		press(FIRE);
		assertTrue(until(3, 10));
	}

	@Test
	public void e6_smallUnitsDieEitherWay() {
		assertTrue(deathActions[0] && deathActions[1]); // kinds 1 to 3: death action 0 or 1
		assertTrue(deathActions[2]); // larger kinds: action 2
	}

	@Test
	public void f1_waveDecoding() throws Exception {
		Method loadWave = GameScreen.class.getDeclaredMethod("loadWave", new Class[] { int.class });
		loadWave.setAccessible(true);
		set("waveEnd", Integer.valueOf(10));
		set("waveIndex", Integer.valueOf(8)); // stage 1, 155020: level 1, 5 + 5 + 0 + 2 units
		loadWave.invoke(screen, new Object[] { Integer.valueOf(1) });
		assertEquals(10, GameScreen.waveStart);
		assertEquals(22, num("waveEnd"));
		int[] parts = (int[]) get("waveDigits");
		assertEquals("1,5,5,0,2,0", parts[0] + "," + parts[1] + "," + parts[2] + "," + parts[3] + "," + parts[4] + "," + parts[5]);
		set("waveIndex", Integer.valueOf(11)); // 100001: special kind 1, one unit and three that follow it
		loadWave.invoke(screen, new Object[] { Integer.valueOf(1) });
		assertEquals(26, num("waveEnd"));
		assertEquals(12, num("specialBannerPending"));
		set("waveIndex", Integer.valueOf(1));
		set("waveEnd", Integer.valueOf(0));
		set("specialBannerPending", Integer.valueOf(0));
		GameScreen.waveStart = 0;
	}

	@Test
	public void f2_towerStatsAndThresholds() {
		Tower t = new Tower(3, 0, 0, 2, false); // rocket tower, level 2, second branch
		assertEquals(3, t.maxTargets);
		assertEquals(GameConfig.radiusTable[10 + 3] << 4, t.range);
		assertEquals(GameConfig.attackValues[10 + 3], t.damage);

		int gold = GameScreen.gold;
		t = new Tower(2, 0, 0, 0, true);
		t.canUpgrade();
		assertEquals(GameConfig.thresholdTable[18], t.requiredDamage);
		assertEquals(GameConfig.thresholdTable[27], t.upgradePrice);
		GameScreen.gold = t.upgradePrice + 1;
		t.totalDamage = t.requiredDamage; // both thresholds are strict
		assertFalse(t.canUpgrade());
		t.totalDamage++;
		assertTrue(t.canUpgrade());
		GameScreen.gold = t.upgradePrice;
		assertFalse(t.canUpgrade());

		t = new Tower(2, 0, 0, 6, true); // a top-level tower rebuilt from a save with damage left over
		t.totalDamage = 100;
		t.canUpgrade();
		GameScreen.gold = gold;
	}

	@Test
	public void f3_damageByTargetKind() {
		GameScreen.units = new Enemy[] { new Enemy(3, 1), new Enemy(1, 1), new Enemy(7, 1), new Enemy(2, 1) };
		Tower t = new Tower(3, 0, 0, 0, true); // rocket tower, 50 a hit
		for (int i = 0; i < 4; i++)
			t.targetIds[i] = i;
		t.attackTargets();
		assertEquals(100, GameScreen.units[0].damage); // kind 3 takes double
		assertEquals(50, GameScreen.units[1].damage);
		assertEquals(40, GameScreen.units[2].damage); // kind 7 takes a fifth less
		assertEquals(50, GameScreen.units[3].damage);
		assertTrue(GameScreen.units[3].stunned); // kind 2 is stunned by its first hit
		assertEquals(GameScreen.units[1].maxHp - 50, GameScreen.units[1].hp);
		GameScreen.units = null;
	}
}
