package jp.co.cyrera.backlog.service;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.GanttGroup;
import jp.co.cyrera.backlog.dto.GanttItem;
import jp.co.cyrera.backlog.entity.User;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Gantt data per project or per user, as flat items, as groups, or as a spreadsheet workbook.
 */
public interface GanttService {

	/**
	 * プロジェクトのガントチャートを取得する。
	 *
	 * @param currentUser 現在のユーザ
	 * @param projectId
	 * @param start 開始時点
	 * @param end 終了時点
	 * @param statusId 状態IDで絞り込み
	 * @return ガントチャート
	 */
	List<GanttItem> getGanttItems(User currentUser, Integer projectId, Date start, Date end,
			Integer[] statusId);
	/**
	 * ガントチャートをグループ単位で取得する(プロジェクト単位)。
	 *
	 * @param projectId
	 * @param start 開始時点
	 * @param end 終了時点
	 * @param grouping
	 * @param statusId
	 * @param useParentChildIssue
	 * @return ガントチャート
	 */
	List<GanttGroup> getGanttGroups(User currentUser, Integer projectId, Date start, Date end,
			int grouping, Integer[] statusId, boolean useParentChildIssue);
	/**
	 * Returns an HSSFWorkbook, the binary .xls format, for the caller to write.
	 */
	HSSFWorkbook exportXls(User currentUser, Integer projectId, Date start, Date end,
			int grouping, Integer[] statusId, boolean useParentChildIssue);

	/**
	 * ユーザ単位のガントチャートを取得する。
	 *
	 * @param currentUser 現在のユーザ
	 * @param targetUser 対象ユーザ
	 * @param start 開始時点
	 * @param end 終了時点
	 * @param statusId 状態IDで絞り込み
	 * @return ガントチャート
	 */
	List<GanttItem> getUserGanttItems(User currentUser, User targetUser,
			Date start, Date end, Integer[] statusId);
	/**
	 * ガントチャートをグループ単位で取得する(ユーザ単位)。
	 *
	 * @param currentUser 現在のユーザ
	 * @param targetUser 対象ユーザ
	 * @param start 開始時点
	 * @param end 終了時点
	 * @param grouping
	 * @param statusId
	 * @return ガントチャート
	 */
	List<GanttGroup> getUserGanttGroups(User currentUser, User targetUser, Date start, Date end,
			int grouping, Integer[] statusId);
	/**
	 * The same export for one user's chart. Unlike the project export it takes no sub-issue flag.
	 */
	HSSFWorkbook exportUserXls(User currentUser, User targetUser, Date start, Date end,
			int grouping, Integer[] statusId);
}
