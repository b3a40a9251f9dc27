/*
 * Base for issue search actions: subclasses supply the search condition and run the search, while
 * this class prepares the option lists, the hidden-column set, the page size and saved filters
 * around it. initCondition lets the condition read the request, then sets its limit and offset
 * from the issueLastUpdatedNum cookie. scrubCondition narrows each selected ID list to entries the
 * login user may read, using the creator and assignee lists that setAssignerAndUsers is called to
 * fill just before, and puts unset markers back at the front. storeCondition and
 * getIssueFilterNames write JSON straight to the response and return NONE.
 */
package jp.co.cyrera.backlog.webwork.issue;

import com.opensymphony.webwork.ServletActionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueFilterCondition;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.ExportService;
import jp.co.cyrera.backlog.service.IssueFilterConditionService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.backlog.util.EntityUtil;
import jp.co.cyrera.backlog.util.IssueConditionXmlUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.seasar.dao.pager.PagerViewHelper;

public abstract class AbstractFindIssueAction extends BaseAction implements Serializable {

	private static final long serialVersionUID = 5214316105911632383L;

	public static final String STATUS_LABEL_PREFIX = "lbl.status.";
	public static final int COOKIE_EXPIRE_SORT = 7;

	protected IssueService issueService;
	protected StatusService statusService;
	protected ComponentService componentService;
	protected MilestoneService milestoneService;
	protected IssueTypeService issueTypeService;
	protected ExportService exportService;
	protected IssueFilterConditionService issueFilterConditionService;

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setStatusService(StatusService statusService) {
		this.statusService = statusService;
	}

	public void setComponentService(ComponentService componentService) {
		this.componentService = componentService;
	}

	public void setMilestoneService(MilestoneService milestoneService) {
		this.milestoneService = milestoneService;
	}

	public void setIssueTypeService(IssueTypeService issueTypeService) {
		this.issueTypeService = issueTypeService;
	}

	public void setExportService(ExportService exportService) {
		this.exportService = exportService;
	}

	public void setIssueFilterConditionService(
			IssueFilterConditionService issueFilterConditionService) {
		this.issueFilterConditionService = issueFilterConditionService;
	}

	/**
	 * Search result set by subclasses; initChildIssueListMap reads it and expects it to be
	 * non-null.
	 */
	protected List<Issue> result;

	/**
	 * 検索条件を返す
	 */
	public abstract FindIssueCondition getCondition();

	/**
	 * 検索処理を実行する。
	 */
	public abstract String execute() throws Exception;

	/**
	 * 印刷用に検索処理を実行する。
	 */
	public abstract String print() throws Exception;

	/**
	 * 検索結果のPagerViewHelperを返す。
	 */
	public abstract PagerViewHelper getPagerViewHelper();

	public List<Issue> getResult() {
		return result;
	}

	// 非表示にする課題プロパティ名
	protected Set<String> hidePropSet = new HashSet<String>();

	public Set<String> getHidePropSet() {
		return hidePropSet;
	}

	//最終更新の表示件数
	protected int lastUpdatedNum=20;
	/**
	 * Option lists for the search form; users and assigners are filled by prepareScrubCondition
	 * and then serve scrubCondition as the allowed creator and assignee IDs.
	 */
	protected List<Status> statuses;
	protected List<Component> components;
	protected List<Version> milestones;
	protected List<Version> versions;  // TODO Milestoneに統一
	protected List<User> users;
	protected List<User> assigners;
	protected List<IssueType> issueTypes;

	public int getLastUpdatedNum() {
		return lastUpdatedNum;
	}

	protected void setLastUpdatedNum(int lastUpdatedNum) {
		this.lastUpdatedNum = lastUpdatedNum;
	}

	public List<Status> getStatuses() {
		return statuses;
	}

	public List<Component> getComponents() {
		return components;
	}

	public List<Version> getMilestones() {
		return milestones;
	}

	public List<Version> getVersions() {
		return versions;
	}

	public List<User> getUsers() {
		return users;
	}

	public List<User> getAssigners() {
		return assigners;
	}

	public List<IssueType> getIssueTypes() {
		return issueTypes;
	}

	/**
	 * Reads the vipc cookie as a URL-decoded, comma-separated list of property names to hide, e.g.
	 * "component,milestone" hides those two columns; a missing or blank cookie hides component,
	 * version and milestone. Names are only added to the set, never removed.
	 */
	protected void setupHidePropSet() {
		String vipc = ServletUtil.getCookieValue(ServletActionContext.getRequest(),
			"vipc");
		if(StringUtils.isNotBlank(vipc)) {
			// StringUtils.split treats adjacent commas as one separator, so "a,,b" gives just a
			// and b.
			String[] hideProperties = StringUtils.split(EncodeUtil.decodeUrl(vipc), ',');
			hidePropSet.addAll( Arrays.asList(hideProperties) );
		} else {
			// cookieがない場合、pm系の画面がDefault状態
			hidePropSet.addAll( Arrays.asList(new String[] { "component", "version", "milestone" }) );
		}
	}

	/**
	 * 完了ではない状態のみを検索対象とする。
	 */
	protected void setupNotClosedStatus(FindIssueCondition cond){
		// A null condition is left unchanged, and if the status service returns null the
		// condition's status filter also stays as it was.
		if( cond != null ){
			Status[] notClosedStatus = statusService.getNotClosedStatus(null);
			if( notClosedStatus != null ){
				// Copies each status ID in order, e.g. statuses with IDs 1, 2 and 3 become the
				// status filter {1, 2, 3}.
				Integer[] notClosedStatusIds = new Integer[notClosedStatus.length];
				for(int i = 0; i < notClosedStatus.length; i++){
					notClosedStatusIds[i] = notClosedStatus[i].getId();
				}
				cond.setStatusId(notClosedStatusIds);
			}
		}
	}

	protected String filterName;

	@RequestParam
	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getFilterName() {
		return filterName;
	}

	/**
	 * Has the condition fill itself from the request first, then applies the cookie page size;
	 * this order lets setupConditionLimit override the limit and offset the request set.
	 */
	public String initCondition() throws Exception {

		// condition objectを取得
		FindIssueCondition condition = getCondition();

		// リクエストからプロパティを設定
		condition.init();

		setupConditionLimit();

		return SUCCESS;
	}

	/**
	 * Builds the resolution choices fresh on each call: the unset marker first, then the fixed IDs
	 * 0 to 4 labelled from lbl.resolution.N.
	 */
	public final List<Option> getResolutions() {
		List<Option> resolutions = new ArrayList<Option>();
		resolutions.add( new Option(FindIssueCondition.UNSET_RESOLUTION_ID, getText("lbl.notSet.resolution")) );
		resolutions.add( new Option(0, getText("lbl.resolution.0")) );
		resolutions.add( new Option(1, getText("lbl.resolution.1")) );
		resolutions.add( new Option(2, getText("lbl.resolution.2")) );
		resolutions.add( new Option(3, getText("lbl.resolution.3")) );
		resolutions.add( new Option(4, getText("lbl.resolution.4")) );
		return resolutions;
	}

	public final boolean isVisibleProperty(String propertyName) {
		return ! hidePropSet.contains(propertyName);
	}

	public final String getExportFileName(String ext) {
		return exportService.getFileName(ext);
	}

	/**
	 * Saves the condition from getStoreCondition as XML under filterName for the login user; a
	 * null or empty name answers failure JSON without saving anything.
	 */
	public String storeCondition() throws Exception {
		User loginUser = getLoginUser();

		if (filterName == null || filterName.equals("")) {
			return this.responseStoreJson(false, "msg.issue.store.filter.condition.invalid.argument");
		}

		FindIssueCondition storeCondition = getStoreCondition();
		String conditionXml = IssueConditionXmlUtil.toXmlCondition(storeCondition);

		IssueFilterCondition issueFilterCondition = new IssueFilterCondition();
		issueFilterCondition.setName(filterName);
		issueFilterCondition.setUserId(loginUser.getId());
		// With zero or several selected projects no project ID is set, e.g. {3} stores project 3
		// while {3, 5} stores none.
		if (getCondition().getProjectId() != null && getCondition().getProjectId().length == 1) {
			// 一つもプロジェクトが選択されていない場合は全体とみなして保存する
			issueFilterCondition.setProjectId(getCondition().getProjectId()[0]);
		}
		issueFilterCondition.setConditionXml(conditionXml);

		// 登録処理
		issueFilterConditionService.createIssueFilterCondition(issueFilterCondition);

		return this.responseStoreJson(true, "msg.issue.store.filter.condition.success");
	}

	/**
	 * ajax通信のレスポンスJSONを返却
	 */
	private String responseStoreJson(boolean success, String msgKey, Object... args) throws Exception {
		String result;

		// Produces e.g. {"success":true,"message":"..."} with the localized message JSON-escaped;
		// args fill the message's placeholders. NONE is returned because the response body is
		// written directly.
		String msgFormat = "{\"success\":%b,\"message\":\"%s\"}";
		String msg = getText(msgKey, Arrays.asList(args));
		result = String.format(msgFormat, success, AjaxHelper.escapeJson(msg));
		AjaxHelper.responseJson(result);
		return NONE;
	}

	/**
	 * Hook for subclasses to save a condition other than the searched one; by default it is the
	 * same object.
	 */
	public FindIssueCondition getStoreCondition(){
		return getCondition();
	}

	/**
	 * Answers JSON with the login user's saved filter names joined by "/" in the order the service
	 * returns them, e.g. filters A and B give "A/B"; with none saved the names value is empty.
	 */
	public String getIssueFilterNames() throws Exception {
		// 登録済フィルタ名
		List<IssueFilterCondition> issueFilterConditions = issueFilterConditionService.findByUserIdOrderByUpdated(getLoginUser().getId());
		StringBuffer names = new StringBuffer("");
		for (IssueFilterCondition issueFilterCondition : issueFilterConditions) {
			if (names.length() > 0) {
				names.append("/");
			}
			names.append(issueFilterCondition.getName());
		}

		String result;
		String msgFormat = "{\"success\":%b,\"names\":\"%s\"}";
		result = String.format(msgFormat, true, AjaxHelper.escapeJson(names.toString()));
		AjaxHelper.responseJson(result);

		return NONE;
	}

	/**
	 * 割り当て先一覧、作成者一覧を準備する。
	 */
	public abstract void setAssignerAndUsers();

	/**
	 * 条件の「問題の作成者」「割り当て先」を設定する。
	 */
	protected void prepareScrubCondition(FindIssueCondition condition, Project project) {
		// 作成者一覧
		if (condition.isAllOver()) {
			// Across all projects the lists are built for the login user instead of a single
			// project; otherwise project is read and must be non-null.
			User loginUser = getLoginUser();

			users = issueService.getAllCreatedUsers(loginUser);
			assigners = issueService.getAllAssignerUsers(loginUser);
		} else {
			users = issueService.getCreatedUsers(project.getId());
			assigners = issueService.getAssignerUsers(project.getId());
		}
		// A placeholder user with the unset ID goes first in assigners only, so the assignee
		// choice can mean not assigned; the assigners list must accept add at index 0.
		User user = new User();
		user.setId(FindIssueCondition.UNSET_ID);
		user.setName(getText("lbl.notSet.assignee"));
		assigners.add(0, user);
	}

	/**
	 * 取りえない選択肢を取り除く
	 */
	protected void scrubCondition(FindIssueCondition cond) {
		// Simple searches skip all scrubbing, so their IDs stay exactly as given.
		if (cond.isSimpleSearch()) {
			return;
		}
		User user = getLoginUser();
		// Must run before the user checkers below, which take their allowed IDs from users and
		// assigners.
		this.setAssignerAndUsers();

		// Project IDs are checked only for searches across all projects.
		if (cond.isAllOver()) {
			AccessChecker<Integer> projectChecker = new ProjectAccessChecker();
			cond.setProjectId(projectChecker.scrub(user, cond.getProjectId()));
		}

		// カテゴリ(コンポーネント)
		AccessChecker<Component> componentChecker = new ComponentAccessChecker();
		// Unset markers are left out of the check, since they name no real component, and put back
		// at index 0 afterwards, e.g. {unset, 4, 9} with 9 unreadable becomes {unset, 4}.
		Integer[] componentId = componentChecker.scrub(user, cond.getComponentIdWithoutUnset());
		if (cond.isUnsetComponent()) {
			componentId = addUnset(componentId, FindIssueCondition.UNSET_COMPONENT);
		}
		cond.setComponentId(componentId);

		// (発生)バージョン
		AccessChecker<Version> versionChecker = new VersionAccessChecker();
		Integer[] versionId = versionChecker.scrub(user, cond.getAffectedVersionIdWithoutUnset());
		if (cond.isUnsetAffectedVersion()) {
			versionId = addUnset(versionId, FindIssueCondition.UNSET_VERSION);
		}
		cond.setVersionId(versionId);

		// マイルストーン(解決バージョン)
		Integer[] fixedVersionId = versionChecker.scrub(user, cond.getFixedVersionIdWithoutUnset());
		if (cond.isUnsetFixedVersion()) {
			// FIXME: 全体検索の場合これはまずいのでは?
			fixedVersionId = addUnset(fixedVersionId, FindIssueCondition.UNSET_VERSION);
		}
		cond.setFixedVersionId(fixedVersionId);

		// 種別
		AccessChecker<IssueType> issueTypeChecker = new IssueTypeAccessChecker();
		// Issue types and creators have no unset marker, so their lists are checked as given.
		Integer[] issueTypeId = issueTypeChecker.scrub(user, cond.getIssueTypeId());
		cond.setIssueTypeId(issueTypeId);

		// 担当者
		UserAccessChecker assignerChecker = new UserAccessChecker(assigners);
		// Assignees survive only if they appear in assigners, whose first entry is the unset
		// placeholder.
		Integer[] assignerId = assignerChecker.scrub(user, cond.getAssignerIdWithoutUnset());
		if (cond.isUnsetAssigner()) {
			assignerId = addUnset(assignerId, FindIssueCondition.UNSET_ASSIGNER);
		}
		cond.setAssignerId(assignerId);

		// 作成者
		UserAccessChecker createdUserChecker = new UserAccessChecker(users);
		Integer[] createdUserId = createdUserChecker.scrub(user, cond.getCreatedUserId());
		cond.setCreatedUserId(createdUserId);
	}

	/**
	 * ArrayUtils.add returns a new array with the ID inserted first, leaving src untouched.
	 */
	private static Integer[] addUnset(Integer[] src, Identity unset) {
		return (Integer[]) ArrayUtils.add(src, 0, unset.getId());
	}

	/**
	 * Filters an ID array to the IDs whose loaded element the user may read, keeping their order;
	 * a null or empty array comes back as is, otherwise a new, possibly empty, array is returned.
	 */
	abstract static class AccessChecker<T> {
		Integer[] scrub(User user, Integer[] ids) {
			if (ArrayUtils.isEmpty(ids)) {
				return ids;
			}
			List<Integer> scrubed = new ArrayList<Integer>(ids.length);
			for (Integer id : ids) {
				// Each ID is loaded separately, so a check costs one load per selected ID.
				T load = load(id);
				if (canAccess(user, load)) {
					scrubed.add(id);
				}
			}
			return scrubed.toArray(new Integer[scrubed.size()]);
		}

		/**
		 * IDから要素をロードする
		 */
		abstract T load(Integer id);

		/**
		 * userがtargetにアクセス可能ならtrue
		 */
		abstract boolean canAccess(User user, T target);
	}

	/**
	 * For checkers that decide on the ID itself, load hands back the ID unchanged.
	 */
	abstract static class IdAccessChecker extends AccessChecker<Integer> {
		Integer load(Integer id) {
			return id;
		}
	}

	/**
	 * Inner rather than static so it can reach authorizationService through the enclosing action.
	 */
	private class ProjectAccessChecker extends IdAccessChecker {
		boolean canAccess(User user, Integer target) {
			return authorizationService.canReadProject(user, target);
		}
	}

	private class ComponentAccessChecker extends AccessChecker<Component> {
		boolean canAccess(User user, Component target) {
			return authorizationService.canReadComponent(user, target);
		}

		/**
		 * Components are loaded through componentService and then judged by authorizationService.
		 */
		Component load(Integer id) {
			return componentService.getComponent(id);
		}
	}

	private class VersionAccessChecker extends AccessChecker<Version> {
		boolean canAccess(User user, Version target) {
			return authorizationService.canReadVersion(user, target);
		}

		Version load(Integer id) {
			return milestoneService.getMilestone(id);
		}
	}

	private class IssueTypeAccessChecker extends AccessChecker<IssueType> {
		boolean canAccess(User user, IssueType target) {
			return authorizationService.canReadIssueType(user, target);
		}

		IssueType load(Integer id) {
			return issueTypeService.getIssueType(id);
		}
	}

	/**
	 * ユーザーの取りえない条件を除去するコード
	 */
	private static class UserAccessChecker extends IdAccessChecker {
		/**
		 * IDs of the allowed users, taken once when the checker is built; the user passed to
		 * canAccess plays no part in the decision.
		 */
		List<Integer> targetIds;
		UserAccessChecker(List<User> targetUsers) {
			this.targetIds = EntityUtil.toIdList(targetUsers);
		}

		@Override
		boolean canAccess(User user, Integer target) {
			return targetIds.contains(target);
		}
	}

	/**
	 * Only 20, 50 and 100 are accepted page sizes from the cookie; a non-numeric value parses to 0
	 * and so falls back to the default. An accepted size also becomes lastUpdatedNum.
	 */
	protected void setupConditionLimit() {
		FindIssueCondition condition = getCondition();

		// 前回表示した件数がCookieに保存されている場合、その値を表示件数にする。
		HttpServletRequest request = ServletActionContext.getRequest();
		String lastUpdatedNum = ServletUtil.getCookieValue(request,"issueLastUpdatedNum");
		if( StringUtils.isNotEmpty(lastUpdatedNum) ){
			int num;
			try {
				num = Integer.parseInt(lastUpdatedNum);
			} catch (NumberFormatException e) {
				num = 0;
			}
			// E.g. cookie "abc" or "30" resets to DEFAULT_LIMIT at offset 0; "50" with a current
			// limit of 20 sets limit 50 and offset 0; "50" with limit already 50 keeps the current
			// offset.
			if (num != 20 && num != 50 && num != 100) {
				// リミット指定が不正な場合は通常状態
				condition.setLimit(FindIssueCondition.DEFAULT_LIMIT);
				condition.setOffset(0);
			} else {
				this.setLastUpdatedNum(num);
				if( num != condition.getLimit() ){
					// 設定あり、かつ表示件数と一致しない場合は、表示件数の変更とみなして0ページ目から開始する
					condition.setLimit(num);
					condition.setOffset(0);
				}
			}
		}else{
			// Without the cookie any offset from the request is dropped as well.
			condition.setLimit(FindIssueCondition.DEFAULT_LIMIT);
			condition.setOffset(0);
		}
	}

	/**
	 * Maps a result issue's ID to its child issues; filled by initChildIssueListMap.
	 */
	protected Map<Integer, List<Issue>> childIssueListMap;

	protected void initChildIssueListMap(String nowOrderByKey, Boolean nowOrderType, boolean nowTimelineFormat,
		String nowGroupByKey) {
		// An empty result skips the service call and uses an immutable empty map.
		if (result.isEmpty()) {
			childIssueListMap = Collections.emptyMap();
		} else {
			ArrayList<Integer> idList = new ArrayList<Integer>(result.size());
			for (Issue i : result) {
				idList.add(i.getId());
			}
			// One service call fetches the children of all result issues, ordered and grouped by
			// the passed keys.
			childIssueListMap = issueService.findByParentIssueIdAsMap(idList, nowOrderByKey, nowOrderType,
				nowTimelineFormat, nowGroupByKey);
		}
	}

	/**
	 * Collects only the first message of each field, e.g. a field with two errors adds just the
	 * first, and returns {"errors":[...]}; values that are neither lists nor strings are ignored.
	 */
	protected Json createFieldErrorJson() {
		Collection errors = getFieldErrors().values();
		ArrayList<String> errorMessages = new ArrayList<String>();
		for (Object o : errors) {
			if (o instanceof List) {
				List list = (List) o;
				if (!list.isEmpty()) {
					errorMessages.add(list.get(0).toString());
				}
			} else if (o instanceof String) {
				errorMessages.add((String) o);
			}
		}
		return JsonBuilder.json(JsonBuilder.property("errors", JsonBuilder.array(errorMessages)));
	}
}
