/*
 * Accumulates Lucene conditions into one BooleanQuery whose top-level clauses are all MUST,
 * optionally paired with a filter for large id sets. get() hands the result out and resets the
 * builder for reuse, and the add methods chain by returning this. createQuery separately parses
 * raw user text across one or more fields. The static helpers prepare text and timestamps in the
 * forms the index stores.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.lucene.TermFilter;
import jp.co.cyrera.backlog.util.LuceneUtil;
import jp.co.cyrera.backlog.util.PreTokenizeUtil;
import jp.co.cyrera.backlog.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.ConstantScoreRangeQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class QueryBuilder {

	private static final Log LOG = LogFactory.getLog(QueryBuilder.class);

	/**
	 * Conditions collected since the last reset. filter is set only by add(Integer[]) when the id
	 * count exceeds the clause limit.
	 */
	private BooleanQuery container;
	private Filter filter;

	public QueryBuilder() {
		reset();
	}

	/**
	 * 構築したQueryを返し、QueryBuilderをリセットします。<br>
	 */
	public Query get() {
		Query ret = null;
		if (filter != null) {
			// CachingWrapperFilter caches the filter's result per index reader, and the
			// FilteredQuery restricts container's matches to documents that pass the filter.
			ret = new FilteredQuery(container, new CachingWrapperFilter(filter));
		} else {
			ret = container;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("built query =[" + ret.toString() + "]");
		}
		// Reset after building, so later add calls do not change the query already returned.
		reset();
		return ret;
	}

	/**
	 * QueryBuilderをリセットします。<br>
	 */
	private void reset() {
		container = new BooleanQuery();
		filter = null;
	}

	public QueryBuilder add(List<AttributeQuery> queries) {
		if (CollectionUtils.isNotEmpty(queries)) {
			BooleanClause.Occur must = BooleanClause.Occur.MUST;
			for (AttributeQuery q : queries) {
				// Queries reporting themselves empty are skipped, so a list of only empty queries
				// adds nothing.
				if (!q.isQueryEmpty()) {
					container.add(q.getSearchQuery(), must);
				}
			}
		}
		return this;
	}

	/**
	 * 課題IDで課題の絞り込みを行います。<br>
	 *
	 * @param issueId
	 *            課題IDをInteger型で格納した配列
	 * @return このQueryBuilder
	 */
	public QueryBuilder add(Integer[] issueId) {
		if (ArrayUtils.isEmpty(issueId) == false) {
			// 課題の絞り込みが取りうる最大件数
			int max = BooleanQuery.getMaxClauseCount();
			// 対象となる課題数
			int length = issueId.length;

			// Up to the limit, the ids become SHOULD clauses inside a nested query that must
			// itself match, so any one id suffices; for example, ids 5 and 9 give +(id:5 id:9).
			// Above the limit a BooleanQuery would throw TooManyClauses, so a term filter is used
			// instead.
			if (length <= max) {
				// Queryによる絞り込み
				BooleanQuery base = new BooleanQuery();
				for (Integer id : issueId) {
					Term term = new Term("id", String.valueOf(id));
					base.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
				}
				container.add(base, BooleanClause.Occur.MUST);
			} else {
				// 最大件数を超える場合はFilterによる絞り込み
				Set<String> terms = new TreeSet<String>();
				for (Integer id : issueId) {
					terms.add(String.valueOf(id));
				}
				// Replaces any filter set by an earlier call, so only the last oversized id set
				// takes effect.
				filter = new TermFilter("id", terms);
			}
		}
		return this;
	}

	/**
	 * 指定フィールドに値が入っている課題を対象とする<br>
	 */
	public QueryBuilder add(String field) {
		if (StringUtils.isNotEmpty(field)) {
			// Both bounds null make an open range, which matches every document that has any term
			// in the field.
			Query range = new ConstantScoreRangeQuery(field, null, null, false, false);
			container.add(range, BooleanClause.Occur.MUST);
		}
		return this;
	}

	/**
	 * 渡された文字列を検索用クエリとしてエスケープ・小文字化を施してLuceneのQueryを構築して返す<br>
	 * 但しORやNOTはそのままにしておく
	 */
	public Query createQuery(String origin, String... field) {
		if (ArrayUtils.isEmpty(field)) {
			return null;
		}
		String unsafe = createQueryString(origin);
		Analyzer analyzer = LuceneUtil.createQueryAnalyzer();
        QueryParser parser = null;
		// With several fields, unqualified terms are searched in each of them.
		if (field.length > 1) {
		    parser = new MultiFieldQueryParser(field, analyzer);
		} else {
		    parser = new QueryParser(field[0], analyzer);
		}
		parser.setAllowLeadingWildcard(true);
		// Leading wildcards are allowed, and terms without an operator are all required.
		parser.setDefaultOperator(QueryParser.Operator.AND);

        if (LOG.isDebugEnabled()) {
			LOG.debug("parser=[" + parser + "]");
		}
        Query query = null;
		try {
			query = parser.parse(unsafe);
		} catch (ParseException e) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(e.getMessage());
			}
			// The retry lowercases the whole text first, so NOT and OR become plain words instead
			// of operators. A second parse failure is rethrown unchecked.
			try {
				String safe = createQueryString(origin.toLowerCase());
				query = parser.parse(safe);
			} catch (ParseException e1) {
				throw new RuntimeException(e1);
			}
		}
		return query;
	}

	/**
	 * 検索Queryとして使用する文字列を作成します。
	 * 該当文字がフィルターされる場合とされない場合があります。
     *
     *
	 * @param String queryStrOrg 元文字列
	 * @return String フィルタされた文字列
	 */
	final static String createQueryString(String queryStrOrg) {
		String lowered = lowerCaseExcludeOrNot(StringUtil.zen2han(queryStrOrg));
		String query = LuceneUtil.escape(lowered);
		return query;
	}

	final static String lowerCaseExcludeOrNot(String s) {
		if (s == null) {
			return "";
		}
		// The check is a plain substring test, so a word like ORDER also takes the split path.
		// Only whole tokens equal to NOT or OR stay uppercase; for example, "Foo OR Bar NOTE"
		// becomes "foo OR bar note".
		if (s.indexOf("NOT") != -1 || s.indexOf("OR") != -1) {
			ArrayList<String> result = new ArrayList<String>();
			String[] splitted = StringUtils.split(s);
			int n = splitted.length;
			for (int i = 0; i < n; i++) {
				if (splitted[i].equals("NOT") || splitted[i].equals("OR")) {
					result.add(splitted[i]);
				} else {
					result.add(splitted[i].toLowerCase());
				}
			}
			// Rejoining with single spaces collapses runs of whitespace, which the lowercase-only
			// branch keeps.
			return StringUtils.join(result, ' ');
		} else {
			return s.toLowerCase();
		}
	}

	/**
	 * Indexingおよび検索用に日本語を処理します。
	 *
	 * @param String原文
	 * @return String加工後のテキスト
	 */
	public final static String defaultString(String str) {
		// A null input becomes empty text before lowercasing and the PreTokenizeUtil step.
		return PreTokenizeUtil.tokenizeAlphanumInJapanese(StringUtils.lowerCase(StringUtils.defaultString(str)));
	}

	/**
	 * タイムスタンプをlucene上にストアできる形式に変換します。
	 *
	 * @param long epoch
	 * @return String luceneにストア後の文字列
	 */
	public final static String timeToString(long time) {
		// Second resolution gives a fixed-width yyyyMMddHHmmss string in GMT, so string order
		// matches time order in range queries.
		return DateTools.timeToString(time, DateTools.Resolution.SECOND);
	}

}
