/*
 * Groups star notifications into a four-level tree: mail, project, URL group, presenter. build
 * takes each notification down the chain getStarMail, getStarMailProject, getStarMailUrlGroup and
 * getStarMailPresenter. At each level the node is looked up by key or created and attached, and
 * the notification is added to the presenter leaf.
 */
package jp.co.cyrera.backlog.support.star;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.StarNotifyDto;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;

/**
 * <p>
 * StarMailBuilder.
 * </p>
 *
 */
public class StarMailBuilder {

	/**
	 * Both maps live on the instance, so a later build call also returns mails from earlier calls.
	 */
	private Map<Project, StarMail> projectMap = new HashMap<>();
	private Map<User, StarMail> userMap = new HashMap<>();

	/**
	 * <p>
	 * build.
	 * </p>
	 *
	 * @param list a {@link java.util.List} object.
	 * @return a {@link java.util.List} object.
	 */
	public List<StarMail> build(List<StarNotifyDto> list) {
		for (StarNotifyDto star : list) {
			StarMailPresenter starMailPresenter = getStarMailPresenter(star);
			starMailPresenter.addStar(star);
		}

		ArrayList<StarMail> starMails = new ArrayList<>();
		// Award-user mails come first, then project mails; order within each follows HashMap
		// iteration, not input order.
		starMails.addAll(userMap.values());
		starMails.addAll(projectMap.values());
		return starMails;
	}

	private StarMailPresenter getStarMailPresenter(StarNotifyDto star) {
		StarMailUrlGroup starMailUrlGroup = getStarMailUrlGroup(star);
		// Presenters are keyed by User, so User equality decides which stars merge.
		StarMailPresenter starMailPresenter = starMailUrlGroup.getPresenter(star.getPresenter());
		if (starMailPresenter == null) {
			starMailPresenter = new StarMailPresenter(star.getPresenter());
			starMailUrlGroup.addPresenter(starMailPresenter);
		}
		return starMailPresenter;
	}

	private StarMailUrlGroup getStarMailUrlGroup(StarNotifyDto star) {
		StarMailProject starMailProject = getStarMailProject(star);
		StarMailUrlGroup starMailUrlGroup = starMailProject.getStarMailUrlGroup(star.getUrl());
		if (starMailUrlGroup == null) {
			// The title comes from the first notification seen for this URL in the project; later
			// titles are ignored.
			starMailUrlGroup = new StarMailUrlGroup(star.getUrl(), star.getTitle());
			starMailProject.addStarMailUrlGroup(starMailUrlGroup);
		}
		return starMailUrlGroup;
	}

	private StarMailProject getStarMailProject(StarNotifyDto star) {
		StarMail starMail = getStarMail(star);
		StarMailProject starMailProject = starMail.getStarMailProject(star.getProject());
		if (starMailProject == null) {
			starMailProject = new StarMailProject(star.getProject());
			starMail.addStarMailProject(starMailProject);
		}
		return starMailProject;
	}

	private StarMail getStarMail(StarNotifyDto star) {
		Project project = star.getProject();
		User award = star.getAwardUser();

		StarMail starMail = null;
		// With an award user, the mail is keyed by user only. Example: stars for user U in
		// projects A then B give one StarMail(A, U) holding two StarMailProjects.
		if (award != null) {
			starMail = userMap.get(award);
			if (starMail == null) {
				starMail = new StarMail(project, award);
				userMap.put(award, starMail);
			}
		} else {
			starMail = projectMap.get(project);
			if (starMail == null) {
				starMail = new StarMail(project);
				projectMap.put(project, starMail);
			}
		}

		return starMail;
	}

}
