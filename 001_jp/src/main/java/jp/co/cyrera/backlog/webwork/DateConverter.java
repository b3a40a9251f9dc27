/*
 * Converts between request strings and Date values with the strict yyyy/MM/dd pattern, for OGNL
 * type conversion. Both convertValue overloads take the first element when given an array, then
 * parse when the target type is Date and format otherwise.
 */
package jp.co.cyrera.backlog.webwork;

import java.lang.reflect.Member;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import ognl.DefaultTypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateConverter extends DefaultTypeConverter {

	private static final Log LOG = LogFactory.getLog(DateConverter.class);

	/**
	 * Shared by parsing and formatting, so a formatted value parses back unchanged.
	 */
	private String pattern = "yyyy/MM/dd";

    private Date parse(Object object) {
        // A new SimpleDateFormat is built on each call because its instances are not thread-safe.
        DateFormat sdf = new SimpleDateFormat(pattern);

        Date d = null;
        try {
        	sdf.setLenient(false); // 整合性のない日付（存在しない日付）はエラーにする。
        	d = sdf.parse((String) object); // String オブジェクトは常に入ってくる想定。
        } catch (ParseException e) {
        	if (LOG.isDebugEnabled()) {
        	    LOG.debug("DateConverter - [parse]: Exception catched when parsing - " + e.getMessage());
        	}
        	// The ParseException is rethrown unchecked, so input such as a dash-separated date
        	// fails instead of yielding null.
        	throw new RuntimeException(e);
        }
        return d;
    }

    public Object convertValue(Map context, Object object, Class type) {
        Object element = null;

        // An empty array leaves element null.
        if (object instanceof Object[]) {
            Object[] array = (Object[]) object;
            if (array.length > 0) {
                element = array[0];
            }
        } else {
            element = object;
        }

        if(type == Date.class){
        	return parse(element);
        }
        else{
            DateFormat sdf = new SimpleDateFormat(pattern);
            // DateFormat.format accepts a Date or a Number of milliseconds; any other object
            // throws IllegalArgumentException.
            return sdf.format(element);
        }
    }

    /**
     * Target, member and property name are ignored; only the value and target type matter.
     */
    public Object convertValue(Map context, Object target, Member member, String name, Object object, Class type) {
        return convertValue(context, object, type);
    }
}
