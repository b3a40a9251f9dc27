/*
 * Manages a project's components: lookup by project or id, creation with a record count check and
 * a default display order, updates, and reordering. Deletion also keeps issue summaries in step:
 * it collects the affected issues, removes their summaries, deletes the component, then re-inserts
 * summaries for issues left with no component. moveUp and moveDown reorder the project's full
 * component list and write every component back.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dao.ComponentDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueLinkService;
import jp.co.cyrera.backlog.service.IssueSummaryService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.util.DisplayOrderUtil;

public class ComponentServiceImpl extends BaseService implements ComponentService {

    private ComponentDao componentDao;

    private RecordCountService recordCountService;

    private IssueDao issueDao;

    private IssueSummaryService issueSummaryService;

    private IssueLinkService issueLinkService;

    /**
     * @param componentDao
     *            セットする componentDao
     */
    public void setComponentDao(ComponentDao componentDao) {
        this.componentDao = componentDao;
    }

    /**
     * @param recordCountService
     *            セットする recordCountService
     */
    public void setRecordCountService(RecordCountService recordCountService) {
        this.recordCountService = recordCountService;
    }

    /**
     * @param issueDao
     *            セットする issueDao
     */
    public void setIssueDao(IssueDao issueDao) {
        this.issueDao = issueDao;
    }

    public void setIssueSummaryService(IssueSummaryService issueSummaryService) {
        this.issueSummaryService = issueSummaryService;
    }

    public void setIssueLinkService(IssueLinkService issueLinkService) {
        this.issueLinkService = issueLinkService;
    }

    /**
     * プロジェクトのコンポーネント一覧を取得する。
     * 
     * @param projectId
     * @return List<Component>
     */
    @Override
    public List<Component> getComponents(Integer projectId) {
        return componentDao.getComponentByProjectId(projectId);
    }

    @Override
    public List<Component> getComponents(List<Integer> projectIds) {
        // A null or empty id list returns an empty immutable list without a DAO query.
        if (projectIds == null || projectIds.isEmpty()) {
            return Collections.emptyList();
        }
        return componentDao.getComponentsByProjectIds(projectIds);
    }

    /**
     * 指定された IDのコンポーネントを取得する。
     * 
     * @param id
     * @return コンポーネント
     */
    @Override
    public Component getComponent(Integer id) {
        return componentDao.getComponent(id);
    }

    /**
     * コンポーネントを追加する。
     * 
     * @param component
     */
    @Override
    public void createComponent(Component component) {
        // The count check runs before the default order is set and before the insert.
        recordCountService.getComponentCount(component.getProjectId()).checkAddRecord();
        // A component without a display order gets Component.DEFAULT_DISPLAY_ORDER.
        if (component.getDisplayOrder() == null) {
            component.setDisplayOrder(Component.DEFAULT_DISPLAY_ORDER);
        }
        componentDao.insert(component);
    }

    /**
     * コンポーネントを更新する。 IDを指定して一件更新する
     * 
     * @param component
     */
    @Override
    public void updateComponent(Component component) {
        componentDao.update(component);
    }

    /**
     * コンポーネントを削除する。<br>
     * 引数に指定されたコンポーネント に紐づく課題のIDリストも返す。
     * <ul>
     * <li>削除されるコンポーネント を持つ課題のIDを集める。</li>
     * <li>コンポーネント を削除する。</li>
     * <li>削除されたコンポーネント を持っていた課題に対して SummaryIndexの更新を行う。</li>
     * </ul>
     * 
     * @param component
     */
    @Override
    public List<Integer> deleteComponent(Component component) {
        // The affected issue ids are collected before the component is deleted, since the delete
        // removes the link used to find them. The returned list is empty when no issue used the
        // component.
        List<Issue> issues = issueDao.findByComponentIdAsId(component.getProjectId(), component.getId());
        List<Integer> issueIds = new ArrayList<Integer>();
        if (issues.size() > 0) {
            for (Issue issue : issues) {
                issueIds.add(issue.getId());
                // Each affected issue's summary is removed before the component itself is deleted.
                issueSummaryService.delete(issue);
            }
            componentDao.delete(component);

            // 削除されたコンポーネント を持っていた課題に対して SummaryIndexの更新を行う。
            List<Issue> newIssues = issueLinkService.fillLinkComposite(
                issueDao.getIssuesWithStatus(issueIds.toArray(new Integer[0])));
            for (Issue newIssue : newIssues) {
                // Summaries are inserted again only for issues left with no component at all.
                if (newIssue.getComponentIds().length == 0) {
                    issueSummaryService.insert(newIssue);
                }
            }
        } else {
            componentDao.delete(component);
        }

        return issueIds;
    }

    @Override
    public void moveUp(Integer id) {
        // moveUp loads every component in the same project. When DisplayOrderUtil reports a
        // change, every component in the list is written back, not just the two that swapped.
        Component component = getComponent(id);
        List<Component> components = getComponents(component.getProjectId());
        if (DisplayOrderUtil.moveUp(components, id)) {
            updateComponents(components);
        }
    }

    @Override
    public void moveDown(Integer id) {
        Component component = getComponent(id);
        List<Component> components = getComponents(component.getProjectId());
        // Mirrors moveUp; the id must belong to an existing component, since its project id is
        // read without a null check.
        if (DisplayOrderUtil.moveDown(components, id)) {
            updateComponents(components);
        }
    }

    private final void updateComponents(List<Component> components) {
        // Writes each component through updateComponent, one DAO update per component, with no
        // batching.
        for (Component component : components) {
            updateComponent(component);
        }
    }

    /**
     * コンポーネントを持つ課題数を取得する。
     * 
     * @param componentId
     * @return 課題数
     */
    @Override
    public int getIssueCount(Integer componentId) {
        // The count is taken from the issue DAO, not the component DAO.
        return issueDao.countByComponentId(componentId);
    }

    /**
     * @param componentIdList
     *            id一覧
     * @return コンポーネント名でソートされたコンポーネント一覧
     */
    @Override
    public List<Component> findByConditionOrderByName(Integer[] componentIdList) {
        // The DAO returns the components for the given ids, sorted by component name.
        return componentDao.findByConditionOrderByName(componentIdList);
    }
}
