/*
 * Gives actions Mixpanel tracking helpers that keep tracking data in the HTTP session and in
 * Redis. Each store, read and remove first checks getEnableMixpanelTracking and then looks up the
 * existing session without creating one. With tracking off or no session, they do nothing or
 * return null or empty. Session values are keyed by the tracking name, while Redis keys are the
 * session id followed by that name; getAndRemoveFromSession clears both. Implementers provide
 * getLoginUser and getCurrentSpace, which feed isSigned and the TrackingConverter, and A/B test
 * groups reuse session storage under ABTest_ keys.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.TextProvider;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.util.json.TrackingConverter;
import jp.co.cyrera.backlog.util.redis.RedisClient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface TrackingActionMixin {

  Log MIXIN_LOGGER = LogFactory.getLog(TrackingActionMixin.class);

  /**
   * Fixed to English, so tracking texts are the same whatever the user's language.
   */
  TextProvider TEXT_PROVIDER = TextProviderUtil.getTextProvider(Locale.ENGLISH);

  /**
   * Read once when the interface is initialized, so later changes to the property are not picked
   * up.
   */
  int REDIS_SESSION_ID_TTL = Backlog.getEnvPropertyAsInt("redis.sessionIdTTL");

  default Boolean getEnableMixpanelTracking() {
    return Backlog.getEnvPropertyAsBoolean("mixpanel.enableTracking");
  }

  default String getMixpanelProjectToken() {
    String projectToken = Backlog.getEnvProperty("mixpanel.projectToken");

    // With tracking on, a missing or empty token is logged and thrown as IllegalStateException.
    // With tracking off, the raw property, possibly empty, is returned.
    if (getEnableMixpanelTracking() && StringUtils.isEmpty(projectToken)) {
      MIXIN_LOGGER.error("You must set mixpanel.projectToken when mixpanel.enableTracking is true");
      throw new IllegalStateException("mixpanel.projectToken is empty while mixpanel.enableTracking is true");
    }

    return projectToken;
  }

  default String getTrackingText(String textKey) {
    return TEXT_PROVIDER.getText(textKey, "");
  }

  default String getTrackingText(String textKey, String singleArg) {
    return TEXT_PROVIDER.getText(textKey, Arrays.asList(singleArg));
  }

  default <T> void storeValueToSession(String key, T value) {
    if (!getEnableMixpanelTracking()) {
      return;
    }

    HttpServletRequest request = ServletActionContext.getRequest();
    // getSession(false) returns null instead of creating a session, so tracking alone never starts
    // one.
    HttpSession session = request.getSession(false);
    if (session == null || value == null) {
      return;
    }

    try {
      session.setAttribute(key, value);
    } catch (IllegalStateException e) {
      MIXIN_LOGGER.error("HttpSession is already invalidated and storing value to session failed", e);
    }
  }

  default void storeValueToRedis(String key, TrackingModel trackingModel) {
    if (!getEnableMixpanelTracking()) {
      return;
    }

    HttpServletRequest request = ServletActionContext.getRequest();
    HttpSession session = request.getSession(false);
    if (session == null || trackingModel == null) {
      return;
    }

    try {
      // The session is known to exist here, so the key is its id followed by key; for example,
      // session abc and key UpdatedSpaceTracking give abcUpdatedSpaceTracking. The value is the
      // model's JSON text, and expire sets its lifetime to REDIS_SESSION_ID_TTL.
      String redisKey = request.getSession().getId() + key;
      RedisClient.setnx(redisKey, trackingModel.toJson().toString());
      RedisClient.expire(redisKey, REDIS_SESSION_ID_TTL);
    } catch (IllegalStateException e) {
      MIXIN_LOGGER.error("HttpSession is already invalidated and storing value to session failed", e);
    }
  }

  default Object getValueFromSession(String key) {
    if (!getEnableMixpanelTracking()) {
      return null;
    }

    HttpServletRequest request = ServletActionContext.getRequest();
    HttpSession session = request.getSession(false);
    if (session == null) {
      return null;
    }

    try {
      return session.getAttribute(key);
    } catch (IllegalStateException e) {
      MIXIN_LOGGER.error("HttpSession is already invalidated and getting value from session failed", e);
      return null;
    }
  }

  default boolean hasValueInSession(String key) {
    return getValueFromSession(key) != null;
  }

  @SuppressWarnings("unchecked")
  default <T> Optional<T> getAndRemoveFromSession(String key) {
    if (!getEnableMixpanelTracking()) {
      return Optional.empty();
    }

    HttpServletRequest request = ServletActionContext.getRequest();
    HttpSession session = request.getSession(false);

    if (session == null) {
      return Optional.empty();
    }

    try {
      // The Redis entry is deleted before the session attribute is read and removed, so both
      // copies are gone afterwards even if the attribute was absent.
      String redisKey = request.getSession().getId() + key;
      RedisClient.del(redisKey);
      // The cast is unchecked, so a value of another type only fails where the caller uses it as
      // T.
      T value = (T) session.getAttribute(key);
      session.removeAttribute(key);
      return Optional.ofNullable(value);
    } catch (IllegalStateException e) {
      MIXIN_LOGGER.error("HttpSession is already invalidated and getting value from session failed", e);
      return Optional.empty();
    }
  }

  default void removeFromSession(String key) {
    if (!getEnableMixpanelTracking()) {
      return;
    }

    HttpServletRequest request = ServletActionContext.getRequest();
    HttpSession session = request.getSession(false);
    if (session == null) {
      return;
    }
    session.removeAttribute(key);
  }

  default Boolean isSecureAccess() {
    return "https".equals(Backlog.getEnvProperty("scheme"));
  }

  default Boolean getIsAfterRegistration() {
    return Boolean.FALSE;
  }

  default Boolean isSigned() {
    return getLoginUser() != null;
  }

  default TrackingConverter getTrackingConverter() {
    LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser(), true);
    return new TrackingConverter(localeContext);
  }

  User getLoginUser();
  Space getCurrentSpace();

  default void initializeABTest(String...choices) {
    initializeABTest(0, choices);
  }

  default void initializeABTest(int abTestId, String...choices) {
    Object currentGroup = getABTestGroup(abTestId);
    // With tracking disabled, the lookup is always null and the store is skipped, so a group is
    // drawn on every call but never kept.
    if (currentGroup == null) {
      // select by random
      int number = ThreadLocalRandom.current().nextInt(choices.length);
      String selectedGroup = choices[number];
      storeValueToSession("ABTest_" + abTestId, selectedGroup);
    }
  }

  default Object getABTestGroup() {
    return getABTestGroup(0);
  }

  default Object getABTestGroup(int abTestId) {
    return getValueFromSession("ABTest_" + abTestId);
  }
}
