/*
 * Base for actions that show a single issue: it holds the issue and fills view data around it for
 * the page. setupParentChildIssueData works out the parent-child family, setupAttributeValues
 * builds the custom attribute definitions and their HTML view values, and
 * setupCommentNotifyResourcesMap loads notification data per comment. The issue must be set before
 * any of these, or the file-name and shared-file methods, are called.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeViewSupport;
import jp.co.cyrera.backlog.dto.attribute.ViewValueConverter;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueSharedFileLink;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.SharedFileService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.EntityUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.attribute.HTMLViewValueConverter;
import jp.co.cyrera.backlog.webwork.helper.UserListIconPathBuilder;

import org.apache.velocity.tools.generic.DateTool;

public abstract class AbstractViewIssueAction extends BaseAction implements
		ProjectAware {
	private static final long serialVersionUID = -6925572796643387657L;

	protected IssueService issueService;
	protected IssueTypeService issueTypeService;
	protected AttributeService attributeService;
	protected WikiService wikiService;
	protected NotifyResourceService notifyResourceService;
	private AttachmentService attachmentService;
	private SharedFileService sharedFileService;
	protected WorkFlowService workFlowService;

	/**
	 * Custom attribute definitions for the issue's project and type, set by setupAttributeValues.
	 */
	private List<AttributeDef> attributes;

	private AttributeViewSupport attributeViewSupport;
	/**
	 * Notification resources per comment of the issue, set by setupCommentNotifyResourcesMap.
	 */
	private Map<Comment, List<NotifyResource>> commentNotifyResourcesMap;

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setIssueTypeService(IssueTypeService issueTypeService) {
		this.issueTypeService = issueTypeService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
		this.notifyResourceService = notifyResourceService;
	}

	public void setAttachmentService(AttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	public void setSharedFileService(SharedFileService sharedFileService) {
		this.sharedFileService = sharedFileService;
	}

	public void setWorkFlowService(WorkFlowService workFlowService) {
		this.workFlowService = workFlowService;
	}

	public List<AttributeDef> getAttributes() {
		return attributes;
	}

	public AttributeViewSupport getAttributeViewSupport() {
		return attributeViewSupport;
	}

	public Map<Comment, List<NotifyResource>> getCommentNotifyResourcesMap() {
		return commentNotifyResourcesMap;
	}

	protected Issue issue;
	// 親課題
	protected Issue parentIssue;
	// 子課題の場合と親課題の場合、同じデータを返す
	protected Issue parentIssueInFamily;

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public Issue getIssue() {
		return issue;
	}

	public Issue getParentIssue() {
		return parentIssue;
	}

	public Issue getParentIssueInFamily() {
		return parentIssueInFamily;
	}

	/**
	 * この課題が親課題ならtrue、そうでないならfalse
	 */
	public Boolean isParentIssue() {
		// Relies on childIssueCount, which setupParentChildIssueData sets only for an issue
		// without a parent; otherwise it stays 0, so a child issue is never reported as a parent.
		return childIssueCount.intValue() > 0;
	}

	/**
	 * この課題が子課題ならtrue、そうでないならfalse
	 */
	public Boolean isChildIssue() {
		// parentIssue is set only by setupParentChildIssueData, so before that call this is false.
		return parentIssue != null;
	}

	protected Integer childIssueCount=0;

	public Integer getChildIssueCount() {
		return childIssueCount;
	}

	/**
	 * Loads the attribute definitions, indexes them by ID, and renders values for a one-issue list
	 * with an HTML converter bound to this action, the wiki service and the current project.
	 */
	protected final void setupAttributeValues(Issue issue) {
		attributes = attributeService.getAttributesByIssueTypeId(issue.getProjectId(),
				issue.getIssueTypeId());
		Map<Integer, AttributeDef> attributeMap = AttributeDef.toMap(attributes);
		ViewValueConverter converter = new HTMLViewValueConverter(attributeMap, this,
				new DateFormatUtil(new DateTool(), null), wikiService, getCurrentProject());
		attributeViewSupport = attributeService.createAttributeViewSupport(issue.getProjectId(),
				EntityUtil.newList(issue), converter);
	}

	protected final void setupCommentNotifyResourcesMap(Issue issue) {
		commentNotifyResourcesMap = notifyResourceService.findByRelatedComment(issue);
	}

	public UserListIconPathBuilder getUserListIconPathBuilder() {
		return new UserListIconPathBuilder(assetSupport);
	}

	/**
	 * For a top-level issue the family head is the issue itself and its children are counted; for
	 * a child the parent is loaded without comments and becomes the family head, while
	 * childIssueCount keeps its earlier value.
	 */
	protected void setupParentChildIssueData() {
		Integer parentIssueId = issue.getParentIssueId();
		if(parentIssueId == null) {
			parentIssueInFamily = issue;
			childIssueCount = issueService.countChildIssues(issue.getId());
		} else {
			parentIssue = issueService.getIssueWithoutComment(parentIssueId);
			parentIssueInFamily = parentIssue;
		}
	}

	public String getAttachmentsArchiveFileName() {
		return attachmentService.createArchiveFileName(issue.getKey());
	}

	/**
	 * 問題に対し、サーバーにある共有ファイルを全てまとめてダウンロードする機能が使用可能ならtrue、なければfalse
	 */
	public boolean canDownloadSharedFiles() {
		List<IssueSharedFileLink> links = issue.getIssueSharedFileLinks();
		// Archive download needs at least two linked files and a running size total that never
		// exceeds the limit, e.g. with a limit of 100, sizes 40 and 60 pass but 40, 50 and 20 fail
		// at 110.
		if (links.size() < 2) {
			return false;
		}

		long limit = sharedFileService.getArchiveFileSizeLimit();
		long current = 0;
		for (IssueSharedFileLink link : links) {
			current += link.getSharedFile().getSize();
			// Stops at the first file that pushes the total over the limit, without summing the
			// rest.
			if (current > limit) {
				return false;
			}
		}
		return true;
	}

	public long getArchiveFileSizeLimit() {
		return sharedFileService.getArchiveFileSizeLimit();
	}

	public String getFilesArchiveName() {
		return sharedFileService.createArchiveFileName(issue.getKey());
	}

}
