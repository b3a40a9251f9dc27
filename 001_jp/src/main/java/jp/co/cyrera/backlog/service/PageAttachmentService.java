/*
 * Declares PageAttachment operations: insert and delete take the Space alongside the attachment,
 * while lookups use an Integer attachment id or a page id with a file name.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.Space;

public interface PageAttachmentService {

    public void insert(Space space, PageAttachment pageAttachment);

    public PageAttachment getAttachment(Integer attachmentId);

    public void delete(Space space, PageAttachment pageAttachment);

    public PageAttachment findByPageIdAndName(Integer pageId, String fileName);
}
