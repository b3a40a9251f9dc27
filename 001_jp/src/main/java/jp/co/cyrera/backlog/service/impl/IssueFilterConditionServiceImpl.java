/*
 * Stores saved issue filter conditions through the DAO and serves them back to their owners. Most
 * methods pass straight to the DAO. The id-based delete and the two id-based lookups first load
 * the row and act only when the caller's user id matches the owner recorded on it. Otherwise they
 * do nothing or return null, so a wrong owner looks the same to the caller as a missing row. A
 * saved condition is kept as XML and rebuilt into a FindIssueCondition with XStream on request.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.List;

import jp.co.cyrera.backlog.dao.IssueFilterConditionDao;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.IssueFilterCondition;
import jp.co.cyrera.backlog.service.IssueFilterConditionService;
import jp.co.cyrera.backlog.util.IssueConditionXmlUtil;

/**
 * 条件絞り込みService
 */
public class IssueFilterConditionServiceImpl extends BaseService implements IssueFilterConditionService {

    private IssueFilterConditionDao issueFilterConditionDao;

    public void setIssueFilterConditionDao(IssueFilterConditionDao issueFilterConditionDao) {
        this.issueFilterConditionDao = issueFilterConditionDao;
    }

    @Override
    public List<IssueFilterCondition> findByUserId(Integer userId) {
        return issueFilterConditionDao.findByUserId(userId);
    }

    @Override
    public List<IssueFilterCondition> findByUserIdOrderByUpdated(Integer userId) {
        return issueFilterConditionDao.findByUserIdOrderByUpdated(userId);
    }

    @Override
    public List<IssueFilterCondition> findByProjectId(Integer userId, Integer projectId) {
        return issueFilterConditionDao.findByProjectId(userId, projectId);
    }

    @Override
    public void createIssueFilterCondition(IssueFilterCondition issueFilterCondition) {
        issueFilterConditionDao.insert(issueFilterCondition);
    }

    @Override
    public void deleteIssueFilterCondition(IssueFilterCondition issueFilterCondition) {
        issueFilterConditionDao.delete(issueFilterCondition);
    }

    @Override
    public void deleteById(Integer id, Integer userId) {
        // Null ids, a missing row or a row whose getUserId differs from the caller all make this a
        // silent no-op. Nothing reports whether a row was removed.
        if (id == null || userId == null) {
            return;
        }
        IssueFilterCondition issueFilterCondition = issueFilterConditionDao.get(id);
        if (issueFilterCondition != null) {
            if (userId.equals(issueFilterCondition.getUserId())) {
                issueFilterConditionDao.deleteById(id);
            }
        }
    }

    @Override
    public void deleteByUserProjectId(Integer userId, Integer projectId) {
        issueFilterConditionDao.deleteByUserProjectId(userId, projectId);
    }

    @Override
    public IssueFilterCondition getByFilterId(Integer id, Integer userId) {
        if (id == null || userId == null) {
            return null;
        }
        // Here ownership is checked against the creator id from getCreatedUserId; any mismatch or
        // missing row returns null.
        IssueFilterCondition issueFilterCondition = issueFilterConditionDao.get(id);
        if (issueFilterCondition != null) {
            if (issueFilterCondition.getCreatedUserId().equals(userId)) {
                return issueFilterCondition;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void updateIssueFilterCondtion(IssueFilterCondition issueFilterCondition) {
        // A null condition is ignored rather than passed to the DAO.
        if (issueFilterCondition == null) {
            return;
        }
        issueFilterConditionDao.update(issueFilterCondition);
    }

    @Override
    public FindIssueCondition getConditionByFilterId(Integer id, Integer userId) {
        if (id == null || userId == null) {
            return null;
        }

        IssueFilterCondition issueFilterCondition = issueFilterConditionDao.get(id);
        if (issueFilterCondition == null) {
            return null;
        } else {
            // The owner check compares getUserId with the caller's id; a mismatch returns null
            // before any XML is parsed.
            if (!userId.equals(issueFilterCondition.getUserId())) {
                return null;
            }
            // The XStream instance from IssueConditionXmlUtil rebuilds the object from the stored
            // XML. The cast throws ClassCastException if that XML describes another type.
            return (FindIssueCondition) IssueConditionXmlUtil.createXStream()
                    .fromXML(issueFilterCondition.getConditionXml());
        }
    }
}
