/*
 * Parses the first request value as a Float and renders numbers with at most two decimals, e.g.
 * 3.14159 as "3.14" and 2.0 as "2"; an empty array gives null.
 */
package jp.co.cyrera.backlog.webwork;

import com.opensymphony.webwork.util.WebWorkTypeConverter;

import java.text.DecimalFormat;
import java.util.Map;

public class FloatConverter extends WebWorkTypeConverter {

    public Object convertFromString(Map context, String[] values, Class toClass) {
        if (values.length > 0) {
            // A non-numeric value throws NumberFormatException.
            return Float.parseFloat(values[0]);
        } else {
            return null;
        }
    }

    public String convertToString(Map context, Object o) {
        if (o == null) {
            return null;
        } else {
            return new DecimalFormat("#.##").format(o);
        }
    }
}
