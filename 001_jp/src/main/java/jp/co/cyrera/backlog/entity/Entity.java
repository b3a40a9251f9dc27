/*
 * Base class for stored records, holding who created and last updated a row and when. It has
 * column-name constants for the two user ids, and its toString output is appended to by
 * subclasses.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public class Entity implements Serializable {
	
	private static final long serialVersionUID = -4489976007996724450L;
	
	public static final String createdUserId_COLUMN = "CREATED_USER_ID";
	public static final String updatedUserId_COLUMN = "UPDATED_USER_ID";
	/**
	 * Names the property, updated, that holds the last-update time.
	 */
	public static final String TIMESTAMP_PROPERTY = "updated";
	
	private Integer createdUserId;
	/**
	 * created is a Date while updated is a Timestamp, so only updated keeps sub-millisecond nanos.
	 */
	private Date created; // creation date
	private Integer updatedUserId;
	private Timestamp updated; // last update date
	
	public Integer getCreatedUserId() {
		return createdUserId;
	}
	
	public void setCreatedUserId(Integer createdUserId) {
		this.createdUserId = createdUserId;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public void setCreated(Date created) {
		this.created = created;
	}
	
	public Integer getUpdatedUserId() {
		return updatedUserId;
	}
	
	public void setUpdatedUserId(Integer updatedUserId) {
		this.updatedUserId = updatedUserId;
	}
	
	public Timestamp getUpdated() {
		return updated;
	}
	
	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}
	
	@Override
	public String toString() {
		// Null fields print as null rather than being skipped.
		StringBuilder sb = new StringBuilder();
		sb.append("createdUserId=").append(createdUserId);
		sb.append(",");
		sb.append("created=").append(created);
		sb.append(",");
		sb.append("updatedUserId=").append(updatedUserId);
		sb.append(",");
		sb.append("updated=").append(updated);
		return sb.toString();
	}
	
}
