/*
 * Holds the per-project switches for whether a project leader may change the project leader and
 * whether the wiki list is shown as a tree. It also provides two factory methods that build
 * defaults for new and old projects. The switches are nullable Booleans, so null means not set.
 * Equality is keyed on projectId, with a whole-content comparison as fallback when no id is
 * present.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * プロジェクト設定。
 */
public class ProjectSetting extends Entity implements Serializable {

	private static final long serialVersionUID = 7628462559727686789L;
	public static final String TABLE = "project_setting";
	public static final String projectLeaderCanEditProjectLeader_COLUMN = "PROJECT_LEADER_CAN_EDIT_PROJECT_LEADER";
	public static final String useWikiTreeView_COLUMN = "USE_WIKI_TREE_VIEW";
	/**
	 * Boxed types let a setting be left unset (null), not forced to false.
	 */
	private Integer projectId;
	private Boolean projectLeaderCanEditProjectLeader;
	private Boolean useWikiTreeView;

	public Integer getProjectId() {
		return projectId;
	}
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	/**
	 * プロジェクトリーダーの変更を許可するかどうか取得します。
	 * @return trueの場合、プロジェクトリーダーはプロジェクトリーダーの変更を行えます。
	 */
	public Boolean getProjectLeaderCanEditProjectLeader() {
		return projectLeaderCanEditProjectLeader;
	}
	public void setProjectLeaderCanEditProjectLeader(Boolean projectLeaderCanEditProjectLeader) {
		this.projectLeaderCanEditProjectLeader = projectLeaderCanEditProjectLeader;
	}

	/**
	 * Wiki機能でツリーを使うかどうか取得します。
	 * @return Wiki一覧をツリー表示するかどうか
	 */
	public Boolean getUseWikiTreeView() {
		return useWikiTreeView;
	}
	public void setUseWikiTreeView(Boolean useWikiTreeView) {
		this.useWikiTreeView = useWikiTreeView;
	}

	/**
	 * Leaves projectId null, unlike the old-project factory, and turns the wiki tree view on.
	 */
	public static ProjectSetting getDefaultSettingForNewProject() {
		final ProjectSetting defaultSetting = new ProjectSetting();
		defaultSetting.setProjectLeaderCanEditProjectLeader(Boolean.TRUE);
		defaultSetting.setProjectLeaderCanEditProjectLeader(Boolean.FALSE);
		defaultSetting.setUseWikiTreeView(Boolean.TRUE);
		return defaultSetting;
	}

	/**
	 * Built for a project that already has an id: both switches are off and the given id is
	 * carried over.
	 */
	public static ProjectSetting getDefaultSettingForOldProject(Integer projectId) {
		final ProjectSetting defaultSetting = new ProjectSetting();
		defaultSetting.setProjectId(projectId);
		defaultSetting.setProjectLeaderCanEditProjectLeader(Boolean.FALSE);
		defaultSetting.setUseWikiTreeView(Boolean.FALSE);
		return defaultSetting;
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("projectId=").append(projectId);
		sb.append(",");
		sb.append("projectLeaderCanEditProjectLeader=").append(projectLeaderCanEditProjectLeader);
		sb.append(",");
		sb.append("useWikiTreeView=").append(useWikiTreeView);
		sb.append(",");
		sb.append(super.toString());
		return sb.toString();
	}

	public boolean equals(final Object obj) {
		if (! (obj instanceof ProjectSetting)) {
			return false;
		}

		final ProjectSetting castObj = (ProjectSetting) obj;
		// With no id on either side, the objects are compared through their full toString text,
		// which includes the inherited part.
		if (projectId == null && castObj.getProjectId() == null) {
			return toString().equals(castObj.toString());
		}

		// Once either id is present, only ids count. A null id on this object gives false even if
		// the other has an id.
		return getProjectId() != null && getProjectId().equals(castObj.getProjectId());
	}

	/**
	 * Only projectId feeds the hash, which keeps it consistent with equals: id 5 gives 17*31+5 =
	 * 532, and a null id gives 527.
	 */
	public int hashCode() {
		int hash = 17;
		hash = hash * 31 + (projectId != null ? projectId.intValue() : 0);
		return hash;
	}
}
