package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.util.OperationInfoThreadLocal;
import jp.co.cyrera.backlog.util.SQLExceptionMessage;
import org.apache.commons.lang.StringUtils;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * XML-RPC entry points for issue types, priorities and wiki pages. Each method checks the request
 * map, then the caller's rights, then calls the matching service. Every rejection is thrown as
 * XmlRpcRuntimeException with a localized message.
 */
public class XmlRpcServiceImpl extends BaseService implements XmlRpcService,
		XmlRpcConstants {
	private AuthorizationService authorizationService;
	private ProjectService projectService;
	private IssueTypeService issueTypeService;
	private PageService pageService;

	@Override
	public Map<String, Object> addIssueType(Map<String, Object> thisIssueTypeMap) {
		if (thisIssueTypeMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeMap"));
		}

		// Either key spelling is accepted. When both are present, project_id wins, as at line 51.
		if (!thisIssueTypeMap.containsKey("project_id")
				&& !thisIssueTypeMap.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		if (!thisIssueTypeMap.containsKey("name")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeName"));
		}
		if (!thisIssueTypeMap.containsKey("color")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeColor"));
		}

		Integer projectId = XmlRpcUtil.string2integer(getEntryToString(
				thisIssueTypeMap, thisIssueTypeMap.containsKey("project_id") ? "project_id" : "projectId"));
		// A present but non-numeric project id is treated the same as a missing one.
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		String name = getEntryToString(thisIssueTypeMap, "name");
		if (StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeName"));
		}
		if (!isValidIssueTypeName(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueTypeName"));
		}
		String color = getEntryToString(thisIssueTypeMap, "color");
		if (StringUtils.isBlank(color)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeColor"));
		}
		// The color must exactly match one entry of the service's color list.
		if (!issueTypeService.getColorList().contains(color)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueTypeColor"));
		}

		User user = getUserSession().getUser();
		// A user who cannot create the type but can edit the project gets projectNotJoined. Any
		// other user gets the same projectNotFound error as for a missing project.
		if (!authorizationService.canCreateIssueType(user, projectId)) {
			if (authorizationService.canEditProject(user, projectId)) {
				log.info("プロジェクトに参加していないユーザが種別を追加しようとしました [user.id="
						+ user.getId() + "]");
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが種別を追加しようとしました [user.id=" + user.getId()
						+ "]");
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.projectNotFound"));
			}
		}

		IssueType issueType = new IssueType();
		issueType.setProjectId(projectId);
		issueType.setName(name);
		issueType.setColor(color);

		issueTypeService.createIssueType(issueType);

		return createIssueTypeMap(issueType);
	}

	@Override
	public Map<String, Object> updateIssueType(Map<String, Object> thisIssueTypeMap) {

		if (thisIssueTypeMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeMap"));
		}

		if (!thisIssueTypeMap.containsKey("id")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeId"));
		}

		Integer id = XmlRpcUtil.string2integer(getEntryToString(
				thisIssueTypeMap, "id"));
		if (id == null) {
			throw new XmlRpcRuntimeException(
					getText("err.xmlrpc.required.issueTypeId"));
		}

		IssueType issueType = issueTypeService.getIssueType(id);
		if (issueType == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueTypeNotFound"));
		}

		User user = getUserSession().getUser();
		// This uses the same two-way reply as addIssueType, with the project taken from the stored
		// type.
		if (!authorizationService.canEditIssueType(user, id)) {
			if (authorizationService.canEditProject(user,
					issueType.getProjectId())) {
				log.info("プロジェクトに参加していないユーザが種別を更新しようとしました [user.id="
						+ user.getId() + ",issueType.id=" + issueType.getId()
						+ "]");
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが種別を更新しようとしました [user.id=" + user.getId()
						+ ",issueType.id=" + issueType.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		// The fields are opt-in: an absent key leaves that field untouched. The store is written
		// only when a name or color actually differs, but the map is returned either way.
		boolean hasChange = false;
		if (thisIssueTypeMap.containsKey("name")) {
			String name = getEntryToString(thisIssueTypeMap, "name");
			if (StringUtils.isBlank(name)) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeName"));
			}
			if (!isValidIssueTypeName(name)) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueTypeName"));
			}
			if (!name.equals(issueType.getName())) {
				issueType.setName(name);
				hasChange = true;
			}
		}
		if (thisIssueTypeMap.containsKey("color")) {
			String color = getEntryToString(thisIssueTypeMap, "color");
			if (StringUtils.isBlank(color)) {
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.required.issueTypeColor"));
			}
			if (!issueTypeService.getColorList().contains(color)) {
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.invalid.issueTypeColor"));
			}
			if (!color.equals(issueType.getColor())) {
				issueType.setColor(color);
				hasChange = true;
			}
		}

		if (hasChange) {
			issueTypeService.updateIssueType(issueType);
		}

		return createIssueTypeMap(issueType);

	}

	@Override
	public Map<String, Object> deleteIssueType(Map<String, Object> thisIssueTypeMap) {

		if (thisIssueTypeMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeMap"));
		}

		if (!thisIssueTypeMap.containsKey("id")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeId"));
		}

		Integer id = XmlRpcUtil.string2integer(getEntryToString(
				thisIssueTypeMap, "id"));
		if (id == null) {
			throw new XmlRpcRuntimeException(
					getText("err.xmlrpc.required.issueTypeId"));
		}

		IssueType issueType = issueTypeService.getIssueType(id);
		if (issueType == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueTypeNotFound"));
		}

		User user = getUserSession().getUser();
		if (!authorizationService.canEditIssueType(user, id)) {
			if (authorizationService.canEditProject(user,
					issueType.getProjectId())) {
				log.info("プロジェクトに参加していないユーザが種別を削除しようとしました [user.id="
						+ user.getId() + ",issueType.id=" + issueType.getId()
						+ "]");
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが種別を削除しようとしました [user.id=" + user.getId()
						+ ",issueType.id=" + issueType.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		// When substitute_id is absent, the first other type of the same project becomes the
		// target. When it is present but does not parse, or names no existing type, null is passed
		// to deleteIssueType as the target.
		Integer afterIssueTypeId = null;
		if (!thisIssueTypeMap.containsKey("substitute_id")) {
			List<IssueType> list = issueTypeService.getIssueTypes(issueType
					.getProjectId());
			// A project's only issue type cannot be deleted this way, because no other type exists
			// to take its place.
			if (list.size() < 2) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.cannotLastIssueType"));
			}
			// 削除対象以外の最初の種別を移行先とする
			for (IssueType it : list) {
				if (!it.getId().equals(id)) {
					afterIssueTypeId = it.getId();
					break;
				}
			}
		} else {
			Integer substituteId = XmlRpcUtil.string2integer(getEntryToString(
					thisIssueTypeMap, "substitute_id"));
			if (substituteId != null) {
				IssueType substituteIssueType = issueTypeService
						.getIssueType(substituteId);
				if (substituteIssueType != null) {
					afterIssueTypeId = substituteId;
				}
			}
		}

		issueTypeService.deleteIssueType(getCurrentSpace(), user, issueType, afterIssueTypeId);

		// The map describes the type as it was before deletion.
		return createIssueTypeMap(issueType);

	}

	@Override
	public Object[] getPriorities() {

		// Ids and localized labels are returned in the order given by availablePriorities.
		List<Priority> list = Priority.availablePriorities();
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(list
				.size());
		for (Priority priority : list) {
			Map<String, Object> thisPriorityMap = new HashMap<String, Object>();
			thisPriorityMap.put("id", priority.getId());
			thisPriorityMap.put("name", priority.getLocalizedLabel());
			l.add(thisPriorityMap);
		}
		return l.toArray();

	}

	@Override
	public Map<String, Object> createWiki(Map<String, Object> wikiMap) {
		if (wikiMap == null) {
			// Wiki情報が渡されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));
		}
		String projectIdStr = getEntryToString(wikiMap,
				wikiMap.containsKey("project_id") ? "project_id" : "projectId");
		if (projectIdStr == null || StringUtils.isBlank(projectIdStr)) {
			// プロジェクトIDが投稿されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		Integer projectId = XmlRpcUtil.string2integer(projectIdStr);
		if (projectId == null) {
			// 渡されたプロジェクトIDが無効
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.projectId"));
		}

		// Wiki名
		String name = getEntryToString(wikiMap, "name");
		if (name == null || StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.name"));
		}
		// Wiki本文
		String content = getEntryToString(wikiMap, "content");
		if (content == null || StringUtils.isBlank(content)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
		}

		boolean mailNotify = false;
		if (wikiMap.containsKey("mailNotify")) {
			// Only a value whose toString() is exactly "1" turns notification on. For example, the
			// string "1" and the Integer 1 both do, while "true" and Boolean.TRUE do not.
			mailNotify = "1".equals(wikiMap.get("mailNotify").toString());
		}

		Project project = projectService.getProject(projectId);
		User loginUser = getUserSession().getUser();
		if (project == null) {
			// 渡されたプロジェクトIDから、プロジェクトが見つからない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		if (!authorizationService.canCreateWiki(loginUser, project.getId())) {
			log.warn("権限のないユーザがXML-RPCでWiki登録しようとしました [user.id="
					+ loginUser.getId()
					+ "projectId="
					+ projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}

		// Wiki新規登録処理
		Page newPage = new Page();
		newPage.setSpaceId(getCurrentSpace().getId());
		newPage.setProjectId(projectId);
		newPage.setName(name);
		newPage.setContent(content);
		// The blank and duplicate checks below use the name as left by parseTags, not the raw
		// input.
		newPage.parseTags();

		if (StringUtils.isBlank(newPage.getName())) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.emptyWikiName"));
		}

		Page existencePage = pageService.getPageByName(project, newPage.getName());
		if (existencePage != null) {
			// 新規登録しようとしたWikiが存在している
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.existWikiName"));
		}

		try {
			pageService.createPage(newPage, mailNotify);
		} catch (SQLRuntimeException e) {
			// SQL例外
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		}

		Map<String, Object> responseWikiMap = new HashMap<String, Object>();
		// The response is reloaded by the id that createPage leaves on newPage, so it reflects
		// what was stored.
		wiki2map(pageService.getPage(newPage.getId()), mailNotify, responseWikiMap);
		return responseWikiMap;
	}

	@Override
	public Map<String, Object> importWiki(Map<String, Object> wikiMap) {
		if (wikiMap == null) {
			// Wiki情報が渡されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));
		}
		User loginUser = getUserSession().getUser();
		// プロジェクトID
		String projectIdStr = getEntryToString(wikiMap, wikiMap.containsKey("project_id") ? "project_id" : "projectId");
		if (projectIdStr == null || StringUtils.isBlank(projectIdStr)) {
			// プロジェクトIDが投稿されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		Integer projectId = XmlRpcUtil.string2integer(projectIdStr);
		if (projectId == null) {
			// 渡されたプロジェクトIDが無効
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.projectId"));
		}

		// Wiki名
		String name = getEntryToString(wikiMap, "name");
		if (name == null || StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.name"));
		}
		// Wiki本文
		String content = getEntryToString(wikiMap, "content");
		if (content == null || StringUtils.isBlank(content)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
		}

		boolean mailNotify = false;
		if (wikiMap.containsKey("mailNotify")) {
			mailNotify = "1".equals(wikiMap.get("mailNotify").toString());
		}

		Space space = getCurrentSpace();
		Project project = projectService.getProject(projectId);
		if (project == null) {
			// 渡されたプロジェクトIDから、プロジェクトが見つからない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		if (!authorizationService.canCreateWiki(loginUser, project.getId())) {
			log.warn("権限のないユーザがXML-RPCでWiki登録しようとしました [user.id="
					+ loginUser.getId()
					+ "projectId="
					+ projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		// Import needs space admin rights as well as canCreateWiki. Either failure is answered
		// with projectNotFound.
		if (!authorizationService.isAdmin(getUserSession().getUser(), space)) {
			log.warn("管理者以外のユーザーがXML-RPCインポートメソッドで課題を追加しようとしました。[user.id=" + getUserSession().getUser().getId()
					+ ", projectId=" + projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}

		// Wiki新規登録処理
		Page newPage = new Page();
		newPage.setSpaceId(space.getId());
		newPage.setProjectId(projectId);
		newPage.setName(name);
		newPage.setContent(content);
		newPage.parseTags();

		if (StringUtils.isBlank(newPage.getName())) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.emptyWikiName"));
		}

		Page existencePage = pageService.getPageByName(project, newPage.getName());
		if (existencePage != null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.existWikiName"));
		}

		try {
			// The thread-local is set just before createPage and removed in the finally block, so
			// it does not outlive this call on the thread, even when createPage throws.
			setOperationInfoThreadLocal(wikiMap, projectId);
			pageService.createPage(newPage, mailNotify);
		} catch (SQLRuntimeException e) {
			// SQL例外
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} finally {
			OperationInfoThreadLocal.remove();
		}

		Map<String, Object> responseWikiMap = new HashMap<String, Object>();
		wiki2map(pageService.getPage(newPage.getId()), mailNotify, responseWikiMap);
		return responseWikiMap;
	}

	@Override
	public Map<String, Object> updateWiki(Map<String, Object> wikiMap) {

		if (wikiMap == null) {
			// Wiki情報が渡されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));
		}

		String wikiIdStr = getEntryToString(wikiMap, "id");
		if (wikiIdStr == null || StringUtils.isBlank(wikiIdStr)) {
			// Wiki IDが投稿されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiId"));
		}
		Integer wikiId = XmlRpcUtil.string2integer(wikiIdStr);
		if (wikiId == null) {
			// 渡されたWikiIDが無効
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.wikiId"));
		}

		// Wiki名
		String name = getEntryToString(wikiMap, "name");
		// Wiki本文
		String content = getEntryToString(wikiMap, "content");

		boolean mailNotify = false;
		if (wikiMap.containsKey("mailNotify")) {
			mailNotify = "1".equals(wikiMap.get("mailNotify").toString());
		}

		Page existencePage = pageService.getPage(wikiId);
		if (existencePage == null) {
			// Wikiが見つからない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
		}

		Project project = projectService.getProject(existencePage.getProjectId());
		User loginUser = getUserSession().getUser();
		if (project == null) {
			// Wikiのプロジェクトが見つからない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		// An edit without rights is answered as wikiNotFound, the same error as for a missing
		// page.
		if (!authorizationService.canEditWiki(loginUser, project.getId(), existencePage)) {
			log.warn("権限のないユーザがXML-RPCでWiki登録しようとしました [user.id="
					+ loginUser.getId()
					+ "wikiId="
					+ wikiId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
		}

		// Wiki更新処理
		if (name != null && StringUtils.isNotBlank(name) && !existencePage.getName().equals("Home")) {
			String oldName = existencePage.getName();
			existencePage.setName(name);
			existencePage.parseTags();

			// The duplicate lookup runs only when the name as left by parseTags differs from the
			// stored one. Resending a page's current name therefore does not match the page
			// itself.
			if (!oldName.equals(existencePage.getName())) {
				if (StringUtils.isBlank(existencePage.getName())) {
					throw new XmlRpcRuntimeException(getText("err.xmlrpc.emptyWikiName"));
				}

				Page p = pageService.getPageByName(project, existencePage.getName());
				if (p != null) {
					throw new XmlRpcRuntimeException(getText("err.xmlrpc.existWikiName"));
				}
			}
		}

		if (content != null && StringUtils.isNotBlank(content)) {
			existencePage.setContent(content);
		}

		try {
			// updatePage runs even when neither name nor content changed.
			pageService.updatePage(existencePage, mailNotify);
		} catch (SQLRuntimeException e) {
			// SQL例外
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		}

		// 更新された情報を返す
		Map<String, Object> responseWikiMap = new HashMap<String, Object>();
		wiki2map(pageService.getPage(existencePage.getId()), mailNotify, responseWikiMap);
		return responseWikiMap;
	}
}
