/*
 * Declares the contract for reading and recording project activity. The read methods return either
 * ProjectActivity entities or Activity DTOs, and most narrow the set by a user, project,
 * repository or FindActivityCondition, using boxed sinceId and maxId bounds or an int limit. The
 * add methods record one event each for issues, wiki pages, shared files, Subversion and Git
 * repositories, project members and parties, pull requests and versions. Some of them return the
 * ProjectActivity they produce, while the wiki, file and repository ones return nothing. The
 * getExist methods take Activity lists, so they can be applied to what the read methods return.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.FindActivityCondition;
import jp.co.cyrera.backlog.dto.activity.Activity;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateTransaction;
import jp.co.cyrera.backlog.entity.IssueSharedFileLink;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageHistory;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectParty;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Repository;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;

public interface ProjectActivityService {
    /**
     * Interface fields are implicitly public static final, so these three limits are compile-time
     * constants shared by every implementation and caller.
     */
    int DEFAULT_FETCH_LIMIT = 10;
    /**
     * The per-created-user and per-repository defaults are both 50, five times the general default
     * of 10.
     */
    int DEFAULT_FETCH_BY_CREATED_USER_LIMIT = 50;
    int DEFAULT_FETCH_BY_REPOSITORY_LIMIT = 50;

    /**
     * The id is a boxed Long, so the type admits null.
     */
    ProjectActivity get(Long id);

    /**
     * This is the unpaged form. The usingNewUI flag is also taken by the paged overload, by
     * getRelatedToUserByCreatedUser and by both condition queries.
     */
    List<Activity> getRelatedToUser(User user, boolean usingNewUI);

    /**
     * Paged form of the overload above. sinceId and maxId are boxed Long, so the type admits null.
     * ignoreIds is a raw array.
     */
    List<Activity> getRelatedToUser(User user, Long sinceId, Long maxId,
        Long[] ignoreIds, boolean usingNewUI);

    /**
     * Git activities come back as Activity DTOs bounded by boxed sinceId and maxId, while the next
     * method returns ProjectActivity entities capped by a primitive int limit, which cannot be
     * null.
     */
    List<Activity> getGitActivitiesByProject(User user, Project project, Long sinceId, Long maxId);

    List<ProjectActivity> getGitProjectActivitiesByProject(User user, Project project, int limit);

    /**
     * Returns a single ProjectActivity, chosen by project, repository name and a boxed maxId
     * rather than by id.
     */
    ProjectActivity getGitProjectActivityByRepository(Project project, String repositoryName, Long maxId);

    /**
     * createdUser narrows the activities related to user. The boxed sinceId and maxId work as in
     * the paged getRelatedToUser.
     */
    List<Activity> getRelatedToUserByCreatedUser(User user, User createdUser, Long sinceId, Long maxId,
            boolean usingNewUI);

    /**
     * Both condition queries share this exact signature and differ only by name and result detail
     * as their names state.
     */
    List<Activity> getActivitiesWithConditions(FindActivityCondition condition,
        boolean usingNewUI);

    List<Activity> getShortActivitiesWithConditions(FindActivityCondition condition,
        boolean usingNewUI);

    /**
     * The issue add methods return the ProjectActivity they record, so callers can use it
     * directly.
     */
    ProjectActivity addIssueCreatedActivity(Issue issue);

    /**
     * orgIssue is passed beside issue, so the update can be described against the issue's earlier
     * state, together with the comment.
     */
    ProjectActivity addIssueUpdatedActivity(Issue issue, Issue orgIssue, Comment comment);

    ProjectActivity addIssueAttachedActivity(Issue issue, Comment comment);

    ProjectActivity addIssueCommentedActivity(Issue issue, Comment comment);

    ProjectActivity addIssueCommentedNotifyActivity(Comment comment);

    /**
     * Unlike the other issue add methods, this returns void and takes a whole list of shared-file
     * links in one call.
     */
    void addIssueSharedFileLinkedActivity(Issue issue, List<IssueSharedFileLink> fileList);


    /**
     * The wiki add methods all return void. The update variant takes orgPage and a PageHistory as
     * well as the page.
     */
    void addWikiCreatedActivity(Page page);

    void addWikiUpdatedActivity(Page page, Page orgPage, PageHistory history);

    void addWikiAttachedActivity(Page page);

    void addWikiDeletedActivity(Page page);


    void addFileAddedActivity(SharedFile file);

    void addFileUpdatedActivity(SharedFile file);

    void addFileDeletedActivity(SharedFile file);


    /**
     * Revision does not carry the project in this signature, so the Project is passed separately.
     */
    void addSvnCommittedActivity(Project project, Revision revision);

    void addGitRepositoryCreatedActivity(Repository repository);

    /**
     * This takes a boxed projectId rather than a Project, plus the per-issue comments as a Map
     * keyed by Integer, alongside the issue list and the shared changelog and transaction.
     */
    ProjectActivity addIssueMultiUpdateActivity(Integer projectId,
                                                Changelog changeLog, IssueMultiUpdateTransaction issueMultiUpdateTransaction, Integer assignerId,
                                                List<Issue> issues, Map<Integer, Comment> comments);


    /**
     * Deletion is bounded by limit per call and reports its result as an int.
     */
    int deleteByProjectIdWithLimit(Integer projectId, int limit);

    ProjectActivity addIssueDeletedActivity(Issue issue);

    ProjectActivity addProjectUserAddedActivity(ProjectUser projectUser);

    /**
     * This list overload records several users in one activity and adds a reason string that the
     * single-user form lacks.
     */
    ProjectActivity addProjectUserAddedActivity(List<ProjectUser> users, String addedReason);

    ProjectActivity addProjectPartyAddedActivity(List<ProjectParty> projectPartyList);

    ProjectActivity addProjectUserDeletedActivity(ProjectUser projectUser);

    ProjectActivity addProjectUserDeletedActivity(List<ProjectUser> users);

    ProjectActivity addProjectPartyDeletedActivity(List<ProjectParty> projectPartyList);

    ProjectActivity addPullRequestCreatedActivity(PullRequest pullRequest, GitRepository gitRepository);

    /**
     * origin is the pull request before the change, mirroring orgIssue for issues.
     */
    ProjectActivity addPullRequestUpdatedActivity(PullRequest pullRequest, PullRequestComment comment, GitRepository gitRepository, PullRequest origin);

    ProjectActivity addPullRequestCommentedActivity(PullRequest pullRequest, PullRequestComment comment, GitRepository gitRepository);

    ProjectActivity addPullRequestDeletedActivity(PullRequest pullRequest, GitRepository gitRepository);

    /**
     * Takes ProjectActivity entities rather than Activity DTOs and returns nothing.
     */
    void updateContentJsonForGrouping(List<ProjectActivity> projectActivities);

    /**
     * The three getExist methods filter a list of Activity DTOs: issues are returned by String
     * key, pages and versions by Integer id.
     */
    List<String> getExistIssueKeysFromActivities(List<Activity> activities);

    List<Integer> getExistPageIdsFromActivities(List<Activity> activities);

    List<Integer> getExistVersionIdsFromActivities(List<Activity> activities);

    ProjectActivity addVersionCreatedActivity(Version version);

    /**
     * origin is the version before the update, passed alongside the new version as in the pull
     * request update.
     */
    ProjectActivity addVersionUpdatedActivity(Version version, Version origin);

    ProjectActivity addVersionDeletedActivity(Version version);
}
