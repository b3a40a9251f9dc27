/*
 * Holds a gateway subscription reply: reply code, message and transaction id, which are read-only
 * after construction.
 */
package jp.co.cyrera.backlog.support.paygate;

public class PayGateSubscriptionResponse {

  private String replyCode;

  private String transactionId;

  private String replyMessage;

  public String getReplyCode() {
    return replyCode;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public String getReplyMessage() {
    return replyMessage;
  }

  /**
   * In the argument order, the message comes before the transaction id.
   */
  public PayGateSubscriptionResponse(String replyCode, String replyMessage, String transactionId) {
    this.replyCode = replyCode;
    this.replyMessage = replyMessage;
    this.transactionId = transactionId;
  }

  /**
   * Only the exact code "0000" counts as success. A null code or any other code is a failure.
   */
  public boolean isSuccess() {
    return "0000".equals(replyCode);
  }

}
