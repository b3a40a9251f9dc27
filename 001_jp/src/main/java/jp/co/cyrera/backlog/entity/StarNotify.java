/*
 * Links a notification row to a star by starId under its own id, with plain accessors only.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the star_notify table.
 */
public class StarNotify extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "star_notify";

	private Integer id;
	private Integer starId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getStarId() {
		return starId;
	}

	public void setStarId(Integer starId) {
		this.starId = starId;
	}

}
