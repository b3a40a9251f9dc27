/*
 * Saves an uploaded user icon in a 32 and a 100 size for one space. setImageInfo must be called
 * first, since it records the image and names and hashes the space id from which every S3 key and
 * temp path is built. doStore calls store once per size. Each call pairs an S3 key with a per-size
 * temp path for the inherited storeAndResize, and doStore returns both files in an UploadIconDto.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.io.File;
import java.io.IOException;

import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.support.S3StorageSupport;

import org.apache.commons.codec.digest.DigestUtils;

public class UserIconS3StorageSupport extends S3StorageSupport {
	public static final int DEFAULT_SIZE = 32;
	public static final int LARGE_SIZE = 100;
	private String spaceHash;
	private File tempImage;
	private String tempImageName;
	private String imageName;

	@Override
	public File getTempImage() {
		return tempImage;
	}
	
	@Override
	public String getTempImageName() {
		return tempImageName;
	}

	@Override
	public String getImageName() {
		return imageName;
	}
	
	@Override
	public void setImageInfo(Integer spaceId, File tempImage, String tempImageName, String imageName) {
		//スペースIDからS3キー用のハッシュを作成
		this.spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId));
		this.tempImage = tempImage;
		this.tempImageName = tempImageName;
		this.imageName = imageName;
	}
	

	/**
	 * 実際の画像の保存を行う。
	 * @param formatName 拡張子
	 * @return 保存した各サイズの画像への参照
	 * @throws IOException
	 */
	@Override
	public UploadIconDto doStore(String formatName) throws IOException {
		//32x32サイズ保存
		File thumbnailFile = store(formatName, DEFAULT_SIZE);
		//100x100サイズ保存
		File largeFile = store(formatName, LARGE_SIZE);
		return new UploadIconDto(thumbnailFile, largeFile, tempImage, formatName);
	}
	
	
	private File store(String formatName, int size) throws IOException {
		String s3Key = null;
		// Only the large size gets a size folder in the key: with imageName 42 and format png, the
		// large key ends in 100/42.png and the small one in 42.png.
		if(size == LARGE_SIZE) {
			s3Key = spaceResourceLocatorService.getUserIconS3Key(spaceHash) + File.separator + size + File.separator + this.imageName + "." + formatName;
		}else {
			s3Key = spaceResourceLocatorService.getUserIconS3Key(spaceHash) + File.separator + this.imageName + "." + formatName;
		}
		String path = getImagePath(formatName, size);
		return storeAndResize(s3Key, path, size);
	}
	
	
	private String getImagePath(String formatName, int size) {
		//一時ディレクトリ/32や100
		String dirPath = spaceResourceLocatorService.getTempDirectory(spaceHash).getAbsolutePath() + File.separator + size;
		File dir = new File(dirPath);
		// Each size gets its own temp folder, so the two outputs can share one file name without
		// overwriting each other.
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		//サイズ/画像ファイル名.拡張子
		return dir.getAbsolutePath() + File.separator + this.imageName + "." + formatName;
	}

}
