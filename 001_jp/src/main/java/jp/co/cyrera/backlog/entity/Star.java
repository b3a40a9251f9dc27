/*
 * Records a star: a URL, title and comment in a project, tied to two users, presenter and award,
 * both by id and as attached User objects. It implements org.json's JSONString, so a JSONObject
 * that holds a Star writes it out through toJSONString. toJSONStringForOldUI builds a smaller,
 * separate shape. Both methods read the attached presenter User, which must be loaded for
 * presenter data to appear.
 */
package jp.co.cyrera.backlog.entity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * Entity for the star table.
 */
public class Star extends Entity implements Identity, JSONString {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "star";

	public static final int presenter_RELNO = 0;
	public static final String presenter_RELKEYS = "PRESENTER_ID:ID";
	public static final int award_RELNO = 1;
	public static final String award_RELKEYS = "AWARD_ID:ID";

	private Integer id;
	private Integer projectId;
	private String url;
	private String title;
	private String comment;
	private Integer presenterId;
	private Integer awardId;
	private User presenter;
	private User award;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Integer getPresenterId() {
		return presenterId;
	}

	public void setPresenterId(Integer presenterId) {
		this.presenterId = presenterId;
	}

	public Integer getAwardId() {
		return awardId;
	}

	public void setAwardId(Integer awardId) {
		this.awardId = awardId;
	}

	public User getPresenter() {
		return presenter;
	}

	public void setPresenter(User presenter) {
		this.presenter = presenter;
	}

	public User getAward() {
		return award;
	}

	public void setAward(User award) {
		this.award = award;
	}

	public String toJSONString() {
		Map<String, Object> json = new HashMap<String, Object>();
		// The keys set are id, url, title, comment, presenterId, presenter and created. The award
		// user is not part of this shape.
		json.put("id", getId());
		json.put("url", url);
		json.put("title", title);
		json.put("comment", comment);
		json.put("presenterId", presenterId);
		// userJson turns the presenter into a nested map of id, userId and name, or gives null
		// when no User is attached.
		json.put("presenter", userJson(presenter));
		// Sent as epoch milliseconds, so one second past the epoch gives 1000. It is null when no
		// creation time is set.
		json.put("created", getCreated() == null ? null : getCreated().getTime());
		return new JSONObject(json).toString();
	}

	/**
	 * 旧画面用: スターをつけたユーザ名だけを返します。
	 */
	public String toJSONStringForOldUI() {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("id", getId());
		// Only the presenter's name is sent here, not a nested object. It is null when no
		// presenter User is attached.
		json.put("presenter", presenter == null ? null : presenter.getName());
		json.put("comment", comment);
		return new JSONObject(json).toString();
	}

	/**
	 * Static, so it needs no Star instance. It builds a map with three keys, which JSONObject then
	 * nests as an object.
	 */
	private static Map<String, Object> userJson(User user) {
		if (user == null) {
			return null;
		}
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("id", user.getId());
		json.put("userId", user.getUserId());
		json.put("name", user.getName());
		return json;
	}

}
