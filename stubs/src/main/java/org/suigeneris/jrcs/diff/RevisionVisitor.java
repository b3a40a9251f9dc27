// Stand-in for JRCS diff (org.suigeneris.jrcs.diff, served by no registry), handing on to java-diff-utils:
// walks a Revision: the revision first, then each delta in order.
package org.suigeneris.jrcs.diff;

public interface RevisionVisitor {

	void visit(Revision revision);

	void visit(AddDelta delta);

	void visit(ChangeDelta delta);

	void visit(DeleteDelta delta);
}
