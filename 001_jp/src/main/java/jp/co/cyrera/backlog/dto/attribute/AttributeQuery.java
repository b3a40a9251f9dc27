/*
 * Base for a search condition on one custom attribute. It holds the type id and the raw request
 * strings, and subclasses turn them into a Lucene Query. Callers can use isQueryEmpty to treat the
 * condition as matching everything. accept dispatches into an AttributeQueryVisitor by concrete
 * type.
 */
package jp.co.cyrera.backlog.dto.attribute;

import jp.co.cyrera.backlog.util.ArrayUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.search.Query;

/**
 * 検索用の属性パラメータを保持するクラス
 * @see AttributeValue
 *
 */
public abstract class AttributeQuery extends AttributeValidationSupport {

    private static final long serialVersionUID = -6681735974079757694L;

    private static final String JSON_FORMAT = "\"attributeId\": %d, " +
    "\"value\" : \"%s\"";
    /**
     * The logger is named after the concrete subclass, since getClass returns the runtime type.
     */
    protected Log log = LogFactory.getLog(getClass());

    private Integer attributeTypeId;

    private String[] origin;

    AttributeQuery(Integer attributeId, Integer attributeTypeId, Long attributeVersion, String[] origin) {
        this.attributeTypeId = attributeTypeId;
        this.origin = origin;
        setAttributeId(attributeId);
        setAttributeVersion(attributeVersion);
    }

    /**
     * Reads only the first of the raw request values.
     */
    protected String getOriginFirstString() {
        return ArrayUtil.getFirstString(origin);
    }

    public Integer getAttributeTypeId() {
        return attributeTypeId;
    }

    /**
     * 中身が空かどうか。値がなくインデックスの検索では全件ヒットとみなすべきかどうかの判断に使う
     * @return
     */
    public abstract boolean isQueryEmpty();

    /**
     * 中身をQueryオブジェクトにする。
     * @return
     */
    public abstract Query getSearchQuery();


    /**
     * 内部を特定のタイプに変換するためのvisitor
     * @param visitor
     * @param data
     */
    public abstract <T> void accept(AttributeQueryVisitor<T> visitor, T data);


    /**
     * 全文テキスト検索のデフォルトテキストを取得。
     * @return テキスト検索でない場合はnull
     */
    public String getTextValue() {
        return null;
    }

    @Override
    protected String getJSONBody(){
        // Writes attributeId and the text value. The text value is null unless a subclass
        // overrides getTextValue.
        return String.format(JSON_FORMAT, getAttributeId(), escape(getTextValue()));
    }

    /**
     * サーチ用インデックス名を決定する
     * @return
     */
    protected String toIndexName() {
        // For example, attribute 7 gives "attribute_7". An unknown type id throws
        // NullPointerException.
        return AttributeType.get(attributeTypeId).toIndexName(getAttributeId());
    }


}
