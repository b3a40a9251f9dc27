package jp.co.cyrera.backlog.service.issuepostmail;

import com.opensymphony.xwork.TextProvider;

import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindIssuePostMailLogCondition;
import jp.co.cyrera.backlog.entity.IssuePostMailLog;
import jp.co.cyrera.backlog.entity.IssuePostMailSource;

import org.json.JSONException;

/**
 * 課題投稿メールログ用のサービスインターフェイス
 */
public interface IssuePostMailLogService {

  /**
   * 条件を指定してログを取得する
   * 
   * @param condition 検索条件
   * @return ログ情報のリスト
   */
  public List<IssuePostMailLog> findByCondition(FindIssuePostMailLogCondition condition);

  /**
   * ログIDからログを取得する
   * 
   * @param id ログID
   * @return 取得した課題投稿メールログ
   */
  public IssuePostMailLog getLogById(Integer id);

  /**
   * ログIDからメールソースを取得する
   * 
   * @param id ログID
   * @return 取得したメールソース。ない場合はNullになる
   */
  public IssuePostMailSource getMailSourceByIssuePostMailLogId(Integer id);

  /**
   * メールソースの出力を行う
   * 
   * @param out 出力先
   * @param mailSource メールソース
   */
  public void outputMailSource(OutputStream out, IssuePostMailSource mailSource);

  /**
   * メールログJSONのエラー情報をパースし、可読なエラー文字列に変換する
   * 
   * @param errors エラーJSON
   * @param textProvider 文字列管理インターフェイス
   * @return エラー文字列のリスト
   * @throws JSONException
   * @throws ParseException
   */
  public List<String> getErrorLog(String errors, TextProvider textProvider)
      throws JSONException, ParseException;

  /**
   * @return the logLimitDays
   */
  public Integer getLogLimitDays();

}
