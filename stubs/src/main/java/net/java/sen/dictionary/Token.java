// Stand-in for the Sen / GoSen Japanese morphological analyser (net.java.sen, served by no registry):
// one token: its text as written and its morpheme.
package net.java.sen.dictionary;

public class Token {

	private final String surface;
	private final Morpheme morpheme;

	public Token(String surface, Morpheme morpheme) {
		this.surface = surface;
		this.morpheme = morpheme;
	}

	public String getSurface() {
		return surface;
	}

	public Morpheme getMorpheme() {
		return morpheme;
	}
}
