/*
 * Declares access to wiki page attachments: insert, delete, all of a page's attachments, one by id
 * with or without its content, and those matching a page and file name.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.PageAttachment;

public interface PageAttachmentDao {
	public static final Class<?> BEAN = PageAttachment.class;

	public void insert(PageAttachment pageAttachment);

	public void delete(PageAttachment pageAttachment);

	public List<PageAttachment> getAttachmentByPageId(Integer PAGE_ID);

	public static final String getAttachment_ARGS = "id";
	public PageAttachment getAttachment(Integer ID);

	public static final String getAttachmentWithoutContent_ARGS = "id";
	public PageAttachment getAttachmentWithoutContent(Integer ID);

	public static final String getAttachmentByPageIdAndName_ARGS = "pageId, name";
	/**
	 * Both page id and name must match exactly. A list is returned, so one page may hold several
	 * attachments with the same name.
	 */
	public static final String getAttachmentByPageIdAndName_QUERY = "page_attachment.PAGE_ID = /*pageId*/ AND page_attachment.NAME = /*name*/";
	public List<PageAttachment> getAttachmentByPageIdAndName(Integer pageId, String name);
}
