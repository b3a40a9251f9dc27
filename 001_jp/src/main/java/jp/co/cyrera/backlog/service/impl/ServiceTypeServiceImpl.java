package jp.co.cyrera.backlog.service.impl;

import jp.co.cyrera.backlog.dao.ServiceTypeDao;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.service.ServiceTypeService;

/**
 * Service types are looked up by their target (e.g. zh_cn); the default is the row with id 1.
 */
public class ServiceTypeServiceImpl extends BaseService implements ServiceTypeService {

	private ServiceTypeDao serviceTypeDao;

	public void setServiceTypeDao(ServiceTypeDao serviceTypeDao) {
		this.serviceTypeDao = serviceTypeDao;
	}

	@Override
	public ServiceType getServiceType(String key) {
		return serviceTypeDao.getServiceType(key);
	}

	@Override
	public ServiceType getDefaultServiceType() {
		return serviceTypeDao.getDefaultServiceType();
	}
}
