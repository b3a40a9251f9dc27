package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * Value held in a changelog or built by the code; not a table of its own.
 */
public class AttributeProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer attributeTypeId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getAttributeTypeId() {
		return attributeTypeId;
	}

	public void setAttributeTypeId(Integer attributeTypeId) {
		this.attributeTypeId = attributeTypeId;
	}

}
