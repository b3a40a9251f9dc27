/*
 * Collects users found by a search in a TreeMap keyed by user id. A later user with the same id
 * replaces the earlier one, and getUsers returns them sorted by id. A flag records that a limit
 * was hit.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.cyrera.backlog.entity.User;

public class ActiveDirectorySearchResult implements Serializable {

  private static final long  serialVersionUID = 6564743141159853745L;

  private Map<String, User>  users            = new TreeMap<String, User>();

  public void addUser(User user) {
    users.put(user.getUserId(), user);
  }

  public List<User> getUsers() {
    return Arrays.asList(users.values().toArray(new User[0]));
  }

  private boolean isLimitError = false;

  public void setLimitError() {
    isLimitError = true;
  }

  public boolean isLimitError() {
    return isLimitError;
  }

  /**
   * Takes over the other result's map itself rather than a copy, so later changes through either
   * object show in both.
   */
  public void set(ActiveDirectorySearchResult result) {
    this.users = result.users;
    this.isLimitError = result.isLimitError;
  }

  public User getUser(String userId) {
    return users.get(userId);
  }

  public void clear() {
    users.clear();
    isLimitError = false;
  }

}
