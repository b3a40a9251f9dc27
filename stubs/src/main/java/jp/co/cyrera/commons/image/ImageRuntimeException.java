// Stand-in for the maker's image library (jp.co.cyrera.commons.image, served by no registry):
// unchecked failure of reading or writing an image.
package jp.co.cyrera.commons.image;

public class ImageRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ImageRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImageRuntimeException(String message) {
		super(message);
	}
}
