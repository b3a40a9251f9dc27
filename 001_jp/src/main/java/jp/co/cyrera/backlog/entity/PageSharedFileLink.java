/*
 * Maps one row of page_shared_file_link, pairing a page id with a shared file id.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

public class PageSharedFileLink extends Entity implements Serializable {
	private static final long serialVersionUID = 1334902098462952799L;

	public static final String TABLE = "page_shared_file_link";
	public static final String pageId_COLUMN = "PAGE_ID";
	public static final String sharedFileId_COLUMN = "SHARED_FILE_ID";

	private Integer pageId;
	private Integer sharedFileId;

	public Integer getPageId() {
		return pageId;
	}

	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	public Integer getSharedFileId() {
		return sharedFileId;
	}

	public void setSharedFileId(Integer sharedFileId) {
		this.sharedFileId = sharedFileId;
	}

	/**
	 * Prints both ids and then the inherited Entity toString, comma separated, as in
	 * pageId=3,sharedFileId=8, followed by the entity text. Null ids print as "null".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("pageId=").append(pageId);
		sb.append(",");
		sb.append("sharedFileId=").append(sharedFileId);
		sb.append(",");
		sb.append(super.toString());

		return sb.toString();
	}
}
