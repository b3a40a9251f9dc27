package jp.co.cyrera.backlog.service.account;

import java.io.InputStream;

/**
 * The implementation looks up cyreraId only within the current request's space.
 */
public interface CyreraAccountNotificationService {

	void deleteAccount(String cyreraId);

	void updateAccount(String cyreraId, InputStream content, String encoding);

	void resetOAuth2Authorizations(String cyreraId);

}
