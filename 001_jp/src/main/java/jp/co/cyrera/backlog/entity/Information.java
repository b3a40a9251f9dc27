/*
 * Maps one row of the information table: a titled piece of content in one language, with two
 * optional dates bounding user creation times. It has no logic beyond accessors.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Date;

/**
 * Entity for the information table.
 */
public class Information extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "information";

	private Integer id;
	private String title;
	private String content;
	private String lang;
	/**
	 * Both bounds are boxed Date values and either may be null; nothing in this class checks that
	 * the after date precedes the before date.
	 */
	private Date targetUserCreatedAfter;
	private Date targetUserCreatedBefore;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public Date getTargetUserCreatedAfter() {
		return targetUserCreatedAfter;
	}

	public void setTargetUserCreatedAfter(Date targetUserCreatedAfter) {
		this.targetUserCreatedAfter = targetUserCreatedAfter;
	}

	public Date getTargetUserCreatedBefore() {
		return targetUserCreatedBefore;
	}

	public void setTargetUserCreatedBefore(Date targetUserCreatedBefore) {
		this.targetUserCreatedBefore = targetUserCreatedBefore;
	}

}
