/*
 * Holds one revision together with the files it changed. Each Change is copied from a
 * RevisionChange entity by addRevisionChange, and is later rendered to JSON for the client.
 * sortChangeset orders the list with ChangeComparator: deletions first, then renames, additions
 * and modifications, with ties broken by path.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.cyrera.backlog.entity.RevisionChange;
import jp.co.cyrera.backlog.util.FileIconUtil;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;

import org.json.JSONString;

public class GitRevision extends GitBaseRevision implements Serializable {

  private static final long serialVersionUID = 8075816371884627849L;
  /**
   * Starts empty and is returned by getChangeset without copying, so callers change this same
   * list.
   */
  private List<Change> changeset = new ArrayList<Change>();
  private Integer id;

  public void setId(Integer id) {
    this.id = id;
  }

  public Integer getId() {
    return id;
  }

  /**
   * Only the id, path, change type and path type are copied; newId and oldId stay null unless set
   * later.
   */
  public void addRevisionChange(RevisionChange revisionChange) {
    GitRevision.Change change = new GitRevision.Change();
    change.setId(revisionChange.getId());
    change.setPath(revisionChange.getPath());
    change.setChangeType(revisionChange.getChangeType());
    change.setPathType(revisionChange.getPathType());
    changeset.add(change);
  }

  public List<Change> getChangeset() {
    return changeset;
  }

  public void setChangeset(List<Change> changeset) {
    this.changeset = changeset;
  }

  public void sortChangeset() {
    Collections.sort(changeset, new GitRevision.ChangeComparator());
  }

  public static class Change implements Serializable, JSONString {
    private static final long serialVersionUID = 8679878422429670141L;
    /**
     * Only path is URL-encoded before it is inserted; the other strings are inserted as they are.
     */
    private static final String JSON_FORMAT = "{\"id\":%d,\"path\":\"%s\",\"change_type\":\"%s\",\"path_type\":\"%s\",\"newId\":\"%s\",\"oldId\":\"%s\",\"icon\":\"%s\"}";
    private Integer id;
    private String path;
    private String changeType;
    private String pathType;
    private String newId;
    private String oldId;

    /**
     * order gives the sort rank used by ChangeComparator: D=1, R=2, A=3, M=4.
     */
    enum ChangeType {
      A(3), M(4), R(2), D(1);
      Integer order;

      ChangeType(Integer order) {
        this.order = order;
      }

      /**
       * The match is exact and case-sensitive, so "a", an unknown letter or null returns null.
       */
      static ChangeType get(String name) {
        for (ChangeType type : values()) {
          if (type.name().equals(name)) {
            return type;
          }
        }
        return null;
      }
    }

    public Integer getId() {
      return id;
    }

    public void setId(Integer id) {
      this.id = id;
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public String getChangeType() {
      return changeType;
    }

    public void setChangeType(String changeType) {
      this.changeType = changeType;
    }

    public void setPathType(String pathType) {
      this.pathType = pathType;
    }

    public String getPathType() {
      return pathType;
    }

    public String getNewId() {
      return newId;
    }

    public void setNewId(String newId) {
      this.newId = newId;
    }

    public String getOldId() {
      return oldId;
    }

    public void setOldId(String oldId) {
      this.oldId = oldId;
    }

    /**
     * An unknown or null change type gives false here and in isAdd.
     */
    public boolean isDelete() {
      return GitRevision.Change.ChangeType.D.equals(GitRevision.Change.ChangeType.get(changeType));
    }

    public boolean isAdd() {
      return GitRevision.Change.ChangeType.A.equals(GitRevision.Change.ChangeType.get(changeType));
    }

    /**
     * A path type of "L" in either case marks a submodule.
     */
    public boolean isSubmodule() {
      return pathType != null && "L".equalsIgnoreCase(pathType);
    }

    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("id=").append(id);
      buf.append(",");
      buf.append("path=").append(path);
      buf.append(",");
      buf.append("changeType=").append(changeType);
      buf.append(",");
      buf.append("pathType=").append(pathType);
      buf.append(",");
      buf.append("newId=").append(newId);
      buf.append(",");
      buf.append("oldId=").append(oldId);
      return buf.toString();
    }

    public String toJSONString() {
      // The icon is chosen from the last path segment: "lib/logo.png" uses "logo.png", and "dir/"
      // uses "dir" because split drops the trailing empty part.
      String[] split = path.split("/");
      String icon = FileIconUtil.getFileIcon(split[split.length - 1]);
      return String.format(JSON_FORMAT, id, UrlEncoder.encodeBody(path), changeType,
          pathType, newId, oldId, icon);
    }
  }

  /**
   * When both types are known and differ, the type ranks decide, so D "z.txt" comes before M
   * "a.txt". In every other case the paths are compared, so both paths must be non-null.
   */
  static class ChangeComparator implements Comparator<GitRevision.Change> {
    public int compare(GitRevision.Change o1, GitRevision.Change o2) {
      GitRevision.Change.ChangeType o1Type = GitRevision.Change.ChangeType.get(o1.changeType);
      GitRevision.Change.ChangeType o2Type = GitRevision.Change.ChangeType.get(o2.changeType);
      if (o1Type != null && o2Type != null && !o1Type.equals(o2Type)) {
        return o1Type.order.compareTo(o2Type.order);
      }
      return o1.path.compareTo(o2.path);
    }
  }
}
