/*
 * Ajax action that takes the target request parameter array, runs it through EncodeUtil.normalize
 * and writes the results as JSON under a "data" key.
 */
package jp.co.cyrera.backlog.webwork.helper;

import java.util.Arrays;

import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONObject;

public class NormalizeAsync extends BaseAction {

	private static final long	serialVersionUID	= 3749614981610886271L;

	private String[]	target;

	@RequestParam
	public void setTarget(String[] target) {
		this.target = target;
	}

	public String[] getTarget() {
		return target;
	}

	@Override
	public String execute() throws Exception {
		// Null or zero-length input gets a bad-request response and normalize is never called.
		if (ArrayUtils.isEmpty(target)) {
			AjaxHelper.responseBadRequest();
			return NONE;
		}
		String[] normalized = EncodeUtil.normalize(target);

		JSONObject json = new JSONObject();
		json.put("data", Arrays.asList(normalized));
		AjaxHelper.responseJson(json.toString());
		// NONE is returned because AjaxHelper has already written the response body, so no result
		// view should render.
		return NONE;
	}

}
