/*
 * Shows the reminder form on the default action, and on submit passes the entered user id and the
 * current space to loginService.passwordReminder before returning SUCCESS, whatever the id is.
 */
package jp.co.cyrera.backlog.webwork.login;

import jp.co.cyrera.backlog.service.LoginService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class PasswordReminder extends BaseAction {

	private static final long serialVersionUID = -1651808791781306658L;
	
	private LoginService loginService;
	
	public void setLoginService(LoginService loginService) {
		this.loginService = loginService;
	}
	
	private String userId;
	
	public String getUserId() {
		return userId;
	}
	
	@RequestParam
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String doDefault() throws Exception {
		return INPUT;
	}
	
	public String execute() throws Exception {
		loginService.passwordReminder(getCurrentSpace(), userId);
		
		return SUCCESS;
	}
}
