/*
 * Runs the same statement-by-statement execution as CreateTableJob, but stops where the script's
 * BEGIN or INSERT section starts, so only the statements before it are applied.
 */
package jp.co.cyrera.peapatch.job.database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.StringUtils;

public class CreateTableWithoutMasterDataJob extends CreateTableJob {

	public CreateTableWithoutMasterDataJob(String success, String alert, String setting) {
		super(success, alert, setting);
	}

	@Override
	protected void executeUpdate(IDisplay display, PeapatchContext context, InputStream sqlStream, Statement statement) throws IOException, SQLException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(sqlStream, "UTF-8"));
		String line = null;
		StringBuffer sql = new StringBuffer();
		while ((line = reader.readLine()) != null) {
			// Blank lines are skipped before the stop check.
			if (!StringUtils.isNotEmpty(line)) {
				continue;
			}
			// Only lines that start with these words count, so indented ones are processed
			// normally. Any statement still buffered without its closing ";" is discarded.
			if (line.indexOf("BEGIN;") == 0 || line.indexOf("INSERT INTO ") == 0) {
				break;
			}

			if (line.indexOf("CREATE TABLE") > -1) {
				display.print(line.toString().replace("(", "").replace("\"", "") + "\n");
			}
			sql.append(line);
			sql.append("\n");
			if (line.endsWith(";")) {
				log(context, Level.INFO, sql.toString());
				statement.executeUpdate(sql.toString());
				sql = new StringBuffer();
			}
		}
	}
}
