package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.ProjectEntities;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;

public interface RpcService {
    List<Component> getComponents(Integer projectId);

    List<Version> getVersions(Integer projectId);

    List<Version> getMilestones(Integer projectId);

    User getUser(String userKey);

    List<IssueType> getIssueTypes(Integer projectId);

    void setUserProperty(String name, String value);

    String getUserProperty(String name);

    void changeProjectDisplayOrder(Integer[] projectIds);

    Component addComponent(Integer projectId, String name);

    void changeComponentDisplayOrder(Integer projectId, Integer[] componentIds);

    Version addVersion(Integer projectId, String name);

    void changeVersionDisplayOrder(Integer projectId, Integer[] versionIds);

    /**
     * Three render overloads. The two-argument form omits checklistEnabled, and the one-argument form
     * also omits projectKey.
     */
    String render(String content, String projectKey);

    String render(String content, String projectKey, boolean checklistEnabled);

    String render(String content);

    Page getPage(Integer projectId, String key);

    List<User> getAvailableUsers();

    List<User> getUsersByPartyId(Integer partyId);

    void changePartyDisplayOrder(Integer[] partyIds);

    IssueType addIssueType(Integer projectId, String name, String color);

    void changeIssueTypeDisplayOrder(Integer projectId, Integer[] issueTypeIds);

    /**
     * lastUpdatedTime is a boxed Long, so the type admits null. updatePageBlock takes the same
     * time plus a boxed Boolean mail flag.
     */
    String getPageBlock(Integer projectId, Integer pageId, String blockName, Integer blockOffset, Long lastUpdatedTime);

    void updatePageBlock(Integer projectId, Integer pageId, String blockName, Integer blockOffset, String content, Long lastUpdatedTime, Boolean mail);

    /**
     * Varargs: a call with no arguments passes an empty array, not null. getCreatedUsers takes ids
     * the same way.
     */
    List<User> getAssignerUsers(Integer... projectIds);

    List<User> getCreatedUsers(Integer... projectIds);

    List<User> getAllAssignerUsers();

    List<User> getAllCreatedUsers();

    /**
     * Unlike the other add methods, which return entities, this returns a String and takes a
     * primitive long updated.
     */
    String addListAttribute(Integer projectId, Integer attributeId, String name, long updated);

    void changeAttributeDisplayOrder(Integer projectId, Integer[] attributeIds);

    /**
     * Array-based batch counterparts of the single-project getters. Each result is wrapped in
     * ProjectEntities.
     */
    List<ProjectEntities<Component>> getAllComponents(Integer[] projectIds);

    List<ProjectEntities<Version>> getAllVersions(Integer[] projectIds);

    List<ProjectEntities<Version>> getAllMilestones(Integer[] projectIds);

    List<ProjectEntities<IssueType>> getAllIssueTypes(Integer[] projectIds);
}
