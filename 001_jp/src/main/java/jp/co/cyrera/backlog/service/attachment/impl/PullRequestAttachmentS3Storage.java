/*
 * Keeps pull request attachments as objects in one S3 bucket. Keys are built from a hash of the
 * space id, then the project id, repository id and stored name. Each operation creates its own
 * client against the configured endpoint and shuts it down when done, but getContent defers that
 * until the returned stream is closed. store logs and then rethrows failures, whereas the delete
 * operations log them and return normally. Bucket name and endpoint come from setters and must be
 * set first.
 */
package jp.co.cyrera.backlog.service.attachment.impl;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PullRequestAttachmentS3Storage implements PullRequestAttachmentStorage {

	private static final Log LOG = LogFactory.getLog(PullRequestAttachmentStorage.class);
	private String bucketName;
	private String endPoint;

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	@Override
	public InputStream getContent(PullRequestAttachment attachment, Integer spaceId, Integer projectId, Integer repositoryId) throws Exception {
		final AmazonS3Client s3 = createClient();
		S3Object obj;
		// If the fetch fails, no stream exists to shut the client down later, so it is shut down
		// here before rethrowing.
		try {
			obj = s3.getObject(bucketName, createStoredKey(attachment, spaceId, projectId, repositoryId));
		} catch (RuntimeException e) {
			s3.shutdown();
			throw e;
		}
		// Wrapping the content stream ties the client's lifetime to the caller's close; if the
		// caller never closes the stream, the client is never shut down.
		return new FilterInputStream(obj.getObjectContent()) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					s3.shutdown();
				}
			}
		};
	}

	@Override
	public void store(PullRequestAttachment attachment, Integer spaceId, Integer projectId, Integer repositoryId) throws Exception {
		// Failures are logged and rethrown, so store() fails when nothing was uploaded.
		try {
			String key = createStoredKey(attachment, spaceId, projectId, repositoryId);
			byte[] content = attachment.getTmpContent();
			PutObjectRequest request;
			// Bytes held in memory take precedence over the temporary file, the same choice the
			// local file storage makes.
			if (content != null) {
				request = new PutObjectRequest(bucketName, key, new ByteArrayInputStream(content), null);
			} else {
				request = new PutObjectRequest(bucketName, key, attachment.getTmpFile());
			}
			store(request);
		} catch (Exception e) {
			LOG.error("プルリクエスト添付ファイルの保存に失敗しました。[attachment.id=" + attachment.getId() + "]", e);
			throw e;
		}
	}

	/**
	 * Blocks until the upload finishes, and an interruption surfaces as InterruptedException. The
	 * client is always shut down afterwards, and the transfer manager is shut down only if it was
	 * created.
	 */
	private void store(PutObjectRequest request) throws InterruptedException {
		AmazonS3Client s3 = createClient();
		TransferManager tm = null;
		try {
			tm = new TransferManager(s3);
			Upload upload = tm.upload(request);
			upload.waitForCompletion();
		} finally {
			if (tm != null) {
				tm.shutdownNow();
			}
			s3.shutdown();
		}
	}

	@Override
	public void delete(PullRequestAttachment attachment, Integer spaceId, Integer projectId, Integer repositoryId) throws Exception {
		AmazonS3Client s3 = createClient();
		try {
			String key = createStoredKey(attachment, spaceId, projectId, repositoryId);
			// Deletion errors are logged but not rethrown, so callers carry on as if the delete
			// succeeded.
			s3.deleteObject(bucketName, key);
		} catch (Exception e) {
			LOG.error("プルリクエスト添付ファイルの削除に失敗しました。[attachment.id=" + attachment.getId() + "]", e);
		} finally {
			s3.shutdown();
		}
	}

	@Override
	public void deleteByRepository(Integer spaceId, Integer projectId, Integer repositoryId) throws Exception {
		AmazonS3Client s3 = createClient();
		try {
			// Same prefix as createStoredKey without the file name, so every attachment of the
			// repository matches. The trailing slash keeps repository 1 from also matching
			// repository 12.
			String prefix = DigestUtils.md5Hex(Integer.toBinaryString(spaceId)) + "/" + projectId + "/" + repositoryId + "/";
			deleteObjects(s3, new ListObjectsRequest(bucketName, prefix, null, null, null));
		} catch (Exception e) {
			LOG.error("リポジトリを指定したプルリクエスト添付ファイルの削除に失敗しました。[repositoryId=" + repositoryId + "]", e);
		} finally {
			s3.shutdown();
		}
	}

	@Override
	public void deleteByProjectId(Integer spaceId, Integer projectId) throws Exception {
		AmazonS3Client s3 = createClient();
		try {
			// The trailing slash likewise keeps project 3 from matching project 30.
			String prefix = DigestUtils.md5Hex(Integer.toBinaryString(spaceId)) + "/" + projectId + "/";
			deleteObjects(s3, new ListObjectsRequest(bucketName, prefix, null, null, null));
		} catch (Exception e) {
			LOG.error("プロジェクトを指定したプルリクエスト添付ファイルの削除に失敗しました。[projectId=" + projectId + "]", e);
		} finally {
			s3.shutdown();
		}
	}

	/**
	 * A listing returns only one page of keys. The loop therefore deletes that page and lists
	 * again until nothing is left under the prefix.
	 */
	private void deleteObjects(AmazonS3Client s3, ListObjectsRequest request) {
		ObjectListing objects = s3.listObjects(request);
		while (!objects.getObjectSummaries().isEmpty()) {
			for (S3ObjectSummary obj : objects.getObjectSummaries()) {
				s3.deleteObject(bucketName, obj.getKey());
			}
			objects = s3.listObjects(request);
		}
	}

	private AmazonS3Client createClient() {
		// The no-argument constructor takes credentials from the SDK's default provider chain.
		AmazonS3Client client = new AmazonS3Client();
		client.setEndpoint(endPoint);
		return client;
	}

	private String createStoredKey(PullRequestAttachment attachment, Integer spaceId, Integer projectId,
			Integer repositoryId) {
		// The space id is turned into its binary digits before hashing, so space 5 becomes "101".
		// Space 5, project 3, repository 7 and stored name "42.png" give the MD5 hex of "101"
		// followed by "/3/7/42.png".
		String spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId));

		return spaceHash + "/" + projectId + "/" + repositoryId + "/" + createStoredName(attachment);
	}

}
