/*
 * Maps one row of the job_fail_cause table, holding the cause text for a job queue entry under a
 * Long id.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the job_fail_cause table.
 */
public class JobFailCause extends Entity implements BigIdentity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "job_fail_cause";

	private Long id;
	/**
	 * Long, matching the Long id of JobQueue.
	 */
	private Long jobQueueId;
	private String cause;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getJobQueueId() {
		return jobQueueId;
	}

	public void setJobQueueId(Long jobQueueId) {
		this.jobQueueId = jobQueueId;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

}
