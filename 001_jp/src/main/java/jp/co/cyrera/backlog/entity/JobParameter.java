/*
 * Maps one row of the job_parameter table: a name and value pair attached to a job queue entry.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the job_parameter table.
 */
public class JobParameter extends Entity implements BigIdentity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "job_parameter";

	private Long id;
	private Long jobQueueId;
	private String name;
	/**
	 * Values are kept as strings, so callers convert them to other types themselves.
	 */
	private String value;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
