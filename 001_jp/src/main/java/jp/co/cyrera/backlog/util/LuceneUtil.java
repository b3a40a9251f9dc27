package jp.co.cyrera.backlog.util;

import java.io.IOException;

import jp.co.cyrera.backlog.lucene.BigramAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.store.Directory;
import org.seasar.framework.exception.IORuntimeException;

/**
 * Closes Lucene writers, readers, directories and searchers, accepting null and turning
 * IOException into the unchecked IORuntimeException. It also provides query escaping and the
 * analyzers used for indexing and for searching.
 */
public class LuceneUtil {

	private LuceneUtil() {
	}

	/**
	 * Null is ignored, so this can be called from a finally block even if the resource was never
	 * opened.
	 */
	public static void close(IndexWriter writer) {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}
	}

	public static void close(IndexReader reader) {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}
	}

	public static void close(Directory directory) {
		try {
			if (directory != null) {
				directory.close();
			}
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}
	}

	public static void close(Searcher searcher) {
		try {
			if (searcher != null) {
				searcher.close();
			}
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}
	}

	/**
	 * Trims before escaping; a null argument throws NullPointerException.
	 */
	public static String escape(String in) {
		return QueryParser.escape(in.trim());
	}

	/**
	 * Both factories return a new BigramAnalyzer, so query text is split into the same tokens as
	 * indexed text; changing one without the other would stop query tokens from matching indexed
	 * tokens.
	 */
	public static Analyzer createQueryAnalyzer() {
		return new BigramAnalyzer();
	}

	public static Analyzer createIndexWriterAnalyzer() {
		return new BigramAnalyzer();
	}
}
