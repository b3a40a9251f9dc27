/*
 * Declares storage for attachments uploaded before they are attached: store returns the saved
 * attachment, find and findWithoutContent load one by id, and remove deletes it.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.TemporaryAttachment;

/**
 * API から先にアップロードされ、課題・コメント・Wiki に付けられるまで置いておく添付ファイル。
 */
public interface TemporaryAttachmentService {

	/**
	 * @return 保存した添付ファイル (ID が付く)
	 */
	public TemporaryAttachment store(TemporaryAttachment temporaryAttachment);

	public TemporaryAttachment find(Integer id);

	/**
	 * A lighter form of find that loads the attachment without its content.
	 */
	public TemporaryAttachment findWithoutContent(Integer id);

	public void remove(TemporaryAttachment temporaryAttachment);
}
