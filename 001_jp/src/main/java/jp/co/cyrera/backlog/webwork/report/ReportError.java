package jp.co.cyrera.backlog.webwork.report;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

/**
 * Logs a JavaScript error reported by the browser and answers with an empty response.
 */
public class ReportError extends BaseAction {

  private static final String REPORT_FORMAT = "JavaScriptError "
      + "SpaceId:%d "
      + "User:%s "
      + "UserAgent:%s "
      + "URL:%s "
      + "LineNumber:%s "
      + "Message:%s";

  private String errorMessage;
  private String url;
  private String lineNumber;
  private String userAgent;

  @RequestParam
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
  @RequestParam
  public void setUrl(String url) {
    this.url = url;
  }
  @RequestParam
  public void setLineNumber(String lineNumber) {
    this.lineNumber = lineNumber;
  }
  @RequestParam
  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }


  public String execute() throws Exception {

    //Report format create
    User loginUser = getLoginUser();
    Space space = getCurrentSpace();
    // The arguments must follow the placeholder order in REPORT_FORMAT. The space id fills %d.
    // Request values go in as given, and a missing one (or a visitor's user) prints as "null".
    String report = String.format(REPORT_FORMAT,
        space.getId(),
        loginUser != null ? loginUser.getUserId() : null,
        userAgent,
        url,
        lineNumber,
        errorMessage);

    //Write log
    log.error(report);

    //Response ajax
    AjaxHelper.responseNoContent();
    // "none" because the response has already been written.
    return "none";
  }

}
