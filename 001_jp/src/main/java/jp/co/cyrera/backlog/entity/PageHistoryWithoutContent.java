/*
 * Declares accessors for a page history entry's id, page id, name, version and updating user, with
 * no content field.
 */
package jp.co.cyrera.backlog.entity;

public interface PageHistoryWithoutContent {

	Long getId();

	void setId(Long id);

	Integer getPageId();

	void setPageId(Integer pageId);

	String getName();

	void setName(String name);

	Integer getVersion();

	void setVersion(Integer version);

	User getUpdatedUser();

	void setUpdatedUser(User updatedUser);
}
