/*
 * Static helpers that keep UploadSupport objects in the current request's HTTP session under a
 * random GUID token, and that resolve the file name to record for an upload. createUploadSupport
 * creates and stores one and returns the token, which getUploadSupport and removeUploadSupport
 * then use.
 */
package jp.co.cyrera.backlog.support.upload;

import com.opensymphony.util.GUID;
import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.backlog.util.EncodeUtil;

import org.apache.commons.lang.StringUtils;

public class UploadHelper {

	static final String HTML5_UPLOAD_ORIGIN_FILENAME_PARAM = "originFileName";

	public final static String createUploadSupport() {
		HttpServletRequest request = ServletActionContext.getRequest();
		String token = GUID.generateGUID();
		HttpSession session = request.getSession();
		UploadSupport support = new UploadSupport(session.getId());
		session.setAttribute(token, support);
		return token;
	}

	public final static UploadSupport getUploadSupport(String token) {
		HttpServletRequest request = ServletActionContext.getRequest();
		// Returns null when the session has no attribute for the token, for example after
		// removeUploadSupport.
		return (UploadSupport) request.getSession().getAttribute(token);
	}

	public final static void removeUploadSupport(String token) {
		HttpServletRequest request = ServletActionContext.getRequest();
		request.getSession().removeAttribute(token);
	}

	public final static String getUploadFileName(String fileName) {
		HttpServletRequest request = ServletActionContext.getRequest();
		String originFileName = request.getParameter(HTML5_UPLOAD_ORIGIN_FILENAME_PARAM);
		// An HTML5 upload may send the original name in originFileName. Its normalized form
		// replaces the given name when the two differ, and an absent or empty parameter keeps the
		// given name.
		if (StringUtils.isNotEmpty(originFileName)) {
			String normalizedName = EncodeUtil.normalizeSingle(originFileName);
			if (!normalizedName.equals(fileName)) {
				return normalizedName;
			}
		}
		return fileName;
	}
}
