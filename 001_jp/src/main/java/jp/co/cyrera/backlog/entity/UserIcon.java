/*
 * Carries one user_icon row as a mutable bean: the owning user's id, the directory and file name
 * where the icon image sits, and its width and height. Every accessor is a plain get or set with
 * no checks, so any field stays null until something sets it.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the user_icon table.
 */
public class UserIcon extends Entity implements Identity {

	/**
	 * Fixed serialization id; keep it while the serialized form of the fields stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public static final String TABLE = "user_icon";

	private Integer id;
	private Integer userId;
	private String directory;
	private String fileName;
	private Integer width;
	private Integer height;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

}
