/*
 * Records a change to a wiki page as a job to be processed later. Each of the three static
 * factories builds a job for a page id, sets its type code and stamps its creation time from
 * ClockWrapper.now(). The id, type and created fields live in AbstractJob.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

import jp.co.cyrera.backlog.util.ClockWrapper;

/**
 * Wikiページ更新ジョブエンティティ。
 * 
 */
public class JobPageUpdated extends AbstractJob implements BigIdentity,
		Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -5790132095135837265L;

	// TABLE定数
	public static final String TABLE = "job_page_updated";

	private Integer pageId;

	public static JobPageUpdated createJobCreated(Integer pageId) {
		JobPageUpdated job = new JobPageUpdated();
		job.setPageId(pageId);
		// 1: 作成
		job.setType(1);
		// The timestamp is taken when the factory is called, so the job's created value is the
		// moment the job was built, not when it is stored.
		job.setCreated(ClockWrapper.now());
		return job;
	}

	public static JobPageUpdated createJobUpdated(Integer pageId) {
		JobPageUpdated job = new JobPageUpdated();
		job.setPageId(pageId);
		// 2: 更新
		job.setType(2);
		job.setCreated(ClockWrapper.now());
		return job;
	}

	public static JobPageUpdated createJobDeleted(Integer pageId) {
		JobPageUpdated job = new JobPageUpdated();
		job.setPageId(pageId);
		// 3: 削除
		job.setType(3);
		job.setCreated(ClockWrapper.now());
		return job;
	}

	public Integer getPageId() {
		return pageId;
	}

	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	/**
	 * Lists id, pageId, type and created, but unlike the other entities it does not append
	 * super.toString().
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(getId());
		sb.append(",");
		sb.append("pageId=").append(pageId);
		sb.append(",");
		sb.append("type=").append(getType());
		sb.append(",");
		sb.append("created=").append(getCreated());
		return sb.toString();
	}

}
