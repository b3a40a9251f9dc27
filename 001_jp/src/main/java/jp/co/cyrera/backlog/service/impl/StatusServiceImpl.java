/*
 * Thin wrapper over StatusDao that treats the DAO's first status as the default and its last as
 * the closed one. The project id parameters are not used, so every project gets the same answers.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.List;

import jp.co.cyrera.backlog.dao.StatusDao;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.service.StatusService;

import org.apache.commons.lang.StringUtils;

public class StatusServiceImpl extends BaseService implements StatusService {

	private StatusDao statusDao;

	public void setStatusDao(StatusDao statusDao) {
		this.statusDao = statusDao;
	}

	@Override
	public Status getStatus(Integer statusId) {
		return statusDao.getStatus(statusId);
	}

	@Override
	public List<Status> getStatuses() {
		return statusDao.getAllStatuses();
	}

	@Override
	public Status getDefaultStatus(Integer projectId) {
		return statusDao.getFirstStatus();
	}

	@Override
	public Status getStatusByName(String name) {
		// A null, empty or whitespace-only name returns null without a DAO query.
		if(StringUtils.isBlank(name))
			return null;
		return statusDao.getStatusByLabel(name);
	}

	@Override
	public Status getClosedStatus(Integer projectId) {
		return statusDao.getLastStatus();
	}

	@Override
	public Status[] getNotClosedStatus(Integer projectId) {
		List<Status> statuses = statusDao.getAllStatuses();
		// Removal uses List.remove(Object), so the match depends on Status.equals; for example,
		// statuses A, B, C, D give A, B, C.
		statuses.remove(statusDao.getLastStatus());
		return statuses.toArray(new Status[0]);
	}

}
