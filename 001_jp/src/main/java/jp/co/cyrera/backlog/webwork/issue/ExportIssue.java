/*
 * Streams the issues matching a search condition to the response as a CSV or XLS download. execute
 * copies the condition and finds all matching issue ids without a row limit. It then decides
 * whether the search covers exactly one project and whether subtasking applies. Next it sets the
 * download headers for the chosen format and hands the ids and the response stream to an exporter
 * from the export service. The body is written directly to the response.
 */
package jp.co.cyrera.backlog.webwork.issue;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.service.ExportService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.util.IssueConditionXmlUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.ArrayUtils;

public class ExportIssue extends BaseAction implements FindIssueConditionAware {

    private static final long serialVersionUID = -6469257522973424393L;

    private FindIssueCondition condition;
    private IssueService issueService;
    private ExportService exportService;
    private String choiceExport;

    ///////////////////////////////////////////////////////////////////////////
    // Request parameters
    ///////////////////////////////////////////////////////////////////////////
    @Override
    @RequestParam
    public void setCondition(FindIssueCondition condition) {
        this.condition = condition;
    }

    public FindIssueCondition getCondition() {
        return condition;
    }

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    public void setExportService(ExportService exportService) {
        this.exportService = exportService;
    }

    @RequestParam
    public void setChoiceExport(String choiceExport) {
        this.choiceExport = choiceExport;
    }

    public String execute() throws Exception {
        // 課題検索
        FindIssueCondition cloneCondition = (FindIssueCondition) IssueConditionXmlUtil.createXStream().fromXML(
                IssueConditionXmlUtil.toXmlCondition(condition));
        // The condition was copied through an XML round trip just above, so this setting does not
        // change the condition bound to the request; -1 lifts the row limit, as in the print
        // search.
        cloneCondition.setLimit(-1);
        Integer[] issueIds = ArrayUtils.toObject(issueService.findByConditionAsIdAll(getLoginUser(), cloneCondition));
        // Nothing matched: not-found is returned before any download header is written.
        if (issueIds == null || issueIds.length == 0) {
            return "error.notfound";
        }

        HttpServletResponse response = ServletActionContext.getResponse();
        HttpServletRequest request = ServletActionContext.getRequest();
        DownloadHelper support = new DownloadHelper(request, response);
        boolean isAttribute = getCurrentSpace().getLicence().isAttribute();

        // 検索条件から検索した課題が、一つのプロジェクトに属しているかどうかを判定
        Integer[] projectIds = cloneCondition.getProjectId();
        // True only for a search that is not cross-project and has exactly one project id;
        // getLength counts a null array as 0.
        boolean isProjectSearch = !cloneCondition.isAllOver()
                && ArrayUtils.getLength(projectIds) == 1;

        boolean useSubtasking;
        // Cross-project searches take the subtasking flag from the space licence; otherwise it
        // comes from the project of the first matching issue, fetched by another service call.
        if (cloneCondition.isAllOver()) {
            useSubtasking = getCurrentSpace().getLicence().isParentChildIssue();
        } else {
            useSubtasking = issueService.getIssueWithoutComment(issueIds[0]).getProject().getUseParentChildIssue();
        }

        // ファイルダウンロード用にレスポンスヘッダを初期化
        support.setContentTypeAndHeader(exportService.getFileName(choiceExport));

        // CSVエクスポート
        if ("csv".equals(choiceExport)) {
            // スペースのライセンスで属性設定が利用でき、且つプロジェクトが一つに絞られている場合は
            // 個別属性を含めてエクスポート
            if (isAttribute && isProjectSearch) {
                // projectIds[0] exists here because isProjectSearch requires exactly one id.
                ExportService.Exporter exporter = exportService.getExportCsvWithAttributes(
                        issueIds, response.getOutputStream(), projectIds[0], useSubtasking);
                exporter.doExport();
            } else {
                ExportService.Exporter exporter = exportService.getExportCsv(
                        issueIds, response.getOutputStream(), useSubtasking);
                exporter.doExport();
            }
        // XLSエクスポート
        } else if ("xls".equals(choiceExport)) {
            // スペースのライセンスで属性設定が利用でき、且つプロジェクトが一つに絞られている場合は
            // 個別属性を含めてエクスポート
            if (isAttribute && isProjectSearch) {
                ExportService.Exporter exporter = exportService.getExportXlsWithAttributes(
                        issueIds, response.getOutputStream(), projectIds[0], useSubtasking);
                exporter.doExport();
            } else {
                ExportService.Exporter exporter = exportService.getExportXls(
                        issueIds, response.getOutputStream(), useSubtasking);
                exporter.doExport();
            }
        }
        // "none" renders no view, since the exporter has already written the response body.
        return "none";
    }

}
