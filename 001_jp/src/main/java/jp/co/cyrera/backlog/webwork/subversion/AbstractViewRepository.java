/*
 * Base for repository-browsing actions. It builds breadcrumb lists, parent paths and preview URLs
 * from a slash-separated path that subclasses supply through getPath. Here getPath returns null,
 * so the path-based helpers give empty results unless a subclass overrides it. Dates are formatted
 * through a formatter that is created once per instance.
 */
package jp.co.cyrera.backlog.webwork.subversion;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.subversion.RepositoryPath;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;

public abstract class AbstractViewRepository           extends BaseAction implements ProjectAware {
  private static final long serialVersionUID = 8030906137192083433L;

  public static final String SUBVERSION_NOT_FOUND = "subversionNotFound";

  public String getPath() {
    return null;
  }

  /**
   * Returns one entry per segment, each paired with its cumulative prefix: "a/b/c" yields (a, a),
   * (b, a/b), (c, a/b/c). Null or empty input gives an empty immutable list.
   */
  public List<RepositoryPath> getPaths(String path) {
    if (path == null || path.equals("")) return Collections.emptyList();

    String[] splited = path.split("/");
    RepositoryPath[] pathes = new RepositoryPath[splited.length];

    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < pathes.length; i++) {
      if (i > 0) sb.append("/");
      sb.append(splited[i]);
      pathes[i] = new RepositoryPath(splited[i], sb.toString());
    }

    return Arrays.asList(pathes);
  }

  public List<RepositoryPath> getPaths() {
    return getPaths(getPath());
  }

  public List<RepositoryPath> getParentPaths() {
    return getParentPaths(getPath());
  }

  public List<RepositoryPath> getParentPaths(String path) {
    List<RepositoryPath> paths = getPaths(path);
    if (paths.size() == 0) return paths;

    // Drops the last element, which is the current entry itself. The result is a view backed by
    // the list from getPaths.
    return paths.subList(0, paths.size() - 1);
  }

  /**
   * For "a/b/c" this returns "a/b"; a blank path or one without a slash yields the empty string.
   */
  public final String getParentPath() {
    if (StringUtils.isBlank(getPath())) return "";
    if (getPath().indexOf("/") == -1) return "";
    return getPath().substring(0, getPath().lastIndexOf("/"));
  }

  public final String catPath(String parent, String path) {
    String separator = null;
    // StringUtils.join writes null elements as empty strings, so a blank parent adds no separator
    // and catPath("", "x") gives "x".
    if (!StringUtils.isBlank(parent)) separator = "/";
    return StringUtils.join(new String[] { PathUtil.removeTrailingSlash(parent),
                                           separator, path
                                  });
  }

  private DateFormatUtil dateFormatUtil;

  public String formatUpdated(Date date) {
    if (dateFormatUtil == null) {
      dateFormatUtil = new DateFormatUtil(new DateTool(), null);
    }
    return dateFormatUtil.formatHumanReadable(date, getText("format.datetime.1"));
  }

  public String getPreviewUrl(String path) {
    return getPreviewUrl(path, false);
  }

  /**
   * Joins the space preview base, "svn", the project key and the encoded path with single slashes.
   * For example, base "B/", key "P" and path "dir" give "B/svn/P/dir", or "B/svn/P/dir/" with
   * appendSlash.
   */
  public String getPreviewUrl(String path, boolean appendSlash) {
    String spacePreviewUrl = spaceService.getSpacePreviewUrl(getCurrentSpace());

    StringBuilder buf = new StringBuilder();
    buf.append(spacePreviewUrl);
    if (!spacePreviewUrl.endsWith("/")) buf.append("/");
    buf.append("svn");
    buf.append("/" + getCurrentProject().getKey());
    if (!path.startsWith("/")) buf.append("/");
    buf.append(UrlEncoder.encodeBody(path));

    // Adds a slash only when the buffer does not already end with one.
    if (appendSlash && (buf.lastIndexOf("/")) != (buf.length() - 1)) buf.append("/");

    return buf.toString();
  }
}
