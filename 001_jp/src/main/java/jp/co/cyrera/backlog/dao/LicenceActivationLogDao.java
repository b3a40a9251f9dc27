/*
 * Declares a single insert for licence activation log rows, with no reads.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.LicenceActivationLog;

public interface LicenceActivationLogDao {
	public static final Class<?> BEAN = LicenceActivationLog.class;

	public void insert(LicenceActivationLog licenceActivationLog);
}
