/*
 * Pairs one project with a list of its entities and presents them as an option group. The
 * project's name is the group label and the list is the options. ProjectEntitiesLoader builds one
 * of these for each requested project it finds.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.Project;

import org.apache.commons.collections.CollectionUtils;

public class ProjectEntities<T extends Entity>
	implements
		Serializable,
		OptGroup<T> {

	private static final long serialVersionUID = -7842620013631434155L;

	private Project project;

	private List<T> entities;

	public ProjectEntities() {

	}

	public ProjectEntities(Project project, List<T> entities) {
		this.project = project;
		this.entities = entities;
	}

	/**
	 * @param project the project to set
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * @return the project
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * @param entities the entities to set
	 */
	public void setEntities(List<T> entities) {
		this.entities = entities;
	}

	/**
	 * @return the entities
	 */
	public List<T> getEntities() {
		return entities;
	}

	@Override
	public String getGroupLabel() {
		// A project must be set before this is called, because its name is read directly.
		return project.getName();
	}

	@Override
	public List<T> getOptionValues() {
		return entities;
	}

	@Override
	public boolean hasOptionValues() {
		// A null list and an empty list both count as having no options.
		return CollectionUtils.isNotEmpty(entities);
	}

}
