/*
 * Rewrites a PostgreSQL dump, read from the context key "dump_work_file_path", into a script MySQL
 * can load. It runs sed with one combined script and writes the output to a new temp file, whose
 * path is stored under "converted_dump_work_file_path". Exit code 0 returns success; anything else
 * returns abort.
 */
package jp.co.cyrera.peapatch.job.database;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

public class ConvertDumpJob extends AbstractCommonJob {

	private final String abort;

	public ConvertDumpJob(String success, String abort) {
		super(success);
		this.abort = abort;
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		try {
			// convert turns its own exceptions into -1, so failures usually arrive here as a
			// nonzero exit value rather than through the catch.
			int exitValue = convert(display, context);
			if (0 == exitValue) {
				display.print(I18NUtils.i18n("suceeded_dump_conversion"));
				return success;
			} else {
				display.print(I18NUtils.i18n("please_check_log"));
				log(context, Level.WARNING, I18NUtils.i18n("failed_dump_conversion_with_exit_value", exitValue));
			}
		} catch (Exception e) {
			log(context, Level.WARNING, I18NUtils.i18n("failed_dump_conversion"), e);
		}
		display.print(I18NUtils.i18n("failed_dump_conversion"));
		return abort;
	}

	private int convert(IDisplay display, Map<Object, Object> context) throws IOException, InterruptedException {
		try {
			boolean standardConformingStrings = false;
			// 値が空の場合はfalse、値がある場合は on か否かに従う
			if (StringUtils.isNotEmpty(context.get("psql_value_of_standard_conforming_strings"))) {
				// For example, "on" gives true and "off" gives false.
				standardConformingStrings = context.get("psql_value_of_standard_conforming_strings").toString().equals("on");
			}

			// 一時ファイルとして出力先ファイルを作成
			File convertedDumpFile = File.createTempFile("backlog-for-mysql.dmp", null);
			context.put("converted_dump_work_file_path", convertedDumpFile.toString());

			// Each expression applies line by line. Schema prefixes are dropped from INSERT
			// statements, and PostgreSQL-only setval, SET and psql meta-command lines become SQL
			// comments so MySQL skips them.
			String sedStr =
					// PostgreSQL　INSERT文の修正
					"s/^INSERT INTO public\\./INSERT INTO /;"
					// シーケンスのsetval関数呼び出しのコメントアウト
					+ "s/^SELECT pg_catalog\\.setval\\(/-- SELECT pg_catalog\\.setval\\(/;"
					// SET文のコメントアウト
					+ "s/^SET /-- SET /;"
					// pg_dump 15.14+ の restrict / unrestrict 行 (psql のメタコマンド) のコメントアウト
					+ "s/^\\\\((un)?restrict )/-- \\1/;"
					+ "s/^SELECT pg_catalog\\.set_config\\(/-- SELECT pg_catalog.\\set_config\\(/;"
					// データごとにコミットを挟み、複数回に分ける
					+ "s/^\\-\\- Data for Name/COMMIT;\\n-- Data for Name/";

			// バックスラッシュのエスケープをなくす対応
			if (standardConformingStrings) {
				// setting_on 先頭に、MySQL用SET文を追加
				sedStr +=
						  ";1s/^/"
						+ "SET SESSION sql_mode='NO_BACKSLASH_ESCAPES,ANSI_QUOTES';\\n"
						+ "SET SESSION foreign_key_checks=0;\\n"
						+ "SET SESSION autocommit=0;\\n"
						+ "/";
			} else {
				// When the setting is on, the other branch adds NO_BACKSLASH_ESCAPES so
				// backslashes stay literal; here only ANSI_QUOTES is set, letting MySQL read
				// double-quoted identifiers. Both branches disable foreign key checks and
				// autocommit, so the inserted COMMITs end each transaction.
				sedStr +=
						  ";1s/^/"
						+ "SET SESSION sql_mode='ANSI_QUOTES';\\n"
						+ "SET SESSION foreign_key_checks=0;\\n"
						+ "SET SESSION autocommit=0;\\n"
						+ "/";
			}
			// 最終行に、MySQL用コミットコマンドを追加
			sedStr +=  ";$a COMMIT;\\n";

			// -r enables extended regex, which the (un)? group needs; the input file is left
			// unchanged.
			ProcessBuilder pb = new ProcessBuilder(
					"sed",
					"-re",
					sedStr,
					context.get("dump_work_file_path").toString());
			pb.redirectErrorStream(true);
			pb.redirectOutput(convertedDumpFile);

			display.print(I18NUtils.i18n("started_convert_dump"));
			Process p = pb.start();
			try {
				p.waitFor();
				try (InputStreamReader isr = new InputStreamReader(p.getInputStream());
				     BufferedReader br = new BufferedReader(isr)) {
					br.lines().forEach(s -> log(context, Level.INFO, s));
				}

				return p.exitValue();
			} finally {
				if (p.isAlive()) {
					p.destroy();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
