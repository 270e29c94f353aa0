import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 动画数据，只由 ImageLoader.loadData 创建。/a/*.dat 格式（DataInputStream，大端）：
 * UTF 图片路径；short 帧数，每帧 6 个 short：源x、源y、宽、高、参考点x、参考点y（参考点相对帧左上角）；
 * short 动作数，每个动作 short 长度加该长度个 short 帧号，每项播放一个 tick。
 * 新建的 Animator 先画帧 0，所以动作 0 应从帧 0 开始。
 */
public final class DataFile {
	private Image image;
	// 每帧 6 个值，见上
	private short[] rects;
	// actions[a]：动作 a 依次播放的帧号，Animator 读取
	int[][] actions;

	DataFile(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		image = ImageLoader.load(din.readUTF());
		rects = new short[din.readUnsignedShort() * 6];
		for (int i = 0; i < rects.length; i++) {
			rects[i] = din.readShort();
		}
		actions = new int[din.readUnsignedShort()][];
		for (int a = 0; a < actions.length; a++) {
			actions[a] = new int[din.readUnsignedShort()];
			for (int i = 0; i < actions[a].length; i++) {
				actions[a][i] = din.readShort();
			}
		}
	}

	// 画第 frame 帧（绝对帧号），参考点落在 (x, y)；flipH/flipV 为水平/垂直翻转
	public void draw(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame) {
		int i = frame * 6;
		int w = rects[i + 2];
		int h = rects[i + 3];
		int refX = rects[i + 4];
		int refY = rects[i + 5];
		int transform = Sprite.TRANS_NONE;
		if (flipH) {
			refX = w - refX;
			transform = Sprite.TRANS_MIRROR;
		}
		if (flipV) {
			refY = h - refY;
			transform = flipH ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
		}
		g.drawRegion(image, rects[i], rects[i + 1], w, h, transform, x - refX, y - refY, Graphics.TOP | Graphics.LEFT);
	}
}
