/*
 * Range check on Float values for AbstractRangeValidator. Bounds are stored and returned as given,
 * with no NaN handling or display formatting; both start as null.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.validators.AbstractRangeValidator;

public class FloatRangeFieldValidator extends AbstractRangeValidator {
    Float max = null;
    Float min = null;

    public void setMax(Float max) {
        this.max = max;
    }

    public Float getMax() {
        return max;
    }

	@Override
	public Comparable<Float> getMaxComparatorValue() {
		return max;
	}

    public void setMin(Float min) {
        this.min = min;
    }

    public Float getMin() {
        return min;
    }

	@Override
	public Comparable<Float> getMinComparatorValue() {
		return min;
	}
}
