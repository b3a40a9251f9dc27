// Stand-in for JRCS diff (org.suigeneris.jrcs.diff, served by no registry), handing on to java-diff-utils:
// the deltas turning one text into another, in order.
package org.suigeneris.jrcs.diff;

import java.util.List;

public class Revision {

	private final List<Delta> deltas;

	Revision(List<Delta> deltas) {
		this.deltas = deltas;
	}

	public void accept(RevisionVisitor visitor) {
		visitor.visit(this);
		for (Delta d : deltas)
			d.accept(visitor);
	}
}
