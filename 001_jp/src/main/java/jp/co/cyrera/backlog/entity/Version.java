/*
 * Carries one version row of a project, with dates, an archived flag and a display order, and
 * provides referenceDateComparator to sort versions. The comparator puts dated versions first in
 * date order, then undated ones, and breaks ties by id, with null ids last.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Comparator;
import java.util.Date;

/**
 * Entity for the version table.
 */
public class Version extends Entity implements Identity, Namable, DisplayOrder {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "version";

	public static final int project_RELNO = 0;
	public static final String project_RELKEYS = "PROJECT_ID:ID";

	/**
	 * 期限日の早い順(期限日の無いものは後ろ)、同じなら ID 順に並べます。
	 */
	public static final Comparator<Version> referenceDateComparator = new Comparator<Version>() {
		@Override
		public int compare(Version v1, Version v2) {
			Date d1 = v1.getReferenceDate();
			Date d2 = v2.getReferenceDate();
			// When just one date is null, that version sorts after the other; when both are null,
			// or when the dates are equal, control falls through to the id comparison.
			if (d1 == null || d2 == null) {
				if (d1 != d2) {
					return d1 == null ? 1 : -1;
				}
			} else if (d1.compareTo(d2) != 0) {
				return d1.compareTo(d2);
			}
			Integer i1 = v1.getId();
			Integer i2 = v2.getId();
			// Null ids sort last in the same way, and two null ids compare equal; inside this
			// branch i1 == i2 is true only when both are null. For example, (day 5, id 3), (no
			// date, id 1) and (day 5, id 2) sort to id 2, id 3, then id 1.
			if (i1 == null || i2 == null) {
				return i1 == i2 ? 0 : (i1 == null ? 1 : -1);
			}
			return i1.compareTo(i2);
		}
	};

	private Integer id;
	private Integer projectId;
	private String name;
	private String description;
	private Date startDate;
	private Date referenceDate;
	/**
	 * A primitive boolean, so a new Version starts as not archived rather than null.
	 */
	private boolean archived;
	private Integer displayOrder;
	private Project project;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getReferenceDate() {
		return referenceDate;
	}

	public void setReferenceDate(Date referenceDate) {
		this.referenceDate = referenceDate;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

}
