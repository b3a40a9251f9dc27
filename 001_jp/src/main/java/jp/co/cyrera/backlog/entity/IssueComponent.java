/*
 * Links an issue to a component, inheriting the link fields and adding the related Component
 * object.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the issue_component table.
 */
public class IssueComponent extends AbstractIssueLink {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_component";

	public static final int component_RELNO = 0;
	/**
	 * Joins the LINK_ID column to the ID of the component held in the component field.
	 */
	public static final String component_RELKEYS = "LINK_ID:ID";

	private Component component;

	public Component getComponent() {
		return component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}

}
