/*
 * Unchecked exception that carries a storage limit and the usage measured against it; the
 * constructor sets both, and getters return them.
 */
package jp.co.cyrera.backlog.service.impl;

public class StorageLimitException  extends RuntimeException {

	private static final long serialVersionUID = 3068229550124831569L;

	private long limit;
	public void setLimit(long limit) {
		this.limit = limit;
	}
	public long getLimit() {
		return limit;
	}
	private long usage;
	public void setUsage(long usage) {
		this.usage = usage;
	}
	public long getUsage() {
		return usage;
	}

	public StorageLimitException(long limit, long usage) {
		setLimit(limit);
		setUsage(usage);
	}


}
