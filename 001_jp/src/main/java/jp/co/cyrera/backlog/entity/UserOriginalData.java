/*
 * Carries one user_original_data row as a mutable bean: a name, a mail address and an icon value
 * tied to a user id, next to the row's own id. Accessors pass references in and out with no
 * validation.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the user_original_data table.
 */
public class UserOriginalData extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "user_original_data";

	private Integer id;
	private Integer userId;
	private String name;
	private String mailAddress;
	/**
	 * The icon is a plain string here; the code puts no format on it.
	 */
	private String icon;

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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

}
