/*
 * Extends a version with its issue counts per status (open, in progress, resolved, closed) and
 * derives integer chart percentages from them. Null counts read as zero, so totals and percentages
 * never see null. Open is always truncated from its share. Progress and resolved are truncated
 * only when a later status has issues; otherwise they take the remainder. Closed always takes what
 * is left, so the four percentages sum to 100.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.entity.Version;

public class VersionCountDto
	extends Version {

	private static final long serialVersionUID = 8981728823958770320L;

	public static final String countOpen_COLUMN = "count_open";
	public static final String countProgress_COLUMN = "count_progress";
	public static final String countResolved_COLUMN = "count_resolved";
	public static final String countClosed_COLUMN = "count_closed";

	public Integer getCountAll() {
		// Sums the four getters, which substitute 0 for null, so an unset count adds nothing.
		return (getCountOpen() + getCountProgress() + getCountResolved() + getCountClosed());
	}

	/**
	 * Starts at 0, but the setter accepts null, which the getter reads back as 0.
	 */
	private Integer countOpen = new Integer( 0 );
	/**
	 * 未対応カウントを取得します。
	 *
	 * @return 未対応カウント
	 */
	public Integer getCountOpen() {
		return ( countOpen == null ) ? 0 : countOpen;
	}

	/**
	 * 未対応カウントを設定します。
	 *
	 * @param countOpen 未対応カウント
	 */
	public void setCountOpen( Integer countOpen ) {
		this.countOpen = countOpen;
	}

	private Integer countProgress = new Integer( 0 );
	/**
	 * 処理中カウントを取得します。
	 *
	 * @return 処理中カウント
	 */
	public Integer getCountProgress() {
		return ( countProgress == null ) ? 0 : countProgress;
	}

	/**
	 * 処理中カウントを設定します。
	 *
	 * @param countProgress 処理中カウント
	 */
	public void setCountProgress( Integer countProgress ) {
		this.countProgress = countProgress;
	}

	private Integer countResolved = new Integer( 0 );
	/**
	 * 完了カウントを取得します。
	 *
	 * @return 完了カウント
	 */
	public Integer getCountResolved() {
		return ( countResolved == null ) ? 0 : countResolved;
	}

	/**
	 * 完了カウントを設定します。
	 *
	 * @param countResolved 完了カウント
	 */
	public void setCountResolved( Integer countResolved ) {
		this.countResolved = countResolved;
	}

	private Integer countClosed = new Integer( 0 );
	/**
	 * 完了（確認済み）カウントを取得します。
	 *
	 * @return 完了（確認済み）カウント
	 */
	public Integer getCountClosed() {
		return ( countClosed == null ) ? 0 : countClosed;
	}

	/**
	 * 完了（確認済み）カウントを設定します。
	 *
	 * @param countClosed 完了（確認済み）カウント
	 */
	public void setCountClosed( Integer countClosed ) {
		this.countClosed = countClosed;
	}

	//---------------------------------------------------------------------------------
	// 各ステータス別のチャートに使うパーセント
	//---------------------------------------------------------------------------------
	/**
	 * 未対応案件比率を取得します。
	 *
	 * @return 未対応案件比率
	 */
	public int getOpenPercent() {
		if ( getCountAll() == 0 ) {
			return 0;
		}
		return calcPercent( getCountOpen() );
	}

	/**
	 * 処理中案件比率を取得します。
	 *
	 * @return 処理中案件比率
	 */
	public int getProgressPercent() {
		if ( getCountAll() == 0 ) {
			return 0;
		}
		// With no resolved or closed issues, progress takes the remainder after open, leaving no
		// truncation loss. Example: open 1 and progress 2 give open 33 and progress 67.
		if ( ( getCountClosed() > 0 ) || ( getCountResolved() > 0 ) ) {
			return calcPercent( getCountProgress() );
		}
		return ( 100 - getOpenPercent() );
	}

	/**
	 * 完了案件比率を取得します。
	 *
	 * @return 完了案件比率
	 */
	public int getResolvedPercent() {
		if ( getCountAll() == 0 ) {
			return 0;
		}
		// Example: open 1, progress 1, resolved 1 and closed 0 (total 3) give open 33 and progress
		// 33, since resolved is over 0. Resolved is then 100 - 33 - 33 = 34, and closed is 0.
		if ( getCountClosed() > 0 ) {
			return calcPercent( getCountResolved() );
		}
		return ( 100 - getOpenPercent() - getProgressPercent() );
	}

	/**
	 * 完了（確認済み）案件比率を取得します。
	 *
	 * @return 完了（確認済み）案件比率
	 */
	public int getClosedPercent() {
		if ( getCountAll() == 0 ) {
			// A version with no issues reads as fully closed, so getNotClosedPercent gives 0 for
			// it.
			return 100;
		}
		// Takes whatever the other three leave, which absorbs their truncation. Example: counts 1,
		// 1, 1 and closed 3 (total 6) give 16, 16 and 16, so closed is 52.
		return ( 100 - getOpenPercent() - getProgressPercent() - getResolvedPercent() );
	}

	private int calcPercent( Integer coutValue ) {
		if ( ( coutValue == null ) || ( coutValue == 0 ) ) {
			return 0;
		}
		// Divides as doubles, multiplies by 100 and casts, which truncates toward zero. Example: 2
		// of 3 gives 66, not 67.
		return ( ( int ) ( ( double ) coutValue / ( double ) getCountAll() * 100.00 ) );
	}
	//---------------------------------------------------------------------------------

	/**
	 * 未完了の割合を取得する。
	 *
	 * @return 未完了の割合
	 */
	public int getNotClosedPercent() {
		return 100 - getClosedPercent();
	}

	/**
	 * 未完了カウントを取得する。
	 */
	public int getNotClosedCount() {
		// Counts open, in-progress and resolved issues together.
		return (getCountAll() - getCountClosed());
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// Prints the raw fields, so a null count appears here as null even though the getters
		// report 0.
		sb.append("countOpen=").append(countOpen);
		sb.append(",");
		sb.append("countProgress=").append(countProgress);
		sb.append(",");
		sb.append("countResolved=").append(countResolved);
		sb.append(",");
		sb.append("countClosed=").append(countClosed);
		sb.append(",");
		sb.append(super.toString());
		return sb.toString();
	}

}
