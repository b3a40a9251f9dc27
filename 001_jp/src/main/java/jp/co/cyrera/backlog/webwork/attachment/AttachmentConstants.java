/*
 * Shared attachment limits: the JVM temp directory, a filename length of 100 and a thumbnail
 * source cap of 1048576 bytes.
 */
package jp.co.cyrera.backlog.webwork.attachment;

public interface AttachmentConstants {
  public static final String TEMP_DIR_PATH = System.getProperty("java.io.tmpdir");

  public static final int MAX_FILENAME_LENGTH = 100;

  public static final int THUMBNAIL_ALLOWED_MAX_FILE_SIZE = 1048576; // 1MiB
}
