/*
 * Reuses the JdbcSettingJob prompt chain unchanged and only replaces its eight message and warning
 * keys with MySQL-specific ones. They are set after super returns, so they take effect only when
 * init runs after construction.
 */
package jp.co.cyrera.peapatch.job.setting;

/**
 * MySQL向けJDBC設定Job.
 */
public class MySQLJdbcSettingJob extends JdbcSettingJob {

	/**
	 * Constructor.
	 * @param success String
	 */
	public MySQLJdbcSettingJob(final String success) {
		super(success);
        messageKeyToSpecifyHostName = "specify_mysql_host_name";
        warningKeyToSpecifyHostName = "mysql_host_name_is_incorrect";
        messageKeyToSpecifyPort = "specify_mysql_port_number";
        warningKeyToSpecifyPort = "mysql_port_number_is_incorrect";
        messageKeyToSpecifyUser = "specify_mysql_user";
        warningKeyToSpecifyUser = "mysql_user_is_incorrect";
        messageKeyToSpecifyPassword = "enter_mysql_user_password";
        warningKeyToSpecifyPassword = "mysql_user_password_is_incorrect";
	}

}
