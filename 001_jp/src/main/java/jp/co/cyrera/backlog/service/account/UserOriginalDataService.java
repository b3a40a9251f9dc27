package jp.co.cyrera.backlog.service.account;

import jp.co.cyrera.backlog.entity.UserOriginalData;

/**
 * Holds a user's own mail, name and icon, which are restored when the Cyrera link stops
 * synchronizing or is removed.
 */
public interface UserOriginalDataService {

	UserOriginalData findByUserId(Integer id);
	void update(UserOriginalData userOriginalData);

}
