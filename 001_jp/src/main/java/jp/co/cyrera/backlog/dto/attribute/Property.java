/*
 * Serializable holder of attribute settings: lower and upper numeric bounds, an initial number, a
 * date range, an integer initial shift and an initial date. Each field is a nullable object,
 * starts null, and is set and read only through its plain accessor pair. Nothing here checks that
 * numberBegin does not exceed numberEnd, or relates the shift to the date.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.dto.DateRange;

public class Property implements Serializable {

	private static final long serialVersionUID = -5126830281394721599L;

	private Double numberBegin;

	private Double numberEnd;

	private Double initialValue;

	private DateRange dateRange;

	private Integer initialShift;

	private Date initialDate;

	public void setNumberBegin(Double numberBegin) {
		this.numberBegin = numberBegin;
	}

	public Double getNumberBegin() {
		return numberBegin;
	}

	public void setNumberEnd(Double numberEnd) {
		this.numberEnd = numberEnd;
	}

	public Double getNumberEnd() {
		return numberEnd;
	}

	public void setInitialValue(Double initialValue) {
		this.initialValue = initialValue;
	}

	public Double getInitialValue() {
		return initialValue;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	public void setInitialShift(Integer initialShift) {
		this.initialShift = initialShift;
	}

	public Integer getInitialShift() {
		return initialShift;
	}

	public void setInitialDate(Date initialDate) {
		this.initialDate = initialDate;
	}

	public Date getInitialDate() {
		return initialDate;
	}

}
