/*
 * Builds a ChangePlanInfo step by step: each build method fills one part, and get returns the
 * result.
 */
package jp.co.cyrera.backlog.service.billing;

import java.util.Date;

import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;

public interface ChangePlanBuilder {

  void setDifferenceDueDate(Date differenceDueDate);

  public void buildDifference();

  public void buildRenewDifference();

  public void buildNext();

  public void buildAppliedOn();

  ChangePlanInfo get();
}
