/*
 * Sends one wiki page to the browser as a file download. The action resolves the project, requires
 * read access and loads the page by id, rejecting a page from another project. The page is then
 * written either as a PDF rendered by WikiService or as its raw content in UTF-8. DownloadHelper
 * writes the response directly, which is why NONE is returned.
 */
package jp.co.cyrera.backlog.webwork.wiki;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.dto.AttachmentTarget;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class ExportWiki extends BaseAction implements WikiConstants, ProjectAware {

	private static final long serialVersionUID = 3024489744896041313L;

	private PageService pageService;
	private WikiService wikiService;

	private Project project;
	private Integer pageId;
	private String projectKey;
	private String choiceExport;

	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	@Override
	public Project getProject() {
		return project;
	}

	@RequestParam
	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	@RequestParam
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	@RequestParam
	public void setChoiceExport(String choiceExport) {
		this.choiceExport = choiceExport;
	}

	@Override
	public String execute() throws Exception {
		this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		if (this.project == null) {
			return "error.notfound";
		}
		User loginUser = getLoginUser();

		// Without read access, users who can edit the project get "error.notjoined" and others get
		// "error.notfound".
		if (!authorizationService.canReadProject(loginUser, this.project.getId())) {
			if (authorizationService.canEditProject(loginUser, this.project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}

		Page page = pageService.getPage(pageId);

		// The page must belong to the project named by projectKey; an id from another project is
		// treated as not found.
		if (page == null || !this.project.getId().equals(page.getProjectId())) {
			return "error.notfound";
		}

		final HttpServletResponse response = ServletActionContext.getResponse();
		final HttpServletRequest request = ServletActionContext.getRequest();
		DownloadHelper support = new DownloadHelper(request, response);

		// Only "pdf" and "text" produce output; any other or missing choiceExport writes nothing
		// and still returns NONE. A page named "Spec" downloads as "Spec.pdf" or "Spec.txt".
		if ("pdf".equals(choiceExport)) {
			// The image info ties attachments to this wiki page by its id for the PDF render.
			AttachmentImageInfo imgInfo = new AttachmentImageInfo(
					AttachmentTarget.WIKI, page.getId(), null);

			byte[] pdfContent = wikiService.renderWikiPageAsPdf(
					getLoginUser(), page, this.project, imgInfo);
			support.download(pdfContent, page.getName() + ".pdf");

		} else if ("text".equals(choiceExport)) {
			// The file name is the page name with ".txt" appended, and the content is encoded as
			// UTF-8 bytes.
			support.download(page.getContent().getBytes("UTF-8"), page.getName() + ".txt");
		}

		return NONE;
	}
}
