/*
 * Passes lookups and updates of a user's original data straight through to the DAO, adding no
 * checks or logic of its own.
 */
package jp.co.cyrera.backlog.service.account.impl;

import jp.co.cyrera.backlog.dao.UserOriginalDataDao;
import jp.co.cyrera.backlog.entity.UserOriginalData;
import jp.co.cyrera.backlog.service.account.UserOriginalDataService;
import jp.co.cyrera.backlog.service.impl.BaseService;

public class UserOriginalDataServiceImpl extends BaseService implements UserOriginalDataService {
	
	/**
	 * Must be set through the setter before either method is called.
	 */
	private UserOriginalDataDao userOriginalDataDao;


	public void setUserOriginalDataDao(UserOriginalDataDao userOriginalDataDao) {
		this.userOriginalDataDao = userOriginalDataDao;
	}

	public UserOriginalData findByUserId(Integer id) {
		return userOriginalDataDao.findByUserId(id);
	}

	public void update(UserOriginalData userOriginalData) {
		userOriginalDataDao.update(userOriginalData);
	}
}
