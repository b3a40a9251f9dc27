/*
 * Validates an uploaded image file and hands it to subclass hooks that clear old copies and write
 * the stored result. uploadImage checks, in order, the file-name extension, whether ImageUtils can
 * read the content, the byte size and the detected format name. Only then does it call
 * prepareDirectory, and outputImage if that returns true, with BMP mapped to gif. Failures become
 * UploadImageException carrying a message key, and a null or empty file yields null.
 */
package jp.co.cyrera.backlog.support;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.support.upload.UploadImageException;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.commons.image.ImageRuntimeException;
import jp.co.cyrera.commons.image.ImageUtils;

/**
 * 画像アップロードサポート
 */
abstract public class UploadImageSupport {
	// ----------------------------------------------------------------------
	// プロパティ
	// ----------------------------------------------------------------------
	/**
	 * 画像ディレクトリを取得
	 * 
	 * @return 画像ディレクトリ
	 */
	abstract protected File getImageDir();

	/**
	 * imageNameに該当する画像ファイル毎に削除する
	 * 
	 * @param imageName 画像名
	 * @return 正常に実行された場合はtrue / 異常が発生した場合はfalse
	 */
	abstract protected boolean prepareDirectory(String imageName);

	/**
	 * 画像ファイルの出力
	 * 
	 * @param file 表示画像ファイル
	 * @param imageName 画像ファイル名
	 * @param formatName フォーマット名
	 * @return アップロード後の画像ファイル情報
	 * @throws IOException
	 */
	abstract protected UploadIconDto outputImage(File file, String imageName, String formatName)
			throws IOException;

	/**
	 * アップロード画像の最大許容ファイルサイズ
	 */
	private long maxImageFileSize = 1024L * 1024; // 1M
	
	/**
	 * The limit is in bytes and is compared with > in uploadImage. With the default of 1024 *
	 * 1024, a file of exactly 1,048,576 bytes passes and one of 1,048,577 is rejected.
	 */
	public void setMaxImageFileSize(long maxImageFileSize) {
		this.maxImageFileSize = maxImageFileSize;
	}
	
	/**
	 * 対応しているフォーマット拡張子
	 */
	private String[] supportFormatExts = {"gif", "jpg", "jpeg", "png"};
	
	/**
	 * Entries are given without a leading dot and are compared against the lower-cased file name,
	 * so an entry containing upper-case letters can never match.
	 */
	public void setSupportFormatExts(String[] supportFormatExts) {
		this.supportFormatExts = supportFormatExts;
	}
	// ----------------------------------------------------------------------
	// メソッド
	// ----------------------------------------------------------------------
	/**
	 * 画像アップロード実行
	 * 
	 * フォーマットが未サポートもしくは異常な場合は例外をスローし、アップロードを行わない
	 * 画像ファイルが空の場合はアップロードを行わない
	 * 
	 * @param img 画像ファイル
	 * @param imgFileName 画像ファイル名
	 * @param imageName 画像ファイル名(フォルダから)
	 * @return アップロードファイル情報UploadIcon
	 * @throws UploadImageException 未サポートもしくは異常な場合
	 */
	public UploadIconDto uploadImage(File img, String imgFileName, String imageName)
			throws UploadImageException {

		// ファイルサイズが0の場合はアップロードしない
		if (img != null && img.length() > 0) {
			if (!isSupportFormatExt(imgFileName)) {
				throw new UploadImageException("err.unsupported.image");
			}

			ImageInputStream iis = null;
			try {
				iis = ImageUtils.createImageInputStream(img);
				if (!ImageUtils.isSupported(iis)) {
					throw new UploadImageException("err.invalid.image");
				}

				// Size is checked only after the content is known to be a readable image, so an
				// oversized non-image reports err.invalid.image rather than the size error.
				if (img.length() > maxImageFileSize) {
					throw new UploadImageException("err.contentLength.image");
				}

				String formatName = ImageUtils.getFormatName(iis);
				if (formatName == null) {
					throw new UploadImageException("err.unsupported.image");
				}

				// bmpはgifとして出力する
				if (formatName.toLowerCase().indexOf("bmp") > -1) {
					// Any format name containing "bmp" in any case, such as "BMP", is written as
					// gif, while names such as "png" pass through unchanged.
					formatName = "gif";
				}

				// prepareDirectory must succeed before outputImage runs; a false result aborts
				// with err.invalid.image and nothing is written.
				if (!prepareDirectory(imageName)) {
					throw new UploadImageException("err.invalid.image");
				}

				return outputImage(img, imageName, formatName);
			} catch (ImageRuntimeException e) {
				throw new UploadImageException(e, "err.unsupported.image");
			} catch (IOException e) {
				// An IOException whose message contains "Unsupported Image Type" becomes the
				// checked upload error. Any other I/O failure is wrapped in an unchecked exception
				// with the same key.
				if (e.getMessage() != null && e.getMessage().indexOf("Unsupported Image Type") > -1) {
					throw new UploadImageException("err.unsupported.image");
				}

				throw new BacklogRuntimeException("err.unsupported.image", e);
			} catch (RuntimeException e) {
				if (e.getMessage() != null && e.getMessage().indexOf("Invalid image format") > -1) {
					throw new UploadImageException("err.unsupported.image");
				}
				throw e;
			} finally {
				IOUtil.close(iis);
			}
		} else if (img != null && img.length() == 0L && imgFileName != null
				&& imgFileName.length() > 0) {
			// A zero-byte file with a non-empty file name is a size error, while a zero-byte file
			// with a null or empty name counts as no upload and falls through to return null.
			throw new UploadImageException("err.contentLength.image");
		}

		return null;
	}

	/**
	 * 対応しているフォーマット拡張子か？
	 * 
	 * @param name
	 * @return 対応している場合はtrue / 対応してない場合はfalse
	 */
	protected boolean isSupportFormatExt(String name) {
		// name must not be null. For example, "Photo.JPG" becomes "photo.jpg", which ends with
		// ".jpg" and matches, while "x.jpeg.txt" matches no entry.
		String lowerName = name.toLowerCase();

		for (int i = 0; i < supportFormatExts.length; i++) {
			if (lowerName.endsWith("." + supportFormatExts[i])) {
				return true;
			}
		}

		return false;
	}

}
