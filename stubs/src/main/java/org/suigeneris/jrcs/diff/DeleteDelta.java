// Stand-in for JRCS diff (org.suigeneris.jrcs.diff, served by no registry), handing on to java-diff-utils:
// lines deleted.
package org.suigeneris.jrcs.diff;

public class DeleteDelta extends Delta {

	DeleteDelta(Chunk original, Chunk revised) {
		super(original, revised);
	}

	@Override
	public void accept(RevisionVisitor visitor) {
		visitor.visit(this);
	}
}
