/*
 * Lists and downloads objects from one configured S3 bucket through a single lazily created
 * client. A caller can chain the three public methods: getLatestS3ObjectSummary picks the newest
 * object under a prefix, getS3Object opens it, and getFile streams its content to disk. Set the
 * bucket name and endpoint before the first call, because the endpoint is read only once, when the
 * client is built.
 */
package jp.co.cyrera.backlog.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * S3 に置いた画像などを取得する。バケットとエンドポイントは設定から注入する。
 * 取得した S3Object の内容を後から読めるよう、クライアントは閉じずに使い回す。
 */
public class S3DownloadSupport {

	private static final Log log = LogFactory.getLog(S3DownloadSupport.class);

	private String bucketName;

	private String endPoint;

	private AmazonS3Client client;

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * Synchronized so that concurrent first calls build only one client. A later setEndPoint does
	 * not change a client that already exists.
	 */
	private synchronized AmazonS3Client getClient() {
		if (client == null) {
			client = new AmazonS3Client();
			client.setEndpoint(endPoint);
		}
		return client;
	}

	/**
	 * キーが prefix で始まるオブジェクトのうち、最後に更新されたもの。無ければ null
	 */
	public S3ObjectSummary getLatestS3ObjectSummary(String prefix) {
		AmazonS3Client s3 = getClient();
		ObjectListing listing = s3.listObjects(new ListObjectsRequest().withBucketName(bucketName).withPrefix(prefix));
		S3ObjectSummary latest = null;
		while (true) {
			for (S3ObjectSummary summary : listing.getObjectSummaries()) {
				// Because after is strict, the first summary seen wins when two objects share the
				// same timestamp.
				if (latest == null || summary.getLastModified().after(latest.getLastModified())) {
					latest = summary;
				}
			}
			if (!listing.isTruncated()) {
				break;
			}
			// Listings come in pages, so this keeps fetching until a response is not truncated.
			// Without it, objects past the first page would be missed.
			listing = s3.listNextBatchOfObjects(listing);
		}
		return latest;
	}

	public S3Object getS3Object(S3ObjectSummary summary) {
		return getClient().getObject(summary.getBucketName(), summary.getKey());
	}

	/**
	 * オブジェクトの内容を path のファイルに書き出す
	 */
	public File getFile(S3Object obj, String path) {
		File file = new File(path);
		InputStream in = obj.getObjectContent();
		try {
			FileUtils.copyInputStreamToFile(in, file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		log.debug("[S3-IMAGE]download " + obj.getKey() + " -> " + file.getAbsolutePath());
		return file;
	}
}
