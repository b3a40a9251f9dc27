/*
 * Answers with stars as JSON, for one url or for a batch of urls. With url, unit "page" calls
 * getStarsForwardMatch and any other unit calls getStarsMatch. Stars in projects the user cannot
 * read are dropped, and join tells whether the user's role is not viewer. With urls, getStarsBatch
 * gets the login user id, and each star is serialized in the new or old UI format. With neither,
 * the reply is 404.
 */
package jp.co.cyrera.backlog.webwork.star;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.Star;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.StarService;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ListStarAction extends StarAction {

	private static final long serialVersionUID = -59334874488670919L;

	private StarService starService;

	private String unit;
	private String url;
	private String[] urls;

	public void setStarService(StarService starService) {
		this.starService = starService;
	}

	@RequestParam
	public void setUnit(String unit) {
		this.unit = unit;
	}

	@RequestParam
	public void setUrl(String url) {
		this.url = url;
	}

	public String[] getUrls() {
		return urls;
	}

	@RequestParam
	public void setUrls(String[] urls) {
		this.urls = urls;
	}

	@Override
	public String execute() throws Exception {
		if (url != null) {
			List<Star> stars = null;
			if ("page".equals(this.unit)) {
				stars = starService.getStarsForwardMatch(this.url);
			} else {
				stars = starService.getStarsMatch(this.url);
			}

			User loginUser = getLoginUser();
			stars.removeIf(star -> !authorizationService.canReadProject(loginUser, star.getProjectId()));
			AjaxHelper.responseJson(new JSONObject().put("join", !loginUser.getRole().isViewer()).put("stars", stars).toString());
		} else if (urls != null && urls.length > 0) {
			List<Star> stars = starService.getStarsBatch(urls, getLoginUserId());
			List<String> jsons = new ArrayList<>(stars.size());
			for (Star star : stars) {
				jsons.add(isNewUI() ? star.toJSONString() : star.toJSONStringForOldUI());
			}
			// Joins the already serialized star strings with commas, so an empty result gives
			// "stars": [].
			AjaxHelper.responseJson("{ \"stars\": [" + StringUtils.join(jsons, ',') + "]}");
		} else {
			AjaxHelper.responseNotFound();
		}
		return NONE;
	}

}
