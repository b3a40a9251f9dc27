/*
 * Declares insert, update and delete for mail rows, and a lookup of one user's mail through SQL
 * kept in a file.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.Mail;

public interface MailDao {

	public static final Class<?> BEAN = Mail.class;

	public void insert(Mail mail);

	public void delete(Mail mail);

	public void update(Mail mail);

	public static final String getMailByUserId_ARGS = "userId";
	public static final String getMailByUserId_SQL_FILE = null;
	public Mail getMailByUserId(Integer userId);
}
