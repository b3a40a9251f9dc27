/*
 * Describes one file attached to a pull request, built either empty for loading, from an uploaded
 * temporary file, or from a temporary attachment whose bytes are already in memory. The two source
 * constructors fill tmpFile or tmpContent, which have no setters, so only construction decides
 * where the bytes come from.
 */
package jp.co.cyrera.backlog.entity;

import java.io.File;

import jp.co.cyrera.backlog.support.upload.UploadSupport.TmpFile;

/**
 * Entity for the pull_request_attachment table.
 */
public class PullRequestAttachment extends Entity implements Identity, Attachable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "pull_request_attachment";

	private Integer id;
	private Integer pullRequestId;
	private String name;
	private Integer size;
	/**
	 * Set only by callers; neither source constructor fills it.
	 */
	private String path;
	private File tmpFile;
	private byte[] tmpContent;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPullRequestId() {
		return pullRequestId;
	}

	public void setPullRequestId(Integer pullRequestId) {
		this.pullRequestId = pullRequestId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public File getTmpFile() {
		return tmpFile;
	}

	public byte[] getTmpContent() {
		return tmpContent;
	}

	public PullRequestAttachment() {
	}

	/**
	 * アップロードされた一時ファイルから作ります。保存するときはそのファイルを読みます。
	 */
	public PullRequestAttachment(TmpFile tmpFile) {
		this.name = tmpFile.getName();
		// The size from the upload is narrowed to int by this cast.
		this.size = (int) tmpFile.getSize();
		// Only the path is copied into a new File; the TmpFile object itself is not kept.
		this.tmpFile = new File(tmpFile.getPath());
	}

	/**
	 * 一時添付ファイル(API で先に送られたもの)から作ります。保存するときはその内容を書きます。
	 */
	public PullRequestAttachment(TemporaryAttachment temporaryAttachment) {
		this.name = temporaryAttachment.getName();
		this.size = temporaryAttachment.getSize();
		this.tmpContent = temporaryAttachment.getContent();
	}

}
