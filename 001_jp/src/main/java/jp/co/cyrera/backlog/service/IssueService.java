/*
 * Declares the main contract for Issue entities: insert, query, update, status switching,
 * deletion, counts, related users, parent and child lookups, and multi-update transactions. Most
 * writes take the Space along with the Issue. Many operations come as overload families that add a
 * List of AttributeValue, a switchStatusId, or a ForImport twin with the same parameters. The
 * multi-update methods share IssueMultiUpdateTransaction and its Long id with
 * IssueMultiUpdateService, though addUpdateLog orders its arguments differently there.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.summarymail.OverdueIssueDto;
import jp.co.cyrera.backlog.dto.timeline.IssueTimeLine;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.CommitInfo;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateTransaction;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;

public interface IssueService {

    /**
     * notifiedUserIds is an array of boxed Integers. The ForImport variants below take exactly the
     * same parameters as their non-import counterparts.
     */
    public void insert(Space space, Issue issue, Integer[] notifiedUserIds);

    /**
     * Places the List of AttributeValue between the Issue and notifiedUserIds, the same position
     * the update-with-attributes overloads use.
     */
    public void insertWithAttributes(Space space, Issue issue, List<AttributeValue> attributeValues,
                                     Integer[] notifiedUserIds);

    public void insertForImport(Space space, Issue issue, Integer[] notifiedUserIds);

    public void insertWithAttributesForImport(Space space, Issue issue, List<AttributeValue> attributeValues,
                                              Integer[] notifiedUserIds);

    public void insertTutorialIssue(Space space, Project project, User caretaker);

    /**
     * Three List-returning variants share the (User, FindIssueCondition) parameters, and only
     * their names tell them apart.
     */
    public List<Issue> findByConditionWithAttachmentAndSharedFile(User loginUser, FindIssueCondition condition);

    public List<Issue> findByCondition(User loginUser, FindIssueCondition condition);

    public List<Issue> findByConditionWithoutComposite(User loginUser, FindIssueCondition condition);

    /**
     * Returns a primitive int array rather than a List, so the ids arrive unboxed and the result
     * cannot hold null elements.
     */
    public int[] findByConditionAsIdAll(User loginUser, FindIssueCondition condition);

    /**
     * Takes two Integer arrays and returns a List of Integer; findByIds further down takes the
     * same kind of issue id array but returns Issue entities.
     */
    public List<Integer> findByIdsAsId(Integer[] issueIds, Integer[] projectIds);

    public List<Issue> findLastCreatedByProjectId(Integer projectId, int limit);

    public List<Issue> findLastCreatedByProjectIdWithoutComposite(Integer projectId, int limit);

    public List<Issue> findLastUpdatedByProjectId(Integer projectId, int limit);

    /**
     * userId is a boxed Integer, unlike the primitive int limits of the findLast methods, so this
     * signature accepts null.
     */
    public List<Issue> findNotClosedByCreatedOrAssigned(Integer userId);

    /**
     * Each Count method pairs with a List method that takes the same Integer userId, and returns a
     * primitive int.
     */
    public int findNotClosedByCreatedCount(Integer userId);

    public List<Issue> findNotClosedByCreated(Integer userId);

    public int findNotClosedByAssignedCount(Integer userId);

    public List<Issue> findNotClosedByAssigned(Integer userId);

    /**
     * The four getIssue variants all take a single Integer issueId and return one Issue, differing
     * only in name.
     */
    public Issue getIssue(Integer issueId);

    public Issue getIssueWithCompositeAndAttachmentAndSharedFile(Integer issueId);

    public Issue getIssueWithoutComment(Integer issueId);

    public Issue getIssueWithoutCommentAndComposite(Integer issueId);

    public void updateIssue(Space space, Issue issue);

    /**
     * Takes one Space for a whole List of Issue, unlike updateIssue, which takes a single Issue.
     */
    public void batchUpdateIssue(Space space, List<Issue> issues);

    public void updateIssueAndComment(Space space, Issue issue, Comment comment, Integer[] notifiedUserIds);

    /**
     * Same as the four-argument overload, plus an explicit switchStatusId.
     */
    public void updateIssueAndComment(Space space, Issue issue, Comment comment, Integer[] notifiedUserIds, Integer switchStatusId);

    /**
     * Mirrors the two updateIssueAndComment shapes, with a List of AttributeValue placed before
     * notifiedUserIds.
     */
    public void updateIssueWithAttributes(Space space, Issue issue, Comment comment, List<AttributeValue> attributeValues,
                                           Integer[] notifiedUserIds);

    public void updateIssueWithAttributes(Space space, Issue issue, Comment comment, List<AttributeValue> attributeValues,
                                          Integer[] notifiedUserIds, Integer switchStatusId);

    /**
     * Import update variants exist only in the forms that end with switchStatusId; there is no
     * import overload without it.
     */
    public void updateIssueAndCommentForImport(Space space, Issue issue, Comment comment, Integer[] notifiedUserIds, Integer switchStatusId);

    public void updateIssueWithAttributesForImport(Space space, Issue issue, Comment comment,
                                                  List<AttributeValue> attributeValues, Integer[] notifiedUserIds, Integer switchStatusId);

    /**
     * The only update method that takes an Issue without a Space.
     */
    public void updateIssueWithoutIndex(Issue issue);

    public void switchStatus(Space space, Issue issue, Integer statusId, Comment comment, Integer[] notifiedUserIds);

    /**
     * Unlike switchStatus, takes no notifiedUserIds array but adds a List of AttributeValue.
     */
    public void switchStatusWithAttributes(Space space, Issue issue, Integer statusId, Comment comment,
                                           List<AttributeValue> attributeValues);

    /**
     * Takes a User and a CommitInfo in place of the notified user ids, and puts the User before
     * the Issue.
     */
    public void switchStatusWithCommitInfo(Space space, User user, Issue issue, Integer statusId, Comment comment, CommitInfo commitInfo);

    public void deleteIssue(Space space, Issue issue);

    /**
     * Key lookups pair the Space with a String keyId, while id lookups need only the Integer
     * issueId.
     */
    public Issue getIssueByKeyId(Space space, String keyId);

    public Issue getIssueWithoutCommentByKeyId(Space space, String keyId);

    public Issue getIssueWithCompositeAndAttachmentAndSharedFileByKeyId(Space space, String keyId);

    /**
     * Pairs with a count method that takes the same projectId and Space; the int limit appears
     * only on the list methods.
     */
    public List<OverdueIssueDto> getIssueByLimitDateToday(Integer projectId, Space space, int limit);

    public int countIssueByLimitDateToday(Integer projectId, Space space);

    public List<OverdueIssueDto> getIssueByLimitDateOver(Integer projectId, Space space, int limit);

    public int countIssueByLimitDateOver(Integer projectId, Space space);

    public int countLimitDateOverByAssignerUserId(User assignerUser, Space space);

    public int countLimitDateOverByCreatedUserId(User createdUser, Space space);

    /**
     * projectId is varargs, so callers may pass several ids, one, none, or an Integer array.
     */
    public List<User> getAssignerUsers(Integer... projectId);

    public List<User> getCreatedUsers(Integer... projectId);

    public List<User> getAllAssignerUsers(User user);

    public List<User> getAllCreatedUsers(User user);

    /**
     * Only the trailing definedUserIds is varargs, since a Java method can have at most one
     * varargs parameter and it must come last.
     */
    public List<User> getProjectUsersAndDefaultUsers(Integer projectId, Integer... definedUserIds);

    public List<Comment> getCommentByIssueId(Integer issueId);

    public List<Comment> getCommentHasContentByIssueId(Integer issueId);

    public Issue getLatestIssueByCreatedUser(Project project, User createdUser);

    public List<Issue> findBySharedFileId(Project project, Integer sharedFileId);

    public List<IssueTimeLine> getIssueTimelineByRelatedUserId(Integer relatedUserId, int timelineLimit);

    /**
     * Declared without public, but interface methods are implicitly public, so these are as
     * visible as the rest.
     */
    void batchUpdateFirstComponent(List<Integer> issueIds);

    void batchUpdateFirstVersion(List<Integer> issueIds);

    List<Issue> getChildIssueList(Integer parentIssueId);

    List<Issue> getChildIssueList(Integer parentIssueId, Integer[] statusIds, Integer limit, Integer offset);

    public int countChildIssues(Integer parentIssueId);
    /**
     * Overload that also takes statusId. Both overloads return a primitive int count.
     */
    public int countChildIssues(Integer parentIssueId, Integer statusId);

    /**
     * desc is a nullable Boolean, while attributeSort is a primitive boolean, so only desc can be
     * left null.
     */
    public List<Issue> findByParentIssueId(List<Integer> ids, String sortColumnName, Boolean desc, boolean attributeSort, String attributeSortField);

    /**
     * Returns a Map from Integer to Issue lists; the second overload adds the same sort parameters
     * that findByParentIssueId takes.
     */
    public Map<Integer, List<Issue>> findByParentIssueIdAsMap(List<Integer> ids);
    
    public Map<Integer, List<Issue>> findByParentIssueIdAsMap(List<Integer> ids, String sortColumnName, Boolean desc, boolean attributeSort, String attributeSortField);

    public List<Issue> findByParentChildIssue(Integer projectId, Integer parentChildIssue, Integer maxId,
            Integer count, String query, Space space);

    void clearParentIssueId(Integer projectId);

    /**
     * Returns void, so any effect reaches the caller only through the passed List, its Issue
     * elements, or other state.
     */
    void injectParentIssueToResult(List<Issue> issueList);

    /**
     * These two mirror IssueMultiUpdateService.createTransaction and getTransaction in parameter
     * and return types.
     */
    public IssueMultiUpdateTransaction createIssueMultiUpdateTransaction(Integer spaceId, String requestJson);

    public IssueMultiUpdateTransaction getIssueMultiUpdateTransaction(Long transactionId);

    public void updateMultipleIssue(Space space, Issue issue, Integer statusId, Comment comment, Integer[] notifiedUserIds, Long transactionId);

    /**
     * Here the List of AttributeValue comes last, after transactionId, unlike the other
     * WithAttributes methods, where it precedes notifiedUserIds.
     */
    public void updateMultipleIssueWithAttributes(Space space, Issue issue, Integer statusId, Comment comment,
                                                  Integer[] notifiedUserIds, Long transactionId, List<AttributeValue> attributes);

    /**
     * Parameter order is issueId then transactionId, the reverse of
     * IssueMultiUpdateService.addUpdateLog. Because one is Integer and the other Long, a swapped
     * call fails to compile. result is a primitive boolean, so passing a null Boolean throws
     * NullPointerException on unboxing.
     */
    public void addUpdateLog(Integer issueId, Long transactionId, Comment updatedComment, boolean result);

    public void completeTransaction(IssueMultiUpdateTransaction transaction);

    /**
     * Same Boolean parameter and return type as IssueMultiUpdateService.findTransactionByMailSent.
     */
    public List<IssueMultiUpdateTransaction> findIssueMultiUpdateTransactionByMailSent(Boolean mailSent);

    public List<Issue> findByIds(Integer[] issueIds);

    /**
     * 指定したプロジェクトの課題を指定件数分削除する
     *
     * @param projectId プロジェクトID
     * @param limitNumber 削除する件数の上限
     * @return 削除件数
     */
    public int deleteByProjectIdWithLimit(Integer projectId, int limitNumber);
    
    /** 子課題が存在するか */
    public boolean existChildIssue(Integer parentIssueId);
    
    /**
     * IDが一致するIssueKeyを返します。
     *
     * @param ids issueIdのリスト
     * @return 存在するIssueKeyのリスト
     */
    public List<String> getExistIssueKeys(List<Integer> ids);
}
