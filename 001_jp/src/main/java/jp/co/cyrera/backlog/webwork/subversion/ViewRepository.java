/*
 * Web action that lists one directory of a project's repository. execute resolves the project,
 * checks read permission and loads the repository settings and the entries under the request path.
 * It then maps entry authors to project members and renders the first usable welcome file as HTML.
 * The view reads entries, authors, the HTML and the welcome file name through getters.
 * getAuthorName falls back to the raw author string for authors who are not members.
 */
package jp.co.cyrera.backlog.webwork.subversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntry;
import jp.co.cyrera.backlog.dto.subversion.RepositoryTextFile;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.util.WelcomeFileUtil;

import org.apache.commons.io.FilenameUtils;

public class ViewRepository extends AbstractViewRepository {
  private static final long            serialVersionUID = -3134255378336814360L;
  private SubversionService            subversionService;
  private WikiService                  wikiService;
  private String                       projectKey;
  /**
   * Defaults to the empty string, the repository root. The setter strips a leading slash, so the
   * stored value stays relative.
   */
  private String                       path             = "";

  /**
   * Revision request parameter; execute does not read it.
   */
  private Long                         r                = null;

  private Project                      project;
  private Subversion                   subversion;
  private List<RepositoryEntry>        entries          = new ArrayList<RepositoryEntry>();

  /**
   * Keyed by the author string as it appears on entries. Only authors found among the project's
   * members are added.
   */
  private Map<String, User>            authors          = new HashMap<String, User>();

  private String                       html;
  private String                       welcomeFilePath;

  public void setSubversionService(SubversionService subversionService) {
    this.subversionService = subversionService;
  }

  public void setWikiService(WikiService wikiService) {
    this.wikiService = wikiService;
  }

  @RequestParam
  public void setProjectKey(String projectKey) {
    this.projectKey = projectKey;
  }

  public String getProjectKey() {
    return projectKey;
  }

  @Override
  public String getPath() {
    return path;
  }

  @RequestParam
  public void setPath(String path) {
    this.path = PathUtil.removeFirstSlash(path);
  }

  public Long getR() {
    return r;
  }

  @RequestParam
  public void setR(Long r) {
    this.r = r;
  }

  @Override
  public Project getProject() {
    return project;
  }

  public Subversion getSubversion() {
    return subversion;
  }

  public List<RepositoryEntry> getEntries() {
    return entries;
  }

  public Map<String, User> getAuthors() {
    return authors;
  }

  public String getHtml() {
    return html;
  }

  public String getWelcomeFilePath() {
    return welcomeFilePath;
  }

  public final String execute() throws Exception {
    project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
    if (project == null) return "error.notfound";

    User loginUser = getLoginUser();
    if (!authorizationService.canReadSubversion(loginUser, project)) {
      if (authorizationService.canEditProject(loginUser, project.getId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }
    setCurrentProjectId(project.getId());

    subversion = subversionService.getSubversion(project);
    // With no repository settings, the distinct result name lets the view say so instead of
    // listing entries.
    if (subversion == null) return SUBVERSION_NOT_FOUND;
    // For a project that does not use a repository, the success view is returned with an empty
    // entry list and nothing rendered.
    if (subversion.isNotUse()) return "success";

    entries = subversionService.getEntries(project, path, loginUser);

    if (entries.size() > 0) {
      // これでゴリゴリ毎回取るのはクソなおこないだけど、
      // まずは動くものをゴリゴリ作ろう
      Map<String, ProjectUserDto> projectUserMap = new HashMap<String, ProjectUserDto>();
      // The member list is loaded once per request and indexed by user id, so each entry's author
      // lookup is a map hit.
      List<ProjectUserDto> projectUsers = projectService.findProjectUser(project.getId());
      for (ProjectUserDto projectUserDto : projectUsers) {
        projectUserMap.put(projectUserDto.getUserId(), projectUserDto);
      }

      for (RepositoryEntry entry : entries) {
        String author = entry.getAuthor();
        // Authors without a matching member id are left out, and getAuthorName then shows the raw
        // name.
        if (projectUserMap.containsKey(author)) {
          authors.put(author, projectUserMap.get(author));
        }
      }

      for (RepositoryEntry entry : entries) {
        // Only the first welcome file that has both a rendering engine and readable content is
        // rendered. Entries lacking either are skipped and the search continues.
        if (WelcomeFileUtil.isWelcomeFile(entry.getName())) {
          TextRenderingEngine engine = wikiService.findTextRenderingEngineForFile(entry.getPath());
          if (engine == null) continue;

          // Content is fetched at the entry's own revision.
          RepositoryTextFile textFile = subversionService.getTextFile(project,
                                                                      entry.getRevision(),
                                                                      entry.getPath(),
                                                                      loginUser);
          if (textFile == null) continue;

          html = wikiService.render(textFile.getContent(), project, engine);

          // Keeps just the file name and drops the directories from the entry path.
          welcomeFilePath = FilenameUtils.getName(entry.getPath());

          break;
        }
      }
    }

    return SUCCESS;
  }

  public String getAuthorName(String author) {
    // Returns the member's name when the author is mapped, otherwise the author string unchanged,
    // including null.
    if (authors.containsKey(author)) return authors.get(author).getName();
    else return author;
  }
}
