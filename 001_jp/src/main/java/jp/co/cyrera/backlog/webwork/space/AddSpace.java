/*
 * Drives the sign-up flow that creates a new space from a SpaceOrderItem bound from request
 * parameters. The display methods fill the order item with defaults, confirmTrialOrder checks the
 * key, picks a licence type and sets trial dates, language and timezone, and registerSpace stores
 * the order, builds the space and works out where to send the user. Whether the request is
 * overseas decides templates, locale, service type and defaults. getDisplayServiceType, getLocale
 * and getServiceName cache their first result in fields. The embed variants run only for overseas
 * requests, and embedRegisterSpace can answer with JSON instead of a page.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.xwork.ActionContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.cyrera.account.client.core.CyreraAccountException;
import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.dto.licence.SpaceOrderLicenceDto;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.entity.SpaceField;
import jp.co.cyrera.backlog.entity.SpaceOrder;
import jp.co.cyrera.backlog.entity.SpaceOrderItem;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.TimeContext;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.ServiceTypeService;
import jp.co.cyrera.backlog.service.SpaceOrderService;
import jp.co.cyrera.backlog.support.URIHelper;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.ServiceTypeUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class AddSpace extends BaseAction implements SpaceOrderItemAware, FixedLocaleAware {

    private static final long serialVersionUID = 8618795541701721442L;

    /**
     * Option keys tried in order by getQuestionOptions; each is appended to a message key, and the
     * list stops at the first key with no text, so this order is also the display order.
     */
    private static final String[] Q1_RESOURCE_KEYS = { "user", "web", "self", "search", "ad", "etc" };
    /**
     * Licence type id applied on domestic trial forms when no licence type was chosen; overseas
     * forms take the id from the service type instead.
     */
    private static final Integer DEFAULT_TRIAL_LICENCE_ID = new Integer(41);
    private static final Locale DEFAULT_DOMESTIC_LOCALE = Locale.JAPANESE;
    private static final String DEFAULT_DOMESTIC_LANG = "ja";
    private static String DEFAULT_DOMESTIC_TIMEZONE = "Asia/Tokyo";

    private static final String DEFAULT_OVERSEAS_LANG = "en";
    /**
     * Default timezone per service-type target, used by setupOverseasDefault and
     * setTimezoneOrDefault; a target that is not a key yields a null timezone. It is made
     * unmodifiable once the static block has filled it.
     */
    private static Map<String, String> OVERSEAS_TIMEZONE_MAP;
    static {
        Map<String, String> timezoneMap = new HashMap<String, String>(3);
        timezoneMap.put("ja", "Asia/Tokyo");
        timezoneMap.put("en", "US/Pacific");
        timezoneMap.put("zh_tw", "Asia/Taipei");
        timezoneMap.put("zh_cn", "Etc/GMT-8");
        timezoneMap.put("ko", "Asia/Seoul");
        timezoneMap.put("vi", "Etc/GMT-7");
        OVERSEAS_TIMEZONE_MAP = Collections.unmodifiableMap(timezoneMap);
    }

    /**
     * Evaluated against today's date on every call, not cached.
     */
    public boolean getCanUseMultilingual() {
        return DateUtil.canUseMultilingual(DateUtil.today());
    }

    private SpaceOrderService spaceOrderService;
    private LicenceTypeService licenceTypeService;
    private ServiceTypeService serviceTypeService;

    private LicenceType licenceType;

    private SpaceOrderLicenceDto spaceOrderLicenceDto;

    private SpaceOrderItem spaceOrderItem;
    private Integer plan;
    private boolean iframe;
    private String lang;
    private String embedReturnUrl;

    public void setSpaceOrderService(SpaceOrderService spaceOrderService) {
        this.spaceOrderService = spaceOrderService;
    }

    public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
        this.licenceTypeService = licenceTypeService;
    }

    public void setServiceTypeService(ServiceTypeService serviceTypeService) {
        this.serviceTypeService = serviceTypeService;
    }

    public LicenceType getLicenceType() {
        return licenceType;
    }

    public SpaceOrderLicenceDto getSpaceOrderLicenceDto() {
        return spaceOrderLicenceDto;
    }

    public SpaceOrderItem getSpaceOrderItem() {
        return spaceOrderItem;
    }

    @Override
    @RequestParam
    public void setSpaceOrderItem(SpaceOrderItem spaceOrderItem) {
        this.spaceOrderItem = spaceOrderItem;
    }

    public Integer getPlan() {
        return plan;
    }

    @RequestParam
    public void setPlan(Integer plan) {
        this.plan = plan;
    }

    public boolean isIframe() {
        return iframe;
    }

    @RequestParam
    public void setIframe(boolean iframe) {
        this.iframe = iframe;
    }

    @RequestParam
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * Fills lang lazily from the display service type's target when no lang parameter was sent on
     * an overseas request; domestic requests keep null. getDisplayServiceType reads lang too, so
     * with lang null it resolves the default service type.
     */
    public String getLang() {
        if (lang == null && isOverseas()) {
            ServiceType serviceType = getDisplayServiceType();
            lang = serviceType.getTarget();
        }
        return lang;
    }

    @RequestParam
    public void setEmbedReturnUrl(String embedReturnUrl) {
        this.embedReturnUrl = embedReturnUrl;
    }

    public String getEmbedReturnUrl() {
        return embedReturnUrl;
    }

    /**
     * Both question getters dereference spaceOrderItem, so they need it bound before a template
     * calls them.
     */
    public SpaceField getQ1() {
        return spaceOrderItem.getSpaceField("q1");
    }

    public SpaceField getQ2() {
        return spaceOrderItem.getSpaceField("q2");
    }

    public List<KeyValue> getLanguageList() {
        return jp.co.cyrera.backlog.util.LocaleUtil.getLanguageList();
    }

    public List<KeyValue> getTimezoneList() {
        return jp.co.cyrera.backlog.util.LocaleUtil.getTimezoneList();
    }

    public String getLanguageName(String id) {
        return jp.co.cyrera.backlog.util.LocaleUtil.getLanguageMap().get(id);
    }

    /**
     * Returns an empty string, not null, for ids that are not in LocaleUtil's timezone map.
     */
    public String getTimezoneName(String timezone) {
        Map<String, String> timezoneMap = jp.co.cyrera.backlog.util.LocaleUtil.getTimezoneMap();
        if (timezoneMap.containsKey(timezone)) {
            return timezoneMap.get(timezone);
        }
        return "";
    }

    /**
     * Set true by the trial display and completion actions, then overwritten in registerSpace from
     * the created licence's trial flag.
     */
    private boolean trialForm = false;

    public boolean isTrialForm() {
        return trialForm;
    }

    /**
     * Looks up BacklogContext from the Seasar singleton container on every call rather than
     * holding it in a field.
     */
    public String getDomain() {
        BacklogContext backlogContext = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
        return backlogContext.getDomainName();
    }

    private String authKey;
    private String key;
    private String spaceUrl;
    private Licence licence;

    @RequestParam
    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    @RequestParam
    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getSpaceUrl() {
        return spaceUrl;
    }

    public Licence getLicence() {
        return licence;
    }

    /**
     * Upper-cases the part after the first underscore of the target, e.g. "zh_tw" becomes "zh_TW"
     * while "ja" stays "ja"; returns null when the service type or its id is null.
     */
    static String toExpectLocale(ServiceType serviceType) {
        if (serviceType == null || serviceType.getId() == null) {
            return null;
        }
        String locale = serviceType.getTarget();
        int index = locale.indexOf("_");
        if (index == -1) {
            return locale;
        }
        String country = locale.substring(index + 1).toUpperCase();
        return locale.substring(0, index + 1) + country;
    }

    public String getTemplatePrefix() {
        if (isOverseas()) {
            return "overseas/";
        } else {
            return "";
        }
    }

    /**
     * Empty for domestic requests, because getDisplayServiceType returns null there.
     */
    public String getSiteUrlPrefix() {
        ServiceType serviceType = getDisplayServiceType();
        if (serviceType == null) {
            return "";
        }
        return serviceType.getPrefixPath();
    }

    /**
     * Overseas messages have each occurrence of the fixed product word replaced with the simple
     * service name from getServiceName; domestic messages come back unchanged.
     */
    @Override
    public String getText(String aTextName) {
        String message = super.getText(aTextName);

        if (! isOverseas()) {
            return message;
        }

        String serviceName = getServiceName();
        return message.replaceAll("Backlog", serviceName);
    }

    private String serviceName;

    /**
     * Cached after the first call; falls back to the fixed product name when no display service
     * type exists, which is always so for domestic requests.
     */
    public String getServiceName() {
        if (serviceName != null) {
            return serviceName;
        }

        ServiceType serviceType = getDisplayServiceType();

        if (serviceType != null) {
            serviceName = ServiceTypeUtil.getServiceSimpleName(serviceType);
        } else {
            // fallback
            serviceName = "Backlog";
        }

        return serviceName;
    }

    private Locale locale;

    /**
     * Built from getLocale, so on overseas requests the first call can trigger service-type
     * resolution.
     */
    @Override
    public String getLocaleName() {
        return getLocale().toString();
    }

    private ServiceType displayServiceType;

    /**
     * Overseas only: resolves the service type from lang, falling back to the default service type
     * when lang is null or unknown, and caches it. Because of the cache, a lang change after the
     * first call does not alter the result.
     */
    ServiceType getDisplayServiceType() {
        if (! isOverseas()) {
            return null;
        }
        if (displayServiceType != null) {
            return displayServiceType;
        }
        if (lang == null) {
            displayServiceType = serviceTypeService.getDefaultServiceType();
        } else {
            displayServiceType = serviceTypeService.getServiceType(lang);
            if (displayServiceType == null) {
                displayServiceType = serviceTypeService.getDefaultServiceType();
            }
        }
        return displayServiceType;
    }

    /**
     * Cached on first call. Overseas locale comes from the display service type's target, e.g.
     * "zh_tw" gives language zh and country TW; domestic requests always get Japanese.
     */
    @Override
    public Locale getLocale() {
        if (locale != null) {
            return locale;
        }
        if (isOverseas()) {
            ServiceType serviceType = getDisplayServiceType();
            locale = toLocale(serviceType.getTarget());
        } else {
            locale = DEFAULT_DOMESTIC_LOCALE;
        }
        return locale;
    }

    /**
     * Splits on underscore and uses at most the first two parts as language and country, so "ko"
     * gives a language-only locale.
     */
    private Locale toLocale(String target) {
        String[] values = target.split("_");
        if (values.length == 1) {
            return new Locale(values[0]);
        }
        return new Locale(values[0], values[1]);
    }

    /**
     * Returns only the toTrial result code and does no other work.
     */
    public String displayInputSpace() throws Exception {
        return "toTrial";
    }

    /**
     * Persists the bound order item through the service; completeTrialOrder reuses this after
     * marking the trial form.
     */
    public String completeOrder() throws Exception {
        spaceOrderService.createSpaceOrder(spaceOrderItem);
        return "success";
    }

    /**
     * Resets the order item with defaults, then applies a default licence type if the plan
     * parameter gave none: the service type's default id overseas, or DEFAULT_TRIAL_LICENCE_ID
     * domestically, where serviceType is null and is passed as such to getLicenceType.
     */
    public String displayInputTrialSpace() throws Exception {
        trialForm = true;

        displayInputSpaceCommon();

        // Cannot be null here, because displayInputSpaceCommon creates a Licence when it is
        // missing.
        Licence licence = spaceOrderItem.getLicence();
        if (licence.getLicenceType() == null) {
            ServiceType serviceType = getDisplayServiceType();
            Integer defaultLicenceId;
            if (isOverseas()) {
                defaultLicenceId = serviceType.getDefaultLicenceTypeId();
            } else {
                defaultLicenceId = DEFAULT_TRIAL_LICENCE_ID;
            }
            licence.setLicenceTypeId(defaultLicenceId);
            licenceType = licenceTypeService.getLicenceType(defaultLicenceId, serviceType);
            licence.setLicenceType(licenceType);
        }

        return "success";
    }

    /**
     * Rejects a space key that cannot be ordered or already exists by adding a field error and
     * returning input. Otherwise it settles licence type, start and trial dates, language and
     * timezone, clears the confirmation password and registers at once through registerSpace.
     */
    public String confirmTrialOrder() throws Exception {
        Space space = spaceOrderItem.getSpace();
        Licence licence = spaceOrderItem.getLicence();

        if (! spaceOrderService.canCreateSpaceOrder(space.getKey()) || spaceOrderService.existSpaceAndSpaceOrder(space.getKey())) {
            List<String> args = new ArrayList<String>();
            args.add(space.getKey());
            addFieldError("spaceOrderItem.space.key", getText("err.exist.space", args));
            return "input";
        }

        // licenceType
        licenceType = getLicenceTypeByPlan();
        // When no valid plan parameter was given, the licence type id submitted with the form is
        // looked up for the display service type instead.
        if (licenceType == null) {
            licenceType = licenceTypeService.getLicenceType(licence.getLicenceTypeId(), getDisplayServiceType());
            log.info(space.getKey() + "は画面上でプランが選択されています");
        }
        spaceOrderLicenceDto = new SpaceOrderLicenceDto();

        // trialExpiryDate, startedOn
        Date after30days = BillingUtil.calcTrialEndDate(DateUtil.today());
        // The licence starts one day after the trial end date BillingUtil computes from today;
        // only non-free types also get that end date as trial expiry and the trial flag.
        Date startedOn = DateUtil.addDate(after30days, 1);
        spaceOrderLicenceDto.setStartedOn(startedOn);
        licence.setStartedOn(startedOn);
        if (licenceType.isFree() == false) {
            licence.setTrialExpiryDate(after30days);
            spaceOrderItem.setTrial(true);
        } else {
            spaceOrderItem.setTrial(false);
        }

        {
            // A language missing from LocaleUtil's map is replaced: overseas by the licence type's
            // service-type target, or en if it has none, and domestic by ja.
            String lang = space.getLang();
            Map<String, String> languageMap = jp.co.cyrera.backlog.util.LocaleUtil.getLanguageMap();
            if (! languageMap.containsKey(lang)) {
                if (isOverseas()) {
                    ServiceType serviceType = licenceType.getServiceType();
                    if (serviceType != null) {
                        space.setLang(serviceType.getTarget());
                    } else {
                        space.setLang(DEFAULT_OVERSEAS_LANG);
                    }
                } else{
                    space.setLang(DEFAULT_DOMESTIC_LANG);
                }
            }
        }

        // Runs after the language fix above, because the overseas timezone default is looked up by
        // the space language.
        setTimezoneOrDefault(space);

        // Cleared before the order item is handed to registerSpace.
        spaceOrderItem.setConfirmPassword(null);

        return registerSpace();
    }

    public String completeTrialOrder() throws Exception {
        trialForm = true;
        return completeOrder();
    }

    /**
     * Stores the order, reads it back by space key to get its auth key, and builds the space from
     * it. Then it settles the account flag, picks the redirect URL and reloads the licence to set
     * trialForm. Finally it clears the whole session, so session-held order data is gone
     * afterwards; returns successIFrame when the iframe parameter is set, else success.
     */
    public String registerSpace() throws Exception {
        spaceOrderService.registerSpaceOrder(spaceOrderItem);

        SpaceOrder order = spaceOrderService.getSpaceOrder(spaceOrderItem.getSpace().getKey());
        authKey = order.getAuthKey();

        // スペース作成
        Space space = spaceService.registerSpace(order, false);

        // If Cyrera Account support is unavailable, or registration fails, the flag is switched off
        // and saved. Space creation still completes.
        if (space.isUseCyreraAccount()) {
            if (cyreraAccountSupport.isOk()) {
                String baseUrl = spaceService.getSpaceUrl(space);
                try {
                    cyreraAccountSupport.registerApplication(baseUrl, space);
                } catch (CyreraAccountException e) {
                    space.setUseCyreraAccount(false);
                    spaceService.updateSpace(space);
                }
            } else {
                space.setUseCyreraAccount(false);
                spaceService.updateSpace(space);
            }
        }

        // A valid embed return URL wins; otherwise the user goes to the space's AuthKeyLogin
        // action, e.g. space URL S and auth key abc give S/AuthKeyLogin.action?authKey=abc.
        if (validEmbedReturnUrl()) {
            spaceUrl = embedReturnUrl;
        } else {
            spaceUrl = MessageFormat.format("{0}/AuthKeyLogin.action?authKey={1}", spaceService.getSpaceUrl(space), authKey);
        }

        // Read from the stored space rather than the order, so trialForm reflects the licence that
        // was actually created.
        licence = spaceService.getSpaceByKey(space.getKey()).getLicence();
        trialForm = licence.isTrial();

        ActionContext.getContext().getSession().clear();

        if (isIframe()) {
            return "successIFrame";
        } else {
            return "success";
        }
    }

    /**
     * The embed actions exist only for overseas requests; domestic callers get error.notfound.
     */
    public String embedDisplayInputTrialSpace() throws Exception {
        if (! isOverseas()) {
            return "error.notfound";
        }
        return displayInputTrialSpace();
    }

    public String embedConfirmTrialOrder() throws Exception {
        if (! isOverseas()) {
            return "error.notfound";
        }
        return confirmTrialOrder();
    }

    /**
     * Holds the space and owner in locals taken before registerSpace, which clears the session. If
     * registration succeeds and no valid return URL was given, it writes the space's key and name
     * and the owner's name and mail address as JSON and returns none; otherwise it returns
     * registerSpace's result.
     */
    public String embedRegisterSpace() throws Exception {
        if (! isOverseas()) {
            return "error.notfound";
        }

        Space sessionSpace = spaceOrderItem.getSpace();
        User sessionOwner = spaceOrderItem.getOwnerUser();
        // Normalises the timezone before registering, as confirmTrialOrder does on its own path.
        setTimezoneOrDefault(sessionSpace);

        String ret = registerSpace();

        if ("success".equals(ret) && ! validEmbedReturnUrl()) {
            JSONObject obj = new JSONObject();
            obj.put("space", toJson(sessionSpace));
            obj.put("owner", toJson(sessionOwner));
            AjaxHelper.responseJson(obj.toString());
            return "none";
        }

        return ret;
    }

    /**
     * Keeps a timezone found in LocaleUtil's map. Otherwise overseas spaces take
     * OVERSEAS_TIMEZONE_MAP's entry for the space language, e.g. "ko" gives "Asia/Seoul" and an
     * unmapped language gives null, and domestic spaces get Asia/Tokyo.
     */
    private void setTimezoneOrDefault(Space space) {
        String timezone = space.getTimezone();
        Map<String, String> timezoneMap = jp.co.cyrera.backlog.util.LocaleUtil.getTimezoneMap();
        if (timezoneMap.containsKey(timezone)) {
            space.setTimezone(timezone);
        } else {
            if (isOverseas()) {
                space.setTimezone(OVERSEAS_TIMEZONE_MAP.get(space.getLang()));
            } else {
                space.setTimezone(DEFAULT_DOMESTIC_TIMEZONE);
            }
        }
    }

    /**
     * Puts only key and name into the JSON reply of embedRegisterSpace.
     */
    static JSONObject toJson(Space space) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("key", space.getKey());
        ret.put("name", space.getName());
        return ret;
    }

    /**
     * Puts only name and mail address into the owner part of the embed JSON reply.
     */
    static JSONObject toJson(User user) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("name", user.getName());
        ret.put("mailaddress", user.getMailAddress());
        return ret;
    }

    /**
     * Rebuilds the space with defaults while keeping values the order item already holds, and
     * creates an empty contact, owner and licence when they are missing. It then sets the licence
     * type from the plan parameter, or clears it when the plan is absent or not allowed, and
     * stores the same result in the licenceType field.
     */
    private void displayInputSpaceCommon() {
        Space space = createSpace();
        spaceOrderItem.setSpace(space);
        if (spaceOrderItem.getSpaceContact() == null) {
            spaceOrderItem.setSpaceContact(new SpaceContact());
        }
        if (spaceOrderItem.getOwnerUser() == null) {
            spaceOrderItem.setOwnerUser(new User());
        }
        if (spaceOrderItem.getLicence() == null) {
            spaceOrderItem.setLicence(new Licence());
        }

        LicenceType licenceType = getLicenceTypeByPlan();
        if (licenceType == null) {
            spaceOrderItem.getLicence().setLicenceTypeId(null);
            spaceOrderItem.getLicence().setLicenceType(null);
        }
        else {
            spaceOrderItem.getLicence().setLicenceTypeId(plan);
            spaceOrderItem.getLicence().setLicenceType(licenceType);
        }
        this.licenceType = licenceType;
    }

    /**
     * Starts from overseas or domestic defaults, then copies name, key, language and timezone from
     * any space already in the order item; null values there also replace the defaults.
     */
    Space createSpace() {
        Space space = new Space();
        if (isOverseas()) {
            setupOverseasDefault(space);
        } else {
            setupDomesticDefault(space);
        }
        space.setReportSendTime(TimeContext.getDefaultReportSendTime());
        Space sessionSpace = spaceOrderItem.getSpace();
        if (sessionSpace != null) {
            space.setName(sessionSpace.getName());
            space.setKey(sessionSpace.getKey());
            space.setLang(sessionSpace.getLang());
            space.setTimezone(sessionSpace.getTimezone());
        }
        return space;
    }

    /**
     * Requires a resolvable display service type, because its id and target are dereferenced
     * directly.
     */
    private void setupOverseasDefault(Space space) {
        ServiceType serviceType = getDisplayServiceType();
        space.setServiceType(serviceType);
        space.setServiceTypeId(serviceType.getId());
        space.setLang(serviceType.getTarget());
        space.setTimezone(OVERSEAS_TIMEZONE_MAP.get(serviceType.getTarget()));
    }

    private void setupDomesticDefault(Space space) {
        space.setServiceType(null);
        space.setServiceTypeId(null);
        space.setLang(DEFAULT_DOMESTIC_LANG);
        space.setTimezone(DEFAULT_DOMESTIC_TIMEZONE);
    }

    /**
     * Returns the plan's licence type only if it exists for the display service type, is not a
     * package licence and is selectable; otherwise null, also when plan is absent. The service is
     * queried again on every call.
     */
    public LicenceType getLicenceTypeByPlan()
    {
      if(plan != null)
      {
          ServiceType serviceType = getDisplayServiceType();
          LicenceType licenceType = licenceTypeService.getLicenceType(plan, serviceType);
          if ((licenceType != null) && (licenceType.isNotPackageLicence()) && (licenceType.isSelectable()))
          {
            return licenceType;
          }
      }
        return null;
    }

    /**
     * Same lookup as getLicenceTypeByPlan, but it also returns null for free licence types.
     */
    public LicenceType getLicenceTypeByPlanWithoutFree()
    {
      LicenceType licenceType = getLicenceTypeByPlan();
      return licenceType != null && !licenceType.isFree() ? licenceType : null;
    }

    /**
     * Probes message keys lbl.addspace.spaceField.<questionNo>.<key> in Q1_RESOURCE_KEYS order. If
     * q2 has texts for user and web but not self, only those two options are returned and later
     * keys are never tried. Labels pass through the overridden getText, so overseas labels get the
     * service name substituted.
     */
    public List<Option> getQuestionOptions(String questionNo) {
        List<Option> questions = new ArrayList<Option>();
        for (String key : Q1_RESOURCE_KEYS) {
            String label = getText("lbl.addspace.spaceField." + questionNo + "." + key);
            if (StringUtils.isEmpty(label)) {
                break;
            }
            questions.add(new Option(key, label));
        }
        return questions;
    }

    /**
     * Rebuilds the options and searches them in order; returns an empty string when value matches
     * none, including a null value.
     */
    public String getQuestionOptionLabel(String questionNo, String value) {
        for (Option option : getQuestionOptions(questionNo)) {
            if (option.getId().equals(value)) {
                return option.getLabel();
            }
        }
        return "";
    }

    /**
     * Accepts only a non-empty http URL whose host string equals getSiteHostName() exactly. A
     * malformed URI, a missing host or any other host gives false, and registerSpace then uses the
     * AuthKeyLogin URL.
     */
    public boolean validEmbedReturnUrl() {
        if (StringUtils.isEmpty(embedReturnUrl)) {
            return false;
        }
        if (! URIHelper.isHttpUrl(embedReturnUrl)) {
            return false;
        }
        try {
            URI uri = new URI(embedReturnUrl);
            return getSiteHostName().equals(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * True only when the field has messages and the first one's text is non-empty; later messages
     * are not inspected.
     */
    public boolean hasFieldError(String fieldName) {
        Map fieldErrors = getFieldErrors();
        if ((fieldErrors == null) || (fieldErrors.size() == 0)) {
            return false;
        }
        if (!fieldErrors.containsKey(fieldName)) {
            return false;
        }
        List messages = (List)fieldErrors.get(fieldName);
        return (messages.size() > 0) && StringUtils.isNotEmpty(messages.get(0).toString());
    }
}
