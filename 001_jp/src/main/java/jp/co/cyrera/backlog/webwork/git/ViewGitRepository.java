/*
 * Serves the web actions for browsing a hosted Git repository and for handling its pull requests.
 * Each public action builds an anonymous delegate. ReadRepositoryDelegate.validate first resolves
 * the repository for the login user, its refs, the parsed request path and the open pull request
 * count into fields. The delegate body then reads those fields and either fills more fields for
 * the view templates or writes JSON straight to the response and returns "none". Request
 * parameters arrive through the @RequestParam setters, while async and download delegates change
 * how failures and conditional requests are answered. Pull request actions call GitService to
 * create, update, close, merge and comment, then render the outcome with PullRequestConverter.
 */
package jp.co.cyrera.backlog.webwork.git;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import backlog.git.rpc.Context;
import backlog.git.rpc.GitStreamRPC;

import com.opensymphony.util.TextUtils;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dto.FindPullRequestCondition;
import jp.co.cyrera.backlog.dto.git.GitBaseRevision;
import jp.co.cyrera.backlog.dto.git.GitBlob;
import jp.co.cyrera.backlog.dto.git.GitBlobDiff;
import jp.co.cyrera.backlog.dto.git.GitBranch;
import jp.co.cyrera.backlog.dto.git.GitBranchDiff;
import jp.co.cyrera.backlog.dto.git.GitChangeset;
import jp.co.cyrera.backlog.dto.git.GitCommitDiff;
import jp.co.cyrera.backlog.dto.git.GitGeneration;
import jp.co.cyrera.backlog.dto.git.GitHistory;
import jp.co.cyrera.backlog.dto.git.GitNetwork;
import jp.co.cyrera.backlog.dto.git.GitPath;
import jp.co.cyrera.backlog.dto.git.GitRefs;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.dto.git.GitRevision;
import jp.co.cyrera.backlog.dto.git.GitTag;
import jp.co.cyrera.backlog.dto.git.GitTreePath;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.support.CacooSupport;
import jp.co.cyrera.backlog.support.GitSupport;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.support.upload.UploadSupport;
import jp.co.cyrera.backlog.support.upload.UploadValidationException;
import jp.co.cyrera.backlog.util.BeanUtil;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.ImageUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.GitBranchConverter;
import jp.co.cyrera.backlog.util.json.GitTagConverter;
import jp.co.cyrera.backlog.util.json.PullRequestConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.solr.SolrClient;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.PullRequestActionMixin;
import jp.co.cyrera.backlog.webwork.util.WelcomeFileUtil;
import jp.co.cyrera.loom.engine.WikiEngine;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * State lives in instance fields: the request setters fill the inputs, validate fills the
 * repository context, and the delegates fill the results. The getters expose those results to the
 * view templates, and PullRequestActionMixin supplies the session helpers used after a pull
 * request is added.
 */
public class ViewGitRepository extends AbstractGit implements PullRequestActionMixin {

	private static final long serialVersionUID = -1584133140535889642L;

	/**
	 * Above this many changed paths a revision view stops showing per-path diffs; isShowPathDiff
	 * compares against it, after discounting deletions when the raw count is too high.
	 */
	private static final int SHOW_PATH_DIFF_LIMIT = 20;

	/**
	 * Line cap handed to every commit diff through setLimit, before the diff is rendered by a view
	 * or converted to JSON.
	 */
	private static final int DIFF_LINE_SIZE_LIMIT = 2000;

	/**
	 * Template for one entry of blobAsync's history array. Only the author passes through
	 * AjaxHelper.escapeJson; revision, label and the formatted date are inserted as they are.
	 */
	private static final String REV_JSON_FORMAT = "{\"revision\":\"%s\",\"revisionLabel\":\"%s\",\"author\":\"%s\",\"updated\":\"%s\"}";

	/**
	 * The message slot has no surrounding quotes because revisionAsync fills it with
	 * JSONObject.quote, which adds the quotes along with the escaping.
	 */
	private static final String REV_NETWORK_JSON_FORMAT = "{\"revision\":\"%s\",\"author\":\"%s\",\"icon\":\"%s\",\"message\":%s}";

	/**
	 * Template for one user in getBranchUsersJson. Only the name is escaped; link and icon are
	 * built from the servlet context path and user fields.
	 */
	private static final String USER_JSON_FORMAT = "{\"name\":\"%s\", \"link\":\"%s\",\"icon\":\"%s\"}";

	/**
	 * Parses the path and revision parameters against the repository refs into a GitPath, and
	 * builds the SSH clone URL.
	 */
	private GitSupport gitSupport;

	/**
	 * Renders abbreviated, HTML-escaped commit messages in render.
	 */
	private WikiEngine wikiEngine;

	/**
	 * Finds a text rendering engine by file name and renders file contents; it is also handed to
	 * PullRequestConverter.
	 */
	private WikiService wikiService;

	private AttributeService attributeService;

	/**
	 * Supplies the per-space Git stream RPC that outputRawFile reads blob bytes from.
	 */
	private SpaceResourceLocatorService spaceResourceLocatorService;

	/**
	 * Full-text search used by pullRequestsAsync to narrow pull requests by query.
	 */
	private SolrClient solrClient;

	private DiskUsageService diskUsageService;

	private LicenceTypeService licenceTypeService;

	/**
	 * Writes each pull request or comment attachment to storage, and is called only after the
	 * service has saved the owning record.
	 */
	private PullRequestAttachmentStorage pullRequestAttachmentStorage;

	private CacooSupport cacooSupport;

	public void setGitSupport(GitSupport gitSupport) {
		this.gitSupport = gitSupport;
	}

	public void setWikiEngine(WikiEngine wikiEngine) {
		this.wikiEngine = wikiEngine;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
		this.spaceResourceLocatorService = spaceResourceLocatorService;
	}

	public void setSolrClient(SolrClient solrClient) {
		this.solrClient = solrClient;
	}

	public void setDiskUsageService(DiskUsageService diskUsageService) {
		this.diskUsageService = diskUsageService;
	}

	public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
		this.licenceTypeService = licenceTypeService;
	}

	public void setPullRequestAttachmentStorage(PullRequestAttachmentStorage pullRequestAttachmentStorage) {
		this.pullRequestAttachmentStorage = pullRequestAttachmentStorage;
	}

	public void setCacooSupport(CacooSupport cacooSupport) {
		this.cacooSupport = cacooSupport;
	}

	public CacooSupport getCacooSupport() {
		return this.cacooSupport;
	}

	/**
	 * Repository name from the request; validate looks the repository up by it for the login user.
	 */
	private String repoName;

	@RequestParam
	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

	public String getRepoName() {
		return this.repoName;
	}

	/**
	 * Raw path parameter; validate turns it into gitPath, whose rev, rangeRev, path and name the
	 * actions read.
	 */
	private String path;

	@RequestParam
	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * Commit id read by commit, changeSetOfCommitJSON and revisionAsync; loadRevision also parses
	 * it into gitPath, replacing what validate derived from path.
	 */
	private String revision;

	@RequestParam
	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getRevision() {
		return revision;
	}

	/**
	 * Chooses which parent of a merge commit to diff against. When it is null, loadRevision sets
	 * it to the first parent. A value matching no parent is left as it is, while the diff still
	 * starts from the first parent.
	 */
	private String parentRevision;

	@RequestParam
	public void setParentRevision(String parentRevision) {
		this.parentRevision = parentRevision;
	}

	public String getParentRevision() {
		return this.parentRevision;
	}

	/**
	 * Only the value "M" matters: commitAsync and commitJsonAsync pass modified=true for it and
	 * false for anything else, null included.
	 */
	private String changeType;

	@RequestParam
	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public String getChangeType() {
		return this.changeType;
	}

	/**
	 * Passed unchanged to every diff call so the service can compare with or without whitespace
	 * changes.
	 */
	private boolean ignoreWS;

	@RequestParam
	public void setIgnoreWS(boolean ignoreWS) {
		this.ignoreWS = ignoreWS;
	}

	public boolean getIgnoreWS() {
		return this.ignoreWS;
	}

	/**
	 * Set by the history actions from gitService.isBlob so the view knows whether gitPath names a
	 * blob.
	 */
	private boolean blob;

	public boolean isBlob() {
		return this.blob;
	}

	/**
	 * Filled by compare with histories and changeset, and by compareAsync with the changeset only;
	 * getBranchDiffChangesetJson reads it.
	 */
	private GitBranchDiff gitBranchDiff;

	public GitBranchDiff getGitBranchDiff() {
		return gitBranchDiff;
	}

	/**
	 * Blob id of the new side, used instead of gitPath only when withBlob is set.
	 */
	private String newId;

	@RequestParam
	public void setNewId(String newId) {
		this.newId = newId;
	}

	private String oldId;

	@RequestParam
	public void setOldId(String oldId) {
		this.oldId = oldId;
	}

	/**
	 * Selects getCommitDiffWithBlobId over the path-based diff. loadRevision also forces it true
	 * for a two-parent commit with an empty changeset, so the follow-up diff requests go by blob
	 * id.
	 */
	private boolean withBlob;

	@RequestParam
	public void setWithBlob(boolean withBlob) {
		this.withBlob = withBlob;
	}

	public boolean isWithBlob() {
		return this.withBlob;
	}


	/**
	 * Pull request search condition bound from the request. pullRequestsAsync stamps the
	 * repository id on it and may add Solr hit ids before querying.
	 */
	private FindPullRequestCondition q;

	@RequestParam
	public void setQ(FindPullRequestCondition q) {
		this.q = q;
	}

	public FindPullRequestCondition getQ() {
		return this.q;
	}

	private PullRequest pullRequest;

	@RequestParam
	public void setPullRequest(PullRequest pullRequest) {
		this.pullRequest = pullRequest;
	}

	public PullRequest getPullRequest() {
		return this.pullRequest;
	}

	/**
	 * Number of the pull request within the repository; every lookup pairs it with
	 * repository.getId().
	 */
	private Integer pullRequestNumber;

	@RequestParam
	public void setPullRequestNumber(Integer pullRequestNumber) {
		this.pullRequestNumber = pullRequestNumber;
	}

	public Integer getPullRequestNumber() {
		return this.pullRequestNumber;
	}

	/**
	 * Timestamp text in ISO 8601 form. pullRequestCommentsAsync parses it into the lower bound for
	 * commit comments and passes it to the service for stored comments.
	 */
	private String from;

	@RequestParam
	public void setFrom(String from) {
		this.from = from;
	}

	private PullRequestComment pullRequestComment;

	@RequestParam
	public void setPullRequestComment(PullRequestComment pullRequestComment) {
		this.pullRequestComment = pullRequestComment;
	}

	public PullRequestComment getPullRequestComment() {
		return this.pullRequestComment;
	}

	/**
	 * Stays null when the parameter is absent. The create, update, close and merge paths replace
	 * null with an empty list before calling the service.
	 */
	private List<Integer> notifiedUserIds;

	/**
	 * Drops null entries so the list holds only real ids; an array holding only nulls yields an
	 * empty list.
	 */
	@RequestParam
	public void setNotifiedUserIds(Integer[] notifiedUserIds) {
		// The form's empty field binds as a null id, which names nobody.
		this.notifiedUserIds = Arrays.stream(notifiedUserIds).filter(id -> id != null).collect(Collectors.toList());
	}

	/**
	 * Passed through to deleteBranch together with the login user.
	 */
	private boolean forceDeleteBranch;

	@RequestParam
	public void setForceDeleteBranch(boolean forceDeleteBranch) {
		this.forceDeleteBranch = forceDeleteBranch;
	}

	/**
	 * Required by findPullRequestByIssueIdAsync, which sends a bad request reply when it is
	 * missing.
	 */
	private Integer issueId;

	@RequestParam
	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	/**
	 * Start position for historyAsync paging; it defaults to 0 when the parameter is absent.
	 */
	private int offset = 0;

	@RequestParam
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Key to a temporary UploadSupport holding files uploaded before submit. addPullRequest and
	 * viewPullRequest issue a fresh key, and the add actions read attachments through it.
	 */
	private String uploadSessionToken;

	public String getUploadSessionToken() {
		return uploadSessionToken;
	}

	@RequestParam
	public void setUploadSessionToken(String uploadSessionToken) {
		this.uploadSessionToken = uploadSessionToken;
	}


	/**
	 * Branch and tag names loaded in validate. viewPullRequest checks branch membership to decide
	 * whether a merge is even attempted.
	 */
	private GitRefs gitRefs;

	/**
	 * Parsed request path set in validate. Most actions answer a null value with not found, and
	 * prevDiff, loadRevision and pullRequestCommentsAsync overwrite or change it before the view
	 * reads it.
	 */
	private GitPath gitPath;

	private List<GitTreePath> pathList;

	private GitRepository repository;

	/**
	 * Loaded commit with its changeset; loadRevision may replace the changeset with a diff against
	 * a chosen parent.
	 */
	private GitRevision gitRevision;

	private GitCommitDiff commitDiff;

	private GitBlob gitBlob;

	private GitHistory gitHistory;

	private GitBlobDiff blobDiff;

	/**
	 * Parents of the loaded revision; isMergeCommit and loadRevision's merge handling both read
	 * it.
	 */
	private GitGeneration generation;

	/**
	 * Rendered markup of a text file that has a rendering engine, set by blob for the shown file
	 * and by tree for its welcome file.
	 */
	private String html;

	/**
	 * Repository path of the welcome file whose markup ended up in html, used by tree views.
	 */
	private String welcomeFilePath;

	/**
	 * Count of open pull requests, refreshed in every repository validate so each page and
	 * countOpenPullRequestAsync can show it.
	 */
	private int openPullRequestNum;

	/**
	 * プルリクエストをマージ可能かどうか
	 */
	private boolean canMerge;

	/**
	 * 指定されたベースブランチが存在しない
	 */
	private boolean noBase;

	/**
	 * マージ元のブランチが存在しない
	 */
	private boolean noBranch;

	/**
	 * Localized reason shown beside a disabled merge, set only by viewPullRequest.
	 */
	private String mergeFailureReason;

	/**
	 * 入力復元
	 */
	private boolean restoreInput;

	/**
	 * Reads the inherited project field, so it gives a useful result only after the superclass has
	 * resolved the project.
	 */
	public String getSSHUrl() {
		Space space = this.getCurrentSpace();
		User user = this.getLoginUser();
		return this.gitSupport.getSSHUrl(space, this.project, user, repoName);
	}

	public GitRefs getGitRefs() {
		return this.gitRefs;
	}

	/**
	 * Flattens branch names and then tag names into one JSON string array, with no deduplication:
	 * a name used as both a branch and a tag appears twice.
	 */
	public String getGitRefsJson() {
		if (this.gitRefs == null) {
			return "[]";
		}
		List<String> result = new ArrayList<String>();
		result.addAll(this.gitRefs.getBranches());
		result.addAll(this.gitRefs.getTags());
		return new JSONArray(result).toString();
	}

	public GitPath getGitPath() {
		return this.gitPath;
	}

	public List<GitRepository> getRepositories() {
		User user = this.getLoginUser();
		return this.gitService.getRepositories(this.project, user);
	}

	public List<GitTreePath> getPathList() {
		return this.pathList;
	}

	public GitRepository getRepository() {
		return this.repository;
	}

	public GitRevision getGitRevision() {
		return this.gitRevision;
	}

	/**
	 * Returns an empty array when no revision was loaded. Otherwise each Change is serialized
	 * through JSONArray's bean handling, so the JSON keys follow the Change getters.
	 */
	public String getChangesetJson() {
		if (this.gitRevision == null) {
			return "[]";
		}
		return new JSONArray(this.gitRevision.getChangeset()).toString();
	}

	/**
	 * Always yields an object with changeset and last. An absent or empty changeset reports last
	 * as true whatever the stored flag says.
	 */
	public String getBranchDiffChangesetJson() throws JSONException {
	    if (this.gitBranchDiff == null || CollectionUtils.isEmpty(this.gitBranchDiff.getChangeset())) {
            return "{\"changeset\":[],\"last\":true}";
        }
        JSONObject json = new JSONObject();
        json.put("changeset", new JSONArray(this.gitBranchDiff.getChangeset()));
        json.put("last", this.gitBranchDiff.isLast());
	    return json.toString();
    }

	/**
	 * Worked example with the limit of 20: 25 changes with 6 deletions leaves 19, so per-path
	 * diffs show; with 4 deletions, 21 remain and they hide. Twenty or fewer changes show without
	 * counting.
	 */
	public boolean isShowPathDiff() {
		if (this.gitRevision == null) {
			return false;
		}
		List<GitRevision.Change> changeset = this.gitRevision.getChangeset();
		if (changeset.size() <= SHOW_PATH_DIFF_LIMIT) {
			return true;
		}
		// If commits includes deleted files, count excluding those deleted file.
		int modified = 0;
		for (GitRevision.Change change : changeset) {
			if (!change.isDelete()) {
				++modified;
			}
		}
		return modified <= SHOW_PATH_DIFF_LIMIT;
	}

	public GitCommitDiff getCommitDiff() {
		return this.commitDiff;
	}

	public GitBlob getGitBlob() {
		return this.gitBlob;
	}

	public GitHistory getGitHistory() {
		return this.gitHistory;
	}

	public GitBlobDiff getBlobDiff() {
		return this.blobDiff;
	}

	public GitGeneration getGeneration() {
		return this.generation;
	}

	public String getHtml() {
		return this.html;
	}

	public String getWelcomeFilePath() {
		return this.welcomeFilePath;
	}

	public int getOpenPullRequestNum() {
		return this.openPullRequestNum;
	}

	public boolean canMerge() {
		return this.canMerge;
	}

	public boolean isNoBase() {
		return this.noBase;
	}

	public boolean isNoBranch() {
		return this.noBranch;
	}

	public String getMergeFailureReason() {
		return this.mergeFailureReason;
	}

	public boolean isRestoreInput() {
		return this.restoreInput;
	}

	private DateFormatUtil dateFormatUtil;

	/**
	 * Creates the DateFormatUtil lazily and shares it with formatDate. The result is the
	 * human-readable form built with the format.date.1 text pattern.
	 */
	public String formatUpdated(Date date) {
		if (this.dateFormatUtil == null) {
			this.dateFormatUtil = new DateFormatUtil(new DateTool(), null);
		}
		return this.dateFormatUtil.formatHumanReadable(date, this.getText("format.date.1"));
	}

	/**
	 * Gives a fixed datetime string in the format.datetime.1 pattern, used for each entry of the
	 * blob history JSON.
	 */
	private String formatDate(Date date) {
		if (this.dateFormatUtil == null) {
			this.dateFormatUtil = new DateFormatUtil(new DateTool(), null);
		}
		return this.dateFormatUtil.format(this.getText("format.datetime.1"), date);
	}

	/**
	 * Cuts the message to 300 characters, ellipsis included as StringUtils.abbreviate counts it,
	 * and HTML-escapes it before wiki rendering, so markup written in a commit message shows as
	 * text. The filter context hands the engine the context path, asset path and current project.
	 */
	public String render(String message) {
		if (StringUtils.isEmpty(message)) {
			return "";
		}
		String abbrebiated = StringUtils.abbreviate(message, 300);
		String encoded = TextUtils.htmlEncode(abbrebiated);
		BacklogFilterContext ctx = new BacklogFilterContext();
		ctx.setBasePath(ServletActionContext.getRequest().getContextPath());
		ctx.setAssetBasePath(this.assetSupport.getAssetBasePath());
		ctx.setCurrentProjectId(this.getCurrentProjectId());
		ctx.setCurrentProjectKey(this.getCurrentProject().getKey());
		return this.wikiEngine.render(encoded, ctx);
	}

	/**
	 * ブランチごとのコミットをしたユーザーの一覧をブランチごとにJSONに変換します。<br>
	 * AjaxHelper.escapeJson 参考
	 *
	 * @return {"ブランチ名":[{"name": "ユーザー名", "icon": "アイコンパス", "link": "ユーザーページのリンク"},...],...}
	 */
	public String getBranchUsersJson() {
		// The loop puts a comma before every entry and substring(1) drops the first, so an empty
		// map has to return "{}" early. For branches main and dev the result is
		// {"main":[...],"dev":[...]}.
		Map<String, List<User>> branchUsers = this.gitService.getBranchUsers(this.project, this.repository);
		if (CollectionUtils.isEmpty(branchUsers.entrySet())) {
			return "{}";
		}
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, List<User>> entry : branchUsers.entrySet()) {
			buf.append(",");
			buf.append("\"" + AjaxHelper.escapeJson(entry.getKey()) + "\"");
			buf.append(":");
			buf.append(this.toUsersJson(entry.getValue()));
		}
		return "{" + buf.toString().substring(1) + "}";
	}

	/**
	 * Uses the same leading-comma trick as its caller, and a null or empty list becomes []. With
	 * context path /app and user id 5, the link becomes /app/user/5 and the icon /app/ followed by
	 * the stored icon path.
	 */
	private String toUsersJson(List<User> users) {
		if (CollectionUtils.isEmpty(users)) {
			return "[]";
		}
		StringBuilder buf = new StringBuilder();
		HttpServletRequest request = ServletActionContext.getRequest();
		String basePath = request.getContextPath();
		for (User user : users) {
			buf.append(",");
			String name = AjaxHelper.escapeJson(user.getName());
			String icon = basePath + "/" + user.getIcon();
			String link = basePath + "/user/" + user.getUserId();
			buf.append(String.format(USER_JSON_FORMAT, name, link, icon));
		}
		return "[" + buf.toString().substring(1) + "]";
	}

	/**
	 * URL-encodes the parsed path for use in links; a missing gitPath or path gives an empty
	 * string instead of failing.
	 */
	public String getUrlEncodedPath() {
		if (this.gitPath == null || this.gitPath.getPath() == null) {
			return "";
		}

		return UrlEncoder.encodeBody(this.gitPath.getPath());
	}

	/**
	 * Builds base/git/projectKey/repo.git/rev/path. For a base P without a trailing slash, project
	 * ABC, repo web, rev main and path docs/a.md, it yields P/git/ABC/web.git/main/docs/a.md. A
	 * slash is added only where one is missing, and repo and path use encodeBody while rev uses
	 * encodeRFC2396.
	 */
	public String getPreviewUrl(String projectKey, String repoName, String rev, String path) {
		String spacePreviewUrl = this.spaceService.getSpacePreviewUrl(this.getCurrentSpace());
		StringBuilder buf = new StringBuilder();
		buf.append(spacePreviewUrl);

		if (!spacePreviewUrl.endsWith("/")) {
			buf.append("/");
		}

		buf.append("git");
		buf.append("/" + projectKey);
		buf.append("/" + UrlEncoder.encodeBody(repoName) + ".git");
		buf.append("/" + UrlEncoder.encodeRFC2396(rev));
		if (path.startsWith("/") == false) {
			buf.append("/");
		}
		buf.append(UrlEncoder.encodeBody(path));
		return buf.toString();
	}

	/**
	 * Strips one trailing slash so templates can append paths that start with a slash.
	 */
	public String getPreviewUrlBase() {
		String spacePreviewUrl = this.spaceService.getSpacePreviewUrl(this.getCurrentSpace());
		if (spacePreviewUrl.endsWith("/")) {
			return spacePreviewUrl.substring(0, spacePreviewUrl.length() - 1);
		}
		return spacePreviewUrl;
	}

    /**
     * Exposes GitService's limits as strings so templates can print them or embed them in scripts.
     */
    public String getBranchDiffHistoryLimit() {
	    return String.valueOf(GitService.BRANCH_DIFF_HISTORY_LIMIT);
    }

    public String getBranchDiffPathLimit() {
        return String.valueOf(GitService.BRANCH_DIFF_PATH_LIMIT);
    }

    /**
     * Compares the loaded revision's path count with the branch diff limit; it expects gitRevision
     * to have been loaded already.
     */
    public boolean overBranchDiffPathLimit() {
	    return gitRevision.getChangeset().size() > GitService.BRANCH_DIFF_PATH_LIMIT;
    }

	/**
	 * Returns the temporary files registered under uploadSessionToken, or an empty list when no
	 * upload session exists for it.
	 */
	public List<UploadSupport.TmpFile> getUploadFiles() {
		UploadSupport support = UploadHelper.getUploadSupport(this.uploadSessionToken);
		if (support == null) {
			return Collections.emptyList();
		}
		return support.getTmpFiles();
	}

	public String getUploadFilesJson() {
		return new JSONArray(getUploadFiles()).toString();
	}


	/**
	 * コードを表示します。
	 */
	public final String execute() throws Exception {

		// Only checks that the path parsed; the view takes everything else from the fields set
		// during validate.
		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				if (gitPath == null) {
					return "error.notfound";
				}
				return "success";
			}
		}.execute();
	}

	/**
	 * 初回の Push 直後にコードを表示します。
	 */
	public final String pushed() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				if (gitPath == null) {
					return "error.notfound";
				}

				// Lists the entries at the parsed path and lets CodeDetector derive a label for
				// the greeting flash message. An empty label falls back to the generic greeting.
				List<GitTreePath> list = gitService.getList(project, repository, gitPath);
				CodeDetector detector = new CodeDetector(list);
				String code = detector.detect();
				if (StringUtils.isEmpty(code)) {
					setFlashMessage("Enjoy Coding!!");
				} else {
					setFlashMessage("Enjoy " + code + " Coding!!");
				}
				return "success";
			}
		}.execute();
	}

	/**
	 * ディレクトリやファイルを一覧表示します。
	 */
	public final String tree() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				if (gitPath == null) {
					return "error.notfound";
				}

				// An empty listing is treated like a missing path.
				pathList = gitService.getList(project, repository, gitPath);
				if (CollectionUtils.isEmpty(pathList)) {
					return "error.notfound";
				}

				// welcome file
				for (GitTreePath treePath : pathList) {
					// Only the first entry WelcomeFileUtil accepts is tried. The loop breaks after
					// it even when rendering yields nothing, so a later candidate is never used.
					if (WelcomeFileUtil.isWelcomeFile(treePath.getName())) {
						GitPath welcomeFileGitPath = new GitPath();
						// Copies gitPath so the welcome file's path can be set without changing
						// the directory path the page shows. At the repository root the bare name
						// is used, otherwise directory/name.
						BeanUtil.copyProperties(welcomeFileGitPath, gitPath);
						StringBuilder builder = new StringBuilder();
						if (StringUtils.isEmpty(welcomeFileGitPath.getPath()) == false) {
							builder.append(welcomeFileGitPath.getPath());
							builder.append("/");
						}
						builder.append(treePath.getName());
						welcomeFileGitPath.setPath(builder.toString());
						// toHtml also assigns the html field itself; welcomeFilePath is set only
						// when rendering produced markup.
						html = toHtml(welcomeFileGitPath);
						if (html != null) {
							welcomeFilePath = welcomeFileGitPath.getPath();
						}
						break;
					}
				}

				return "success";
			}
		}.execute();
	}

	/**
	 * Renders only when the wiki service has an engine for the file name and the blob is text.
	 * Otherwise it returns null and leaves html as it was.
	 */
	private String toHtml(GitPath gitPath) {
		String name = gitPath.getName();
		TextRenderingEngine engine = wikiService.findTextRenderingEngineForFile(name);

		if (engine != null) {
			GitBlob gitBlob = gitService.getBlob(project, repository, gitPath);
			if (gitBlob.isText()) {
				String content = toStringContent(gitBlob);
				this.html = wikiService.render(content, project, engine);
				return this.html;
			}
		}
		return null;
	}

	/**
	 * ファイルの内容を表示します。
	 */
	public final String blob() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				if (gitPath == null) {
					return "error.notfound";
				}

				// A binary blob, or a text file with no matching engine, still succeeds with html
				// left null.
				gitBlob = gitService.getBlob(project, repository, gitPath);
				if (gitBlob == null) {
					return "error.notfound";
				}

				if (gitBlob.isText()) {
					TextRenderingEngine engine = wikiService.findTextRenderingEngineForFile(gitPath.getName());
					if (engine != null) {
						String contents = toStringContent(gitBlob);
						html = wikiService.render(contents, project, engine);
					}
				}

				return "success";
			}
		}.execute();
	}

	/**
	 * Appends a newline after every line, so non-empty content always ends with one newline and a
	 * blob with no lines gives an empty string.
	 */
	private String toStringContent(GitBlob gitBlob) {
		StringBuilder b = new StringBuilder();
		for (String s : gitBlob.getContent()) {
			b.append(s);
			b.append("\n");
		}
		return b.toString();
	}

	/**
	 * ファイルの変更履歴を JSON で取得します。
	 *
	 * @return [{"revision": "ファイルの変更リビジョン (コミットハッシュ)", "revisionLabel": "短縮したファイルの変更リビジョン", "author": "変更ユーザー名", "updated": "変更日 (format.datetime.1)"},...]
	 */
	public final String blobAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				if (gitPath == null) {
					return notFound();
				}
				// Each revision becomes one REV_JSON_FORMAT entry, and entries are joined by
				// commas inside brackets, so an empty history yields [].
				List<GitBaseRevision> history = gitService.getBlobHistory(project, repository, gitPath, -1);
				List<String> buf = new ArrayList<String>(history.size());
				for (GitBaseRevision rev : history) {
					String date = formatDate(rev.getUpdated());
					String name = AjaxHelper.escapeJson(rev.getAuthor().getName());
					String json = String.format(REV_JSON_FORMAT, rev.getRevision(), rev.getLabelRevision(), name, date);
					buf.add(json);
				}
				AjaxHelper.responseJson("[" + StringUtils.join(buf, ",") + "]");
				return "none";
			}
		}.execute();
	}

	/**
	 * ファイルの履歴を表示します。
	 */
	public final String history() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				if (gitPath == null) {
					return "error.notfound";
				}

				// isBlob is stored beside the history so the view can tell what kind of path the
				// history belongs to.
				blob = gitService.isBlob(project, repository, gitPath);
				gitHistory = gitService.getHistory(project, repository, gitPath);
				if (gitHistory == null) {
					return "error.notfound";
				}
				return "success";
			}
		}.execute();
	}

	/**
	 * 指定したオフセットからファイルの履歴を取得します。
	 */
	public final String historyAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				if (gitPath == null) {
					return notFound();
				}

				blob = gitService.isBlob(project, repository, gitPath);
				// Same as history but starting at the requested offset, and failures answer with
				// an async not found reply.
				gitHistory = gitService.getHistory(project, repository, gitPath, offset);
				if (gitHistory == null) {
					return notFound();
				}
				return "success";
			}
		}.execute();
	}

	/**
	 * コミットハッシュの変更一覧を表示します。
	 */
	public final String commit() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				// Loads the revision through loadRevision, which also fills gitPath, generation
				// and possibly withBlob for the view.
				return loadChangeSet();
			}
		}.execute();
	}

	/**
	 * コミットの変更一覧を JSON 配列に変換します。
	 */
	private static String gitRevisionToChangeSetJSON(GitRevision revision) {
		return new JSONArray(revision.getChangeset()).toString();
	}

	/**
	 * Writes only the changeset array as JSON. IOException is wrapped as UncheckedIOException
	 * because the lambda, being a Supplier, cannot throw checked exceptions.
	 */
	public final String changeSetOfCommitJSON() throws Exception {
		return withRepository(() -> {
			return loadRevision().map(
					rev -> {
						try {
							String json = gitRevisionToChangeSetJSON(rev);
							AjaxHelper.responseJson(json);
							return "none";
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
					}
			).orElse("error.notfound");
		});

	}

	/**
	 * Re-parses revision into gitPath, replacing what validate derived from path, then loads the
	 * commit. For a commit with an empty changeset and exactly two parents, it replaces the
	 * changeset with the diff from the chosen parent to this commit, with no path cap, and sets
	 * withBlob.
	 */
	private Optional<GitRevision> loadRevision() {
		this.gitPath = this.gitSupport.parse(this.revision, this.gitRefs);
		this.gitRevision = this.gitService.getRevision(this.project, this.repository, this.revision);
		if (this.gitRevision == null) {
			return Optional.empty();
		}

		this.generation = this.gitService.getGeneration(this.project, this.repository, this.gitPath);
		// Example: a merge with parents A and B and no direct changes. With parentRevision B the
		// diff is B..rev; with parentRevision null it is A..rev and parentRevision becomes A.
		if (this.gitRevision.getChangeset().isEmpty() && this.generation.getParents().size() == 2) {
			this.withBlob = true;
			String from = this.generation.getParents().get(0).getRevision();
			// The labeled block lets a matching parent break out early; without a match, from
			// keeps the first parent's revision.
			loop:
			{
				if (parentRevision != null) {
					for (GitBaseRevision parent : generation.getParents()) {
						if (parentRevision.equals(parent.getRevision())) {
							from = parentRevision;
							break loop;
						}
					}
				} else {
					parentRevision = from;
				}
			}

			String to = this.revision;

			// Passes Integer.MAX_VALUE as the path cap, unlike compare, which passes
			// BRANCH_DIFF_PATH_LIMIT.
			GitChangeset changeset =
					this.gitService.getChangesetBetweenTwoCommits(
							this.project,
							this.repository,
							from,
							to,
							Integer.MAX_VALUE
					);
			this.gitRevision.setChangeset(changeset.getChangeset());
		}

		return Optional.of(gitRevision);
	}

	/**
	 * Maps a loaded revision to SUCCESS and a missing one to error.notfound.
	 */
	private String loadChangeSet() {
		return loadRevision().map(rev -> SUCCESS).orElse("error.notfound");
	}

	/**
	 * Runs the supplier inside a ReadRepositoryDelegate, so its body sees the repository, refs and
	 * path that validate loaded and gets the page-style failure results.
	 */
	private String withRepository(Supplier<String> supplier) throws Exception {
		return new ReadRepositoryDelegate() {
			@Override
			protected String delegate() throws Exception {
				return supplier.get();
			}
		}.execute();
	}


    /**
     * Like Supplier, but its handle method may throw checked exceptions.
     */
    @FunctionalInterface
    private interface RepositoryHandler {
	    String handle() throws Exception;
    }

	/**
	 * More than one parent marks a merge; a null generation, when no revision was loaded, counts
	 * as not a merge.
	 */
	public boolean isMergeCommit() {
		return generation != null && generation.getParents().size() > 1;
	}

	/**
	 * Builds the diff of one changed file, by blob ids when withBlob is set and otherwise by
	 * gitPath. The line limit is set before the view renders it.
	 */
	public final String commitAsync() throws Exception {
		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() {
				boolean modified = "M".equals(changeType);
				if (withBlob) {
					commitDiff =
							gitService.getCommitDiffWithBlobId(project, repository, newId, oldId, modified, ignoreWS);
				} else {
					commitDiff = gitService.getCommitDiff(project, repository, gitPath, modified, ignoreWS);
				}
				commitDiff.setLimit(DIFF_LINE_SIZE_LIMIT);
				return "success";
			}
		}.execute();
	}

	/**
	 * Computes the same diff as commitAsync, but serializes it with PullRequestConverter and
	 * writes it as JSON.
	 */
	public final String commitJsonAsync() throws Exception {
		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				boolean modified = "M".equals(changeType);
				if (withBlob) {
					commitDiff =
							gitService.getCommitDiffWithBlobId(project, repository, newId, oldId, modified, ignoreWS);
				} else {
					commitDiff = gitService.getCommitDiff(project, repository, gitPath, modified, ignoreWS);
				}
				commitDiff.setLimit(DIFF_LINE_SIZE_LIMIT);
				Json json = PullRequestConverter.convertGitCommitDiff(commitDiff);
				AjaxHelper.responseJson(json);
				return "none";
			}
		}.execute();
	}

	public final String diff() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				// Needs both ends of a range in the parsed path; with no range revision there is
				// nothing to compare.
				if (gitPath == null || gitPath.getRangeRev() == null) {
					return "error.notfound";
				}

				blobDiff = gitService.getBlobDiff(project, repository, gitPath, ignoreWS);
				if (blobDiff == null) {
					return "error.notfound";
				}

				return "success";
			}
		}.execute();
	}

	public final String prevDiff() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				if (gitPath == null) {
					return "error.notfound";
				}

				// Asks the service for two history entries; fewer than two means there is no
				// earlier version. It then rewrites gitPath in place: for current rev R and
				// history [X, Y], rev becomes Y and rangeRev becomes R.
				List<GitBaseRevision> history = gitService.getBlobHistory(project, repository, gitPath, 2);
				if (history.size() < 2) {
					return "error.notfound";
				}
				String curRev = gitPath.getRev();
				gitPath.setRangeRev(curRev);
				gitPath.setRev(history.get(1).getRevision());
				return "success";
			}
		}.execute();
	}

	/**
	 * validate has already answered a matching If-Modified-Since with 304, so this only streams.
	 * Last-Modified is the commit time of gitPath's revision, and the file name is encoded for the
	 * request's Content-Disposition.
	 */
	public final String download() throws Exception {
		return new DownloadDelegate() {

			@Override
			protected String delegate() throws IOException {
				String name = gitPath.getName();
				this.response.addDateHeader("Last-Modified", this.getUpdated().getTime());
				this.response.setContentType("application/octet-stream");
				this.response.addHeader("Content-disposition",
						"attachment; filename=\"" + ServletUtil.encodeForContentDisposition(request, name) + "\"");
				ServletOutputStream output = this.response.getOutputStream();
				outputRawFile(project, repository, gitPath, output);
				output.flush();
				return "none";
			}
		}.execute();
	}

	/**
	 * Streams the same bytes as download, but inline as text/plain so a browser displays them.
	 */
	public final String raw() throws Exception {
		return new DownloadDelegate() {

			@Override
			protected String delegate() throws IOException {
				String name = gitPath.getName();
				this.response.addDateHeader("Last-Modified", this.getUpdated().getTime());
				this.response.setContentType("text/plain");
				this.response.addHeader("Content-disposition",
						"inline; filename=\"" + ServletUtil.encodeForContentDisposition(request, name) + "\"");
				ServletOutputStream output = this.response.getOutputStream();
				outputRawFile(project, repository, gitPath, output);
				output.flush();
				return "none";
			}
		}.execute();
	}

	/**
	 * Streams inline with a content type that ImageUtil derives from the file name.
	 */
	public final String image() throws Exception {
		return new DownloadDelegate() {

			@Override
			protected String delegate() throws IOException {
				String name = gitPath.getName();
				this.response.addDateHeader("Last-Modified", this.getUpdated().getTime());
				this.response.addHeader("Content-disposition",
						"inline; filename=\"" + ServletUtil.encodeForContentDisposition(request, name) + "\"");
				this.response.setContentType(ImageUtil.getContentType(gitPath.getName()));
				ServletOutputStream output = this.response.getOutputStream();
				outputRawFile(project, repository, gitPath, output);
				output.flush();
				return "none";
			}
		}.execute();
	}

	public final String network() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				// The network data itself is fetched later by networkAsync; this only confirms the
				// path parsed.
				if (gitPath == null) {
					return "error.notfound";
				}

				return "success";
			}
		}.execute();
	}

	/**
	 * ブランチやタグ間の差分を表示します。
	 */
	public final String compare() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				if (gitPath == null || gitPath.getRangeRev() == null) {
					return "error.notfound";
				}

				// Histories come from getBranchDiffHistories. The changeset runs from rev to
				// rangeRev and is capped at BRANCH_DIFF_PATH_LIMIT paths, and its last flag is
				// kept so getBranchDiffChangesetJson can report it.
				gitBranchDiff = new GitBranchDiff();
				gitBranchDiff.setHistory(gitService.getBranchDiffHistories(getProject(), repository, gitPath));
				GitChangeset changeset = gitService.getChangesetBetweenTwoCommits(
						project,
						repository,
						gitPath.getRev(),
						gitPath.getRangeRev(),
						GitService.BRANCH_DIFF_PATH_LIMIT
				);
				gitBranchDiff.setChangeset(changeset.getChangeset());
				gitBranchDiff.setLast(changeset.isLast());
				return "success";
			}
		}.execute();
	}

	public String compareAsync() throws Exception {
		return new ReadRepositoryAsyncDelegate() {
			@Override
			protected String delegate() throws Exception {
				if (gitPath == null || gitPath.getRangeRev() == null) {
					return "error.notfound";
				}

				// Recomputes only the capped changeset, without histories, and replies through
				// getBranchDiffChangesetJson.
				gitBranchDiff = new GitBranchDiff();
				GitChangeset changeset = gitService.getChangesetBetweenTwoCommits(
						project,
						repository,
						gitPath.getRev(),
						gitPath.getRangeRev(),
						GitService.BRANCH_DIFF_PATH_LIMIT
				);
				gitBranchDiff.setChangeset(changeset.getChangeset());
				gitBranchDiff.setLast(changeset.isLast());

				AjaxHelper.responseJson(getBranchDiffChangesetJson());
				return "none";
			}
		}.execute();
	}

	public final String compareHistoryAsync() throws Exception {
		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				if (gitPath == null || gitPath.getRangeRev() == null) {
					return "error.notfound";
				}
				// Loads the same branch diff histories as compare, and marks whether gitPath names
				// a blob, for the async history fragment.
				blob = gitService.isBlob(project, repository, gitPath);
				gitHistory = gitService.getBranchDiffHistories(getProject(), repository, gitPath);
				if (gitHistory == null) {
					return notFound();
				}
				return "success";
			}
		}.execute();
	}

	/**
	 * Git ネットワークグラフの情報を JSON で取得します。
	 */
	public final String networkAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				// Replies with the whole network graph as JSON; it does not look at gitPath.
				GitNetwork network = gitService.getNetwork(project, repository);
				AjaxHelper.responseJson(network.toJSONString());
				return "none";
			}
		}.execute();
	}

	/**
	 * JSON で情報を取得します。<br>
	 * 指定したリビジョンの情報を取得します。
	 *
	 * @return {"revision": "変更リビジョン", "author": "ユーザー名", "icon": "アイコンパス", "message": "リビジョンログ"}
	 */
	public final String revisionAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				HttpServletRequest request = ServletActionContext.getRequest();
				// The message is abbreviated to 300 characters and quoted by JSONObject.quote. The
				// author name is escaped separately, and the icon is prefixed with the context
				// path.
				GitRevision rev = gitService.getSimpleRevision(project, repository, revision);
				if (rev == null) {
					return notFound();
				}
				String name = AjaxHelper.escapeJson(rev.getAuthor().getName());
				String icon = request.getContextPath() + "/" + rev.getAuthor().getIcon();
				String message = StringUtils.abbreviate(rev.getMessage(), 300);
				String json =
						String.format(REV_NETWORK_JSON_FORMAT, rev.getRevision(), name, icon, JSONObject.quote(message));
				AjaxHelper.responseJson(json);
				return "none";
			}
		}.execute();
	}

	/**
	 * Reads the blob at gitPath's path and revision over the space's Git stream RPC and copies the
	 * bytes unchanged into output. An IOException is rethrown unchecked, and the input is closed
	 * on every path, while output stays open for the caller to flush.
	 */
	private void outputRawFile(Project project, GitRepository repository, GitPath gitPath, OutputStream output) {
		Space space = this.getCurrentSpace();
		GitStreamRPC rpc = spaceResourceLocatorService.getGitStreamRPC(space);
		Context ctx = new Context();
		ctx.spaceKey = space.getKey();
		ctx.projectKey = project.getKey();
		ctx.repoName = repository.getName();
		InputStream input = rpc.readBlob(ctx, gitPath.getPath(), gitPath.getRev());
		try {
			IOUtils.copy(input, output);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	public String branches() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				return "success";
			}
		}.execute();
	}

	public String branchesAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				// Loads branch details for the names in gitRefs and replies with treeTop plus the
				// converted list, formatting dates with format.datetime.2.
				List<GitBranch> branchList = gitService.getBranches(project, repository, gitRefs.getBranches());
				GitBranchConverter converter =
						new GitBranchConverter(ViewGitRepository.this.getText("format.datetime.2"));
				Json json = json(
						property("treeTop", gitRefs.getTreeTop()),
						property("branches", converter.convertGitBranchList(branchList))
				);
				AjaxHelper.responseJson(json);
				return "none";
			}
		}.execute();
	}

	public String deleteBranchAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {

				// Deletes the branch named by gitPath's rev. forceDeleteBranch and the login user
				// go to the service, and its boolean outcome is returned as {"result": ...}.
				boolean result = gitService.deleteBranch(
						project,
						repository,
						gitPath.getRev(),
						forceDeleteBranch,
						getLoginUser()
				);

				AjaxHelper.responseJson(json(property("result", result)));
				return "none";
			}
		}.execute();
	}

	public String tags() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				return "success";
			}
		}.execute();
	}

	public String tagsAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				// Loads tag details for the tag names in gitRefs and replies with the converted
				// list, dates in format.datetime.2.
				List<GitTag> tagList = gitService.getTags(project, repository, gitRefs.getTags());
				GitTagConverter converter = new GitTagConverter(ViewGitRepository.this.getText("format.datetime.2"));
				AjaxHelper.responseJson(converter.convertGitTagList(tagList));
				return "none";
			}
		}.execute();
	}

	public String pullRequests() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				return "success";
			}
		}.execute();
	}

	/**
	 * プルリクエストの一覧を取得します。
	 *
	 * @return {"count": "プルリクエストの件数", "data": [{"<a href="PullRequestConverter.html#convertPullRequest(PullRequest)">プルリクエストの概要</a>"},...]}
	 */
	public String pullRequestsAsync() throws Exception {
		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				// A non-blank query first goes to Solr, limited to this repository. No hits answer
				// with count 0 and an empty list, and so does a search failure; otherwise the hit
				// ids narrow q. count is the size of findAllPullRequestAsId, which can differ from
				// the number of items findPullRequest returns.
				q.setRepositoryId(repository.getId());
				if (!q.getQuery().trim().isEmpty()) {
					try {
						List<Integer> ids = solrClient.searchPullRequest(
								Collections.singletonList(repository.getId()), q.getQuery()
						);
						if (ids.isEmpty()) {
							Json json = json(property("count", 0), property("data", array()));
							AjaxHelper.responseJson(json);
							return "none";
						}
						q.setIds(ids);
					} catch (Throwable t) {
						// A failed full-text search answers as no hits, like the global search does.
						log.warn("pullRequestsAsync : full-text search failed. ", t);
						AjaxHelper.responseJson(json(property("count", 0), property("data", array())));
						return "none";
					}
				}
				List<Integer> ids = gitService.findAllPullRequestAsId(q);
				List<PullRequest> pullRequestList = gitService.findPullRequest(project, q);
				PullRequestConverter converter =
						new PullRequestConverter(attributeService, wikiService, getText("format.datetime.1"), ViewGitRepository.this);
				JsonArray<Json> data = converter.convertPullRequestList(pullRequestList);
				Json json = json(property("count", ids.size()), property("data", data));
				AjaxHelper.responseJson(json);
				return "none";
			}
		}.execute();
	}

	public String addPullRequest() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				// Opens a fresh upload session for the new pull request form.
				uploadSessionToken = UploadHelper.createUploadSupport();
				return "success";
			}
		}.execute();
	}

	public String addPullRequestComplete() throws Exception {
		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() throws Exception {
				// restoreInput is set first so any return to "input" refills the form. The pull
				// request is then tied to this project and repository and marked open before
				// saving.
				restoreInput = true;
				pullRequest.setProjectId(project.getId());
				pullRequest.setProject(project);
				pullRequest.setRepositoryId(repository.getId());
				pullRequest.setStatus(PullRequest.PullRequestStatus.OPEN);
				if (notifiedUserIds == null) {
					notifiedUserIds = Collections.emptyList();
				}
				List<PullRequestAttachment> attachments = null;
				if (StringUtils.isNotBlank(uploadSessionToken)) {
					UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
					// An unknown token gets a new upload session and sends the user back to the
					// form, rather than saving without the files.
					if (support == null) {
						uploadSessionToken = UploadHelper.createUploadSupport();
						return "input";
					}
					attachments = support.getPullRequestAttachments();
				}
				try {
					gitService.addPullRequest(repository, pullRequest, attachments, notifiedUserIds);
				} catch (UploadValidationException e) {
					addActionError(e.getMessage());
					return "input";
				} catch (IllegalStateException e) {
					// Only a service error whose message starts with the Invalid PullRequest
					// prefix becomes a form error; any other IllegalStateException propagates.
					if (e.getMessage().startsWith("Invalid PullRequest: ")) {
						addActionError(getText("msg.err"));
						return "input";
					}
					throw e;
				} catch (SQLRuntimeException e) {
					// A database failure returns to the form; the incorrect-string message is
					// added only when hasSurrogate reports false for the pull request.
					if (!hasSurrogate(pullRequest)) {
						addActionError(getText("err.incorrectString", StringUtil.getIncorrectString(e)));
					}
					return "input";
				}
				// Attachments are stored only after the service call returned, using the pull
				// request's project and repository ids, then added to its in-memory list.
				if (attachments != null) {
					Integer spaceId = getCurrentSpaceId();
					for (PullRequestAttachment attachment : attachments) {
						pullRequestAttachmentStorage
								.store(attachment, spaceId, pullRequest.getProjectId(), pullRequest.getRepositoryId());
					}
					pullRequest.getAttachments().addAll(attachments);
				}
				// A failed symbolic ref is only logged; the saved pull request stays.
				if (!gitService.createSymbolicRef(project, repository, pullRequest)) {
					log.warn("createSymbolicRef が失敗しました [pullRequest.id= " + pullRequest.getId() + "]");
				}

				// Records the new pull request in the session; needAddedPullRequestTracking later
				// checks the session for the AddedPullRequestTracking value.
				storeAddedPullRequestToSession(ViewGitRepository.this, pullRequest, attachments, notifiedUserIds);

				return SUCCESS;
			}
		}.execute();
	}

	/**
	 * プルリクエストを編集します。
	 *
	 * @return <a href="PullRequestConverter.html#convertPullRequest(PullRequest)">プルリクエストの詳細</a>
	 */
	public String updatePullRequestAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			// Adds to the repository checks: a linked issue must exist and belong to the current
			// project, otherwise the reply is bad request.
			@Override
			protected String validate() throws Exception {
				String ret = super.validate();
				if (ret != null) {
					return ret;
				}
				Integer issueId = pullRequest.getIssueId();
				if (issueId != null) {
					Issue dependentIssue = issueService.getIssueWithoutComment(issueId);
					if (dependentIssue == null || !ViewGitRepository.this.getCurrentProjectId()
							.equals(dependentIssue.getProjectId())) {
						return badRequest();
					}
				}

				return null;
			}

			@Override
			protected String delegate() throws Exception {
				if (pullRequestComment == null) {
					return badRequest();
				}
				// Works on the stored record, so the request's pull request only supplies the
				// requested status and the editable fields.
				PullRequest original = gitService.getPullRequest(project, repository.getId(), pullRequestNumber);
				if (original == null) {
					return notFound();
				}
				// すでにマージ済みもしくはクローズ済みの場合、編集出来ない
				if (original.getMergeCommit() != null && (pullRequest.getStatus()
						.equals(PullRequest.PullRequestStatus.OPEN) || pullRequest.getStatus()
						.equals(PullRequest.PullRequestStatus.CLOSED))) {
					log.warn("すでにマージ済みのプルリクエストです [pullRequest.id= " + original.getId() + "]");
					return badRequest();
				}
				// A closed original cannot move to OPEN or MERGED, while a request that keeps it
				// closed passes.
				if (original.getStatus().equals(PullRequest.PullRequestStatus.CLOSED) && (
						pullRequest.getStatus().equals(PullRequest.PullRequestStatus.OPEN) || pullRequest.getStatus()
								.equals(PullRequest.PullRequestStatus.MERGED))) {
					log.warn("すでにクローズ済みのプルリクエストです [pullRequest.id= " + original.getId() + "]");
					return badRequest();
				}
				// Only these five fields are copied from the request onto the stored record, so
				// merge data and timestamps keep their stored values.
				original.setSummary(pullRequest.getSummary());
				original.setDescription(pullRequest.getDescription());
				original.setStatusId(pullRequest.getStatusId());
				original.setAssignerId(pullRequest.getAssignerId());
				original.setIssueId(pullRequest.getIssueId());
				if (notifiedUserIds == null) {
					notifiedUserIds = Collections.emptyList();
				}
				PullRequest updated = null;
				try {
					// The comment text is saved with the update; a database failure answers bad
					// request.
					updated =
							gitService.updatePullRequest(repository, original, pullRequestComment.getContent(), notifiedUserIds);
				} catch (SQLRuntimeException e) {
					return badRequest();
				}
				PullRequestConverter converter =
						new PullRequestConverter(attributeService, wikiService, getText("format.datetime.1"), ViewGitRepository.this);
				AjaxHelper.responseJson(converter.convertPullRequest(updated));
				return "none";
			}
		}.execute();
	}

	/**
	 * Shadows the inherited accessors with a field of this class, so the value given to
	 * setCurrentProjectId is what render and the issue check read.
	 */
	private Integer currentProjectId;

	@Override
	protected final void setCurrentProjectId(Integer projectId) {
		this.currentProjectId = projectId;
	}

	@Override
	public Integer getCurrentProjectId() {
		return this.currentProjectId;
	}

	public String viewPullRequest() throws Exception {

		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() {
				// The base branch is checked before the source branch, so when both are gone only
				// noBase is set. The service's canMerge is asked only when both branches exist,
				// and the two missing-ref cases share one message carrying the missing name.
				pullRequest = gitService.getPullRequest(project, repository.getId(), pullRequestNumber);
				if (pullRequest == null) {
					return "error.notfound";
				}
				// base か branch が存在しない場合はマージ不可とする
				if (!gitRefs.getBranches().contains(pullRequest.getBase())) {
					canMerge = false;
					noBase = true;
					mergeFailureReason =
							getText("lbl.git.pullRequest.cannotMerge.2", pullRequest.getBase());
				} else if (!gitRefs.getBranches().contains(pullRequest.getBranch())) {
					canMerge = false;
					noBranch = true;
					mergeFailureReason =
							getText("lbl.git.pullRequest.cannotMerge.2", pullRequest.getBranch());
				} else {
					canMerge = gitService.canMerge(project, repository, pullRequest);
					if (!canMerge) {
						mergeFailureReason =
								getText("lbl.git.pullRequest.cannotMerge.1");
					}
				}
				// Opens a fresh upload session for the comment form on the pull request page.
				uploadSessionToken = UploadHelper.createUploadSupport();
				return "success";
			}
		}.execute();
	}

	/**
	 * プルリクエストの詳細を取得します。
	 *
	 * @return <a href="PullRequestConverter.html#convertPullRequest(PullRequest)">プルリクエストの概要</a>
	 */
	public String viewPullRequestAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				// Replies with the full converted pull request; an unknown number answers not
				// found.
				pullRequest = gitService.getPullRequest(project, repository.getId(), pullRequestNumber);
				if (pullRequest == null) {
					AjaxHelper.responseNotFound();
					return "none";
				}
				PullRequestConverter converter =
						new PullRequestConverter(attributeService, wikiService, getText("format.datetime.1"), ViewGitRepository.this);
				AjaxHelper.responseJson(converter.convertPullRequest(pullRequest));
				return "none";
			}
		}.execute();
	}

	public String pullRequestCommentsAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				pullRequest = gitService.getPullRequest(project, repository.getId(), pullRequestNumber);
				if (pullRequest == null) {
					AjaxHelper.responseNotFound();
					return "none";
				}
				// Parses the from parameter into the lower bound; a null result keeps all commit
				// comments in the filter below.
				Timestamp fromDate = DateFormatUtil.createWithCurrentLocaleContext().toTimestampIso8601(from);

				List<PullRequestComment> comments = gitService.getPullRequestComment(pullRequest, fromDate);

				// Rewrites gitPath into a branch comparison from the recorded base commit, or the
				// base branch when none is recorded, to the branch commit, or the branch name.
				// This makes the histories cover the pull request's commits.
				gitPath.setRev(
						pullRequest.getBaseCommit() == null ? pullRequest.getBase() : pullRequest.getBaseCommit()
				);
				gitPath.setRangeRev(
						pullRequest.getBranchCommit() == null ? pullRequest.getBranch() : pullRequest.getBranchCommit()
				);
				gitPath.setType(GitPath.Type.BRANCH);
				gitHistory = gitService.getBranchDiffHistories(getProject(), repository, gitPath);

				List<PullRequestComment> commitComments;
				// Only commits dated after the pull request's creation become commit comments.
				List<GitBaseRevision> revisionList = gitHistory.getDateHistories().stream()
						.flatMap(h -> h.getRevisions().stream())
						.filter(rev -> rev.getUpdated().compareTo(pullRequest.getCreated()) > 0)
						.collect(Collectors.toList());
				try {
					// Each revision is looked up for its numeric id, and a missing one throws.
					// Collectors.toMap also throws on a repeated revision. Either way the catch
					// logs and falls back to no commit comments.
					Map<String, Integer> revIdMap = revisionList.stream()
							.map(r -> {
										GitRevision rev =
												gitService.getSimpleRevision(project, repository, r.getRevision());
										if (rev == null) {
											throw new IllegalStateException("リビジョン情報がありません: " + r.getRevision());
										}
										return rev;
									}
							).collect(Collectors.toMap(GitBaseRevision::getRevision, GitRevision::getId));
					commitComments = PullRequestComment.asCommentList(revisionList, revIdMap);
				} catch (Exception e) {
					log.error("コミット情報からのコメントの生成に失敗しました。", e);
					commitComments = Collections.emptyList();
				}

				// Stored comments come first, then commit comments newer than fromDate. The
				// combined list is then sorted by PullRequestComment's natural order.
				List<PullRequestComment> allComments = new ArrayList<>(comments.size() + commitComments.size());
				allComments.addAll(comments);
				List<PullRequestComment> filteredCommitComment;
				if (fromDate != null && !commitComments.isEmpty()) {
					filteredCommitComment = commitComments.stream()
							.filter(comment -> comment.getCreated().compareTo(fromDate) > 0)
							.collect(Collectors.toList());
				} else {
					filteredCommitComment = commitComments;
				}
				allComments.addAll(filteredCommitComment);
				Collections.sort(allComments);

				PullRequestConverter converter =
						new PullRequestConverter(attributeService, wikiService, getText("format.datetime.1"), ViewGitRepository.this);
				AjaxHelper.responseJson(converter.convertPullRequestCommentList(allComments, project, pullRequest));
				return "none";
			}
		}.execute();
	}

	/**
	 * プルリクエストにコメントを追加します。
	 *
	 * @return プルリクエストのコメントの概要
	 */
	public String addPullRequestCommentAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				// Unlike addPullRequestComplete, an unknown upload token here is a bad request
				// rather than a new session.
				if (pullRequestComment == null) {
					return badRequest();
				}
				pullRequest = gitService.getPullRequest(project, repository.getId(), pullRequestNumber);
				if (pullRequest == null) {
					return badRequest();
				}
				List<PullRequestAttachment> attachments = null;
				if (StringUtils.isNotBlank(uploadSessionToken)) {
					UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
					if (support == null) {
						return badRequest();
					}
					attachments = support.getPullRequestAttachments();
				}
				// The comment is bound to the looked-up pull request's id, not to any id sent with
				// the request.
				pullRequestComment.setPullRequestId(pullRequest.getId());
				try {
					gitService.addPullRequestComment(repository, pullRequest, pullRequestComment, attachments, notifiedUserIds);
				} catch (UploadValidationException e) {
					return badRequest();
				} catch (SQLRuntimeException e) {
					return badRequest();
				}
				if (attachments != null) {
					Integer spaceId = getCurrentSpaceId();
					for (PullRequestAttachment attachment : attachments) {
						pullRequestAttachmentStorage
								.store(attachment, spaceId, pullRequest.getProjectId(), pullRequest.getRepositoryId());
					}
					pullRequest.getAttachments().addAll(attachments);
				}
				PullRequestConverter converter =
						new PullRequestConverter(attributeService, wikiService, getText("format.datetime.1"), ViewGitRepository.this);
				AjaxHelper.responseJson(converter.convertPullRequestComment(pullRequestComment, project, pullRequest));
				return "none";
			}
		}.execute();
	}

	/**
	 * プルリクエストのコメントを更新します。<br>
	 * 自分がコメントしたもののみ編集出来ます。
	 *
	 * @return プルリクエストのコメントの概要
	 */
	public String updatePullRequestCommentAsync() throws Exception {
		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				pullRequest = gitService.getPullRequest(project, repository.getId(), pullRequestNumber);
				if (pullRequest == null) {
					AjaxHelper.responseNotFound();
					return "none";
				}
				// The comment must belong to this pull request, else bad request. The content is
				// copied before the author check, but nothing is saved unless the login user
				// created the comment.
				PullRequestComment comment = gitService.getPullRequestComment(pullRequestComment.getId());
				if (comment == null || !comment.getPullRequestId().equals(pullRequest.getId())) {
					return badRequest();
				}
				comment.setContent(pullRequestComment.getContent());
				if (!comment.getCreatedUserId().equals(getLoginUser().getId())) {
					return unauthorized();
				}
				try {
					gitService.updateComment(comment);
				} catch (SQLRuntimeException e) {
					return badRequest();
				}
				PullRequestConverter converter =
						new PullRequestConverter(attributeService, wikiService, getText("format.datetime.1"), ViewGitRepository.this);
				AjaxHelper.responseJson(converter.convertPullRequestComment(comment, project, pullRequest));
				return "none";
			}
		}.execute();
	}

	/**
	 * プルリクエストのコメントを削除します。<br>
	 * 自分がコメントしたもののみ削除出来ます。
	 */
	public String deletePullRequestCommentAsync() throws Exception {
		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				pullRequest = gitService.getPullRequest(project, repository.getId(), pullRequestNumber);
				if (pullRequest == null) {
					AjaxHelper.responseNotFound();
					return "none";
				}
				// The comment must belong to this pull request and to the login user; a successful
				// delete answers with no content.
				PullRequestComment comment = gitService.getPullRequestComment(pullRequestComment.getId());
				if (comment == null || !comment.getPullRequestId().equals(pullRequest.getId())) {
					return badRequest();
				}
				if (!comment.getCreatedUserId().equals(getLoginUser().getId())) {
					return unauthorized();
				}
				gitService.deleteComment(comment);
				AjaxHelper.responseNoContent();
				return "none";
			}
		}.execute();
	}

	/**
	 * コメントを付けてプルリクエストをクローズします。<br>
	 * 既にクローズ済みの場合は何も変更しません。
	 *
	 * @return <a href="PullRequestConverter.html#convertPullRequest(PullRequest)">プルリクエストの概要</a>
	 */
	public String closePullRequestAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				if (pullRequestComment == null) {
					return badRequest();
				}
				PullRequest original = gitService.getPullRequest(project, repository.getId(), pullRequestNumber);
				if (original == null) {
					return notFound();
				}
				PullRequest updated;
				// Closing an already closed request returns it unchanged and does not save the
				// comment.
				if (original.getStatus().equals(PullRequest.PullRequestStatus.CLOSED)) {
					updated = original;
				} else {
					// すでにマージ済みの場合、クローズ出来ない
					if (original.getMergeCommit() != null) {
						log.warn("すでにマージ済みのプルリクエストです [pullRequest.id= " + original.getId() + "]");
						return badRequest();
					}
					// Status and close time are set on the stored record and saved with the
					// comment. The ref update afterwards only logs when it fails.
					original.setStatus(PullRequest.PullRequestStatus.CLOSED);
					Date closeAt = new Date();
					original.setClosedAt(closeAt);
					if (notifiedUserIds == null) {
						notifiedUserIds = Collections.emptyList();
					}
					try {
						updated = gitService.updatePullRequest(
								repository,
								original,
								pullRequestComment.getContent(),
								notifiedUserIds
						);
					} catch (SQLRuntimeException e) {
						return badRequest();
					}
					if (!gitService.updateToNormalRef(project, repository, updated)) {
						log.warn("updateToNormalRef が失敗しました [pullRequest.id= " + updated.getId() + "]");
					}
				}

				PullRequestConverter converter =
						new PullRequestConverter(attributeService, wikiService, getText("format.datetime.1"), ViewGitRepository.this);
				AjaxHelper.responseJson(converter.convertPullRequest(updated));
				return "none";
			}
		}.execute();
	}

	/**
	 * コメントを付けてプルリクエストをマージします。<br>
	 * 既にマージ済みの場合は何も変更しません。
	 *
	 * @return <a href="PullRequestConverter.html#convertPullRequest(PullRequest)">プルリクエストの概要</a>
	 */
	public String mergePullRequestAsync() throws Exception {

		return new ReadRepositoryAsyncDelegate() {

			@Override
			protected String delegate() throws Exception {
				// An unmerged request must pass the service's canMerge and is then merged with a
				// generated message: number 7 from feature into main gives "Merge pull request #7
				// feature into main". The stored record gets MERGED, one instant for closedAt and
				// mergedAt, and the merge commit, and a missing comment is saved as an empty
				// string.
				PullRequest original = gitService.getPullRequest(project, repository.getId(), pullRequestNumber);
				if (original == null) {
					return notFound();
				}
				PullRequest updated;
				if (original.getMergeCommit() == null) {
					if (!gitService.canMerge(project, repository, original)) {
						log.error("canMerge が false を返しました [pullRequest.id = " + original.getId() + "]");
						AjaxHelper.responseBadRequest();
						return "none";
					}
					String mergeCommit = gitService.merge(
							project,
							repository,
							original,
							getLoginUser(),
							"Merge pull request #" + original.getNumber() + " " + original.getBranch() + " into " + original.getBase()
					);
					original.setStatus(PullRequest.PullRequestStatus.MERGED);
					Date closeAt = new Date();
					original.setClosedAt(closeAt);
					original.setMergedAt(closeAt);
					original.setMergeCommit(mergeCommit);
					if (notifiedUserIds == null) {
						notifiedUserIds = Collections.emptyList();
					}
					String comment;
					if (pullRequestComment == null) {
						comment = "";
					} else {
						comment = pullRequestComment.getContent();
					}
					try {
						updated = gitService.updatePullRequest(repository, original, comment, notifiedUserIds);
					} catch (SQLRuntimeException e) {
						return badRequest();
					}
					if (!gitService.updateToNormalRef(project, repository, updated)) {
						log.warn("updateToNormalRef が失敗しました [pullRequest.id= " + updated.getId() + "]");
					}
				} else {
					// Already merged: nothing is changed or saved, and only the log line differs
					// by status.
					updated = original;
					if (original.getStatus().equals(PullRequest.PullRequestStatus.CLOSED)) {
						log.warn("すでにクローズ済みのプルリクエストです [pullRequest.id= " + original.getId() + "]");
					} else {
						log.warn("すでにマージ済みのプルリクエストです [pullRequest.id= " + updated.getId() + "]");
					}
				}

				PullRequestConverter converter =
						new PullRequestConverter(attributeService, wikiService, getText("format.datetime.1"), ViewGitRepository.this);
				AjaxHelper.responseJson(converter.convertPullRequest(updated));
				return "none";
			}
		}.execute();
	}

	/**
	 * 関連する課題からプルリクエストの一覧を取得します。
	 *
	 * @return [{"<a href="PullRequestConverter.html#convertPullRequest(PullRequest)">プルリクエストの概要</a>"},{...},...]
	 */
	public String findPullRequestByIssueIdAsync() throws Exception {

		// Uses the plain ReadDelegate, so no repository is resolved; pull requests are found by
		// project, issue and login user.
		return new ReadDelegate() {

			@Override
			protected String delegate() throws Exception {
				if (issueId == null) {
					AjaxHelper.responseBadRequest();
					return "none";
				}
				List<PullRequest> pullRequestList =
						gitService.findPullRequest(project, issueId, getLoginUser());
				PullRequestConverter converter =
						new PullRequestConverter(attributeService, wikiService, getText("format.datetime.1"), ViewGitRepository.this);
				JsonArray<Json> data = converter.convertPullRequestList(pullRequestList);
				AjaxHelper.responseJson(data);
				return "none";
			}
		}.execute();
	}

	/**
	 * 未解決のプルリクエストの件数を取得します。
	 *
	 * @return {"count": "未解決のプルリクエストの件数"}
	 */
	public String countOpenPullRequestAsync() throws Exception {

		// Uses ReadRepositoryDelegate rather than the async variant, so validate failures take
		// page-style results. The count itself was loaded by validate.
		return new ReadRepositoryDelegate() {

			@Override
			protected String delegate() throws Exception {
				Json data = json(property("count", openPullRequestNum));
				AjaxHelper.responseJson(data);
				return "none";
			}
		}.execute();
	}

	/**
	 * Extends the inherited read checks. It resolves the repository visible to the login user and
	 * rejects one that was never pushed, then loads refs, parses path and counts open pull
	 * requests. A null return lets the delegate run; any other value becomes the action result.
	 */
	abstract class ReadRepositoryDelegate extends ReadDelegate {

		@Override
		protected String validate() throws Exception {
			String ret = super.validate();
			if (ret != null) {
				return ret;
			}
			User user = getLoginUser();
			repository = gitService.getRepository(project, user, repoName);
			if (repository == null) {
				return notFound();
			}

			// Repository not pushed
			if (!repository.isPushed()) {
				return gitNotPushed();
			}

			gitRefs = gitService.getRefs(project, repository);
			// gitPath may come back null here; each delegate decides whether that means not found.
			gitPath = gitSupport.parse(path, gitRefs);
			openPullRequestNum =
					gitService.countPullRequestByStatus(repository.getId(), PullRequest.PullRequestStatus.OPEN);
			return null;
		}

		protected String gitNotPushed() throws Exception {
			return "repoNotPushed";
		}
	}

	/**
	 * Adds a required path and conditional GET handling before the streaming delegates run, and
	 * keeps the servlet request and response for them.
	 */
	abstract class DownloadDelegate extends ReadRepositoryDelegate {

		protected HttpServletRequest request;

		protected HttpServletResponse response;

		@Override
		protected String validate() throws Exception {
			String ret = super.validate();
			if (ret != null) {
				return ret;
			}

			if (gitPath == null) {
				return notFound();
			}

			this.request = ServletActionContext.getRequest();
			this.response = ServletActionContext.getResponse();

			// getDateHeader returns -1 when the header is absent, so only a real date is compared.
			// A date equal to or later than the commit time answers 304 and the delegate body is
			// skipped.
			long modifiedSince = this.request.getDateHeader("If-Modified-Since");
			if (modifiedSince > 0) {
				Date modifiedSinceDate = new Date(modifiedSince);
				if (modifiedSinceDate.compareTo(getUpdated()) >= 0) {
					if (log.isDebugEnabled()) {
						log.debug("If-Modified-Sinceヘッダより304を返しました");
					}
					this.response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return "none";
				}
			}
			return null;
		}

		/**
		 * Commit time of gitPath's revision. An unknown revision falls back to the current time,
		 * so such a file never matches If-Modified-Since.
		 */
		protected Date getUpdated() {
			GitRevision rev = gitService.getSimpleRevision(project, repository, gitPath.getRev());
			if (rev == null) {
				return ClockWrapper.now();
			}
			return rev.getUpdated();
		}
	}

	/**
	 * Turns every failure hook into a direct HTTP reply with result "none", so Ajax callers get a
	 * status code instead of a page. notJoined and unauthorized both answer forbidden, and a
	 * missing or unpushed repository answers not found.
	 */
	abstract class ReadRepositoryAsyncDelegate extends ReadRepositoryDelegate {

		@Override
		protected String notFound() throws Exception {
			AjaxHelper.responseNotFound();
			return "none";
		}

		protected String badRequest() throws Exception {
			AjaxHelper.responseBadRequest();
			return "none";
		}

		@Override
		protected String notJoined() throws Exception {
			AjaxHelper.responseForbidden();
			return "none";
		}

		@Override
		protected String unauthorized() throws Exception {
			AjaxHelper.responseForbidden();
			return "none";
		}

		@Override
		protected String gitNotFound() throws Exception {
			AjaxHelper.responseNotFound();
			return "none";
		}

		@Override
		protected String gitNotPushed() throws Exception {
			AjaxHelper.responseNotFound();
			return "none";
		}
	}

	/**
	 * True when the session holds a value under AddedPullRequestTracking.
	 */
	public boolean needAddedPullRequestTracking() {
		return hasValueInSession("AddedPullRequestTracking");
	}

}
