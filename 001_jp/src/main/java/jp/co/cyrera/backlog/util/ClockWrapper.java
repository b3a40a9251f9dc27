/*
 * Supplies the current time through a replaceable static ClockSource that defaults to the system
 * clock; setClockSource swaps it, for example in tests, and setDefaultSource restores the system
 * clock for later now() calls.
 */
package jp.co.cyrera.backlog.util;

import java.util.Date;

/**
 * システムの現在時刻を取得する. テストケースを実行する上で現在時刻を簡単に書き換えることができる
 *
 */
public class ClockWrapper {

	private static ClockSource SOURCE;

	static {
		setDefaultSource();
	}

	/**
	 * 現在の時刻を返す
	 *
	 * @return 現在の時刻
	 */
	public static Date now() {
		return new Date(SOURCE.now());
	}

	/**
	 * 時間取得器
	 */
	interface ClockSource {

		long now();
	}

	static void setClockSource(ClockSource source) {
		SOURCE = source;
	}

	static void setDefaultSource() {
		SOURCE = new SystemClockSource();
	}

	private static class SystemClockSource implements ClockSource {

		@Override
		public long now() {
			return System.currentTimeMillis();
		}

	}

}
