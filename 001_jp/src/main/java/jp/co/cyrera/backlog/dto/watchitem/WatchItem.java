package jp.co.cyrera.backlog.dto.watchitem;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Serializable view of a watched item; WatchIssue implements it for issues.
 */
public interface WatchItem extends Serializable {
	
	Boolean getIsUpdated();
	
	String getKey();
	
	String getImage();
	
	String getTitle();
	
	/**
	 * issue id
	 */
	Integer getId();
	
	/**
	 * url for href
	 */
	String getUrl();
	
	/**
	 * url for issue detail dialog
	 */
	String getUrlForDialog();
	
	String getNote();
	
	Timestamp getLastUpdated();
	
	Integer getStatusId();
	
	String getStatusLabel();
	
}
