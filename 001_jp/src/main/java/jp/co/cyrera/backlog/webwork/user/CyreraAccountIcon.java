/*
 * Resolves the icon URL for a user id into the location property, which getLocation exposes, and
 * always returns SUCCESS. When the service finds an account, the URL is built from its cyrera id,
 * and the optional name picks a specific icon. In that case the response is also marked privately
 * cacheable. With no account, location points to a fixed placeholder image under the request's
 * base URL.
 */
package jp.co.cyrera.backlog.webwork.user;

import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang3.StringUtils;

public class CyreraAccountIcon extends BaseAction {
    private static final long serialVersionUID = 1L;

    /**
     * Path appended to the request's base URL when no account is found for userId.
     */
    private static final String NULL_USER_ICON_PATH = "/images/null-20.gif";

    /**
     * Kept as a string because it is concatenated into the Cache-Control header; HTTP max-age
     * counts seconds, so this is 60 seconds.
     */
    private final static String MAX_AGE = String.valueOf(60);

    private CyreraAccountService cyreraAccountService;

    private Integer userId;

    private String name;

    private String location;

    public void setCyreraAccountService(
            CyreraAccountService cyreraAccountService) {
        this.cyreraAccountService = cyreraAccountService;
    }

    public Integer getUserId() {
        return userId;
    }

    @RequestParam
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    @RequestParam
    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public String execute() throws IOException {

        final HttpServletRequest request = ServletActionContext.getRequest();
        final CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(userId);

        if (cyreraAccount != null) {
            // isEmpty treats both null and "" as no name, so either one selects the default icon.
            if (StringUtils.isEmpty(name)) {
                // デフォルトアイコンのURLの場合
                location = cyreraAccountSupport.buildIconURL(cyreraAccount.getCyreraId());
            } else {
                // 指定されたアイコンのURLの場合
                location = cyreraAccountSupport.buildIconURL(cyreraAccount.getCyreraId(), name);
            }
            // Only the found branch sets Cache-Control; the placeholder response gets no cache
            // directive from this action.
            final HttpServletResponse response = ServletActionContext.getResponse();
            // 1分間キャッシュ
            response.setHeader("Cache-Control", "private, max-age=" + MAX_AGE);
        } else {
            // アイコンのURLを取得できなかった時はデフォルトのアイコンパスを指定する
            location = ServletUtil.getBaseUrl(request) + NULL_USER_ICON_PATH;
        }

        return SUCCESS;
    }
}
