/*
 * Answers with HTTP status 401 and a Basic authentication challenge.
 */
package jp.co.cyrera.backlog.webwork;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletResponse;

public class UnauthorizedAction extends BaseAction {

    private static final long serialVersionUID = 6985614469303199856L;

    public String execute() throws Exception {
        HttpServletResponse response = ServletActionContext.getResponse();
        // Header and status are set directly on the response before SUCCESS selects the result.
        response.setHeader("WWW-Authenticate", "BASIC realm=\"Backlog User Only\"");
        response.setStatus(401);
        return SUCCESS;
    }

}
