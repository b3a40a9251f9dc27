/*
 * Checked exception for a file that is not an image, with the four standard Exception constructors
 * for message and cause.
 */
package jp.co.cyrera.backlog.service.webdav;

public class FileNotImageException extends Exception {
  private static final long serialVersionUID = 1388901294591487587L;

  public FileNotImageException() {
  }

  public FileNotImageException(String message) {
    super(message);
  }

  public FileNotImageException(Throwable cause) {
    super(cause);
  }

  public FileNotImageException(String message, Throwable cause) {
    super(message, cause);
  }
}
