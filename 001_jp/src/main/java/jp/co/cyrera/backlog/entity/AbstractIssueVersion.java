/*
 * Adds the loaded Version object to the issue link base.
 */
package jp.co.cyrera.backlog.entity;

/**
 * 課題-バージョン関連の基底クラス。link_id はバージョンのID。
 */
public abstract class AbstractIssueVersion extends AbstractIssueLink {

	private static final long serialVersionUID = 1L;

	public static final int version_RELNO = 0;
	/**
	 * Pairs this row's LINK_ID column with the version's ID column for the version relation, which
	 * is numbered 0.
	 */
	public static final String version_RELKEYS = "LINK_ID:ID";

	private Version version;

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

}
