/*
 * Passes temporary attachment storage, lookup and removal straight to TemporaryAttachmentDao,
 * adding no checks of its own. Two lookups exist: find and findWithoutContent, each mapped to its
 * own DAO query.
 */
package jp.co.cyrera.backlog.service.impl;

import jp.co.cyrera.backlog.dao.TemporaryAttachmentDao;
import jp.co.cyrera.backlog.entity.TemporaryAttachment;
import jp.co.cyrera.backlog.service.TemporaryAttachmentService;

/**
 * Temporary attachments are rows of temporary_attachment; the creating user is set by the DAO's
 * operation interceptor.
 */
public class TemporaryAttachmentServiceImpl extends BaseService implements TemporaryAttachmentService {

	private TemporaryAttachmentDao temporaryAttachmentDao;

	public void setTemporaryAttachmentDao(TemporaryAttachmentDao temporaryAttachmentDao) {
		this.temporaryAttachmentDao = temporaryAttachmentDao;
	}

	@Override
	public TemporaryAttachment store(TemporaryAttachment temporaryAttachment) {
		// Returns the same instance it was given, so whatever insert sets on it is seen by the
		// caller.
		temporaryAttachmentDao.insert(temporaryAttachment);
		return temporaryAttachment;
	}

	@Override
	public TemporaryAttachment find(Integer id) {
		return temporaryAttachmentDao.getTemporaryAttachment(id);
	}

	@Override
	public TemporaryAttachment findWithoutContent(Integer id) {
		// A separate DAO query from find's; callers that need the bytes must use find.
		return temporaryAttachmentDao.getTemporaryAttachmentWithoutContent(id);
	}

	@Override
	public void remove(TemporaryAttachment temporaryAttachment) {
		temporaryAttachmentDao.delete(temporaryAttachment);
	}
}
