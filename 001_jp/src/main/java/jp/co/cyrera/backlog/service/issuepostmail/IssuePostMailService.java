package jp.co.cyrera.backlog.service.issuepostmail;

import com.ozacc.mail.Mail;

import java.io.InputStream;
import java.text.ParseException;

import jp.co.cyrera.backlog.entity.IssuePostMailLog;

import org.json.JSONException;

/**
 * 課題投稿メールボックス用のサービスインターフェイス
 */
public interface IssuePostMailService {

  /**
   * メールを解析して課題投稿に必要な情報を作成する
   * 
   * @param inputStream 対象のMimeメール
   * @param jobQueueId メールID
   * @param envelopeRecipientAddress エンベロープの宛先アドレス
   * @return 登録に必要な情報を格納したコンテキスト情報
   */
  public IssuePostMailContext analyzeMail(InputStream inputStream, Long jobQueueId,
      String envelopeRecipientAddress);

  /**
   * 課題を登録する
   * 
   * @param context コンテキスト
   */
  public void addIssue(IssuePostMailContext context);

  /**
   * 登録差し戻しメールを返信する
   * 
   * @param context コンテキスト
   * @return 差し戻しメール
   * @throws JSONException
   * @throws ParseException
   */
  public Mail sendErrorMail(IssuePostMailContext context)
      throws JSONException, ParseException;

  /**
   * 予期しない例外発生時にログ情報を作成する
   * 
   * @param context コンテキスト
   * @param t 発生例外
   * @return 作成した課題投稿メールログ
   */
  public IssuePostMailLog addUnexpectedErrorLog(IssuePostMailContext context,
      RuntimeException t);

}
