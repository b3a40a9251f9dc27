// Stand-in for the Sen / GoSen Japanese morphological analyser (net.java.sen, served by no registry):
// hands out the tagger; no dictionary is used, so the configuration argument is ignored.
package net.java.sen;

public class SenFactory {

	public static StringTagger getStringTagger(String configuration) {
		return new StringTagger();
	}
}
