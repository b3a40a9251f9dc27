/*
 * Selects documents whose named field contains any of a given set of exact terms. Both bits and
 * getDocIdSet hand an anonymous TermIdGenerator a bit set to fill. The generator walks the term
 * dictionary from the field's first term, and for each term whose text is in the set it marks
 * every document listed for that term.
 */
package jp.co.cyrera.backlog.lucene;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.OpenBitSet;

public class TermFilter extends Filter {

    private static final long serialVersionUID = 3861748066838741671L;
    private String fieldName;
    private Set<String> termSet;

    public TermFilter(final String fieldName, final String... terms) {
        // The varargs are put in a TreeSet, which drops duplicates and sorts them, so toString
        // lists the terms in order.
        this(fieldName, new TreeSet<String>(Arrays.asList(terms)));
    }

    public TermFilter(final String fieldName, final Set<String> terms) {
        if (fieldName == null || fieldName.length() == 0) {
            throw new IllegalArgumentException("fieldname must be exists");
        }

        if (terms == null || terms.size() == 0) {
            throw new IllegalArgumentException("At least one value must be exists");
        }

        this.fieldName = fieldName;
        // The wrapper is a read-only view, so the caller's set itself is still shared.
        this.termSet = Collections.unmodifiableSet(terms);
    }

    @Override
    public BitSet bits(final IndexReader reader) throws IOException {

        final BitSet bits = new BitSet(reader.maxDoc());
        new TermIdGenerator(fieldName, termSet) {

            @Override
            void handleDoc(final int id) {
                bits.set(id);
            }
        }.generate(reader);

        return bits;
    }

    public DocIdSet getDocIdSet(final IndexReader reader) throws IOException {

        final OpenBitSet bits = new OpenBitSet(reader.maxDoc());
        new TermIdGenerator(fieldName, termSet) {

            @Override
            void handleDoc(final int id) {
                bits.set(id);
            }
        }.generate(reader);

        return bits;
    }

    static abstract class TermIdGenerator {

        String fieldName;
        Set<String> termSet;

        TermIdGenerator(final String fieldName, final Set<String> termSet) {
            this.fieldName = fieldName;
            this.termSet = termSet;
        }

        abstract void handleDoc(int id);

        void generate(final IndexReader reader) throws IOException {

            // The enumerator starts at the first term at or after this field with empty text, and
            // term() is null when no such term exists.
            final TermEnum enumerator = reader.terms(new Term(fieldName));
            try {
                if (enumerator.term() == null) return;

                final TermDocs termDocs = reader.termDocs();
                try {
                    do {
                        final Term term = enumerator.term();
                        // Walking continues to the end of the dictionary, and terms of later
                        // fields are passed over by this check.
                        if (term != null && term.field().equals(fieldName)) {

                            if (termSet.contains(term.text())) {
                                // One TermDocs is reused: seek repositions it to this term's
                                // postings before its documents are read.
                                termDocs.seek(enumerator.term());
                                while (termDocs.next()) {
                                    handleDoc(termDocs.doc());
                                }
                            }

                        }
                    } while (enumerator.next());
                } finally {
                    // The TermDocs is closed in the inner finally and the enumerator in the outer
                    // one, so both are released even when handleDoc or reading throws.
                    termDocs.close();
                }
            } finally {
                enumerator.close();
            }
        }
    }

    @Override
    public String toString() {
        final String name = getClass().getSimpleName();
        // Abbreviates to ten characters. The terms a, bb, ccc and dddd join to "a,bb,ccc,dddd" and
        // show as "a,bb,cc...".
        final String ids = StringUtils.abbreviate(StringUtils.join(termSet, ","), 10);
        return '[' + name + " => " + fieldName + " : " + ids + ']';
    }
}
