/*
 * Serializable record of one changed path, holding the change type, the node kind and, when the
 * change was a copy, the copy source.
 */
package jp.co.cyrera.backlog.dto.subversion;

import java.io.Serializable;

/**
 * リビジョンで変更されたパス 1 つ。コピー・移動のときはコピー元のパスとリビジョンを持つ。
 */
public class RevisionChangedPath implements Serializable {
	private static final long serialVersionUID = 1L;

	/** svn log の変更種別。getType は revision_change.change_type に保存する 1 文字。 */
	public enum Type {
		/**
		 * Each constant maps to a distinct one-letter code, so the stored letter identifies the
		 * type exactly.
		 */
		added("A"), modified("M"), deleted("D"), replaced("R");

		private final String type;

		private Type(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	private String path;
	private Type type;
	private String copyPath;
	/**
	 * Primitive long, so it reads 0 when no copy source was set; copyPath being null is what shows
	 * that there was no copy.
	 */
	private long copyRevision;
	/**
	 * Reuses RepositoryEntry.Kind, so its codes F, D and empty apply here too.
	 */
	private RepositoryEntry.Kind kind;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getCopyPath() {
		return copyPath;
	}

	public void setCopyPath(String copyPath) {
		this.copyPath = copyPath;
	}

	public long getCopyRevision() {
		return copyRevision;
	}

	public void setCopyRevision(long copyRevision) {
		this.copyRevision = copyRevision;
	}

	public RepositoryEntry.Kind getKind() {
		return kind;
	}

	public void setKind(RepositoryEntry.Kind kind) {
		this.kind = kind;
	}
}
