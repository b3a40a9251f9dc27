/*
 * Holds an optional begin and end date and offers them as Date or SQL Timestamp values. The
 * "unshifted" variants pass a date through the locale context's unShiftTimeZone. The "next day"
 * variants add one day to the end. A null endpoint stays null in every conversion.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;

public class DateRange implements Serializable, Range<Date> {

  private static final long serialVersionUID = 1733809183610388082L;

  private Date begin;
  private Date end;

  private LocaleContext localeContext;

  public Date getBegin() {
    return begin;
  }

  public void setBegin(Date begin) {
    this.begin = begin;
  }

  public Date getEnd() {
    return end;
  }

  public void setEnd(Date end) {
    this.end = end;
  }

  /**
   * Fetched from the current locale context on first use and then kept, so later conversions reuse
   * that context even if the current one changes.
   */
  public LocaleContext getLocaleContext() {
    if (localeContext == null) {
      localeContext = LocaleUtil.getCurrentLocaleContext();
    }
    return localeContext;
  }

  public void setLocaleContext(LocaleContext localeContext) {
    this.localeContext = localeContext;
  }

  public DateRange() {
    this(null, null);
  }

  public DateRange(Date begin, Date end) {
    this.begin = begin;
    this.end = end;
  }

  @Override
  public Date getBeginValue() {
    return getBegin();
  }

  @Override
  public Date getEndValue() {
    return getEnd();
  }

  public Date getBeginUnshifted() {
    return begin != null ? getLocaleContext().unShiftTimeZone(begin) : null;
  }

  public Timestamp getBeginUnshiftedTimestamp() {
    return begin != null ? new Timestamp(getBeginUnshifted().getTime()) : null;
  }

  public Date getEndUnshifted() {
    return end != null ? getLocaleContext().unShiftTimeZone(end) : null;
  }

  public Timestamp getEndUnshiftedTimestamp() {
    return end != null ? new Timestamp(getEndUnshifted().getTime()) : null;
  }

  public Date getEndNextDay() {
    return end != null ? DateUtil.addDate(end, 1) : null;
  }

  /**
   * The time zone shift is undone first, and the day is then added to the unshifted end.
   */
  public Date getEndUnshiftedNextDay() {
    return end != null ? DateUtil.addDate(getEndUnshifted(), 1) : null;
  }

  public Timestamp getEndUnshiftedNextDayTimestamp() {
    return end != null ? new Timestamp(DateUtil.addDate(getEndUnshifted(), 1).getTime()) : null;
  }

  /**
   * Compares only begin and end and ignores the locale context; two ranges whose endpoints are
   * both null are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DateRange)) {
      return false;
    }
    DateRange castObj = (DateRange) obj;

    Date tBegin = castObj.getBegin();
    Date tEnd = castObj.getEnd();

    return ((tBegin == null && begin == null) || (tBegin != null && tBegin.equals(begin)))
        && ((tEnd == null && end == null) || (tEnd != null && tEnd.equals(end)));
  }

  /**
   * Consistent with equals: a null endpoint counts as 0, and begin is weighted by 31.
   */
  @Override
  public int hashCode() {
    return 31 * (begin == null ? 0 : begin.hashCode()) + (end == null ? 0 : end.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("begin=").append(begin);
    sb.append(",");
    sb.append("end=").append(end);
    return sb.toString();
  }
}
