/*
 * Binds and reads TIMESTAMP columns through a GMT calendar, so stored values do not depend on the
 * JVM's default time zone. Non-Timestamp inputs go through DateConversionUtil to a Date and are
 * wrapped at the same millisecond.
 */
package jp.co.cyrera.backlog.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.seasar.extension.jdbc.ValueType;
import org.seasar.framework.util.DateConversionUtil;

public class UTCTimestampType
    implements ValueType{

    @Override
    public void bindValue(PreparedStatement ps, int index, Object value)
        throws SQLException {
        if(value == null){
            // Null is bound as a typed TIMESTAMP null.
            ps.setNull(index, Types.TIMESTAMP);
        } else {
            Calendar calendar = getGMTCalendar();
            Timestamp timestamp = null;
            if(value instanceof Timestamp){
                timestamp = (Timestamp) value;
            } else {
                Date date = DateConversionUtil.toDate(value, null);
                timestamp = new Timestamp(date.getTime());
            }
            // The calendar makes the driver write GMT wall-clock time, so 18:30 at UTC+9 is stored
            // as 09:30.
            ps.setTimestamp(index, timestamp, calendar);
        }
    }

    @Override
    public Object getValue(ResultSet resultSet, int index)
        throws SQLException {
        // Reading with the same GMT calendar reverses bindValue and returns the instant that was
        // written.
        return resultSet.getTimestamp(index, getGMTCalendar());
    }

    @Override
    public Object getValue(ResultSet resultSet, String columnName)
        throws SQLException {
        return resultSet.getTimestamp(columnName, getGMTCalendar());
    }

    /**
     * UTCTimeType uses this too. Each call builds a new Calendar, so no Calendar instance is
     * shared between binds on different threads.
     */
    static Calendar getGMTCalendar(){
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }

}
