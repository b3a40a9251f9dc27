/*
 * When the servlet starts, init takes four RPC services from the S2Container and registers them
 * under fixed names on the jabsorb global JSON-RPC bridge. It also installs a transformer that
 * turns any thrown exception into a JSON error object. The servlet answers every direct request
 * with 400, so its useful work is the registration done in init.
 */
package jp.co.cyrera.backlog.servlet;

import com.opensymphony.xwork.TextProvider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.service.RpcService;
import jp.co.cyrera.backlog.service.SharedFileRpcService;
import jp.co.cyrera.backlog.service.SpaceOrderRpcService;
import jp.co.cyrera.backlog.service.SubversionRpcService;
import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.jabsorb.ExceptionTransformer;
import org.jabsorb.JSONRPCBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * グローバルな JSONRPCBridge に、サービスの登録および Exception のハンドリングの設定を行います。
 */
public class JSONRPCBridgeServlet extends HttpServlet {

  // == constants (private) ==

  private static final long serialVersionUID = 3493879144422072828L;

  // == methods (public) ==

  @Override
  public void init() throws ServletException {
    // The global bridge is a process-wide singleton, so the names registered here apply to every
    // user of that bridge.
    JSONRPCBridge jsonBridge = JSONRPCBridge.getGlobalBridge();

    S2Container s2Container = SingletonS2ContainerFactory.getContainer();
    RpcService rpcService = (RpcService) s2Container.getComponent(RpcService.class);
    SubversionRpcService subversionRpcService =
        (SubversionRpcService) s2Container.getComponent(SubversionRpcService.class);
    SharedFileRpcService sharedFileRpcService =
        (SharedFileRpcService) s2Container.getComponent(SharedFileRpcService.class);
    SpaceOrderRpcService spaceOrderRpcService =
        (SpaceOrderRpcService) s2Container.getComponent(SpaceOrderRpcService.class);

    // クライアントで使うサービスを登録
    jsonBridge.registerObject("rpcService", rpcService, RpcService.class);
    // Clients use the string key as the object prefix in calls, e.g.
    // "subversionRpcService.method"; the class argument limits the exported methods to that
    // interface.
    jsonBridge.registerObject("subversionRpcService", subversionRpcService,
        SubversionRpcService.class);
    jsonBridge.registerObject("sharedFileRpcService", sharedFileRpcService,
        SharedFileRpcService.class);
    jsonBridge.registerObject("spaceOrderRpcService", spaceOrderRpcService,
        SpaceOrderRpcService.class);

    // 独自エラーコードで返すようにする
    jsonBridge.setExceptionTransformer(new BacklogExceptionTransformer());
  }

  /**
   * このサーブレットへの直接のリクエストは許可しません。
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // 400 を返す
    res.sendError(HttpServletResponse.SC_BAD_REQUEST);
  }

  // == nested class ==

  /**
   * Exception のハンドリングを行うための内部クラスです。
   */
  private static class BacklogExceptionTransformer implements ExceptionTransformer {

    private static final long serialVersionUID = 1L;

    /**
     * An application runtime exception is turned into a localized text by looking up its message
     * key and arguments in the text provider. Any other throwable becomes the fixed text "unknown
     * error", so its own message is not put in the reply.
     */
    public Object transform(Throwable t) {
      String message;
      if (t instanceof BacklogRuntimeException) {
        BacklogRuntimeException e = (BacklogRuntimeException) t;
        TextProvider textProvider = TextProviderUtil.getTextProvider();
        message = textProvider.getText(e.getMessageKey(), e.getArgs());
      } else {
        message = "unknown error";
      }
      // Every exception produces the same shape, {"code": 490, "msg": ...}; only msg varies.
      JSONObject error = new JSONObject();
      try {
        // 独自エラーコード
        error.put("code", 490);
        error.put("msg", message);
        return error;
      } catch (JSONException e) {
        // JSONException is a checked exception, so it is wrapped unchecked; a fixed key with an
        // int or String value is not expected to raise it.
        throw new IllegalStateException(e);
      }
    }
  }
}
