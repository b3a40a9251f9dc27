/*
 * Stores an uploaded image as two square icons named imageName plus the format extension: 32
 * pixels in the image directory and 100 pixels in its "100" subdirectory. prepareDirectory is
 * called by the base class before outputImage. In both directories it deletes earlier files whose
 * lower-cased names start with imageName and a dot, or creates a directory that is missing.
 * outputImage then resizes the source file once per size.
 */
package jp.co.cyrera.backlog.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadUserIconImageSupport extends UploadImageSupport {

	public static final int DEFAULT_SIZE = 32;
	public static final int LARGE_SIZE = 100;
	private static final Log log = LogFactory.getLog(UploadUserIconImageSupport.class);
	
	/**
	 * 画像ディレクトリ
	 */
	private File imageDir;

	public UploadUserIconImageSupport(File imageDir) {
		super();
		this.imageDir = imageDir;
	}

	@Override
	protected File getImageDir() {
		return imageDir;
	}

	/**
	 * imageNameに該当する画像ファイル毎に削除する
	 * 
	 * @param imageName
	 * @return
	 */
	@Override
	protected boolean prepareDirectory(String imageName) {
		File imageDir = getImageDir();
		// ユーザアイコンラージ対応
		File largeDir = new File(imageDir.getAbsolutePath() + File.separator + LARGE_SIZE);
		// The && stops at the first false, so if the main directory cannot be created, the "100"
		// directory is not touched.
		return removeImageOrMkdir(imageDir, imageName) && removeImageOrMkdir(largeDir, imageName);
	}

	/**
	 * 対象のディレクトリが存在すれば画像ファイルを削除、存在しなければ作成する
	 * 
	 * @param dir
	 * @param imageName
	 * @return
	 */
	private boolean removeImageOrMkdir(File dir, final String imageName) {
		if (dir.exists()) {
			// 似た名前があればけしておく
			dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Matching is by prefix on the lower-cased name. For imageName "42", "42.png"
					// and "42.GIF" are deleted but "420.png" is not, and a failed delete is only
					// logged.
					if (name.toLowerCase().startsWith(imageName + ".")) {
						if (!new File(dir.getAbsolutePath() + File.separator + name).delete()) {
							log.info("存在する画像ファイルが削除できませんでした [image path=" 
									+ dir.getAbsolutePath() + File.separator + name + ", imageName=" + imageName + "]");
						}
					}
					// The array built by listFiles is discarded; the deletions happen as a side
					// effect of accept running for each entry.
					return name.toLowerCase().startsWith(imageName + ".");
				}
			});
		} else if (!dir.mkdirs()) {
			// An existing directory counts as success even when a delete failed; only a failed
			// mkdirs returns false.
			return false;
		}

		return true;
	}

	/**
	 * 画像ファイルの出力
	 * 
	 * @param file 表示画像ファイル
	 * @param imageName 画像ファイル名
	 * @param formatName フォーマット名
	 * @return アップロード後の画像ファイル情報
	 * @throws IOException
	 */
	protected UploadIconDto outputImage(File file, String imageName, String formatName) throws IOException {
		UploadIconDto iconDto = null;

		FileOutputStream os1 = null;
		FileOutputStream os2 = null;
		ImageInputStream iis = null;
		ImageInputStream iis1 = null;
		try {
			File iconFile = null;

			// 小アイコン作成
			iconFile = new File(getImageDir().getAbsolutePath() + File.separator + imageName + "." + formatName);
			iis = ImageUtils.createImageInputStream(file);
			os1 = new FileOutputStream(iconFile);
			outputImage(iis, os1, formatName, DEFAULT_SIZE);
			
			// 大アイコン作成
			File iconFileLarge = null;
			// The large icon reads through its own stream opened on the source file rather than
			// reusing iis.
			iis1 = ImageUtils.createImageInputStream(file);
			File largeDir = new File(getImageDir().getAbsolutePath() + File.separator + LARGE_SIZE);
			if (!largeDir.exists()) {
				// mkdir is enough here because the parent image directory already holds the small
				// icon written above.
				if (!largeDir.mkdir()) {
					String msg = "Can't create large icon directory:" + largeDir.getAbsolutePath();
					log.fatal(msg);
					throw new IOException(msg);
				}
			}
			iconFileLarge = new File(largeDir.getAbsolutePath() + File.separator + imageName + "." + formatName);
			os2 = new FileOutputStream(iconFileLarge);
			outputImage(iis1, os2, formatName, LARGE_SIZE);  // 100x100

			// The DTO is built only after both writes return; an exception leaves iconDto null and
			// propagates to the caller.
			iconDto = new UploadIconDto(iconFile, iconFileLarge, file, formatName);
		} finally {
			IOUtil.close(os1);
			IOUtil.close(os2);
			IOUtil.close(iis);
			IOUtil.close(iis1);
		}
		return iconDto;
	}

	/**
	 * アイコンを出力する(ImageMagickに対応)
	 * 
	 * @param iis
	 * @param os
	 * @param formatName
	 * @param size
	 */
	final private void outputImage(ImageInputStream iis, OutputStream os, String formatName, int size) {
		// Both branches receive the same square size. ImageMagickUtil is used when it reports
		// itself available, and ImageUtils performs the resize otherwise.
		if (ImageMagickUtil.isAvailable())
			ImageMagickUtil.resizeWithExtent(iis, os, size, size,
					formatName, true, false, false);
		else
			ImageUtils.resize(iis, os, size, size,
					formatName, true, false, false);
	}
}
