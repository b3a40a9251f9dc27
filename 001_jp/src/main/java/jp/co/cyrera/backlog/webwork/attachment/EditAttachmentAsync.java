/*
 * Backs the asynchronous upload endpoints for a temporary upload session, with each action writing
 * its own HTTP response and returning "none". newToken opens a session and returns its token as
 * JSON. add, delete and deleteAll use that token to reach the same UploadSupport through
 * UploadHelper, so newToken must be called first. add returns an uploadFileId, which the client
 * later passes to delete.
 */
package jp.co.cyrera.backlog.webwork.attachment;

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

	private static final long serialVersionUID = 1064673074939535339L;

	/**
	 * Uploaded file bound from the "Filedata" request parameter, with the client-side name in
	 * FiledataFileName; add reads both.
	 */
	private File Filedata;

	private String FiledataFileName;

	/**
	 * Token from newToken that locates the UploadSupport; if no support exists for it, every
	 * action answers 404.
	 */
	private String uploadSessionToken;

	/**
	 * Id that add returned in its JSON, used by delete to pick the file to remove.
	 */
	private String uploadFileId;

	public File getFiledata() {
		return Filedata;
	}

	@RequestParam(name = "Filedata")
	public void setFiledata(File filedata) {
		Filedata = filedata;
	}

	public String getFiledataFileName() {
		return FiledataFileName;
	}

	@RequestParam(name = "FiledataFileName")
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
	 * The checks run in order: permission (403), per-file size (413), known session (404), file
	 * count (413), and only then is the file stored, so a rejected upload never reaches the
	 * session.
	 */
	public String add() throws Exception {
		User loginUser = getLoginUser();
		if (!authorizationService.canCreateAttachment(loginUser, getCurrentProjectId())) {
			log.info("権限のないユーザが添付ファイルを追加しようとしました [projectId=" + getCurrentProjectId() + ", user.id=" + loginUser.getId() + "]");
			AjaxHelper.responseForbidden();
			return "none";
		}

		Space space = getCurrentSpace();
		// Sizes are compared in bytes, and a file exactly at the limit passes; for a 10 MB limit
		// and a 12 MB file, the message carries the limit formatted for humans.
		if (Filedata.length() > space.getLicence().getAttachmentLimitPerFile()) {
			String size = ConvertUtil.formatHumanReadableByte(space.getLicence().getAttachmentLimitPerFile());
			return doError("err.multiupload.sizelimit", size);
		}

		UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
		if (support == null) {
			AjaxHelper.responseNotFound();
			return "none";
		}

		// The count comes from the session's files together with the space, so the limit is
		// checked before this file is added.
		RecordCountDto count = support.getRecordCountDto(space);
		if (!count.canAddRecord()) {
			return doError("err.multiupload.numlimit", space.getLicence().getAttachmentNumLimit());
		}

		String tmpFileId = support.addFile(Filedata, FiledataFileName);
		// The id is escaped so a quote or backslash in it cannot break the hand-built JSON string.
		String json = "{\"uploadFileId\":\"" + AjaxHelper.escapeJson(tmpFileId) + "\"}";
		AjaxHelper.responseJson(json);
		return "none";
	}

	/**
	 * Writes the localized message as the body with status 413 and flushes it, which serves both
	 * the size and the count limit errors.
	 */
	private String doError(String key, Object... args) throws IOException {
		HttpServletResponse response = ServletActionContext.getResponse();
		String message = getText(key, Arrays.asList(args));
		// The encoding must be set before getWriter, since the servlet API ignores it afterwards
		// and non-ASCII messages would be garbled.
		response.setCharacterEncoding("UTF-8");
		response.setStatus(413);
		response.getWriter().println(message);
		response.flushBuffer();
		return "none";
	}

	/**
	 * Responds 404 when the token is unknown or removeFile reports no such file, and 204
	 * otherwise.
	 */
	public String delete() throws Exception {
		UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
		if (support == null) {
			AjaxHelper.responseNotFound();
			return "none";
		} else {
			if (!support.removeFile(uploadFileId)) {
				AjaxHelper.responseNotFound();
				return "none";
			}
		}

		AjaxHelper.responseNoContent();

		return "none";
	}

	/**
	 * Clears every file in the session and responds 204; only the token is checked.
	 */
	public String deleteAll() throws Exception {
		UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
		if (support == null) {
			AjaxHelper.responseNotFound();
			return "none";
		} else {
			support.deleteFiles();
		}
		AjaxHelper.responseNoContent();

		return "none";
	}

	public String newToken() throws Exception {
		String token = UploadHelper.createUploadSupport();
		AjaxHelper.responseJson(JsonBuilder.json(JsonBuilder
				.property("uploadSessionToken", token)));
		return "none";
	}
}
