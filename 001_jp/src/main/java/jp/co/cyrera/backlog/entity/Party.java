/*
 * Holds one named group within a space, with a display order and a keyword string, and no logic
 * beyond accessors. PartyUser and ProjectParty refer to it through their partyId fields.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the party table.
 */
public class Party extends Entity implements Identity, Namable, DisplayOrder {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "party";

	private Integer id;
	private Integer spaceId;
	private String name;
	/**
	 * An Integer, so it may be null; no comparison is defined here.
	 */
	private Integer displayOrder;
	private String keyword;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

}
