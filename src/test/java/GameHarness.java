import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts CMidlet once in MicroEmulator's headless host and then drives the real canvas frame by
 * frame: the host's own paint loop is parked behind another screen (an interruption, which the
 * game answers with scene 19), and each frame() calls the canvas's paint with its key handlers.
 */
public abstract class GameHarness {
	static GameScreen screen;
	static Graphics g;

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
	static final int KEY0 = 48, STAR = 42, HASH = 35;

	@BeforeClass
	public static void startHost() throws Exception {
		if (screen != null)
			return;
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "CMidlet" });
		for (int i = 0; i < 100 && CMidlet.gameCanvas == null; i++)
			Thread.sleep(50);
		Display.getDisplay(CMidlet.instance).setCurrent(new Form(""));
		Thread.sleep(500);
		screen = CMidlet.gameCanvas;
		g = Image.createImage(240, 320).getGraphics();
	}

	static void frame() {
		screen.paint(g);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	/** One key pressed for one frame, released in the next. */
	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		frame();
		screen.keyReleased(keyCode);
		frame();
	}

	static Field field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(screen);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(screen, value);
	}

	static int scene() throws Exception {
		return num("currentScene");
	}

	/** From the start (scene 19 over the intro): resume, answer the sound question with back, wait for the menu. */
	static void toMenu() throws Exception {
		press(RIGHT_SOFT);
		for (int i = 0; i < 200 && !Boolean.FALSE.equals(get("fadeIn")); i++)
			frame();
		press(RIGHT_SOFT);
		until(3, 1000);
	}

	/** Frames until the canvas takes input again (a scene's wipe sets inputEnabled), at most 80. */
	static boolean ready() throws Exception {
		for (int i = 0; i < 80 && !Boolean.TRUE.equals(get("inputEnabled")); i++)
			frame();
		return Boolean.TRUE.equals(get("inputEnabled"));
	}

	/** What a paged text's end changes (the tutorial step, the story index). */
	interface Watch {
		int value() throws Exception;
	}

	/**
	 * Confirms through the paged text shown, one confirm a page of linesPerPage lines: lineCount
	 * holds the line count that the machine's font wrapped it to, so no count is fixed here.
	 * Before the last page the text stays (watch keeps its value) and pageIndex moves on.
	 */
	static void pageThrough(Watch watch) throws Exception {
		int perPage = num("linesPerPage");
		int pages = Math.max(1, (num("lineCount") + perPage - 1) / perPage);
		int before = watch.value();
		for (int p = 1; p < pages; p++) {
			press(FIRE);
			assertEquals("the text ended before its last page", before, watch.value());
			assertEquals(p, num("pageIndex"));
		}
		press(FIRE);
	}

	/** An interruption: the canvas hidden (scene 19), then back resumes. */
	static void interrupt() throws Exception {
		java.lang.reflect.Method hide = GameScreen.class.getDeclaredMethod("hideNotify");
		hide.setAccessible(true);
		hide.invoke(screen);
		assertEquals(19, scene());
		frames(5);
		press(RIGHT_SOFT);
	}

	/** Frames until the scene is reached, at most max. */
	static boolean until(int scene, int max) throws Exception {
		for (int i = 0; i < max && scene() != scene; i++)
			frame();
		return scene() == scene;
	}
}
