// Stand-in for Seasar2's DataRow (not served by any registry): one row, read by column name.
package org.seasar.extension.dataset;

public interface DataRow {

	/** The value of the column (name case-insensitive); fails for a column the table lacks. */
	Object getValue(String columnName);
}
