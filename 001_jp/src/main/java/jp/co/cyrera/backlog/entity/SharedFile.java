/*
 * Represents one entry in a project's shared file tree, either a directory or a file according to
 * type, and placed by its dir and name. getFullPath joins dir and name into one path. createdUser
 * and updatedUser can be attached as User objects. getAuthor and getAuthorId both prefer the
 * updater and fall back to the creator.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the shared_file table.
 */
public class SharedFile extends Entity implements Identity, Attachable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "shared_file";

	public static final int createdUser_RELNO = 0;
	public static final String createdUser_RELKEYS = "CREATED_USER_ID:ID";
	public static final int updatedUser_RELNO = 1;
	public static final String updatedUser_RELKEYS = "UPDATED_USER_ID:ID";

	/** 種別: ディレクトリ */
	public static final int TYPE_DIRECTORY = 1;
	/** 種別: ファイル */
	public static final int TYPE_FILE = 2;

	private Integer id;
	private Integer projectId;
	private Integer type;
	private String dir;
	private String name;
	private Long size;
	private User createdUser;
	private User updatedUser;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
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

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public User getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(User createdUser) {
		this.createdUser = createdUser;
	}

	public User getUpdatedUser() {
		return updatedUser;
	}

	public void setUpdatedUser(User updatedUser) {
		this.updatedUser = updatedUser;
	}

	public boolean isDirectory() {
		// A null type counts as not a directory, so isImageFile goes on to test such an entry as a
		// file.
		return type != null && type.intValue() == TYPE_DIRECTORY;
	}

	/**
	 * ディレクトリとファイル名をつなげたパスです。
	 */
	public String getFullPath() {
		// A null dir counts as the root. For example, dir "/docs" with name "a.txt" gives
		// "/docs/a.txt", and dir "/docs/" gives the same result. A directory named "img" with a
		// null dir gives "/img/".
		String d = (dir == null) ? "/" : dir;
		// a directory's path ends with "/", as the dir of its entries does
		return (d.endsWith("/") ? d + name : d + "/" + name) + (isDirectory() ? "/" : "");
	}

	/**
	 * OS が作る管理用ファイル(.DS_Store, Thumbs.db, desktop.ini, ._*)は一覧に出しません。
	 */
	public boolean isIgnore() {
		// ".DS_Store" is matched case-sensitively, while Thumbs.db and desktop.ini ignore case. A
		// null name is never ignored.
		return name != null && (name.equals(".DS_Store") || name.equalsIgnoreCase("Thumbs.db")
				|| name.equalsIgnoreCase("desktop.ini") || name.startsWith("._"));
	}

	public boolean isImageFile() {
		return !isDirectory() && isImage();
	}

	/**
	 * 最後に更新したユーザ(更新が無ければ作成したユーザ)です。
	 */
	public User getAuthor() {
		return getUpdatedUser() != null ? getUpdatedUser() : getCreatedUser();
	}

	public Integer getAuthorId() {
		// Reads the ids from the inherited id accessors rather than from the attached User
		// objects, so it works even when those objects were never loaded.
		return getUpdatedUserId() != null ? getUpdatedUserId() : getCreatedUserId();
	}

}
