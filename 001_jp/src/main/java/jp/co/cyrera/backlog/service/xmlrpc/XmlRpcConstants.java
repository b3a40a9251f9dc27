/*
 * Shared patterns, formats and length limits for XML-RPC input and dates.
 */
package jp.co.cyrera.backlog.service.xmlrpc;

import java.util.regex.Pattern;

public interface XmlRpcConstants {

	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	/**
	 * Uppercase letters or digits in runs joined by single underscores, so ABC_1 fits while ABC__1
	 * does not; only the end is anchored.
	 */
	public static final Pattern PATTERN_PROJECT_KEY = Pattern.compile("[A-Z0-9]+(?:_[A-Z0-9]+)*$");

	public static final Pattern PATTERN_ISSUE_KEY =
			Pattern.compile("[A-Z0-9]+(?:_[A-Z0-9]+)*-[0-9]+$");
	public static final String DATE_PATTERN = "yyyyMMdd";
	public static final String TIMESTAMP_PATTERN = "yyyyMMddHHmmss";
	/**
	 * Up to three digits, an optional dot and up to two decimals, as in 12.5 or 999.99.
	 */
	public static final Pattern PATTERN_ISSUE_HOURS = Pattern.compile("^[0-9]{1,3}[.]?[0-9]{0,2}$");
	public static final float MIN_ISSUR_HOURS = 0;
	public static final float MAX_ISSUR_HOURS = 999;

	/**
	 * The pattern alone matches the empty string and carries no length limit.
	 */
	public static final Pattern PATTERN_USER_ID = Pattern.compile("[a-zA-Z0-9_@.-]*");
	public static final int MIN_USER_ID_LEN = 3;
	public static final int MAX_USER_ID_LEN = 255;
	public static final int MIN_NAME_LEN = 1;
	public static final int MAX_NAME_LEN = 100;
	public static final int MIN_MAIL_LEN = 1;
	public static final int MAX_MAIL_LEN = 320;

	public static final int MIN_PROJECT_NAME_LEN = 1;
	public static final int MAX_PROJECT_NAME_LEN = 25;
	public static final int MIN_PROJECT_KEY_LEN = 1;
	public static final int MAX_PROJECT_KEY_LEN = 25;

}
