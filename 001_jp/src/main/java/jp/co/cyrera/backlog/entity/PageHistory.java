/*
 * Records one saved version of a wiki page: its name and content at that point, a version number
 * and the updating user, keyed by a Long id rather than the Integer ids most entities here use.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the page_history table.
 */
public class PageHistory extends Entity implements BigIdentity, PageHistoryWithoutContent, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "page_history";

	/**
	 * The only relation, numbered 0, for the updatedUser field.
	 */
	public static final int updatedUser_RELNO = 0;
	public static final String updatedUser_RELKEYS = "UPDATED_USER_ID:ID";

	private Long id;
	private Integer pageId;
	private String name;
	private String content;
	/**
	 * A plain Integer; this class neither derives nor increments it and defines no ordering on it.
	 */
	private Integer version;
	private User updatedUser;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getPageId() {
		return pageId;
	}

	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public User getUpdatedUser() {
		return updatedUser;
	}

	public void setUpdatedUser(User updatedUser) {
		this.updatedUser = updatedUser;
	}

}
