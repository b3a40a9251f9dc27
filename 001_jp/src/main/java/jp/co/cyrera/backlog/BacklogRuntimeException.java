package jp.co.cyrera.backlog;

import java.util.ArrayList;
import java.util.List;

/**
 * 共通エラー表示に使用する例外
 * 
 */
public class BacklogRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = -3367845311601531302L;

	/**
	 * メッセージキー
	 */
	private String messageKey;
	
	/**
	 * 引数
	 */
	List<Object> args = new ArrayList<Object>();

	
	/**
	 * コンストラクタ
	 * @param messageKey メッセージキー
	 */
	public BacklogRuntimeException(String messageKey) {
		// The key is not passed to super, so getMessage() does not carry it; readers must use
		// getMessageKey().
		this.messageKey = messageKey;
	}

	/**
	 * args must not be null. Elements are added in order, nulls included.
	 */
	public BacklogRuntimeException(String messageKey, Object[] args) {
		this.messageKey = messageKey;
		for(int i=0; i<args.length; i++){
			Object arg = args[i];
			addArg(arg);
		}
	}

	
	/**
	 * コンストラクタ
	 * @param messageKey メッセージキー
	 * @param cause 原因
	 */
	public BacklogRuntimeException(String messageKey, Throwable cause) {
		super(cause);
		this.messageKey = messageKey;
	}

	/**
	 * エラーメッセージ取得
	 * @return エラーメッセージ
	 */
	public String getMessageKey() {
		return messageKey;
	}
	
	/**
	 * エラーメッセージ引数設定
	 * @param arg エラーメッセージに設定する引数
	 */
	public void addArg(Object arg){
		args.add(arg);
	}
	
	/**
	 * エラーメッセージ引数取得
	 * @return 設定されたエラーメッセージの引数
	 */
	public List<Object> getArgs(){
		// Returns the live list, so a caller's changes alter this exception's arguments.
		return args;
	}
}
