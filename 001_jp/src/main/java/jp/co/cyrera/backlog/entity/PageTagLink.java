/*
 * Maps one row of page_tag_link, tying a page to a tag with a position exposed through
 * DisplayOrder. Unlike the other link classes here, it does not extend Entity.
 */
package jp.co.cyrera.backlog.entity;

public class PageTagLink implements DisplayOrder {
	public static final String TABLE = "page_tag_link";
	public static final String pageId_COLUMN = "PAGE_ID";
	public static final String pageTagId_COLUMN = "PAGE_TAG_ID";
	public static final String displayOrder_COLUMN = "DISPLAY_ORDER";

	private Integer pageId;
	private Integer pageTagId;
	/**
	 * Stays null until set, since no default is given.
	 */
	private Integer displayOrder;

	public Integer getPageId() {
		return pageId;
	}

	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	public Integer getPageTagId() {
		return pageTagId;
	}

	public void setPageTagId(Integer pageTagId) {
		this.pageTagId = pageTagId;
	}

	@Override
	public Integer getDisplayOrder() {
		return displayOrder;
	}

	@Override
	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}
}
