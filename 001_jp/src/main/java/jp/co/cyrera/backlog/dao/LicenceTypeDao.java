/*
 * Reads licence types: one by id, all of them, or only the selectable ones. A lookup by id or the
 * selectable list filters on the service type's id, or on a null service_type_id when no service
 * type is given.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.ServiceType;

/**
 * ライセンスDao
 */
public interface LicenceTypeDao {
	public static final Class<?> BEAN = LicenceType.class;

	public static final String getLicenceType_ARGS = "id,serviceType";

	/*インラインコメントをうまく持っていくための仕様 -- */
	public static final String getLicenceType_QUERY    = "licence_type.id = /*id*/1 and "
									+ "/*IF serviceType != null and serviceType.id != null*/"
									+ " service_type_id = /*serviceType.id*/1 "
									+ "-- ELSE service_type_id is null "
									+ "/*END*/";

	/**
	 * When serviceType and its id are non-null, the IF branch adds service_type_id = that id.
	 * Otherwise the -- ELSE branch applies service_type_id is null, so id 3 with a null
	 * serviceType matches only a row with no service type.
	 */
	public LicenceType getLicenceType(Integer id, ServiceType serviceType);

	public List<LicenceType> getAll();


	public static final String getSelectables_ARGS = "serviceType";

	/*インラインコメントをうまく持っていくための仕様 -- */
	public static final String getSelectables_QUERY    = "/*IF serviceType != null and serviceType.id != null*/"
											+ " service_type_id = /*serviceType.id*/1 "
											+ "-- ELSE service_type_id is null "
											+ "/*END*/"
											+ " and selectable = TRUE "
											+ "ORDER BY licence_type.id";

	/**
	 * Uses the same service-type branching as getLicenceType, keeps only selectable rows and
	 * orders them by licence_type.id.
	 */
	public List<LicenceType> getSelectables(ServiceType serviceType);
}
