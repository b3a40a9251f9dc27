/*
 * Saves, deletes and fetches temporary attachments by their numeric id.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.TemporaryAttachment;

public abstract interface TemporaryAttachmentDao
{
	public static final Class<?> BEAN = TemporaryAttachment.class;

	public static final String getTemporaryAttachment_ARGS = "id";
	/**
	 * Both fetchers bind their single argument under the name id, and each returns one entity.
	 */
	public static final String getTemporaryAttachmentWithoutContent_ARGS = "id";

	public abstract void insert(TemporaryAttachment temporaryAttachment);

	public abstract void delete(TemporaryAttachment temporaryAttachment);

	public abstract TemporaryAttachment getTemporaryAttachment(Integer id);

	public abstract TemporaryAttachment getTemporaryAttachmentWithoutContent(Integer id);
}
