package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * Value held in a changelog or built by the code; not a table of its own.
 */
public class NotificationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
