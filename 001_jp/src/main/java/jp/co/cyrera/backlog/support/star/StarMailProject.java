package jp.co.cyrera.backlog.support.star;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Project;

/**
 * <p>
 * StarMailProject.
 * </p>
 *
 */
public class StarMailProject {

	private Project project;
	private Map<String, StarMailUrlGroup> urlGroups = new HashMap<>();

	/**
	 * <p>
	 * Constructor for StarMailProject.
	 * </p>
	 *
	 * @param project a {@link jp.co.cyrera.backlog.entity.Project} object.
	 */
	public StarMailProject(Project project) {
		this.project = project;
	}

	/**
	 * <p>
	 * getProject.
	 * </p>
	 *
	 * @return a {@link jp.co.cyrera.backlog.entity.Project} object.
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * <p>
	 * addStarMailUrlGroup.
	 * </p>
	 *
	 * @param urlGroup a {@link jp.co.cyrera.backlog.support.star.StarMailUrlGroup} object.
	 */
	public void addStarMailUrlGroup(StarMailUrlGroup urlGroup) {
		urlGroups.put(urlGroup.getUrl(), urlGroup);
	}

	/**
	 * <p>
	 * getStarMailUrlGroup.
	 * </p>
	 *
	 * @param url a {@link java.lang.String} object.
	 * @return a {@link jp.co.cyrera.backlog.support.star.StarMailUrlGroup} object.
	 */
	public StarMailUrlGroup getStarMailUrlGroup(String url) {
		return urlGroups.get(url);
	}

	/**
	 * <p>
	 * getStarMailUrlGroups.
	 * </p>
	 *
	 * @return a {@link java.util.Collection} object.
	 */
	public Collection<StarMailUrlGroup> getStarMailUrlGroups() {
		return urlGroups.values();
	}

	/**
	 * <p>
	 * getStarCount.
	 * </p>
	 *
	 * @return a int.
	 */
	public int getStarCount() {
		int sum = 0;
		for (StarMailUrlGroup urlGroup : urlGroups.values()) {
			sum += urlGroup.getStarCount();
		}
		return sum;
	}

}
