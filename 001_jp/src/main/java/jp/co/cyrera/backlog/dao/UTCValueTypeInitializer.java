/*
 * When built with true, switches Seasar's value-type registry to the GMT converters and logs which
 * mode was chosen. ValueTypes.registerValueType is static, so the change reaches every later bind
 * and read in the JVM, not just this instance.
 */
package jp.co.cyrera.backlog.dao;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.extension.jdbc.ValueType;
import org.seasar.extension.jdbc.types.ValueTypes;

public class UTCValueTypeInitializer {

    private static final Log LOGGER =
        LogFactory.getLog(UTCValueTypeInitializer.class);

    private final boolean enable;

    public UTCValueTypeInitializer(boolean enable){
        if(enable){
            // bind and read date/time values in GMT
            ValueType utcTimestampType = new UTCTimestampType();
            ValueType utcTimeType = new UTCTimeType();
            // java.util.Date, Calendar and Timestamp all map to the timestamp converter; only Time
            // uses the TIME converter.
            ValueTypes.registerValueType(Date.class, utcTimestampType);
            ValueTypes.registerValueType(Calendar.class, utcTimestampType);
            ValueTypes.registerValueType(Timestamp.class, utcTimestampType);
            ValueTypes.registerValueType(Time.class, utcTimeType);
            if(LOGGER.isInfoEnabled()){
                LOGGER.info("UTCValueTypeInitializer is enabled");
            }
        } else if(LOGGER.isInfoEnabled()) {
            LOGGER.info("UTCValueTypeInitializer is disabled");
        }
        this.enable = enable;
    }

    /**
     * Reports only the constructor flag, not what ValueTypes currently holds.
     */
    public boolean isEnable(){
        return enable;
    }
}
