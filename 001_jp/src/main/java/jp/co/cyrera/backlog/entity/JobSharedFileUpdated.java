/*
 * Records a change to a shared file as a job that carries only the file id; id, type and created
 * come from AbstractJob. There are no factory methods here, so the caller must set type and
 * created itself.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * 共有ファイル更新ジョブエンティティ。
 * 
 */
public class JobSharedFileUpdated extends AbstractJob implements BigIdentity,
		Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 2373918252739489738L;

	// TABLE定数
	public static final String TABLE = "job_shared_file_updated";

	private Integer sharedFileId;

	public Integer getSharedFileId() {
		return sharedFileId;
	}

	public void setSharedFileId(Integer sharedFileId) {
		this.sharedFileId = sharedFileId;
	}

	/**
	 * Prints the inherited fields first and the file id last, and does not append
	 * super.toString().
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(getId());
		sb.append(",");
		sb.append("type=").append(getType());
		sb.append(",");
		sb.append("created=").append(getCreated());
		sb.append(",");
		sb.append("sharedFileId=").append(sharedFileId);
		return sb.toString();
	}
}
