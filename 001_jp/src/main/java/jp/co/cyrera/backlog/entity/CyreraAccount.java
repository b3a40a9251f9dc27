/*
 * Maps one row of the cyrera_account table, linking an external account id and unique id to a
 * space and a user, with a name, a mail address and a synchronize flag. It has no behaviour beyond
 * accessors.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the cyrera_account table.
 */
public class CyreraAccount extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "cyrera_account";

	private Integer id;
	private Integer spaceId;
	/**
	 * The user and space ids are boxed, so they can be null, unlike the primitive synchronize
	 * flag.
	 */
	private Integer userId;
	private String cyreraId;
	private String uniqueId;
	private String name;
	private String mailAddress;
	/**
	 * Primitive boolean, so an account that was never set reads as false rather than null.
	 */
	private boolean synchronize;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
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

	public String getCyreraId() {
		return cyreraId;
	}

	public void setCyreraId(String cyreraId) {
		this.cyreraId = cyreraId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public boolean isSynchronize() {
		return synchronize;
	}

	public void setSynchronize(boolean synchronize) {
		this.synchronize = synchronize;
	}

}
