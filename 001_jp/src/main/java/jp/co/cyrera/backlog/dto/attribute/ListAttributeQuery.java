/*
 * Turns submitted choice-id strings into integer ids for a search on a list attribute, and builds
 * the matching Lucene query. The constructor drops blank and non-numeric strings and treats `-1`
 * as a request for records with no value. That request is kept in `unset` rather than among the
 * ids. `getSearchQuery` ORs one term per id together with, when `unset` is set, a filtered
 * match-all clause on the same field. The JSON form and `isQueryEmpty` look only at the ids.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.lucene.FieldFilter;
import jp.co.cyrera.backlog.util.ArrayUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.json.JSONArray;

/**
 * 選択リスト型の属性を使って検索するためのクエリ情報を扱うDTOクラスです。
 * <p>
 * 複数の値を受け入れるため、IDの配列を扱います。
 * </p>
 */
public class ListAttributeQuery extends AttributeQuery
{

    /**
     * 未設定を表す選択肢IDです。
     */
    public static final int UNSET_LIST_ID = -1;

    private static final long serialVersionUID = 2946008173023392263L;

    private static final String JSON_FORMAT = "\"attributeId\": %d, \"value\" : %s";

    /**
     * インデックスの種類です。
     */
    public static final Field.Index INDEX = Field.Index.ANALYZED;

    /**
     * 当属性に紐づく値のIDです。配列となります。
     */
    private List<Integer> identities;

    /**
     * 内部コンストラクタです。
     * @param attributeId
     * @param typeId
     * @param version
     * @param identities
     */
    ListAttributeQuery(Integer attributeId, Integer typeId, Long version, String[] identities)
    {
        // The superclass receives the raw array before any filtering.
        super(attributeId, typeId, version, identities);

        // filter first
        identities = ArrayUtil.removeNullOrEmpty(identities);

        // Sized by the filtered array, which holds at most one entry per accepted id.
        this.identities = new ArrayList<Integer>(identities.length);
        for (String element : identities) {
            try {
                // Strings that are not integers are silently ignored. For example, {"3", "-1",
                // "x"} gives ids [3] with `unset` true.
                int val = Integer.parseInt(element);
                // 未設定だった場合はそのマーカーを追加する。
                // 未設定マーカーはプロパティとして保持する。
                if (val == UNSET_LIST_ID) {
                    // The `unset = false` initializer runs before this constructor body even
                    // though it is declared below, so this assignment is not overwritten.
                    this.unset = true;
                } else {
                    this.identities.add(val);
                }
            } catch (NumberFormatException ignore) {
            }
        }
    }

    /**
     * 未設定を 選択肢のクエリに含めたかどうか。
     */
    private boolean unset = false;

    /**
     * 未設定のレコードを含むかどうかを取得します。
     * 
     * @return 未設定かどうか。
     */
    public boolean isUnset()
    {
        return this.unset;
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.JSONSupport#getJSONBody()
     */
    @Override
    protected String getJSONBody()
    {
        // Only the ids are written; the `unset` marker does not appear in the JSON.
        return String.format(JSON_FORMAT, this.getAttributeId(), new JSONArray(this.identities).toString());
    }

    /**
     * (non Javadoc)
     * 
     * @see jp.co.cyrera.backlog.dto.attribute.JSONQueryable#isQueryEmpty()
     */
    @Override
    public boolean isQueryEmpty()
    {
        // The `unset` flag is not considered, so a query built from {"-1"} alone reports empty.
        return CollectionUtils.isEmpty(this.identities);
    }

    /**
     * 選択肢IDのリストを取得します。
     * @return 選択肢IDのリスト
     */
    public List<Integer> getIdentities()
    {
        return this.identities;
    }

    /**
     * 
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeQuery#getSearchQuery()
     */
    @Override
    public Query getSearchQuery()
    {
        // Every clause is SHOULD, so a document matches when it has any listed id or, if
        // requested, falls under the unset clause. With no ids and no `unset` the query has no
        // clauses.
        BooleanQuery container = new BooleanQuery();
        String name = this.toIndexName();
        for (Integer iddentity : this.identities) {
            // The term text is the id's decimal string under the field name from `toIndexName`.
            Term term = new Term(name, String.valueOf(iddentity));
            container.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
        }

        // 未設定もクエリに含める。
        if (this.unset) {
            // A match-all narrowed by a FieldFilter on the same field name adds the unset case as
            // one more alternative beside the id terms.
            FilteredQuery unset =
                    new FilteredQuery(new MatchAllDocsQuery(), new FieldFilter(name, false));
            container.add(unset, BooleanClause.Occur.SHOULD);
        }
        return container;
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
        // Double dispatch: the visitor's overload for this list query type is chosen at compile
        // time.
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
        // Returns the live id list, not a copy.
        return this.identities;
    }
}
