/*
 * Serializable base for job rows with a Long id, an Integer type code and a creation time;
 * isTypeDeleted is its one derived check.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * ジョブテーブル(job_page_updated, job_shared_file_updated)の基底クラス。type: 1 作成, 2 更新, 3 削除
 */
public abstract class AbstractJob implements BigIdentity, Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Integer type;
	private Date created;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * Null-safe: a null type returns false, type 3 returns true, and types 1 and 2 return false.
	 */
	public boolean isTypeDeleted() {
		// 3: 削除
		return type != null && type.intValue() == 3;
	}

}
