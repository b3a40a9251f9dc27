/*
 * Row of the attribute table: project, type id, a JSON property string, label, description, a
 * required flag and a display order.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the attribute table.
 */
public class Attribute extends Entity implements Identity, DisplayOrder {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "attribute";

	private Integer id;
	private Integer projectId;
	private Integer attributeTypeId;
	/**
	 * Raw JSON text that this class neither parses nor validates.
	 */
	private String propertyJson;
	/**
	 * The only field with a default: useIssueType starts as false, while required and the other
	 * boxed fields start as null.
	 */
	private Boolean useIssueType = false;
	private String label;
	private String description;
	/**
	 * Boxed Boolean, so callers must handle null as well as true and false.
	 */
	private Boolean required;
	/**
	 * Boxed Integer, null until set.
	 */
	private Integer displayOrder;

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

	public Integer getAttributeTypeId() {
		return attributeTypeId;
	}

	public void setAttributeTypeId(Integer attributeTypeId) {
		this.attributeTypeId = attributeTypeId;
	}

	public String getPropertyJson() {
		return propertyJson;
	}

	public void setPropertyJson(String propertyJson) {
		this.propertyJson = propertyJson;
	}

	public Boolean getUseIssueType() {
		return useIssueType;
	}

	public void setUseIssueType(Boolean useIssueType) {
		this.useIssueType = useIssueType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

}
