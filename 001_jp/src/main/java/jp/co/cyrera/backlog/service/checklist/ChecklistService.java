package jp.co.cyrera.backlog.service.checklist;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Space;

/**
 * Changes one checklist entry in an issue description and returns the issue comment recorded for
 * that change.
 */
public interface ChecklistService {

    /**
     * 課題の詳細に記述されたチェックリストの状態を変更して課題のコメントを登録します。
     * @param issue          確認・変更に使う課題のインスタンス
     * @param checklistIndex 確認・変更するチェックリストのインデックス
     * @param isChecked      変更後のチェックリストの状態
     * @return 挿入した課題コメント
     */
    Comment changeChecklistInIssueDescription(Space space, Issue issue, int checklistIndex, boolean isChecked);

}
