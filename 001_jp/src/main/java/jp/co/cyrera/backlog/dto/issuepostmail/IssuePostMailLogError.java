/*
 * Mutable holder for one logged error, made of a message key plus either positional args or named
 * varArgs, each replaceable through its setter.
 */
package jp.co.cyrera.backlog.dto.issuepostmail;

import java.util.List;
import java.util.Map;

/**
 * メールによる課題登録のログに残すエラー 1 つ (メッセージキーと、その引数)。args と varArgs は引数がなければ null。
 */
public class IssuePostMailLogError {
	private String key;
	/**
	 * Positional arguments in list order; the setter stores the list reference as passed.
	 */
	private List<Object> args;
	/** 名前付きの引数 (名前と値) */
	private Map<String, String> varArgs;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<Object> getArgs() {
		return args;
	}

	public void setArgs(List<Object> args) {
		this.args = args;
	}

	public Map<String, String> getVarArgs() {
		return varArgs;
	}

	public void setVarArgs(Map<String, String> varArgs) {
		this.varArgs = varArgs;
	}
}
