/*
 * One issue's date attribute value, parsed from the first submitted string or copied from a stored
 * row; its text and context forms are derived from the date.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import jp.co.cyrera.backlog.entity.IssueAttributeValue;

import org.apache.commons.lang.StringUtils;

public class DateAttributeValue extends AttributeValue {

	private static final long serialVersionUID = 2090435474957818729L;

	private Date date;

	DateAttributeValue(Integer attributeId, Integer attributeTypeId, Long attributeVersion, String[] origin) {
		super(attributeId, attributeTypeId, attributeVersion, origin);

	    String val = getOriginFirstString();
    	// Empty input leaves date null without error; a parse failure sets the conversion error
    	// flag and also leaves date null.
    	if (StringUtils.isNotEmpty(val)) {
			DateFormat sdf = DateAttributeDef.getFormat();
			try {
				setDate(sdf.parse(val));
			} catch (ParseException e) {
	      if (log.isDebugEnabled()) log.debug("値のフォーマットが不正なため、設定をスキップします。" + val);
				setConversionError(true);
			}
		}
	}

	DateAttributeValue(IssueAttributeValue value) {
		super(value);
		setDate(value.getDate());
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public <T> void accept(AttributeValueVisitor<T> visitor, T data) {
		visitor.visit(this, data);
	}

	@Override
	public Object getContextValue() {
		return getDate();
	}

	@Override
	public String getTextValue() {
		// Returns an empty string for a null date, so isValueEmpty reports the value as empty.
		return date == null ? "" : DateAttributeDef.getFormat().format(date);
	}

}
