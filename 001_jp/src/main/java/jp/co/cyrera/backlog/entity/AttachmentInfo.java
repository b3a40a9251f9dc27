package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * Value held in a changelog or built by the code; not a table of its own.
 */
public class AttachmentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer attachmentId;
	private String attachmentName;

	public Integer getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(Integer attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

}
