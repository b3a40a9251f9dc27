/*
 * Extends Party with the extra columns of a project-party row: the project id, plus the created
 * and updated times of the project-party row itself. Those times have fields of their own, apart
 * from anything inherited. All the added members are plain accessors with no checks.
 */
package jp.co.cyrera.backlog.dto;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Party;

public class ProjectPartyDto
	extends
		Party {

	private static final long serialVersionUID = -305916424706113407L;
	/**
	 * プロジェクトIDカラム
	 */
	public static final String projectId_COLUMN = "PROJECT_ID";
	/**
	 * プロジェクトID
	 */
	private Integer projectId;
	/**
	 * プロジェクトパーティ追加日時
	 */
	private Date projectPartyCreated;
	/**
	 * プロジェクトパーティ更新日時
	 */
	private Date projectPartyUpdated;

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
	 * プロジェクトパーティ追加日時を取得します。
	 * @return プロジェクトパーティ追加日時
	 */
	public Date getProjectPartyCreated() {
		return this.projectPartyCreated;
	}

	/**
	 * プロジェクトパーティ追加日時を設定します。
	 * @param projectPartyCreated プロジェクトパーティ追加日時
	 */
	public void setProjectPartyCreated(Date projectPartyCreated) {
		// The Date reference is stored as given, so the caller and this object share the same
		// mutable instance.
		this.projectPartyCreated = projectPartyCreated;
	}

	/**
	 * プロジェクトパーティ更新日時を取得します。
	 * @return プロジェクトパーティ更新日時
	 */
	public Date getProjectPartyUpdated() {
		return this.projectPartyUpdated;
	}

	/**
	 * プロジェクトパーティ更新日時を設定します。
	 * @param projectPartyUpdated プロジェクトパーティ更新日時
	 */
	public void setProjectPartyUpdated(Date projectPartyUpdated) {
		this.projectPartyUpdated = projectPartyUpdated;
	}

}
