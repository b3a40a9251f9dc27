/*
 * Keeps a CyreraAccount link row per user and pushes its data onto the User record. connect reuses
 * the row found by user id, or inserts one, and then calls updateUser. updateUser loads the user,
 * lets setupUser choose by the synchronize flag between the link's data and the saved original
 * data, and saves the user. Unlinking takes the reverse path: the original data is written back to
 * the user before the row is deleted. The remaining methods pass straight through to the DAO.
 */
package jp.co.cyrera.backlog.service.account.impl;

import java.util.List;

import jp.co.cyrera.account.client.core.Account;
import jp.co.cyrera.backlog.dao.CyreraAccountDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dao.UserOriginalDataDao;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserOriginalData;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.service.impl.BaseService;

import org.apache.commons.lang3.StringUtils;

public class CyreraAccountServiceImpl extends BaseService implements CyreraAccountService{

  private UserDao userDao;

  private UserOriginalDataDao userOriginalDataDao;

  private CyreraAccountDao cyreraAccountDao;

  public void setUserDao(UserDao userDao) {
    this.userDao = userDao;
  }

  public void setUserOriginalDataDao(UserOriginalDataDao userOriginalDataDao) {
    this.userOriginalDataDao = userOriginalDataDao;
  }

  public void setCyreraAccountDao(CyreraAccountDao cyreraAccountDao) {
    this.cyreraAccountDao = cyreraAccountDao;
  }

  public void connect(User user, Account account, boolean synchronize) {

    // 既に連携済みの場合は更新
    CyreraAccount alreadyConnectedCyreraAccount = cyreraAccountDao.findByUserId(user.getId());
    if(alreadyConnectedCyreraAccount != null) {
      // An existing link keeps its spaceId and userId, and only the flag and the Cyrera fields are
      // overwritten. Relinking a user to another Cyrera account therefore reuses the same row.
      alreadyConnectedCyreraAccount.setSynchronize(synchronize);
      alreadyConnectedCyreraAccount.setCyreraId(account.getCyreraId());
      alreadyConnectedCyreraAccount.setUniqueId(account.getUniqueId());
      alreadyConnectedCyreraAccount.setName(account.getName());
      alreadyConnectedCyreraAccount.setMailAddress(account.getEmail());

      cyreraAccountDao.update(alreadyConnectedCyreraAccount);
      updateUser(alreadyConnectedCyreraAccount);
      return;
    }

    CyreraAccount cyreraAccount = new CyreraAccount();
    cyreraAccount.setSynchronize(synchronize);
    // A new link takes its space from the user, so findBySpaceIdAndCyreraId later finds it in that
    // user's space.
    cyreraAccount.setSpaceId(user.getSpaceId());
    cyreraAccount.setUserId(user.getId());
    cyreraAccount.setCyreraId(account.getCyreraId());
    cyreraAccount.setUniqueId(account.getUniqueId());
    cyreraAccount.setName(account.getName());
    cyreraAccount.setMailAddress(account.getEmail());

    cyreraAccountDao.insert(cyreraAccount);

    // CyreraAccountの情報からユーザー情報を更新します
    updateUser(cyreraAccount);

    return;
  }

  public void update(CyreraAccount cyreraAccount) {
    cyreraAccountDao.update(cyreraAccount);
  }

  public void delete(CyreraAccount cyreraAccount) {
    cyreraAccountDao.delete(cyreraAccount);
  }

  public void deleteBySpaceId(Integer spaceId) {
    cyreraAccountDao.deleteBySpaceId(spaceId);
  }

  public CyreraAccount findByUserId(Integer userId) {
    return cyreraAccountDao.findByUserId(userId);
  }

  public CyreraAccount findBySpaceIdAndCyreraId(Integer spaceId, String cyreraId) {
    return cyreraAccountDao.findBySpaceIdAndCyreraId(spaceId, cyreraId);
  }

  public List<CyreraAccount> findBySpaceId(Integer spaceId) {
    return cyreraAccountDao.findBySpaceId(spaceId);
  }

  /**
   * Changes only the passed User object; saving is left to the caller, as updateUser does.
   */
  public void setupUser(User user, CyreraAccount cyreraAccount) {

    if(cyreraAccount.isSynchronize()) {
      user.setMailAddress(cyreraAccount.getMailAddress());
      // StringUtils.substring keeps at most the first 100 characters and passes a null name
      // through as null; a 120-character name is cut to its first 100.
      user.setName(StringUtils.substring(cyreraAccount.getName(), 0, 100));
      // Example: user id 42 gives CyreraAccountIcon.action?userId=42.
      user.setIcon(ICON_ACTION_NAME + "?userId=" + user.getId());
    } else {
      // ユーザー情報を戻す
      restoreFromUserOriginalData(user);
    }

  }

  /**
   * Expects an original-data row for the user; if the lookup returns null, the first getter call
   * throws NullPointerException. Like setupUser, it does not save the user.
   */
  public void restoreFromUserOriginalData(User user) {
    UserOriginalData userOriginalData = userOriginalDataDao.findByUserId(user.getId());
    user.setMailAddress(userOriginalData.getMailAddress());
    user.setName(userOriginalData.getName());
    user.setIcon(userOriginalData.getIcon());
  }

  /**
   * The user is restored and saved first, and the link row is deleted last.
   */
  public void restoreAndUpdateFromUserOriginalData(CyreraAccount cyreraAccount) {
    User user = userDao.getUserByUserId(cyreraAccount.getUserId());
    restoreFromUserOriginalData(user);
    userDao.update(user);

    // CyreraAccountを削除
    cyreraAccountDao.delete(cyreraAccount);
  }

  /**
   * Loads the current user row by the link's userId, so other User fields keep their stored
   * values. Only mail, name and icon are changed before saving.
   */
  public void updateUser(CyreraAccount cyreraAccount) {
    User user = userDao.getUserByUserId(cyreraAccount.getUserId());
    setupUser(user, cyreraAccount);
    userDao.update(user);
  }

}
