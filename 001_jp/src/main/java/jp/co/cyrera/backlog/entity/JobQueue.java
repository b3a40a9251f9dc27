/*
 * Maps one row of the job_queue table: a named job with a status code and start and finish times.
 * The nested Status class holds the integer codes the status field takes.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

/**
 * Entity for the job_queue table.
 */
public class JobQueue extends Entity implements BigIdentity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "job_queue";

	private Long id;
	private String jobName;
	/**
	 * New instances start as Status.WAITING, which is 0, without any setter call.
	 */
	private Integer status = Status.WAITING;
	private Date started;
	private Date finished;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getStarted() {
		return started;
	}

	public void setStarted(Date started) {
		this.started = started;
	}

	public Date getFinished() {
		return finished;
	}

	public void setFinished(Date finished) {
		this.finished = finished;
	}

	/**
	 * ジョブの状態。job_queue.status の値です。
	 */
	public static final class Status {
		/**
		 * The states run from 0 to 3; they are boxed Integer constants, so compare them with the
		 * status field using equals.
		 */
		public static final Integer WAITING = 0;
		public static final Integer PROCESSING = 1;
		public static final Integer FINISHED_SUCCESS = 2;
		public static final Integer FINISHED_FAIL = 3;

		/**
		 * Private constructor, so the class only serves as a holder of constants.
		 */
		private Status() {
		}
	}

}
