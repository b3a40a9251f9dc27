/*
 * Keeps a Lucene full-text index of issues for each space and searches it for issue ids. Indexing
 * is not done here. Indexing a whole space is passed to the space executor. Adding or removing
 * issues queues one IndexingTask or UnIndexingTask per issue on the task client. A search builds a
 * Query, either from free text or from attribute conditions, then opens the space's index
 * directory, collects the stored "id" of each hit and closes the directory again. A space whose
 * index directory holds no files gives an empty result rather than an error.
 */
package jp.co.cyrera.backlog.service.impl;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.IndexService;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.index.IndexingIssueTaskClient;
import jp.co.cyrera.backlog.service.index.IndexingSpaceExecutor;
import jp.co.cyrera.backlog.service.index.task.IndexingTask;
import jp.co.cyrera.backlog.service.index.task.UnIndexingTask;
import jp.co.cyrera.backlog.util.LuceneUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.seasar.framework.exception.IORuntimeException;

public class IndexServiceImpl extends BaseService implements IndexService {

	/**
	 * Upper bound on the hits read per search, so a search returns at most 65535 issue ids.
	 */
	public static final int NUMBER_OF_DOCUMENT = 65535;

	private static final String[] QUERY_FILEDS = new String[] { "key", "summary", "description", "comment" };

	/**
	 * ArrayUtils.add returns a new array, so this holds five fields, the four text fields followed
	 * by attribute_keyword, and QUERY_FILEDS keeps its four.
	 */
	private static final String[] ATTRIBUTE_QUERY_FILEDS = (String[]) ArrayUtils.add(QUERY_FILEDS, "attribute_keyword");

	/**
	 * Maps a space id to the filesystem directory holding that space's index; both searching and
	 * clearing go through it.
	 */
	private SpaceResourceLocatorService spaceResourceLocatorService;

	private IndexingSpaceExecutor indexingSpaceExecutor;

	private IndexingIssueTaskClient indexingIssueTaskClient;

	/**
	 * @param spaceResourceLocatorService
	 *            セットする spaceResourceLocatorService
	 */
	public void setSpaceResourceLocatorService(SpaceResourceLocatorService spaceResourceLocatorService) {
		this.spaceResourceLocatorService = spaceResourceLocatorService;
	}

	public void setIndexingSpaceExecutor(IndexingSpaceExecutor indexingSpaceExecutor) {
		this.indexingSpaceExecutor = indexingSpaceExecutor;
	}

	public void setIndexingIssueTaskClient(IndexingIssueTaskClient indexingIssueTaskClient) {
		this.indexingIssueTaskClient = indexingIssueTaskClient;
	}

	@Override
	public void indexingSpace(Space space) {
		// A null space is only logged; nothing is sent to the executor and no exception is thrown.
		if (space == null) {
			log.warn("space is null.");
			return;
		}
		indexingSpaceExecutor.execute(space);
	}

	@Override
	public void indexingIssue(Space space, Issue issue) {
		if (issue == null) {
			log.warn("issue is null.");
			return;
		}

		// The single issue is wrapped in a list so it takes the same queueing path as batch
		// indexing.
		List<Issue> issues = Arrays.asList(issue);
		addIndex(space, issues);
	}

	@Override
	public void indexingIssues(Space space, List<Issue> issues) {
		addIndex(space, issues);
	}

	@Override
	public void deleteIndex(Space space, List<Issue> issues) {
		// A null or empty list queues nothing. Each removal task carries both the issue id and the
		// space id, while IndexingTask carries only the issue id.
		if (issues == null || issues.size() == 0) {
			return;
		}
		for (Issue issue : issues) {
			indexingIssueTaskClient.addTask(new UnIndexingTask(issue.getId(), space.getId()));
		}

	}

	@Override
	public Integer[] findQueryAsIssueId(Space space, String queryStr) {
		// The licence's attribute flag decides whether attribute_keyword is searched as well as
		// the four text fields; no sort is passed, so hits come in relevance order.
		Query query = createQuery(queryStr, space.getLicence().isAttribute());
		return findQuery(space, query, null);
	}

	@Override
	public void clearSpaceIndex(Integer spaceId) {
		File spaceIndexDir = spaceResourceLocatorService.getIndexDirectory(spaceId);
		// listFiles returns null when the path cannot be listed, hence the check. Each entry
		// directly inside the directory is deleted, then the directory itself.
		if (spaceIndexDir.exists()) {
			File[] indexFiles = spaceIndexDir.listFiles();
			if (indexFiles != null) {
				for (File indexFile : indexFiles) {
					indexFile.delete();
				}
			}
			spaceIndexDir.delete();
		}
	}

	@Override
	public Integer[] findAttributeQueryAsIssueId(Space space, List<AttributeQuery> queries, Integer[] issueId, String sort) {
		QueryBuilder builder = new QueryBuilder();
		// The builder combines the attribute conditions and the given issue ids into one query,
		// and hits are ordered by the named field through a Lucene SortField.
		Query query = builder.add(queries).add(issueId).get();
		org.apache.lucene.search.Sort searchSort = new org.apache.lucene.search.Sort(new SortField(sort));
		return findQuery(space, query, searchSort);
	}

	@Override
	public Integer[] findAttributeQueryAsIssueId(Space space, List<AttributeQuery> queries, Integer[] issueId) {
		QueryBuilder builder = new QueryBuilder();
		Query query = builder.add(queries).add(issueId).get();
		return findQuery(space, query, null);
	}

	@Override
	public Integer[] findAttributeQuerySortAsIssueId(Space space, Integer[] issueId, String sort) {
		QueryBuilder builder = new QueryBuilder();
		// The sort field name goes to the builder together with the issue ids, and is also used to
		// order the hits.
		Query query = builder.add(sort).add(issueId).get();
		org.apache.lucene.search.Sort searchSort = new org.apache.lucene.search.Sort(new SortField(sort));
		return findQuery(space, query, searchSort);
	}

	private Integer[] findQuery(Space space, Query query, org.apache.lucene.search.Sort sort) {

		Directory directory = null;
		try {
			// The existence check opens and closes its own Directory. A second Directory is opened
			// here for the search and closed in finally. An IOException is rethrown as the
			// unchecked IORuntimeException.
			if (!existIndexDirectory(space.getId())) {
				return new Integer[] {};
			}
			directory = getDirectory(space.getId());
			return doFindQuery(directory, query, sort);
		} catch (IOException e) {
			throw new IORuntimeException(e);
		} finally {
			LuceneUtil.close(directory);
		}
	}

	/**
	 * Package-private and takes any Directory. The stored "id" of each hit is parsed to an
	 * Integer. The LinkedHashSet keeps hit order and drops repeats, so if two documents both store
	 * id 7, the result holds 7 once, at its first position. An IOException becomes
	 * BacklogRuntimeException with the key err.luceneData.notFound.
	 */
	Integer[] doFindQuery(Directory directory, Query query, org.apache.lucene.search.Sort sort) {
		IndexSearcher searcher = null;

		Set<Integer> results = new LinkedHashSet<Integer>();
		try {
			searcher = new IndexSearcher(directory);

			TopDocs hits;
			// A null sort means plain relevance ranking. With a sort, the filter argument is null,
			// so no filter is applied.
			if (sort != null) {
				hits = searcher.search(query, null, NUMBER_OF_DOCUMENT, sort);

			} else {
				hits = searcher.search(query, NUMBER_OF_DOCUMENT);
			}

			for (int i = 0; i < hits.scoreDocs.length; i++) {
				Document doc = searcher.doc(hits.scoreDocs[i].doc);
				Integer id = Integer.valueOf(doc.get("id"));
				results.add(id);
			}
		} catch (IOException e) {
			throw new BacklogRuntimeException("err.luceneData.notFound", e);
		} finally {
			LuceneUtil.close(searcher);
		}
		return results.toArray(new Integer[results.size()]);
	}

	@Override
	public boolean hasFieldIndexed(Space space, String field) {
		Directory directory = null;
		IndexReader reader = null;

		try {
			if (!existIndexDirectory(space.getId())) {
				return false;
			}
			directory = getDirectory(space.getId());
			reader = IndexReader.open(directory, true);
			Collection<String> names = reader.getFieldNames(IndexReader.FieldOption.INDEXED);

			return names.contains(field);
		} catch (IOException e) {
			throw new IORuntimeException(e);
		} finally {
			LuceneUtil.close(reader);
			LuceneUtil.close(directory);
		}
	}

	/**
	 * 引数に渡された課題のインデックス追加タスクを登録する
	 */
	private final void addIndex(final Space space, List<Issue> issues) {

		// A null or empty list queues nothing; otherwise one task is queued per issue, in list
		// order.
		if (issues == null || issues.size() == 0) {
			return;
		}

		for (Issue issue : issues) {
			indexingIssueTaskClient.addTask(new IndexingTask(issue.getId()));
		}
	}

	/**
	 * A directory with at least one file counts as an index. An empty directory, or one whose list
	 * returns null, does not. The Directory is closed here, so callers open their own.
	 */
	private final boolean existIndexDirectory(Integer spaceId) throws IOException {
		Directory directory = getDirectory(spaceId);
		try {
			String[] files = directory.list();
			return files != null && files.length > 0;
		} finally {
			LuceneUtil.close(directory);
		}
	}

	private final Directory getDirectory(Integer spaceId) throws IOException {
		// Each call gets a fresh Directory for the space's index path, and each caller in this
		// class closes the one it gets.
		return FSDirectory.getDirectory(spaceResourceLocatorService.getIndexDirectory(spaceId));
	}

	/**
	 * クエリを生成する
	 */
	final Query createQuery(String queryStrOrg, boolean isAttribute) {
		// The builder parses the raw text against the chosen field set: four fields, or five when
		// attributes are enabled.
		QueryBuilder builder = new QueryBuilder();
		String[] field = isAttribute ? ATTRIBUTE_QUERY_FILEDS : QUERY_FILEDS;
		return builder.createQuery(queryStrOrg, field);
	}
}
