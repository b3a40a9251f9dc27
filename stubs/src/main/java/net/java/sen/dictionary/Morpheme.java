// Stand-in for the Sen / GoSen Japanese morphological analyser (net.java.sen, served by no registry):
// what is known of a token: its readings.
package net.java.sen.dictionary;

import java.util.List;

public class Morpheme {

	private final List<String> readings;

	public Morpheme(List<String> readings) {
		this.readings = readings;
	}

	public List<String> getReadings() {
		return readings;
	}
}
