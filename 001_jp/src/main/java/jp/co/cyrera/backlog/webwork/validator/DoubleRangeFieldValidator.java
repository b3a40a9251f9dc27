/*
 * Range check on Double values built on XWork's AbstractRangeValidator, which compares the field
 * value with the bounds from the comparator methods. getMinText and getMaxText give display text
 * for messages, formatted by the optional NumberFormat.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.validators.AbstractRangeValidator;

import java.text.NumberFormat;

public class DoubleRangeFieldValidator extends AbstractRangeValidator {
    private Double max;
    private Double min;
    private NumberFormat format;

    public Double getMax() {
        return max;
    }

    /**
     * NaN leaves the bound unchanged (null unless set earlier), so that side stays open. Passing a
     * null Double throws NullPointerException when it is unboxed.
     */
    public void setMax(Double max) {
    	if (!Double.isNaN(max)) this.max = max;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
    	if (!Double.isNaN(min)) this.min = min;
    }
    /**
     * Returns an empty string when there is no bound, so message templates never print "null".
     */
    public String getMaxText() {
    	if (max == null) return "";
    	if (format != null) return format.format(max);
    	return max.toString();
    }

    public String getMinText() {
    	if (min == null) return "";
    	if (format != null) return format.format(min);
    	return min.toString();
    }

    // 表示のみに使われる.
    public void setFormat(NumberFormat format) {
        this.format = format;
    }

	@Override
	protected Comparable<Double> getMaxComparatorValue() {
		return max;
	}

	@Override
	protected Comparable<Double> getMinComparatorValue() {
		return min;
	}
}
