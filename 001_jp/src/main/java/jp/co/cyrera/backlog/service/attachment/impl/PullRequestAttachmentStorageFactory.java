/*
 * Chooses which attachment storage the application uses. The S3 flag is read from the environment
 * property once, when the factory is created, and is logged. get then returns the S3 storage or
 * the local file storage to match.
 */
package jp.co.cyrera.backlog.service.attachment.impl;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PullRequestAttachmentStorageFactory {

	private static final Log LOG = LogFactory.getLog(PullRequestAttachmentStorageFactory.class);

	private final boolean s3 = Backlog.getEnvPropertyAsBoolean("s3.pullRequestAttachment");

	private PullRequestAttachmentStorage s3Storage;
	private PullRequestAttachmentStorage localFileStorage;

	public PullRequestAttachmentStorageFactory() {
		LOG.info("PullRequestAttachmentStorageFactory configured as - " + (s3 ? "S3" : "LocalFile"));
	}

	public void setS3Storage(PullRequestAttachmentStorage s3Storage) {
		this.s3Storage = s3Storage;
	}

	public void setLocalFileStorage(PullRequestAttachmentStorage localFileStorage) {
		this.localFileStorage = localFileStorage;
	}

	/**
	 * Returns null if the storage for the configured mode was never set.
	 */
	public PullRequestAttachmentStorage get() {
		return s3 ? s3Storage : localFileStorage;
	}

}
