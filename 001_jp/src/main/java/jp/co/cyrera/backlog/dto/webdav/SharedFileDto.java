/*
 * Serializable holder for a shared file's id, directory, name and directory flag.
 */
package jp.co.cyrera.backlog.dto.webdav;

import java.io.Serializable;

/**
 * 名前の変更・移動のあとの共有ファイル (JSON-RPC で画面に返す)。
 */
public class SharedFileDto implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Integer, so it stays null until an id is set.
	 */
	private Integer id;
	private String dir;
	private String name;
	/**
	 * Primitive flag that is false unless set, so an unset object reads as a file.
	 */
	private boolean directory;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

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

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}
}
