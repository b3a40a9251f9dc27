/*
 * Holds explicitly given creator, creation time and updater values. Every setter also switches
 * importMode on, and nothing switches it off, so only a new instance starts with importMode false.
 */
package jp.co.cyrera.backlog.util;

import java.util.Date;

public class OperationInfo {

	private boolean importMode;
	private Integer createdUserId;
	private Date created;
	private Integer updatedUserId;

	public boolean isImportMode() {
		return importMode;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
		this.importMode = true;
	}

	public Integer getCreatedUserId() {
		return createdUserId;
	}

	public void setCreatedUserId(Integer createdUserId) {
		this.createdUserId = createdUserId;
		this.importMode = true;
	}

	public Integer getUpdatedUserId() {
		return updatedUserId;
	}

	public void setUpdatedUserId(Integer updatedUserId) {
		this.updatedUserId = updatedUserId;
		this.importMode = true;
	}
}
