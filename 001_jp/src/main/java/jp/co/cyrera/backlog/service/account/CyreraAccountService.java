package jp.co.cyrera.backlog.service.account;

import java.util.List;

import jp.co.cyrera.account.client.core.Account;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.User;

/**
 * Cyrera Account Service
 */
public interface CyreraAccountService {

	/**
	 * Relative action name. setupUser appends the user id to it to build a synchronized user's
	 * icon.
	 */
	public static final String ICON_ACTION_NAME = "CyreraAccountIcon.action";

	/**
	 * The synchronize flag decides whether the user's mail, name and icon follow the Cyrera account
	 * or the saved original data.
	 */
	void connect(User user, Account account, boolean synchronize);

	void update(CyreraAccount cyreraAccount);

	void delete(CyreraAccount cyreraAccount);

	void deleteBySpaceId(Integer spaceId);

	CyreraAccount findByUserId(Integer userId);

	CyreraAccount findBySpaceIdAndCyreraId(Integer spaceId, String cyreraId);

	List<CyreraAccount> findBySpaceId(Integer spaceId);

	void setupUser(User user, CyreraAccount cyreraAccount);

	void updateUser(CyreraAccount cyreraAccount);

	void restoreFromUserOriginalData(User user);

	void restoreAndUpdateFromUserOriginalData(CyreraAccount cyreraAccount);

}
