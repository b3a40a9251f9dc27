/*
 * Holds the choice ids stored for one issue's list attribute, plus an optional "other" text.
 * Values are built either from submitted id strings or from stored IssueAttributeValue rows. In
 * the row form, a row whose identity equals Integer.MAX_VALUE and whose text is non-empty supplies
 * the "other" text instead of an id. The value counts as empty only when it has neither ids nor
 * other text. It is written to JSON with an error flag and, when present, the other text, and
 * `asContext` adds the other text under a fixed key.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.IssueAttributeValue;
import jp.co.cyrera.backlog.util.ArrayUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

/**
 * 選択リスト型の属性値を扱うためのDTOクラスです。
 * <p>
 * 選択肢IDの配列を扱います。
 * あわせて「その他」選択時に入力された値を other テキストとして保持します。
 * </p>
 */
public class ListAttributeValue extends AttributeValue
{

    public static final String OTHER_TEXT_CONTEXT_KEY = "ListAttributeValue_otherText";

    private static final String JSON_FORMAT = "\"attributeId\": %d, \"value\" : %s, \"error\": %b";

    /**
     * 「その他」の選択肢を示す固定値です。
     */
    public static final Integer OTHER_TEXT_IDENTITY = Integer.MAX_VALUE;

    private static final long serialVersionUID = 4772786555766314254L;

    /**
     * 選択肢IDの配列です。
     */
    private List<Integer> identities;

    /**
     * 「その他」選択時に入力されたテキストです。
     */
    private String otherText;

    /**
     * 
     * @param attributeId
     * @param attributeTypeId
     * @param attributeVersion
     * @param identities
     */
    ListAttributeValue(Integer attributeId, Integer attributeTypeId, Long attributeVersion,
            String[] identities)
    {
        // The raw strings go to the superclass before filtering.
        super(attributeId, attributeTypeId, attributeVersion, identities);

        // filter first
        identities = ArrayUtil.removeNullOrEmpty(identities);

        List<Integer> buf = new ArrayList<Integer>(identities.length);
        for (String element : identities) {
            try {
                // Non-numeric strings are dropped. Unlike the query class, `-1` has no special
                // meaning here and is kept as an id.
                buf.add(Integer.parseInt(element));
            } catch (NumberFormatException ignore) {
            }
        }
        this.setIdentities(buf);
    }

    /**
     * IssueAttributeValue のアレイから当クラスを生成します。
     * @param ivalues IssueAttributeValue
     */
    ListAttributeValue(IssueAttributeValue[] ivalues)
    {
        // Rows are visited in array order.
        super(ivalues);
        List<Integer> buf = new ArrayList<Integer>(ivalues.length);
        for (IssueAttributeValue value : ivalues) {
            // テキスト設定があって、identity が other のキーの場合はその他テキストとして保持する。
            if (StringUtils.isNotEmpty(value.getText())
                    && value.getIdentity().intValue() == OTHER_TEXT_IDENTITY.intValue()) {
                // If several rows qualify, the last one's text wins.
                this.setOtherText(value.getText());
            } else {
                // Rows with empty text are kept as ids, even when their identity is the "other"
                // marker.
                buf.add(value.getIdentity());
            }
        }
        this.setIdentities(buf);
    }

    /**
     * 選択肢ID のリストを返します。
     * 設定された値を変更不可のリストとして返します。
     * @return 選択肢ID のリスト
     */
    public List<Integer> getIdentities()
    {
        // Wraps the stored list read-only; the wrapper reflects the stored list and does not copy
        // it.
        return Collections.<Integer> unmodifiableList(this.identities);
    }

    /**
     * 選択肢ID を保持します。
     * @param identities 選択肢ID
     */
    public void setIdentities(List<Integer> identities)
    {
        // Stores the given list reference as is; `getContextValue` returns this same list.
        this.identities = identities;
    }

    /**
     * "その他" のテキスト(String)を取得します。
     * <p>
     * 選択肢のうち　"その他"(Otherキー)　選択時のテキスト。
     * </p>
     * @return other テキスト
     */
    public String getOtherText()
    {
        return this.otherText;
    }

    /**
     * "その他" のテキスト(String)を設定します。
     * @param otherText 設定テキスト
     */
    public void setOtherText(String otherText)
    {
        this.otherText = otherText;
    }

    /**
     * 「その他」のテキスト指定が存在するかどうかを返します。
     * @return 設定していたら true
     */
    public boolean hasOtherText()
    {
        // Null and "" both count as no other text.
        return StringUtils.isNotEmpty(this.otherText);
    }

    /**
     * 値が空かどうかを判定します。
     * <p>
     * 選択肢IDが空、その他テキストの指定も無い場合に true が返ります。
     * </p>
     * @return 値が空
     */
    @Override
    public boolean isValueEmpty()
    {
        // A value with no ids but with other text, for example "misc", is not empty.
        return CollectionUtils.isEmpty(this.identities) && StringUtils.isEmpty(this.otherText);
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.JSONSupport#getJSONBody()
     */
    @Override
    protected String getJSONBody()
    {
        final JSONArray jsonArray = new JSONArray(this.identities);
        // The format string grows only when other text exists, and the argument list grows in
        // step, so placeholders and arguments stay aligned.
        StringBuilder buf = new StringBuilder(JSON_FORMAT);
        List<Object> args = new ArrayList<Object>();
        args.add(this.getAttributeId());
        args.add(jsonArray.toString());
        args.add(this.isError());
        if (this.hasOtherText()) {
            // The text is escaped before it goes between the literal quotes.
            buf.append(", \"otherText\": \"%s\"");
            args.add(escape(this.otherText));
        }

        // Any `%` in the other text is passed as an argument, not as part of the format, so it is
        // printed literally.
        return String.format(buf.toString(), args.toArray());
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeValue#getContextValue()
     */
    @Override
    public Object getContextValue()
    {
        // Returns the stored list itself, not the read-only view from `getIdentities`.
        return this.identities;
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeValue#asContext()
     */
    @Override
    public Map<Object, Object> asContext()
    {
        Map<Object, Object> ret = super.asContext();
        // Put even when the other text is null, so the key is always present in the context.
        ret.put(OTHER_TEXT_CONTEXT_KEY, this.otherText);
        return ret;
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeValue#accept(jp.co.cyrera.backlog.dto.attribute.AttributeValueVisitor,
     *      java.lang.Object)
     */
    @Override
    public <T> void accept(AttributeValueVisitor<T> visitor, T data)
    {
        // Double dispatch to the visitor's overload for list values.
        visitor.visit(this, data);
    }
}
