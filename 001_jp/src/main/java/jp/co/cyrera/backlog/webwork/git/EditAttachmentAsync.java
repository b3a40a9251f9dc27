/*
 * Handles asynchronous pull request attachment uploads into a temporary per-session upload store
 * named by an upload session token. newToken creates a store and returns its token as JSON; add
 * then checks the project id, pull request edit permission, the licence's per-file size limit and
 * per-session count limit before storing the file and returning its temporary id. delete and
 * deleteAll remove one or all temporary files from the store. add, delete and deleteAll only find
 * a store for a token that newToken has issued, and every action writes its own response and
 * returns NONE.
 */
package jp.co.cyrera.backlog.webwork.git;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.support.upload.UploadSupport;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class EditAttachmentAsync extends BaseAction {

    private static final long serialVersionUID = 8471791805022223684L;
    private Integer projectId;
    private File Filedata;
    private String FiledataFileName;
    private String uploadSessionToken;
    private String uploadFileId;

    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public File getFiledata() {
        return Filedata;
    }

    /**
     * The request parameter names are fixed as "Filedata" and "FiledataFileName", which the field
     * and setter names mirror.
     */
    @RequestParam(name="Filedata")
    public void setFiledata(File filedata) {
        Filedata = filedata;
    }

    public String getFiledataFileName() {
        return FiledataFileName;
    }

    @RequestParam(name="FiledataFileName")
    public void setFiledataFileName(String FileDataFileName) {
        this.FiledataFileName = FileDataFileName;
    }

    public String getUploadSessionToken() {
        return uploadSessionToken;
    }

    @RequestParam
    public void setUploadSessionToken(String uploadSessionToken) {
        this.uploadSessionToken = uploadSessionToken;
    }

    public String getUploadFileId() {
        return uploadFileId;
    }

    @RequestParam
    public void setUploadFileId(String uploadFileId) {
        this.uploadFileId = uploadFileId;
    }

    /**
     * ファイルを一時ディレクトリにアップロードします。<br/>
     * このメソッドが呼び出されると、<br/>
     * まず、登録権限を持っているかチェックします。<br/>
     * 存在しない場合は404Error<br/>
     * 権限がない場合は403Error<br/>
     * 上限を超える場合は413Error<br/>
     * アップロードしたファイルのIDをJSONで返します。
     */
    public String add() throws Exception {
        // A missing project id is answered with 404 before any permission check, so
        // canEditPullRequest never receives null.
        if (projectId == null) {
            AjaxHelper.responseNotFound();
            return NONE;
        }

        User loginUser = getLoginUser();
        if (!authorizationService.canEditPullRequest(loginUser, projectId)) {
            log.info("権限のないユーザが添付ファイルを追加しようとしました [projectId=" + projectId + ", user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseForbidden();
            return NONE;
        }
        // 上限確認
        Space space = getCurrentSpace();
        // The test is strictly greater than, so a file exactly at the per-file limit is accepted.
        if (Filedata.length() > space.getLicence().getPullRequestAttachmentLimitPerFile()) {
            // The limit is formatted as a human-readable size for the error message argument.
            String size = ConvertUtil.formatHumanReadableByte(space.getLicence().getPullRequestAttachmentLimitPerFile());
            return doError("err.multiupload.sizelimit", size);
        }
        // The token is looked up only after the size check, so an oversized file sent with an
        // unknown token gets 413 rather than 404.
        UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
        if (support == null) {
            AjaxHelper.responseNotFound();
            return NONE;
        }

        // canAddRecord decides from the licence limit and the number of files already held in this
        // session, as set in getRecordCountDto.
        RecordCountDto count = getRecordCountDto(support, space);
        if (!count.canAddRecord()) {
            return doError("err.multiupload.numlimit", space.getLicence().getPullRequestAttachmentNumLimit());
        }

        // The returned temporary id is sent back as "uploadFileId", the same name delete reads to
        // remove the file.
        String tmpFileId = support.addFile(Filedata, FiledataFileName);
        String json = JsonBuilder.json(JsonBuilder.property("uploadFileId", tmpFileId)).build();
        AjaxHelper.responseJson(json);

        return NONE;
    }

    /**
     * Both the size and count errors answer with status 413. The message is resolved from the
     * resource key with the arguments, written as UTF-8 text and flushed so the body is committed
     * before NONE is returned.
     */
    private String doError(String errorKey, Object... errorArg) throws IOException {
        HttpServletResponse response = ServletActionContext.getResponse();
        String message = getText(errorKey, Arrays.asList(errorArg));
        response.setCharacterEncoding("UTF-8");
        response.setStatus(413);
        response.getWriter().println(message);
        response.flushBuffer();
        return NONE;
    }

    /**
     * An unknown token, or an id that removeFile reports as not removed, is answered through
     * responseNotFound; responseNoContent is then called on every path.
     */
    public String delete() throws Exception {
        UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
        if (support == null) {
            AjaxHelper.responseNotFound();
        } else if (!support.removeFile(uploadFileId)) {
            AjaxHelper.responseNotFound();
        }
        AjaxHelper.responseNoContent();
        return NONE;
    }

    /**
     * Clears every temporary file held under the token; an unknown token is answered through
     * responseNotFound.
     */
    public String deleteAll() throws Exception {
        UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
        if (support == null) {
            AjaxHelper.responseNotFound();
        } else {
            support.deleteFiles();
        }
        AjaxHelper.responseNoContent();
        return NONE;
    }

    /**
     * The new token is the key that later add, delete and deleteAll calls pass as
     * uploadSessionToken.
     */
    public String newToken() throws Exception {
        String token = UploadHelper.createUploadSupport();
        AjaxHelper.responseJson(JsonBuilder.json(JsonBuilder.property("uploadSessionToken", token)).build(false));
        return NONE;
    }

    /**
     * The count is the number of temporary files already in this upload session, checked against
     * the licence's attachment count limit under the label "pullRequestAttachmentNum".
     */
    private RecordCountDto getRecordCountDto(UploadSupport support, Space space) {
        RecordCountDto ret = new RecordCountDto();
        ret.setLimit(space.getLicence().getPullRequestAttachmentNumLimit());
        ret.setRecordCount(support.getTmpFiles().size());
        ret.setName("pullRequestAttachmentNum");
        return ret;
    }
}
