/*
 * Holds a numeric search range for one attribute, built from two submitted strings, and turns it
 * into a Lucene range query. A blank bound becomes null, meaning open. An unparseable bound also
 * becomes null and sets the conversion error flag. Bounds are encoded by `toQueryString` into
 * fixed-width strings prefixed M or P, so that string order matches numeric order. The range query
 * searches inclusively on those encoded strings.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.NumberRange;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.search.ConstantScoreRangeQuery;
import org.apache.lucene.search.Query;
import org.json.JSONArray;

/**
 * 数値型の属性を使って検索するためのクエリ情報を扱う DTO クラス。
 */
public class NumericAttributeQuery extends AttributeQuery
{
    private static final long serialVersionUID = -2464550888780487683L;

    /**
     * 検索用文字列に変換できる値の上限です。
     */
    private static final int NUMBER_MAX = 100000000;

    private static final String JSON_FORMAT = "\"attributeId\": %d, \"value\" : %s";

    /**
     * 検索範囲を指定する NumberRange を保持します。
     */
    private NumberRange range;

    /**
     * `origin` must hold at least two elements: index 0 is the lower bound and index 1 is the
     * upper bound.
     */
    public NumericAttributeQuery(Integer attributeId, Integer attributeTypeId, Long attributeVersion, String[] origin)
    {
        super(attributeId, attributeTypeId, attributeVersion, origin);
        this.range = new NumberRange(toDouble(origin[0]), toDouble(origin[1]));
    }

    private Double toDouble(String val)
    {
        // 空文字列はそのまま無視する。
        if (StringUtils.isEmpty(val)) {
            // `log` comes from the superclass.
            if (this.log.isDebugEnabled()) {
                this.log.debug("値が空なため、設定をスキップします。" + val);
            }
            return null;
        }

        try {
            // May return infinities or NaN for inputs like "NaN", since only NumberFormatException
            // is caught.
            return NumberUtils.createDouble(val);
        } catch (NumberFormatException e) {
            if (this.log.isDebugEnabled()) {
                this.log.debug("値のフォーマットが不正なため、設定をスキップします。" + val);
            }
            // The bound is still left null, so an invalid input also widens the range on that
            // side.
            this.setConversionError(true);
            return null;
        }
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.dto.JSONSupport#getJSONBody()
     */
    @Override
    protected String getJSONBody()
    {
        final List<String> list = new ArrayList<String>(2);
        // Both positions are always filled; a null bound becomes "". For example, begin 3 with no
        // end gives ["3", ""].
        addRangeValue(list, 0, range.getBegin());
        addRangeValue(list, 1, range.getEnd());
        return String.format(JSON_FORMAT, this.getAttributeId(), new JSONArray(list).toString());
    }

    private void addRangeValue(List<String> list, int index, Number value) {
        final NumberFormat format = NumericAttributeDef.getFormat();
        if (value != null) {
            list.add(index, format.format(value));
        } else {
            list.add(index, "");
        }
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.attribute.JSONQueryable#isQueryEmpty()
     */
    @Override
    public boolean isQueryEmpty()
    {
        // Empty only when both bounds are absent.
        return range.getBegin() == null && range.getEnd() == null;
    }

    /**
     * 保持している範囲を取得します。
     * @return 範囲
     */
    public NumberRange getRange()
    {
        return this.range;
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeQuery#getSearchQuery()
     */
    @Override
    public Query getSearchQuery()
    {
        String name = this.toIndexName();
        String lowerVal = toNullOrString(range.getBegin());
        String upperVal = toNullOrString(range.getEnd());
        // Both ends are inclusive; a null end leaves that side unbounded.
        return new ConstantScoreRangeQuery(name, lowerVal, upperVal, true, true);
    }

    private static String toNullOrString(Number number)
    {
        if (number == null) {
            return null;
        }
        return toQueryString(number);
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeQuery#accept(jp.co.cyrera.backlog.dto.attribute.AttributeQueryVisitor,
     *      java.lang.Object)
     */
    @Override
    public <T> void accept(AttributeQueryVisitor<T> visitor, T data)
    {
        visitor.visit(this, data);
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.attribute.JSONQueryable#getContextValue()
     */
    @Override
    protected Object getContextValue()
    {
        return this.range;
    }

    /**
     * 数値型の場合の検索Queryへ設定する範囲値の文字列に変換します。
     * <p>
     * 範囲値比較で文字列として正しく比較できるよう、負の値には +100000000 の加算をして "M" を、
     * それ以外には "P" を前置します。
     * </p>
     * @param number 変換元
     * @return 範囲値比較べに適した表現の文字列
     */
    public static final String toQueryString(Number number)
    {
        // Fixed width of eight integer and four fraction digits, so encoded values compare
        // correctly as strings.
        DecimalFormat format = new DecimalFormat("00000000.0000");

        // 負の数は上限値を加算して正の値に補正する。
        if (number.doubleValue() < 0) {
            // Shifts negatives by 100000000, and "M" sorts before "P", so order is kept. For
            // example, -5 becomes "M99999995.0000" and -6 becomes "M99999994.0000".
            BigDecimal added = new BigDecimal(NUMBER_MAX).add(new BigDecimal(number.doubleValue()));
            // -100000000 maps to "M00000000.0000"; anything lower throws.
            if (added.compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalArgumentException(number
                        + "がシステムで許容出来る値の範囲を越えています");
            }
            return "M" + format.format(added);
        } else {
            // Non-negatives must stay below 100000000, so 1.5 gives "P00000001.5000" while
            // 100000000 throws.
            if (new BigDecimal(NUMBER_MAX).compareTo(new BigDecimal(number.doubleValue())) <= 0) {
                throw new IllegalArgumentException(number
                        + "がシステムで許容出来る値の範囲を越えています");
            }
            return "P" + format.format(number);
        }
    }
}
