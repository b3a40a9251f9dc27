/*
 * Lets a space administrator register Active Directory users, or switch an existing
 * database-authenticated user to Active Directory authentication. For adding, a search condition
 * is filled in and sent to the user service. The users it finds are kept in the shared result
 * object. The ids picked from that result are resolved again at each later step, and completion
 * creates them with one role, an optional party and any chosen projects. For switching, the
 * request's user is reloaded and checked against the current space, then updated from a chosen
 * result entry. Every public step first checks admin rights, and validate adds extra checks on
 * user ids only for the completion step.
 */
package jp.co.cyrera.backlog.webwork.user;

import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.validator.ActionValidatorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.ActiveDirectorySearchCondition;
import jp.co.cyrera.backlog.dto.ActiveDirectorySearchResult;
import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.dto.RecordCountRuntimeException;
import jp.co.cyrera.backlog.entity.AuthType;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.util.MailUtil;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * ADユーザを登録するアクション。
 * 
 */
public class SetAdAuthUsers extends AbstractEditUserAction implements
		ActiveDirectorySearchConditionAware, ActiveDirectorySearchResultAware{

	private static final long serialVersionUID = 1171598175656340084L;

	private UserService userService;
	private PartyService partyService;

	/**
	 * The condition and result arrive through the two Aware interfaces' setters. Later steps look
	 * users up in the result by their Active Directory id, so a search must have filled it
	 * earlier.
	 */
	private ActiveDirectorySearchCondition condition;
	private ActiveDirectorySearchResult result;
	/**
	 * Active Directory ids ticked on the list screen and sent again at completion.
	 */
	private List<String> userIds;
	private Integer roleType;
	private Integer partyId;
	/**
	 * Null means no projects are attached at completion.
	 */
	private int[] projectIds;
	private int createdUsersNum;
	private List<User> selectedUsers;

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setPartyService(PartyService partyService) {
		this.partyService = partyService;
	}

	public ActiveDirectorySearchCondition getCondition() {
		return condition;
	}

	@Override
	@RequestParam
	public void setCondition(ActiveDirectorySearchCondition condition) {
		this.condition = condition;
	}

	public ActiveDirectorySearchResult getResult() {
		return result;
	}

	@Override
	public void setResult(ActiveDirectorySearchResult result) {
		this.result = result;
	}

	public List<String> getUserIds() {
		return userIds;
	}

	@RequestParam
	public void setUserIds(List<String> userIds) {
		this.userIds = userIds;
	}

	public Integer getRoleType() {
		return roleType;
	}

	@RequestParam
	public void setRoleType(Integer roleType) {
		this.roleType = roleType;
	}

	public Integer getPartyId() {
		return partyId;
	}

	@RequestParam
	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}

	public int[] getProjectIds() {
		return projectIds;
	}

	@RequestParam
	public void setProjectIds(int[] projects) {
		this.projectIds = projects;
	}

	public int getCreatedUsersNum() {
		return createdUsersNum;
	}

	/**
	 * Built on first use from userIds and the result, then reused for the rest of the request.
	 */
	public List<User> getSelectedUsers() {
		if(selectedUsers == null) setupSelectedUsers();
		return selectedUsers;
	}

	/** 登録済みのユーザIDのリスト */
	private List<String> existsUserIds = null;

	// Add user for use by Ad authentication
	private User user;
	/**
	 * Active Directory id picked in the switch flow, and the key looked up in the result by
	 * setComplete.
	 */
	private String userId;
	private boolean updateNameAndMail;
	private List<Party> parties;
	private List<Project> projects;

	/**
	 * ADユーザ追加の検索条件入力画面表示
	 * 
	 * @return SUCCESS:リスト画面、ERROR:権限エラー
	 * @throws Exception
	 */
	public String addSearchDisplay() throws Exception {
		// A user without admin rights gets the not-found result.
		if(!hasAdminAuth()) return "error.notfound";

		setupSearchCondition();
		// Clearing drops users left from an earlier search before a new one starts.
		result.clear();
		return "success";
	}

	/**
	 * 検索条件入力画面で「検索」ボタンを押したときに呼ばれる
	 * 
	 * @return SUCCESS
	 * @throws Exception
	 */
	public String addSearch() throws Exception {
		if(!hasAdminAuth()) return "error.notfound";

		return search();
	}

	/**
	 * ActiveDirectory接続前に「選択」ボタンを押したときに検索しないで進む
	 * 
	 * @return SUCCESS
	 * @throws Exception
	 */
	public String addNoSearch() throws Exception {
		if(!hasAdminAuth()) return "error.notfound";

		return "success";
	}

	/**
	 * リスト画面で「選択」ボタンを押したときに呼ばれる
	 * 
	 * @return SUCCESS
	 * @throws Exception
	 */
	public String addSelect() throws Exception {
		if(!hasAdminAuth()) return "error.notfound";

		log.debug("AD select userIds:" + userIds);

		setupSelectedUsers();
		// Returns INPUT when none of the ticked ids are still present in the result.
		if(selectedUsers.isEmpty())
			return INPUT;
		return "success";
	}

	/**
	 * On its first call it checks each selected user's id against the current space and caches the
	 * ids that already exist, so later calls make no further lookups. Pass the Active Directory
	 * id, not an id typed by the admin.
	 */
	public boolean isAlreadyExists(String userId) {
		if(existsUserIds == null) {
			existsUserIds = new ArrayList<String>();
			for(User user : getSelectedUsers()) {
				User exists = userService.getUser(getCurrentSpace(), user.getUserId());
				if (exists != null) existsUserIds.add(exists.getUserId());
			}
		}
		return existsUserIds.contains(userId);
	}

	/**
	 * 完了画面での「完了」ボタンを押したときに呼ばれる。 ADユーザの追加処理
	 * 
	 * @return SUCCESS:リスト画面、ERROR:権限エラー
	 * @throws Exception
	 */
	public String addComplete() throws Exception {
		if(!hasAdminAuth()) return "error.notfound";

		log.debug("AD complete userIds:" + userIds + " roleType:" + roleType
				+ " partyId:" + partyId + " projects" + projectIds);

		// Without any ticked ids there is nothing to create.
		if(userIds == null) return "error.notfound";

		Map<String, String[]> params = ActionContext.getContext().getParameters();

		List<User> users = new ArrayList<User>();
		for(String id : userIds) {
			User user = result.getUser(id);
			if (user != null) {
				user.setAuthValue(user.getUserId() + '@' + condition.getSearchDomain());
				user.setMail(MailUtil.createMailWithDefaultValues());
				users.add(user);
				// A user whose id already exists in the space must be created under the id sent in
				// the request parameter "userId_" plus the Active Directory id. If that parameter
				// is missing, the step returns to input.
				if (isAlreadyExists(user.getUserId())) {
					String paramName = "userId_" + user.getUserId();
					if (params.containsKey(paramName)) {
						String userId = params.get(paramName)[0];
						log.debug("ActiveDirectory userId = " + user.getUserId() + ", Backlog userId = " + userId);
						user.setUserId(userId);
					} else {
						this.addFieldError(paramName, getText("err.required.createUserId"));
						return "input";
					}
				}
			}
		}

		// Users that are no longer in the result are skipped, so an empty list here means nothing
		// could be resolved.
		if(users.isEmpty() || roleType == null){
			return "error.notfound";
		}

		// A role type that getRoleType does not recognise ends in the not-found result.
		Option op = getRoleType(roleType);
		if(op == null) return "error.notfound";
		Party party = null;
		if(partyId != null){
			party = partyService.getParty(partyId);
		}

		List<Project> projects = new ArrayList<Project>();
		if(projectIds != null) {
			for(int id : projectIds) {
				// Each chosen id is looked up singly, in the order it was sent.
				projects.add(projectService.getProject(id));
			}
		}

		try {
			// The return value is kept as createdUsersNum for the success page.
			createdUsersNum = userService.createAdUsers(getCurrentSpace(), users, 
					getLoginUser(), roleType, party, projects);
		} catch(RecordCountRuntimeException e) {
			// A record-count failure is shown with the exception's own message key and arguments,
			// and the admin stays on the input page.
			addActionError(getText(e.getMessageKey(), e.getArgs()));
			return INPUT;
		}

		// The result is cleared only after a successful creation, so an error keeps it for another
		// try.
		result.clear();
		return "success";
	}

	@Override
	public void validate() {
		super.validate();

		// スーパークラスでバリデーションのエラーがある場合，次の処理に進まない
		if (hasActionErrors()) return;

		log.debug("*** ActionContext.name = " + ActionContext.getContext().getName() + " ***");
		String actionContextName = ActionContext.getContext().getName();

		// The extra checks run only for the completion step, and only when ids were sent.
		if(actionContextName.equals("SetAdAuthUsersAddComplete") && userIds != null) {
			// The EditUser component from the container serves as a validator for each renamed
			// user. Its field errors are reset before every use so errors from one user do not
			// carry over to the next.
			EditUser validatorAction = (EditUser)SingletonS2ContainerFactory.getContainer().getComponent(EditUser.class);
			String validatorActionContext = "EditUserAdd";
			Map<String, String[]> params = ActionContext.getContext().getParameters();
			// The set starts with every ticked Active Directory id, so a new id that clashes with
			// another selected user is also rejected. Each checked id is added afterwards, so when
			// two users are renamed to the same id, the second is rejected.
			Set<String> duplicateCheckUserIds = new HashSet<String>(userIds);

			for(String id : userIds) {
				User user = result.getUser(id);

				if (user != null && isAlreadyExists(user.getUserId())) {
					String paramName = "userId_" + user.getUserId();
					if (params.containsKey(paramName)) {
						String userId = params.get(paramName)[0];
						log.debug("ActiveDirectory userId = " + user.getUserId() + ", Backlog userId = " + userId);

						// Checks run in order: blank id, then id already used in the space, then
						// EditUser validation, then duplicates within this batch.
						if (StringUtils.isBlank(userId)) {
							addFieldError(paramName, getText("err.required.createUserId"));
						} else if (userService.existUserId(getCurrentSpace(), userId)) {
							addFieldError(paramName, getText("msg.userIdExists", userId));
						} else {
							// ADから取得したユーザ(ユーザ名・メールアドレスはADから取得した値、userIdはBacklogで登録するユーザID)
							User createUser = new User();
							createUser.setUserId(userId);
							createUser.setName(user.getName());
							createUser.setMailAddress(user.getMailAddress());
							createUser.setRoleType(roleType);

							validatorAction.setFieldErrors(new HashMap<String, List<String>>());
							validatorAction.setUser(createUser);
							try {
								ActionValidatorManager.validate(validatorAction, validatorActionContext);
							} catch (Exception e) {
								log.debug(e, e);
								throw new RuntimeException(e);
							}

							// Only errors on user.userId are copied onto the "userId_" parameter
							// field; errors on other fields are dropped.
							if (validatorAction.getFieldErrors().size() > 0 &&
									validatorAction.getFieldErrors().get("user.userId") != null) {
								@SuppressWarnings("unchecked")
								List<String> errors = (List<String>)validatorAction.getFieldErrors().get("user.userId");
								for(String error : errors) {
									addFieldError(paramName, error);
								}
							} else if(duplicateCheckUserIds.contains(userId)) {
								// 指定したユーザ ID が重複する場合にもエラーとする
								addFieldError(paramName, getText("msg.userIdExists", userId));
							}
						}

						// 指定したユーザ ID が重複するかチェックするためにリストに追加
						duplicateCheckUserIds.add(userId);
					} else {
						// A user who already exists but has no new id in the request is treated as
						// a blank entry.
						addFieldError(paramName, getText("err.required.createUserId"));
					}
				}
			}
		}
	}

	public User getUser() {
		// Each call reloads and checks the user again, so the getter can return null even when a
		// user was sent in the request.
		setupUser();
		return user;
	}

	@RequestParam
	public void setUser(User user) {
		this.user = user;
	}

	public String getUserId() {
		return userId;
	}

	@RequestParam
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isUpdateNameAndMail() {
		return updateNameAndMail;
	}
	@RequestParam
	public void setUpdateNameAndMail(boolean updateNameAndMail) {
		this.updateNameAndMail = updateNameAndMail;
	}

	public List<Party> getParties() {
		if (parties == null) {
			// Parties and projects are loaded once per action and then cached for the form lists.
			parties = partyService.getParties(getCurrentSpaceId());
		}
		return parties;
	}

	public List<Project> getProjectsInSpace() {
		if(projects == null) {
			projects = projectService.getProjects(getCurrentSpace());
		}
		return projects;
	}

	/*
	 * ユーザ詳細にあるADユーザ変更の初期画面(SetSearchDisplay,SetSearch,SetComplete)
	 * DB認証で登録したユーザのみを対象にする
	 */
	/**
	 * ユーザ変更でのADユーザ変更の検索条件入力画面表示
	 * 
	 * @return SUCCESS:検索条件入力画面、ERROR:権限エラー
	 * @throws Exception
	 */
	public String setSearchDisplay() throws Exception {
		if(!hasAdminAuth()) return "error.notfound";
		setupUser();
		// Only users who are not on Active Directory authentication can be switched.
		if(user == null || isAdAuthType(user.getAuthType()))
			return "error.notfound";

		setupSearchCondition();
		// The user's name becomes the search name, and the search runs at once only when login id,
		// password, domain and name are all filled in.
		condition.setSearchName(user.getName());
		result.clear();
		if(StringUtils.isNotEmpty(condition.getAdUserId()) && StringUtils.isNotEmpty(condition.getAdPassword())
				&& StringUtils.isNotEmpty(condition.getSearchDomain()) && StringUtils.isNotEmpty(condition.getSearchName())){
			return search();			
		} else {
			return SUCCESS;
		}
	}

	/**
	 * ユーザ変更でのADユーザ変更の検索条件入力画面表示
	 * 
	 * @return SUCCESS:検索条件入力画面、ERROR:権限エラー
	 * @throws Exception
	 */
	public String setSearch() throws Exception {
		if(!hasAdminAuth()) return "error.notfound";
		setupUser();
		if(user == null || isAdAuthType(user.getAuthType()))
			return "error.notfound";

		return search();
	}

	public String setComplete() throws Exception {
		if(!hasAdminAuth()) return "error.notfound";

		log.debug("AD complete userId:" + (user != null ? user.getId() : null) + " AD userId:" + userId + " updateNameAndMail:" + updateNameAndMail);
		setupUser();
		if(user == null || isAdAuthType(user.getAuthType()))
			return "error.notfound";

		// The chosen Active Directory user must be in the result from an earlier search.
		User adUser = result.getUser(userId);
		if(adUser == null) return "error.notfound";

		// The clash check applies only when the id changes; keeping the same id skips it.
		if(!userId.equals(user.getUserId()) && userService.existUserId(getCurrentSpace(), userId)) {
			addFieldError("userId", getText("msg.userIdExists", userId));
			return INPUT;
		}

		user.setUserId(userId);
		user.setAuthType(AuthType.ACTIVE_DIRECTORY.getValue());

		// チェックしたときのみ、名前・メールアドレスをADの値で更新する
		if(updateNameAndMail) {
			user.setName(adUser.getName());
			// ADにメールアドレスがあればBacklogのそれを上書きする。
			if (StringUtils.isNotEmpty(adUser.getMailAddress())) {
				user.setMailAddress(adUser.getMailAddress());
			}
		}

		// The result is cleared only after the update is saved.
		userService.updateOnlyUser(user);
		result.clear();
		return "success";
	}

	/**
	 * ActiveDirectoryから読み込んだユーザIDと,校正処理後に指定したユーザIDが異なる場合に, 指定したユーザIDを取得する
	 *
	 * @param userId ActiveDirectoryから読み込んだユーザID
	 * @return 指定したユーザ ID
	 */
	public String getUserIdFromReqParam(String userId) {
		// Returns the id typed for a user whose id already exists. Without parameters or a
		// "userId_" entry it returns the Active Directory id unchanged, so "taro" maps to "taro".
		Map<String, String[]> params = ActionContext.getContext().getParameters();
		String userIdFromReqParam = userId;
		if (params != null) {
			String paramName = "userId_" + userId;
			if (params.containsKey(paramName)) {
				userIdFromReqParam = params.get(paramName)[0];
			}
		}
		return userIdFromReqParam;
	}

	/**
	 * 入力画面でエラー発生時に, フィールドエラーのメッセージを取得する
	 *
	 * @param userId ActiveDirectoryから読み込んだユーザID
	 * @return エラーメッセージ
	 */
	public String getFieldErrorMessage(String userId) {
		// A user with no "userId_" parameter gets the id-exists message. Otherwise the first field
		// error is shown, whether it is stored as a list or a string, or an empty string when
		// there is none.
		Map<String, String[]> params = ActionContext.getContext().getParameters();
		String paramName = "userId_" + userId;
		String message = "";
		if (!params.containsKey(paramName)) {
			message = getText("msg.userIdExists", userId);
		} else if (getFieldErrors().containsKey(paramName)) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Object o = getFieldErrors().get(paramName);
			if (o instanceof List) {
				@SuppressWarnings({ "rawtypes" })
				List list = (List) o;
				if (!list.isEmpty()) {
					message = list.get(0).toString();
				}
			} else if (o instanceof String) {
				message = (String) o;
			}
		}
		return message;
	}

	/**
	 * プロジェクトIDが選択されているかをチェックする
	 * @param id チェックするプロジェクトID
	 * @return 選択されている場合、trueを返す
	 */
	public boolean containsProjectIds(int id) {
		// Used by the form to keep chosen projects ticked; null means none are chosen.
		if(projectIds == null) return false;

		for(int i = 0; i < projectIds.length; i++) {
			if(projectIds[i] == id) return true;
		}

		return false;
	}

	private void setupSearchCondition() {
		User loginUser = getLoginUser();
		if(isAdAuthType(loginUser.getAuthType())) {
			String userId = loginUser.getUserId();

			if(StringUtils.isEmpty(condition.getAdUserId())) {
				condition.setAdUserId(userId);
			}

			//ドメイン名にログインユーザの情報を設定する（@mydomain.com＞「mydomain.com」）
			String userAuthValue = loginUser.getAuthValue();
			if ( StringUtils.isEmpty( condition.getSearchDomain() ) && StringUtils.isNotBlank(userAuthValue)) {
				int ind = userAuthValue.indexOf("@");
				if ( ind > 0 ) {
					condition.setSearchDomain( userAuthValue.substring(ind + 1) );
				}
			}
		}
	}

	private String search() {
		log.debug("AD search:" + condition);

		try {
			result.set(userService.searchActiveDirectoryUsers(getCurrentSpace(), condition));
		} catch(BacklogRuntimeException ex) {
			// Each known error key is shown on its matching field. For a login failure, the
			// password field gets an empty message so it is marked too. Any other key adds no
			// field error but still returns INPUT.
			if(ex.getMessageKey().equals("err.ad.connect")) {
				addFieldError("condition.adUserId", getText(ex.getMessageKey()));
			} else if(ex.getMessageKey().equals("err.ad.login")) {
				addFieldError("condition.adUserId", getText(ex.getMessageKey()));
				addFieldError("condition.adPassword", "");
			} else if(ex.getMessageKey().equals("err.ad.search")) {
				addFieldError("condition.searchDomain", getText(ex.getMessageKey()));
			}
			// An empty result replaces the failed one, so later lookups find no users from an
			// earlier search.
			result.set(new ActiveDirectorySearchResult());

			return INPUT;
		}

		// A search that finds nobody still succeeds, with a notice shown.
		if(result.getUsers().isEmpty()) {
			addActionMessage(getText("err.ad.usersNotFound"));
		}
		return SUCCESS;
	}

	/**
	 * The request's user carries only an id. It is reloaded, and it is kept only when the user
	 * with the same user id in the current space has the same id; otherwise it is set to null.
	 * String.valueOf lets boxed or null ids be compared without a null check.
	 */
	private void setupUser() {
		if(user == null) return;
		User stored = userService.getUser(user.getId());
		User inSpace = (stored == null) ? null : userService.getUser(getCurrentSpace(), stored.getUserId());
		user = (inSpace != null && String.valueOf(inSpace.getId()).equals(String.valueOf(stored.getId()))) ? stored : null;
	}

	private void setupSelectedUsers() {
		// With no ids given, the list is empty rather than null, so callers can test isEmpty.
		if(userIds == null) {
			// userIdsが指定されていない時は
			// 空のリストをセットする.
			selectedUsers = Collections.emptyList();
			return;
		}
		selectedUsers = new ArrayList<User>();
		for(String id : userIds) {
			User user = result.getUser(id);
			if(user != null) selectedUsers.add(user);
		}
	}

	private boolean hasAdminAuth() {
		if(!authorizationService.isAdmin(getLoginUser(), getCurrentSpace())) {
			// A failed check is logged with the login user's id.
			log.info("権限のないユーザがAD認証設定にアクセスしました [user.id=" + getLoginUserId() + "]");
			return false;
		} else {
			return true;
		}
	}
}
