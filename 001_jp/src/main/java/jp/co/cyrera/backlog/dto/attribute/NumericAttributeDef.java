/*
 * Turns a numeric attribute's property JSON into a definition with optional lower and upper
 * bounds, an optional initial value and an optional unit. A missing number is held as NaN and a
 * missing unit as "". The constructor validates after reading: the bounds must be ordered, and the
 * initial value must lie within whichever bounds exist. Both JSON outputs are built by
 * `doBuildJson`, which emits only the present values. The display form escapes the unit and is
 * wrapped by `appendJSON`; the property form only JSON-quotes it.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.Attribute;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課題属性数値クラス
 */
public class NumericAttributeDef extends AttributeDef
{

    private static final long serialVersionUID = 144551002173346921L;

    /**
     * 数値の下限
     */
    private double min;

    /**
     * 数値の上限
     */
    private double max;

    /**
     * 初期値
     */
    private double initialValue;

    /**
     * 単位
     */
    private String unit;
    
    
    /**
     * #.####
     */
    private static final String NUMERIC_FORMAT = "#.####";

    /**
     * Throws JSONException if the property JSON does not parse; every key is optional.
     */
    NumericAttributeDef(Attribute attr)
    	throws JSONException
    {
        super(attr);
        
        // コンストラクタでバリエーションチェックまで実施
        validateJson(attr);
        
        final JSONObject jsonObject = new JSONObject(attr.getPropertyJson());
        this.min = jsonObject.optDouble("min"); // 対象がなければ NaN
        this.max = jsonObject.optDouble("max"); // 対象がなければ NaN
        this.initialValue = jsonObject.optDouble("initialValue"); // 対象がなければ NaN
        this.unit = jsonObject.optString("unit"); // 対象がなければ空文字
        
        // Runs after all four fields are set, since each check reads several of them.
        checkConsistency();
    }
    
    private void checkConsistency()
    {
        // Applies only when both bounds exist and needs min strictly below max, so min 5 with max
        // 5 fails.
        if (!Double.isNaN(this.min) && !Double.isNaN(this.max) && this.min >= this.max) {
            // 最大、最小の不整合
            throw new AttributeRuntimeException("err.attribute.numeric.min.invalid");
        }
        // Each existing bound is checked on its own. With min 0 and no max, an initial value of -1
        // fails the min check; equal to a bound is allowed.
        if (isRangeCheckRequired() && !Double.isNaN(this.initialValue)) {
            if (!Double.isNaN(this.min) && this.initialValue < this.min) {
                // 上下限の範囲チェックで範囲外の初期値が設定されている。
                throw new AttributeRuntimeException("err.attribute.numeric.initial.min");
            }
            if (!Double.isNaN(this.max) && this.initialValue > this.max) {
                throw new AttributeRuntimeException("err.attribute.numeric.initial.max");
            }
        }

    }

    /**
     * 数値の下限を返す。
     * 
     * @return 数値の下限
     */
    public double getMin()
    {
        return this.min;
    }

    /**
     * 数値の上限を返す。
     * 
     * @return 数値の上限
     */
    public double getMax()
    {
        return this.max;
    }
    
    public boolean isRangeCheckRequired()
    {
        // True when at least one bound is set.
        return !(Double.isNaN(this.min) && Double.isNaN(this.max));
    }

    /**
     * 初期値を返す。
     * 
     * @return 初期値
     */
    public double getInitialValue()
    {
        return this.initialValue;
    }
    
    public static final NumberFormat getFormat()
    {
        // Returns a new DecimalFormat each call, since DecimalFormat instances are not
        // thread-safe. "#.####" keeps up to four fraction digits, so 1.23456 formats as "1.2346"
        // and 2.0 as "2".
        return new DecimalFormat(NUMERIC_FORMAT);
    }


    /**
     * 単位を返す。
     * 
     * @return 単位
     */
    public String getUnit()
    {
        return this.unit;
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeDef#getAttributeFieldTypeId()
     */
    @Override
    public Integer getAttributeFieldTypeId()
    {
        // Fixed field type id for numeric attributes.
        return 3;
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.dto.JSONSupport#getJSONBody()
     */
    @Override
    protected String getJSONBody()
    {
        // Escaped and wrapped by `appendJSON`; returns null when no value is present.
        return appendJSON(doBuildJson(true));
    }

    private void checkAndAdd(String key, double value, StringBuilder buf, List<Object> args)
    {
        // NaN marks an absent number, which is skipped. `%f` prints six decimals, so 1.5 becomes
        // 1.500000.
        if (!Double.isNaN(value)) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append("\"" + key + "\" : %f");
            args.add(value);
        }
    }

    private void checkAndAdd(String key, String value, StringBuilder buf, List<Object> args, boolean escape)
    {
        // A null or "" unit is left out.
        if (StringUtils.isNotEmpty(value)) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append("\"" + key + "\" : \"%s\"");
            if (escape) {
                args.add(escape(value));
            } else {
                // `JSONObject.quote` adds surrounding quotes and escapes; they are stripped
                // because the format already supplies the quotes.
                final String quoted = JSONObject.quote(value);
                args.add(quoted.substring(1, quoted.length() - 1));
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeDef#toPropertyJson()
     */
    @Override
    protected String toPropertyJson()
    {
        return doBuildJson(false);
    }

    private String doBuildJson(boolean escape)
    {
        final StringBuilder buf = new StringBuilder();
        // Holds the format arguments in the same order as the placeholders appended to the buffer.
        final List<Object> args = new ArrayList<Object>(4);
        checkAndAdd("min", min, buf, args);
        checkAndAdd("max", max, buf, args);
        checkAndAdd("initialValue", initialValue, buf, args);
        checkAndAdd("unit", unit, buf, args, escape);
        String append = null;
        if (buf.length() > 0) {
            // Returns null rather than "" when nothing was added.
            append = String.format(buf.toString(), args.toArray());
        }
        return append;
    }
}
