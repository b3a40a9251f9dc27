/*
 * Gives items an Integer display order. The default, 2147483646, sorts after most orders that are
 * set.
 */
package jp.co.cyrera.backlog.entity;

public interface DisplayOrder {
	// default
	public Integer DEFAULT_DISPLAY_ORDER = new Integer(Integer.MAX_VALUE - 1);
	
	public Integer getDisplayOrder();
	
	public void setDisplayOrder(Integer displayOrder);
}
