/*
 * Streams a burndown chart PNG for one milestone after checking that the login user may read it.
 * The size parameter selects one of two chart dimensions. The burndown service supplies the image
 * bytes and their creation time. A matching If-Modified-Since header gets a 304 with no body.
 * Every path returns either NONE or an error result name, so no view renders the chart.
 */
package jp.co.cyrera.backlog.webwork.project;

import com.opensymphony.webwork.ServletActionContext;

import java.awt.Point;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.burndown.BurndownImage;
import jp.co.cyrera.backlog.service.burndown.BurndownService;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

/**
 * バーンダウンチャート画像を出力するActionです。
 */
public class BurndownChart extends BaseAction {

  private static final long serialVersionUID = -1264013983754590898L;

  private static final String SIZE_SMALL = "small";
  private static final String SIZE_BIG = "big";

  private BurndownService burndownService;

  private VersionService versionService;

  public void setBurndownService(BurndownService burndownService) {
    this.burndownService = burndownService;
  }

  public void setVersionService(VersionService versionService) {
    this.versionService = versionService;
  }

  private Integer milestoneId;

  public Integer getMilestoneId() {
    return milestoneId;
  }

  @RequestParam
  public void setMilestoneId(Integer milestoneId) {
    this.milestoneId = milestoneId;
  }

  /**
   * Defaults to small; execute treats any value other than exactly "small", including null, as
   * big.
   */
  private String size = SIZE_SMALL;

  public String getSize() {
    return size;
  }

  @RequestParam
  public void setSize(String size) {
    this.size = size;
  }

  @Deprecated
  public String executeSmall() throws Exception {
    size = SIZE_SMALL;
    return execute();
  }

  @Deprecated
  public String executeBig() throws Exception {
    size = SIZE_BIG;
    return execute();
  }

  public String execute() throws Exception {
    // Example: "big" and "medium" both fail the equals test and select CHART_SIZE_BIG.
    return outputBurndownChart((SIZE_SMALL.equals(size) ? BurndownService.CHART_SIZE_SMALL
        : BurndownService.CHART_SIZE_BIG));
  }

  private String outputBurndownChart(Point size) throws IOException {
    Version version = versionService.getVersion(milestoneId);

    if (version == null) {
      return "error.notfound";
    }

    User loginUser = getLoginUser();
    // A user who cannot read the version but can edit its project gets "error.notjoined". Everyone
    // else gets the same result as for a missing version.
    if (!authorizationService.canReadVersion(loginUser, version)) {
      log.info("権限のないユーザがバーンダウンチャートを表示しようとしました [milestoneId=" + milestoneId + ", user.id="
          + getLoginUserId() + "]");
      if (authorizationService.canEditProject(loginUser, version.getProjectId())) {
        return "error.notjoined";
      }
      return "error.notfound";
    }

    HttpServletRequest request = ServletActionContext.getRequest();
    HttpServletResponse response = ServletActionContext.getResponse();
    // getDateHeader returns -1 when the header is absent, and the positive check below skips that
    // case.
    long modifiedSince = request.getDateHeader("If-Modified-Since");

    BurndownImage imageData =
        burndownService.getImageData(version.getProjectId(), milestoneId, size, LocaleUtil
            .createLocaleContext(getCurrentSpace(), loginUser, true).getLangKey(), isNewUI());

    if (modifiedSince > 0) {
      // milliだと比較できないのでミリ秒を切り捨てる
      long cachedTimestamp = imageData.getCreated() - (imageData.getCreated() % 1000);
      // Example: a chart created at 5750 ms is truncated to 5000, so a header value of 5000 gets a
      // 304 and a value of 4000 gets the full image.
      if (cachedTimestamp == modifiedSince) {
        if (log.isDebugEnabled()) {
          log.debug("If-Modified-Sinceヘッダより304を返しました");
        }
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return NONE;
      }
    }

    response.setContentType("image/png");
    response.setContentLength(imageData.getImageData().length);
    // Last-Modified carries the untruncated time. HTTP dates have second precision, so the value
    // the client sends back is the truncated one compared above.
    response.addDateHeader("Last-Modified", imageData.getCreated());
    response.getOutputStream().write(imageData.getImageData());
    return NONE;
  }
}
