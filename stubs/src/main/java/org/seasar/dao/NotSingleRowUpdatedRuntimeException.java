/*
 * Stand-in for S2Dao's NotSingleRowUpdatedRuntimeException (not served by any registry): thrown
 * when an automatic update or delete touched another number of rows than one, e.g. a bean whose
 * TIMESTAMP_PROPERTY no longer matches the row (optimistic locking).
 */
package org.seasar.dao;

public class NotSingleRowUpdatedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Object bean;

	private final int rows;

	public NotSingleRowUpdatedRuntimeException(Object bean, int rows) {
		super("Not a single row updated (" + rows + " rows): " + bean);
		this.bean = bean;
		this.rows = rows;
	}

	public Object getBean() {
		return bean;
	}

	public int getRows() {
		return rows;
	}
}
