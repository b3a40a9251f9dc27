/*
 * Holds the paths of an uploaded icon's thumbnail, large and temporary image files, plus the
 * uploaded file's name. Paths are stored as strings, and a File is rebuilt from them on each
 * getter call.
 */
package jp.co.cyrera.backlog.dto;

import java.io.File;
import java.io.IOException;

public class UploadIconDto {

	private String thumbnailFilePath;
	private String largeFilePath;
	private String tmpFilePath;
	private String originalFileName;

	/**
	 * サムネイルイメージの一時ファイルを取得する。
	 *
	 * @return サムネイルイメージの一時ファイル
	 */
	public File geThumbnailFile(){
		// Each call creates a new File from the stored path. Nothing here checks that the file
		// exists.
		return new File(thumbnailFilePath);
	}

	/**
	 * 大きなイメージの一時ファイル
	 */
	public File getLargeFile(){
		return new File(largeFilePath);
	}

	/**
	 * 一時ファイル
	 */
	public File getTmpFile(){
		return new File(tmpFilePath);
	}

	public String getOriginalFileName(){
		return originalFileName;
	}

	/**
	 * コンストラクタ。
	 *
	 * @param thumbnailFile				サムネイルイメージの一時ファイル
	 * @param largeFile					大きなイメージの一時ファイル
	 * @param tmpFile					一時ファイル
	 * @param originalFileName	オリジナル画像ファイル名
	 */
	public UploadIconDto(
		File thumbnailFile,
		File largeFile,
		File tmpFile,
		String originalFileName
	) throws IOException {
		// Only each File's path is kept, so every file argument must be non-null.
		this.thumbnailFilePath = thumbnailFile.getPath();
		this.largeFilePath = largeFile.getPath();
		this.tmpFilePath = tmpFile.getPath();
		this.originalFileName = originalFileName;
	}

}
