/*
 * Holds a holiday's date and name; unlike most entities here it implements Serializable directly
 * instead of extending Entity, and it has no id.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Entity for the holiday table.
 */
public class Holiday implements Serializable, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "holiday";

	private Date date;
	private String name;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
