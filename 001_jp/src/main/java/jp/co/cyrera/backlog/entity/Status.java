/*
 * Describes a status with a label and a display order. Like ServiceType, it does not extend
 * Entity. getName returns the raw label to satisfy Namable, while getLocalizedLabel looks up text
 * by id instead.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

import jp.co.cyrera.backlog.util.TextProviderUtil;

/**
 * Entity for the status table.
 */
public class Status implements Identity, Namable, Serializable, DisplayOrder {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "status";

	private Integer id;
	private String label;
	private Integer displayOrder;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	/**
	 * ローカリゼーション用のラベル "lbl.status.<id>" を返します。
	 */
	public String getName() {
		return label;
	}

	public String getLocalizedLabel() {
		// A null id gives an empty string. Otherwise, for example, id 3 looks up the key
		// "lbl.status.3".
		if (id == null) {
			return "";
		}
		return TextProviderUtil.getTextProvider().getText("lbl.status." + id);
	}

}
