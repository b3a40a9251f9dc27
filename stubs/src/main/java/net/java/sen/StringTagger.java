// Stand-in for the Sen / GoSen Japanese morphological analyser (net.java.sen, served by no registry):
// splits text into tokens by character class: runs of kanji, hiragana, katakana, ASCII letters
// or digits and other characters; each ASCII letter or digit is a token of its own, and kana
// tokens carry their reading (in katakana). There is no dictionary, so kanji have no reading.
package net.java.sen;

import java.io.IOException;
import java.lang.Character.UnicodeBlock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.java.sen.dictionary.Morpheme;
import net.java.sen.dictionary.Token;

public class StringTagger {

	public List<Token> analyze(String text) throws IOException {
		List<Token> tokens = new ArrayList<Token>();
		int start = 0;
		for (int i = 1; i <= text.length(); i++) {
			if (i < text.length() && kind(text.charAt(i)) == kind(text.charAt(start)) && kind(text.charAt(i)) != 'a')
				continue;
			String surface = text.substring(start, i);
			char k = kind(surface.charAt(0));
			List<String> readings = k == 'h' || k == 'k' ? Collections.singletonList(toKatakana(surface))
					: Collections.<String> emptyList();
			tokens.add(new Token(surface, new Morpheme(readings)));
			start = i;
		}
		return tokens;
	}

	private static char kind(char c) {
		if (c < 128 && Character.isLetterOrDigit(c))
			return 'a';
		UnicodeBlock b = UnicodeBlock.of(c);
		if (b == UnicodeBlock.HIRAGANA)
			return 'h';
		if (b == UnicodeBlock.KATAKANA || c == 'ー')
			return 'k';
		if (b == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
			return 'c';
		return 'o';
	}

	private static String toKatakana(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(c >= 'ぁ' && c <= 'ゖ' ? (char) (c + 0x60) : c);
		return sb.toString();
	}
}
