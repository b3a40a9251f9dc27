package jp.co.cyrera.backlog.webwork.user;

import jp.co.cyrera.account.client.core.Account;
import jp.co.cyrera.account.client.core.CyreraAccountException;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.login.Login;

import net.smartam.leeloo.common.exception.OAuthSystemException;

/**
 * Action that shows, links and unlinks the login user's Cyrera account.
 */
public class EditCyreraAccount extends BaseAction {
	private static final long serialVersionUID = 1L;

	private UserService userService;
	private CyreraAccountService cyreraAccountService;

	private boolean synchronize;
	private Account account;

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
		this.cyreraAccountService = cyreraAccountService;
	}

	public boolean isSynchronize() {
		return synchronize;
	}

	@RequestParam
	public void setSynchronize(boolean synchronize) {
		this.synchronize = synchronize;
	}

	public String getCyreraId() {
		return (String) getSessionMap().get(Login.NEGOTIATED_CYRERA_ID_KEY);
	}

	/**
	 * Both the licence and the space setting must allow Cyrera accounts. Every action checks this
	 * first and answers "error.notfound" when either does not.
	 */
	private boolean canUseCyreraAccount(Space space) {
		Licence licence = space.getLicence();
		if (!licence.isCyreraAccount()) return false;
		if (!space.isUseCyreraAccount()) return false;
		return true;
	}

	// コネクト 解除 ページの表示
	@Override
	public String execute() {
		Space space = getCurrentSpace();
		if (!canUseCyreraAccount(space)) return "error.notfound";

		User user = userService.getUser(getLoginUserId());
		if (!authorizationService.canEditProfile(user)) {
			log.info("権限のないユーザが個人設定の変更にアクセスしました [user.id=" + getLoginUserId() + "]");
			return "error.cannotEditProfile";
		}

		return SUCCESS;
	}

	public String connect() throws OAuthSystemException {
		Space space = getCurrentSpace();
		if (!canUseCyreraAccount(space)) return "error.notfound";

		User user = getLoginUser();
		if (!authorizationService.canEditProfile(user)) {
			log.info("権限のないユーザが個人設定の変更にアクセスしました [user.id=" + getLoginUserId() + "]");
			return "error.cannotEditProfile";
		}

		if (!cyreraAccountSupport.isOk()) {
			setFlashErrorMessage(getText("msg.cyreraAccount.unavailable"));
			return ERROR;
		}

		return SUCCESS;
	}

	public String disconnect() {
		Space space = getCurrentSpace();
		if (!canUseCyreraAccount(space)) return "error.notfound";

		User user = userService.getUser(getLoginUserId());
		if (!authorizationService.canEditProfile(user)) {
			log.info("権限のないユーザが個人設定の変更にアクセスしました [user.id=" + getLoginUserId() + "]");
			return "error.cannotEditProfile";
		}

		if (!cyreraAccountSupport.isOk()) {
			setFlashErrorMessage(getText("msg.cyreraAccount.unavailable"));
			return ERROR;
		}

		// Local data is restored and saved before the link is deleted, and only then is the remote
		// side told. A remote failure only adds a flash error; the local unlink stays and the
		// result is still SUCCESS. When there is no link, nothing changes and the result is still
		// SUCCESS.
		CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(user.getId());
		if (cyreraAccount != null) {
			cyreraAccountService.restoreFromUserOriginalData(user);
			userService.update(user);
			cyreraAccountService.delete(cyreraAccount);

			try {
				cyreraAccountSupport.disconnect(space, cyreraAccount.getCyreraId());
			} catch (CyreraAccountException e) {
				if (log.isWarnEnabled()) {
					log.warn("failed to disconnect", e);
				}
				setFlashErrorMessage(getText("msg.cyreraAccount.failedToDisonnect"));
			}
		}
		clearCurrentProject();
		return SUCCESS;
	}

	public String confirmDisplay() {
		if (!canUseCyreraAccount(getCurrentSpace())) return "error.notfound";
		// The synchronize option starts switched on when the confirm page is first shown.
		synchronize = true;
		return INPUT;
	}

	public String confirm() {
		Space space = getCurrentSpace();
		if (!canUseCyreraAccount(space)) return "error.notfound";

		User user = getLoginUser();
		if (user == null) return ERROR;
		if (!authorizationService.canEditProfile(user)) {
			log.info("権限のないユーザが個人設定の変更にアクセスしました [user.id=" + getLoginUserId() + "]");
			return "error.cannotEditProfile";
		}

		// The account is looked up from the Cyrera id negotiated at login and kept in the session.
		// ERROR is returned when there is no login user or no such id.
		Account account = getAccount();
		if (account == null) return ERROR;

		if (account != null) {
			setFlashMessage(getText("msg.cyreraAccount.connected", account.getEmail(), account.getName()));
		}
		cyreraAccountService.connect(user, account, synchronize);
		return SUCCESS;
	}

	public String connectedDisplay() {
		if (!canUseCyreraAccount(getCurrentSpace())) return "error.notfound";
		return INPUT;
	}

	/**
	 * Cached for the life of this action instance. A remote failure is rethrown unchecked as
	 * IllegalStateException. Returns null when the session holds no Cyrera id.
	 */
	public Account getAccount() {
		if (account == null && getCyreraId() != null) {
			try {
				account = cyreraAccountSupport.getAccount(getCyreraId());
			} catch (CyreraAccountException e) {
				throw new IllegalStateException(e);
			}
		}
		return account;
	}

	/**
	 * Returns null under the same conditions for which canUseCyreraAccount returns false.
	 */
	public CyreraAccount findCyreraAccountByUserId(Integer userId) {
		Space space = getCurrentSpace();
		Licence licence = space.getLicence();
		if (licence.isCyreraAccount() && space.isUseCyreraAccount()) {
			return cyreraAccountService.findByUserId(userId);
		} else {
			return null;
		}
	}

	/**
	 * Unlike findCyreraAccountByUserId, this does not check the space or licence settings.
	 */
	public CyreraAccount getLoginUserCyreraAccount() {
		User user = getLoginUser();
		if (user == null) {
			return null;
		}
		return cyreraAccountService.findByUserId(user.getId());
	}

	public String getCyreraAccountIcon(String cyreraId, String size) {
		return cyreraAccountSupport.buildIconURL(cyreraId, size);
	}
}
