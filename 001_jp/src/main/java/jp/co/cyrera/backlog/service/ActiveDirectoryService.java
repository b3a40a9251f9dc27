/*
 * Declares login and user search against Active Directory, plus message keys for login, connection
 * and search errors. It also holds a default LDAP filter fragment for person user objects.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.ActiveDirectorySearchResult;
import jp.co.cyrera.backlog.entity.User;

public interface ActiveDirectoryService {

	String KEY_ERR_LOGIN             = "err.ad.login";
	String KEY_ERR_AD_CONNECT        = "err.ad.connect";
	String KEY_ERR_AD_SEARCH	     = "err.ad.search";
	
	String DEFAULT_USER_SEARCH_QUERY = "&(objectCategory=person)(objectClass=user)";

	public boolean login(String userId, String password);

	public ActiveDirectorySearchResult search(String userId, String password, String searchDomain, String searchUserName, List<User> exceptUsers);

}
