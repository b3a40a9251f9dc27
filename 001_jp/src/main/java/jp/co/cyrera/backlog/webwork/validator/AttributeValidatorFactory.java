/*
 * Builds the ordered list of XWork field validators for one custom attribute definition.
 * getValidators adds a version check, then a required check when the definition asks for one, then
 * the type-specific checks from createSubValidators. It then wraps every validator through
 * ValidatorTransformer, so each is bound to the attribute's label and the form field name. The
 * nested subclasses for each attribute kind override createSubValidators and, where an empty value
 * needs a different test, createRequiredValidator. The Search variants replace getValidators to
 * drop the required check, make the version check optional, and check each end of a range value
 * separately.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.FieldValidator;
import com.opensymphony.xwork.validator.validators.DateRangeFieldValidator;
import com.opensymphony.xwork.validator.validators.RequiredFieldValidator;
import com.opensymphony.xwork.validator.validators.RequiredStringValidator;
import com.opensymphony.xwork.validator.validators.StringLengthFieldValidator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeDef;
import jp.co.cyrera.backlog.util.DateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.time.DateUtils;

/**
 * attributeの階層ごとに抽象化してみる
 */
abstract class AttributeValidatorFactory<T extends AttributeDef> {
	/**
	 * Regular expression that the formatted number must match: an optional minus sign, one to
	 * eight integer digits, then optionally a dot with up to four fraction digits. For example
	 * "-12345678.1234" matches, while "123456789" and "1.23456" do not.
	 */
	private static final String NUMERIC_EXPRESSION = "(-)?[0-9]{1,8}(\\.[0-9]{0,4})?";

	/**
	 * DecimalFormat pattern without grouping and with a long run of optional fraction digits. The
	 * text handed to NUMERIC_EXPRESSION therefore keeps the digits that the four-digit limit must
	 * catch; for example 1.23456 formats as "1.23456" and is rejected rather than rounded to a
	 * passing value.
	 */
	private static final String NUMERIC_FORMAT = "#.##############";

	/**
	 * The version check comes first and uses the definition's last-update time in milliseconds, so
	 * getUpdated() must not be null or a NullPointerException is thrown. The returned list holds
	 * the wrappers, not the validators first added.
	 */
	List<FieldValidator> getValidators(T attributeDef, String fieldName) {
		List<FieldValidator> ret = new ArrayList<FieldValidator>();
		VersionValidator version = new VersionValidator();
		version.setMessageKey("err.attribute.version");
		version.setVersion(attributeDef.getUpdated().getTime());
		ret.add(version);
		// The required validator's class comes from the subclass hook, so text and list attributes
		// can treat an empty string or an empty selection as missing.
		if (attributeDef.isRequired()) {
			FieldValidator required = createRequiredValidator();
			required.setMessageKey("err.attribute.required");
			ret.add(required);
		}
		// The base hook returns null, and CollectionUtils.isNotEmpty treats null as empty, so an
		// attribute without extra checks ends up with only the version and required checks.
		List<FieldValidator> subValidators = createSubValidators(attributeDef);
		if (CollectionUtils.isNotEmpty(subValidators))
			ret.addAll(subValidators);
		// CollectionUtils.transform replaces each element in place, so after this step every entry
		// is an AttributeValidatorSupport that pushes the label before its inner check runs.
		Transformer transFormer = new ValidatorTransformer(attributeDef.getLabel(), fieldName);
		CollectionUtils.transform(ret, transFormer);
		return ret;
	}

	FieldValidator createRequiredValidator() {
		return new RequiredFieldValidator();
	}

	/**
	 * Default hook that adds no checks; getValidators accepts null here as well as an empty list.
	 */
	List<FieldValidator> createSubValidators(T attributeDef) {
		return null;
	}

	/**
	 * Text attributes get a length check on top of the common ones: single-line text is limited to
	 * 255 characters and sentence text to ISSUE_MAX_LENGTH.
	 */
	static class TextValidatorFactory extends AttributeValidatorFactory<TextAttributeDef> {
		/**
		 * Upper length bound shared by sentence text and by the free "other" text of list
		 * attributes.
		 */
		static final int ISSUE_MAX_LENGTH = 0x3FFFFF;

		@Override
		List<FieldValidator> createSubValidators(TextAttributeDef attributeDef) {
			List<FieldValidator> ret = new ArrayList<FieldValidator>();
			StringLengthFieldValidator length = new StringLengthFieldValidator();
			// Required text must have at least one character, so an empty string fails both the
			// required check and the length check.
			if (attributeDef.isRequired())
				length.setMinLength(1);
			else
				length.setMinLength(0);
			if (attributeDef.isSentence())
				length.setMaxLength(ISSUE_MAX_LENGTH);
			else
				length.setMaxLength(255);
			length.setMessageKey("err.attribute.text.length");
			ret.add(length);
			return ret;
		}

		/**
		 * RequiredStringValidator replaces the base RequiredFieldValidator so that an empty
		 * string, not only null, counts as missing.
		 */
		@Override
		FieldValidator createRequiredValidator() {
			return new RequiredStringValidator();
		}
	}

	/**
	 * Numeric attributes get an optional min/max check from the definition, then a
	 * conversion-error check, then the digit-format check, in that order.
	 */
	static class NumericValidatorFactory extends AttributeValidatorFactory<NumericAttributeDef> {
		@Override
		List<FieldValidator> createSubValidators(NumericAttributeDef attributeDef) {
			List<FieldValidator> ret = new ArrayList<FieldValidator>();
			if (attributeDef.isRangeCheckRequired()) {
				DoubleRangeFieldValidator range = new DoubleRangeFieldValidator();
				// The format only changes how the bounds are shown in messages; the comparison
				// itself uses the Double values.
				range.setFormat(NumericAttributeDef.getFormat());
				range.setMin(attributeDef.getMin());
				range.setMax(attributeDef.getMax());
				// A NaN bound means that side is open: DoubleRangeFieldValidator ignores NaN in
				// setMin and setMax, and the message key names only the bound that exists. For
				// example, min NaN with max 100 selects "err.attribute.numeric.range.max".
				boolean isMinNaN = Double.isNaN(attributeDef.getMin());
				boolean isMaxNaN = Double.isNaN(attributeDef.getMax());
				String messageKey = null;
				if (isMinNaN) {
					messageKey = "err.attribute.numeric.range.max";
				} else if (isMaxNaN) {
					messageKey = "err.attribute.numeric.range.min";
				} else {
					messageKey = "err.attribute.numeric.range.minmax";
				}
				range.setMessageKey(messageKey);
				ret.add(range);
			}
			// Reads a flag set during type conversion, so input that could not be converted is
			// reported with its own message.
			FieldValidator conversion = new ConversionErrorValidator();
			conversion.setMessageKey("err.attribute.numeric.conversion");
			ret.add(conversion);
			DoubleFormatFieldValidator format = getDoubleFormatValidator("err.attribute.numeric.format");
			ret.add(format);
			return ret;
		}
	}

	/**
	 * Date attributes follow the numeric pattern: an optional range from the definition, a
	 * conversion-error check, then the fixed default date window.
	 */
	static class DateValidatorFactory extends AttributeValidatorFactory<DateAttributeDef> {
		@Override
		List<FieldValidator> createSubValidators(DateAttributeDef attributeDef) {
			List<FieldValidator> ret = new ArrayList<FieldValidator>();
			if (attributeDef.isRangeCheckRequired()) {
				DateRangeFieldValidator range = new DateRangeFieldValidator();
				// Bounds are wrapped so that their toString prints in the attribute's date format
				// when shown in the error message; a null bound stays null.
				range.setMax(wrapDate(attributeDef.getMax()));
				range.setMin(wrapDate(attributeDef.getMin()));
				// A null date plays the role that NaN plays for numbers: that side is open, and
				// the message key names only the other bound.
				boolean isMinNaN = (attributeDef.getMin() == null);
				boolean isMaxNaN = (attributeDef.getMax() == null);
				String messageKey = null;
				if (isMinNaN) {
					messageKey = "err.attribute.date.range.max";
				} else if (isMaxNaN) {
					messageKey = "err.attribute.date.range.min";
				} else {
					messageKey = "err.attribute.date.range.minmax";
				}
				range.setMessageKey(messageKey);
				ret.add(range);
			}
			FieldValidator conversion = new ConversionErrorValidator();
			conversion.setMessageKey("err.attribute.date.conversion");
			ret.add(conversion);
			// The default window applies even when the definition sets no range, so every date
			// must fall within the window built in getDefaultDateRangeValidator.
			DateRangeFieldValidator defaultRange = getDefaultDateRangeValidator("err.attribute.date.invalid");
			ret.add(defaultRange);
			return ret;
		}

		static Date wrapDate(Date date) {
			if (date == null) return null;
			return new WithFormatDate(date, DateAttributeDef.getFormat());
		}

		/**
		 * Date copy whose toString uses the supplied DateFormat. The time value is copied at
		 * construction, so later changes to the source date are not seen.
		 */
		static class WithFormatDate extends Date {
			private static final long serialVersionUID = 7510537179138738849L;
			DateFormat fmt;

			WithFormatDate(Date date, DateFormat fmt) {
				super(date.getTime());
				this.fmt = fmt;
			}

			@Override
			public String toString() {
				return fmt.format(this);
			}
		}
	}

	/**
	 * List attributes check the free "other" text and the selected items. Single-choice lists also
	 * get a check that at most one value was given.
	 */
	static class ListValidatorFactory extends AttributeValidatorFactory<ListAttributeDef> {
		@Override
		List<FieldValidator> createSubValidators(ListAttributeDef attributeDef) {
			List<FieldValidator> ret = new ArrayList<FieldValidator>();
			// When free input is allowed, the other text may be empty or up to ISSUE_MAX_LENGTH
			// long; otherwise any non-empty other text is an error.
			if (attributeDef.isAllowInput()) {
				StringLengthFieldValidator length = new OtherTextStringLengthFieldValidator();
				length.setMinLength(0);
				length.setMaxLength(TextValidatorFactory.ISSUE_MAX_LENGTH);
				length.setMessageKey("err.attribute.list.other.length");
				ret.add(length);
			} else {
				OtherTextNullValidator isNull = new OtherTextNullValidator();
				isNull.setMessageKey("err.attribute.list.other.notnull");
				ret.add(isNull);
			}
			// Item check configured with the definition's own item list.
			SubListFieldValidator item = new SubListFieldValidator();
			item.setItems(attributeDef.getItems());
			item.setMessageKey("err.attribute.list.contains");
			ret.add(item);
			// Only single-choice lists get the single-value check; multi-choice lists accept any
			// number of selections.
			if (!attributeDef.isMultiple()) {
				FieldValidator single = new SingleListFieldValidator();
				single.setMessageKey("err.attribute.list.notsingle");
				ret.add(single);
			}
			return ret;
		}

		/**
		 * RequiredListValidator passes when either an item is selected or other text is given.
		 */
		@Override
		FieldValidator createRequiredValidator() {
			return new RequiredListValidator();
		}
	}

	/**
	 * Wraps each plain FieldValidator in AttributeValidatorSupport and sets the label, a blank
	 * default message and the field name. The field name passes through the wrapper to the inner
	 * validator.
	 */
	static class ValidatorTransformer implements Transformer {
		private Class<FieldValidator> clazz = FieldValidator.class;
		private String label;
		private String fieldName;

		ValidatorTransformer(String label, String fieldName) {
			this.label = label;
			this.fieldName = fieldName;
		}

		public Object transform(Object input) {
			// Validators that are already wrapped are returned unchanged, so wrapping happens at
			// most once.
			if (AttributeValidatorSupport.class.isInstance(input)) return input;
			if (clazz.isInstance(input)) {
				FieldValidator delegate = clazz.cast(input);
				AttributeValidatorSupport ret = new AttributeValidatorSupport(delegate);
				ret.setLabel(label);
				ret.setDefaultMessage("");
				ret.setFieldName(fieldName);
				return ret;
			}
			// Anything that is not a FieldValidator aborts the whole transform with an
			// IllegalArgumentException.
			throw new IllegalArgumentException("input should be instance of " + clazz.getName());
		}
	}

	/**
	 * Search input never gets a required check, and gets the version check only when
	 * versionCheckRequired was set at construction. The sub-validator and wrapping steps match the
	 * base getValidators.
	 */
	static class SearchValidatorFactory<T extends AttributeDef> extends AttributeValidatorFactory<T> {
		private boolean versionCheckRequired;

		SearchValidatorFactory(boolean versionCheckRequired) {
			this.versionCheckRequired = versionCheckRequired;
		}

		@Override
		List<FieldValidator> getValidators(T attributeDef, String fieldName) {
			List<FieldValidator> ret = new ArrayList<FieldValidator>();
			if (versionCheckRequired) {
				VersionValidator version = new VersionValidator();
				version.setMessageKey("err.attribute.version");
				version.setVersion(attributeDef.getUpdated().getTime());
				ret.add(version);
			}
			List<FieldValidator> subValidators = createSubValidators(attributeDef);
			if (CollectionUtils.isNotEmpty(subValidators))
				ret.addAll(subValidators);
			Transformer transFormer = new ValidatorTransformer(attributeDef.getLabel(), fieldName);
			CollectionUtils.transform(ret, transFormer);
			return ret;
		}
	}

	/**
	 * Numeric search values are ranges: after the conversion check, the digit-format check runs on
	 * each end through RangeValueSupport. Unlike NumericValidatorFactory, no min/max from the
	 * definition is applied.
	 */
	static class NumericSearchValidatorFactory extends SearchValidatorFactory<NumericAttributeDef> {
		NumericSearchValidatorFactory(boolean versionCheckRequired) {
			super(versionCheckRequired);
		}

		@Override
		List<FieldValidator> createSubValidators(
				NumericAttributeDef attributeDef) {
			List<FieldValidator> ret = new ArrayList<FieldValidator>();
			FieldValidator conversion = new ConversionErrorValidator();
			conversion.setMessageKey("err.attribute.numeric.conversion");
			ret.add(conversion);
			DoubleFormatFieldValidator doubleFormat = getDoubleFormatValidator("err.attribute.numeric.format");
			RangeValueSupport range = new RangeValueSupport(doubleFormat);
			// This name is forwarded to the inner format validator. ValidatorTransformer later
			// forwards the real field name through the same chain, which replaces it.
			range.setFieldName("err.attribute.numeric.format");
			ret.add(range);
			return ret;
		}
	}

	/**
	 * Date search applies the conversion check, then the default date window to each end of the
	 * range.
	 */
	static class DateSearchValidatorFactory extends SearchValidatorFactory<DateAttributeDef> {
		DateSearchValidatorFactory(boolean versionCheckRequired) {
			super(versionCheckRequired);
		}
		@Override
		List<FieldValidator> createSubValidators(
				DateAttributeDef attributeDef) {
			List<FieldValidator> ret = new ArrayList<FieldValidator>();
			FieldValidator conversion = new ConversionErrorValidator();
			conversion.setMessageKey("err.attribute.date.conversion");
			ret.add(conversion);
			DateRangeFieldValidator defaultRange = getDefaultDateRangeValidator("err.attribute.date.invalid");
			RangeValueSupport range = new RangeValueSupport(defaultRange);
			range.setFieldName("err.attribute.date.invalid");
			ret.add(range);
			return ret;
		}
	}

	/**
	 * List search checks only the selected items; no required, other-text or single-value check is
	 * added.
	 */
	static class ListSearchValidatorFactory extends SearchValidatorFactory<ListAttributeDef> {
		ListSearchValidatorFactory(boolean versionCheckRequired) {
			super(versionCheckRequired);
		}

		@Override
		List<FieldValidator> createSubValidators(ListAttributeDef attributeDef) {
			List<FieldValidator> ret = new ArrayList<FieldValidator>();
			SubListFieldValidator item = new SubListFieldValidator(true);
			item.setItems(attributeDef.getItems());
			item.setMessageKey("err.attribute.list.contains");
			ret.add(item);
			return ret;
		}
	}

	/**
	 * Window shared by date attributes and date searches. The lower bound comes from
	 * DateUtil.getDate(1000, 1, 1) and the upper from DateUtil.getDate(3000, 1, 1), each truncated
	 * to the start of its day.
	 */
	static DateRangeFieldValidator getDefaultDateRangeValidator(String messageKey) {
		DateRangeFieldValidator ret = new DateRangeFieldValidator();
		ret.setMessageKey(messageKey);
		Date min = DateUtils.truncate(DateUtil.getDate(1000, 1, 1), Calendar.DATE);
		ret.setMin(min);
		Date max = DateUtils.truncate(DateUtil.getDate(3000, 1, 1), Calendar.DATE);
		ret.setMax(max);
		return ret;
	}

	/**
	 * Builds the digit-format check from NUMERIC_FORMAT and NUMERIC_EXPRESSION; both numeric
	 * attributes and numeric searches use it.
	 */
	static DoubleFormatFieldValidator getDoubleFormatValidator(String messageKey) {
		DoubleFormatFieldValidator ret = new DoubleFormatFieldValidator();
		ret.setMessageKey(messageKey);
		ret.setFormat(NUMERIC_FORMAT);
		ret.setExpression(NUMERIC_EXPRESSION);
		return ret;
	}
}
