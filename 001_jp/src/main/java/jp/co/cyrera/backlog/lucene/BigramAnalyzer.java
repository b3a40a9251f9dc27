/*
 * Lucene analyzer that sends every field, whatever its name, through a BigramTokenizer over the
 * given reader.
 */
package jp.co.cyrera.backlog.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public class BigramAnalyzer extends Analyzer {
    public TokenStream tokenStream(final String fieldName, final Reader reader) {
        return new BigramTokenizer(reader);
    }
}
