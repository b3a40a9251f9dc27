// Stand-in for JRCS diff (org.suigeneris.jrcs.diff, served by no registry), handing on to java-diff-utils:
// line diff of two texts, computed by java-diff-utils (Myers).
package org.suigeneris.jrcs.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

public class Diff {

	public static Revision diff(Object[] original, Object[] revised) throws DifferentiationFailedException {
		List<Delta> deltas = new ArrayList<Delta>();
		try {
			for (AbstractDelta<Object> d : DiffUtils.diff(Arrays.asList(original), Arrays.asList(revised)).getDeltas()) {
				Chunk o = new Chunk(d.getSource().getPosition(), d.getSource().getLines());
				Chunk r = new Chunk(d.getTarget().getPosition(), d.getTarget().getLines());
				switch (d.getType()) {
				case INSERT:
					deltas.add(new AddDelta(o, r));
					break;
				case DELETE:
					deltas.add(new DeleteDelta(o, r));
					break;
				case CHANGE:
					deltas.add(new ChangeDelta(o, r));
					break;
				default:
				}
			}
		} catch (RuntimeException e) {
			throw new DifferentiationFailedException(e.getMessage(), e);
		}
		return new Revision(deltas);
	}

	/** The lines of a text (without their line breaks). */
	public static String[] stringToArray(String text) {
		return text.isEmpty() ? new String[0] : text.split("\r\n|\r|\n", -1);
	}
}
