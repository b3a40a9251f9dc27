/*
 * Shows and saves the free-text information of the current space. execute loads the stored content
 * into information for the form, and update writes the submitted text back and sets a flash
 * message. Both first require that the login user may edit the current space and that the space
 * still exists, returning error.notfound otherwise. Both clear the current project before
 * returning success.
 */
package jp.co.cyrera.backlog.webwork.space;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceInformation;
import jp.co.cyrera.backlog.service.SpaceInformationService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class ChangeSpaceInformation extends BaseAction
{
  private static final long serialVersionUID = 1958878382108195612L;
  private SpaceInformationService spaceInformationService;
  /**
   * Can be bound from the request, but execute replaces it with the stored current space and
   * update ignores it in favour of getSavedSpace.
   */
  private Space space;
  private String information;

  public void setSpaceInformationService(SpaceInformationService spaceInformationService)
  {
    this.spaceInformationService = spaceInformationService;
  }

  public Space getSpace()
  {
    return this.space;
  }

  @RequestParam
  public void setSpace(Space space)
  {
    this.space = space;
  }

  public String getInformation()
  {
    return this.information;
  }

  @RequestParam
  public void setInformation(String information)
  {
    this.information = information;
  }

  public String execute()
    throws Exception
  {
    if (!canEditSpace()) {
      return "error.notfound";
    }
    this.space = getSavedSpace();
    if (this.space == null) {
      return "error.notfound";
    }
    // A space with no stored information is shown with information set to null.
    SpaceInformation info = this.spaceInformationService.getSpaceInformation(this.space);
    if (info == null)
      this.information = null;
    else {
      this.information = info.getContent();
    }
    clearCurrentProject();
    return "success";
  }

  public String update() throws Exception
  {
    if (!canEditSpace()) {
      return "error.notfound";
    }
    Space s = getSavedSpace();
    if (s == null) {
      return "error.notfound";
    }
    // information may be null if the parameter was not sent; it is passed to the service as it is.
    this.spaceInformationService.updateSpaceInformation(s, this.information);
    setFlashMessage(getText("msg.editSpaceInformation.updated"));
    clearCurrentProject(); 
    return "success";
  }

  /**
   * Checks the login user against the base action's current space, not the bound space parameter,
   * and logs the refused user id.
   */
  private boolean canEditSpace() {
    if (!this.authorizationService.canEditSpace(getLoginUser(), getCurrentSpace())) {
      log.info("権限のないユーザがスペースを編集しようとしました [user.id=" + getLoginUserId() + "]");
      return false;
    }

    return true;
  }

  /**
   * Looks up the current space by id and logs the user and space ids when it is gone; callers turn
   * the null into error.notfound.
   */
  private Space getSavedSpace() {
    Space s = this.spaceService.getSpace(getCurrentSpaceId());
    if (s == null) {
      log.error("編集対象のスペースが存在しませんでした [user.id=" + getLoginUserId() + ", space.id=" + getCurrentSpaceId() + "]");
    }
    return s;
  }
}
