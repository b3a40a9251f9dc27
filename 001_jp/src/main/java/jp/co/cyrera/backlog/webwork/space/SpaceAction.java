/*
 * Supplies the space-specific settings for loading an image: the "space_img" name, the space's
 * icon directory or S3 key, a bundled SVG as the fallback path, permission for every user and a
 * max age of 0.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.io.File;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.webwork.AbstractLoadImageAction;

public class SpaceAction extends AbstractLoadImageAction {

  private static final long serialVersionUID = -8264548730841359685L;
  private static final String NULL_SPACE_IMG_PATH = "/images/_newUI/common/backlog_icon.svg";

  @Override
  protected String getImageName() {
    return "space_img";
  }

  @Override
  protected String getNullImagePath() {
    return NULL_SPACE_IMG_PATH;
  }

  @Override
  protected boolean canLoadImage(User loginUser, String imageName) {
    return true;
  }
  
  /**
   * Returns true exactly when the current space's image flag is unset.
   */
  protected boolean shouldShowDefault() {
    Space space = this.getCurrentSpace();
    if (space.isImg()) {
      return false;
    }
    return true;
  }

  @Override
  protected long getMaxAge() {
    return 0;
  }

  @Override
  protected void prepare() {
  }

  @Override
  protected File getImageDirectory() {
    Space space = this.getCurrentSpace();
    return spaceResourceLocatorService.getSpaceIconDirectory(space.getId());
  }

  @Override
  protected String getS3DirectoryKey(String spaceHash) {
    return spaceResourceLocatorService.getSpaceIconS3Key(spaceHash);
  }
}
