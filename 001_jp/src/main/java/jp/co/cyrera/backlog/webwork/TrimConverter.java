/*
 * Trims the first submitted value for OGNL type conversion and renders other values with toString.
 */
package jp.co.cyrera.backlog.webwork;

import com.opensymphony.webwork.util.WebWorkTypeConverter;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TrimConverter extends WebWorkTypeConverter {

    @Override
    public Object convertValue(Map context, Object o, Class toClass) {
        // Any String[] is trimmed and returned as a String whatever toClass is, e.g. {" abc "}
        // gives "abc"; an empty array gives null.
        if (o instanceof String[]) {
            return convertFromString(context, (String[]) o, toClass);
        } else if (toClass.equals(String.class)) {
            return convertToString(context, o);
        }
        // Input that is not an array, with a target other than String, goes to the default
        // WebWorkTypeConverter handling.
        return super.convertValue(context, o, toClass);
    }

    public Object convertFromString(Map context, String[] values, Class toClass) {
        if (values.length > 0) {
            return StringUtils.trim(values[0]);
        } else {
            return null;
        }
    }

    public String convertToString(Map context, Object o) {
        if (o == null) {
            return null;
        } else {
            return o.toString();
        }
    }
}
