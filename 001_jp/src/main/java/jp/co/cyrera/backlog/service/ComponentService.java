/*
 * Reads components for one or several projects, creates, updates and deletes them, and shifts one
 * component up or down by id. It also counts the issues that use a component.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.Component;

public interface ComponentService {
	List<Component> getComponents(Integer projectId);

	List<Component> getComponents(List<Integer> projectIds);

	Component getComponent(Integer componentId);

	void createComponent(Component component);

	void updateComponent(Component component);

	/**
	 * Unlike the other mutators, deletion returns a list of integer ids.
	 */
	List<Integer> deleteComponent(Component component);

	public void moveUp(Integer id);

	public void moveDown(Integer id);

	int getIssueCount(Integer componentId);

	public List<Component> findByConditionOrderByName(final Integer[] ids);

}
