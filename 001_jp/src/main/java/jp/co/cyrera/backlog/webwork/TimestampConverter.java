/*
 * Converts between request strings and java.sql.Timestamp for OGNL type conversion: a Timestamp
 * target parses the first value, and any other target renders the Timestamp with toString.
 */
package jp.co.cyrera.backlog.webwork;

import java.lang.reflect.Member;
import java.sql.Timestamp;
import java.util.Map;

import ognl.DefaultTypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimestampConverter extends DefaultTypeConverter {

	private static final Log LOG = LogFactory.getLog(TimestampConverter.class);

    private Timestamp parse(Object object) {
        Timestamp t = null;
        try {
			// Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss[.f...], so a date with no time
			// throws IllegalArgumentException.
			t = Timestamp.valueOf(object.toString());
		} catch (IllegalArgumentException e) {
        	if (LOG.isDebugEnabled()) {
        		LOG.debug("DateConverter - [parse]: Exception catched when parsing - " + e.getMessage());
        	}
        	// Only that exception is wrapped; a null element fails earlier at toString with an
        	// unwrapped NullPointerException.
        	throw new RuntimeException(e);
		}
        return t;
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

        if(type == Timestamp.class){
        	return parse(element);
        }
        else{
        	// toString always includes a fractional part, at least ".0", and its output parses
        	// back through valueOf.
        	return ((Timestamp)element).toString();
        }
    }

    public Object convertValue(Map context, Object target, Member member, String name, Object object, Class type) {
        return convertValue(context, object, type);
    }
}
