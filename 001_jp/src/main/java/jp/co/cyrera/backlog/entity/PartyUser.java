/*
 * Links one party to one user by their ids, with no id of its own; the user field can carry the
 * loaded User that user_RELNO and user_RELKEYS are named after.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the party_user table.
 */
public class PartyUser extends Entity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "party_user";

	public static final int user_RELNO = 0;
	public static final String user_RELKEYS = "USER_ID:ID";

	private Integer partyId;
	private Integer userId;
	private User user;

	public Integer getPartyId() {
		return partyId;
	}

	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
