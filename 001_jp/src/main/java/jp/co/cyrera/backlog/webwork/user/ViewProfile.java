/*
 * Backs a user's profile page and its activity feed within the current space. execute and
 * activities both treat a blank user id, or one the login user may not read, as not found. execute
 * then loads the profile and, when enabled, the linked account. activities writes its own JSON
 * response carrying the user's activities plus the issue keys and version ids looked up from them.
 * The remaining public methods shape text and paths: changelog parsing, big icon paths, emoticon
 * and emoji rendering, and preview trimming that drops quoted lines.
 */
package jp.co.cyrera.backlog.webwork.user;

import com.opensymphony.webwork.ServletActionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dto.activity.Activity;
import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.dto.activity.IssueActivity;
import jp.co.cyrera.backlog.dto.gantt.ViewUserGanttCondition;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserProfile;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.EmojiImageFilter;
import jp.co.cyrera.backlog.service.wiki.EmoticonImageFilter;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.gantt.ViewUserGanttConditionAware;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProfile extends BaseAction implements
		ViewUserGanttConditionAware, Serializable {

	private static final long serialVersionUID = -4439157998972454796L;

	private static final EmoticonImageFilter EMOTICON_IMAGE_FILTER = new EmoticonImageFilter();
	private static final EmojiImageFilter EMOJI_IMAGE_FILTER = new EmojiImageFilter();
	/**
	 * Multiline mode makes ^ and $ match at each line, so every line starting with > loses its
	 * whole content while its line break stays.
	 */
	private static Pattern WIKI_QUOTE_PATTERN = Pattern.compile("(?m)^>(.*)$");

	/**
	 * Sent as max-age by activities, which lets a client reuse the feed for up to five minutes.
	 */
	private static final long DEFAULT_ACTIVITIES_EXPIRE = 300L;      //秒


	private UserService userService;
	private ProjectActivityService projectActivityService;
	private CyreraAccountService cyreraAccountService;
	private IssueService issueService;

	private String userId;
	private ViewUserGanttCondition condition;
	private Long maxId;
	private UserProfile profile;
	private CyreraAccount cyreraAccount;

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setProjectActivityService(
			ProjectActivityService projectActivityService) {
		this.projectActivityService = projectActivityService;
	}

	public void setCyreraAccountService(
			CyreraAccountService cyreraAccountService) {
		this.cyreraAccountService = cyreraAccountService;
	}

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}


	public String getUserId() {
		return userId;
	}

	@RequestParam
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** @see ViewUserGanttConditionAware#setCondition(ViewUserGanttCondition) */
	@Override
	@RequestParam
	public void setCondition(ViewUserGanttCondition condition) {
		this.condition = condition;
	}

	public ViewUserGanttCondition getCondition() {
		return condition;
	}

	public Long getMaxId() {
		return maxId;
	}

	@RequestParam
	public void setMaxId(Long maxId) {
		this.maxId = maxId;
	}

	public UserProfile getProfile() {
		return profile;
	}

	public CyreraAccount getCyreraAccount() {
		return cyreraAccount;
	}

	public String execute() throws Exception {
		// Blank includes whitespace-only ids, which return not found before any lookup.
		if (StringUtils.isBlank(userId)) {
			return "error.notfound";
		}

		// ユーザの閲覧権限がなければ404
		if (!authorizationService.canReadUser(getLoginUser(), userId)) {
			log.info("権限のないユーザがユーザプロフィールにアクセスしました [loginUser.id="
					+ getLoginUserId() + ",userId=" + userId + "]");
			return "error.notfound";
		}

		profile = userService.getUserProfile(getCurrentSpace(), userId);
		cyreraAccount = findCyreraAccount(profile.getUser());

		clearCurrentProject();

		return SUCCESS;
	}


	private CyreraAccount findCyreraAccount(User user) {
		Space space = getCurrentSpace();
		// Both the licence flag and the space setting must be on; otherwise the account service is
		// never called and the account stays null.
		if(space.getLicence().isCyreraAccount() && space.isUseCyreraAccount()) {
		  CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(user.getId());
		  return cyreraAccount;
		}
		return null;
	}

	public String activities() throws Exception {
		// ユーザIDが指定されていなければ404
		if (StringUtils.isBlank(userId)) {
			return "error.notfound";
		}
		// ユーザの閲覧権限がなければ404
		if (!authorizationService.canReadUser(getLoginUser(), userId)) {
			log.info("権限のないユーザがユーザプロフィールにアクセスしました [loginUser.id="
					+ getLoginUserId() + ",userId=" + userId + "]");
			return "error.notfound";
		}

		User user = userService.getUser(getCurrentSpace(), userId);
		List<Activity> activities = projectActivityService
				.getRelatedToUserByCreatedUser(getLoginUser(), user, null,
						maxId, isNewUI());
		// Each activity serialises itself; the strings are later joined with commas into one JSON
		// array.
		List<String> jsons = new ArrayList<String>(activities.size());
		for (Activity activity : activities) {
			jsons.add(activity.toJson());
		}
		// May be null when no issue ids are found; the null check below turns that into an empty
		// array.
		List<String> existIssueKeysInActivity = getExistIssueKeysFromActivities(activities);
		List<Integer> existVersionIdsInActivity = projectActivityService.getExistVersionIdsFromActivities(activities);
		HttpServletResponse response = ServletActionContext.getResponse();
		response.setHeader("Cache-Control", "max-age=" + Long.toString(DEFAULT_ACTIVITIES_EXPIRE));

		StringBuilder existIssueKeys = new StringBuilder();
		if(existIssueKeysInActivity != null && existIssueKeysInActivity.size() > 0) {
			int len = existIssueKeysInActivity.size();
			for (int i = 0; i < len; i++) {
				if(i > 0) {
					existIssueKeys.append(",");
				}
				// Keys are wrapped in quotes as they are, so keys BLG-1 and BLG-2 become
				// "BLG-1","BLG-2".
				existIssueKeys.append("\"" + existIssueKeysInActivity.get(i) + "\"");
			}
		}
		StringBuilder existVersionIds = new StringBuilder();
		if(existVersionIdsInActivity != null && existVersionIdsInActivity.size() > 0) {
			int len = existVersionIdsInActivity.size();
			for (int i = 0; i < len; i++) {
				if(i > 0) {
					existVersionIds.append(",");
				}
				// Version ids are emitted as JSON strings, so 7 and 9 become "7","9".
				existVersionIds.append("\"" + existVersionIdsInActivity.get(i) + "\"");
			}
		}

		// Built by hand; when nothing is found, the output is { "activities":
		// [],"existIssueKeysInActivity":[] ,"existVersionIdsInActivity":[] }.
		AjaxHelper.responseJson("{ \"activities\": [" + StringUtils.join(jsons, ',') + "]"
				+ ","
				+ "\"existIssueKeysInActivity\":["
				+ existIssueKeys.toString()
				+ "]"
				+" ,"
				+ "\"existVersionIdsInActivity\":["
				+ existVersionIds.toString()
				+ "]"
				+ " }");

		// NONE tells WebWork that no view follows, since the JSON body has already been written.
		return NONE;
	}

	public Changelog xml2Changelog(String xml) {
		// Blank or whitespace-only XML yields null instead of an empty Changelog.
		if (StringUtils.isBlank(xml)) {
			return null;
		} else {
			Changelog changelog = new Changelog();
			changelog.fromXml(xml);
			return changelog;
		}
	}

	public String bigIconPath(String path) {
		return UserIconUtil.getBigIconPath(path);
	}


	public String renderEmoticon(String text) {
		BacklogFilterContext ctx = new BacklogFilterContext();
		ctx.setBasePath(ServletActionContext.getRequest().getContextPath());
		ctx.setAssetBasePath(assetSupport.getAssetBasePath());
		// Emoticons are replaced first, and the emoji filter then runs over that output; both
		// filters get the request context path and the asset base path.
		return renderEmoji(EMOTICON_IMAGE_FILTER.render(text, ctx).toString());
	}

	private final String renderEmoji(String text) {
		BacklogFilterContext ctx = new BacklogFilterContext();
		ctx.setBasePath(ServletActionContext.getRequest().getContextPath());
		ctx.setAssetBasePath(assetSupport.getAssetBasePath());
		return EMOJI_IMAGE_FILTER.render(text, ctx).toString();
	}


	public String chopByLengthMultibyte(String text, int length) {
		if (text == null) {
			return "";
		} else {
			// Quoted lines are stripped before chopping, so a preview shows the writer's own
			// words.
			return ConvertUtil.chopByLengthMultibyte(removeQuoteText(text), length);
		}
	}

	private String removeQuoteText(String text) {
		String newText = WIKI_QUOTE_PATTERN.matcher(text).replaceAll("");
		// If the text held only quotes, the original is kept so the preview is not empty: "> hi"
		// stays "> hi".
		if(StringUtils.isBlank(newText)){
			return text;
		}
		return StringUtils.trim(newText);
	}

	// 削除されていない課題キーのリストを返却するメソッド
	private List<String> getExistIssueKeysFromActivities(
			List<Activity> activities) throws JSONException {
		// Collects ids from each issue activity's content JSON: every id in its link array, plus
		// its own id unless the activity is an issue deletion.
		List<Integer> issueIds = new ArrayList<Integer>();
		for (Activity activity : activities) {
			// 課題アクティビティから課題IDを収集
			if (activity instanceof IssueActivity) {
				IssueActivity issueActivity = (IssueActivity) activity;
				JSONObject activityContent = new JSONObject(issueActivity.getContentJson());
				if (activityContent.has("link")) {
					JSONArray sources = activityContent.getJSONArray("link");
					int len = sources.length();
					for (int i = 0; i < len; i++) {
						JSONObject source = sources.getJSONObject(i);
						// getInt throws JSONException when an entry lacks a numeric id, and that
						// exception propagates out of activities.
						Integer issueId = source.getInt("id");
						issueIds.add(issueId);
					}
				}

				if (activityContent.has("id")
						&& !issueActivity.getType().equals(
								ActivityType.ISSUE_DELETED.name()) ) {
					Integer issueId = activityContent.getInt("id");
					issueIds.add(issueId);
				}
			}
		}
		// Duplicates are dropped through a HashSet, which also loses the order: ids 5, 3, 5 leave
		// just 3 and 5.
		HashSet<Integer> uniqueIssueIds = new HashSet<Integer>(issueIds);
		issueIds.clear();
		issueIds.addAll(uniqueIssueIds);
		if (issueIds.size() > 0) {
			return issueService.getExistIssueKeys(issueIds);
		}
		// No ids means no service call and a null result, which activities treats as an empty
		// list.
		return null;
	}

}
