/*
 * Stores stamp images in an S3 bucket and builds their public URLs. store uploads the file under
 * s3CdnRoot/spaceHash/stamp/projectHash/stampId and saves the path without s3CdnRoot as the
 * stamp's url. resolveStampUrl prefixes that saved path with cdnUrl, while delete adds s3CdnRoot
 * back to form the object key. Each call builds its own client for endPoint and shuts it, or its
 * TransferManager, down when done.
 */
package jp.co.cyrera.backlog.service.impl;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.entity.Stamp;
import jp.co.cyrera.backlog.service.StampStorage;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StampS3Storage implements StampStorage {
	private static final Log LOG = LogFactory.getLog(StampServiceImpl.class);
	/**
	 * Seconds in 365 days, 31,536,000, written into the Cache-Control max-age header.
	 */
	private static final long MAX_AGE = 365 * 24 * 60 * 60; // 1年

	private String bucketName;
	private String endPoint;
	private String s3CdnRoot;
	private String cdnUrl;

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public void setS3CdnRoot(String s3CdnRoot) {
		this.s3CdnRoot = s3CdnRoot;
	}

	public void setCdnUrl(String cdnUrl) {
		this.cdnUrl = cdnUrl;
	}

	@Override
	public String resolveStampUrl(Stamp stamp) {
		return cdnUrl + "/" + stamp.getUrl();
	}

	@Override
	public Stamp store(Stamp stamp, File file, Integer spaceId) throws IllegalStateException {
		AmazonS3Client client = createClient();
		@SuppressWarnings("deprecation")
		TransferManager tm = new TransferManager(client);
		String url = createStoredUrl(stamp, spaceId);
		String key = s3CdnRoot + "/" + url;
		try {
			PutObjectRequest request = new PutObjectRequest(bucketName, key, new FileInputStream(file), createObjectMetadata(file));
			Upload upload = tm.upload(request);
			// Blocks until the upload ends, so the url below is set only after the object is
			// written.
			upload.waitForCompletion();
		} catch (Exception e) {
			LOG.error("スタンプ用ファイルのアップロードに失敗しました。", e);
			throw new IllegalStateException(e);
		} finally {
			// Runs on success and on failure, so no transfer manager outlives the call.
			tm.shutdownNow();
		}
		stamp.setUrl(url);
		return stamp;
	}

	@Override
	public void delete(Stamp stamp) {
		AmazonS3Client client = createClient();
		try {
			client.deleteObject(bucketName, s3CdnRoot + "/" + stamp.getUrl());
		} finally {
			client.shutdown();
		}
	}

	private String createStoredUrl(Stamp stamp, Integer spaceId) {
		// Each id is hashed as its binary digit string, so space id 5 becomes md5Hex("101"). A
		// null id fails on unboxing.
		String spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId));
		String projectHash = DigestUtils.md5Hex(Integer.toBinaryString(stamp.getProjectId()));
		return spaceHash + "/stamp/" + projectHash + "/" + stamp.getId();
	}

	private AmazonS3Client createClient() {
		@SuppressWarnings("deprecation")
		AmazonS3Client client = new AmazonS3Client();
		client.setEndpoint(endPoint);
		return client;
	}

	/**
	 * The content type is read from the image bytes and the length from the file. The object is
	 * marked publicly readable, cacheable for MAX_AGE seconds and of standard storage class. An
	 * IOException becomes IllegalArgumentException.
	 */
	private ObjectMetadata createObjectMetadata(File file) {
		ObjectMetadata metadata = new ObjectMetadata();

		try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
			metadata.setContentType(ImageUtils.getContentType(input));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}

		metadata.setContentLength(file.length());

		metadata.setCacheControl("public,max-age=" + MAX_AGE);
		metadata.setHeader("x-amz-acl", "public-read");
		metadata.setHeader("x-amz-storage-class", StorageClass.Standard.toString());

		return metadata;
	}
}
