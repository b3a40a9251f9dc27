/*
 * Declares insert, update and delete for report messages and a read of one message for a language.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.MyReportMessage;

public interface MyReportMessageDao {

	public static final Class<?> BEAN = MyReportMessage.class;

	public void insert(MyReportMessage myReportMessage);

	public void delete(MyReportMessage myReportMessage);

	public void update(MyReportMessage myReportMessage);

	public static final String getRandomMessageByLang_ARGS = "lang";
	/**
	 * Returns a single message selected by the lang argument.
	 */
	public MyReportMessage getRandomMessageByLang(String lang);

}
