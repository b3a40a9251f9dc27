/*
 * Base WebWork action that gathers a project's recent issues, comments, wiki pages, shared files,
 * Subversion revisions and Git activity for a last-updated summary. Each getter asks its injected
 * service for up to getLatestUpdatedNum() items. getLastUpdatedItems merges the sources the user
 * has not disabled, sorts them newest first and trims the merge to that same count. The count and
 * the disabled types come from the login user's settings, then from cookies, then from defaults.
 * Shared files, Subversion and Git are considered only for developer roles, and the two
 * repositories only when the project's repository is internal. getTargetActivityTypes applies the
 * same rules to produce activity type ids.
 */
package jp.co.cyrera.backlog.webwork;

import com.opensymphony.webwork.ServletActionContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.SharedFileService;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.service.file.SharedFileChangeSet;
import jp.co.cyrera.backlog.service.subversion.RevisionEntity;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractLastUpdatedItemAction extends BaseAction {
	private static final long serialVersionUID = 7643212476198151550L;

	/**
	 * These cookies are consulted only when the matching user setting is null.
	 */
	public static final String COOKIE_NAME_LAST_UPDATED_NUM = "lun";
	public static final String COOKIE_NAME_LAST_UPDATED_DISABLE_TYPE = "ludt";
	
	protected static final int DEFAULT_NEW_UI_LAST_UPDATED_NUM = 10;
	/**
	 * Only a cookie value listed in ALLOWED_LAST_UPDATED_NUM is accepted; anything else falls back
	 * to 50.
	 */
	protected static final int DEFAULT_LAST_UPDATED_NUM = 50;
	protected static final int[] ALLOWED_LAST_UPDATED_NUM = {50, 100, 200};
	
	/**
	 * Codes used in the comma-separated disable list; for example "1,3" hides wiki pages and
	 * Subversion revisions.
	 */
	protected static final int LAST_UPDATED_TYPES_ISSUE = 0;
	protected static final int LAST_UPDATED_TYPES_WIKI = 1;
	protected static final int LAST_UPDATED_TYPES_FILE = 2;
	protected static final int LAST_UPDATED_TYPES_SVN = 3;
	protected static final int LAST_UPDATED_TYPES_GIT = 4;
	protected static final int LAST_UPDATED_TYPES_PROJECT = 5;
	
	/**
	 * Whitelist for parsed disable codes, filled once by the static block below.
	 */
	protected static final Set<Integer> ALLOWED_LAST_UPDATED_TYPES = new HashSet<Integer>();
	
	static {
		ALLOWED_LAST_UPDATED_TYPES.add(LAST_UPDATED_TYPES_ISSUE);
		ALLOWED_LAST_UPDATED_TYPES.add(LAST_UPDATED_TYPES_WIKI);
		ALLOWED_LAST_UPDATED_TYPES.add(LAST_UPDATED_TYPES_FILE);
		ALLOWED_LAST_UPDATED_TYPES.add(LAST_UPDATED_TYPES_SVN);
		ALLOWED_LAST_UPDATED_TYPES.add(LAST_UPDATED_TYPES_GIT);
		ALLOWED_LAST_UPDATED_TYPES.add(LAST_UPDATED_TYPES_PROJECT);
	}
	
	// Dependency Injection
	private IssueService issueService;
	private CommentService commentService;
	private PageService pageService;
	private SharedFileService sharedFileService;
	private SubversionService subversionService;
	protected ProjectActivityService projectActivityService;
	
	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setCommentService(CommentService commentService) {
		this.commentService = commentService;
	}

	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	public void setSharedFileService(SharedFileService sharedFileService) {
		this.sharedFileService = sharedFileService;
	}

	public void setSubversionService(SubversionService subversionService) {
		this.subversionService = subversionService;
	}

	public void setProjectActivityService(ProjectActivityService projectActivityService) {
		this.projectActivityService = projectActivityService;
	}
	
	// Parameters
	protected Integer projectId;

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	/* ************************************************************************
	 * 最終更新
	 * *********************************************************************** */
	public List<Issue> getLastCreatedIssue() {
		return issueService.findLastCreatedByProjectIdWithoutComposite(projectId, getLatestUpdatedNum());
	}
	
	public List<Comment> getLastUpdatedComment() {
		List<Comment> commentsWithoutNotification = new ArrayList<Comment>();
		// Up to the configured count is fetched before filtering, so fewer comments than the count
		// may come back.
		List<Comment> comments = commentService.findByLastUpdated(projectId, getLatestUpdatedNum());
		for(Comment comment : comments) {
			// Assumes each comment returned has a changelog.
			ChangelogProperty notificationProperty = comment.getChangelog().getProperty("notification");
			// notification プロパティを持つコメントは除外する
			if(notificationProperty == null) {
				commentsWithoutNotification.add(comment);
			}
		}
		return commentsWithoutNotification;
	}
	
	public List<Page> getLastUpdatedWiki() {
		return pageService.findByLastUpdated(getCurrentProject(), getLatestUpdatedNum());
	}
	
	public List<SharedFileChangeSet> getLastUpdatedFile() {
		return sharedFileService.findByLastUpdated(getCurrentProject(), getLoginUser(),
				getLatestUpdatedNum());
	}
	
	public List<RevisionEntity> getLastUpdatedSubversion() {
		try {
			return subversionService.findByLastUpdated(getCurrentProject(), getLatestUpdatedNum(),
					getLoginUser());
		} catch (RuntimeException e) {
			log.error(e, e);
			return Collections.emptyList();
		}
	}
	
	@Deprecated
	public class GitActivityEntity extends Entity {
		private static final long serialVersionUID = 3787109803668486055L;
		
		private final User user;
		private final ActivityType type;
		private final String repoName;
		private final String repoDesc;
		private final String refname;
		private final String changeType;
		private final String revisionType;
		private final List<GitActivityEntityRevision> revisions;
		private final int moreRevisionNum;
		
		protected GitActivityEntity(
				User user,
				Date created,
				ActivityType type,
				String repoName,
				String repoDesc,
				String refname,
				String changeType,
				String revisionType,
				List<GitActivityEntityRevision> revisions,
				int moreRevisionNum) {
			this.user = user;
			this.setCreated(created);
			this.setUpdated(new Timestamp(created.getTime()));
			this.type = type;
			this.repoName = repoName;
			this.repoDesc = repoDesc;
			this.refname = refname;
			this.changeType = changeType;
			this.revisionType = revisionType;
			this.revisions = revisions;
			this.moreRevisionNum = moreRevisionNum;
		}
		
		public User getUser() {
			return user;
		}
		
		public ActivityType getType() {
			return type;
		}
		
		public String getRepoName() {
			return repoName;
		}
		
		public String getRepoDesc() {
			return repoDesc;
		}
		
		public String getRefname() {
			return refname;
		}
		
		public String getChangeType() {
			return changeType;
		}
		
		public String getRevisionType() {
			return revisionType;
		}
		
		/**
		 * Strips the ref prefix by its length: refs/heads/main gives main (11 characters removed)
		 * and refs/tags/v1 gives v1 (10 removed); null and any other ref give an empty string.
		 */
		public String getBranchOrTagName() {
			if (refname == null) {
				return "";
			}
			if (refname.startsWith("refs/heads/")) {
				return refname.substring(11);
			}
			if (refname.startsWith("refs/tags/")) {
				return refname.substring(10);
			}
			return "";
		}
		
		public List<GitActivityEntityRevision> getRevisions() {
			return revisions;
		}
		
		/**
		 * Number of revisions in the activity beyond the single one kept in revisions.
		 */
		public int getMoreRevisionNum() {
			return moreRevisionNum;
		}
	}
	
	/**
	 * Pairs a revision id with its commit comment, as read from the rev and comment keys.
	 */
	public class GitActivityEntityRevision {
		private final String revision;
		private final String comment;
		
		protected GitActivityEntityRevision(String revision, String comment) {
			this.revision = revision;
			this.comment = comment;
		}
		
		public String getRevision() {
			return revision;
		}
		
		public String getComment() {
			return comment;
		}
	}
	
	/**
	 * Parses the activity's content JSON; repository.name is required, while description, ref,
	 * change_type and revision_type default to empty strings when absent. Any JSONException is
	 * logged and yields null, which getLastUpdatedGit drops.
	 */
	protected GitActivityEntity createGitActivityEntity(ProjectActivity activity) {
		try {
			User user = activity.getUser();
			Date created = activity.getCreated();
			ActivityType type = activity.getActivityType();
			
			JSONObject root = new JSONObject(activity.getContentJson());
			JSONObject repository = root.getJSONObject("repository");
			String repoName = repository.getString("name");
			String repoDesc = "";
			String refname = "";
			String changeType = "";
			String revisionType = "";
			if (repository.has("description")) {
				repoDesc = repository.getString("description");
			}
			if (root.has("ref")) {
				refname = root.getString("ref");
			}
			if (root.has("change_type")) {
				changeType = root.getString("change_type");
			}
			if (root.has("revision_type")) {
				revisionType = root.getString("revision_type");
			}
			
			List<GitActivityEntityRevision> revisionList = new ArrayList<GitActivityEntityRevision>();
			int moreRevisionNum = 0;
			// Only the first revision is kept; the rest are represented by a count.
			if (root.has("revisions")) {
				JSONArray revisions = root.getJSONArray("revisions");
				//0件でありうる
				if(revisions.length() > 0) {
					JSONObject revision = revisions.getJSONObject(0);
					revisionList.add(new GitActivityEntityRevision(revision.getString("rev"), revision.getString("comment")));
					
					if (root.has("revision_count")) {
						// A revision_count of 5 gives a moreRevisionNum of 4; with an empty
						// revisions array the count is ignored and stays 0.
						moreRevisionNum = root.getInt("revision_count") - 1;
					}
				}
			}
			
			return new GitActivityEntity(user, created, type, repoName, repoDesc, refname, changeType, revisionType, revisionList, moreRevisionNum);
		} catch (JSONException e) {
			log.error("GitActivityEntity 生成に失敗", e);
			return null;
		}
	}

	/**
	 * Entities that fail to parse are skipped, so the list can be shorter than the fetched
	 * activities.
	 */
	public List<GitActivityEntity> getLastUpdatedGit() {
		List<ProjectActivity> activities = projectActivityService.getGitProjectActivitiesByProject(getLoginUser(),
				getCurrentProject(), getLatestUpdatedNum());
		List<GitActivityEntity> list = new ArrayList<GitActivityEntity>();
		for (ProjectActivity activity : activities) {
			GitActivityEntity activityEntity = createGitActivityEntity(activity);
			if (activityEntity != null) {
				list.add(activityEntity);
			}
		}
		return list;
	}
	
	/**
	 * 元となるItemリストを登録日時でソートしlastUpdatedNum分のListを返す
	 */
	protected final List<Entity> sortAndSubList(List<Entity> srcItems) {
		Collections.sort(srcItems, new Comparator<Entity>() {
			public int compare(Entity e1, Entity e2) {
				// Issues are ordered by creation time and every other entity by update time.
				Date d1 = e1 instanceof Issue ? 
						e1.getCreated() : e1.getUpdated();
				Date d2 = e2 instanceof Issue ?
						e2.getCreated() : e2.getUpdated();
				// The arguments are reversed so that later dates sort first.
				int cmp = d2.compareTo(d1);
				if (cmp == 0) {
					// On equal dates a comment is placed before an issue; other ties keep cmp at
					// 0, and Collections.sort is stable, so those items keep their merge order.
					if (e1 instanceof Issue && e2 instanceof Comment) {
						cmp = 1;
					} else if (e1 instanceof Comment && e2 instanceof Issue) {
						cmp = -1;
					}
				}
				return cmp;
			}
		});

		int lastUpdatedNum = getLatestUpdatedNum();
		// Example: with a count of 50 and 120 merged items, the first 50 after sorting are
		// returned.
		if (srcItems.size() > lastUpdatedNum) {
			return srcItems.subList(0, lastUpdatedNum);
		}

		return srcItems;
	}

	/**
	 * Each source contributes up to the count on its own, so the merge can hold several times that
	 * many items before sortAndSubList trims it.
	 */
	public List<Entity> getLastUpdatedItems() {
		List<Entity> items = new ArrayList<Entity>();
		Set<Integer> disableTypes = getLatestUpdatedDisableTypes();

		// The issue code hides both new issues and comments; the project code is not consulted
		// here.
		if (!disableTypes.contains(LAST_UPDATED_TYPES_ISSUE)) {
			items.addAll(getLastCreatedIssue());
			items.addAll(getLastUpdatedComment());
		}
		
		if (!disableTypes.contains(LAST_UPDATED_TYPES_WIKI)) {
			items.addAll(getLastUpdatedWiki());
		}
		
		// Files, Subversion and Git are skipped entirely for non-developer roles, whatever the
		// disable list says.
		if (getLoginUser().getRole().isDeveloper()) {
			if (!disableTypes.contains(LAST_UPDATED_TYPES_FILE)) {
				items.addAll(getLastUpdatedFile());
			}

			if (getCurrentProject().getSubversion().isInternal()) {
				if (!disableTypes.contains(LAST_UPDATED_TYPES_SVN)) {
					items.addAll(getLastUpdatedSubversion());
				}
			}
			
			if (getCurrentProject().getGit().isInternal()) {
				if (!disableTypes.contains(LAST_UPDATED_TYPES_GIT)) {
					items.addAll(getLastUpdatedGit());
				}
			}
		}
		
		return sortAndSubList(items);
	}

	/**
	 * @return サマリ表示する最終更新の件数
	 */
	public int getLatestUpdatedNum() {
		// The new UI ignores the user setting and the cookie and always shows 10.
		if(isNewUI()) {
			return DEFAULT_NEW_UI_LAST_UPDATED_NUM;
		}
		// A stored user setting is returned as is; only the cookie value is checked against the
		// allowed list.
		Integer num = getLoginUser().getUserSetting().getLastUpdatedNum();
		if (num == null) {
			String value = ServletUtil.getCookieValue(ServletActionContext.getRequest(), COOKIE_NAME_LAST_UPDATED_NUM);
			// A missing or non-numeric cookie gives 50; "100" is kept, while "75" is numeric but
			// not allowed and also becomes 50.
			num = NumberUtils.toInt(value, DEFAULT_LAST_UPDATED_NUM);
			if(!ArrayUtils.contains(ALLOWED_LAST_UPDATED_NUM, num)) {
				num = DEFAULT_LAST_UPDATED_NUM;
			}
		}
		return num;
	}
	
	/**
	 * @return サマリ表示する最終更新の非表示タイプ
	 */
	public Set<Integer> getLatestUpdatedDisableTypes() {
		String value = getLoginUser().getUserSetting().getLastUpdatedDisableTypes();
		// An empty but non-null user setting is not replaced by the cookie, and it produces an
		// empty set below.
		if (value == null) {
			value = ServletUtil.getCookieValue(ServletActionContext.getRequest(), COOKIE_NAME_LAST_UPDATED_DISABLE_TYPE);
		}
		if (StringUtils.isEmpty(value)) {
			return Collections.emptySet();
		}
		
		// split drops empty tokens, so "1,,3" yields the two values 1 and 3.
		String[] values = StringUtils.split(value, ",");
		if (values.length == 0) {
			return Collections.emptySet();
		}
		
		Set<Integer> types = new HashSet<Integer>();
		for (int i = 0 ; i < values.length ; i++) {
			try {
				// Non-numeric tokens are skipped and codes outside the whitelist are dropped, so
				// "0,abc,9,3" gives {0, 3}.
				Integer type = Integer.parseInt(values[i]);
				if (ALLOWED_LAST_UPDATED_TYPES.contains(type)) {
					types.add(type);
				}
			} catch (NumberFormatException e) {
				continue;
			}
		}
		return types;
	}

	/**
	 * Produces the activity type ids to show under the same disable rules as getLastUpdatedItems.
	 * It also honours the project code, and it looks up the project by the projectId argument
	 * instead of using the current project.
	 */
	protected Integer[] getTargetActivityTypes(Set<Integer> disableTypes, int projectId) {
		List<Integer> tempTypes = new ArrayList<Integer>();
		
		if (!disableTypes.contains(LAST_UPDATED_TYPES_ISSUE)) {
			tempTypes.addAll(Arrays.asList(ActivityType.getIssueActivityTypes()));
		}
		
		if (!disableTypes.contains(LAST_UPDATED_TYPES_WIKI)) {
			tempTypes.addAll(Arrays.asList(ActivityType.getWikiActivityTypes()));
		}
		
		if (getLoginUser().getRole().isDeveloper()) {
			if (!disableTypes.contains(LAST_UPDATED_TYPES_FILE)) {
				tempTypes.addAll(Arrays.asList(ActivityType.getFileActivityTypes()));
			}
			
			Project project = projectService.getProject(projectId);
			if (project.getSubversion().isInternal()) {
				if (!disableTypes.contains(LAST_UPDATED_TYPES_SVN)) {
					tempTypes.addAll(Arrays.asList(ActivityType.getSvnActivityTypes()));
				}
			}
			
			if (project.getGit().isInternal()) {
				if (!disableTypes.contains(LAST_UPDATED_TYPES_GIT)) {
					tempTypes.addAll(Arrays.asList(ActivityType.getGitActivityTypes()));
				}
			}
		}
		
		// The project code covers project party, project user and milestone activity types
		// together.
		if (!disableTypes.contains(LAST_UPDATED_TYPES_PROJECT)) {
			tempTypes.addAll(Arrays.asList(ActivityType.getProjectPartyTypes()));
			tempTypes.addAll(Arrays.asList(ActivityType.getProjectUserTypes()));
			tempTypes.addAll(Arrays.asList(ActivityType.getMilestoneTypes()));
		}
		
		// Returned as an Integer array in the order the groups were added.
		return tempTypes.toArray(new Integer[tempTypes.size()]);
	}
}
