/*
 * Links one issue to one shared file as a row of issue_shared_file_link, identified by the issue
 * id and shared file id pair named by the column constants. An optional SharedFile object can be
 * attached for the linked file. It is filled separately from sharedFileId, and setting one does
 * not change the other.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * 共有ファイル連携エンティティ。
 * 
 * 
 */
public class IssueSharedFileLink extends Entity implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6104414752240776782L;

	// TABLE定数
	public static final String TABLE = "issue_shared_file_link";

	// COLUMN定数
	public static final String issueId_COLUMN = "ISSUE_ID";
	public static final String sharedFileId_COLUMN = "SHARED_FILE_ID";

	// リレーション
	public static final int sharedFile_RELNO = 0;
	/**
	 * Relation 0 joins this row's SHARED_FILE_ID to the ID of the shared file row that ends up in
	 * the sharedFile field.
	 */
	public static final String sharedFile_RELKEYS = "SHARED_FILE_ID:ID";

	private Integer issueId;

	private Integer sharedFileId;

	/**
	 * Null until a caller sets it, and toString leaves it out, printing only the two ids.
	 */
	private SharedFile sharedFile;

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	public Integer getSharedFileId() {
		return sharedFileId;
	}

	public void setSharedFileId(Integer sharedFileId) {
		this.sharedFileId = sharedFileId;
	}

	public SharedFile getSharedFile() {
		return sharedFile;
	}

	public void setSharedFile(SharedFile sharedFile) {
		this.sharedFile = sharedFile;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("issueId=").append(issueId);
		sb.append(",");
		sb.append("sharedFileId=").append(sharedFileId);
		sb.append(",");
		sb.append(super.toString());
		return sb.toString();
	}

}
