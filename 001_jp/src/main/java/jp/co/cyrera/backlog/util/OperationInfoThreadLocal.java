/*
 * Gives each thread its own lazily created OperationInfo; remove discards it, so the thread's next
 * get returns a fresh one with importMode off.
 */
package jp.co.cyrera.backlog.util;

/**
 * 作成日時やユーザーID（created, createdUserId, updatedUserId）を人為的に設定する必要がある場合に限り使用する。
 * Threadlocalの使い方として特殊なのでこのクラスは普通は使わない
 */
public class OperationInfoThreadLocal {

	private static ThreadLocal<OperationInfo> threadLocal =
			ThreadLocal.withInitial(()-> new OperationInfo());

	public final static OperationInfo getOperationInfo() {
		return threadLocal.get();
	}

	public static void remove(){
		threadLocal.remove();
	}
}
