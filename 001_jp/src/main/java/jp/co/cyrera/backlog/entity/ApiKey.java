/*
 * Row of the api_key table: id, key string, memo, owning user id and an Integer scope, all boxed
 * and null until set.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the api_key table.
 */
public class ApiKey extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "api_key";

	private Integer id;
	/**
	 * Key text, stored exactly as given.
	 */
	private String apiKey;
	private String memo;
	private Integer userId;
	/**
	 * Raw Integer code, with no enum or check in this class.
	 */
	private Integer scope;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getScope() {
		return scope;
	}

	public void setScope(Integer scope) {
		this.scope = scope;
	}

}
