// Stand-in for JRCS diff (org.suigeneris.jrcs.diff, served by no registry), handing on to java-diff-utils:
// lines changed.
package org.suigeneris.jrcs.diff;

public class ChangeDelta extends Delta {

	ChangeDelta(Chunk original, Chunk revised) {
		super(original, revised);
	}

	@Override
	public void accept(RevisionVisitor visitor) {
		visitor.visit(this);
	}
}
