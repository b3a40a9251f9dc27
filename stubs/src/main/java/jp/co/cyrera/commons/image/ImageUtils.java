// Stand-in for the maker's image library (jp.co.cyrera.commons.image, served by no registry):
// format detection, decoding and resizing (icons, thumbnails) with javax.imageio.
package jp.co.cyrera.commons.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtils {

	public static ImageInputStream createImageInputStream(File file) {
		return open(file);
	}

	public static ImageInputStream createImageInputStream(InputStream in) {
		return open(in);
	}

	private static ImageInputStream open(Object source) {
		try {
			ImageInputStream iis = ImageIO.createImageInputStream(source);
			if (iis == null)
				throw new ImageRuntimeException("cannot read image: " + source);
			return iis;
		} catch (IOException e) {
			throw new ImageRuntimeException("cannot read image: " + source, e);
		}
	}

	/** Decodes an image; null when the stream is null or not an image. */
	public static BufferedImage createImage(InputStream in) {
		if (in == null)
			return null;
		try {
			return ImageIO.read(in);
		} catch (IOException e) {
			throw new ImageRuntimeException("cannot read image", e);
		}
	}

	public static boolean isSupported(ImageInputStream iis) {
		return getFormatName(iis) != null;
	}

	/** Lower-case format name ("png", "jpeg", "gif", "bmp"...) read from the bytes, or null. */
	public static String getFormatName(ImageInputStream iis) {
		try {
			iis.seek(0);
		} catch (IOException e) {
			throw new ImageRuntimeException("cannot read image", e);
		}
		Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
		if (!readers.hasNext())
			return null;
		try {
			return readers.next().getFormatName().toLowerCase();
		} catch (IOException e) {
			throw new ImageRuntimeException("cannot read image", e);
		}
	}

	/** MIME type of the image, for example "image/png"; null when not an image. */
	public static String getContentType(ImageInputStream iis) {
		String format = getFormatName(iis);
		return format == null ? null : "image/" + format;
	}

	/**
	 * Writes the image scaled into width x height in the given format. keepAspectRatio keeps the
	 * proportions (fits inside the box); enlarge lets images smaller than the box grow;
	 * highQuality picks bicubic instead of bilinear interpolation.
	 */
	public static void resize(ImageInputStream iis, OutputStream out, int width, int height, String formatName,
			boolean keepAspectRatio, boolean enlarge, boolean highQuality) {
		try {
			iis.seek(0);
			BufferedImage src = ImageIO.read(iis);
			if (src == null)
				throw new ImageRuntimeException("Unsupported Image Type");
			double sx = (double) width / src.getWidth();
			double sy = (double) height / src.getHeight();
			if (keepAspectRatio)
				sx = sy = Math.min(sx, sy);
			if (!enlarge) {
				sx = Math.min(sx, 1);
				sy = Math.min(sy, 1);
			}
			int w = Math.max(1, (int) Math.round(src.getWidth() * sx));
			int h = Math.max(1, (int) Math.round(src.getHeight() * sy));
			boolean alpha = src.getColorModel().hasAlpha() && !"jpeg".equalsIgnoreCase(formatName) && !"jpg".equalsIgnoreCase(formatName)
					&& !"bmp".equalsIgnoreCase(formatName);
			BufferedImage dst = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, highQuality ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
					: RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			if (!ImageIO.write(dst, formatName, out))
				throw new ImageRuntimeException("Unsupported Image Type: " + formatName);
		} catch (IOException e) {
			throw new ImageRuntimeException("cannot resize image", e);
		}
	}
}
