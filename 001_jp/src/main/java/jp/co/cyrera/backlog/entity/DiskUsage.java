/*
 * Stores how much storage one project uses for one kind of content. The kind is an int code from
 * the TYPE_ constants and the amount is a long. Equality and hashing use only the project id.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

public class DiskUsage implements Serializable {
	
	private static final long serialVersionUID = -1818402384021188956L;
	
	public static final int TYPE_FILE_SHARING = 1;
	public static final int TYPE_SUBVERSION = 2;
	public static final int TYPE_ISSUE_ATTACHMENT = 3;
	public static final int TYPE_WIKI_ATTACHMENT = 4;
	public static final int TYPE_GIT = 5;
	public static final int TYPE_PULL_REQUEST_ATTACHMENT = 6;
	
	public static final String TABLE = "disk_usage";
	public static final String TIMESTAMP_PROPERTY = "updated";
	
	private Integer projectId;
	/**
	 * Expected to be one of TYPE_FILE_SHARING through TYPE_PULL_REQUEST_ATTACHMENT, 1 to 6;
	 * nothing here checks the range.
	 */
	private int type; // type of amount used
	private long amount;
	private Timestamp updated;
	
	public Integer getProjectId() {
		return projectId;
	}
	
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public long getAmount() {
		return amount;
	}
	
	public void setAmount(long amount) {
		this.amount = amount;
	}
	
	public Timestamp getUpdated() {
		return updated;
	}
	
	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}
	
	public boolean isSubversion() {
		return type == TYPE_SUBVERSION;
	}
	
	public boolean isFileSharing() {
		return type == TYPE_FILE_SHARING;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		DiskUsage castObj = (DiskUsage)obj;
		// Type and amount are ignored, so Subversion and Git usage of project 7 compare equal, and
		// a HashSet keeps only one of them.
		return Objects.equals(projectId, castObj.getProjectId());
	}
	
	@Override
	public int hashCode() {
		// Matches equals by hashing only projectId; a null id hashes to 0.
		return Objects.hashCode(projectId);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("projectId=").append(projectId);
		sb.append(",");
		sb.append("amount=").append(amount);
		sb.append(",");
		sb.append("updated=").append(updated);
		return sb.toString();
	}
	
}
