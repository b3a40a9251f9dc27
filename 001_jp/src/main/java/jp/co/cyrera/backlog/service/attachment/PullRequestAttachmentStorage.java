/*
 * Defines the storage contract for pull request attachment content. Every operation is scoped by
 * space, project and repository ids, and a shared rule fixes the stored file name.
 */
package jp.co.cyrera.backlog.service.attachment;

import java.io.InputStream;

import jp.co.cyrera.backlog.entity.PullRequestAttachment;

public interface PullRequestAttachmentStorage {

	InputStream getContent(PullRequestAttachment attachment, Integer spaceId, Integer projectId, Integer repositoryId)
			throws Exception;

	void store(PullRequestAttachment attachment, Integer spaceId, Integer projectId, Integer repositoryId)
			throws Exception;

	void delete(PullRequestAttachment attachment, Integer spaceId, Integer projectId, Integer repositoryId)
			throws Exception;

	void deleteByRepository(Integer spaceId, Integer projectId, Integer repositoryId) throws Exception;

	void deleteByProjectId(Integer spaceId, Integer projectId) throws Exception;

	/**
	 * The name is the attachment id, plus a dot and the extension when one is set: id 42 with
	 * extension "png" gives "42.png", and with no extension just "42".
	 */
	default String createStoredName(PullRequestAttachment attachment) {
		String ext = attachment.getExtension();
		if (ext == null) {
			return attachment.getId().toString();
		}
		return attachment.getId() + "." + ext;
	}

}
