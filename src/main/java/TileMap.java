/*
 * Holds the current map in two byte layers, one read for walking and building and one read for
 * drawing, plus a full-map picture built from the drawing layer. load must run before scroll draws
 * anything. setTile keeps the picture in step cell by cell, and scroll rebuilds it from scratch
 * only when it is missing or needsRedraw is set.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图类：读取 /mapN.bin，保存每格的编码，并把可见部分画到 GameScreen.screenGraphics
// 文件格式：宽(1字节)，高(1字节)，然后逐行存放 宽*高 个格子字节
// 编码：1 道路；2 可建造空地；4 塔的左上格；6 岔路标记；7/8/9 拐角标记；其余阻挡
public final class TileMap {
	// 地图宽高(格)，[0] 为当前地图
	public static int[] widths = new int[1];
	public static int[] heights = new int[1];
	// 逻辑层：getTile 读它，行走和建造都按这一层判断
	private static byte[] cells;
	// 绘制层：setTile 传入的字节只改变这一层的画面
	private static byte[] look;
	// 整张地图画好的缓存图，scroll 每帧只贴出可见部分
	private static Image buffer;
	// 为 true 时下一次 scroll 重画整张缓存图(载入新地图前由调用方置位)
	public boolean needsRedraw;

	// 读入地图文件，填好 widths[0]/heights[0] 和两层格子
	public void load(String path) {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream(path);
			// The sizes and both layers are assigned only after the whole grid is read. If the
			// resource is missing or too short, the exception is caught and the previous map stays
			// in place.
			int w = in.read();
			int h = in.read();
			byte[] data = new byte[w * h];
			int n = 0;
			// A single read may return fewer bytes than asked, so this loops until all w*h bytes
			// have arrived.
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					throw new IOException(path);
				}
				n += r;
			}
			widths[0] = w;
			heights[0] = h;
			cells = data;
			// The drawing layer is a separate copy, so setTile can change a cell's look without
			// changing how it is walked or built on.
			look = new byte[data.length];
			System.arraycopy(data, 0, look, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// 格子编码，地图外为 0(阻挡)
	public static int getTile(int tx, int ty) {
		if (cells == null || tx < 0 || ty < 0 || tx >= widths[0] || ty >= heights[0]) {
			return 0;
		}
		// Row-major: with width 18, tile (2, 1) is byte 1*18+2 = 20.
		return cells[ty * widths[0] + tx];
	}

	// 塔占 (tx, ty) 起的 2x2 格。occupied 为 true：左上格记 4，其余三格记 b(阻挡)；
	// 为 false：四格都回到 2(可建造)。b 同时写入绘制层，决定这四格的画法。
	public static void setTile(int tx, int ty, byte b, boolean occupied) {
		for (int i = 0; i < 4; i++) {
			// For i = 0..3 the offsets are (0,0), (0,1), (1,0), (1,1); i = 0 is the top-left cell.
			int x = tx + i / 2;
			int y = ty + i % 2;
			if (cells == null || x < 0 || y < 0 || x >= widths[0] || y >= heights[0]) {
				continue;
			}
			int k = y * widths[0] + x;
			if (occupied) {
				cells[k] = i == 0 ? 4 : b;
			} else {
				cells[k] = 2;
			}
			look[k] = b;
			// Only the changed cell is repainted, so the next scroll does not need to rebuild the
			// whole picture.
			if (buffer != null) {
				paintCell(buffer.getGraphics(), x, y);
			}
		}
	}

	// 把地图在 (camX, camY) 处的可见部分画到屏幕
	public void scroll(int camX, int camY) {
		if (cells == null) {
			return;
		}
		if (needsRedraw || buffer == null) {
			// Each tile is 16 pixels, so a map 18 tiles wide gives a picture 288 pixels wide.
			buffer = Image.createImage(widths[0] << 4, heights[0] << 4);
			Graphics bg = buffer.getGraphics();
			for (int y = 0; y < heights[0]; y++) {
				for (int x = 0; x < widths[0]; x++) {
					paintCell(bg, x, y);
				}
			}
			needsRedraw = false;
		}
		Graphics g = GameScreen.screenGraphics;
		// Black is painted first, so any screen area the map does not cover stays black.
		g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
		g.drawImage(buffer, -camX, -camY, Graphics.TOP | Graphics.LEFT);
	}

	// 按绘制层的编码画一格纯色方块
	private static void paintCell(Graphics g, int x, int y) {
		int code = look[y * widths[0] + x];
		int color;
		switch (code) {
			case 1: // 道路
				color = 0xC8A064;
				break;
			case 2: // 空地，画出格线便于对准光标
				color = 0x4E8A3A;
				break;
			case 4:
			case 10: // 塔基
				color = 0x707070;
				break;
			case 6:
			case 7:
			case 8:
			case 9: // 标记格、拆塔后的空地
				color = 0x3F6F30;
				break;
			default: // 阻挡
				color = 0x23401C;
				break;
		}
		g.setColor(color);
		g.fillRect(x << 4, y << 4, 16, 16);
		if (code == 2) {
			g.setColor(0x437A32);
			// A 15x15 outline inside the 16-pixel cell draws the grid line without touching the
			// neighbouring cell.
			g.drawRect(x << 4, y << 4, 15, 15);
		}
	}
}
