package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.CyreraAccount;

/**
 * Cyrera Account Dao
 */
public interface CyreraAccountDao {

	public static final Class<?> BEAN = CyreraAccount.class;

	/**********************
	 * CyreraAccountを登録
	 * @param cyreraAccount
	 */
	public void insert(CyreraAccount cyreraAccount);

	/**********************
	 * CyreraAccountを更新
	 *
	 * @param cyreraAccount
	 */
	public void update(CyreraAccount cyreraAccount);

	/**
	 * CyreraAccountを削除
	 *
	 * @param cyreraAccount
	 */
	public void delete(CyreraAccount cyreraAccount);

	/**
	 * CyreraAccountを削除
	 */
	public static final String deleteBySpaceId_ARGS = "space_id";
	/**
	 * Removes every account row of the space in one statement.
	 */
	public static final String deleteBySpaceId_SQL = "delete from cyrera_account where space_id=/*space_id*/1";
	public void deleteBySpaceId(Integer spaceId);

	/**
	 * CyreraAccountを取得
	 */
	public static final String findByUserId_ARGS = "user_id";
	/**
	 * No query constant, so the condition is built from the user_id argument name.
	 */
	public CyreraAccount findByUserId(Integer userId);

	/**
	 * CyreraIdからNulabAccountを取得
	 */
	public static final String findByCyreraId_ARGS = "cyrera_id";
	/**
	 * Returns a list, so several accounts may share one cyrera id.
	 */
	public List<CyreraAccount> findByCyreraId(String cyreraId);

	/**
	 * CyreraAccountを取得
	 */
	public static final String findBySpaceIdAndCyreraId_ARGS = "space_id, cyrera_id";
	/**
	 * Both space_id and cyrera_id must match, and a single account is returned.
	 */
	public CyreraAccount findBySpaceIdAndCyreraId(Integer spaceID, String cyreraId);

	/**
	 * CyreraAccountを取得
	 */
	public static final String findBySpaceId_ARGS = "space_id";
	public List<CyreraAccount> findBySpaceId(Integer spaceID);
}
