/*
 * Manages the issue types of projects. It reads them through the DAO and copies the default types
 * for the space's language into a new project. It also creates and updates types, moves them up or
 * down in display order, and deletes them. Deletion first moves the type's issues to another type
 * when one is given, and switches custom fields if the space licence allows attributes. It then
 * refuses when issues still use the type, deletes it, and throws when the project is left with no
 * types. The injected colour list is handed back unchanged.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.DefaultIssueTypeDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.IssueTypeDao;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.DefaultIssueType;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.util.DisplayOrderUtil;

public class IssueTypeServiceImpl extends BaseService implements IssueTypeService {

    private IssueDao issueDao;
    private IssueTypeDao issueTypeDao;
    private DefaultIssueTypeDao defaultIssueTypeDao;
    private IssueService issueService;
    private SpaceService spaceService;
    private List<String> colorList;
    private AttributeService attributeService;

    public void setIssueDao(IssueDao issueDao) {
        this.issueDao = issueDao;
    }

    public void setIssueTypeDao(IssueTypeDao issueTypeDao) {
        this.issueTypeDao = issueTypeDao;
    }

    public void setDefaultIssueTypeDao(DefaultIssueTypeDao defaultIssueTypeDao) {
        this.defaultIssueTypeDao = defaultIssueTypeDao;
    }

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    public void setSpaceService(SpaceService spaceService) {
        this.spaceService = spaceService;
    }

    public void setColorList(List<String> colorList) {
        this.colorList = colorList;
    }

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }

    @Override
    public List<IssueType> getIssueTypes(Integer projectId) {
        return issueTypeDao.getIssueTypes(projectId);
    }

    @Override
    public List<IssueType> getIssueTypes(List<Integer> projectIds) {
        // A null or empty id list returns an empty list without calling the DAO.
        if (projectIds == null || projectIds.isEmpty()) {
            return Collections.emptyList();
        }

        return issueTypeDao.getIssueTypesByProjectIds(projectIds);
    }

    @Override
    public IssueType getIssueType(Integer id) {
        return issueTypeDao.getIssueType(id);
    }

    @Override
    public void createDefaultIssueType(Project project) {
        Space space = spaceService.getSpace(project.getSpaceId());
        // The default set is chosen by the language of the project's space.
        for (DefaultIssueType src : defaultIssueTypeDao.getIssueTypes(space.getLang())) {
            IssueType issueType = new IssueType();
            // The id is cleared so the new row does not carry over the template's id. Only name,
            // display order and colour are copied.
            issueType.setId(null);
            issueType.setProjectId(project.getId());
            issueType.setName(src.getName());
            issueType.setDisplayOrder(src.getDisplayOrder());
            issueType.setColor(src.getColor());
            issueTypeDao.insert(issueType);
        }
    }

    @Override
    public void createIssueType(IssueType issueType) {
        issueTypeDao.insert(issueType);
    }

    @Override
    public void updateIssueType(IssueType issueType) {
        issueTypeDao.update(issueType);
    }

    @Override
    public void deleteIssueType(Space space, User user, IssueType issueType,
        Integer afterIssueTypeId) {
        // 課題データの種別を変更する
        if (afterIssueTypeId != null) {
            // The condition limits the search to issues of this type in this project.
            FindIssueCondition condition = new FindIssueCondition();
            condition.setLimit(-1);
            condition.setProjectId(new Integer[] {issueType.getProjectId()});
            condition.setIssueTypeId(new Integer[] {issueType.getId()});
            int[] issueIds = issueService.findByConditionAsIdAll(user, condition);
            for (Integer issueId : issueIds) {
                // Each matching issue is loaded without comments, given the new type and saved one
                // at a time through the update that skips indexing.
                Issue issue = issueService.getIssueWithoutComment(issueId);
                issue.setIssueTypeId(afterIssueTypeId);
                issueService.updateIssueWithoutIndex(issue);
            }
            
            // Custom fields are switched only when the space's licence has the attribute feature.
            if (space.getLicence().isAttribute()) {
                // カスタムフィールドに影響があれば変更する
                attributeService.switchIssueType(issueType.getProjectId(),
                    issueType.getId(), afterIssueTypeId);
            }
        }

        // 使用中の種別は削除できない
        if (getIssueCount(issueType.getId()) != 0) {
            throw new BacklogRuntimeException("err.invalid.DeleteUsedIssueType");
        }

        issueTypeDao.delete(issueType);
        
        // A project must keep at least one type. Deleting the last one ends in this exception
        // after the delete call.
        if (getIssueTypes(issueType.getProjectId()).size() == 0) {
            throw new BacklogRuntimeException("err.invalid.issueTypeEmpty");
        }
    }

    @Override
    public void moveUp(Integer id) {
        IssueType issueType = this.getIssueType(id);
        List<IssueType> issueTypes = this.getIssueTypes(issueType.getProjectId());
        // DisplayOrderUtil reports whether the order changed, and only then are the types written
        // back.
        if (DisplayOrderUtil.moveUp(issueTypes, id)) {
            updateIssueTypes(issueTypes);
        }
    }

    @Override
    public void moveDown(Integer id) {
        IssueType issueType = this.getIssueType(id);
        List<IssueType> issueTypes = this.getIssueTypes(issueType.getProjectId());
        if (DisplayOrderUtil.moveDown(issueTypes, id)) {
            updateIssueTypes(issueTypes);
        }
    }

    @Override
    public int getIssueCount(Integer issueTypeId) {
        return issueDao.countByIssueTypeId(issueTypeId);
    }

    @Override
    public List<String> getColorList() {
        return colorList;
    }

    /**
     * Every type of the project is saved one by one, including those whose display order did not
     * change.
     */
    private final void updateIssueTypes(List<IssueType> issueTypes) {
        for (IssueType issueType : issueTypes) {
            updateIssueType(issueType);
        }
    }
}
