/*
 * Models one location inside a Git repository, made of a revision, a path under it, a reference
 * kind and an optional range revision, and derives the link and label strings a browser page needs
 * from them. getBasePath, getParentPath and getBreadCrumbs all build links as rev + "/" + path. An
 * empty or null path marks the repository top, where getName and getParentPath return "". Revision
 * labels go through GitBaseRevision.toLabel only for TREE locations and range revisions.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyrera.backlog.util.PathUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class GitPath implements Serializable {
  private static final long serialVersionUID = -2030871193648332256L;
  /**
   * File extensions treated as binary, matched against the lower-cased path by
   * hasBinaryFileExtension.
   */
  private static final List<String> binaryExtensions = new ArrayList<String>(Arrays.asList("ai"));
  private String rev;
  private String path;
  private Type type;
  private String rangeRev;

  public enum Type {
    HEAD,
    BRANCH,
    TAG,
    TREE;
  }

  public GitPath() {
  }

  public GitPath(String rev, String path, Type type) {
    this.rev = rev;
    this.path = path;
    this.type = type;
  }

  public String getRev() {
    return rev;
  }

  public void setRev(String rev) {
    this.rev = rev;
  }

  public String getRangeRev() {
    return rangeRev;
  }

  public void setRangeRev(String rangeRev) {
    this.rangeRev = rangeRev;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public Type getType() {
    return type;
  }

  /**
   * The path is lower-cased first, so upper-case extensions also match; a null path throws
   * NullPointerException.
   */
  public boolean hasBinaryFileExtension() {
    return FilenameUtils.isExtension(path.toLowerCase(), binaryExtensions);
  }

  /**
   * HEAD, BRANCH, TAG or a null type return rev unchanged.
   */
  public String getLabelRevision() {
    if (Type.TREE.equals(type)) {
      return GitBaseRevision.toLabel(rev);
    }
    return rev;
  }
  
  public String getLabelRangeRevision() {
    return GitBaseRevision.toLabel(rangeRev);
  }
  
  /**
   * For rev "master" and path "src/App.java" this yields labels "src" and "App.java" with links
   * "master/src" and "master/src/App.java". A trailing slash adds no crumb, because split drops
   * trailing empty parts.
   */
  public List<BreadCrumb> getBreadCrumbs() {
    List<BreadCrumb> ret = new ArrayList<BreadCrumb>();
    String prev = null;
    for (String p : path.split("/")) {
      String current = (prev != null) ? prev + "/" + p : p;
      BreadCrumb breadCrumb = new BreadCrumb();
      breadCrumb.setLabel(p);
      breadCrumb.setLink(rev + "/" + current);
      prev = current;
      ret.add(breadCrumb);
    }
    return ret;
  }
  
  public String getBasePath() {
    StringBuilder buf = new StringBuilder(rev);
    // Example: rev "v1" and path "docs/" give "v1/docs", and a top path gives just "v1".
    if (!isTop()) {
      buf.append("/");
      if (path.endsWith("/")) {
        buf.append(path.substring(0, path.length() - 1));
      } else {
        buf.append(path);
      }
    }
    return buf.toString();
  }
  
  public String getParentPath() {
    if (isTop()) {
      return "";
    }
    
    StringBuilder buf = new StringBuilder(rev);
    int idx = path.lastIndexOf("/");
    // A path without a slash (idx -1) or with only a leading one (idx 0) has the revision root as
    // parent, so "a.txt" gives just rev.
    if (idx > 0) {
      buf.append("/").append(path.substring(0, idx));
    }
    return buf.toString();
  }
  
  public boolean isTop() {
    return StringUtils.isEmpty(path);
  }

  public String getName() {
    if (isTop()) {
      return "";
    }
    return PathUtil.getName(path);
  }

  public String getNaviRev() {
    return rev;
  }
  
  public static class BreadCrumb {
    private String label;
    private String link;
    
    public void setLabel(String label) {
      this.label = label;
    }
    public String getLabel() {
      return label;
    }
    public void setLink(String link) {
      this.link = link;
    }
    public String getLink() {
      return link;
    }
  }
}
