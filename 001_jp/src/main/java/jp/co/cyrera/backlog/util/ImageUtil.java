/*
 * Recognizes image file names by their extension, lowercased by PathUtil.getExtension, and maps
 * jpg, jpeg, gif and png to MIME types; any other or missing extension gives false or an empty
 * string.
 */
package jp.co.cyrera.backlog.util;

public class ImageUtil {

	public static final String[] IMAGE_EXT_LIST = new String[] { "gif", "png", "jpg", "jpeg" };

	/**
	 * Only the last extension counts: "photo.PNG" matches, "photo.png.bak" does not.
	 */
	public static final boolean isImageFileName(String fileName) {
		String ext = PathUtil.getExtension(fileName);
		for (int i = 0; i < IMAGE_EXT_LIST.length; i++) {
			String imageExt = IMAGE_EXT_LIST[i];
			if (imageExt.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	public static final String getContentType(String fileName) {
		String ext = PathUtil.getExtension(fileName);
		if (ext == null) {
			return "";
		} else if (ext.equals("jpeg") || ext.equals("jpg")) {
			return "image/jpeg";
		} else if (ext.equals("gif")) {
			return "image/gif";
		} else if (ext.equals("png")) {
			return "image/png";
		}
		return "";
	}

	private ImageUtil() {
	}
}
