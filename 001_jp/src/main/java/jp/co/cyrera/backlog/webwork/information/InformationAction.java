/*
 * Looks up informational notices for views through the injected InformationService, always for the
 * current language. The language key is read from the container's BacklogContext at call time.
 * getInformation falls back to English when the current language has no entries. The two notice
 * lookups return only the latest entry updated after the time a cookie records for the last
 * closing of that notice. The popup variant also filters by when the login user's account was
 * created.
 */
package jp.co.cyrera.backlog.webwork.information;

import com.opensymphony.webwork.ServletActionContext;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Information;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.InformationService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.CookieHelper;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class InformationAction extends BaseAction {

    private static final long serialVersionUID = 2162207388603604420L;

    /**
     * Fallback key used by getInformation when the current language yields an empty list.
     */
    private static final String DEFAULT_LANGUAGE = "en";

    private InformationService informationService;

    /**
     * @param informationService
     *            the informationService to set
     */
    public void setInformationService(InformationService informationService) {
        this.informationService = informationService;
    }

    public List<Information> getInformation(String infoKey) {
        List<Information> list = informationService.getInformationByInfoKeyAndLang(infoKey, getCurrentLangKey());

        // An empty result triggers a second query with the English key; for example, a "ja"
        // request with no rows returns the "en" rows for the same infoKey.
        if (list.size() <= 0) {
            list = informationService.getInformationByInfoKeyAndLang(infoKey, DEFAULT_LANGUAGE);
        }
        return list;
    }

    public Information getNoticeInformation(String infoKey) {
        Date updatedAfter = CookieHelper.getNoticeLastClosed(ServletActionContext.getRequest());
        // No cookie means the notice was never closed, so the epoch lets every entry qualify.
        if (updatedAfter == null) {
            updatedAfter = new Date(0L);
        }

        return informationService.getLatestInformation(infoKey, getCurrentLangKey(), updatedAfter);
    }

    public Information getNoticePopupInformation(String infoKey) {
        Date updatedAfter = CookieHelper.getNoticePopupLastClosed(ServletActionContext.getRequest());
        if (updatedAfter == null) {
            updatedAfter = new Date(0L);
        }
        Information information = informationService.getLatestInformation(infoKey, getCurrentLangKey(), updatedAfter);
        if (information == null) {
            return null;
        }
        User user = getLoginUser();
        // Each bound is optional and Date comparisons are strict, so a user created exactly at
        // either bound still sees the popup.
        if (information.getTargetUserCreatedAfter() != null) {
            if (user.getCreated().before(information.getTargetUserCreatedAfter())) {
                return null;
            }
        }
        if (information.getTargetUserCreatedBefore() != null) {
            if (user.getCreated().after(information.getTargetUserCreatedBefore())) {
                return null;
            }
        }

        return information;
    }

    private final String getCurrentLangKey() {
        BacklogContext context = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(
                BacklogContext.class);
        LocaleContext langContext = context.getLocaleContext();

        return langContext.getLangKey();
    }
}
