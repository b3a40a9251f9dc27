package jp.co.cyrera.backlog.dto.activity;

import java.io.Serializable;

/**
 * プロジェクト活動アクティビティの抽象インターフェース
 */
public interface Activity extends Serializable {

  /**
   * アクティビティIDを取得する
   * 
   * @return アクティビティID
   */
  public Long getId();

  /**
   * JSON形式に変換する
   * 
   * @return アクティビティのJSON表現
   */
  public String toJson();

  /**
   * 通知対象のアクティビティか判定する
   * 
   * @return true：通知が設定されている、false：通知が設定されていない
   */
  public boolean isNotification();

  /**
   * 通知対象アクティビティの通知理由を返す
   * 
   * @return 通知理由
   */
  public Integer getNotificationReson();
}
