/*
 * Declares insert, update and delete for licences plus a lookup of a space's single licence by
 * space_id.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.Licence;

public interface LicenceDao {
	public static final Class<?> BEAN = Licence.class;

	public void insert(Licence licence);

	public void delete(Licence licence);

	public void update(Licence licence);

	public static final String findBySpaceId_ARGS = "space_id";

	public Licence findBySpaceId(Integer space_id);
}
