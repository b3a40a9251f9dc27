/*
 * Serves a project's latest updated items as an RSS 2.0 feed written straight to the servlet
 * response. execute finds the project by id or by key, checks read permission, records the project
 * id, then fetches the inherited list of last updated items. Each item is sent by its runtime type
 * to a builder that makes one SyndEntry. The builders escape user text with XmlUtil, and most of
 * them cut long bodies to 300 characters with chopByLength. The id set by setCurrentProjectId is
 * read again when comment entries are built, so it has to be set before the entry loop.
 */
package jp.co.cyrera.backlog.webwork.feed;

import com.opensymphony.webwork.ServletActionContext;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.file.SharedFileChangeSet;
import jp.co.cyrera.backlog.service.subversion.RevisionEntity;
import jp.co.cyrera.backlog.util.ChangelogConverter;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.XmlUtil;
import jp.co.cyrera.backlog.webwork.AbstractLastUpdatedItemAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

public class LastUpdatedItemsFeed extends AbstractLastUpdatedItemAction {

	private static final long serialVersionUID = -1001477547687681367L;
	/**
	 * Injected by setter, and used only by the status converter in createEntryForComment.
	 */
	private StatusService statusService;

	/**
	 * Request parameter used to look up the project only when no project id was given.
	 */
	private String projectKey;

	public LastUpdatedItemsFeed() {
		super();
	}

	public void setStatusService(StatusService statusService) {
		this.statusService = statusService;
	}

	public String getProjectKey() {
		return projectKey;
	}

	@RequestParam
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String execute() throws Exception {

		Project project = null;

		// An id wins over a key, and a request carrying neither is answered as not found.
		Integer projectIdParam = getProjectId();
		if (projectIdParam != null) {
			project = projectService.getProject(projectIdParam);
		} else if (projectKey != null) {
			project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		} else {
			return "error.notfound";
		}
		if (project == null) {
			return "error.notfound";
		}
		// The resolved id is stored, so a project found by key leaves the same id behind as one
		// found by id.
		setProjectId(project.getId());

		User user = getLoginUser();
		if (!authorizationService.canReadProject(user, project.getId())) {
			LOG.warn("権限のないユーザがプロジェクトの最新の50件フィードを取得しようとしました。[project.id=" + project.getId()
					+ ", userId=" + getLoginUserId() + "]");

			// A user who fails the read check is answered "error.notjoined" when the edit check
			// passes, and "error.notfound" otherwise.
			boolean joined = authorizationService.canEditProject(user, project.getId());
			if (joined) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}

		// The commit converter in createEntryForComment reads this value through
		// getCurrentProjectId.
		setCurrentProjectId(project.getId());

		List<Entity> updatedItems = getLastUpdatedItems();

		SyndFeed feed = new SyndFeedImpl();
		feed.setEncoding("UTF-8");
		feed.setFeedType("rss_2.0");
		feed.setTitle(XmlUtil.escapeIllegalCharacter(project.getName()));
		feed.setLink(getCurrentSpaceUrl() + "/projects/" + project.getKey());
		// The description is three message fragments wrapped around the escaped project name and
		// getLatestUpdatedNum.
		feed.setDescription(getText("lbl.latest.update.feeds.latest.1")
				+ XmlUtil.escapeIllegalCharacter(project.getName())
				+ getText("lbl.latest.update.feeds.latest.2") + getLatestUpdatedNum()
				+ getText("lbl.latest.update.feeds.latest.3"));

		List<SyndEntry> entries = new ArrayList<SyndEntry>();
		// Items matching none of the types below add no entry to the feed.
		for (Entity latestUpdatedItem : updatedItems) {
			if (latestUpdatedItem instanceof Issue) {
				Issue issue = (Issue) latestUpdatedItem;
				entries.add(createEntryForIssue(issue));
			} else if (latestUpdatedItem instanceof Comment) {
				Comment comment = (Comment) latestUpdatedItem;
				entries.add(createEntryForComment(project, comment));
			} else if (latestUpdatedItem instanceof Page) {
				Page page = (Page) latestUpdatedItem;
				entries.add(createEntryForWiki(project, page));
			} else if (latestUpdatedItem instanceof SharedFileChangeSet) {
				SharedFileChangeSet fileChangeSet = (SharedFileChangeSet) latestUpdatedItem;
				// The file count is passed as a string argument to the message, and the title and
				// link are handed to the helper.
				String entryTitle = "[" + getText("lbl.project.lastUpdatedTypes.updateFile") + "] "
						+ XmlUtil.escapeIllegalCharacter(getText(
								"lbl.project.lastUpdatedTypes.updateFileInfo",
								fileChangeSet.getCount() + ""));
				// The link points at the first file's full path under the project key.
				SharedFile file0 = fileChangeSet.getFiles().get(0);
				String entryLink = getCurrentSpaceUrl() + "/file/" + project.getKey()
						+ file0.getFullPath();

				ItemsFeedHelper helper = new ItemsFeedHelper();
				entries.add(helper.createEntryForSharedFile(fileChangeSet, entryTitle, entryLink));
			} else if (latestUpdatedItem instanceof RevisionEntity) {
				RevisionEntity revision = (RevisionEntity) latestUpdatedItem;
				entries.add(createEntryForSubversion(project, revision));
			} else if (latestUpdatedItem instanceof GitActivityEntity) {
				GitActivityEntity gitActivityEntity = (GitActivityEntity) latestUpdatedItem;
				entries.add(createEntryForGit(project, gitActivityEntity));
			}
		}
		feed.setEntries(entries);

		SyndFeedOutput output = new SyndFeedOutput();
		HttpServletResponse response = ServletActionContext.getResponse();
		response.setContentType("text/xml; charset=UTF-8");
		// The feed goes straight to the response writer, and "none" is returned in place of a view
		// result.
		output.output(feed, response.getWriter());
		return "none";
	}

	/**
	 * The title wraps the issue key and the escaped summary in three message fragments. The
	 * creation date and creator are used, and the whole description is escaped without being cut.
	 */
	private SyndEntry createEntryForIssue(Issue issue) {
		SyndEntry entry = new SyndEntryImpl();
		SyndContent description = new SyndContentImpl();

		entry.setTitle(getText("lbl.latest.update.feeds.new.1") + issue.getKey()
				+ getText("lbl.latest.update.feeds.new.2")
				+ XmlUtil.escapeIllegalCharacter(issue.getSummary())
				+ getText("lbl.latest.update.feeds.new.3"));
		entry.setLink(getCurrentSpaceUrl() + "/view/" + issue.getKey());
		entry.setPublishedDate(issue.getCreated());
		entry.setAuthor(XmlUtil.escapeIllegalCharacter(issue.getCreatedUser().getName()));

		description.setType("text/plain");
		description.setValue(XmlUtil.escapeIllegalCharacter(issue.getDescription()));
		entry.setDescription(description);
		return entry;
	}

	/**
	 * The status label is chosen from the changelog. With no properties it reads "commented". If
	 * any property without an attribute has the field "status" and the fixed closing status name
	 * as its new value, it reads "closed". Otherwise it reads "updated". For example, one
	 * attribute-less status property set to that name gives "closed", while a property on any
	 * other field gives "updated".
	 */
	private SyndEntry createEntryForComment(Project project, Comment comment) {
		SyndEntry entry = new SyndEntryImpl();
		SyndContent description = new SyndContentImpl();

		Issue issue = comment.getIssue();
		issue.setProject(project);

		String closed = null;
		if (comment.getChangelog().getProperties().size() > 0) {
			boolean changeStatusToClosed = false;
			List<ChangelogProperty> changelogs = comment.getChangelog().getProperties();
			for (ChangelogProperty changelog : changelogs) {
				// Properties with an attribute are skipped, so only plain fields are checked for a
				// status change.
				if (changelog.hasAttribute()) {
					continue;
				}
				if (changelog.getField().equals("status")
						&& changelog.getNewValue().equals("完了")) {
					changeStatusToClosed = true;
					// The first match is enough, so the scan stops there.
					break;
				}
			}
			if (changeStatusToClosed) {
				closed = getText("lbl.latest.update.feeds.status.closed.2");
			} else {
				closed = getText("lbl.latest.update.feeds.status.updated");
			}
		} else {
			closed = getText("lbl.latest.update.feeds.status.commented");
		}

		entry.setTitle("[" + issue.getKey() + "] " + closed
				+ getText("lbl.latest.update.feeds.changetype.1")
				+ XmlUtil.escapeIllegalCharacter(issue.getSummary())
				+ getText("lbl.latest.update.feeds.changetype.2"));

		// The fragment targets this comment's anchor on the issue page.
		entry.setLink(getCurrentSpaceUrl() + "/view/" + issue.getKey() + "#comment-"
				+ comment.getId());
		entry.setPublishedDate(comment.getCreated());
		entry.setAuthor(XmlUtil.escapeIllegalCharacter(comment.getCreatedUser().getName()));

		StringBuilder commentDescriptionBuilder = new StringBuilder();

		// The converter turns the changelog into text. Status names are turned into Status objects
		// through statusService, and commit entries start from the current project id and load
		// projects through projectService.
		ChangelogConverter converter = new ChangelogConverter(this);
		converter.addConverter("status", new ChangelogConverter.StatusConverter(this) {
			@Override
			public Status getStatus(String statusName) {
				return statusService.getStatusByName(statusName);
			}
		});
		converter.addConverter("commit", new ChangelogConverter.CommitConverter(getCurrentProjectId()) {
			@Override
			public Project getProject(Integer projectId) {
				return projectService.getProject(projectId);
			}
		});
		String changelog = converter.convert(comment.getChangelog());
		// An empty changelog adds nothing, so the description may start with the comment body and
		// its blank-line separator.
		if (StringUtils.isNotEmpty(changelog)) {
			commentDescriptionBuilder.append(changelog);
		}
		// The body is escaped before it is cut to 300, while wiki and revision bodies are cut
		// first and then escaped.
		if (StringUtils.isNotBlank(comment.getContent())) {
			commentDescriptionBuilder
					.append("\n\n")
					.append(ConvertUtil.chopByLength(
							XmlUtil.escapeIllegalCharacter(comment.getContent()), 300));
		}
		description.setType("text/plain");
		description.setValue(commentDescriptionBuilder.toString());
		entry.setDescription(description);
		return entry;

	}

	/**
	 * The link uses the page's encoded name, and the update date and updating user are used.
	 */
	private SyndEntry createEntryForWiki(Project project, Page page) {
		SyndEntry entry = new SyndEntryImpl();
		SyndContent description = new SyndContentImpl();

		entry.setTitle("[" + getText("lbl.project.lastUpdatedTypes.updateWiki") + "] "
				+ XmlUtil.escapeIllegalCharacter(page.getName()));
		entry.setLink(getCurrentSpaceUrl() + "/wiki/" + project.getKey() + "/"
				+ page.getEncodeName());
		entry.setPublishedDate(page.getUpdated());
		entry.setAuthor(XmlUtil.escapeIllegalCharacter(page.getUpdatedUser().getName()));

		description.setType("text/plain");
		description.setValue(XmlUtil.escapeIllegalCharacter(ConvertUtil.chopByLength(
				page.getContent(), 300)));
		entry.setDescription(description);
		return entry;
	}

	/**
	 * The title and link use the revision number, for example "r42" and "/rev/KEY/42".
	 */
	private SyndEntry createEntryForSubversion(Project project, RevisionEntity revision) {
		SyndEntry entry = new SyndEntryImpl();
		SyndContent description = new SyndContentImpl();
		entry.setTitle("[" + getText("lbl.project.lastUpdatedTypes.commitSubversion") + "] r"
				+ revision.getNumber());
		entry.setLink(getCurrentSpaceUrl() + "/rev/" + project.getKey() + "/"
				+ revision.getNumber());
		entry.setPublishedDate(revision.getUpdated());
		// When the revision has no mapped user, the raw author string is used.
		entry.setAuthor(XmlUtil.escapeIllegalCharacter(revision.getUser() != null ? revision
				.getUser().getName() : revision.getAuthor()));
		description.setType("text/plain");
		description.setValue(XmlUtil.escapeIllegalCharacter(ConvertUtil.chopByLength(
				revision.getMessage(), 300)));
		entry.setDescription(description);
		return entry;
	}

	/**
	 * The description is attached before it has a value. If the pair of revision type and change
	 * type matches no branch below, for example "commit" with any other change type, the entry
	 * keeps only its date, author and an empty description.
	 */
	private SyndEntry createEntryForGit(Project project, GitActivityEntity gitActivityEntity) {
		SyndEntry entry = new SyndEntryImpl();
		entry.setPublishedDate(gitActivityEntity.getCreated());
		entry.setAuthor(XmlUtil.escapeIllegalCharacter(gitActivityEntity.getUser().getName()));
		SyndContent description = new SyndContentImpl();
		description.setType("text/plain");
		entry.setDescription(description);
		// A repository creation links to the repository and uses its description as the body.
		if (gitActivityEntity.getType() == ActivityType.GIT_REPOSITORY_CREATED) {
			entry.setTitle("[" + getText("lbl.project.lastUpdatedTypes.gitRepository") + "] "
					+ gitActivityEntity.getRepoName());
			entry.setLink(getCurrentSpaceUrl() + "/git/" + project.getKey() + "/"
					+ gitActivityEntity.getRepoName());
			description.setValue(XmlUtil.escapeIllegalCharacter(gitActivityEntity.getRepoDesc()));
		} else {
			String repoName = gitActivityEntity.getRepoName();
			String revisionType = gitActivityEntity.getRevisionType();
			String changeType = gitActivityEntity.getChangeType();
			String branchNameOrTagName = gitActivityEntity.getBranchOrTagName();
			// Each branch case takes its title from "repo - name". An update or create links to
			// /tree/name, while a delete links to the repository root, since the branch no longer
			// exists there.
			if ("commit".equals(revisionType)) {
				if ("update".equals(changeType)) {
					entry.setTitle("[" + getText("lbl.project.lastUpdatedTypes.gitPushed") + "] "
							+ repoName + " - " + branchNameOrTagName);
					entry.setLink(createGitRepoPath(project, repoName) + "/tree/"
							+ branchNameOrTagName);
					description.setValue(XmlUtil.escapeIllegalCharacter(getText(
							"lbl.project.lastUpdated.rss.gitPushed", branchNameOrTagName)));
				} else if ("create".equals(changeType)) {
					entry.setTitle("[" + getText("lbl.project.lastUpdatedTypes.gitBranch") + "] "
							+ repoName + " - " + branchNameOrTagName);
					entry.setLink(createGitRepoPath(project, repoName) + "/tree/"
							+ branchNameOrTagName);
					description.setValue(XmlUtil.escapeIllegalCharacter(getText(
							"lbl.project.lastUpdated.rss.gitBranchCreated", branchNameOrTagName)));
				} else if ("delete".equals(changeType)) {
					entry.setTitle("[" + getText("lbl.project.lastUpdatedTypes.gitBranch") + "] "
							+ repoName + " - " + branchNameOrTagName);
					entry.setLink(createGitRepoPath(project, repoName));
					description.setValue(XmlUtil.escapeIllegalCharacter(getText(
							"lbl.project.lastUpdated.rss.gitBranchDeleted", branchNameOrTagName)));
				}
			} else if ("tag".equals(revisionType) || "annotated_tag".equals(revisionType)) {
				if ("create".equals(changeType)) {
					entry.setTitle("[" + getText("lbl.project.lastUpdatedTypes.gitTag") + "] "
							+ repoName + " - " + branchNameOrTagName);
					entry.setLink(createGitRepoPath(project, repoName) + "/tree/"
							+ branchNameOrTagName);
					description.setValue(XmlUtil.escapeIllegalCharacter(getText(
							"lbl.project.lastUpdated.rss.gitTagCreated", branchNameOrTagName)));
				} else if ("delete".equals(changeType)) {
					entry.setTitle("[" + getText("lbl.project.lastUpdatedTypes.gitTag") + "] "
							+ repoName + " - " + branchNameOrTagName);
					entry.setLink(createGitRepoPath(project, repoName));
					description.setValue(XmlUtil.escapeIllegalCharacter(getText(
							"lbl.project.lastUpdated.rss.gitTagDeleted", branchNameOrTagName)));
				}
			}
		}
		return entry;
	}

	/**
	 * Gives the same URL that the repository-created case builds inline.
	 */
	private String createGitRepoPath(Project project, String repoName) {
		return getCurrentSpaceUrl() + "/git/" + project.getKey() + "/" + repoName;
	}
}
