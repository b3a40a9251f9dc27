/*
 * Holds one block of content text for a space, with its own id and linked by spaceId. The class
 * has no logic. The format of content is left to whoever writes and shows it.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the space_information table.
 */
public class SpaceInformation extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "space_information";

	private Integer id;
	private Integer spaceId;
	private String content;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
