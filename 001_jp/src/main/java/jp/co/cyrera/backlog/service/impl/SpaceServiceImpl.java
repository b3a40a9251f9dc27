/*
 * Runs the life of a space: creating it with its owner, contact, licence and custom fields, moving
 * its licence from free or trial to paid or between paid plans, changing payment method and
 * contact, deleting it or requesting deletion, and switching account linking on or off. Most
 * licence flows follow one order. They read the stored licence, write a changelog snapshot of it,
 * change and save it, record billing through the billing service, insert an activation log row,
 * and then send a user mail followed by a notice mail. The saved licence or contact is then set
 * back on the Space passed in, so callers and mail templates see the new state. spaceDao and log
 * come from the superclass.
 */
package jp.co.cyrera.backlog.service.impl;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.account.client.core.CyreraAccountException;
import jp.co.cyrera.account.client.core.CyreraAccountNotFoundException;
import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.AccountTransferProcedureDao;
import jp.co.cyrera.backlog.dao.LicenceActivationLogDao;
import jp.co.cyrera.backlog.dao.LicenceChangelogDao;
import jp.co.cyrera.backlog.dao.LicenceDao;
import jp.co.cyrera.backlog.dao.LicenceTypeDao;
import jp.co.cyrera.backlog.dao.PaymentChangeRequestDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.SpaceContactChangelogDao;
import jp.co.cyrera.backlog.dao.SpaceContactDao;
import jp.co.cyrera.backlog.dao.SpaceFieldDao;
import jp.co.cyrera.backlog.dto.DeleteSpaceEnquete;
import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.dto.licence.AdditionalInfo;
import jp.co.cyrera.backlog.dto.licence.PaymentDetail;
import jp.co.cyrera.backlog.entity.AccountTransferProcedure;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceActivationLog;
import jp.co.cyrera.backlog.entity.LicenceChangelog;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.PaymentChangeRequest;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.entity.SpaceContactChangelog;
import jp.co.cyrera.backlog.entity.SpaceField;
import jp.co.cyrera.backlog.entity.SpaceOrder;
import jp.co.cyrera.backlog.entity.SpaceOrderItem;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AbstractDAVSVNService;
import jp.co.cyrera.backlog.service.BillingService;
import jp.co.cyrera.backlog.service.IndexService;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.service.LicenceCalculateService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.SpaceOrderService;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.service.common.CommonUserService;
import jp.co.cyrera.backlog.service.internal.BackendApiService;
import jp.co.cyrera.backlog.support.AuthKeyGenerator;
import jp.co.cyrera.backlog.support.account.CyreraAccountSupport;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.webwork.util.MailUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * Space lifecycle service covering creation, licence, plan and payment changes, contact updates,
 * Cyrera account linking and deletion. Collaborators and URL settings are injected through the
 * setters below, and every method assumes they have been set.
 */
public class SpaceServiceImpl extends AbstractDAVSVNService implements SpaceService {

  private LicenceDao                licenceDao;
  private LicenceTypeDao            licenceTypeDao;
  private LicenceChangelogDao       licenceChangelogDao;
  private SpaceContactDao           spaceContactDao;
  private SpaceContactChangelogDao  spaceContactChangelogDao;
  private SpaceFieldDao             spaceFieldDao;
  private ProjectDao                projectDao;
  private PaymentChangeRequestDao   paymentChangeRequestDao;
  private AccountTransferProcedureDao accountTransferProcedureDao;
  private LicenceActivationLogDao   licenceActivationLogDao;
  private ProjectService            projectService;
  private CommonUserService         commonUserService;
  private UserService               userService;
  private SendMailService           sendMailService;
  private LicenceCalculateService   licenceCalculateService;
  private IndexService              indexService;
  private SpaceResourceLocatorService  spaceResourceLocatorService;
  private SpaceOrderService         spaceOrderService;
  private BillingService            billingService;
  private RecordCountService        recordCountService;
  private WikiService               wikiService;
  private AuthKeyGenerator          authKeyGenerator;
  /**
   * backlogScheme, backlogDomain and backlogContextPath are the three parts getSpaceUrl joins
   * around the space key.
   */
  private String                    backlogScheme;
  private String                    backlogDomain;
  private String                    backlogContextPath;
  private BackendApiService         backendApiService;
  /**
   * A String.format pattern that getSpacePreviewUrl fills with the space key as its only argument.
   */
  private String                    previewUrlPattern;
  private CyreraAccountService       cyreraAccountService;

  public void setLicenceDao(LicenceDao licenceDao) {
    this.licenceDao = licenceDao;
  }

  public void setLicenceTypeDao(LicenceTypeDao licenceTypeDao) {
    this.licenceTypeDao = licenceTypeDao;
  }

  public void setLicenceChangelogDao(LicenceChangelogDao licenceChangelogDao) {
    this.licenceChangelogDao = licenceChangelogDao;
  }

  public void setSpaceContactDao(SpaceContactDao spaceContactDao) {
    this.spaceContactDao = spaceContactDao;
  }

  public void setSpaceContactChangelogDao(
      SpaceContactChangelogDao spaceContactChangelogDao) {
    this.spaceContactChangelogDao = spaceContactChangelogDao;
  }

  public void setSpaceFieldDao(SpaceFieldDao spaceFieldDao) {
    this.spaceFieldDao = spaceFieldDao;
  }

  public void setProjectDao(ProjectDao projectDao) {
    this.projectDao = projectDao;
  }

  public void setPaymentChangeRequestDao(
      PaymentChangeRequestDao paymentChangeRequestDao) {
    this.paymentChangeRequestDao = paymentChangeRequestDao;
  }

  public void setAccountTransferProcedureDao(
      AccountTransferProcedureDao accountTransferProcedureDao) {
    this.accountTransferProcedureDao = accountTransferProcedureDao;
  }

  public void setLicenceActivationLogDao(LicenceActivationLogDao licenceActivationLogDao) {
    this.licenceActivationLogDao = licenceActivationLogDao;
  }

  public void setProjectService(ProjectService projectService) {
    this.projectService = projectService;
  }

  public void setCommonUserService(CommonUserService commonUserService) {
    this.commonUserService = commonUserService;
  }

  public void setUserService(UserService userService) {
    this.userService = userService;
  }

  public void setSendMailService(SendMailService sendMailService) {
    this.sendMailService = sendMailService;
  }

  public void setLicenceCalculateService(
      LicenceCalculateService licenceCalculateService) {
    this.licenceCalculateService = licenceCalculateService;
  }

  public void setIndexService(IndexService indexService) {
    this.indexService = indexService;
  }

  @Override
  public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
    this.spaceResourceLocatorService = spaceResourceLocatorService;
  }

  public void setSpaceOrderService(SpaceOrderService spaceOrderService) {
    this.spaceOrderService = spaceOrderService;
  }

  public void setBillingService(BillingService billingService) {
    this.billingService = billingService;
  }

  public void setRecordCountService(RecordCountService recordCountService) {
    this.recordCountService = recordCountService;
  }

  public void setWikiService(WikiService wikiService) {
    this.wikiService = wikiService;
  }
  /**
   * Used only by registerSpace, to give an owner without an icon the default icon's name.
   */
  private IconService iconService;

  public void setIconService(IconService iconService) {
    this.iconService = iconService;
  }

  public void setAuthKeyGenerator(AuthKeyGenerator authKeyGenerator) {
    this.authKeyGenerator = authKeyGenerator;
  }

  public void setBacklogScheme(String backlogScheme) {
    this.backlogScheme = backlogScheme;
  }

  public void setBacklogDomain(String backlogDomain) {
    this.backlogDomain = backlogDomain;
  }

  public void setBacklogContextPath(String backlogContextPath) {
    this.backlogContextPath = backlogContextPath;
  }

  public void setBackendApiService(BackendApiService backendApiService) {
    this.backendApiService = backendApiService;
  }

  public void setPreviewUrlPattern(String previewUrlPattern) {
    this.previewUrlPattern = previewUrlPattern;
  }

  public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
    this.cyreraAccountService = cyreraAccountService;
  }

  @Override
  public List<Space> getSpaces() {
    return spaceDao.getSpaces();
  }

  @Override
  public Space getSpace(Integer spaceId) {
    return spaceDao.getSpace(spaceId);
  }

  @Override
  public Space getSpaceByKey(String key) {
    return spaceDao.getSpaceByKey(key);
  }

  @Override
  public void createSpace(SpaceOrder spaceOrder) {
    // The order is deleted only after registerSpace returns, so an exception during registration
    // leaves the order stored.
    registerSpace(spaceOrder, true);
    spaceOrderService.deleteSpaceOrder(spaceOrder);
  }

  @Override
  public Space registerSpace(SpaceOrder spaceOrder, boolean deleteOrder) {
    // The steps depend on each other's generated ids. The space is inserted first so the owner,
    // contact, licence and fields can carry its id. The owner is inserted before the licence so
    // the licence can record the owner's id. The space is updated last because its owner id exists
    // only after the owner insert.
    SpaceOrderItem item = spaceOrder.getSpaceOrderItem();
    Space space = item.getSpace();
    // Set before the insert so the first stored row already has the default formatting rule and
    // the linked-account flag taken from the licence.
    space.setTextFormattingRule(wikiService.getDefaultTextFormattingRule());
    space.setUseCyreraAccount(item.getLicence().isCyreraAccount());
    spaceDao.insert(space);

    User owner = item.getOwnerUser();
    owner.setSpaceId(space.getId());
    owner.setRoleType(Role.GROUP_ADMIN);
    String password;
    // StringUtils.isEmpty treats both null and "" as empty, so either one leads to a generated
    // eight-character password. The plain text stays in the local variable for the welcome mail.
    if (StringUtils.isEmpty(owner.getPassword())) {
      password = authKeyGenerator.generate(8);
    } else {
      password = owner.getPassword();
    }
    // Only the digest is stored. The plain password is put back on the owner object once all
    // database writes are done.
    owner.setPassword(DigestUtil.stringToDigest(password));
    setOwnerMailSettings(owner);
    // an owner signed up without an icon gets the default one, as UserServiceImpl.create gives every user
    if (owner.getIcon() == null) {
      owner.setIcon(iconService.getDefault().getName());
    }
    commonUserService.insert(owner);

    // SPACE CONTACT
    SpaceContact spaceContact = item.getSpaceContact();
    // The contact is optional. When it is null, null is still set on the space so the space never
    // keeps a stale contact object.
    if ( spaceContact != null ) {
      spaceContact.setSpaceId(space.getId());
      spaceContactDao.insert(spaceContact);
    }
    space.setSpaceContact(spaceContact);

    Licence licence = item.getLicence();
    licence.setSpaceId(space.getId());
    Date now = ClockWrapper.now();
    licence.setCreated(now);
    licence.setSubscribedOn(now);
    // The licence type is looked up by id together with the space's service type, so the same id
    // can resolve to different types for different services.
    LicenceType licenceType = licenceTypeDao.getLicenceType(licence.getLicenceTypeId(), space.getServiceType());
    // A free type has no trial and starts now. A paid type keeps any trial end given in the order,
    // or gets one from calcTrialEndDate(now), and starts the day after. For example, a trial
    // ending on day D starts billing on day D+1.
    if (licenceType.isFree()) {
      licence.setTrialExpiryDate(null);
      licence.setStartedOn(now);
    } else {
      Date after30days = licence.getTrialExpiryDate();

      if (after30days == null) {
        after30days = BillingUtil.calcTrialEndDate(now);
        licence.setTrialExpiryDate(after30days);
      }
      licence.setStartedOn(DateUtil.addDate(after30days, 1));
    }
    licence.setActive(true);
    // A new space gets zero initial costs, and its price comes from the licence type through the
    // price calculation service.
    licence.setInitialCosts(0);
    licence.setPrice(licenceCalculateService.getPrice(licenceType));
    // owner.getId() is filled here only because commonUserService.insert ran above. Moving the
    // licence insert before the owner insert would lose this id.
    licence.setUpdatedUserId(owner.getId());
    licenceDao.insert(licence);
    space.setLicence(licence);

    for (SpaceField spaceField : item.getSpaceFields()) {
      spaceField.setSpaceId(space.getId());
      spaceFieldDao.insert(spaceField);
    }

    space.setOwnerId(owner.getId());
    // This second write stores the owner id, which could not be known when the space row was first
    // inserted.
    spaceDao.update(space);

    // Only the in-memory owner gets the plain password back, so the add-space mail can show it.
    // The stored row keeps the digest.
    owner.setPassword(password);
    space.setOwner(owner);
    sendMailService.sendAddSpaceMail(space);

    sendMailService.sendAddSpaceNoticeMail(space, item.getRemarks(), item.getSpaceFields());
    return space;
  }

  /**
   * Attaches a mail settings object with default values to the owner before the owner is inserted.
   * Its user id is whatever id the owner object holds at the time of the call.
   */
  void setOwnerMailSettings(User owner) {
    Mail mail = MailUtil.createMailWithDefaultValues();
    mail.setUserId(owner.getId());

    owner.setMail(mail);
  }

  @Override
  public void createSpace(Space space, User owner, boolean sendSetupNoticeMail){
    // Unlike registerSpace, this uses the licence already on the space without computing trial
    // dates, start date or price, and the owner's password is always generated. It sends setup
    // mails instead of add-space mails.
    spaceDao.insert(space);

    // SPACE CONTACT
    SpaceContact spaceContact = space.getSpaceContact();
    if ( spaceContact != null ) {
      spaceContact.setSpaceId(space.getId());
      spaceContactDao.insert(spaceContact);
    }
    space.setSpaceContact(spaceContact);

    // OWNER
    owner.setSpaceId(space.getId());
    owner.setRoleType(Role.GROUP_ADMIN);
    // Eight random characters, stored as a digest. The plain value goes back on the owner at the
    // end for the setup mail.
    String password = authKeyGenerator.generate(8);
    owner.setPassword(DigestUtil.stringToDigest(password));
    setOwnerMailSettings(owner);
    commonUserService.insert(owner);

    Licence licence = space.getLicence();
    licence.setSpaceId(space.getId());
    Date now = ClockWrapper.now();
    licence.setCreated(now);
    licence.setActive(true);
    licence.setUpdatedUserId(owner.getId());
    licenceDao.insert(licence);

    space.setLicence(licence);

    space.setOwnerId(owner.getId());
    spaceDao.update(space);

    owner.setPassword(password);
    space.setOwner(owner);
    sendMailService.sendSetupMail(space);
    if (sendSetupNoticeMail) {
      sendMailService.sendSetupNoticeMail(space.getKey());
    }
  }

  @Override
  public boolean existSpace(String key) {
    return spaceDao.getSpaceByKey(key) != null;
  }

  @Override
  public String getSpaceUrl(Space space) {
    StringBuilder url = new StringBuilder();
    url.append(backlogScheme);
    url.append("://");
    url.append(space.getKey());
    url.append(".");
    url.append(backlogDomain);

    if (!"".equalsIgnoreCase(backlogContextPath)) {
      url.append("/");
    }
    url.append(backlogContextPath);
    return url.toString();
  }

  @Override
  public String getSpacePreviewUrl(Space space) {
    return String.format(previewUrlPattern, space.getKey());
  }

  @Override
  public void updateSpace(Space space) {
    spaceDao.update(space);
  }

  @Override
  public Space getSpaceByOwnerId(Integer ownerId) {
    // A null owner id returns null without querying the DAO.
    if ( ownerId == null ) {
      return null;
    }
    return spaceDao.getSpaceByOwnerId(ownerId);
  }

  @Override
  public boolean canChangeLicenceTo(Space space, LicenceType licenceType) {

    // Answers in order. A free target is always refused. A current former plan or an upgrade is
    // always allowed. For any other change, the space's current project and user counts must both
    // pass isValid against the target type's limits.
    if ( space == null || licenceType == null ) {
      throw new IllegalArgumentException("space or licenceType is null.");
    }
    if ( licenceType.isFree() ) {
      return false;
    }
    LicenceType from = licenceTypeDao.getLicenceType(space.getLicence().getLicenceTypeId(), space.getServiceType());
    if (BillingUtil.isFormerPlan(from)) { // 旧プランへの契約変更はチェックしない
      return true;
    }
    if(BillingUtil.isUpgrade(from, licenceType)){
      return true; //Upgradeのはチェックしない
    }
    // Each count DTO gets the target type's limit before isValid is asked, so the check compares
    // present usage with the limits of the plan being moved to.
    RecordCountDto projectCount = recordCountService.getProjectCount(space.getId());
    projectCount.setLimit(licenceType.getProjectLimit());
    RecordCountDto userCount = recordCountService.getUserCount(space.getId());
    userCount.setLimit(licenceType.getUserLimit());
    return ( userCount.isValid() && projectCount.isValid() );
  }
  
  @Override
  public void changeLicence(Space space, Licence licence, SpaceContact spaceContact, AdditionalInfo info) {

    // The contact is saved before the licence type is checked, so in this method a later
    // invalid-type exception comes after the contact write.
    if ( space == null || licence == null || spaceContact == null ) {
      throw new IllegalArgumentException("space or licenceTypeId or spaceContact is null.");
    }
    updateSpaceContact(space, spaceContact);
    changeFreeToFee(space, licence, info);
  }

  Licence changeFreeToFee(Space space, Licence licence, AdditionalInfo info){
    // Rejects an unknown or unselectable type before anything is written. If the stored licence is
    // no longer free, it returns at once with no changelog, billing, log or mail, so a repeated
    // request does nothing.
    LicenceType type = licenceTypeDao.getLicenceType(licence.getLicenceTypeId(), space.getServiceType());
    if ( type == null || !type.isSelectable() ) {
      throw new BacklogRuntimeException("err.invalid.licenceType");
    }
    Licence currentLicence = licenceDao.findBySpaceId(space.getId());
    if (!currentLicence.isFreeLicence()) {
      return currentLicence; // already activated.
    }
    // Read before copyFromLicenceType runs, so the activation log records the type the space had
    // before the change.
    Integer freeLicenceTypeId = currentLicence.getLicenceTypeId();

    // The snapshot must be taken before licenceDao.update below, because doSaveChangeLog reads the
    // stored licence.
    doSaveChangeLog(space);

    currentLicence.copyFromLicenceType(type, false);
    Date now = ClockWrapper.now();
    // Billing starts at midnight of the next day. For example, a change at 15:30 on day D gives a
    // start of day D+1 at 00:00.
    Date startedOn = DateUtils.truncate(DateUtil.addDate(now, 1), Calendar.DAY_OF_MONTH);
    // The payment method comes from the requested licence, not the current one, and the Payment
    // built from it is handed to the billing service with both subscription ids from info.
    currentLicence.setPayment(licence.getPayment());
    currentLicence.setSubscribedOn(now);
    currentLicence.setStartedOn(startedOn);

    // fee時の金額/ライセンス情報の更新
    Payment payment = Payment.valueOf(currentLicence.getPayment());
    PaymentDetail detail = new PaymentDetail();
    detail.setPayment(payment);
    detail.setPaypalSubscriptionId(info.getPaypalSubcriptionId());
    detail.setPaygateSubscriptionId(info.getPaygateSubscriptionId());
    Billing initial = billingService.saveInitialBilling(space, startedOn, type, detail);
    // The initial billing's due date becomes the licence limit date, so billing must be saved
    // before the licence update.
    currentLicence.setLimitDate(initial.getDueDate());

    currentLicence.setPrice(licenceCalculateService.getPrice(type));
    licenceDao.update(currentLicence);
    // The type object is attached after the update, for the returned licence and the mails that
    // follow.
    currentLicence.setLicenceType(type);
    space.setLicence(currentLicence);

    LicenceActivationLog licenceActivationLog = new LicenceActivationLog();
    // Activation log code 2 is the value this class writes for the free-to-paid path. The other
    // paths write 1, 3 and 4.
    licenceActivationLog.setType(2);
    licenceActivationLog.setSpaceId(space.getId());
    licenceActivationLog.setSpaceKey(space.getKey());
    licenceActivationLog.setFromLicenceTypeId(freeLicenceTypeId);
    licenceActivationLog.setToLicenceTypeId(currentLicence.getLicenceTypeId());
    licenceActivationLogDao.insert(licenceActivationLog);

    // send mail
    sendMailService.sendChangeLicenceFreeToFeeMail(space);
    sendMailService.sendChangeLicenceNoticeMail(space, info.getRemarks());
    return currentLicence;
  }

  /**
   * Copies the licence as it is currently stored, not the caller's in-memory object, into a
   * changelog row stamped with ClockWrapper.now(). Callers run it before their licenceDao.update
   * so the row holds the values from before the change.
   */
  void doSaveChangeLog(Space space){
    LicenceChangelog changelog = new LicenceChangelog();
    changelog.copyFromLicence(licenceDao.findBySpaceId(space.getId()));
    changelog.setChangedOn(ClockWrapper.now());
    licenceChangelogDao.insert(changelog);
  }
  
  @Override
  public void changePlan(Space space, Licence licence, AdditionalInfo info) {

    if ( space == null || licence == null ) {
      throw new IllegalArgumentException("space or licenceTypeId is null.");
    }
    // The current stored type chooses the path: a former plan goes through changeFormerPlan, and
    // every other type goes through changeFeePlan. Both paths read info, so info must not be null.
    Licence currentLicence = licenceDao.findBySpaceId(space.getId());
    LicenceType currentLicenceType = licenceTypeDao.getLicenceType(currentLicence.getLicenceTypeId(), space.getServiceType());
    if(BillingUtil.isFormerPlan(currentLicenceType)){ // 旧プラン時のプラン変更処理
      changeFormerPlan(space, licence, info.getRemarks());
    }else{
      // 新プランの通常プラン間移行
      changeFeePlan(space, licence, info);
    }
  }

  Licence changeFormerPlan(Space space, Licence licence, String remarks){
    
    // Unlike changeFeePlan, there is no same-plan check and the change always applies at once. The
    // licence is updated, billed, logged and mailed on every call.
    LicenceType type = licenceTypeDao.getLicenceType(licence.getLicenceTypeId(), space.getServiceType());
    if ( type == null || !type.isSelectable() ) {
      throw new BacklogRuntimeException("err.invalid.licenceType");
    }
    licence.setLicenceType(type);
    Licence currentLicence = licenceDao.findBySpaceId(space.getId());
    LicenceType currentLicenceType = licenceTypeDao.getLicenceType(currentLicence.getLicenceTypeId(), space.getServiceType());
    doSaveChangeLog(space);
    // 現時点の請求処理
    currentLicence.copyFromLicenceType(type, false);
    Date now = ClockWrapper.now();
    // Computed from currentLicence after the target type's values have been copied into it. The
    // PaymentDetail here carries only the payment method, with no subscription ids.
    Date startedOn = BillingUtil.calcChangeStartedOn(currentLicence); // 起算日決定
    currentLicence.setSubscribedOn(now);
    currentLicence.setStartedOn(startedOn);
    Payment payment = Payment.valueOf(currentLicence.getPayment());
    PaymentDetail detail = new PaymentDetail();
    detail.setPayment(payment);
    billingService.saveChangePlanBilling(space, startedOn, currentLicenceType, type, detail);

    currentLicence.setPrice(licenceCalculateService.getPrice(type));
    licenceDao.update(currentLicence);
    currentLicence.setLicenceType(type);
    space.setLicence(currentLicence);
    // add licenceActivationLog
    insertChangeFeePlanLog(space, currentLicenceType, type);
    // send mail
    sendMailService.sendChangeLicenceMail(space, currentLicenceType, type);
    sendMailService.sendChangeLicenceNoticeMail(space, remarks);
    return currentLicence;
  }

  Licence changeFeePlan(Space space, Licence licence, AdditionalInfo info){
    
    LicenceType type = licenceTypeDao.getLicenceType(licence.getLicenceTypeId(), space.getServiceType());
    if ( type == null ||  !type.isSelectable() ) {
      throw new BacklogRuntimeException("err.invalid.licenceType");
    }
    licence.setLicenceType(type);

    Licence currentLicence = licenceDao.findBySpaceId(space.getId());
    LicenceType currentLicenceType = licenceTypeDao.getLicenceType(currentLicence.getLicenceTypeId(), space.getServiceType());
    // Requesting the current type returns the stored licence with no billing, log or mail.
    if(licence.getLicenceTypeId().equals(currentLicence.getLicenceTypeId())){
      // same plan, nothing to change
      return currentLicence;
    }
    boolean upgrade = BillingUtil.isUpgrade(currentLicenceType, type);

    // 現時点の請求処理
    Date now = null;
    // The start date is computed from the stored licence before any change, and both branches use
    // it for billing.
    Date startedOn = BillingUtil.calcChangeStartedOn(currentLicence); // 起算日決定
    Payment payment = Payment.valueOf(currentLicence.getPayment());
    PaymentDetail detail = new PaymentDetail();
    detail.setPayment(payment);
    detail.setPaypalSubscriptionId(info.getPaypalSubcriptionId());
    detail.setPaygateSubscriptionId(info.getPaygateSubscriptionId());

    // Only an upgrade writes a changelog and updates the licence row here. Any other change
    // records only the change-plan billing and leaves the stored licence on its current type, and
    // its notice mail is sent with both types.
    if (upgrade) {
      doSaveChangeLog(space);
      currentLicence.copyFromLicenceType(type, false);
      now = ClockWrapper.now();
      currentLicence.setSubscribedOn(now);
      currentLicence.setStartedOn(startedOn);
      
      billingService.saveChangePlanBilling(space, startedOn, currentLicenceType, type, detail);
      
      currentLicence.setPrice(licenceCalculateService.getPrice(type));
      licenceDao.update(currentLicence);
      currentLicence.setLicenceType(type);
      space.setLicence(currentLicence);
    } else {
      billingService.saveChangePlanBilling(space, startedOn, currentLicenceType, type, detail);
    }

    // add licenceActivationLog
    insertChangeFeePlanLog(space, currentLicenceType, type);
    // send mail
    sendMailService.sendChangeLicenceMail(space, currentLicenceType, type);
    String remarks = info.getRemarks();
    if (upgrade) {
      sendMailService.sendChangeLicenceNoticeMail(space, remarks);
    } else {
      sendMailService.sendChangeLicenceNoticeMail(space, currentLicenceType, type, remarks);
    }
    return currentLicence;
  }

  @Override
  public boolean canChangePaymentTo(Space space, Integer payment) {

    if ( space == null ) {
      throw new IllegalArgumentException("space is null.");
    }
    // Returns true when the current payment is null or not positive, when no target is given, or
    // when the target equals the current payment. Otherwise it returns false. For example, current
    // 1 and target 2 give false, and current 0 with any target gives true.
    if ( space.getLicence().getPayment() == null
        || space.getLicence().getPayment() <= 0
        || payment == null
        || payment.equals(space.getLicence().getPayment()) ) {
      return true;
    }
    return false;
  }

  @Override
  public void changeSpaceContact(Space space, SpaceContact spaceContact) {
    // The contact is saved, with a changelog if one existed, before the user and notice mails go
    // out.
    updateSpaceContact(space, spaceContact);

    sendMailService.sendChangeContactMail(space);
    sendMailService.sendChangeContactNoticeMail(space);
  }

  @Override
  public void deleteSpace(Space space, DeleteSpaceEnquete enquete) {

    // A null space is a silent no-op. The enquete, by contrast, must not be null, because its list
    // is read later.
    if ( space == null ) {
      return;
    }
    Integer spaceId = space.getId();

    // When no owner is attached, the space is reloaded by id. The local reference is replaced, so
    // the delete and both mails use the loaded object.
    if (space.getOwner() == null) {
      space = spaceDao.getSpace(spaceId);
    }

    // remove project data
    List<Project> projects = projectDao.getProjects(spaceId);
    for (Project project : projects) {
      projectService.deleteProjectPhysically(project);
    }

    // remove users
    List<User> users = userService.getUsersBySpaceId(spaceId);
    for (User user : users) {
      userService.deletePhysical(user);
    }

    // index
    indexService.clearSpaceIndex(spaceId);

    // remove icons and space store
    try {
      File userIconDir = spaceResourceLocatorService.getUserIconDirectory(spaceId);
      if (userIconDir.exists()) {
        FileUtils.forceDelete(userIconDir);
      }
      File spaceIconDir = spaceResourceLocatorService.getSpaceIconDirectory(spaceId);
      if (spaceIconDir.exists()) {
        FileUtils.forceDelete(spaceIconDir);
      }
      // An IOException or BacklogRuntimeException from the icon directories or the backend store
      // is logged, not thrown, so the deletion goes on. A failure in the first directory skips the
      // later file steps.
      backendApiService.deleteSpaceStore(space);
    } catch (IOException e) {
      log.error(e, e);
    } catch (BacklogRuntimeException e) {
      log.error(e, e);
    }
    

    // add enquete
    for (SpaceField spaceField : enquete.list()) {
      spaceField.setSpaceId(spaceId);
      spaceFieldDao.insert(spaceField);
    }
    // delete space
    spaceDao.delete(space);

    // The mails are built from the in-memory space after its row is deleted.
    sendMailService.sendDeleteSpaceMail(space);
    sendMailService.sendDeleteSpaceNoticeMail(space, enquete);
  }

  @Override
  public void requestDeleteSpace(Space space, DeleteSpaceEnquete enquete) {
    if ( space == null ) {
      return;
    }
    
    Licence licence = space.getLicence();
    // Only a trial or expired-trial licence is deactivated right away. Other licences stay active.
    if (space.getLicence().isTrial() || space.getLicence().isTrialExpired()) {
      licence.setActive(false);
      licenceDao.update(licence);
    }
    
    // Any existing custom fields of the space are removed first, so the enquete answers replace
    // them and are not added to them.
    spaceFieldDao.deleteBySpaceId(space.getId());
    for (SpaceField spaceField : enquete.list()) {
      spaceField.setSpaceId(space.getId());
      spaceFieldDao.insert(spaceField);
    }
    // invalidate billing informations
    billingService.invalidateBilling(space, true);
    
    LicenceActivationLog licenceActivationLog = new LicenceActivationLog();
    licenceActivationLog.setType(4);
    licenceActivationLog.setSpaceId(space.getId());
    licenceActivationLog.setSpaceKey(space.getKey());
    licenceActivationLog.setFromLicenceTypeId(null);
    // Activation log code 4 with no from type, and the current type as the to type.
    licenceActivationLog.setToLicenceTypeId(licence.getLicenceTypeId());
    licenceActivationLogDao.insert(licenceActivationLog);

    // mail
    sendMailService.sendDeleteSpaceRequestedMail(space);
    sendMailService.sendDeleteSpaceNoticeMail(space, enquete);
  }

  @Override
  public void activateLicence(Space space, Licence licence, SpaceContact spaceContact, AdditionalInfo info) {

    // Contact first, then the trial-to-paid change, in the same pattern as changeLicence.
    if ( space == null || licence == null || spaceContact == null ) {
      throw new IllegalArgumentException("space or licenceTypeId or spaceContact is null.");
    }
    updateSpaceContact(space, spaceContact);
    changeTrialToFee(space, licence, info);
  }

  Licence changeTrialToFee(Space space, Licence licence, AdditionalInfo info){
    
    LicenceType type = licenceTypeDao.getLicenceType(licence.getLicenceTypeId(), space.getServiceType());
    if ( type == null ||  !type.isSelectable() ) {
      throw new BacklogRuntimeException("err.invalid.licenceType");
    }
    licence.setLicenceType(type);

    Licence currentLicence = licenceDao.findBySpaceId(space.getId());
    // If the stored licence has no trial, the method returns it untouched with no changelog,
    // billing or mail.
    if (!currentLicence.hasTrial()) {
      return currentLicence; // already activated.
    }
    
    Integer currentLicenceTypeId = currentLicence.getLicenceTypeId();

    doSaveChangeLog(space);

    // Uses the single-argument copyFromLicenceType, unlike the free and plan paths, which pass
    // false.
    currentLicence.copyFromLicenceType(type);
    
    currentLicence.setPayment(licence.getPayment());
    // Computed after the type values and the requested payment have been copied into
    // currentLicence.
    Date startedOn = BillingUtil.calcTrialChargedDate(currentLicence); // 起算日決定
    Date now = ClockWrapper.now();
    currentLicence.setSubscribedOn(now);
    currentLicence.setStartedOn(startedOn);
    // Clearing the trial end marks the licence as past its trial. A second call then returns early
    // at the hasTrial check.
    currentLicence.setTrialExpiryDate(null);
    Payment payment = Payment.valueOf(currentLicence.getPayment());
    PaymentDetail detail = new PaymentDetail();
    detail.setPayment(payment);
    detail.setPaypalSubscriptionId(info.getPaypalSubcriptionId());
    detail.setPaygateSubscriptionId(info.getPaygateSubscriptionId());
    Billing initial = billingService.saveTrialBilling(space, startedOn, type, detail);
    // The trial billing's due date becomes the licence limit date, so billing must be saved before
    // the update.
    currentLicence.setLimitDate(initial.getDueDate());

    licenceDao.update(currentLicence);
    currentLicence.setLicenceType(type);
    space.setLicence(currentLicence);

    LicenceActivationLog licenceActivationLog = new LicenceActivationLog();
    // Activation log code 1 is the value this class writes for the trial-to-paid path.
    licenceActivationLog.setType(1);
    licenceActivationLog.setSpaceId(space.getId());
    licenceActivationLog.setSpaceKey(space.getKey());
    licenceActivationLog.setFromLicenceTypeId(currentLicenceTypeId);
    licenceActivationLog.setToLicenceTypeId(currentLicence.getLicenceTypeId());
    licenceActivationLogDao.insert(licenceActivationLog);

    // mail
    sendMailService.sendActivateLicenceMail(space);
    sendMailService.sendActivateLicenceNoticeMail(space, info.getRemarks());
    return currentLicence;
  }

  @Override
  public void changePayment(Space space, Integer toPayment, String content) {

    if ( space == null || toPayment == null ) {
      throw new IllegalArgumentException("space or toPayment is null.");
    }

    // This path only records a deferred request: immediate is false and no changed-on time is set.
    // The licence's payment is not changed here. The from payment is read from the licence
    // attached to the space, not from the database.
    PaymentChangeRequest request = new PaymentChangeRequest();
    request.setSpaceId(space.getId());
    request.setFromPayment(space.getLicence().getPayment());
    request.setToPayment(toPayment);
    request.setContent(content);
    request.setImmediate(false);
    paymentChangeRequestDao.insert(request);

    // For a credit transfer target, an account transfer procedure is also queued in PRE status,
    // with a send date and a received-due date both computed from now.
    if ( Payment.valueOf(toPayment).isCreditTransfer() ) {

      Date now = ClockWrapper.now();

      // 変更後 : 口座振替の処理
      AccountTransferProcedure procedure = new AccountTransferProcedure();
      procedure.setDueDate(BillingUtil.calcSendDate(now));
      procedure.setSpaceId(space.getId());
      procedure.setReceivedDueDate(BillingUtil.calcReceivedDueDate(now));
      procedure.setStatus(AccountTransferProcedure.Status.PRE.getId());
      accountTransferProcedureDao.insert(procedure);
    }
    sendMailService.sendChangePaymentMail(space, request);
    sendMailService.sendChangePaymentNoticeMail(space, request);
  }

  @Override
  public void changePaymentImmediately(Space space, Integer toPayment, String content,SpaceContact spaceContact) {

    if ( space == null || toPayment == null ) {
      throw new IllegalArgumentException("space or toPayment is null.");
    }
    // The stored licence, not the in-memory one, decides whether anything changes. A matching
    // payment returns at once, and the contact update is skipped too.
    Licence currentLicence = licenceDao.findBySpaceId(space.getId());
    if(currentLicence.getPayment().equals(toPayment)){
      return;
    }

    PaymentChangeRequest request = new PaymentChangeRequest();
    request.setSpaceId(space.getId());
    request.setFromPayment(currentLicence.getPayment());
    request.setToPayment(toPayment);
    request.setContent(content);
    request.setChangedOn(ClockWrapper.now());
    request.setImmediate(true);
    paymentChangeRequestDao.insert(request);

    // The snapshot is taken before the payment is overwritten, so the changelog holds the old
    // payment method.
    doSaveChangeLog(space);
    // Update licence
    currentLicence.setPayment(toPayment);
    licenceDao.update(currentLicence);
    
    // The contact is optional here. When it is null, the existing contact is left as it is.
    if ( spaceContact != null ) {
      updateSpaceContact(space, spaceContact);
    }

    sendMailService.sendChangePaymentMail(space, request);
    sendMailService.sendChangePaymentNoticeMail(space, request);
  }
  
  public void updateSpaceContact(Space space, SpaceContact spaceContact) {
    if ( space == null || spaceContact == null ) {
      throw new IllegalArgumentException("space or spaceContact is null.");
    }

    // With no stored contact, a new one is inserted with no changelog. Otherwise the old values go
    // into a changelog row and the stored contact is overwritten. The changelog time comes from
    // new Date(), not ClockWrapper.now().
    SpaceContact currentSpaceContact = spaceContactDao.findBySpaceId(space.getId());
    if ( currentSpaceContact == null ) {
      currentSpaceContact = new SpaceContact();
      currentSpaceContact.setSpaceId(space.getId());
      copySpaceContact(spaceContact,currentSpaceContact);
      spaceContactDao.insert(currentSpaceContact);
    }
    else {
      SpaceContactChangelog changelog = new SpaceContactChangelog();
      changelog.fromSpaceContact(currentSpaceContact);
      changelog.setChangedOn(new Date());
      spaceContactChangelogDao.insert(changelog);

      copySpaceContact(spaceContact,currentSpaceContact);
      spaceContactDao.update(currentSpaceContact);
    }
    // The stored contact object, not the argument, is what the space gets back, so its ids match
    // the database.
    space.setSpaceContact(currentSpaceContact);
  }

  /**
   * Copies the listed contact fields from org to dest. spaceId is not copied, so dest keeps the
   * space it was set up with.
   */
  private final void copySpaceContact(SpaceContact org,SpaceContact dest){
    dest.setName(org.getName());
    dest.setKana(org.getKana());
    dest.setPerson(org.getPerson());
    dest.setMailAddress(org.getMailAddress());
    dest.setPost(org.getPost());
    dest.setPosition(org.getPosition());
    dest.setTel(org.getTel());
    dest.setZipcode(org.getZipcode());
    dest.setPrefName(org.getPrefName());
    dest.setAddress(org.getAddress());
    dest.setUrl(org.getUrl());
    dest.setGender(org.getGender());
  }

  private void insertChangeFeePlanLog(Space space, LicenceType from, LicenceType to) {
    // Activation log code 3 is shared by the former-plan and paid-plan change paths, and both send
    // the from and to type ids.
    LicenceActivationLog licenceActivationLog = new LicenceActivationLog();
    licenceActivationLog.setType(3);
    licenceActivationLog.setSpaceId(space.getId());
    licenceActivationLog.setSpaceKey(space.getKey());
    licenceActivationLog.setFromLicenceTypeId(from.getId());
    licenceActivationLog.setToLicenceTypeId(to.getId());
    licenceActivationLogDao.insert(licenceActivationLog);
  }

  /**
   * Deactivates the licence, restores users from their original data and turns Cyrera account use
   * off for the space.
   */
  @Override
  public void inactivate(Space space) {
    // Saves the licence object attached to the space, not a fresh read, so any other unsaved
    // changes on that object are written too.
    Licence licence = space.getLicence();
    licence.setActive(false);
    licenceDao.update(licence);
    userService.updateFromOriginalDataBySpaceId(space.getId());
    space.setUseCyreraAccount(false);
    spaceDao.update(space);
  }
  
  /**
   * The two flags select registering with or unregistering from Cyrera account, and both may be
   * false. The space is saved before the remote call, so a registration failure propagates with
   * the space already updated.
   */
  @Override
  public void updateSpaceWithCyreraAccount(Space space, CyreraAccountSupport cyreraAccountSupport,
                                          boolean cyreraAccountUnuseToUse, boolean cyreraAccountUseToUnuse)
                                          throws CyreraAccountException{
    if(cyreraAccountUnuseToUse) {
      if(log.isInfoEnabled()) {
        log.info("start to Register the backlog space at cyrera account [space=" + space + "]");
      }
    }

    if(cyreraAccountUseToUnuse){
      if(log.isInfoEnabled()) {
        log.info("start to Unregister the backlog space at cyrera account [space=" + space + "]");
      }
      // ユーザ情報を元に戻す
      List<User> users = userService.getUsersBySpaceId(space.getId());
      for(User user : users){
        cyreraAccountService.restoreFromUserOriginalData(user);
        userService.update(user);
      }

      // アカウント連携情報を削除する
      cyreraAccountService.deleteBySpaceId(space.getId());
    }

    // The space is saved before any remote registration or unregistration.
    updateSpace(space);

    if(cyreraAccountUnuseToUse) {
      // The application is registered under the same base URL that getSpaceUrl builds for the
      // space.
      String baseUrl = getSpaceUrl(space);
      cyreraAccountSupport.registerApplication(baseUrl, space);

      if(log.isInfoEnabled()) {
        log.info("The backlog space was Registered at cyrera account. [space=" + space + "]");
      }
    }

    if(cyreraAccountUseToUnuse) {
      // A not-found answer means the link is already gone, so it is ignored and unlinking still
      // completes locally. Any other exception propagates after the local user and link data have
      // been changed.
      try {
        cyreraAccountSupport.unregisterApplication(space);

        if(log.isInfoEnabled()) {
          log.info("The backlog space was Unregistered at cyrera account. [space=" + space + "]");
        }
      } catch (CyreraAccountNotFoundException e) {
        // すでにアカウント連携の登録がない場合は何もしない
      }
    }
  }
}
