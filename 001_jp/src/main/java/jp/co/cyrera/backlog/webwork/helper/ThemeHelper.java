/*
 * Supplies project themes and theme names to views. Themes come from projectService, using the
 * newUI flag, and are cached as request attributes keyed by project id, so the service is asked
 * once per id per request. Names come from two maps keyed by theme type that must be set through
 * the setters before use.
 */
package jp.co.cyrera.backlog.webwork.helper;

import com.opensymphony.webwork.ServletActionContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.ProjectTheme;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class ThemeHelper extends BaseAction {

	private static final long	serialVersionUID	= 6769503240150078122L;
	private Map<Integer, String>	themeColorRepository;
	private Map<Integer, String>	newThemeColorRepository;

	public Map<Integer, String> getThemeColorRepository() {
		return themeColorRepository;
	}

	public void setThemeColorRepository(Map<Integer, String> themeColorRepository) {
		this.themeColorRepository = themeColorRepository;
	}

	public Map<Integer, String> getNewThemeColorRepository() {
		return newThemeColorRepository;
	}

	public void setNewThemeColorRepository(Map<Integer, String> newThemeColorRepository) {
		this.newThemeColorRepository = newThemeColorRepository;
	}

	public ProjectTheme getProjectTheme() {
		// Delegates with a null id, which string concatenation turns into the cache key
		// "null-ProjectTheme".
		return getProjectTheme(null);
	}
	
	public ProjectTheme getProjectTheme(final Integer projectId) {
		final HttpServletRequest request = ServletActionContext.getRequest();
		// 現在のリクエストでキャッシュされていれば返す
		ProjectTheme theme = (ProjectTheme) request.getAttribute(projectId + "-ProjectTheme");
		if (theme != null) {
			return theme;
		}

		// まだキャッシュされていないので、取得し、リクエストでキャッシュする
		theme = projectService.getProjectTheme(projectId, isNewUI());
		// A null theme is not kept, because setting a null attribute removes it, so such lookups
		// go back to the service each time.
		request.setAttribute(projectId + "-ProjectTheme", theme);
		return theme;
	}

	public String getThemeName(Integer themeType) {
		// An unknown theme type returns null from the map.
		return themeColorRepository.get(themeType);
	}

	public String getNewThemeName(Integer themeType) {
		return newThemeColorRepository.get(themeType);
	}
}
