/*
 * Keeps stamp images as local files. store copies the file and records its relative path on the
 * stamp, and resolveStampUrl and delete both build on that recorded path, so store must have run
 * on a stamp before either is used.
 */
package jp.co.cyrera.backlog.service.impl;

import java.io.File;
import java.io.IOException;

import jp.co.cyrera.backlog.entity.Stamp;
import jp.co.cyrera.backlog.service.StampStorage;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Local-file counterpart of StampS3Storage (s3.* = false): the image goes to stampHome/&lt;url&gt;
 * and is served from stampUrl/&lt;url&gt;, with the same url layout as the S3 storage.
 */
public class StampLocalFileStorage implements StampStorage {

	private String stampHome;
	private String stampUrl;

	public void setStampHome(String stampHome) {
		this.stampHome = stampHome;
	}

	public String getStampHome() {
		return stampHome;
	}

	public void setStampUrl(String stampUrl) {
		this.stampUrl = stampUrl;
	}

	@Override
	public String resolveStampUrl(Stamp stamp) {
		return stampUrl + "/" + stamp.getUrl();
	}

	@Override
	public Stamp store(Stamp stamp, File file, Integer spaceId) throws IllegalStateException {
		// The path is the md5 hex of spaceId's binary string, "/stamp/", the md5 hex of the
		// project id's binary string, "/", and the stamp id. For spaceId 5, the hash input is
		// "101". The stamp's id and project id must be set before this call.
		String url = DigestUtils.md5Hex(Integer.toBinaryString(spaceId)) + "/stamp/"
				+ DigestUtils.md5Hex(Integer.toBinaryString(stamp.getProjectId())) + "/" + stamp.getId();
		try {
			// FileUtils.copyFile creates missing parent directories; an IOException becomes
			// IllegalStateException, and the url is set on the stamp only after the copy succeeds.
			FileUtils.copyFile(file, new File(stampHome, url));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		stamp.setUrl(url);
		return stamp;
	}

	@Override
	public void delete(Stamp stamp) {
		// deleteQuietly does not throw, whether the file is missing or cannot be removed.
		FileUtils.deleteQuietly(new File(stampHome, stamp.getUrl()));
	}
}
