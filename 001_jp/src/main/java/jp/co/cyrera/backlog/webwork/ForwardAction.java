/*
 * Adds nothing to BaseAction except its serial version id.
 */
package jp.co.cyrera.backlog.webwork;

public class ForwardAction extends BaseAction {

    private static final long serialVersionUID = 5111318447201562926L;

}
