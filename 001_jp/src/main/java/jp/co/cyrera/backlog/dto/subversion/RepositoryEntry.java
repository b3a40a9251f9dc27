/*
 * Serializable description of one repository node: its kind, size, last-change revision, author,
 * date, URL and path. isImageFile judges by the name alone through ImageUtil.
 */
package jp.co.cyrera.backlog.dto.subversion;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.util.ImageUtil;

/**
 * リポジトリのファイルかディレクトリ 1 つ。path はリポジトリのルートからのパス。
 */
public class RepositoryEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * SVNNodeKind の名前 (none, file, dir, unknown)。getKind は revision_change.path_type に保存する
	 * 1 文字 (ファイル F、ディレクトリ D、ほかは空)。
	 */
	public enum Kind {
		/**
		 * Both none and unknown map to the empty code, so the stored letter cannot tell them
		 * apart; only file and dir give a distinct letter.
		 */
		none(""), file("F"), dir("D"), unknown("");

		private final String kind;

		private Kind(String kind) {
			this.kind = kind;
		}

		public String getKind() {
			return kind;
		}
	}

	private String name;
	/**
	 * Null until set, so code that calls getKind().getKind() needs a kind to have been assigned
	 * first.
	 */
	private Kind kind;
	private long size;
	/** 最後に変更されたリビジョン */
	private long revision;
	private String author;
	private Date date;
	private String url;
	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Kind getKind() {
		return kind;
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return 名前の拡張子が画像のものなら true
	 */
	public boolean isImageFile() {
		// Passes name straight to ImageUtil, so the result depends on name having been set; what a
		// null name returns is decided by ImageUtil.
		return ImageUtil.isImageFileName(name);
	}
}
