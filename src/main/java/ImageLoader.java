/*
 * Keeps each loaded image and animation file in one shared table keyed by resource path, so
 * repeated requests reuse the same object until release or releaseImages drops it. A failed load
 * is not cached, so a later call reads the resource again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// 资源缓存：图片和 /a/*.dat 动画数据按路径缓存，同一路径只从 jar 读一次
public final class ImageLoader {
	// 路径 -> Image 或 DataFile
	private static Hashtable cache = new Hashtable();

	// 取图片，未缓存时读入。资源不存在时返回 null（不缓存），调用方多不判空
	public static Image load(String path) {
		// Images and animation data share one table, so a path must only ever be asked for as one
		// kind; the cast fails otherwise.
		Image image = (Image) cache.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				cache.put(path, image);
			} catch (Exception e) {
				System.out.println("ImageLoader: no image " + path);
			}
		}
		return image;
	}

	// 取动画数据（格式见 DataFile），未缓存时读入；资源不存在时返回 null
	public static DataFile loadData(String path) {
		DataFile data = (DataFile) cache.get(path);
		if (data == null) {
			InputStream in = ImageLoader.class.getResourceAsStream(path);
			if (in == null) {
				System.out.println("ImageLoader: no data " + path);
				return null;
			}
			try {
				data = new DataFile(in);
				// Only a fully parsed DataFile is cached; after an IOException data stays null and
				// null is returned.
				cache.put(path, data);
			} catch (IOException e) {
				System.out.println("ImageLoader: bad data " + path);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return data;
	}

	// 释放一项（图片或 .dat 路径均可），未缓存的路径不做任何事
	public static void release(String path) {
		cache.remove(path);
	}

	// 释放全部缓存
	public static void releaseImages() {
		cache.clear();
	}

	// 总在 releaseImages 之后调用：回收刚释放的内存
	public static void collectGarbage() {
		System.gc();
	}
}
