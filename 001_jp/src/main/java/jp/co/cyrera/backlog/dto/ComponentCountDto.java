/*
 * Extends a component with counts in four states (open, in progress, resolved, closed) and turns
 * them into whole percentages. Each count getter maps null to 0, so the sums below never fail on a
 * null count. Percentages are truncated, and the later ones fall back to "what remains", so open,
 * progress, resolved and closed always add up to 100.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.entity.Component;

public class ComponentCountDto extends Component {

  private static final long serialVersionUID = -3626413593873988419L;

  /**
   * Sums through the getters, so a null count counts as zero.
   */
  public Integer getCountAll() {
    return getCountOpen().intValue() + getCountProgress().intValue() + getCountResolved().intValue() + getCountClosed().intValue();
  }

  /**
   * Names of the columns that hold the four counts.
   */
  public static final String countOpen_COLUMN     = "count_open";
  public static final String countProgress_COLUMN = "count_progress";
  public static final String countResolved_COLUMN = "count_resolved";
  public static final String countClosed_COLUMN   = "count_closed";

  private Integer            countOpen            = new Integer(0);

  public Integer getCountOpen() {
    if (countOpen == null) {
      return 0;
    } else {
      return countOpen;
    }
  }

  public void setCountOpen(Integer countOpen) {
    this.countOpen = countOpen;
  }

  private Integer countProgress = new Integer(0);

  public Integer getCountProgress() {
    if (countProgress == null) {
      return 0;
    } else {
      return countProgress;
    }
  }

  public void setCountProgress(Integer countProgress) {
    this.countProgress = countProgress;
  }

  private Integer countResolved = new Integer(0);

  public Integer getCountResolved() {
    if (countResolved == null) {
      return 0;
    } else {
      return countResolved;
    }
  }

  public void setCountResolved(Integer countResolved) {
    this.countResolved = countResolved;
  }

  private Integer countClosed = new Integer(0);

  public Integer getCountClosed() {
    if (countClosed == null) {
      return 0;
    } else {
      return countClosed;
    }
  }

  public void setCountClosed(Integer countClosed) {
    this.countClosed = countClosed;
  }

  public int getOpenPercent() {
    if (getCountAll() == 0)
      return 0;

    return calcPercent(getCountOpen());
  }

  /**
   * When nothing is resolved or closed, progress takes all that open leaves, so truncation loss
   * lands here. For example, with open 1 and progress 2, open is 33 and progress is 67, not 66.
   */
  public int getProgressPercent() {
    if (getCountAll() == 0)
      return 0;

    if (getCountClosed() <= 0 && getCountResolved() <= 0)
      return 100 - getOpenPercent();
    return calcPercent(getCountProgress());
  }

  /**
   * Gets its own share only when something is closed; otherwise it takes the remainder. For
   * example, with open 1, progress 1, resolved 1 and closed 0, resolved is 100 - 33 - 33 = 34.
   */
  public int getResolvedPercent() {
    if (getCountAll() == 0)
      return 0;

    if (getCountClosed() > 0) {
      return calcPercent(getCountResolved());
    }
    return 100 - getOpenPercent() - getProgressPercent();
  }

  /**
   * Closed is always the remainder. With no counts at all it returns 100, so getNotClosedPercent
   * gives 0.
   */
  public int getClosedPercent() {
    if (getCountAll() == 0)
      return 100;

    return 100 - getOpenPercent() - getProgressPercent() - getResolvedPercent();
  }

  /**
   * Truncates rather than rounds, so 2 of 3 gives 66.
   */
  private int calcPercent(Integer coutValue) {
    if (coutValue == null || coutValue.intValue() == 0)
      return 0;

    return (int) ((coutValue.doubleValue() / getCountAll().doubleValue()) * 100);
  }

  public int getNotClosedPercent() {
    return 100 - getClosedPercent();
  }

  public int getNotClosedCount() {
    return (getCountAll() - getCountClosed());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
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
