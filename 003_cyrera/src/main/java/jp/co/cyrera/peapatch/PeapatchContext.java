/*
 * Shared key-value map that the jobs of one run read and write; both of its name getters always
 * return null.
 */
package jp.co.cyrera.peapatch;

import java.util.HashMap;

public class PeapatchContext extends HashMap<Object, Object> {

	/** serialVersionUID */
	private static final long serialVersionUID = 762285919215023281L;

	/**
	 * ファクトリークラス名を取得する
	 */
	public String getMyName() {
		return null;
	}

	/**
	 * JOB名を取得する
	 */
	public String getJobName() {
		return null;
	}

}
