/*
 * Holds one file attached to a wiki page, with its bytes held in memory in content, its name and
 * size, and an optional loaded Page; page_RELNO and page_RELKEYS are named after the page field.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the page_attachment table.
 */
public class PageAttachment extends Entity implements Identity, Attachable, ByteContentable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "page_attachment";

	public static final int page_RELNO = 0;
	public static final String page_RELKEYS = "PAGE_ID:ID";

	private Integer id;
	private Integer pageId;
	private String name;
	/**
	 * A separate field; nothing here sets it from content.length, so the two can differ if only
	 * one is updated.
	 */
	private Integer size;
	private byte[] content;
	private Page page;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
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

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

}
