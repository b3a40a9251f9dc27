/*
 * Holds one reminder row, a string id and the user it belongs to, which stays valid only for a
 * fixed time after its inherited creation time.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

import jp.co.cyrera.backlog.util.DateUtil;

/**
 * Entity for the reminder table.
 */
public class Reminder extends Entity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "reminder";

	/** リマインダーの有効時間(分) */
	public static final int LIMIT_TIME = 30;

	private String id;
	private Integer userId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	/**
	 * 作成から LIMIT_TIME 分以内なら有効です。
	 */
	public boolean isAvailable() {
		// A null creation time means not valid. Otherwise a reminder created at 10:00 is valid
		// until just before 10:30, because after() is already false at 10:30 itself.
		return getCreated() != null && DateUtil.addMinute(getCreated(), LIMIT_TIME).after(new Date());
	}

}
