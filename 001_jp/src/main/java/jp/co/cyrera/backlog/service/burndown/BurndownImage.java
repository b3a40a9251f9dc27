/*
 * Holds rendered chart image bytes with a creation value; the constructor keeps the given array
 * itself and the getter returns that same array.
 */
package jp.co.cyrera.backlog.service.burndown;

import java.io.Serializable;

public class BurndownImage implements Serializable {

	private static final long serialVersionUID = -4971832601083531056L;
	
	private final byte[] imageData;
	private final long created;

	public BurndownImage(final byte[] imageData, final long created) {
		this.imageData = imageData;
		this.created = created;
	}

	public byte[] getImageData() {
		return imageData;
	}
	
	public long getCreated() {
		return created;
	}

}
