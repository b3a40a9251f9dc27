/*
 * Mutable holder for where a new shared file goes, its name and the uploaded file, each set
 * separately.
 */
package jp.co.cyrera.backlog.dto.webdav;

import java.io.File;

/**
 * 共有ファイルの追加内容 (追加先ディレクトリ、ファイル名、アップロードされた一時ファイル)。
 */
public class CreateSharedFileDto {
	private String dir;
	private String name;
	/**
	 * Only a java.io.File reference; this class neither opens nor deletes the file.
	 */
	private File file;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
