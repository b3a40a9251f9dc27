/*
 * Handles RedirectInput actions that already carry errors before the default workflow runs. When
 * their input result is a servlet redirect, each action error and field error is copied into the
 * flash error message, and "input" is returned at once. Every other case goes to
 * DefaultWorkflowInterceptor unchanged.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.config.entities.ActionConfig;
import com.opensymphony.xwork.config.entities.ResultConfig;
import com.opensymphony.xwork.interceptor.DefaultWorkflowInterceptor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.webwork.RedirectInput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowInterceptor extends DefaultWorkflowInterceptor {

  protected Log log = LogFactory.getLog(getClass());

  private static final Class<RedirectInput> TARGET = RedirectInput.class;
  static final String REDIRECT_DISPATCHER_CLASSNAME = "com.opensymphony.webwork.dispatcher.ServletRedirectResult";

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {
    final Action action = invocation.getAction();

    if (TARGET.isInstance(action)) {
      RedirectInput redirectInput = TARGET.cast(action);
      if (redirectInput.hasErrors() && checkResultType(invocation.getProxy().getConfig())) {
        // 「リクエストからの入力が不正な場合のエラーを Flash スコープに設定する」ためのインターセプター
        // 自動的にリダイレクトされるようにするためには action に ServletRedirectResult のインスタンスが登録されていなければならない
        // ここに到達するまでに設定された FieldError は Flash スコープに移し替え、リダイレクトするようにする。

        Collection<String> errors = redirectInput.getActionErrors();
        // Action errors are passed first, then each field's errors in the map's iteration order.
        for (String error : errors) {
          redirectInput.setFlashErrorMessage(error);
        }

        Map<String, List<String>> fieldErrors = redirectInput.getFieldErrors();
        for (Map.Entry<String, List<String>> entry : fieldErrors.entrySet()) {
          List<String> list = entry.getValue();
          for (String error : list) {
            redirectInput.setFlashErrorMessage(error);
          }
        }

        // Returning here skips both the default workflow and the action itself.
        return "input";
      }
    }

    return super.intercept(invocation);
  }

  /**
   * Returns true only when Action.INPUT maps to a result whose class name is exactly
   * ServletRedirectResult. A missing input result gives false silently, and any other class gives
   * false with a debug note.
   */
  boolean checkResultType(ActionConfig actionConfig) {

    Map results = actionConfig.getResults();
    ResultConfig resultConfig = (ResultConfig) results.get(Action.INPUT);

    if (resultConfig != null) {
      String className = resultConfig.getClassName();

      boolean ret = REDIRECT_DISPATCHER_CLASSNAME.equals(className);

      if (!ret) {
        if (log.isDebugEnabled()) {
          String message = "RedirectInput が実装されている Action クラスですが Action.INPUT の返り値のタイプが redirect になっていません。念のため WebWork の設定ファイルを確認してください";
          log.debug(message);
        }
      }

      return ret;
    }

    return false;
  }

}
