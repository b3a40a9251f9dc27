/*
 * Velocity result that builds the usual VelocityResult context and then exposes two autosave
 * values to templates: autosaveSuccess from AutosaveSupport.restore() and sourceViewIssue from
 * AutosaveSupport.getSourceViewIssue().
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import com.opensymphony.webwork.views.velocity.VelocityManager;
import com.opensymphony.xwork.util.OgnlValueStack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.support.AutosaveSupport;

import org.apache.velocity.context.Context;

public class AutosaveVelocityResult extends VelocityResult {

	private static final long serialVersionUID = 5363284645092712276L;

	@Override
	protected Context createContext(VelocityManager velocityManager, OgnlValueStack stack, HttpServletRequest req, HttpServletResponse res, String location) {
		Context context = super.createContext(velocityManager, stack, req, res, location);
		// These keys are put after the parent context is built, so they replace any entries of the
		// same name that it set.
		context.put("autosaveSuccess", AutosaveSupport.restore());
		context.put("sourceViewIssue", AutosaveSupport.getSourceViewIssue());
		return context;
	}
	
}
