/*
 * Drives the game through its canvas to check that a pause-menu save and a main-menu continue
 * bring a stage back as it was. JUnit runs the tests in name order, and they share one running
 * game, so each test starts where the last one left off. The helpers chain together: menu reaches
 * the main menu, play starts a stage, and pauseAt opens a pause row. From there quit leaves for
 * the menu and continueGame loads the record. state() turns the fields the record should hold into
 * text, and that text is compared before the save and after the load.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause menu, save to the RecordStore "TD" and continue from main-menu entry 1, through the canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness {
	/**
	 * Set after the first toMenu, so later tests, which share the same game, skip that walk.
	 */
	static boolean started;

	static void menu() throws Exception {
		if (!started) {
			toMenu();
			started = true;
		}
		assertEquals(3, scene());
		// At menuPhase 0 the menu takes one confirm first, so the entry moves that follow start
		// from the same phase each time.
		if (num("menuPhase") == 0)
			press(FIRE);
	}

	/** Menu entry 0 (campaign, stage 1) or 2 (survival, stage 16), the tutorial skipped with back as a user does. */
	static void play(int entry, int hero) throws Exception {
		menu();
		for (int i = 0; i < entry; i++)
			press(RIGHT);
		press(FIRE);
		ready();
		// Scene 14 is the pending tutorial; right soft skips it to stage select, scene 15.
		if (scene() == 14) {
			press(RIGHT_SOFT);
			ready();
		}
		assertEquals(15, scene());
		press(FIRE);
		ready();
		for (int i = 0; i < hero; i++)
			press(RIGHT);
		press(FIRE);
		// Waits up to 100 frames for scene 9, the stage itself.
		assertTrue(until(9, 100));
		// Confirms through state 5 and lets other states run a frame, giving up after 400 rounds;
		// the assert below then reports a stage that never reached state 1.
		for (int i = 0; i < 400 && num("gameState") != 1; i++)
			if (num("gameState") == 5)
				press(FIRE);
			else
				frame();
		assertEquals(1, num("gameState"));
		ready();
	}

	static void pauseAt(int row) throws Exception {
		ready();
		if (num("gameState") != 2)
			press(LEFT_SOFT);
		assertEquals(2, num("gameState"));
		// At most five downs, which covers the five rows of the campaign pause menu.
		for (int i = 0; i < 5 && num("menuIndex") != row; i++)
			press(DOWN);
		assertEquals(row, num("menuIndex"));
	}

	/** Pause, "return to the main menu", confirm. */
	static void quit() throws Exception {
		// Mode 1 has four pause rows with leave at row 2; other modes have five rows with leave at
		// row 3, as the two pause-row tests check.
		pauseAt(num("gameMode") == 1 ? 2 : 3);
		press(FIRE);
		assertEquals(20, scene());
		press(FIRE);
		assertEquals(3, scene());
		// The level's towers are gone after leaving, so towers seen after continue can only come
		// from the record.
		assertNull(get("objects"));
	}

	/** Main-menu entry 1, then confirm the question. */
	static void continueGame() throws Exception {
		menu();
		press(RIGHT);
		press(FIRE);
		assertEquals(18, scene());
		// 0 is the load question; 1 is the no-record notice checked in the first test.
		assertEquals(0, num("loadPromptState"));
		press(FIRE);
	}

	/** What the record holds, as the game shows it: header, towers, the current wave's unit slots, map and exits. */
	static String state() throws Exception {
		StringBuffer b = new StringBuffer();
		String[] header = { "gameMode", "gold", "lives", "selectedHero", "waveIndex", "waveStart", "waveEnd", "activeCount",
				"finishedCount", "spawnIndex", "barValue", "waveActive", "cursorX", "cursorY", "cursorMapX", "cursorMapY", "offsetX", "offsetY" };
		b.append("stage=").append(GameScreen.stageIndex);
		for (int i = 0; i < header.length; i++)
			b.append(' ').append(header[i]).append('=').append(get(header[i]));
		Vector towers = (Vector) get("objects");
		for (int i = 0; i < towers.size(); i++) {
			Tower t = (Tower) towers.elementAt(i);
			// Tiles are 16 pixels, so a tower at pixelX 40 reads tile column 2.
			b.append("\ntower ").append(t.pixelX).append(',').append(t.pixelY).append(" type ").append(t.towerType)
					.append(" level ").append(t.level).append(" normal ").append(t.isNormal).append(" damage ").append(t.totalDamage)
					.append(" tile ").append(TileMap.getTile(t.pixelX / 16, t.pixelY / 16));
		}
		// Only the current wave's slots are listed; an empty slot prints just its index, so a slot
		// emptied before the save must still be empty after the load.
		for (int i = num("waveStart"); i < num("waveEnd"); i++) {
			Enemy u = GameScreen.units[i];
			b.append("\nunit ").append(i);
			if (u != null)
				b.append(" tile ").append(u.posX / 16).append(',').append(u.posY / 16).append(" type ").append(u.type)
						.append(" level ").append(u.level).append(" dir ").append(u.direction).append(" active ").append(u.isActive)
						.append(" hp ").append(u.hp);
		}
		b.append("\nmap ").append(TileMap.widths[0]).append('x').append(TileMap.heights[0]).append(" exits ")
				.append(Arrays.toString((int[]) get("exitX"))).append(Arrays.toString((int[]) get("exitY")));
		b.append("\nachievements ").append(Arrays.toString((int[]) get("achievements"))).append(" ratings ")
				.append(Arrays.toString((int[]) get("stageRatings")));
		return b.toString();
	}

	static int records() throws Exception {
		// Opened with create set, so counting works even before any save has made the store.
		RecordStore rs = RecordStore.openRecordStore("TD", true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	@Test
	public void a_continueWithoutRecord() throws Exception {
		menu();
		// This test runs first in name order, so no save has happened yet.
		assertEquals("the headless host keeps record stores in memory", 0, records());
		continueGame();
		assertEquals(18, scene());
		assertEquals("no record: the notice", 1, num("loadPromptState"));
		press(RIGHT_SOFT);
		assertEquals("back returns to the question", 0, num("loadPromptState"));
		press(RIGHT_SOFT);
		assertEquals(3, scene());
	}

	@Test
	public void b_saveDuringStageThenContinue() throws Exception {
		play(0, 1);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		press('1');
		press(FIRE); // a machine-gun tower on the first free spot
		frames(40);
		press('0'); // the wave now
		frames(150);
		pauseAt(2);
		String saved = state();
		// A nonzero damage total shows the tower has fired, so the snapshot covers stats gathered
		// in play.
		assertTrue(saved, saved.contains("tower ") && saved.contains(" type 1 level 1") && !saved.contains("damage 0 "));
		press(FIRE);
		assertTrue("save notice", Boolean.TRUE.equals(get("saveTipVisible")));
		assertEquals(1, records());
		quit();
		// Playing survival in between overwrites the shared statics, so the equality after
		// continue shows the load restored them.
		play(2, 0); // another stage, map and hero in between
		quit();
		continueGame();
		assertEquals(9, scene());
		assertEquals(1, num("gameState"));
		assertEquals(saved, state());
		ready();
		// Skips any empty slot to find a live unit whose movement shows frames run again.
		int i = num("waveStart");
		while (GameScreen.units[i] == null)
			i++;
		Enemy u = GameScreen.units[i];
		int x = u.posX, y = u.posY;
		frames(20);
		assertTrue("play resumes", x != u.posX || y != u.posY);
		quit();
	}

	/** A wave with a boss (type 5) behind ten units, one killed: every slot comes back in place, the followers still hidden. */
	@Test
	public void c_bossWaveSlotsRestoredInPlace() throws Exception {
		int[][] waves = (int[][]) get("waveData");
		int first = waves[1][2];
		waves[1][2] = 155001; // level 1: five of type 1, five of type 2, the boss and its followers
		// The finally restores the table entry right after play has used it, so later tests see
		// the usual wave even if play fails.
		try {
			play(0, 0);
		} finally {
			waves[1][2] = first;
		}
		press('0');
		frames(60);
		GameScreen.units[0].hp = 7; // one hurt: it comes back hurt
		GameScreen.units[1].hp = 0; // one killed: its slot is written empty and must stay empty
		// The unit at 0 hp is cleared from its slot within 100 frames, before the save.
		for (int i = 0; i < 100 && GameScreen.units[1] != null; i++)
			frame();
		pauseAt(2);
		String saved = state();
		assertTrue(saved, GameScreen.units[1] == null && GameScreen.units[10].type == 5 && !GameScreen.units[13].isActive);
		press(FIRE);
		quit();
		Arrays.fill((int[]) get("waveDigits"), 0); // as after a restart: no wave read yet
		continueGame();
		assertEquals(saved, state());
		quit();
	}

	@Test
	public void d_pauseRowsCampaign() throws Exception {
		play(0, 2);
		press(LEFT_SOFT);
		assertEquals(2, num("gameState"));
		assertEquals(0, num("menuIndex"));
		press(UP);
		assertEquals("up wraps over five rows", 4, num("menuIndex"));
		press(DOWN);
		assertEquals(0, num("menuIndex"));
		press(FIRE);
		assertEquals("row 0 resumes", 1, num("gameState"));

		pauseAt(1);
		press(FIRE);
		assertEquals(Boolean.TRUE, get("soundOn"));
		Player p = (Player) get("musicPlayer");
		assertTrue("/menu.mid plays", p != null && p.getState() == Player.STARTED);
		press(FIRE);
		assertEquals(Boolean.FALSE, get("soundOn"));
		assertNull(get("musicPlayer"));

		pauseAt(2);
		press(FIRE);
		assertEquals(Boolean.TRUE, get("saveTipVisible"));
		assertEquals("record 1 replaced", 1, records());
		RecordStore rs = RecordStore.openRecordStore("TD", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		// The record's fifth int holds the hero picked by play(0, 2).
		for (int i = 0; i < 4; i++)
			in.readInt();
		assertEquals("this game's hero", 2, in.readInt());
		// After 25 frames the save notice has timed out.
		frames(25);
		assertEquals("the notice has had its time", Boolean.FALSE, get("saveTipVisible"));

		pauseAt(3);
		press(FIRE);
		assertEquals(20, scene());
		press(RIGHT_SOFT);
		assertEquals(9, scene());
		assertEquals("back to the paused game", 2, num("gameState"));

		pauseAt(4);
		press(FIRE);
		assertEquals(7, scene());
		press(RIGHT_SOFT);
		assertEquals(9, scene());
		assertEquals(2, num("gameState"));
		press(RIGHT_SOFT);
		assertEquals("back resumes", 1, num("gameState"));
		quit();
	}

	@Test
	public void e_pauseRowsSurvival() throws Exception {
		play(2, 0);
		press(LEFT_SOFT);
		// Up from row 0 lands on row 3, which means there are four rows.
		press(UP);
		assertEquals("four rows", 3, num("menuIndex"));
		press(DOWN);
		assertEquals(0, num("menuIndex"));
		pauseAt(3);
		press(FIRE);
		assertEquals("row 3 is help", 7, scene());
		press(RIGHT_SOFT);
		assertEquals(2, num("gameState"));
		pauseAt(2);
		press(FIRE);
		assertEquals("row 2 asks to leave", 20, scene());
		press(RIGHT_SOFT);
		assertEquals(2, num("gameState"));
		quit();
	}
}
