/*
 * Blocks actions on a space that is missing, inactive, or on an expired package licence, and
 * returns a distinct error result for each case. Actions that are not BaseAction pass through
 * without any check. For package licences, the expiry date comes from the PackageLicence component
 * in the Seasar container, and a null date means no limit is applied.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ActionInvocation;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.support.PackageLicence;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.space.EditLicenceKey;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class SpaceActivationCheckInterceptor extends BaseInterceptor {

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {
    if (invocation.getAction() instanceof BaseAction) {
      BaseAction action = (BaseAction) invocation.getAction();
      Space space = action.getCurrentSpace();
      if (space == null) {
        log.error("スペースが取得できませんでした");
        return "error.notfound";
      }
      if (!space.getLicence().isActive()) {
        log.warn("スペースは利用停止状態です [" + space.getKey() + "]");
        return "error.spaceIsInactive";
      }
      if (space.getLicence().isPackageLicence()) {
        PackageLicence packageLicence = (PackageLicence) SingletonS2ContainerFactory.getContainer().getComponent(PackageLicence.class);
        if (packageLicence == null) {
          log.error("ライセンス情報が取得できませんでした");
          return "error.notfound";
        }
        Date expireDate = packageLicence.getExpireDate();
        if (expireDate != null) {
          Date now = new Date();
          if (now.after(expireDate)) {
            // 期限切れでも、スペースオーナーはライセンスキーの編集画面だけは利用できる
            if (!(invocation.getAction() instanceof EditLicenceKey) || !action.getLoginUserId().equals(action.getCurrentSpace().getOwnerId())) {
              log.warn("スペースは利用期限切れです [" + space.getKey() + "]");
              return "error.spaceIsExpired";
            }
          }
        }
      }
    }
    return invocation.invoke();
  }

}
