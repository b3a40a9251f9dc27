/*
 * Web action behind the bulk issue editor, with two entry points. `execute` prepares the edit
 * page. Unless the search condition spans all projects, it resolves one project, checks that the
 * user may read it and loads that project's users, milestones, issue types, components and
 * attributes; statuses are loaded in every case. `update` serves an Ajax JSON request: it creates
 * or reuses a multi-update transaction, applies one set of properties to each listed issue in
 * turn, and replies with each updated issue as JSON or a per-issue error. The `get…Json` helpers
 * serialise the lists that `execute` loaded so the page can use them.
 */
package jp.co.cyrera.backlog.webwork.multipleissue;

import com.opensymphony.xwork.ActionContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListItem;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateTransaction;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldUIType;
import jp.co.cyrera.backlog.support.CacooSupport;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter;
import jp.co.cyrera.backlog.util.json.JsonToIssueConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AttributeAware;
import jp.co.cyrera.backlog.webwork.AttributeSearchAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.issue.AbstractAttributeAwareFindIssueAction;
import jp.co.cyrera.backlog.webwork.issue.FindIssuePagerViewHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.seasar.dao.pager.PagerViewHelper;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class MultipleIssue extends AbstractAttributeAwareFindIssueAction implements ProjectAware,
		AttributeSearchAware, AttributeAware {

	private static final long serialVersionUID = -535837614745414418L;

	/**
	 * Key under which `update` puts the locale-specific text provider into the `ActionContext`.
	 */
	private static final String LOCALIZED_TEXT_PROVIDER = "localizedTextProvider";
	/**
	 * Page size forced onto every condition bound through `setCondition`, whatever the request
	 * asked for.
	 */
	private static final int LIMIT = 100;

	private String projectKey;
	private Integer projectId;
	private Integer titleId;
	private WorkFlowService workFlowService;
	private AttributeService attributeService;
	private WikiService wikiService;
	private FindIssueCondition condition;
	private CacooSupport cacooSupport;
	private Project project;
	private List<User> projectUsers;
	private List<IssueType> issueTypes;
	private List<Component> components;
	private List<AttributeDef> attributes;
	private IssueToJsonConverter issueToJsonConverter;
	private String textFormattingRule;

	@RequestParam
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getTitleId() {
		return titleId;
	}

	@RequestParam
	public void setTitleId(Integer titleId) {
		this.titleId = titleId;
	}

	public void setWorkFlowService(WorkFlowService workFlowService) {
		this.workFlowService = workFlowService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	@RequestParam
	public void setCondition(FindIssueCondition condition) {
		this.condition = condition;
		// The argument must not be null; the limit is set on it directly.
		this.condition.setLimit(LIMIT);
	}

	@Override
	public FindIssueCondition getCondition() {
		return condition;
	}

	@Override
	public Integer getProjectIdFromCondition() {
		// Always returns null; this action finds its project through `ensureProject` instead.
		return null;
	}

	@Override
	public void setAttributeQueries(List<AttributeQuery> queries) {
		// Needs `condition` to be bound already, otherwise this throws `NullPointerException`.
		this.condition.setAttributeQueries(queries);
	}

	@Override
	public List<AttributeQuery> getAttributeQueries() {
		if (this.condition == null || !this.condition.hasAttributeQueries()) {
			return Collections.emptyList();
		}

		return this.condition.getAttributeQueries();
	}

	@Override
	public void setAttributeSort(String name, Integer attributeId) {
		// Only the sort name reaches the condition; `attributeId` is ignored.
		condition.setAttributeSortName(name);
	}

	@Override
	public String getAttributeSort() {
		return condition.getSort();
	}

	@Override
	public boolean isAttributeSort() {
		return condition.isAttributeSort();
	}

	@Override
	public void resetAttributeSort() {
		condition.setSortDefault();
	}

	public void setCacooSupport(CacooSupport cacooSupport) {
		this.cacooSupport = cacooSupport;
	}

	public CacooSupport getCacooSupport() {
		return cacooSupport;
	}

	@Override
	public Project getProject() {
		// Resolved lazily, so templates can call this before or after `execute` has run
		// `ensureProject`.
		if (project == null) {
			ensureProject();
		}

		return project;
	}

	public List<User> getProjectUsers() {
		return projectUsers;
	}

	@Override
	public List<IssueType> getIssueTypes() {
		return issueTypes;
	}

	@Override
	public List<Component> getComponents() {
		return components;
	}

	public List<AttributeDef> getAttributes() {
		return attributes;
	}

	public IssueToJsonConverter getIssueToJsonConverter() {
		if (issueToJsonConverter == null) {
			// Built once per action and cached. `update` also uses this cached instance for every
			// issue in a batch.
			issueToJsonConverter = IssueToJsonConverter.create(this.attributeService, this.wikiService, this);
		}
		return issueToJsonConverter;
	}

	public String getTextFormattingRule() {
		// Only the space-level result is stored in this field; the project-level rule is fetched
		// again on each call.
		if (this.textFormattingRule != null) {
			return this.textFormattingRule;
		}

		// A `titleId` of 1 or a search across all projects yields no formatting rule at all.
		if (Integer.valueOf(1).equals(this.titleId) || isAllOver()) {
			return null;
		}

		Project project = getProject();
		if (project != null) {
			TextRenderingEngine engine = this.wikiService.getTextRenderingEngine(project);
			return engine.getTextFormattingRule();
		}

		// プロジェクトが特定できない場合はスペースの設定を使う
		Space space = getSpace();
		TextRenderingEngine engine = this.wikiService.getTextRenderingEngine(space);
		this.textFormattingRule = engine.getTextFormattingRule();
		return this.textFormattingRule;
	}

	@Override
	public String execute() throws Exception {
		User loginUser = getLoginUser();

		// With no bound condition there is nothing to edit, so the not-found view is shown.
		if (condition == null) {
			return "error.notfound";
		}

		// A cross-project condition skips project resolution and the permission check, and clears
		// simple search and attribute queries.
		if (condition.isAllOver()) {
			condition.setSimpleSearch(false);
			condition.setAttributeQueries(null);

		} else {
			ensureProject();

			// Neither the key, the id nor a single project id in the condition identified a
			// project.
			if (project == null) {
				log.warn("projectId、 projectKey ともに指定されていない");
				return "error.notfound";
			}

			Integer projectId = project.getId();

			String result = authenticate(loginUser);
			if (!result.equals(SUCCESS)) {
				log.info("権限のないユーザが課題の一括編集をしようとしました [project.id=" + projectId + ", user.id="
						+ loginUser.getId() + "]");
				// On refusal the current project is cleared and the condition reset before the
				// error view is returned.
				setCurrentProjectId(null);
				condition.init();
				return result;
			}

			// Narrows the search to exactly this project.
			condition.setProjectId(new Integer[] { projectId });

			projectUsers = this.issueService.getProjectUsersAndDefaultUsers(projectId, loginUser.getId());
			milestones = this.milestoneService.getMilestones(projectId);
			issueTypes = this.issueTypeService.getIssueTypes(projectId);
			components = this.componentService.getComponents(projectId);
			attributes = this.attributeService.getAttributesByProjectId(projectId);

			setCurrentProjectId(project.getId());
		}

		// Runs on both the cross-project and the single-project paths.
		statuses = this.statusService.getStatuses();
		setupHidePropSet();

		return "success";
	}

	public String update() throws Exception {

		JSONObject request = AjaxHelper.getRequestJson();

		// ロケールに応じたテキストプロバイダを入れておく
		ActionContext context = ActionContext.getContext();
		User user = getUserSession().getUser();
		// The last argument is true when the user has no language of their own set.
		LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), user, user.getLang() == null);
		// Stored before any issue is processed, for the locale built from the current space and
		// user.
		context.put(LOCALIZED_TEXT_PROVIDER, TextProviderUtil.getTextProvider(locale.getLocale()));

		// issuesを取得
		JSONArray issues = request.getJSONArray("issues");
		// An empty id list answers not-found before any transaction is created.
		if (issues.length() == 0) {
			AjaxHelper.responseNotFound();
			return NONE;
		}

		// transaction_id と properties を取得
		Long requestTransactionId = null;
		JSONObject properties = null;
		// A request carrying `tx_id` continues an earlier batch; its properties are read back from
		// the stored transaction further down.
		if (request.has("tx_id")) {
			requestTransactionId = request.getLong("tx_id");

		} else {
			properties = request.getJSONObject("properties");
			// An empty comment is dropped so it does not count as a change. For example,
			// `{"comment":""}` leaves zero properties and produces the no-update message.
			if (properties.has("comment") && properties.getString("comment").isEmpty()) {
				properties.remove("comment");
			}

			if (properties.length() == 0) {
				String noUpdate = getText("msg.issue.switchStatus.noUpdate");
				AjaxHelper.responseJson(JsonBuilder.json(JsonBuilder.property("errorMessage", noUpdate)).build());
				return NONE;
			}
		}

		// Creates a transaction, or reuses the one named by `tx_id`; `ensureTransaction` describes
		// when a new one replaces it.
		IssueMultiUpdateTransaction transaction = ensureTransaction(requestTransactionId, getCurrentSpaceId(),
				request.toString());
		Long transactionId = transaction.getId();
		
		if (properties == null) {
			// For a continuation, the properties come from the request JSON stored when the
			// transaction was created, not from this request.
			properties = new JSONObject(transaction.getRequestJson()).getJSONObject("properties");
		}
		
		// レスポンス用のリスト
		ArrayList<JsonBuilder> responseList = new ArrayList<>(request.length());
		
		// 課題情報をJSONにするコンバータを生成
		this.issueToJsonConverter = getIssueToJsonConverter();

		// 更新する課題IDをリストに格納
		ArrayList<Integer> issuesIdList = new ArrayList<>(issues.length());
		int len = issues.length();
		for (int i = 0; i < len; i++) {
			issuesIdList.add(issues.getInt(i));
		}
		
		// 親子課題が可能なスペースか否か
		boolean useParentChildIssue = getCurrentSpace().getLicence().isParentChildIssue();
		// The child issues of the whole batch are fetched in one call before the loop.
		if (useParentChildIssue) {
			// 親子課題の情報を格納
			this.childIssueListMap = this.issueService.findByParentIssueIdAsMap( issuesIdList );
		}
		// Each issue is handled on its own. If the update throws, a failure entry carrying the
		// exception message is added. If the update succeeds but conversion to JSON fails, the
		// error is only logged and that issue is left out of the result.
		for (Integer id : issuesIdList) {
			try {
				this.updateIssue(getCurrentSpace(), id, properties, transactionId);

				try {
					Issue updatedIssue = this.issueService.getIssueWithoutComment(id);
					Json updatedIssueJson = this.issueToJsonConverter.convertIssue(updatedIssue);
					
					if (useParentChildIssue) {
						// 親子課題を表す情報をjsonに変換
						List<Issue> childissueList = this.childIssueListMap.get( id );
						this.issueToJsonConverter.injectChildIssue(updatedIssueJson, childissueList);
					}

					responseList.add(updatedIssueJson);
				} catch (Exception e) {
					LOG.error("課題情報をJSONに変換できませんでした。[transactionId=" + transactionId + ", issueId=" + id + "]", e);
				}
			} catch (Exception e) {
				LOG.error("課題の更新に失敗しました。[transactionId=" + transactionId + ", issueId=" + id + "]", e);
				responseList.add(createFailureStatusJson(id, e.getMessage()));
			}
		}

		// Returns the transaction id so the client can send later batches under the same
		// transaction.
		AjaxHelper.responseJson(JsonBuilder.json(
				JsonBuilder.property("tx_id", transactionId),
				JsonBuilder.property("result", JsonBuilder.array(responseList)))
				.build());

		// The transaction is completed only when the request sets `complete` to true, and only
		// after the response has been written.
		if (request.has("complete") && request.getBoolean("complete")) {
			this.issueService.completeTransaction(transaction);
		}

		return NONE;
	}

	@Override
	public String print() throws Exception {
		// Printing is not offered by this action.
		throw new UnsupportedOperationException();
	}

	@Override
	@RequestParam
	public PagerViewHelper getPagerViewHelper() {
		return new FindIssuePagerViewHelper(condition);
	}

	@Override
	public void setAssignerAndUsers() {
		// nop
	}

	// トランザクションを生成または復元・変更する
	private IssueMultiUpdateTransaction ensureTransaction(Long transactionId, Integer spaceId, String requestJson) {
		IssueMultiUpdateTransaction transaction;
		// A null id always creates a new transaction. An unknown id, or one whose mail has already
		// been sent, also gets a new transaction that stores this request's JSON.
		if (transactionId == null) {
			transaction = this.issueService.createIssueMultiUpdateTransaction(spaceId, requestJson);
		} else {
			transaction = this.issueService.getIssueMultiUpdateTransaction(transactionId);
			if (transaction == null || transaction.getMailSent()) {
				LOG.warn("無効な transactionId です");
				transaction = this.issueService.createIssueMultiUpdateTransaction(spaceId, requestJson);
			}
		}
		
		return transaction;
	}
	
	// 個別課題の更新を行う
	private void updateIssue(Space space, Integer issueId, JSONObject properties, Long transactionId)
			throws Exception {
		// Every check and conversion runs before anything is written. Any exception inside the try
		// records a failed update-log entry for the issue and is rethrown to `update`.
		Issue updatedIssue;
		Comment comment;
		List<AttributeValue> updatedAttrValues = null;
		Integer statusTransitionId = null;

		try {
			JsonToIssueConverter jsonToIssueConverter = new JsonToIssueConverter(this.attributeService);
			Issue issue = this.issueService.getIssueWithoutComment(issueId);
			User loginUser = getLoginUser();

			// Permission is checked per issue, so one refusal does not stop the rest of the batch.
			if (!this.authorizationService.canEditIssue(loginUser, issue.getId())) {
				throw new UnsupportedOperationException(getText("err.multipleissue.authError"));
			}

			// 課題の更新
			try {
				updatedIssue = jsonToIssueConverter.convertIssue(issue, properties);
			} catch (JSONException e) {
				// JSON errors are reported as an invalid hour format and parse errors as an
				// invalid date format.
				throw new IllegalStateException(getText("err.multipleissue.invalidHourFormat"), e);
			} catch (ParseException e) {
				throw new IllegalStateException(getText("err.multipleissue.invalidDateFormat"), e);
			}
			validate(updatedIssue);

			// コメントの登録
			comment = jsonToIssueConverter.convertComment(issueId, properties);

			// 属性値を更新
			boolean isAttribute = space.getLicence().isAttribute();
			if (isAttribute) {
				// Overwrites the `attributes` field with the updated issue's project attributes,
				// so after a batch it holds those of the last issue processed.
				this.attributes = this.attributeService.getAttributesByProjectId(updatedIssue.getProjectId());
				List<AttributeValue> attrValues = this.attributeService.getAttributeValues(issue.getId());
				updatedAttrValues = jsonToIssueConverter.convertAttributeValues(this.attributes, attrValues, properties);
			}

			// ワークフロー
			if (properties.has("status")) {
				int statusId = properties.getInt("status");
				// A status change is allowed only when the workflow has a transition from the
				// current status. Without one, the error message names both status labels.
				if (updatedIssue.getStatus().getId() != statusId) {
					statusTransitionId = this.workFlowService.getTransitionId(issue.getId(), statusId);
					if (statusTransitionId == null) {
						Status oldStatus = issue.getStatus();
						Status newStatus = this.statusService.getStatus(statusId);
						throw new IllegalStateException(getText("err.multipleissue.cannotSwitchStatus",
								oldStatus.getLocalizedLabel(), newStatus.getLocalizedLabel()));
					}
				}
			}
		} catch (Exception e) {
			this.issueService.addUpdateLog(issueId, transactionId, null, false);
			throw e;
		}

		// Runs outside the try, so a failure here skips the failed update-log entry and reaches
		// the caller's catch directly.
		this.issueService.updateMultipleIssueWithAttributes(space, updatedIssue, statusTransitionId, comment, new Integer[] {}, transactionId, updatedAttrValues);
	}

	private void validate(Issue issue) {
		// `issue.validate(this)` records field errors on this action. All messages are joined
		// without a separator into a single exception message.
		issue.validate(this);
		if (hasFieldErrors()) {
			StringBuilder sb = new StringBuilder();
			getFieldErrors().forEach((key, errors) -> sb.append(String.join("", (List) errors)));
			throw new IllegalStateException(sb.toString());
		}
	}

	private void ensureProject() {
		// Lookup order is key, then id, then the condition. For example, with no key or id, a
		// condition holding `{5}` loads project 5, while `{5, 6}` leaves `project` null.
		if (StringUtils.isNotEmpty(projectKey)) {
			project = this.projectService.getProjectByKey(getCurrentSpace(), projectKey);
		} else if (projectId != null) {
			project = this.projectService.getProject(projectId);
		} else if (condition != null && condition.getProjectId() != null && condition.getProjectId().length == 1) {
			project = this.projectService.getProject(condition.getProjectId()[0]);
		}
	}

	private String authenticate(User loginUser) {
		// Read access wins. Without it, a user who may still edit the project gets
		// `error.notjoined`, and anyone else gets `error.notfound`.
		if (!this.authorizationService.canReadProject(loginUser, project.getId())) {
			if (this.authorizationService.canEditProject(loginUser, project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}
		return "success";
	}

	private Json createFailureStatusJson(Integer issueId, String message) {
		return JsonBuilder.json(
				JsonBuilder.property("id", issueId),
				JsonBuilder.property("errorMessage", message));
	}

	private UserSession getUserSession() {
		// Taken from the Seasar container rather than injected through a setter.
		return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
	}

	public boolean isAllOver() {
		return condition.isAllOver();
	}

	public Boolean isGantt() {
		// Cross-project views use the space licence. Otherwise the `project` field is read
		// directly, so `execute` must already have loaded it.
		if (isAllOver()) {
			return getCurrentSpace().getLicence().isGantt();
		} else {
			return project.getUseGantt();
		}
	}

	/**
	 * Same rule as `isGantt`, applied to the burndown setting.
	 */
	public Boolean isBurndown() {
		if (isAllOver()) {
			return getCurrentSpace().getLicence().isBurndown();
		} else {
			return project.getUseBurndown();
		}
	}
	
	/**
	 * 状態リストのjsonを取得
	 */
	public String getStatusesJson () {
		List<Status> statusList = getStatuses();
		return IssueToJsonConverter.convertStatuses(statusList).build();
	}
	
	/**
	 * 完了理由リストのjsonを取得
	 */
	public String getResolutionsJson () {
		List<Option> resolutionList = getResolutions();
		// Removes the first entry of the list returned by `getResolutions` before conversion.
		resolutionList.remove(0);
		return IssueToJsonConverter.convertResolutions(resolutionList).build();
	}
	
	/**
	 * マイルストーンリストのjsonを取得
	 */
	public String getMileStonesJson () {
		List<Version> milestoneList = getMilestones();
		return IssueToJsonConverter.convertMilestones(milestoneList).build();
	}
	
	/**
	 * 担当者リストのjsonを取得
	 */
	public String getProjectUsersJson () {
		List<User> projectUserList = getProjectUsers();
		return IssueToJsonConverter.convertUsers(projectUserList).build();
	}
	
	/**
	 * 課題タイプリストのjsonを取得
	 */
	public String getIssueTypesJson () {
		List<IssueType> issueTypeList = getIssueTypes();
		return IssueToJsonConverter.convertIssueTypes(issueTypeList).build();
	}
	
	/**
	 * カテゴリ(コンポーネント)リストのjsonを取得
	 */
	public String getComponentsJson () {
		List<Component> componentList = getComponents();
		return IssueToJsonConverter.convertComponents(componentList).build();
	}
	
	/**
	 * 優先度リストのjsonを取得
	 */
	public String getPrioritiesJson () {
		// Taken from `Priority.availablePriorities()` rather than from data loaded in `execute`.
		List<Priority> priorityList = Priority.availablePriorities();
		return IssueToJsonConverter.convertPriorities(priorityList).build();
	}
	
	/**
	 * リストからJSON文字列を取得
	 */
	public String getAttributeItemsJson (AttributeDef def) {
		// Only list attributes have items; every other kind yields an empty JSON array.
		if (def instanceof ListAttributeDef) {
			ListAttributeDef listAttributeDef = (ListAttributeDef) def;
			List<ListItem> itemList = listAttributeDef.getItems();
			return IssueToJsonConverter.convertAttributeItems(itemList).build();
		} else {
			return "[]";
		}
	}
	
	public Integer getAttributeTypeId(AttributeDef def) {
		// Maps the attribute definition to its custom-field UI type and returns that type's id.
		CustomFieldUIType type = CustomFieldUIType.create(def);
		return type.getId();
	}

	public boolean isAllowInput(AttributeDef def) {
		// False for any definition that is not a list attribute.
		return def instanceof ListAttributeDef && ((ListAttributeDef) def).isAllowInput();
	}

	public boolean isAllowAddItem(AttributeDef def) {
		// Same check as `isAllowInput`, applied to the add-item flag.
		return def instanceof ListAttributeDef && ((ListAttributeDef) def).isAllowAddItem();
	}

	public String escapeJson(String s) {
		return AjaxHelper.escapeJson(s);
	}

	public Space getSpace() {
		// Gives templates and `getTextFormattingRule` access to the inherited current space.
		return super.getCurrentSpace();
	}

}
