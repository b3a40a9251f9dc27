/*
 * Pairs a display label with the origin strings it came from. The one-argument constructor uses a
 * single-element array holding the label itself as the origin.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.io.Serializable;

public class ViewValue implements Serializable {

	private static final long serialVersionUID = 7501363405607763201L;

	private String label;

	private String[] origin;

	public ViewValue(String label) {
		this(label, new String[] { label });
	}

	public ViewValue(String label, String[] origin) {
		this.label = label;
		this.origin = origin;
	}

	public String get() {
		return label;
	}

	public String[] getOrigin() {
		return origin;
	}

}
