/*
 * Converts between request strings and java.sql.Time for OGNL type conversion: a Time target
 * parses the first value, and any other target renders a Time with toString.
 */
package jp.co.cyrera.backlog.webwork;

import java.lang.reflect.Member;
import java.sql.Time;
import java.util.Map;

import ognl.DefaultTypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimeConverter extends DefaultTypeConverter {

	private static final Log LOG = LogFactory.getLog(TimeConverter.class);
	
    private Time parse(Object object) {
        try {
        	// Time.valueOf needs hh:mm:ss, e.g. "09:05:00"; "9:05" has no seconds and throws
        	// IllegalArgumentException.
        	return Time.valueOf(object.toString());
        	
        } catch (Exception e) {
        	if (LOG.isDebugEnabled()) {
        		String message = "TimeConverter - [parse]: Exception catched when parsing - " + e.getMessage();
				LOG.debug(message);
        	}
        	// Every failure, including a NullPointerException from a null element, is rethrown
        	// unchecked.
        	throw new RuntimeException(e);
        	
        }
    }

    public Object convertValue(Map context, Object object, Class type) {
        Object element = null;

        if (object instanceof Object[]) {
            Object[] array = (Object[]) object;
            if (array.length > 0) {
                element = array[0];
            }
        } else {
            element = object;
        }

        if(type == Time.class){
        	return parse(element);
        }
        else{
        	// A non-Time element throws ClassCastException; the result has the same hh:mm:ss form
        	// that parse accepts.
        	return ((Time)element).toString();
        }
    }

    public Object convertValue(Map context, Object target, Member member, String name, Object object, Class type) {
        return convertValue(context, object, type);
    }
}
