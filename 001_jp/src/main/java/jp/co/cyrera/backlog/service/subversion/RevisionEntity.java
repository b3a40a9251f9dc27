/*
 * Wraps a Subversion revision and an optional user as an Entity, so revision data can go where
 * entities are expected; the getters read straight through to the wrapped revision.
 */
package jp.co.cyrera.backlog.service.subversion;

import java.sql.Timestamp;
import java.util.Date;

import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.User;

public class RevisionEntity extends Entity {
  private static final long serialVersionUID = 3023639030184734210L;
  private final Revision revision;
  private final User user;

  public RevisionEntity(Revision revision, User user) {
    this.revision = revision;
    this.user = user;

    // The revision date becomes both created and updated time; a null revision or date fails here
    // with a NullPointerException.
    Timestamp date = new Timestamp(revision.getDate().getTime());
    setCreated(date);
    setUpdated(date);

    // With no user, the creator and updater ids stay unset.
    if (user != null) {
      setCreatedUserId(user.getId());
      setUpdatedUserId(user.getId());
    }
  }

  public long getNumber() {
    return revision.getNumber();
  }

  public String getAuthor() {
    return revision.getAuthor();
  }

  public Date getDate() {
    return revision.getDate();
  }

  public String getMessage() {
    return revision.getMessage();
  }

  public User getUser() {
    return user;
  }
}
