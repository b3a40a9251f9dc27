/*
 * Deletes expired job queue entries through JobQueueService, filtered by the status and
 * daysToExpire parameters from the job context, and logs start and end under the context's log
 * prefix.
 */
package jp.co.cyrera.backlog.job;

import jp.co.cyrera.backlog.service.job.JobQueueService;

public class DeleteJobQueueJob extends AbstractJob implements Job {

	public static final String PARAM_STATUS = "status";
	public static final String PARAM_DAYS_TO_EXPIRE = "daysToExpire";

	private JobQueueService jobQueueService;
	private Integer deleteLimit;

	public void setJobQueueService(JobQueueService jobQueueService) {
		this.jobQueueService = jobQueueService;
	}

	public void setDeleteLimit(Integer deleteLimit) {
		this.deleteLimit = deleteLimit;
	}

	public void exeute(JobContext jobContext) {

		String logprefix = jobContext.buildLogPrefix();

		Integer status = jobContext.getParameterAsInteger(PARAM_STATUS);
		Integer daysToExpire = jobContext.getParameterAsInteger(PARAM_DAYS_TO_EXPIRE);

		if (log.isInfoEnabled()) {
			log.info(logprefix + "delete start.");
		}

		// When no deleteLimit was configured, 1000000 is passed to the service as the delete
		// limit.
		int deleteLimit = this.deleteLimit != null ? this.deleteLimit : 1000000;
		jobQueueService.deleteExpireds(status, daysToExpire, deleteLimit);

		if (log.isInfoEnabled()) {
			log.info(logprefix + "delete end.");
		}
	}
}
