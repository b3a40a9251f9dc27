/*
 * Builds a document-id bit set of the live documents in which a named field is present, or absent
 * when hasField is false. The legacy bits method and getDocIdSet each run the same
 * FieldIdGenerator over the reader. They differ only in the bit-set type that the anonymous
 * subclass fills.
 */
package jp.co.cyrera.backlog.lucene;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.OpenBitSet;

/**
 * 指定したfieldにtermがあるないドキュメントだけを返すFilter
 *
 */
public class FieldFilter extends Filter {

    private static final long serialVersionUID = -209365494836388725L;
    private String field;
    private boolean hasField;

    public FieldFilter(final String field) {
        // The one-argument form selects documents that have the field.
        this(field, true);
    }

    public FieldFilter(final String field, final boolean hasField) {
        this.field = field;
        this.hasField = hasField;
    }

    @Override
    public BitSet bits(final IndexReader reader) throws IOException {
        final BitSet bits = new BitSet(reader.maxDoc());
        new FieldIdGenerator(field, hasField) {

            @Override
            void handleDoc(final int id) {
                bits.set(id);
            }
        }.generate(reader);

        return bits;
    }

    public DocIdSet getDocIdSet(final IndexReader reader) throws IOException {
        final OpenBitSet bits = new OpenBitSet(reader.maxDoc());
        new FieldIdGenerator(field, hasField) {

            @Override
            void handleDoc(final int id) {
                bits.set(id);
            }
        }.generate(reader);

        return bits;
    }

    static abstract class FieldIdGenerator {

        String field;
        boolean hasField;

        FieldIdGenerator(final String field, final boolean hasField) {
            this.field = field;
            this.hasField = hasField;
        }

        abstract void handleDoc(int id);

        void generate(final IndexReader reader) throws IOException {
            final int num = reader.maxDoc();
            // Every document up to maxDoc is loaded, so the cost grows with the index size rather
            // than with the number of matches.
            for (int i = 0; i < num; i++) {
                // Deleted slots are skipped in both modes, so they never appear, even when
                // selecting documents without the field.
                if (reader.isDeleted(i)) {
                    continue;
                }
                final Document doc = reader.document(i);
                final Field f = doc.getField(field);
                // True when presence matches the wanted mode. With hasField false, a document
                // lacking the field is selected and one having it is not.
                final boolean handle = (hasField && f != null) || (!hasField && f == null);
                if (handle) {
                    handleDoc(i);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "[FieldFilter => " + field + " : " + hasField + "]";
    }
}
