/*
 * Base Velocity result for the application. Before rendering, it switches the template to its
 * new-UI copy when the action reports isNewUI. While building the context, it adds shared tool
 * instances, the context path as basePath and a constants bean, placing convertUtil, basePath and
 * backlogTool in the OGNL stack context too. A non-200 status configured on the result is applied
 * to the response at that point. Every action rendered through doExecute must extend BaseAction,
 * or an IllegalArgumentException is thrown.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import com.opensymphony.webwork.views.velocity.VelocityManager;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.util.OgnlValueStack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.util.BacklogTool;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;

import org.apache.velocity.context.Context;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;

public class VelocityResult extends com.opensymphony.webwork.dispatcher.VelocityResult {

    private static final long serialVersionUID = 2351398565879220312L;

    /**
     * Static, so these instances are shared by every result instance and every request;
     * getDateFormat instead builds a new DateTool on each call.
     */
    public static DateTool dateTool = new DateTool();
    public static MathTool mathTool = new MathTool();
    public static NumberTool numberTool = new NumberTool();
    public static ConvertUtil convertUtil = new ConvertUtil();
    public static UrlEncoder urlEncoder = new UrlEncoder();
    public static EscapeTool escapeTool = new EscapeTool();
    public static ConstantsProvider constantsProvider = new ConstantsProvider();
    public static BacklogTool backlogTool = new BacklogTool();

    /**
     * Defaults to 200, which is never set explicitly; a configured value such as 404 is written to
     * the response while the context is built.
     */
    private Integer status = HttpServletResponse.SC_OK;

    @Override
    public void doExecute(String finalLocation, ActionInvocation invocation) throws Exception {

        Action action = invocation.getAction();

        // Every occurrence of /pages/ is replaced; for example, /WEB-INF/pages/view.vm becomes
        // /WEB-INF/pages/_newUI/view.vm.
        if (hasNewUI(action)) {
            // 新UIは変更後の画面を表示する
            finalLocation = finalLocation.replace("/pages/", "/pages/_newUI/");
        }

        super.doExecute(finalLocation, invocation);
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    protected Context createContext(VelocityManager velocityManager, OgnlValueStack stack,
            HttpServletRequest req, HttpServletResponse res, String location) {

        Context context = super.createContext(velocityManager, stack, req, res, location);
        context.put("velocityDateTool", dateTool);
        context.put("date", getDateFormat());
        context.put("math", mathTool);
        context.put("number", numberTool);
        context.put("url", urlEncoder);
        context.put("escape", escapeTool);

        // Put into both the Velocity context and the OGNL stack context, so it is reachable from
        // templates and from OGNL expressions alike.
        context.put("convertUtil", convertUtil);
        stack.getContext().put("convertUtil", convertUtil);

        String basePath = getBasePath(req);

        context.put("basePath", basePath);
        stack.getContext().put("basePath", basePath);

        context.put("constants", constantsProvider);
        stack.getContext().put("backlogTool", backlogTool);
        context.put("backlogTool", backlogTool);

        // status
        if ((status != null) && (status != HttpServletResponse.SC_OK)) {
            res.setStatus(status);
        }

        return context;
    }

    private String getBasePath(HttpServletRequest req) {

        return req.getContextPath();
    }

    /**
     * Templates with the tvm extension are served as text/plain and all others as text/html; for
     * example, mail.tvm gives text/plain.
     */
    protected String getContentType(String templateLocation) {
        String ext = PathUtil.getExtension(templateLocation);
        if (ext != null && ext.equals("tvm")) {
            return "text/plain";
        }
        return "text/html";
    }

    protected DateFormatUtil getDateFormat() {
        return new DateFormatUtil(new DateTool(), null);
    }

    /**
     * Throws IllegalArgumentException for any action that does not extend BaseAction, so this
     * check guards every render that passes through doExecute.
     */
    protected static boolean hasNewUI(Action action) {

        if (!BaseAction.class.isInstance(action)) {
            throw new IllegalArgumentException("Action must be extends BaseAction.");
        }

        return BaseAction.class.cast(action).isNewUI();
    }

}
