/*
 * Base for user-editing actions: holds the uploaded icon file, its file name and an original-icon
 * flag from the request, and gives views role type options and auth type helpers. Role options
 * come from RoleSupport, loaded into an ordered map on first use and reused afterward.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;

import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.entity.AuthType;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public abstract class AbstractEditUserAction extends BaseAction {

  protected static final String USER_ICON_URL                = "UserIcon.action?iconId="; //ユーザーアイコン取得URL
  private static final long     serialVersionUID             = 8852765895358191766L;
  private final LinkedHashMap<Integer, Option> roleTypes     = new LinkedHashMap<Integer, Option>();
  protected SpaceResourceLocatorService        spaceResourceLocatorService;
  private File                   img;

  String                         imgFileName;

  protected boolean              originalIcon;

  public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
    this.spaceResourceLocatorService = spaceResourceLocatorService;
  }

  public File getImg() {
    return img;
  }

  @RequestParam
  public void setImg(File img) {
    this.img = img;
  }

  public String getImgFileName() {
    return imgFileName;
  }

  @RequestParam
  public void setImgFileName(String imgFileName) {
    this.imgFileName = imgFileName;
  }

  public boolean isOriginalIcon() {
    return originalIcon;
  }

  @RequestParam
  public void setOriginalIcon(boolean originalIcon) {
    this.originalIcon = originalIcon;
  }

  public Collection<Option> getRoleTypes() {
    initializeRoleTypes();
    return roleTypes.values();
  }

  public Option getRoleType(int roleType) {
    initializeRoleTypes();
    // Boxes the id for the map lookup; an id RoleSupport did not supply yields null.
    return roleTypes.get(new Integer(roleType));
  }

  public String getAuthTypeName(Integer authType) {
    return AuthType.getAuthTypeName(authType);
  }

  public boolean isAdAuthType(Integer authType) {
    // Calling equals on the constant makes a null authType give false rather than throw.
    return AuthType.ACTIVE_DIRECTORY.getValue().equals(authType);
  }

  private final void initializeRoleTypes() {
    // Loads only while the map is empty, so later calls reuse it; an empty result from RoleSupport
    // is fetched again on each call.
    if (roleTypes.isEmpty()) roleTypes.putAll(RoleSupport.getRoleTypes(this));
  }
}
