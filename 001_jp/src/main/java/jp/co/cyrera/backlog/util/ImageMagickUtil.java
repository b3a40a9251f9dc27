/*
 * Runs the ImageMagick convert program as a child process to resize, pad, round, overlay and label
 * images. Stream-based methods copy the input to a temporary file and build an argument list;
 * convert then writes another temporary file, which is copied to the output, and both files are
 * deleted in finally blocks. Path-based methods pass the path as both input and output, so the
 * file is replaced in place. Every process is started by run, which turns a nonzero exit into
 * IOException.
 */
package jp.co.cyrera.backlog.util;

import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ImageMagick の convert コマンドで画像を加工する。
 * コマンドはシステムプロパティ imagemagick.convert で指定でき、既定は PATH 上の convert。
 */
public class ImageMagickUtil {

	private static final Log log = LogFactory.getLog(ImageMagickUtil.class);

	/**
	 * Read once at class load, so changing the property later has no effect.
	 */
	private static final String COMMAND = System.getProperty("imagemagick.convert", "convert");

	private static Boolean available;

	/**
	 * convert -version が ImageMagick として動くか（結果は覚えておく）
	 */
	public static synchronized boolean isAvailable() {
		if (available == null) {
			try {
				Process process = new ProcessBuilder(COMMAND, "-version").redirectErrorStream(true).start();
				String out = IOUtils.toString(process.getInputStream(), "UTF-8");
				// Output is read before waitFor so that a full pipe cannot stall the child. The
				// result stays cached even when false, so ImageMagick installed later is only
				// noticed after the class is loaded again.
				available = process.waitFor() == 0 && out.contains("ImageMagick");
			} catch (IOException e) {
				available = false;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				available = false;
			}
			log.info("ImageMagick available: " + available);
		}
		return available;
	}

	/**
	 * 縦横比を保って width x height に収まるよう縮小・拡大する
	 */
	public static void resize(InputStream in, OutputStream out, int width, int height) throws IOException {
		File src = toTempFile(IOUtils.toByteArray(in));
		try {
			convert(src, out, null, "-resize", width + "x" + height);
		} finally {
			FileUtils.deleteQuietly(src);
		}
	}

	/**
	 * @param keepAspectRatio 縦横比を保つ
	 * @param crop 縦横比を保ったまま枠いっぱいにして、はみ出した部分を切り取る
	 * @param shrinkOnly 枠より小さい画像は拡大しない
	 */
	public static void resize(ImageInputStream iis, OutputStream out, int width, int height, String formatName,
			boolean keepAspectRatio, boolean crop, boolean shrinkOnly) throws IOException {
		File src = toTempFile(readAll(iis));
		try {
			convert(src, out, formatName, resizeArgs(width, height, keepAspectRatio, crop, shrinkOnly));
		} finally {
			FileUtils.deleteQuietly(src);
		}
	}

	/**
	 * resize したうえで、余白を付けてちょうど width x height（中央寄せ）にする
	 */
	public static void resizeWithExtent(ImageInputStream iis, OutputStream out, Integer width, Integer height,
			String formatName, boolean keepAspectRatio, boolean crop, boolean shrinkOnly) {
		try {
			File src = toTempFile(readAll(iis));
			try {
				// width and height are unboxed here, so both must be non-null.
				List<String> args = new ArrayList<String>(Arrays.asList(resizeArgs(width, height, keepAspectRatio, crop,
						shrinkOnly)));
				// The prefix jp matches both jpg and jpeg. JPEG has no transparency, so padding
				// there is white instead of none.
				boolean jpeg = formatName != null && formatName.toLowerCase().startsWith("jp");
				args.addAll(Arrays.asList("-background", jpeg ? "white" : "none", "-gravity", "center", "-extent",
						width + "x" + height));
				convert(src, out, formatName, args.toArray(new String[args.size()]));
			} finally {
				FileUtils.deleteQuietly(src);
			}
		} catch (IOException e) {
			throw new IllegalStateException("ImageMagick での画像の変換に失敗しました", e);
		}
	}

	/**
	 * 画像を円形に切り抜く（外側は透明。ファイルを書き換える）
	 */
	public static void round(String path) throws IOException {
		// The bracketed group clones the image, thresholds it to all black and draws a white
		// ellipse that fills it. CopyOpacity then uses that mask as the alpha channel. PNG32
		// forces an RGBA PNG, whatever the file's extension.
		run(path, "-alpha", "set", "(", "+clone", "-threshold", "101%", "-fill", "white", "-draw",
				"ellipse %[fx:w/2],%[fx:h/2] %[fx:w/2],%[fx:h/2] 0,360", ")", "-alpha", "off", "-compose",
				"CopyOpacity", "-composite", "PNG32:" + path);
	}

	/**
	 * width x height の透明な画像の中央に元の画像を置き、その上に重ねる画像を gravity の位置（x, y ずらす）に
	 * 置く（ファイルを書き換える）
	 */
	public static void composite(String path, String overlayPath, int width, int height, String gravity, int x,
			int y) throws IOException {
		// xc:none creates the transparent canvas first, so the original image is drawn onto the
		// canvas rather than the canvas onto the image.
		run("-size", width + "x" + height, "xc:none", path, "-gravity", "center", "-composite", overlayPath,
				"-gravity", gravity, "-geometry", offset(x) + offset(y), "-composite", "PNG32:" + path);
	}

	/**
	 * 点 position を左上とする width x height の枠の中央に文字を描く（ファイルを書き換える）
	 */
	public static void addtext(String path, String text, Font font, String color, int width, int height,
			Point position) throws IOException {
		// Arguments go straight to the process without a shell, so the text needs no quoting.
		run(path, "(", "-size", width + "x" + height, "-background", "none", "-fill", color, "-font", font.getName(),
				"-pointsize", String.valueOf(font.getSize()), "-gravity", "center", "label:" + text, ")",
				"-gravity", "northwest", "-geometry", offset(position.x) + offset(position.y), "-composite",
				"PNG32:" + path);
	}

	private static String[] resizeArgs(int width, int height, boolean keepAspectRatio, boolean crop,
			boolean shrinkOnly) {
		String geometry = width + "x" + height;
		// Geometry flags: ! ignores the aspect ratio, ^ treats the box as a minimum to fill, and >
		// only shrinks. For example, 100x80 with keepAspectRatio, crop and shrinkOnly gives
		// 100x80^>. crop has no effect without keepAspectRatio.
		if (!keepAspectRatio) {
			geometry += "!";
		} else if (crop) {
			geometry += "^";
		}
		if (shrinkOnly) {
			geometry += ">";
		}
		if (crop && keepAspectRatio) {
			// After filling, the centered crop trims the overflow to exactly width x height, and
			// +repage drops the leftover canvas offset.
			return new String[] { "-resize", geometry, "-gravity", "center", "-crop", width + "x" + height + "+0+0",
					"+repage" };
		}
		return new String[] { "-resize", geometry };
	}

	private static String offset(int value) {
		// Geometry offsets need an explicit sign, so x = 5 and y = -3 give "+5-3".
		return value < 0 ? String.valueOf(value) : "+" + value;
	}

	private static byte[] readAll(ImageInputStream iis) throws IOException {
		// Seeks to 0 so the whole stream is copied even if it was partly read. read returns -1 at
		// the end, which ends the loop.
		iis.seek(0);
		byte[] buf = new byte[8192];
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		int n;
		while ((n = iis.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}

	private static File toTempFile(byte[] bytes) throws IOException {
		File file = File.createTempFile("imagemagick", ".img");
		FileUtils.writeByteArrayToFile(file, bytes);
		return file;
	}

	/**
	 * src を変換して out に書く。formatName が null なら元の形式
	 */
	private static void convert(File src, OutputStream out, String formatName, String... args) throws IOException {
		File dest = File.createTempFile("imagemagick", ".out");
		try {
			List<String> command = new ArrayList<String>();
			// [0] selects the first frame or page, so an animated or multi-page input yields one
			// image.
			command.add(src.getAbsolutePath() + "[0]");
			command.addAll(Arrays.asList(args));
			command.add((formatName != null ? formatName + ":" : "") + dest.getAbsolutePath());
			run(command.toArray(new String[command.size()]));
			FileUtils.copyFile(dest, out);
		} finally {
			FileUtils.deleteQuietly(dest);
		}
	}

	private static void run(String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(COMMAND);
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// stderr is merged into stdout, so one read drains both, and the message can go into the
		// exception.
		String output = IOUtils.toString(process.getInputStream(), "UTF-8");
		try {
			if (process.waitFor() != 0) {
				throw new IOException("ImageMagick failed: " + command + " " + output);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("ImageMagick interrupted", e);
		}
	}
}
