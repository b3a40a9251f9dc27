package jp.co.cyrera.backlog.util;

/**
 * 添付ファイルに関するユーティリティ
 */
public final class AttachmentUtil {

	/**
	 * 画像ファイルかどうか
	 * @param name ファイル名
	 * @return 画像ファイルのとき true, そうでなければ false
	 */
	public static boolean isImage(String name) {
		return ImageUtil.isImageFileName(name);
	}

	/**
	 * コンテントタイプを返します。
	 * @param name ファイル名
	 * @return コンテントタイプ
	 */
	public static String getContentType(String name) {
		// Image names are checked before PDF names. A name matching neither gives an empty string,
		// never null.
		if (isImage(name)) {
			return ImageUtil.getContentType(name);
		} else if (isPdf(name)) {
			return PdfUtil.getContentType(name);
		}
		return "";
	}

	/**
	 * Determines the extension of the file.
	 *
	 * @param name
	 *            file name
	 * @return extension of the file
	 */
	public static String getExtension(String name) {
		return PathUtil.getExtension(name);
	}

	/**
	 * Determines the file is PDF.
	 *
	 * @param name
	 *            file name
	 * @return true if the file is PDF
	 */
	public static boolean isPdf(String name) {
		return PdfUtil.isPdfFileName(name);
	}

}
