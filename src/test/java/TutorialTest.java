import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first-play tutorial (scene 14) through the real canvas. The tests share one running game
 * and follow each other in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest extends GameHarness {
	static final int KEY1 = 49;

	/** The step running: the first flag still 0 (35 when all are done). */
	static int step() {
		int i = 0;
		while (i < 35 && GameScreen.eventFlags[i] != 0)
			i++;
		return i;
	}

	static Vector towers() throws Exception {
		return (Vector) get("objects");
	}

	/** Frames until the number of towers is n (a build ends with its effect). */
	static void untilTowers(int n) throws Exception {
		for (int i = 0; i < 100 && towers().size() != n; i++)
			frame();
		assertEquals(n, towers().size());
	}

	/** Cursor moves, then confirm, tower 1 of the build menu, confirm. */
	static void build(int right, int down) throws Exception {
		for (int i = 0; i < right; i++)
			press(RIGHT);
		for (int i = 0; i < down; i++)
			press(DOWN);
		press(FIRE);
		assertTrue(Boolean.TRUE.equals(get("buildMenuOpen")));
		press(KEY1);
		press(FIRE);
	}

	/** From the menu, entry 0 while the tutorial is pending: scene 14 on map1, step 0. */
	static void startTutorial() throws Exception {
		assertTrue(GameScreen.tutorialPending);
		press(FIRE);
		assertEquals(14, scene());
		assertTrue(ready());
		assertEquals(0, step());
		assertEquals(0, GameScreen.stageIndex);
	}

	@Test
	public void a_firstCampaignStartWalksAll35StepsToStageSelect() throws Exception {
		toMenu();
		startTutorial();
		int[] spots = (int[]) get("demoTowerSpots");
		for (int n = 0; n < 1500 && scene() == 14; n++) {
			int s = step();
			switch (s) {
				case 3: // (0,0) is not buildable; two steps right is
					press(FIRE);
					assertEquals(3, step());
					press(RIGHT);
					press(RIGHT);
					press(FIRE);
					assertEquals(4, step());
					break;
				case 6: // the tower of step 5 stands; the demo towers go on buildable ground
					untilTowers(1);
					for (int i = 0; i < spots.length; i += 2)
						for (int c = 0; c < 4; c++)
							assertEquals(2, TileMap.getTile(spots[i] + c / 2, spots[i + 1] + c % 2));
					press(FIRE);
					assertEquals(12, towers().size());
					break;
				case 7: // a text step: a confirm a page, and it ends on its last
					assertTrue(ready());
					pageThrough(TutorialTest::step);
					assertEquals(8, step());
					assertEquals(0, num("pageIndex"));
					break;
				case 9: // a dying unit was counted once, when it began to die
					frames(40);
					assertEquals(5, GameScreen.finishedCount);
					press(FIRE);
					break;
				case 8:
				case 10:
				case 12:
				case 14:
				case 18: // the waves: the demo towers, then the player's, kill every unit
					frame();
					assertEquals(15, num("lives"));
					break;
				case 16: // one tower stands again; the player builds two more
					assertEquals(1, towers().size());
					build(5, 6);
					untilTowers(2);
					build(0, 4);
					untilTowers(3);
					frame();
					break;
				case 22: // step 19 put the cursor on tower 0: its panel, then the upgrade
					Tower t = (Tower) towers().elementAt(0);
					int level = t.level;
					press(FIRE);
					assertTrue(Boolean.TRUE.equals(get("towerPanelOpen")));
					press(FIRE);
					frames(3);
					assertEquals(level + 1, t.level);
					break;
				case 25:
					press(STAR);
					break;
				case 28:
					press(KEY0);
					break;
				case 31:
					press(HASH);
					assertTrue(GameConfig.fastMode);
					break;
				default:
					press(FIRE);
			}
		}
		assertEquals(15, scene());
		assertEquals(34, step()); // step 34 leaves the scene without a flag of its own
		assertFalse(GameScreen.tutorialPending);
		assertEquals(1, ((int[]) get("achievements"))[0]);
		assertTrue(Boolean.TRUE.equals(get("achievementShowing")));
		assertNull(get("objects"));
		assertEquals(GameConfig.normalDelay, GameConfig.frameDelay); // normal speed again
		// from now on entry 0 goes straight to stage select
		assertTrue(ready());
		press(RIGHT_SOFT);
		assertEquals(3, scene());
		press(FIRE);
		assertEquals(15, scene());
	}

	@Test
	public void b_interruptionResumesTheSameStep() throws Exception {
		assertTrue(ready());
		press(RIGHT_SOFT); // stage select back to the menu
		assertEquals(3, scene());
		GameScreen.tutorialPending = true; // pending again, as on a first start
		startTutorial();
		for (int i = 0; i < 10 && step() < 3; i++)
			press(FIRE);
		assertEquals(3, step());
		press(RIGHT);
		Vector level = towers();
		interrupt();
		assertEquals(14, scene());
		assertTrue(ready());
		assertEquals(3, step()); // not restarted: same flags, same level, same cursor
		assertSame(level, towers());
		assertEquals(16, num("cursorMapX"));
		press(RIGHT);
		press(FIRE);
		assertEquals(4, step());
	}

	@Test
	public void c_backSkipsTheTutorialMidWave() throws Exception {
		for (int i = 0; i < 10 && step() < 6; i++)
			press(FIRE);
		untilTowers(1);
		for (int i = 0; i < 40 && step() < 8; i++)
			press(FIRE);
		assertEquals(8, step());
		frames(60);
		assertTrue(GameScreen.activeCount > 0);
		press(RIGHT_SOFT);
		assertEquals(15, scene());
		assertFalse(GameScreen.tutorialPending);
		assertNull(get("objects"));
		assertNull(GameScreen.units);
		assertEquals(0, GameScreen.activeCount);
		assertTrue(ready());
		press(RIGHT_SOFT);
		assertEquals(3, scene());
		press(FIRE);
		assertEquals(15, scene());
	}
}
