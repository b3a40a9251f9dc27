/*
 * Serves a project's header image through the shared image-loading base class. The file is named
 * by the projectId parameter and is read from the space's header image directory or its storage
 * key. Space admins and readers of that project may load it, and it is cached for a year.
 */
package jp.co.cyrera.backlog.webwork.project;

import java.io.File;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.webwork.AbstractLoadImageAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class ProjectHeaderImageAction extends AbstractLoadImageAction {

  private static final long serialVersionUID = -7246613271309407350L;

  private static final String NULL_PROJECT_IMG_PATH = "/images/null-60_57.gif";

  /**
   * プロジェクトId
   */
  private Integer projectId = null;

  public Integer getProjectId() {
    return projectId;
  }

  @RequestParam
  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  @Override
  protected String getImageName() {
    // The file name is the project id as text, so each project maps to a single header image name.
    return getProjectId().toString();
  }

  @Override
  protected String getNullImagePath() {
    return NULL_PROJECT_IMG_PATH;
  }

  @Override
  protected boolean canLoadImage(User loginUser, String imageName) {
    return authorizationService.isAdmin(loginUser, getCurrentSpace())
        || authorizationService.canReadProject(loginUser, getProjectId());
  }

  @Override
  protected boolean shouldShowDefault() {
    return false;
  }

  @Override
  protected long getMaxAge() {
    // Same one-year max age as project icons: 31,536,000 seconds.
    return 60 * 60 * 24 * 365; // 画像は1年
  }

  @Override
  protected File getImageDirectory() {
    return spaceResourceLocatorService.getProjectHeaderImageDirectory(getCurrentSpaceId());
  }

  @Override
  protected String getS3DirectoryKey(String spaceHash) {
    return spaceResourceLocatorService.getProjectHeaderImageS3Key(spaceHash);
  }

  @Override
  protected void prepare() {}

}
