/*
 * Mutable holder for the most-starred post, the user who received the stars in award, and the
 * presenters list. getAmountStr sums the presenters' counts into display text, and cid and file
 * pair an embedded image with its mail identifier.
 */
package jp.co.cyrera.backlog.dto.myreport;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.User;

/**
 * 先週最もスターを集めた投稿 (課題、コメント、Wiki、コミットなど) と、スターを付けた人たち。メールに埋め込むメダル画像のファイルと Content-ID を持つ。
 */
public class StarActivityDto {
	private String url;
	/** issue, comment, wiki など */
	private String type;
	private String key;
	private String title;
	private String content;
	private Date created;
	private String revision;
	/** スターを付けられたユーザー */
	private User award;
	/**
	 * Each presenter carries its own star count, and getAmountStr adds these up; the list is
	 * stored by reference as given.
	 */
	private List<StarPresenterDto> presenters;
	private String cid;
	private File file;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public User getAward() {
		return award;
	}

	public void setAward(User award) {
		this.award = award;
	}

	public List<StarPresenterDto> getPresenters() {
		return presenters;
	}

	public void setPresenters(List<StarPresenterDto> presenters) {
		this.presenters = presenters;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * @return 付けられたスターの合計
	 */
	public String getAmountStr() {
		// Starts at zero, so a null or empty presenters list yields "0".
		int amount = 0;
		if (presenters != null) {
			for (StarPresenterDto presenter : presenters) {
				// Adds int counts with no overflow check; counts 3, 2 and 5 give 10, which is
				// returned as "10".
				amount += presenter.getCount();
			}
		}
		return String.valueOf(amount);
	}
}
