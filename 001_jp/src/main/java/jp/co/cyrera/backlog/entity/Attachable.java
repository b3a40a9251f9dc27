/*
 * Adds a creation date and an update time to named items, plus default checks for image, PDF,
 * content type and extension, each derived from getName() through AttachmentUtil.
 */
package jp.co.cyrera.backlog.entity;

import java.sql.Timestamp;
import java.util.Date;

import jp.co.cyrera.backlog.util.AttachmentUtil;

public interface Attachable extends Namable {
	
	Date getCreated();
	
	Timestamp getUpdated();
	
	default boolean isImage() {
		return AttachmentUtil.isImage(getName());
	}
	
	default String getContentType() {
		return AttachmentUtil.getContentType(getName());
	}
	
	default String getExtension() {
		return AttachmentUtil.getExtension(getName());
	}
	
	default boolean isPdf() {
		return AttachmentUtil.isPdf(getName());
	}
}
