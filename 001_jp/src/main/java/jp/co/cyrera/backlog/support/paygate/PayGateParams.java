/*
 * Carries payment gateway fields as plain strings: goods name, card number, expiry month and year,
 * profile and transaction ids, reply code and hash result. getExpiryDate combines the expiry year
 * and month into a Date through DateUtil.monthEnd.
 */
package jp.co.cyrera.backlog.support.paygate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyrera.backlog.util.DateUtil;

public class PayGateParams {

  private String goodsName;
  private String cardNumber;
  private String expiryMonth;
  private String expiryYear;
  private String profileId;
  private String transactionId;
  private String replyCode;
  private String hashResult;

  public String getGoodsName() {
    return goodsName;
  }

  public void setGoodsName(String goodsName) {
    this.goodsName = goodsName;
  }

  public String getCardNumber() {
    return cardNumber;
  }

  public void setCardNumber(String cardNumber) {
    this.cardNumber = cardNumber;
  }

  public String getExpiryMonth() {
    return expiryMonth;
  }

  public void setExpiryMonth(String expiryMonth) {
    this.expiryMonth = expiryMonth;
  }

  public String getExpiryYear() {
    return expiryYear;
  }

  public void setExpiryYear(String expiryYear) {
    this.expiryYear = expiryYear;
  }
  /**
   * 月末時刻を返す。
   */
  public Date getExpiryDate() {
      // The year field takes the first four characters, so expiryYear must have four digits. A
      // two-digit year leaves no month to parse, and the parse fails. Because the parser is
      // lenient by default, a month such as 13 rolls into the next year instead of failing.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
      try {
          return DateUtil.monthEnd(sdf.parse(expiryYear + expiryMonth));
      } catch (ParseException e) {
          // A missing or malformed year or month causes a ParseException, which is rethrown
          // unchecked. A null field concatenates to text such as "null07" and also ends up here.
          throw new RuntimeException(e);
      }
  }

  public String getProfileId() {
    return profileId;
  }

  public void setProfileId(String profileId) {
    this.profileId = profileId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getReplyCode() {
    return replyCode;
  }

  public void setReplyCode(String replyCode) {
    this.replyCode = replyCode;
  }

  public String getHashResult() {
    return hashResult;
  }

  public void setHashResult(String hashResult) {
    this.hashResult = hashResult;
  }

  @Override
  public String toString() {
    // goodsName is not part of this text.
    return "PayGateParams [cardNumber=" + cardNumber + ", expireMonth=" + expiryMonth
        + ", expireYear=" + expiryYear + ", profileId=" + profileId + ", transactionId="
        + transactionId + ", replyCode=" + replyCode + ", hashResult=" + hashResult + "]";
  }

}
