package jp.co.cyrera.backlog.support.star;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.util.ConvertUtil;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * StarMail.
 * </p>
 *
 */
public class StarMail {

	private User award;
	private Project project;
	private Map<Project, StarMailProject> starMailProjects = new HashMap<>();

	/**
	 * <p>
	 * Constructor for StarMail.
	 * </p>
	 *
	 * @param project a {@link jp.co.cyrera.backlog.entity.Project} object.
	 */
	public StarMail(Project project) {
		this.project = project;
	}

	/**
	 * <p>
	 * Constructor for StarMail.
	 * </p>
	 *
	 * @param project a {@link jp.co.cyrera.backlog.entity.Project} object.
	 * @param award a {@link jp.co.cyrera.backlog.entity.User} object.
	 */
	public StarMail(Project project, User award) {
		this.project = project;
		this.award = award;
	}

	/**
	 * <p>
	 * getToAward.
	 * </p>
	 *
	 * @return a {@link jp.co.cyrera.backlog.entity.User} object.
	 */
	public User getToAward() {
		return award;
	}

	/**
	 * <p>
	 * getToProject.
	 * </p>
	 *
	 * @return a {@link jp.co.cyrera.backlog.entity.Project} object.
	 */
	public Project getToProject() {
		return project;
	}

	/**
	 * <p>
	 * addStarMailProject.
	 * </p>
	 *
	 * @param starMailProject a {@link jp.co.cyrera.backlog.support.star.StarMailProject} object.
	 */
	public void addStarMailProject(StarMailProject starMailProject) {
		starMailProjects.put(starMailProject.getProject(), starMailProject);
	}

	/**
	 * <p>
	 * getStarMailProject.
	 * </p>
	 *
	 * @param project a {@link jp.co.cyrera.backlog.entity.Project} object.
	 * @return a {@link jp.co.cyrera.backlog.support.star.StarMailProject} object.
	 */
	public StarMailProject getStarMailProject(Project project) {
		return starMailProjects.get(project);
	}

	/**
	 * <p>
	 * getStarMailProjects.
	 * </p>
	 *
	 * @return a {@link java.util.Collection} object.
	 */
	public Collection<StarMailProject> getStarMailProjects() {
		return starMailProjects.values();
	}

	/**
	 * <p>
	 * isToAward.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean isToAward() {
		return award != null;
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
		for (StarMailProject starMailProject : starMailProjects.values()) {
			sum += starMailProject.getStarCount();
		}
		return sum;
	}

	/**
	 * <p>
	 * chopStarsByLength.
	 * </p>
	 *
	 * @param starSymbol a {@link java.lang.String} object.
	 * @param count a int.
	 * @param maxLength a int.
	 * @return a {@link java.lang.String} object.
	 */
	public static String chopStarsByLength(String starSymbol, int count, int maxLength) {
		String stars = StringUtils.repeat(starSymbol, count);
		return ConvertUtil.chopByLengthMultibyte(stars, maxLength);
	}

}
