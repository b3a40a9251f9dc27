/*
 * Before a DAO call with exactly one Entity argument, stamps audit fields: on insert the created
 * user, updated user and created date, on update only the updated user. The date comes from
 * commonDao.getNow() and the user id from the session found through the container. In import mode,
 * values set on the thread-local OperationInfo win whenever they are non-null. User fields are
 * left alone when there is no session user, and any other call passes through.
 */
package jp.co.cyrera.backlog.dao.aop;

import java.util.Date;

import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.OperationInfo;
import jp.co.cyrera.backlog.util.OperationInfoThreadLocal;
import jp.co.cyrera.backlog.util.UserSessionUtil;

import org.aopalliance.intercept.MethodInvocation;
import org.seasar.framework.aop.interceptors.AbstractInterceptor;
import org.seasar.framework.container.S2Container;

public class OperationInterceptor extends AbstractInterceptor {

	private static final long serialVersionUID = -2941508030172650821L;

	private S2Container container;

	private CommonDao commonDao;

	public void setUserSession(S2Container container) {
		this.container = container;
	}

	public void setCommonDao(CommonDao commonDao) {
		this.commonDao = commonDao;
	}

	public Object invoke(MethodInvocation invocation) throws Throwable {
		String methodName = invocation.getMethod().getName();
		Object[] args = invocation.getArguments();

		if (args.length != 1) {
			return invocation.proceed();
		}

		// 引数が Entity ではない場合はそのまま実行する
		if (!isEntity(args[0])) {
			return invocation.proceed();
		}

		Entity entity = (Entity) args[0];

		Date opDate = commonDao.getNow();

		UserSession userSession = UserSessionUtil.getUserSession(container);
		// operationInfo is dereferenced on insert and on update, so the thread-local must hold an
		// OperationInfo for those calls.
		OperationInfo operationInfo = OperationInfoThreadLocal.getOperationInfo();
		if (userSession != null && userSession.getUser() != null) {
			Integer id = userSession.getUser().getId();

			if (methodName.equals("insert")) {
				if (operationInfo.isImportMode()) {
					entity.setCreatedUserId(operationInfo.getCreatedUserId() == null ? id : operationInfo.getCreatedUserId());
					entity.setUpdatedUserId(operationInfo.getUpdatedUserId() == null ? id : operationInfo.getUpdatedUserId());
				} else {
					entity.setCreatedUserId(id);
					entity.setUpdatedUserId(id);
				}
			} else if (methodName.equals("update")) {
				if (operationInfo.isImportMode()) {
					entity.setUpdatedUserId(operationInfo.getUpdatedUserId() == null ? id : operationInfo.getUpdatedUserId());
				} else {
					entity.setUpdatedUserId(id);
				}
			}
		}

		// The created date is set on insert even without a session user, unlike the user ids
		// above.
		if (methodName.equals("insert")) {
			if (operationInfo.isImportMode()) {
				entity.setCreated(operationInfo.getCreated() == null ? opDate : operationInfo.getCreated());
			} else {
				entity.setCreated(opDate);
			}
		}

		return invocation.proceed();
	}

	/**
	 * 引数が Entity の子クラスかを判断します。
	 */
	private boolean isEntity(Object arg) {
		// Walks up the superclass chain until it reaches Entity or runs out, so a subclass of
		// Entity at any depth matches.
		Class<?> clazz = arg.getClass();
		do {
			if (clazz.equals(Entity.class)) {
				return true;
			}
			clazz = clazz.getSuperclass();
		} while (null != clazz);
		return false;
	}

}
