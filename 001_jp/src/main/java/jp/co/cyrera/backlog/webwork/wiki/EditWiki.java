/*
 * Handles creating, editing, reverting, deleting and copying wiki pages in one project. Request
 * parameters bind into page, mailNotify, projectKey and version, and then one handler method runs.
 * Each handler resolves the project from projectKey within the current space, checks the user's
 * wiki rights and records the current project id before calling PageService. The mail-notification
 * choice is kept in a cookie: form-display handlers read it into mailNotify, and successful add,
 * update and revert write it back. The add handler and update-form display also record the page in
 * the session through WikiActionMixin.
 */
package jp.co.cyrera.backlog.webwork.wiki;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageHistory;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PageHistoryService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.support.CacooSupport;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.tracking.WikiActionMixin;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.exception.SQLRuntimeException;

public class EditWiki extends BaseAction implements WikiConstants, ProjectAware, WikiActionMixin {

	private static final long serialVersionUID = 6150077714101472178L;

	/**
	 * The notification cookie holds COOKIE_VALUE_NOT_MAIL_NOTIFY only while the user has
	 * notification turned off; a missing cookie or any other value reads as notification on.
	 */
	public static final int COOKIE_EXPIRE_MAIL_NOTIFY = 30;
	public static final String COOKIE_NAME_MAIL_NOTIFY = "wnhc";
	public static final String COOKIE_VALUE_NOT_MAIL_NOTIFY = "1";

	private PageService pageService;
	private PageHistoryService pageHistoryService;
	private CacooSupport cacooSupport;

	private Project project;

	/**
	 * Starts as an empty Page, so the name and id checks in the handlers do not hit null when no
	 * page parameter is sent; successful handlers replace it with the stored page.
	 */
	private Page page = new Page();
	@RequestParam
	public void setPage(Page page) {
		this.page = page;
	}
	public Page getPage() {
		return page;
	}

	/**
	 * Bound from the request for add, update, revert and delete; the display handlers overwrite it
	 * with the cookie value instead.
	 */
	private boolean mailNotify = false;
	private String projectKey;
	private Integer version;
	/**
	 * Set only by displayUpdateInput; stays null for every other handler.
	 */
	private PageName pageName;

	public boolean isMailNotify() {
		return mailNotify;
	}
	@RequestParam
	public void setMailNotify(boolean mailNotify) {
		this.mailNotify = mailNotify;
	}

	@RequestParam
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	public String getProjectKey() {
		return projectKey;
	}

	public Integer getVersion() {
		return version;
	}
	@RequestParam
	public void setVersion(Integer version) {
		this.version = version;
	}

	public PageName getPageName() {
		return pageName;
	}

	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	public void setPageHistoryService(PageHistoryService pageHistoryService) {
		this.pageHistoryService = pageHistoryService;
	}

	public void setCacooSupport(CacooSupport cacooSupport) {
		this.cacooSupport = cacooSupport;
	}

	public CacooSupport getCacooSupport() {
		return cacooSupport;
	}

	/**
	 * The default action shows the new-page form.
	 */
	@Override
	public String execute() throws Exception {
		return displayAddInput();
	}

	/**
	 * Shows the new-page form after the project and create-right checks, presetting mailNotify
	 * from the cookie so the form shows the user's last choice.
	 */
	public String displayAddInput() throws Exception {
		this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if (this.project == null) {
			return "error.notfound";
		}
		User loginUser = getLoginUser();

		// A user without the create right who can still edit the project gets "error.notjoined";
		// anyone else gets the same "error.notfound" as for a missing project.
		if (!authorizationService.canCreateWiki(loginUser, this.project.getId())) {
			if (authorizationService.canEditProject(loginUser, this.project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		setCurrentProjectId(this.project.getId());

		mailNotify = this.getMaiNotifyFromCookie();
		
		return SUCCESS;
	}

	public String add() throws Exception {
		this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if (this.project == null) {
			return "error.notfound";
		}
		User loginUser = getLoginUser();

		if (!authorizationService.canCreateWiki(loginUser, this.project.getId())) {
			if (authorizationService.canEditProject(loginUser, this.project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		setCurrentProjectId(project.getId());
		
		// Only the name and content are copied from the bound page, so no other request-bound
		// field such as id reaches createPage; the name is read after parseTags, so the duplicate
		// lookup and blank check both see the value parseTags leaves.
		final Page page = new Page();
		page.setSpaceId(getCurrentSpaceId());
		page.setProjectId(project.getId());
		page.setName(this.page.getName());
		page.setContent(this.page.getContent());
		page.parseTags();

		// The duplicate check runs before the blank check, so an existing page with the same name
		// wins over the required-name error.
		final Page targetPage = pageService.getPageByName(this.project, page.getName());

		if (targetPage != null) {
			addActionError(getText("lbl.wiki.err.pageExist"));
			return INPUT;
		}

		if (StringUtils.isBlank(page.getName())) {
			addFieldError("page.name", getText("err.required.name"));
			return INPUT;
		}

		// A database failure on insert becomes a form error: surrogate characters in the name or
		// content give field errors from hasSurrogate, and any other failure gives one action
		// error quoting the offending string; either way the form is shown again.
		try {
			pageService.createPage(page, mailNotify);
		} catch (SQLRuntimeException e) {
			if (!hasSurrogate(page)) {
				addActionError(getText("err.incorrectString", StringUtil.getIncorrectString(e)));
			}
			return INPUT;
		}
		// The cookie is written only after the page is stored; this.page is then swapped so the
		// result view reads the new page rather than the request-bound one.
		updateMailNotifyToCookie();
		this.page = page;

		storeAddedWikiToSession(this, page, mailNotify);

		return SUCCESS;
	}

	/**
	 * Looks the page up by id when one is given, otherwise by name, but a name is required either
	 * way: a request with an id and an empty name returns "error.notfound".
	 */
	public String displayUpdateInput() throws Exception {
		this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if (this.project == null) {
			return "error.notfound";
		}
		User loginUser = getLoginUser();

		if (StringUtils.isEmpty(page.getName())) {
			return "error.notfound";
		} else {
			if (page.getId() == null) {
				page = pageService.getPageByName(this.project, page.getName());
			} else {
				page = pageService.getPage(page.getId());
			}
		}
		if (page == null) {
			return "error.notfound";
		}

		if (!authorizationService.canEditWiki(loginUser, this.project.getId(), page)) {
			if (authorizationService.canEditProject(loginUser, this.project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}
		setCurrentProjectId(this.project.getId());

		mailNotify = this.getMaiNotifyFromCookie();

		// PageName uses the project's tree-view setting to split the name into breadcrumb
		// directories for the form.
		ProjectSetting projectSetting = projectService.getProjectSetting(this.project.getId());
		pageName = new PageName(this.project, projectSetting, page);

		storeUpdatedWikiToSession(this, page, mailNotify);

		return SUCCESS;
	}

	public String update() throws Exception {
		this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if (this.project == null) {
			return "error.notfound";
		}
		User loginUser = getLoginUser();

		// Edits the stored copy loaded by the submitted id, so only the fields set below change.
		Page page = pageService.getPage(this.page.getId());
		if (page == null) {
			return "error.notfound";
		}

		if (!authorizationService.canEditWiki(loginUser, this.project.getId(), page)) {
			if (authorizationService.canEditProject(loginUser, this.project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		setCurrentProjectId(project.getId());

		String currentPageName = page.getName();

		// The page named "Home" keeps its name: the submitted name is ignored and parseTags is not
		// run, though content and updated still apply. For other pages the checks run only on an
		// actual rename, so renaming "A" to "B" fails if "B" exists, while resubmitting "A" skips
		// the lookup and does not collide with itself.
		if (!currentPageName.equals("Home")) { // home
			page.setName(this.page.getName());
			page.parseTags();
			if (!page.getName().equals(currentPageName)) { // リネーム
				Page targetPage = pageService.getPageByName(this.project, page.getName());

				if (targetPage != null) {
					addActionError(getText("lbl.wiki.err.pageExist"));
					return INPUT;
				}

				if (StringUtils.isBlank(page.getName())) {
					addFieldError("page.name", getText("err.required.name"));
					return INPUT;
				}
			}
		}
		page.setContent(this.page.getContent());
		// The updated value comes from the submitted form, not from the loaded page, and goes to
		// updatePage with it.
		page.setUpdated(this.page.getUpdated());

		try {
			pageService.updatePage(page, mailNotify);
		} catch (SQLRuntimeException e) {
			if (!hasSurrogate(page)) {
				addActionError(getText("err.incorrectString", StringUtil.getIncorrectString(e)));
			}
			return INPUT;
		}
		updateMailNotifyToCookie();
		this.page = page;

		return SUCCESS;
	}

	/**
	 * Replaces the page's content with the history entry matching the bound page id and version,
	 * keeping the current name.
	 */
	public String revert() throws Exception {
		this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if (this.project == null) {
			return "error.notfound";
		}
		User loginUser = getLoginUser();

		final Page page = pageService.getPage(this.page.getId());
		if (page == null) {
			return "error.notfound";
		}

		if (!authorizationService.canEditWiki(loginUser, this.project.getId(), page)) {
			if (authorizationService.canEditProject(loginUser, this.project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		setCurrentProjectId(project.getId());

		PageHistory pageHistory = pageHistoryService.findByPageIdAndVersion(this.page.getId(), version);
		if (pageHistory == null) {
			return "error.notfound";
		}

		page.setContent(pageHistory.getContent());
		page.setUpdated(this.page.getUpdated());

		pageService.updatePage(page, mailNotify);
		updateMailNotifyToCookie();
		this.page = page;

		return SUCCESS;
	}

	/**
	 * Deletes the page after the usual checks; mailNotify is passed through, but the cookie is not
	 * changed.
	 */
	public String delete() throws Exception {
		this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if (this.project == null) {
			return "error.notfound";
		}
		User loginUser = getLoginUser();

		final Page page = pageService.getPage(this.page.getId());
		if (page == null) {
			return "error.notfound";
		}

		if (!authorizationService.canEditWiki(loginUser, this.project.getId(), page)) {
			if (authorizationService.canEditProject(loginUser, this.project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		setCurrentProjectId(project.getId());

		pageService.deletePage(page, mailNotify);

		return SUCCESS;
	}

	/**
	 * The request carries the source page id and the name for the copy. The source must exist and
	 * belong to this project, and both checks run before the create-right check. The loaded page
	 * then takes the requested name, so id 5 with name "Copy" shows page 5's content under "Copy".
	 */
	public String displayCopyInput() throws Exception {
		this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if (this.project == null) {
			return "error.notfound";
		}
		if (page.getId() == null) {
			return "error.notfound";
		}
		String copyPageName = page.getName();
		page = pageService.getPage(page.getId());
		if (page == null || !this.project.getId().equals(page.getProjectId())) {
			return "error.notfound";
		}
		User loginUser = getLoginUser();

		if (!authorizationService.canCreateWiki(loginUser, this.project.getId())) {
			if (authorizationService.canEditProject(loginUser, this.project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}
		page.setName(copyPageName);
		setCurrentProjectId(project.getId());

		mailNotify = this.getMaiNotifyFromCookie();
		
		return SUCCESS;
	}

	/**
	 * Returns false only when the cookie equals COOKIE_VALUE_NOT_MAIL_NOTIFY, so a first visit
	 * with no cookie defaults to notifying.
	 */
	private boolean getMaiNotifyFromCookie() {
		final HttpServletRequest request = ServletActionContext.getRequest();
		final String cookieValue = ServletUtil.getCookieValue(request, COOKIE_NAME_MAIL_NOTIFY);
		if (COOKIE_VALUE_NOT_MAIL_NOTIFY.equals(cookieValue)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only the off state is stored: turning notification on removes the cookie, and turning it off
	 * sets it with the COOKIE_EXPIRE_MAIL_NOTIFY lifetime.
	 */
	private void updateMailNotifyToCookie() {
		final HttpServletResponse response = ServletActionContext.getResponse();
		if (mailNotify) {
			ServletUtil.removeCookie(response, COOKIE_NAME_MAIL_NOTIFY);
		} else {
			ServletUtil.addCookie(response, COOKIE_NAME_MAIL_NOTIFY, COOKIE_VALUE_NOT_MAIL_NOTIFY, COOKIE_EXPIRE_MAIL_NOTIFY);
		}
	}

	/**
	 * Checks both fields before returning, so name and content can each get their own field error
	 * in the same request; returns true if either one contains surrogates.
	 */
	private boolean hasSurrogate(Page page) {
		String surrogateName = StringUtil.containSurrogate(page.getName());
		String surrogateContent = StringUtil.containSurrogate(page.getContent());
		boolean containName = StringUtils.isNotEmpty(surrogateName);
		boolean containContent = StringUtils.isNotEmpty(surrogateContent);

		if (containName) {
			addFieldError("page.name", getText("err.incorrectString.surrogate", surrogateName, getText("lbl.wiki.page.name")));
		}
		if (containContent) {
			addFieldError("page.content", getText("err.incorrectString.surrogate", surrogateContent, getText("lbl.wiki.page.content")));
		}
		return containName || containContent;
	}
	
	/**
	 * Returns the project already resolved by a handler. If there is none, it looks the project up
	 * from projectKey and caches it only when the user can read or edit it; otherwise it returns
	 * null, including for an empty key.
	 */
	@Override
	public Project getCurrentProject() {
		if (project != null) {
			return project;
		}
		if (StringUtils.isNotEmpty(projectKey)) {
			final Project prj = this.projectService
					.getProjectByKey(getCurrentSpace(), projectKey);
			if (prj != null
					&& prj.getId() != null
					&& (this.authorizationService
							.canReadProject(getLoginUser(), prj.getId()) || this.authorizationService
							.canEditProject(getLoginUser(), prj.getId()))) {
				return this.project = prj;
			}
		}
		return null;
	}
	
	public Project getProject() {
		return project;
	}

	/**
	 * May trigger the lookup in getCurrentProject, so it can return null before a handler has run.
	 */
	@Override
	public Integer getCurrentProjectId() {
		final Project prj = getCurrentProject();
		return prj != null ? prj.getId() : null;
	}

}
