/*
 * Converts SQL TIME values through GMT for Seasar's JDBC layer. bindValue writes null as a typed
 * TIME null. Any other value is written as a java.sql.Time, and non-Time inputs are first turned
 * into a Date by DateConversionUtil. Both getValue overloads read with the same GMT calendar, so a
 * read returns the instant that was bound.
 */
package jp.co.cyrera.backlog.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;

import org.seasar.extension.jdbc.ValueType;
import org.seasar.framework.util.DateConversionUtil;

public class UTCTimeType
    implements ValueType{

    @Override
    public void bindValue(PreparedStatement ps, int index, Object value)
        throws SQLException {
        if(value == null){
            // Binding a typed null gives the driver the column type even though there is no value.
            ps.setNull(index, Types.TIME);
        } else {
            Time t = null;
            if(value instanceof Time){
                t = (Time) value;
            } else {
                Date date = DateConversionUtil.toDate(value, null);
                t = new Time(date.getTime());
            }
            // With the GMT calendar the driver writes the instant as GMT wall-clock time. A JVM at
            // UTC+9 holding 09:00 local time stores 00:00.
            ps.setTime(index, t, UTCTimestampType.getGMTCalendar());
        }
    }

    @Override
    public Object getValue(ResultSet resultSet, int index)
        throws SQLException {
        return resultSet.getTime(index, UTCTimestampType.getGMTCalendar());
    }

    @Override
    public Object getValue(ResultSet resultSet, String columnName)
        throws SQLException {
        return resultSet.getTime(columnName, UTCTimestampType.getGMTCalendar());
    }

}
