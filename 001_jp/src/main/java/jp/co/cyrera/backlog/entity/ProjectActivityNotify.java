/*
 * Records that one user is to be told about one project activity, why, and whether they have read
 * it. Reason codes are Integer constants: issue and project codes run from 0 to 6 and pull request
 * codes from 10 to 13, and isPullRequestNotify tests for the second group.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the project_activity_notify table.
 */
public class ProjectActivityNotify extends Entity implements BigIdentity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "project_activity_notify";

	public static final int user_RELNO = 0;
	public static final String user_RELKEYS = "USER_ID:ID";
	public static final int notifyResource_RELNO = 1;
	/**
	 * The key order is reversed from user_RELKEYS: ID comes first here.
	 */
	public static final String notifyResource_RELKEYS = "ID:PROJECT_ACTIVITY_NOTIFY_ID";

	/** 通知理由: その他 */
	public static final Integer REASON_OTHER = 0;
	/** 通知理由: 担当者に設定された */
	public static final Integer REASON_ASSIGNED = 1;
	/** 通知理由: コメントされた */
	public static final Integer REASON_COMMENTED = 2;
	/** 通知理由: 課題が追加された */
	public static final Integer REASON_ISSUE_CREATED = 3;
	/** 通知理由: 課題が更新された */
	public static final Integer REASON_ISSUE_UPDATED = 4;
	/** 通知理由: ファイルが添付された */
	public static final Integer REASON_FILE_ATTACHED = 5;
	/** 通知理由: プロジェクトに追加された */
	public static final Integer REASON_PROJECT_USER_ADDED = 6;
	/** 通知理由: プルリクエストの担当者に設定された */
	public static final Integer REASON_PULL_REQUEST_ASSIGNED = 10;
	/** 通知理由: プルリクエストにコメントされた */
	public static final Integer REASON_PULL_REQUEST_COMMENTED = 11;
	/** 通知理由: プルリクエストが追加された */
	public static final Integer REASON_PULL_REQUEST_CREATED = 12;
	/** 通知理由: プルリクエストが更新された */
	public static final Integer REASON_PULL_REQUEST_UPDATED = 13;

	private Long id;
	private Long projectActivityId;
	private Integer userId;
	/**
	 * Holds one of the REASON_ constants; the class does not check that it does.
	 */
	private Integer reason;
	/**
	 * A Boolean object, so it may be null as well as true or false.
	 */
	private Boolean alreadyRead;
	private User user;
	private NotifyResource notifyResource;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getProjectActivityId() {
		return projectActivityId;
	}

	public void setProjectActivityId(Long projectActivityId) {
		this.projectActivityId = projectActivityId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getReason() {
		return reason;
	}

	public void setReason(Integer reason) {
		this.reason = reason;
	}

	public Boolean getAlreadyRead() {
		return alreadyRead;
	}

	public void setAlreadyRead(Boolean alreadyRead) {
		this.alreadyRead = alreadyRead;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public NotifyResource getNotifyResource() {
		return notifyResource;
	}

	public void setNotifyResource(NotifyResource notifyResource) {
		this.notifyResource = notifyResource;
	}

	public boolean isPullRequestNotify() {
		// equals is called on the constants, so a null reason returns false instead of throwing;
		// REASON_ASSIGNED (1) gives false while REASON_PULL_REQUEST_ASSIGNED (10) gives true.
		return REASON_PULL_REQUEST_ASSIGNED.equals(reason) || REASON_PULL_REQUEST_COMMENTED.equals(reason)
				|| REASON_PULL_REQUEST_CREATED.equals(reason) || REASON_PULL_REQUEST_UPDATED.equals(reason);
	}

}
