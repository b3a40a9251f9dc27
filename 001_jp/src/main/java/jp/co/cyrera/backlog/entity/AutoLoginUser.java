/*
 * Row of the autologin_user table, keyed by a String id and holding the space and user ids plus
 * the loaded user in u.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the autologin_user table.
 */
public class AutoLoginUser extends Entity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "autologin_user";

	public static final int u_RELNO = 0;
	/**
	 * Pairs USER_ID here with the user's ID for the u relation, which is numbered 0.
	 */
	public static final String u_RELKEYS = "USER_ID:ID";

	/**
	 * The key is a String rather than an Integer, and this class implements no Identity interface.
	 */
	private String id;
	private Integer spaceId;
	private Integer userId;
	private User u;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public User getU() {
		return u;
	}

	public void setU(User u) {
		this.u = u;
	}

}
