/*
 * Maps one row of the icon table, holding only an id and a name with plain accessors.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the icon table.
 */
public class Icon extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "icon";

	private Integer id;
	private String name;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
