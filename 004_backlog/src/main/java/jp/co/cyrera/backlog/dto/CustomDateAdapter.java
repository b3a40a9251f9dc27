/*
 * Converts JAXB string values to and from java.util.Date as yyyy-MM-dd. A null date marshals to
 * null, and null or blank text unmarshals to null; other text is trimmed before parsing.
 */
package jp.co.cyrera.backlog.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class CustomDateAdapter extends XmlAdapter<String, Date> {

	private static final String FORMAT = "yyyy-MM-dd";

	@Override
	public String marshal(Date date) throws Exception {
		return date == null ? null : new SimpleDateFormat(FORMAT).format(date);
	}

	@Override
	public Date unmarshal(String value) throws Exception {
		return value == null || value.trim().length() == 0 ? null : new SimpleDateFormat(FORMAT).parse(value.trim());
	}
}
