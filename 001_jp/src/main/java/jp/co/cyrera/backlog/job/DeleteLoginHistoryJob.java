/*
 * Removes old login history for one user by passing the userId, daysToExpire and keepCount
 * parameters to LoginHistoryService, logging start and end under the context's prefix.
 */
package jp.co.cyrera.backlog.job;

import jp.co.cyrera.backlog.service.LoginHistoryService;

public class DeleteLoginHistoryJob extends AbstractJob implements Job {

	public static final String PARAM_USER_ID = "userId";
	public static final String PARAM_KEEP_COUNT = "keepCount";
	public static final String PARAM_DAYS_TO_EXPIRE = "daysToExpire";

	private LoginHistoryService loginHistoryService;

	public void setLoginHistoryService(LoginHistoryService loginHistoryService) {
		this.loginHistoryService = loginHistoryService;
	}

	public void exeute(JobContext jobContext) {
		String logprefix = jobContext.buildLogPrefix();

		Integer userId = jobContext.getParameterAsInteger(PARAM_USER_ID);
		// keepCount is unboxed into an int, so a null from the context throws NullPointerException
		// before anything is deleted; userId and daysToExpire stay boxed and reach the service as
		// given.
		int keepCount = jobContext.getParameterAsInteger(PARAM_KEEP_COUNT);
		Integer daysToExpire = jobContext.getParameterAsInteger(PARAM_DAYS_TO_EXPIRE);

		if (log.isInfoEnabled()) {
			log.info(logprefix + "delete start.");
		}

		loginHistoryService.deleteOldRecordsByUserId(userId, daysToExpire, keepCount);

		if (log.isInfoEnabled()) {
			log.info(logprefix + "delete end.");
		}
	}
}
