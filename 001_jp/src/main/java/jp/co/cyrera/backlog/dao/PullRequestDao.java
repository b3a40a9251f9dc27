package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindPullRequestCondition;
import jp.co.cyrera.backlog.entity.PullRequest;

public interface PullRequestDao {

    public static final Class<?> BEAN = PullRequest.class;

    public static final String find_ARGS = "id";

    public static final String find_QUERY = "pull_request.ID = /*id*/";

    public static final String findByNumber_ARGS = "repositoryId, number";

    /**
     * Repository and number together pick one pull request, which fits the single-object return of
     * findByNumber.
     */
    public static final String findByNumber_QUERY = "pull_request.REPOSITORY_ID = /*repositoryId*/ and pull_request.NUMBER = /*number*/";

    public static final String findByProjectId_ARGS = "dto";

    public static final String findByConditionAsId_ARGS = "dto";

    public static final String findByIssueId_ARGS = "projectId, issueId";

    public static final String findByIssueId_QUERY = "pull_request.PROJECT_ID = /*projectId*/ and pull_request.ISSUE_ID = /*issueId*/";

    public static final String findAssignedOpenPullRequest_ARGS = "userId";

    /**
     * STATUS_ID = 1 is a fixed literal, not a bind, so only rows with that status whose assigner
     * equals userId match.
     */
    public static final String findAssignedOpenPullRequest_QUERY = "pull_request.ASSIGNER_ID = /*userId*/ and pull_request.STATUS_ID = 1";

    public static final String findCreatedOpenPullRequest_ARGS = "userId";

    public static final String findCreatedOpenPullRequest_QUERY = "pull_request.CREATED_USER_ID = /*userId*/ and pull_request.STATUS_ID = 1";

    public static final String findNotClosedByCreatedOrAssigned_ARGS = "userId, projectIds";

    public static final String findNotClosedByCreatedOrAssigned_QUERY = "pull_request.PROJECT_ID IN /*projectIds*/(1,2,3) and (pull_request.ASSIGNER_ID = /*userId*/ or pull_request.CREATED_USER_ID = /*userId*/) and pull_request.STATUS_ID = 1";

    public static final String findByIds_ARGS = "ids";

    /**
     * The ids list fills the IN clause; (1,2) is only a test value.
     */
    public static final String findByIds_QUERY = "pull_request.id IN /*ids*/(1,2)";

    public static final String findByBranch_ARGS = "repositoryId, branch";

    /**
     * Several rows can share a branch, so the newest created comes first; findByBranch still
     * returns a single PullRequest.
     */
    public static final String findByBranch_QUERY = "pull_request.REPOSITORY_ID = /*repositoryId*/ and pull_request.branch = /*branch*/ order by pull_request.created DESC";

    public static final String findIdsByRepositoryId_ARGS = "repositoryId";

    public static final String countByStatusId_ARGS = "repositoryId, statusId";

    public static final String countByCreatedOrAssigned_ARGS = "userId, projectIds";

    void insert(PullRequest b);

    void delete(PullRequest b);

    void update(PullRequest b);

    PullRequest find(Integer id);

    PullRequest findByNumber(Integer repositoryId, Integer number);

    List<PullRequest> findByCondition(FindPullRequestCondition dto);

    List<PullRequest> findByConditionAsId(FindPullRequestCondition dto);

    List<PullRequest> findByIssueId(Integer projectId, Integer issueId);

    List<PullRequest> findAssignedOpenPullRequest(Integer userId);

    List<PullRequest> findCreatedOpenPullRequest(Integer userId);

    /**
     * The argument is an Integer array that binds as the IN list in the clause above.
     */
    List<PullRequest> findNotClosedByCreatedOrAssigned(Integer userId, Integer[] projectIds);

    List<PullRequest> findByIds(List<Integer> ids);

    PullRequest findByBranch(Integer repositoryId, String branch);

    List<PullRequest> findAsIdByRepositoryId(Integer repositoryId);

    int countByStatusId(Integer repositoryId, Integer statusId);

    /**
     * Takes the same arguments as findNotClosedByCreatedOrAssigned and binds them under the same
     * names.
     */
    int countByCreatedOrAssigned(Integer userId, Integer[] projectIds);

}
