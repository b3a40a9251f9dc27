/*
 * Serves the browser's RPC calls for project settings, wiki blocks and user lists, and checks the
 * logged-in user's rights before each call reaches the domain services. Every public method looks
 * up the current UserSession and Space from the Seasar container and asks AuthorizationService
 * before any read or write. Most calls that are refused or given bad input log a warning and
 * return null, an empty string or an empty list; a few return without any result. The
 * display-order methods check every id first and only then write 0, 1, 2 and so on in array order.
 * The wiki-block methods find a table or h1 block with the loom filters and use the page's last
 * update time to reject stale edits.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.MatchResult;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.ProjectEntities;
import jp.co.cyrera.backlog.dto.ProjectEntitiesLoader;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.RpcService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.loom.filter.FilterContext;
import jp.co.cyrera.loom.filter.impl.HeaderFilter;
import jp.co.cyrera.loom.filter.impl.TableFilter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Holds no per-user state of its own; the user and space are fetched from the container on every
 * call, so one instance can serve many sessions.
 */
public class RpcServiceImpl extends BaseService implements RpcService {

    /**
     * The services used below, set through the setters that follow; none is null-checked before
     * use, so each must be set before any RPC method is called.
     */
    private ComponentService componentService;
    private VersionService versionService;
    private MilestoneService milestoneService;
    private ProjectService projectService;
    private WikiService wikiService;
    private AuthorizationService authorizationService;
    private UserService userService;
    private PartyService partyService;
    private PageService pageService;
    private IssueTypeService issueTypeService;
    private IssueService issueService;
    private AttributeService attributeService;

    public void setComponentService(ComponentService componentService) {
        this.componentService = componentService;
    }

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    public void setMilestoneService(MilestoneService milestoneService) {
        this.milestoneService = milestoneService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setWikiService(WikiService wikiService) {
        this.wikiService = wikiService;
    }

    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setPartyService(PartyService partyService) {
        this.partyService = partyService;
    }

    public void setPageService(PageService pageService) {
        this.pageService = pageService;
    }

    public void setIssueTypeService(IssueTypeService issueTypeService) {
        this.issueTypeService = issueTypeService;
    }

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }

    @Override
    public List<Component> getComponents(Integer projectId) {
        if (projectId != null
                && authorizationService.canReadProject(getUserSession().getUser(), projectId))
            return componentService.getComponents(projectId);
        else
            return Collections.emptyList();
    }

    @Override
    public List<ProjectEntities<Component>> getAllComponents(final Integer[] projectIds) {
        // Only the current user's projects are passed to the loader. Each per-project load goes
        // through getComponents, so every project still gets the canReadProject check and yields
        // an empty list when refused.
        List<Project> projects = findProjectsByUserId();
        ProjectEntitiesLoader<Component> pel = new ProjectEntitiesLoader<Component>(projects) {
            @Override
            public List<Component> load(Integer projectId) {
                return getComponents(projectId);
            }
        };
        return pel.load(projectIds);
    }

    @Override
    public List<Version> getVersions(Integer projectId) {
        if (projectId != null
                && authorizationService.canReadProject(getUserSession().getUser(), projectId))
            return versionService.getVersions(projectId);
        else
            return Collections.emptyList();
    }

    @Override
    public List<ProjectEntities<Version>> getAllVersions(final Integer[] projectIds) {
        // Same pattern as getAllComponents: the loader is seeded with the user's projects and each
        // project's versions come through getVersions and its read check.
        List<Project> projects = findProjectsByUserId();
        ProjectEntitiesLoader<Version> pel = new ProjectEntitiesLoader<Version>(projects) {
            @Override
            public List<Version> load(Integer projectId) {
                return getVersions(projectId);
            }
        };
        return pel.load(projectIds);
    }

    @Override
    public List<Version> getMilestones(Integer projectId) {
        if (projectId != null
                && authorizationService.canReadProject(getUserSession().getUser(), projectId))
            return milestoneService.getMilestones(projectId);
        else
            return Collections.emptyList();
    }

    @Override
    public List<ProjectEntities<Version>> getAllMilestones(final Integer[] projectIds) {
        // Same as getAllVersions, but each project's list comes from getMilestones.
        List<Project> projects = findProjectsByUserId();
        ProjectEntitiesLoader<Version> pel = new ProjectEntitiesLoader<Version>(projects) {
            @Override
            public List<Version> load(Integer projectId) {
                return getMilestones(projectId);
            }
        };
        return pel.load(projectIds);
    }

    @Override
    public List<IssueType> getIssueTypes(Integer projectId) {
        if (projectId != null
                && authorizationService.canReadProject(getUserSession().getUser(), projectId))
            return issueTypeService.getIssueTypes(projectId);
        else
            return Collections.emptyList();
    }

    @Override
    public List<ProjectEntities<IssueType>> getAllIssueTypes(final Integer[] projectIds) {
        // Each project's issue types come through getIssueTypes, so a project the user cannot read
        // contributes an empty list.
        List<Project> projects = findProjectsByUserId();
        ProjectEntitiesLoader<IssueType> pel = new ProjectEntitiesLoader<IssueType>(projects) {
            @Override
            public List<IssueType> load(Integer projectId) {
                return getIssueTypes(projectId);
            }
        };
        return pel.load(projectIds);
    }

    @Override
    public void setUserProperty(String key, String value) {
        // Stores the value in the user's session, so it lasts only as long as that session.
        getUserSession().setProperty(key, value);
    }

    @Override
    public String getUserProperty(String key) {
        // The cast assumes a String was stored under the key; any other type stored there by other
        // code makes this throw ClassCastException.
        return (String) getUserSession().getProperty(key);
    }

    @Override
    public void changeProjectDisplayOrder(Integer[] projectIds) {
        if (projectIds == null || projectIds.length == 0)
            return;
        // The user needs create rights on the current space as well as edit rights on each listed
        // project; one project the user cannot edit stops the whole reorder.
        if (!authorizationService.canCreateProject(getUserSession().getUser(), getCurrentSpace())) {
            log.warn("権限のないユーザがプロジェクトの並び順を変更しようとしました [user.id"
                    + getUserSession().getUser().getId() + "]");
            return;
        } else
            for (Integer projectId : projectIds) {
                if (!authorizationService.canEditProject(getUserSession().getUser(), projectId)) {
                    log.warn("権限のないユーザがプロジェクトの並び順を変更しようとしました [user.id"
                            + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
                    return;
                }
            }

        // The order comes from the array position, so the caller must send every id in its new
        // order, not only the ones that moved.
        int order = 0;
        for (Integer projectId : projectIds) {
            Project project = projectService.getProject(projectId);
            // This existence check runs inside the write loop, so it is reached only after every
            // earlier id in the array has already been passed to updateProject.
            if (project == null)
                throw new RuntimeException("存在しないプロジェクトの並び順を変更しようとしました [user.id"
                        + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            project.setDisplayOrder(order);
            projectService.updateProject(project, getUserSession().getUser());
            order++;
        }
    }

    @Override
    public Component addComponent(Integer projectId, String componentName) {
        if (projectId == null || componentName == null)
            return null;
        if (!authorizationService.canCreateComponent(getUserSession().getUser(), projectId)) {
            log.warn("権限のないユーザがコンポーネント(カテゴリ)を追加しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return null;
        }

        Component component = new Component();
        component.setProjectId(projectId);
        component.setName(componentName);
        componentService.createComponent(component);
        // After the component is added, the session's current project becomes this project.
        getUserSession().setCurrentProjectId(projectId);
        return component;
    }

    @Override
    public void changeComponentDisplayOrder(Integer projectId, Integer[] componentIds) {
        if (projectId == null || componentIds == null || componentIds.length == 0)
            return;

        if (!authorizationService.canCreateComponent(getUserSession().getUser(), projectId)) {
            log.warn("権限のないユーザがコンポーネント(カテゴリ)の並び順を変更しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return;
        } else
            for (Integer componentId : componentIds) {
                if (!authorizationService.canEditComponent(getUserSession().getUser(),
                    componentId)) {
                    log.warn("権限のないユーザがコンポーネント(カテゴリ)の並び順を変更しようとしました [user.id"
                            + getUserSession().getUser().getId() + ", projectId=" + projectId
                            + ", componentId" + componentId + "]");
                    return;
                }
            }

        // Each component's display order is its index in componentIds, starting at 0.
        int order = 0;
        for (Integer componentId : componentIds) {
            Component component = componentService.getComponent(componentId);
            if (component == null)
                throw new RuntimeException("存在しないコンポーネント(カテゴリ)の並び順を変更しようとしました [user.id"
                        + getUserSession().getUser().getId() + ", projectId=" + projectId
                        + ", componentId" + componentId + "]");

            component.setDisplayOrder(order);
            componentService.updateComponent(component);
            order++;
        }
    }

    @Override
    public Version addVersion(Integer projectId, String versionName) {
        if (projectId == null || versionName == null)
            return null;
        if (!authorizationService.canCreateVersion(getUserSession().getUser(), projectId)) {
            log.warn("権限のないユーザが発生バージョンを追加しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return null;
        }

        Version version = new Version();
        version.setProjectId(projectId);
        version.setName(versionName);
        versionService.createVersion(version);
        getUserSession().setCurrentProjectId(projectId);
        return version;
    }

    @Override
    public void changeVersionDisplayOrder(Integer projectId, Integer[] versionIds) {
        if (projectId == null || versionIds == null || versionIds.length == 0)
            return;

        if (!authorizationService.canCreateVersion(getUserSession().getUser(), projectId)) {
            log.warn("権限のないユーザが発生バージョンの並び順を変更しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return;
        } else
            for (Integer versionId : versionIds) {
                if (!authorizationService.canEditVersion(getUserSession().getUser(), versionId)) {
                    log.warn("権限のないユーザが発生バージョンの並び順を変更しようとしました [user.id"
                            + getUserSession().getUser().getId() + ", projectId=" + projectId
                            + ", versionId" + versionId + "]");
                    return;
                }
            }

        int order = 0;
        for (Integer versionId : versionIds) {
            Version version = versionService.getVersion(versionId);
            if (version == null)
                throw new RuntimeException("存在しないバージョンの並び順を変更しようとしました [user.id"
                        + getUserSession().getUser().getId() + ", projectId=" + projectId
                        + ", versionId" + versionId + "]");

            version.setDisplayOrder(order);
            // The second argument is passed as null here.
            versionService.updateVersion(version, null);
            order++;
        }
    }

    @Override
    public IssueType addIssueType(Integer projectId, String issueTypeName, String color) {
        if (projectId == null || issueTypeName == null)
            return null;
        if (!authorizationService.canCreateComponent(getUserSession().getUser(), projectId)) {
            log.warn("権限のないユーザが課題種別を追加しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return null;
        }

        IssueType issueType = new IssueType();
        issueType.setProjectId(projectId);
        issueType.setName(issueTypeName);
        issueType.setColor(color);
        issueTypeService.createIssueType(issueType);
        return issueType;
    }

    @Override
    public void changeIssueTypeDisplayOrder(Integer projectId, Integer[] issueTypeIds) {
        if (projectId == null || issueTypeIds == null || issueTypeIds.length == 0)
            return;

        if (!authorizationService.canCreateComponent(getUserSession().getUser(), projectId)) {
            log.warn("権限のないユーザが課題種別の並び順を変更しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return;
        } else
            for (Integer issueTypeId : issueTypeIds) {
                if (!authorizationService.canEditIssueType(getUserSession().getUser(), issueTypeId)) {
                    log.warn("権限のないユーザが課題種別の並び順を変更しようとしました [user.id"
                            + getUserSession().getUser().getId() + ", projectId=" + projectId
                            + ", issueTypeId" + issueTypeId + "]");
                    return;
                }
            }

        // Orders count from 0 in array order, as in the other reorder methods.
        int order = 0;
        for (Integer issueTypeId : issueTypeIds) {
            IssueType issueType = issueTypeService.getIssueType(issueTypeId);
            if (issueType == null)
                throw new RuntimeException("存在しない課題種別の並び順を変更しようとしました [user.id"
                        + getUserSession().getUser().getId() + ", projectId=" + projectId
                        + ", issueTypeId" + issueTypeId + "]");

            issueType.setDisplayOrder(order);
            issueTypeService.updateIssueType(issueType);
            order++;
        }
    }

    @Override
    public String render(String text, String projectKey) {
        // Renders with checklists turned off.
        return render(text, projectKey, false);
    }

    @Override
    public String render(String text, String projectKey, boolean checklistEnabled) {
        Project project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            log.warn("プロジェクトが存在しない [" + projectKey + "]");
            return "";
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), project.getId())) {
            log.warn("権限のないユーザがWikiを参照しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectKey=" + projectKey + "]");
            return "";
        }

        // Rendering uses the project, so project-relative wiki syntax is resolved against it.
        return wikiService.render(text, project, checklistEnabled);
    }

    @Override
    public String render(String text) {
        if (!authorizationService.canEditSpace(getUserSession().getUser(), getCurrentSpace())) {
            log.info("権限のないユーザがスペースを参照しようとしました [user.id=" + getUserSession().getUser().getId()
                    + "]");
            return "";
        }

        Space space = getCurrentSpace();
        return wikiService.render(text, space);
    }

    @Override
    public Page getPage(Integer projectId, String pageName) {
        Project project = projectService.getProject(projectId);
        if (project == null) {
            log.warn("プロジェクトが存在しない [" + projectId + "]");
            return null;
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), project.getId())) {
            log.warn("権限のないユーザがWikiを参照しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return null;
        }

        Page page = pageService.getPageByName(project, pageName);
        if (page == null) {
            log.warn("存在しないWikiを参照しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", name=" + pageName + "]");
            return null;
        }

        return page;
    }

    @Override
    public String getPageBlock(Integer projectId, Integer pageId, String tagName, Integer index,
            Long lastUpdatedTime) {

        Project project = projectService.getProject(projectId);
        if (project == null) {
            log.warn("プロジェクトが存在しない [" + projectId + "]");
            return null;
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), project.getId())) {
            log.warn("権限のないユーザがWikiを参照しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return null;
        }

        // The page must belong to the given project, so a page id is only ever served through the
        // project that owns it, even if the user can read some other project.
        Page page = pageService.getPage(pageId);
        if (page == null || page.getProjectId() == null
                || !page.getProjectId().equals(project.getId())) {
            log.warn("存在しないWikiを参照しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", page.id=" + pageId + "]");
            return null;
        }

        // A null or negative index returns an empty string before the timestamp check, so no
        // stale-page error is raised for it.
        if (index == null || index < 0)
            return "";

        // Optimistic concurrency check: the client sends the page's update time as it last saw it
        // in milliseconds, and any other value means the page has changed since then.
        if (page.getUpdated().getTime() != lastUpdatedTime.longValue()) {
            throw new RuntimeException("他のユーザーがこのページを更新済みです。ページをリロードしてください。");
        }

        if ("table".equals(tagName)) {
            TableFilter f = new TableFilter();
            // Each MatchResult is one block of the page content in document order, and group() is
            // its exact source text.
            MatchResult[] results = f.toMatchResult(page.getContent(), new FilterContext());

            // Out of range gives an empty string. With no matches length - 1 is -1, so even index
            // 0 returns "".
            if (index > results.length - 1)
                return "";

            return results[index].group();
        } else if ("h1".equals(tagName)) {
            HeaderFilter f = new HeaderFilter();
            MatchResult[] results = f.toMatchResult(page.getContent(), new FilterContext());

            if (index > results.length - 1)
                return "";

            return results[index].group();
        }

        // A tag name other than table or h1 returns an empty string.
        return "";
    }

    @Override
    public void updatePageBlock(Integer projectId, Integer pageId, String tagName, Integer index,
            String blockText, Long lastUpdatedTime, Boolean mail) {

        Project project = projectService.getProject(projectId);
        if (project == null) {
            log.warn("プロジェクトが存在しない [" + projectId + "]");
            return;
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), project.getId())) {
            log.warn("権限のないユーザがWikiを参照しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return;
        }

        Page page = pageService.getPage(pageId);
        if (page == null || page.getProjectId() == null
                || !page.getProjectId().equals(project.getId())) {
            log.warn("存在しないWikiを参照しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", page.id=" + pageId + "]");
            return;
        }
        // Editing needs canEditWiki for this page, on top of the read check above.
        if (!authorizationService.canEditWiki(getUserSession().getUser(), project.getId(), page)) {
            log.warn("権限のないユーザがWikiを編集しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", page.id=" + pageId + "]");
            return;
        }

        // A null or negative index makes the call return quietly without checking the timestamp.
        if (index == null || index < 0) {
            return;
        }

        if (page.getUpdated().getTime() != lastUpdatedTime.longValue()) {
            // Unlike getPageBlock, a stale page is reported here with a message key so the text
            // can be localized.
            throw new BacklogRuntimeException("err.rpc.failed.update.wiki");
        }

        // The blocks are found again in the stored content, not in anything the client sent, so
        // the index must match the layout the client saw when it read the block.
        if ("table".equals(tagName)) {
            TableFilter f = new TableFilter();
            MatchResult[] results = f.toMatchResult(page.getContent(), new FilterContext());
            updatePageContent(index, blockText, mail, page, results);
        } else if ("h1".equals(tagName)) {
            HeaderFilter f = new HeaderFilter();
            MatchResult[] results = f.toMatchResult(page.getContent(), new FilterContext());
            updatePageContent(index, blockText, mail, page, results);
        }
    }

    /**
     * Shared by the table and h1 branches; results must come from the page's current content for
     * start and end to line up.
     */
    private void updatePageContent(Integer index, String blockText, Boolean mail, Page page,
            MatchResult[] results) {
        // An index past the last match is ignored without an error.
        if (index > results.length - 1)
            return;

        MatchResult r = results[index];
        // Replaces only the matched span. Example: content "abcXYZdef" with a match from 3 to 6
        // and blockText "Q" gives "abcQdef".
        String newContent = new StringBuilder(page.getContent()).replace(r.start(), r.end(),
            blockText).toString();

        // When nothing changed, updatePage is skipped, so no save is made and the mail flag has no
        // effect.
        if (newContent.equals(page.getContent()))
            return;

        page.setContent(newContent);
        pageService.updatePage(page, mail);
    }

    @Override
    public List<User> getAvailableUsers() {
        Space space = getCurrentSpace();
        if (space == null)
            return Collections.emptyList();
        List<User> users = userService.getAvailableUsers(space.getId());
        List<User> result = new ArrayList<User>();
        User loginUser = getUserSession().getUser();
        for (User user : users) {
            if (authorizationService.canReadUser(loginUser, user.getId())) {
                user.setPassword(null);
                result.add(user);
            }
        }
        return result;
    }

    @Override
    public List<User> getUsersByPartyId(Integer partyId) {
        Space space = getCurrentSpace();
        if (space == null || partyId == null) {
            return Collections.emptyList();
        }
        List<User> users = userService.getUsersByPartyId(space.getId(), partyId);
        List<User> result = new ArrayList<User>();
        User loginUser = getUserSession().getUser();
        for (User user : users) {
            if (authorizationService.canReadUser(loginUser, user.getId())) {
                user.setPassword(null);
                result.add(user);
            }
        }
        return result;
    }

    @Override
    public void changePartyDisplayOrder(Integer[] partyIds) {
        if (partyIds == null || partyIds.length == 0)
            return;

        User user = getUserSession().getUser();
        if (!authorizationService.canCreateParty(user)) {
            log.warn("権限のないユーザがグループの並び順を変更しようとしました [user.id=" + user.getId() + "]");
            return;
        }

        int order = 0;
        for (Integer partyId : partyIds) {
            Party party = partyService.getParty(partyId);
            // An unknown id throws inside the loop, after the parties before it in the array have
            // already been updated.
            if (party == null) {
                throw new RuntimeException("存在しないグループの並び順を変更しようとしました [user.id"
                        + getUserSession().getUser().getId() + ", partyId=" + partyId + "]");
            }
            if (getCurrentSpace().getId().equals(party.getSpaceId())) {
                party.setDisplayOrder(order);
                partyService.updateParty(party);
                order++;
            }
        }
    }

    @Override
    public User getUser(String userId) {
        if (StringUtils.isBlank(userId))
            return null;
        User user = userService.getUser(getCurrentSpace(), userId);
        if (user == null)
            return null;
        if (!authorizationService.canReadUser(getUserSession().getUser(), user.getId()))
            return null;
        user.setPassword(null);
        return user;
    }

    @Override
    public List<User> getAssignerUsers(Integer... projectId) {
        if (projectId == null || projectId.length == 0) {
            return Collections.emptyList();
        }
        List<User> users = issueService.getAssignerUsers(getOnlyAccessableProjectId(projectId));
        // Password fields are set to null on the returned list before it goes back to the caller.
        for (User user : users) {
            user.setPassword(null);
        }
        return users;
    }

    @Override
    public List<User> getCreatedUsers(Integer... projectId) {
        if (projectId == null || projectId.length == 0) {
            return Collections.emptyList();
        }
        List<User> users = issueService.getCreatedUsers(getOnlyAccessableProjectId(projectId));
        for (User user : users) {
            user.setPassword(null);
        }
        return users;
    }

    @Override
    public List<User> getAllAssignerUsers() {
        List<User> users = issueService.getAllAssignerUsers(getUserSession().getUser());
        for (User user : users) {
            user.setPassword(null);
        }
        return users;
    }

    @Override
    public List<User> getAllCreatedUsers() {
        List<User> users = issueService.getAllCreatedUsers(getUserSession().getUser());
        for (User user : users) {
            user.setPassword(null);
        }
        return users;
    }

    @Override
    public String addListAttribute(Integer projectId, Integer attributeId, String value,
            long updated) {
        if (projectId == null || attributeId == null || value == null)
            return null;

        // Permission is checked per attribute, not per project, even though projectId is also
        // passed on.
        if (!authorizationService.canCreateListAttributeItem(getUserSession().getUser(),
            attributeId)) {
            log.warn("権限のないユーザがリストのカスタム属性の値を追加しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", attributeId=" + attributeId + "]");
            return null;
        }

        AttributeDef def = attributeService.addListItem(projectId, attributeId, value, updated);
        return def != null ? def.toJSONString() : null;
    }

    @Override
    public void changeAttributeDisplayOrder(Integer projectId, Integer[] attributeIds) {
        if (projectId == null || ArrayUtils.isEmpty(attributeIds))
            return;

        // Needs canCreateAttribute on the project and canEditAttribute on each attribute, checked
        // before any write.
        if (!authorizationService.canCreateAttribute(getUserSession().getUser(), projectId)) {
            log.warn("権限のないユーザがカスタム属性の並び順を変更しようとしました [user.id"
                    + getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
            return;
        } else
            for (Integer attributeId : attributeIds) {
                if (!authorizationService.canEditAttribute(getUserSession().getUser(), attributeId)) {
                    log.warn("権限のないユーザがカスタム属性の並び順を変更しようとしました [user.id"
                            + getUserSession().getUser().getId() + ", projectId=" + projectId
                            + ", attributeId=" + attributeId + "]");
                    return;
                }
            }

        // The actual ordering is left to attributeService, which gets the ids in their new order.
        attributeService.updateDisplayOrder(projectId, attributeIds);
    }

    /**
     * Looked up from the Seasar singleton container on each call rather than kept in a field, so
     * each request gets its own session component.
     */
    private final UserSession getUserSession() {
        return (UserSession) SingletonS2ContainerFactory.getContainer()
            .getComponent(UserSession.class);
    }

    /**
     * Read fresh from BacklogContext on each call; callers such as getAvailableUsers handle a null
     * space, while others use it directly.
     */
    private final Space getCurrentSpace() {
        return ((BacklogContext) SingletonS2ContainerFactory.getContainer()
            .getComponent(BacklogContext.class)).getSpace();
    }

    /**
     * Keeps the ids the current user can read, in their given order. Example: [1, 2, 3] where only
     * 1 and 3 are readable gives [1, 3]; the result may be empty.
     */
    private final Integer[] getOnlyAccessableProjectId(Integer... projectId) {
        List<Integer> projectIdList = new ArrayList<Integer>(projectId.length);
        for (Integer id : projectId) {
            if (authorizationService.canReadProject(getUserSession().getUser(), id))
                projectIdList.add(id);
        }
        return projectIdList.toArray(new Integer[projectIdList.size()]);
    }

    /**
     * Lists the projects linked to the current user's id, which seed the loaders used by the
     * getAll methods.
     */
    private List<Project> findProjectsByUserId() {
        return projectService.findByUserId(getUserSession().getUser().getId());
    }
}
