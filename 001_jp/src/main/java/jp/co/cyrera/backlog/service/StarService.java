/*
 * Declares star lookups by id, by exact URL, by URL prefix, or for many URLs and one user, plus
 * adding stars, removing them, and removing issue stars by URL within a project.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.Star;

public interface StarService {

	public Star getStarById(Integer id);

	public List<Star> getStarsMatch(String url);

	public List<Star> getStarsForwardMatch(String url);

	public List<Star> getStarsBatch(String[] urls, Integer userId);

	public void addStar(Star star);

	public void removeStar(Star star);

	public void removeIssueStar(String url, Integer projectId);
}
