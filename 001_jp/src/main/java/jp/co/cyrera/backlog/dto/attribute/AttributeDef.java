/*
 * Base for custom attribute definitions. It copies the common columns out of an Attribute entity,
 * and the static create picks the concrete subclass through AttributeType by the attribute's type
 * id. Subclasses supply their field type and their type-specific property JSON. The base writes
 * the shared fields as a JSON fragment and can append a subclass fragment after it. Definitions
 * sort by display order, then by id.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Attribute;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public abstract class AttributeDef extends JSONSupport implements Comparable<AttributeDef> {

	private static final long serialVersionUID = -6821102114858040540L;

	/**
	 * {@link #toPropertyJson()}以外のプロパティをJSON化したもの
	 */
	private static final String JSON_FORMAT = "\"id\": %d, \"projectId\": %d, "
			+ "\"attributeTypeId\": %d, \"required\": %b, \"label\": \"%s\", \"description\": \"%s\", \"displayOrder\" : %d, \"updated\" : %d";

	private Integer id;

	private Integer projectId;

	private Integer attributeTypeId;

	private Boolean required;

	private String label;

	private String description;

	private Integer displayOrder;

	private Timestamp updated;

	private Boolean useIssueType;

	/**
	 * Package-private; create reaches the subclasses through AttributeType.convertDef.
	 */
	AttributeDef(Attribute attr) {
		this.id = attr.getId();
		this.projectId = attr.getProjectId();
		this.attributeTypeId = attr.getAttributeTypeId();
		this.required = attr.getRequired();
		this.label = attr.getLabel();
		this.description = attr.getDescription();
		this.displayOrder = attr.getDisplayOrder();
		this.updated = attr.getUpdated();
		this.useIssueType = attr.getUseIssueType();
	}

	public Integer getId() {
		return id;
	}

	public Integer getAttributeTypeId() {
		return attributeTypeId;
	}

	/**
	 * この属性のタイプを取得
	 */
	public abstract Integer getAttributeFieldTypeId();

	public boolean isRequired() {
		// A null required flag counts as not required.
		return required != null ? required.booleanValue() : false;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public Integer getProjectId() {
		return projectId;
	}

	/**
	 * @return updated
	 */
	public Timestamp getUpdated() {
		return updated;
	}

	public Boolean isUseIssueType() {
		return useIssueType;
	}

	/**
	 * @param updated セットする updated
	 */
	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	/**
	 * Wraps the subclass's property fragment in braces. A null or empty fragment yields null
	 * rather than "{}".
	 */
	public String getPropertyJson() {
		String propertyJson = toPropertyJson();
		if (StringUtils.isNotEmpty(propertyJson)) {
			return "{" + propertyJson + "}";
		} else {
			return null;
		}
	}

	protected abstract String toPropertyJson();

	@SuppressWarnings("unchecked")
	public static <T extends AttributeDef> T create(Attribute attr) {
		if (attr == null) {
			return null;
		}

		AttributeType type = AttributeType.get(attr.getAttributeTypeId());
		if (type == null) {
			throw new IllegalArgumentException("AttributeType not found for " + attr.getAttributeTypeId());
		}

		try {
			return (T) type.convertDef(attr);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int compareTo(AttributeDef o) {
		// Returning -1 puts a null argument after this one. Both objects need a non-null
		// displayOrder and id. For example, orders 1 and 1 with ids 5 and 3 put id 3 first.
		if (o == null) {
			return -1;
		}
		int disp = displayOrder.compareTo(o.displayOrder);
		return disp != 0 ? disp : id.compareTo(o.id);
	}

	@Override
	protected String getJSONBody() {
		return getJSONBase();
	}

	protected String getJSONBase() {
		// updated must be non-null, because it is written as epoch milliseconds through getTime.
		return String.format(JSON_FORMAT, this.id, this.projectId, this.attributeTypeId, this.required, escape(this.label),
				escape(this.description), this.displayOrder, this.updated.getTime());
	}

	/**
	 * Returns the base fragment, followed by ", " and append when append is non-empty, for
	 * subclasses to add their own fields.
	 */
	protected String appendJSON(String append) {
		String ret = getJSONBase();
		if (append != null && append.length() > 0) {
			return ret + ", " + append;
		} else {
			return ret;
		}
	}

	protected void validateJson(Attribute attr) {
		String json = attr.getPropertyJson();
		if (json == null || json.length() == 0) {
			throw new AttributeRuntimeException("error.attribute.property.notfound");
		}
	}

	/**
	 * Throws AttributeRuntimeException with errormsg as the message key unless value equals one of
	 * the candidates. With no candidates it always throws.
	 */
	protected void validateIntValue(int value, String errormsg, int... candidates) {
		int len = candidates.length;
		boolean ok = false;
		for (int i = 0; i < len; i++) {
			if (value == candidates[i]) {
				ok = true;
				break;
			}
		}
		if (!ok) {
			throw new AttributeRuntimeException(errormsg);
		}
	}

	/**
	 * Keyed by id, so a later definition with the same id replaces an earlier one.
	 */
	public static final Map<Integer, AttributeDef> toMap(List<AttributeDef> attributes) {
		Map<Integer, AttributeDef> ret = new HashMap<Integer, AttributeDef>(attributes.size());
		for (AttributeDef attr : attributes) {
			ret.put(attr.getId(), attr);
		}
		return ret;
	}

	/**
	 * ソート用インデックス名を返す。
	 */
	public String toSortName() {
		// An unknown attributeTypeId makes get return null, which throws NullPointerException
		// here.
		return AttributeType.get(attributeTypeId).toSortName(id);
	}
}
