package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Space;

/**
 * Issue index kept per space. Search results come back as Integer arrays of issue ids.
 */
public interface IndexService {
	/**
	 * 指定スペースの全チケットをインデックスに登録する。
	 *
	 * @param space
	 */
	public void indexingSpace(Space space);

	/**
	 * 指定チケットをインデックスに登録する。
	 *
	 * @param space
	 * @param issue
	 */
	public void indexingIssue(Space space, Issue issue);

	/**
	 * 指定チケットをインデックスに登録する。
	 *
	 * @param space
	 * @param issues
	 */
	public void indexingIssues(Space space, List<Issue> issues);

	/**
	 * 指定チケットをインデックスから削除する。
	 *
	 * @param space
	 * @param issues
	 */
	public void deleteIndex(Space space, List<Issue> issues);

	/**
	 * 指定文字列を検索し、該当するチケットIDを全て返却する。
	 * 指定文字列で全文検索し、その後該当数が多いデータを対象に厳密検索を行う。
	 * ここで「該当数」とは同一チケットIDのデータがメモリ上に存在する数のことをいう。
	 */
	public Integer[] findQueryAsIssueId(Space space, String query);

	/**
	 * 指定スペースのインデックスを削除する
	 *
	 */
	public void clearSpaceIndex(Integer spaceId);

	/**
	 * Adds a sort field on top of the attribute queries. The overload below omits it.
	 */
	public Integer[] findAttributeQueryAsIssueId(Space space, List<AttributeQuery> attQueries,
			Integer[] issueId, String sort);

	public Integer[] findAttributeQueryAsIssueId(Space space, List<AttributeQuery> attQueries,
			Integer[] issueId);

	/**
	 * Takes issue ids that were already found and returns them ordered by sortKey.
	 */
	public Integer[] findAttributeQuerySortAsIssueId(Space space, Integer[] issueIds, String sortKey);

	/**
	 * 指定したものが groonga にインデックスとされているかどうかを返します.
	 *
	 * @param space
	 * @param fieldName
	 * @return groonga にインデックスとして登録されていれば true, されていなければ false を返します.
	 *         例外発生時などで情報が取得できない場合は true を返します.
	 */
	public boolean hasFieldIndexed(Space space, String fieldName);
}
