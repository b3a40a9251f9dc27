/*
 * Holds one stored report message text with its language code, read and written through plain
 * accessors with no logic of its own.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the my_report_message table.
 */
public class MyReportMessage extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "my_report_message";

	private Integer id;
	/**
	 * Language code paired with message; the class does not check its value.
	 */
	private String lang;
	private String message;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
