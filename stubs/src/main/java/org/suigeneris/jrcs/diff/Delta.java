// Stand-in for JRCS diff (org.suigeneris.jrcs.diff, served by no registry), handing on to java-diff-utils:
// one difference: the original lines and the lines that replace them.
package org.suigeneris.jrcs.diff;

public abstract class Delta {

	private final Chunk original;
	private final Chunk revised;

	Delta(Chunk original, Chunk revised) {
		this.original = original;
		this.revised = revised;
	}

	public Chunk getOriginal() {
		return original;
	}

	public Chunk getRevised() {
		return revised;
	}

	public abstract void accept(RevisionVisitor visitor);
}
