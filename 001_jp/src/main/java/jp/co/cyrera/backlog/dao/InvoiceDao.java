package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.Invoice;

public interface InvoiceDao {

  static final Class<?> BEAN = Invoice.class;

  void insert(Invoice invoice);

  void delete(Invoice invoice);

  void update(Invoice invoice);

  /**
   * 請求ごとのステータスを非排他的に更新する
   *
   * @param billingId  請求ID
   * @param fromStatus 更新前請求状態
   * @param toStatus   更新後請求状態
   * @return 更新されたレコードの数
   */
  static final String updateStatus_ARGS = "billingId, fromStatus, toStatus";

  static final String updateStatus_SQL_FILE = null;

  int updateStatus(Integer billingId, Integer fromStatus, Integer toStatus);
}
