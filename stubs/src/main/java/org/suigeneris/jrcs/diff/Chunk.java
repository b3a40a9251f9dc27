// Stand-in for JRCS diff (org.suigeneris.jrcs.diff, served by no registry), handing on to java-diff-utils:
// a run of lines of one side of a delta, starting at line anchor() (0-based).
package org.suigeneris.jrcs.diff;

import java.util.List;

public class Chunk {

	private final int anchor;
	private final List<Object> lines;

	Chunk(int anchor, List<Object> lines) {
		this.anchor = anchor;
		this.lines = lines;
	}

	public int anchor() {
		return anchor;
	}

	public List<Object> chunk() {
		return lines;
	}
}
