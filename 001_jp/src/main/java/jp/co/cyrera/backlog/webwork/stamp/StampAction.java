/*
 * Serves stamp Ajax requests: it lists a project's stamps, adds one from an uploaded file, and
 * deletes one by id. Each action method checks its parameter and the login user's read right on
 * the project. It writes its whole reply through AjaxHelper and returns NONE, so no view is
 * rendered. The list and add paths both build their JSON with stampJson.
 */
package jp.co.cyrera.backlog.webwork.stamp;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.entity.Stamp;
import jp.co.cyrera.backlog.service.StampService;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class StampAction extends BaseAction {

	private static final long serialVersionUID = -4759461640973751522L;

	private StampService stampService;

	private Integer stampId;
	private Integer projectId;
	private File Filedata;

	public void setStampService(StampService stampService) {
		this.stampService = stampService;
	}

	@RequestParam
	public void setStampId(Integer stampId) {
		this.stampId = stampId;
	}

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	@RequestParam(name = "Filedata")
	public void setFiledata(File filedata) {
		this.Filedata = filedata;
	}

	/**
	 * Replies 400 without projectId and 403 if the user cannot read the project. Otherwise it
	 * replies with a JSON array of one stampJson object per stamp of the project.
	 */
	public String getStamps() throws Exception {
		if (projectId == null) {
			AjaxHelper.responseBadRequest();
			return NONE;
		}
		if (!authorizationService.canReadProject(getLoginUser(), projectId)) {
			AjaxHelper.responseForbidden();
			return NONE;
		}
		List<Stamp> stamps = stampService.getStampByProjectId(projectId);
		JsonArray<Json> res = Json.array(stamps.stream().map(s -> stampJson(s)).collect(Collectors.toList()));
		AjaxHelper.responseJson(res);
		return NONE;
	}

	public String addStamp() throws Exception {
		if (projectId == null) {
			AjaxHelper.responseBadRequest();
			return NONE;
		}
		if (!authorizationService.canReadProject(getLoginUser(), projectId)) {
			AjaxHelper.responseForbidden();
			return NONE;
		}
		// The bound upload goes to the service as is, and the reply is the new stamp's JSON.
		Stamp newStamp = stampService.addStamp(projectService.getProject(projectId), Filedata);
		AjaxHelper.responseJson(stampJson(newStamp));
		return NONE;
	}

	public String deleteStamp() throws Exception {
		if (stampId == null) {
			AjaxHelper.responseBadRequest();
			return NONE;
		}
		Stamp stamp = stampService.getStampById(stampId);
		// The read check runs only for a found stamp that has a project id. An unknown id still
		// gets 204 No Content, just like a real deletion.
		if (stamp != null && stamp.getProjectId() != null
				&& !authorizationService.canReadProject(getLoginUser(), stamp.getProjectId())) {
			AjaxHelper.responseForbidden();
			return NONE;
		}
		if (stamp != null) {
			stampService.deleteStamp(stamp);
		}
		AjaxHelper.responseNoContent();
		return NONE;
	}

	/**
	 * customStamp is true exactly when the stamp has a project id. The url comes from the service,
	 * not from the entity.
	 */
	private Json stampJson(Stamp stamp) {
		return JsonBuilder.json(JsonBuilder.property("id", stamp.getId()),
				JsonBuilder.property("url", stampService.resolveStampUrl(stamp)),
				JsonBuilder.property("customStamp", Boolean.valueOf(stamp.getProjectId() != null)));
	}

}
