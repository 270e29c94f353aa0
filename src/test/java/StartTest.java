import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The start: the intro and its sound question, the main menu and the screens of its entries, the
 * interruption. The host-driven tests (a*) run first: a quit (z*) destroys the MIDlet in the host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {

	/** The host's own loop: canvas shown, keys through its event queue; paint must not nest. */
	@Test
	public void aHostRunsTheIntroToTheMenuWithoutNestedPaints() throws Exception {
		intro();
		Display display = Display.getDisplay(CMidlet.instance);
		display.setCurrent(screen);
		DisplayAccess host = MIDletBridge.getMIDletAccess(CMidlet.instance).getDisplayAccess();
		int deepest = 0;
		for (int i = 0; i < 300 && scene() != 3; i++) {
			Thread.sleep(50);
			if (Boolean.FALSE.equals(get("fadeIn")) && Boolean.TRUE.equals(get("askingSound"))) {
				host.keyPressed(RIGHT_SOFT);
				host.keyReleased(RIGHT_SOFT);
			}
			deepest = Math.max(deepest, paintsOnStack());
		}
		display.setCurrent(new Form(""));
		Thread.sleep(300);
		assertEquals(19, scene());
		assertEquals(3, num("sceneBeforeInterrupt"));
		assertTrue("the host painted", deepest >= 1);
		assertEquals("paint nested in paint", 1, deepest);
		press(RIGHT_SOFT);
		assertEquals(3, scene());
	}

	/** pauseApp from the host: music stops, scene 19; back resumes the menu with its music. */
	@Test
	public void aHostPauseStopsMusicAndBackResumesWithSound() throws Exception {
		menu();
		sound(true);
		MIDletBridge.getMIDletAccess(CMidlet.instance).pauseApp();
		assertEquals(19, scene());
		assertEquals(-1, music());
		frames(3);
		assertEquals(19, scene());
		press(RIGHT_SOFT);
		assertEquals(3, scene());
		assertTrue(Boolean.TRUE.equals(get("soundOn")));
		assertEquals(Player.STARTED, music());
		sound(false);
	}

	@Test
	public void introBackLeavesSoundOffAndOpensTheMenu() throws Exception {
		intro();
		assertEquals("the logo row's top at 240x320", 80, num("logoTop"));
		answer(RIGHT_SOFT);
		assertFalse(Boolean.TRUE.equals(get("soundOn")));
		assertEquals(-1, music());
		assertTrue(until(3, 300));
	}

	@Test
	public void introConfirmPlaysTheClipOnceThenOpensTheMenu() throws Exception {
		intro();
		answer(LEFT_SOFT);
		assertTrue(Boolean.TRUE.equals(get("soundOn")));
		Player clip = (Player) field("musicPlayer").get(null);
		assertEquals(Player.STARTED, clip.getState());
		assertTrue("the intro waits for the clip's end", until(3, 300));
		assertEquals("the clip ended and did not loop", Player.CLOSED, clip.getState());
		assertEquals("menu music", Player.STARTED, music());
		sound(false);
	}

	/** Digits and the host's game-action codes fold to the same bits; a press counts for one frame. */
	@Test
	public void keyBitsDigitsAndArrowsAgree() throws Exception {
		menu();
		press(RIGHT);
		press(screen.getKeyCode(Canvas.RIGHT));
		assertEquals(2, num("mainMenuIndex"));
		press(LEFT);
		press(screen.getKeyCode(Canvas.LEFT));
		assertEquals(0, num("mainMenuIndex"));
		screen.keyPressed(RIGHT);
		frames(3);
		screen.keyReleased(RIGHT);
		frame();
		assertEquals("held is not pressed again", 1, num("mainMenuIndex"));
		for (int i = 1; i < 6; i++)
			press(screen.getKeyCode(Canvas.RIGHT));
		press(screen.getKeyCode(Canvas.FIRE));
		assertEquals("fire confirms entry 6, help", 7, scene());
		press(RIGHT_SOFT);
	}

	/** Left from 0 wraps to 8, right from 8 to 0; entries 3..5 are labelled as they act. */
	@Test
	public void menuCyclesNineEntriesAndLabelsMatchActions() throws Exception {
		menu();
		press(LEFT);
		assertEquals(8, num("mainMenuIndex"));
		press(RIGHT);
		assertEquals(0, num("mainMenuIndex"));
		String[] labels = (String[]) get("menuLabels");
		assertEquals(9, labels.length);
		assertEquals("更多游戏", labels[3]);
		assertEquals("游戏设置", labels[4]);
		assertEquals("成就", labels[5]);
		entry(3);
		assertEquals(50, scene());
		press(RIGHT_SOFT);
		entry(5);
		assertEquals(17, scene());
		press(RIGHT_SOFT);
		assertEquals(3, scene());
	}

	@Test
	public void menuSoundEntryStartsAndStopsMenuMusic() throws Exception {
		menu();
		sound(false);
		entry(4);
		assertTrue(Boolean.TRUE.equals(get("soundOn")));
		assertEquals(Player.STARTED, music());
		press(FIRE);
		assertFalse(Boolean.TRUE.equals(get("soundOn")));
		assertEquals(-1, music());
		assertEquals(3, scene());
	}

	/** 13 rows, 5 on screen: the cursor moves, then the list scrolls, stopping at 8; confirm toggles the detail. */
	@Test
	public void menuAchievementsScrollAndShowDetail() throws Exception {
		menu();
		entry(5);
		for (int i = 0; i < 15; i++)
			press(DOWN);
		assertEquals(4, num("achievementCursor"));
		assertEquals(8, num("achievementScroll"));
		press(FIRE);
		assertTrue(Boolean.TRUE.equals(get("achievementDetailShown")));
		press(UP);
		assertEquals("no move under the detail", 4, num("achievementCursor"));
		press(FIRE);
		assertFalse(Boolean.TRUE.equals(get("achievementDetailShown")));
		for (int i = 0; i < 5; i++)
			press(UP);
		assertEquals(0, num("achievementCursor"));
		assertEquals(7, num("achievementScroll"));
		press(RIGHT_SOFT);
		assertEquals(3, scene());
		assertEquals(0, num("achievementScroll"));
	}

	@Test
	public void menuHelpAndAboutPageAndGoBack() throws Exception {
		for (int e = 6; e <= 7; e++) {
			menu();
			entry(e);
			assertEquals(e == 6 ? 7 : 6, scene());
			press(RIGHT);
			assertEquals(1, num("pageIndex"));
			press(LEFT);
			press(LEFT);
			assertEquals("no page before the first", 0, num("pageIndex"));
			press(RIGHT_SOFT);
			assertEquals(3, scene());
		}
	}

	/** Right past the last page of 6 lines wraps to the first. */
	@Test
	public void pagingWrapsAfterTheLastPage() throws Exception {
		menu();
		entry(6);
		int pages = (num("lineCount") + 5) / 6;
		assertTrue(pages > 1);
		for (int i = 1; i < pages; i++)
			press(RIGHT);
		assertEquals(pages - 1, num("pageIndex"));
		press(RIGHT);
		assertEquals(0, num("pageIndex"));
		press(RIGHT_SOFT);
	}

	@Test
	public void zQuit1FromMoreGames() throws Exception {
		menu();
		entry(3);
		press(FIRE);
		assertTrue(quit());
		assertFalse(CMidlet.instance.running);
	}

	@Test
	public void zQuit2FromExitAfterAskingAgain() throws Exception {
		menu();
		entry(8);
		assertEquals(8, scene());
		press(RIGHT_SOFT);
		assertEquals("back returns to the menu", 3, scene());
		entry(8);
		interrupt(); // over the question
		assertEquals(8, scene());
		press(RIGHT_SOFT);
		assertEquals("back after the interruption too", 3, scene());
		entry(8);
		press(FIRE);
		assertEquals(51, scene());
		assertFalse(quit());
		press(FIRE);
		assertTrue(quit());
	}

	// ---- helpers ----

	/** Scene 21 from its first frame, as the constructor leaves it. */
	static void intro() throws Exception {
		set("fadeIn", Boolean.TRUE);
		set("askingSound", Boolean.TRUE);
		set("introAnimating", Boolean.FALSE);
		set("animFrame2", Integer.valueOf(0));
		Method m = GameScreen.class.getDeclaredMethod("setScene", byte.class);
		m.setAccessible(true);
		m.invoke(screen, Byte.valueOf((byte) 21));
	}

	/** Past the logo, answers the sound question with the key. */
	static void answer(int key) throws Exception {
		for (int i = 0; i < 100 && !Boolean.FALSE.equals(get("fadeIn")); i++)
			frame();
		assertTrue(Boolean.TRUE.equals(get("askingSound")));
		press(key);
		assertFalse(Boolean.TRUE.equals(get("askingSound")));
	}

	/** To the main menu from wherever the last test left the game. */
	static void menu() throws Exception {
		if (scene() == 19)
			press(RIGHT_SOFT);
		if (scene() == 21) {
			answer(RIGHT_SOFT);
			until(3, 300);
		}
		for (int i = 0; i < 3 && scene() != 3; i++)
			press(RIGHT_SOFT);
		assertEquals(3, scene());
	}

	/** Right to entry n, then confirm. */
	static void entry(int n) throws Exception {
		for (int i = 0; i < 9 && num("mainMenuIndex") != n; i++)
			press(RIGHT);
		assertEquals(n, num("mainMenuIndex"));
		press(FIRE);
	}

	/** Sound on or off through the menu's sound entry, the cursor back at entry 0. */
	static void sound(boolean on) throws Exception {
		if (Boolean.TRUE.equals(get("soundOn")) != on) {
			entry(4);
			for (int i = 0; i < 4; i++)
				press(LEFT);
		}
	}

	static int music() throws Exception {
		Player p = (Player) field("musicPlayer").get(null);
		return p == null ? -1 : p.getState();
	}

	/** Whether the MIDlet told the host it is destroyed since the last look (then forgotten). */
	static boolean quit() throws Exception {
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		boolean d = f.getBoolean(CMidlet.instance);
		f.setBoolean(CMidlet.instance, false);
		return d;
	}

	/** GameScreen.paint frames on the host's event thread now. */
	static int paintsOnStack() {
		int n = 0;
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if ("event-thread".equals(e.getKey().getName()))
				for (StackTraceElement s : e.getValue())
					if ("GameScreen".equals(s.getClassName()) && "paint".equals(s.getMethodName()))
						n++;
		return n;
	}
}
