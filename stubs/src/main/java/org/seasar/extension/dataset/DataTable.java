// Stand-in for Seasar2's DataTable (not served by any registry): rows read from a table source.
package org.seasar.extension.dataset;

public interface DataTable {

	int getRowSize();

	DataRow getRow(int index);
}
