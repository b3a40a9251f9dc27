/*
 * Declares a service contract whose operations take and return loosely typed values. Parameters
 * arrive as Integer ids, String keys or Map<String, Object> bags, and results come back as
 * Map<String, Object>, Object[] or Integer. The signatures fix neither the keys nor the value
 * types inside these maps and arrays, so the compiler checks none of them, and callers and
 * implementations must agree on them elsewhere.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;
import java.util.Map;

public interface XmlRpcService {
    Object[] getTimeline();

    Object[] getProjects();

    /**
     * getProject is overloaded on Integer and String, and Java picks the overload from the
     * argument's static type. A bare null literal is therefore ambiguous and does not compile; it
     * needs a cast such as (Integer) null.
     */
    Map<String, Object> getProject(Integer id);

    Map<String, Object> getProject(String key);

    Map<String, Object> getProjectSummary(Integer id);

    Object[] getProjectSummaries();

    Object[] getComponents(Integer projectId);

    Object[] getIssueTypes(Integer projectId);

    Object[] getVersions(Integer projectId);

    Object[] getUsers(Integer projectId);

    /**
     * getUser and getUserIcon use the same Integer/String overloading as getProject, so a null
     * argument needs a cast here too.
     */
    Map<String, Object> getUser(Integer id);

    Map<String, Object> getUser(String name);

    Map<String, Object> getUserIcon(Integer id);

    Map<String, Object> getUserIcon(String name);

    Map<String, Object> getIssue(Integer issueId);

    Map<String, Object> getIssue(String key);

    Object[] getComments(Integer issueId);

    /**
     * countIssue and findIssue take the same parameter type; one yields an Integer, the other an
     * Object[].
     */
    Integer countIssue(Map<String, Object> filterObject);

    Object[] findIssue(Map<String, Object> filterObject);

    Map<String, Object> createIssue(Map<String, Object> issueBean);

    Map<String, Object> importIssue(Map<String, Object> issueBean);

    Map<String, Object> updateIssue(Map<String, Object> params);

    Map<String, Object> importUpdateIssue(Map<String, Object> params);

    Map<String, Object> deleteIssueAttachment(Integer attachmentId);

    Map<String, Object> deleteIssue(Integer issueId);

    Map<String, Object> switchStatus(Map<String, Object> statusObject);

    Map<String, Object> addIssueType(Map<String, Object> issueTypeObject);

    Map<String, Object> updateIssueType(Map<String, Object> issueTypeObject);

    Map<String, Object> deleteIssueType(Map<String, Object> issueTypeObject);

    Map<String, Object> addVersion(Map<String, Object> versionObject);

    Map<String, Object> updateVersion(Map<String, Object> versionObject);

    Map<String, Object> deleteVersion(Integer versionId);

    Map<String, Object> addComponent(Map<String, Object> componentObject);

    Map<String, Object> updateComponent(Map<String, Object> componentObject);

    Map<String, Object> deleteComponent(Integer componentId);

    Map<String, Object> updateIssueAndSwitchStatus(Map<String, Object> updateIssueStatusObject);

    Map<String, Object> addComment(Map<String, Object> commentObject);

    Map<String, Object> updateComment(Map<String, Object> commentObject);

    Object[] getStatuses();

    Object[] getResolutions();

    Object[] getPriorities();

    Map<String, Object> createWiki(Map<String, Object> wikiObject);

    Map<String, Object> importWiki(Map<String, Object> wikiObject);

    Map<String, Object> updateWiki(Map<String, Object> wikiObject);

    Map<String, Object> deleteWiki(Map<String, Object> wikiObject);

    /**
     * Every other add method returns a Map<String, Object>, but addWikiAttachment returns an
     * Object[].
     */
    Object[] addWikiAttachment(Map<String, Object> wikiAttachmentObject);

    Map<String, Object> deleteWikiAttachment(Integer attachmentId);

    Object[] getActivityTypes();

    /**
     * getCustomFields is overloaded on Integer and Map<String, Object>. Neither type is more
     * specific than the other, so a null argument again needs a cast.
     */
    Object[] getCustomFields(Integer projectId);

    Object[] getCustomFields(Map<String, Object> customFieldObject);

    Map<String, Object> updateIssueByCommit(Map<String, Object> commitObject);

    /**
     * The two getChildIssues overloads, one for a single Integer and one for an Integer[], are the
     * only methods returning a map of lists of maps.
     */
    Map<String, List<Map<String, Object>>> getChildIssues(Integer issueId);

    Map<String, List<Map<String, Object>>> getChildIssues(Integer[] issueIds);

    Object[] linkSharedFile(Map<String, Object> sfObject);

    Object[] unlinkSharedFile(Map<String, Object> sfObject);

    Map<String, Object> addCommentNotify(Map<String, Object> paramMap);

    Map<String, Object> uploadAttachment(Map<String, Object> attachmentMap);

    Map<String, Object> deleteAttachment(Map<String, Object> attachmentMap);

    Map<String, Object> addPullRequestComment(Map<String, Object> prIssueObject);

    Map<String, Object> addPullRequest(Map<String, Object> prObject);

    Map<String, Object> updatePullRequest(Map<String, Object> prObject);

    Map<String, Object> deletePullRequestAttachment(Integer attachmentId);
}
