/*
 * Creates the single GameScreen in the constructor and makes it the current display, storing
 * itself and the screen in static fields for other code; pauseApp forwards to the screen's
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet入口类，管理应用生命周期
public class CMidlet extends MIDlet {
	public static GameScreen gameCanvas;// 游戏画布
	private static Display display; // 显示器
	public boolean paidVersion = true;
	public boolean running = true;
	public static CMidlet instance;

	public CMidlet() {
		instance = this;
		display = Display.getDisplay(this);
		gameCanvas = new GameScreen(this);
		display.setCurrent(gameCanvas);
	}

	public void startApp() {
	}

	public void pauseApp() {
		gameCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * When paidVersion is false, opens a web page first; any failure of that request is ignored,
	 * and the app still ends.
	 */
	public final void exitApp() {
		if (!paidVersion)
			try {
				platformRequest("http://wap.games.example/?from=game");
			} catch (Exception e) {
			}
		destroyApp(false);
	}
}
