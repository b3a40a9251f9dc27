/*
 * Carries one user together with that user's membership in a project: the project id, the
 * membership's created and updated times, a leader flag and an optional related project mail
 * record. The constants describe the project mail relation. Its keys pair this row's ID with
 * USER_ID and its PROJECT_ID with PROJECT_ID. isProjectMailNull is the single check for whether a
 * usable mail record is attached.
 */
package jp.co.cyrera.backlog.dto;

import java.util.Date;

import jp.co.cyrera.backlog.entity.ProjectMail;
import jp.co.cyrera.backlog.entity.User;

/**
 * ユーザーテーブルとプロジェクトユーザーテーブルを結合したエンティティ
 */
public class ProjectUserDto
	extends
		User {

	private static final long serialVersionUID = -5510646660515867106L;
	/**
	 * プロジェクトIDカラム
	 */
	public static final String projectId_COLUMN = "PROJECT_ID";
	/**
	 * プロジェクトメールの関連番号
	 */
	public static final int projectMail_RELNO = 2;
	/**
	 * プロジェクトメール関連のキー
	 */
	public static final String projectMail_RELKEYS = "ID:USER_ID,PROJECT_ID:PROJECT_ID";
	/**
	 * プロジェクトID
	 */
	private Integer projectId;
	/**
	 * プロジェクトメール
	 */
	private ProjectMail projectMail;
	/**
	 * プロジェクトユーザー追加日時
	 */
	private Date projectUserCreated;
	/**
	 * プロジェクトユーザー更新日時
	 */
	private Date projectUserUpdated;
	/**
	 * プロジェクトユーザーがプロジェクトリーダーか、プロジェクトメンバーかを表すフラグ
	 */
	private Boolean projectLeader;

	/**
	 * プロジェクトIDを取得します。
	 * @return プロジェクトID
	 */
	public Integer getProjectId() {
		return this.projectId;
	}

	/**
	 * プロジェクトIDを設定します。
	 * @param projectId プロジェクトID
	 */
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	/**
	 * プロジェクトメールを取得します。
	 * @return プロジェクトメール
	 */
	public ProjectMail getProjectMail() {
		return this.projectMail;
	}

	/**
	 * プロジェクトメールを設定します。
	 * @param projectMail プロジェクトメール
	 */
	public void setProjectMail(ProjectMail projectMail) {
		this.projectMail = projectMail;
	}

	/**
	 * プロジェクトユーザー追加日時を取得します。
	 * @return プロジェクトユーザー追加日時
	 */
	public Date getProjectUserCreated() {
		return this.projectUserCreated;
	}

	/**
	 * プロジェクトユーザー追加日時を設定します。
	 * @param projectUserCreated プロジェクトユーザー追加日時
	 */
	public void setProjectUserCreated(Date projectUserCreated) {
		this.projectUserCreated = projectUserCreated;
	}

	/**
	 * プロジェクトユーザー更新日時を取得します。
	 * @return プロジェクトユーザー更新日時
	 */
	public Date getProjectUserUpdated() {
		return this.projectUserUpdated;
	}

	/**
	 * プロジェクトユーザー更新日時を設定します。
	 * @param projectUserUpdated プロジェクトユーザー更新日時
	 */
	public void setProjectUserUpdated(Date projectUserUpdated) {
		this.projectUserUpdated = projectUserUpdated;
	}

	/**
	 * プロジェクトユーザーがプロジェクトリーダーか、プロジェクトメンバーかを表すフラグを取得します。
	 * @return プロジェクトユーザーがプロジェクトリーダーか、プロジェクトメンバーかを表すフラグ
	 */
	public Boolean getProjectLeader() {
		// Returns the Boolean as stored, so it is null when the flag was never set. Unboxing it
		// directly would then throw a NullPointerException.
		return this.projectLeader;
	}

	/**
	 * プロジェクトユーザーがプロジェクトリーダーか、プロジェクトメンバーかを表すフラグを設定します。
	 * @param projectLeader プロジェクトユーザーがプロジェクトリーダーか、プロジェクトメンバーかを表すフラグ
	 */
	public void setProjectLeader(Boolean projectLeader) {
		this.projectLeader = projectLeader;
	}

	public boolean isProjectMailNull() {
		// Treats a mail object whose created time is null the same as no mail at all. Callers
		// therefore need one check instead of two.
		return (projectMail == null) || (projectMail.getCreated() == null);
	}

}
