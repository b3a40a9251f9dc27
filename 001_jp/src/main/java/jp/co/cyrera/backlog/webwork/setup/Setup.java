/*
 * Runs first-time setup of a packaged installation as a chain of steps. execute checks that the
 * image and search-index directories exist and are writable, and displayInputSpace proposes a base
 * URL. displayInputOwner, confirm and complete each decode the submitted licence key again,
 * returning "input" with a field error when the key is empty or cannot be decoded. complete then
 * builds the space's licence from the key and the package licence type, creates the space with its
 * owner, logs the owner in and copies the key's data into the container's PackageLicence
 * component.
 */
package jp.co.cyrera.backlog.webwork.setup;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.LicenceKeyDto;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.multilang.TimeContext;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.support.PackageLicence;
import jp.co.cyrera.backlog.util.LicenceKeyUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.CookieHelper;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class Setup extends BaseAction {
  private static final long serialVersionUID = 8618795541701721442L;

  private String imageHome = "";
  private String luceneIndexHome;

  public void setImageHome(String imageHome) {
    this.imageHome = imageHome;
  }
  public void setLuceneIndexHome(String luceneIndexHome) {
    this.luceneIndexHome = luceneIndexHome;
  }

  private LicenceTypeService licenceTypeService;
  public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
    this.licenceTypeService = licenceTypeService;
  }
  private UserService userService;
  public void setUserService(UserService userService) {
    this.userService = userService;
  }

  private Space space = new Space();
  @RequestParam
  public void setSpace(Space space) {
    this.space = space;
  }
  public Space getSpace() {
    return space;
  }

  private User owner = new User();
  @RequestParam
  public void setOwner(User owner) {
    this.owner = owner;
  }
  public User getOwner() {
    return owner;
  }

  private Licence licence = new Licence();
  public Licence getLicence() {
    return licence;
  }
  @RequestParam
  public void setLicence(Licence licence) {
    this.licence = licence;
  }

  private LicenceKeyDto licenceKeyDto;
  public LicenceKeyDto getLicenceKeyDto() {
    return licenceKeyDto;
  }

  private String baseUrl;
  @RequestParam
  public void setBaseUrl(String url) {
    this.baseUrl = url;
  }
  public String getBaseUrl() {
    return baseUrl;
  }

  private String sendSetupCompleted;
  @RequestParam
  public void setSendSetupCompleted(String sendSetupCompleted) {
    this.sendSetupCompleted = sendSetupCompleted;
  }
  public String getSendSetupCompletedl() {
    return sendSetupCompleted;
  }

  public String execute() throws Exception {
    File imageHomeDir = new File(this.imageHome);
    File luceneIndexHomeDir = new File(this.luceneIndexHome);
    // Collects the quoted paths of missing directories. The key switches to the plural message
    // only when both are missing, giving e.g. "/a/image", "/a/index".
    String noExistDirs = "";
    String key = "err.permission.no.exist";
    if (!imageHomeDir.isDirectory()) {
      noExistDirs = noExistDirs + "\"" + this.imageHome + "\"";
    }
    if (!luceneIndexHomeDir.isDirectory()) {
      if (StringUtils.isNotEmpty(noExistDirs)) {
        noExistDirs = noExistDirs + ", ";
        key = "err.permission.no.exist.multi";
      }
      noExistDirs = noExistDirs + "\"" + this.luceneIndexHome + "\"";
    }

    if (StringUtils.isNotEmpty(noExistDirs)) {
      addActionError(getText(key, noExistDirs));
    } else if (!imageHomeDir.canWrite() || !luceneIndexHomeDir.canWrite()) {
      addActionError(getText("err.permission.chown",
          this.imageHome.replaceFirst("/image$","")));
    }
    // Always returns success, because problems reach the view as action errors.
    return "success";
  }

  public String displayInputSpace() throws Exception {
    // BacklogContextの設定からbaseUrlを組み立てる。
    if (StringUtils.isBlank(space.getBaseUrl())) {
      // Runs only when the submitted space has no base URL; otherwise baseUrl keeps whatever the
      // request bound.
      BacklogContext backlogContext = (BacklogContext)SingletonS2ContainerFactory.getContainer()
        .getComponent(BacklogContext.class);
      StringBuilder sb = new StringBuilder();
      sb.append(backlogContext.getScheme());
      sb.append("://");
      sb.append(backlogContext.getDomainName());
      if (!"".equals(backlogContext.getContextPath())) {
        sb.append("/").append(backlogContext.getContextPath());
      }
      String url = sb.toString();
      // The proposed value is rebuilt from the scheme, host and port that ServletUtil returns,
      // with ":port" added only when the port is non-empty; nothing else from the assembled URL is
      // carried over.
      setBaseUrl(ServletUtil.getBaseScheme(url) + "://"
        + ServletUtil.getBaseHost(url)
        + (ServletUtil.getBasePort(url).equals("") ? "" : ":" + ServletUtil.getBasePort(url)));
    }
    return "success";
  }

  public String displayInputOwner() throws Exception {
    space.setBaseUrl(getBaseUrl() + "/backlog");
    try {
      // An empty result and any exception from decoding both lead to the same field error and the
      // "input" result.
      licenceKeyDto = LicenceKeyUtil.cryptanalyze(licence.getKey());
      if(licenceKeyDto.isEmpty()) {
        addFieldError("licecnce.key", getText("err.invalid.licenceKey"));
        return "input";
      }

      // Decoded fields are logged only at debug level, and null optional fields print as "-".
      if (log.isDebugEnabled()) {
        log.debug("spaceKey=" + licenceKeyDto.getSpaceKey());
        log.debug("userLimit=" + licenceKeyDto.getUserLimit());
        log.debug("licencedName=" + licenceKeyDto.getLicencedName());
        log.debug("expireDate" + (licenceKeyDto.getExpireDate() != null ? licenceKeyDto.getExpireDate() : "-"));
        log.debug("Subversion" + (licenceKeyDto.getSubversion() != null ? licenceKeyDto.getSubversion() : "-"));
        log.debug("SharedFile" + (licenceKeyDto.getSharedFile() != null ? licenceKeyDto.getSharedFile() : "-"));
        log.debug("Git" + (licenceKeyDto.getGit() != null ? licenceKeyDto.getGit() : "-"));
      }
      return "success";
    } catch (Exception e) {
      log.warn(e);
      addFieldError("licecnce.key", getText("err.invalid.licenceKey"));
      return "input";
    }
  }

  public String confirm() throws Exception {
    try {
      // The key is decoded again from the submitted value instead of reusing licenceKeyDto from an
      // earlier step.
      licenceKeyDto = LicenceKeyUtil.cryptanalyze(licence.getKey());
      if(licenceKeyDto.isEmpty()) {
        addFieldError("licecnce.key", getText("err.invalid.licenceKey"));
        return "input";
      }
    } catch (Exception e) {
      log.warn(e);
      addFieldError("licecnce.key", getText("err.invalid.licenceKey"));
      return "input";
    }

    if (space.getBaseUrl().endsWith("/")) {
      String baseUrl = space.getBaseUrl();
      space.setBaseUrl(baseUrl.substring(0, baseUrl.length() - 1));
    }

    return "success";
  }

  public String complete() throws Exception {
    try {
      licenceKeyDto = LicenceKeyUtil.cryptanalyze(licence.getKey());
      if(licenceKeyDto.isEmpty()) {
        addFieldError("licecnce.key", getText("err.invalid.licenceKey"));
        return "input";
      }
    } catch (Exception e) {
      log.warn(e);
      addFieldError("licecnce.key", getText("err.invalid.licenceKey"));
      return "input";
    }

    // Starts from the package licence type for the chosen service type, then takes the key,
    // feature flags and limit date from the decoded key. A null flag in the key turns that feature
    // off.
    LicenceType licenceType = licenceTypeService.getLicenceType(LicenceType.PACKAGE_LICENCE_TYPE_ID, space.getServiceType());
    Licence licence = new Licence();
    licence.copyFromLicenceType(licenceType);
    licence.setKey(this.licence.getKey());
    licence.setFileSharing(licenceKeyDto.getSharedFile() != null ?
      licenceKeyDto.getSharedFile().booleanValue() : false);
    licence.setSubversion(licenceKeyDto.getSubversion() != null ?
      licenceKeyDto.getSubversion().booleanValue() : false);
    // External Subversion follows the Subversion flag.
    licence.setSubversionExternal(licence.isSubversion());
    licence.setGit(licenceKeyDto.getGit() != null ?
      licenceKeyDto.getGit().booleanValue() : false);
    // Can be null, because the decoded key may carry no expire date.
    licence.setLimitDate(licenceKeyDto.getExpireDate());
    space.setLicence(licence);

    // The space key and contact name come from the licence key, not from the form.
    space.setKey(licenceKeyDto.getSpaceKey());

    SpaceContact spaceContact = new SpaceContact();
    spaceContact.setName(licenceKeyDto.getLicencedName());
    space.setSpaceContact(spaceContact);

    BacklogContext context = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
    LocaleContext localeContext = context.getLocaleContext();
    // Language and time zone come from the application's LocaleContext rather than the request.
    space.setLang(localeContext.getLocale().getLanguage());
    space.setTimezone(localeContext.getTimeZone().getID());

    space.setReportSendTime(TimeContext.getDefaultReportSendTime());

    spaceService.createSpace(space, this.owner, false);
    clearUserSession();

    // space.getOwnerId() is read only after createSpace, so this lookup depends on that call
    // having run first.
    User owner = userService.getUser(space.getOwnerId());
    // Logs the new owner in by setting the session user, updating the login time and writing a
    // login cookie with the owner's id.
    setLoginUser(owner);
    userService.updateLoginTime(owner);
    CookieHelper.setLoginCookie(ServletActionContext.getRequest(),
      ServletActionContext.getResponse(), owner.getId());
    // Passes the new space key to the next view as a request attribute.
    ServletActionContext.getRequest().setAttribute("spaceKey", space.getKey());

    // Copies the decoded key into the PackageLicence component from the container, so code reading
    // that component sees this installation's key data.
    PackageLicence packageLicence = (PackageLicence)SingletonS2ContainerFactory.getContainer()
      .getComponent(PackageLicence.class);
    if (licenceKeyDto != null) {
      packageLicence.setSpaceKey(licenceKeyDto.getSpaceKey());
      packageLicence.setLicencedName(licenceKeyDto.getLicencedName());
      packageLicence.setUserLimit(licenceKeyDto.getUserLimit());
      packageLicence.setExpireDate(licenceKeyDto.getExpireDate());
      packageLicence.setSharedFile(licenceKeyDto.getSharedFile());
      packageLicence.setSubversion(licenceKeyDto.getSubversion());
      packageLicence.setGit(licenceKeyDto.getGit());
    }

    return "success";
  }
}
