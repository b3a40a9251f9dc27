/*
 * Holds one project row of the project table, with its settings flags and its attached components,
 * versions and repository links. Several Boolean getters turn a null field into false. The chart
 * setting is stored as two flags, Gantt and burndown, which are set together and read back as
 * their conjunction. Equality uses the id, and falls back to comparing toString output when both
 * ids are null.
 */
package jp.co.cyrera.backlog.entity;

import java.util.ArrayList;
import java.util.List;

public class Project extends Entity implements Identity, DisplayOrder, Namable {
	private static final long serialVersionUID = -6372995464489630095L;
	public static final String TABLE = "project";
	public static final String key_COLUMN = "PROJECT_KEY";
	public static final String spaceId_COLUMN = "SPACE_ID";
	public static final String displayOrder_COLUMN = "DISPLAY_ORDER";
	public static final String useGantt_COLUMN = "USE_GANTT";
	public static final String useBurndown_COLUMN = "USE_BURNDOWN";
	public static final String useResolvedForChart_COLUMN = "USE_RESOLVED_FOR_CHART";

	/**
	 * Paired relation numbers and key strings, one pair for subversion and one for git. Nothing in
	 * this class reads them.
	 */
	public static final int subversion_RELNO = 0;
	public static final String subversion_RELKEYS = "ID:PROJECT_ID";
	public static final int git_RELNO = 1;
	public static final String git_RELKEYS = "ID:PROJECT_ID";

	/**
	 * 未削除
	 */
	public static final Integer AVAILABLE = Integer.valueOf(0);

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	private Integer id;

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	private Integer spaceId;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	private String key;

	public Integer getDisabled() {
		return disabled;
	}

	public void setDisabled(Integer disabled) {
		this.disabled = disabled;
	}

	/**
	 * A new project starts as available. isAvailable is true only while disabled equals 0; any
	 * other value, or null, counts as not available.
	 */
	private Integer disabled = AVAILABLE;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Defaults to an empty string, not null.
	 */
	private String name = "";

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	private String icon;
	private Integer displayOrder;
	/**
	 * A primitive, so it defaults to false. It is kept apart from disabled.
	 */
	private boolean archived;
	private Boolean useGantt;
	private Boolean useBurndown;
	private Boolean useResolvedForChart;
	private Boolean useParentChildIssue;
	private String textFormattingRule;

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public Boolean getUseGantt() {
		return useGantt;
	}

	public void setUseGantt(Boolean useGantt) {
		this.useGantt = useGantt;
	}

	public Boolean getUseBurndown() {
		return useBurndown;
	}

	public void setUseBurndown(Boolean useBurndown) {
		this.useBurndown = useBurndown;
	}

	public Boolean getUseResolvedForChart() {
		// Null reads as FALSE, so callers can unbox without a null check. The stored field stays
		// null.
		return useResolvedForChart == null ? Boolean.FALSE : useResolvedForChart;
	}

	public void setUseResolvedForChart(Boolean useResolvedForChart) {
		this.useResolvedForChart = useResolvedForChart;
	}

	/**
	 * Writes the same value, null included, to both useGantt and useBurndown.
	 */
	public void setUseChart(Boolean useChart) {
		setUseGantt(useChart);
		setUseBurndown(useChart);
	}

	/**
	 * True only when both flags are non-null and true. For example, Gantt true with burndown null
	 * gives FALSE, and true with false gives false.
	 */
	public Boolean getUseChart() {
		if (getUseGantt() == null || getUseBurndown() == null) {
			return Boolean.FALSE;
		}

		return getUseGantt() && getUseBurndown();
	}

	public Boolean getUseParentChildIssue() {
		return useParentChildIssue == null ? Boolean.FALSE : useParentChildIssue;
	}

	public void setUseParentChildIssue(Boolean useParentChildIssue) {
		this.useParentChildIssue = useParentChildIssue;
	}

	public String getTextFormattingRule() {
		return textFormattingRule;
	}

	public void setTextFormattingRule(String textFormattingRule) {
		this.textFormattingRule = textFormattingRule;
	}

	/**
	 * Starts as an empty list. setComponents replaces the reference with the list it is given.
	 */
	private List<Component> components = new ArrayList<Component>();

	public List<Component> getComponents() {
		return components;
	}

	public void setComponents(List<Component> comments) {
		this.components = comments;
	}

	private List<Version> versions = new ArrayList<Version>();
	private Subversion subversion;
	private Git git;

	public List<Version> getVersions() {
		return versions;
	}

	public void setVersions(List<Version> versions) {
		this.versions = versions;
	}

	public Subversion getSubversion() {
		return subversion;
	}

	public void setSubversion(Subversion subversion) {
		this.subversion = subversion;
	}

	public Git getGit() {
		return git;
	}

	public void setGit(Git git) {
		this.git = git;
	}

	public boolean isAvailable() {
		return AVAILABLE.equals(getDisabled());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(id);
		sb.append(",");
		sb.append("spaceId=").append(spaceId);
		sb.append(",");
		sb.append("key=").append(key);
		sb.append(",");
		sb.append("disabled=").append(disabled);
		sb.append(",");
		sb.append("name=").append(name);
		sb.append(",");
		sb.append("displayOrder=").append(displayOrder);
		sb.append(",");
		sb.append("archived=").append(archived);
		sb.append(",");
		sb.append("useGantt=").append(useGantt);
		sb.append(",");
		sb.append("useBurndown=").append(useBurndown);
		sb.append(",");
		sb.append("useParentChildIssue=").append(useParentChildIssue);
		sb.append(",");
		sb.append("textFormattingRule=").append(textFormattingRule);
		sb.append(",");
		sb.append(super.toString());

		return sb.toString();
	}

	/**
	 * When both ids are null, the projects are equal only if their toString output matches. That
	 * output covers the fields it lists plus Entity's toString, but not icon, useResolvedForChart,
	 * the lists or the repository links. When this id is set, the ids are compared. When only the
	 * other id is set, the result is false.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Project)) {
			return false;
		}

		Project castObj = (Project) obj;
		if (this.id == null && castObj.getId() == null) {
			return toString().equals(castObj.toString());
		} else {
			return this.id != null && this.id.equals(castObj.getId());
		}
	}

	/**
	 * Computes 17 × 31 + id. For example, id 5 gives 527 + 5 = 532, while a null id gives 527, so
	 * all projects without an id share that hash.
	 */
	public int hashCode() {
		int hash = 17;
		hash = hash * 31 + (this.id != null ? id.intValue() : 0);
		return hash;
	}
}
