package jp.co.cyrera.backlog.service;

/**
 * Thrown by getTextFile for a file too big to load as text; the view then shows it without
 * content.
 */
public class SubversionServiceFileTooBigException extends SubversionServiceException {
	private static final long serialVersionUID = 1L;
}
