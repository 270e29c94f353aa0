import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 工具方法：文字折行与描边绘制、对话框底板、翻页、随机数
public final class MathUtil {
	private static Random random = new Random();

	/**
	 * 从 text 的第 from 个字符起按 GameScreen.font 的字宽折行，每行不宽于 widthPx；'\n' 强制换行。
	 * text 为 null 时返回 null。
	 */
	public static String[] wrapText(String text, int widthPx, int from) {
		if (text == null) {
			return null;
		}
		Font font = GameScreen.font;
		Vector lines = new Vector();
		int start = from;
		int width = 0;
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				width = 0;
				continue;
			}
			int w = font.charWidth(c);
			// 一行至少放一个字，免得窄框里死循环
			if (width + w > widthPx && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				width = 0;
			}
			width += w;
		}
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// 描边文字：先在四周用 outline 色画，再用 color 色画在 (x, y)；调用方传 0, -1 即黑边白字
	public static void drawText(Graphics g, String s, int x, int y, int outline, int color, int anchor) {
		g.setFont(GameScreen.font);
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// 对话框、暂停菜单、建造框背后的深色底板
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x101820);
		g.fillRect(x, y, w, h);
		g.setColor(0x607080);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// 翻到下一页：i 小于 max 时返回 i + 1，否则绕回 0（调用方以 0 或越过行数判定结束）
	public static int nextPage(int i, int max) {
		return i < max ? i + 1 : 0;
	}

	// [lo, hi) 内的随机整数，上界不含；hi <= lo 时返回 lo
	public static int randomInt(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + random.nextInt(hi - lo);
	}
}
