/*
 * Splits character input into overlapping two-character tokens. The first call reads two
 * characters, and each later call reads one and pairs it with the previous token's second
 * character.
 */
package jp.co.cyrera.backlog.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

public class BigramTokenizer extends Tokenizer {

    private boolean first = true;
    private char[] prev = new char[2];
    /**
     * Start offset of the next token, growing by one per token. For "abcd" the tokens are "ab"
     * 0–2, "bc" 1–3 and "cd" 2–4.
     */
    private int pos = 0;

    public BigramTokenizer(final Reader input) {
        super(input);
    }

    public Token next(final Token reusableToken) throws IOException {
        assert reusableToken != null;
        final char[] cbuf = new char[2];
        if (first) {
            first = false;
            final int r = input.read(cbuf);
            // Input shorter than two characters yields no token at all.
            if (r < 2) {
                return null;
            }
        } else {
            final char[] onebuf = new char[1];
            final int r = input.read(onebuf);
            if (r < 1) {
                return null;
            }

            cbuf[0] = prev[1];
            cbuf[1] = onebuf[0];
        }
        System.arraycopy(cbuf, 0, prev, 0, 2);
        final int oldPos = pos;
        pos++;
        return reusableToken.reinit(cbuf, 0, 2, oldPos, oldPos + 2);
    }

    @Override
    public void reset(final Reader input) throws IOException {
        super.reset(input);
        first = true;
        prev = new char[2];
        pos = 0;
    }
}
