/*
 * Stands in for the Active Directory service: login accepts any credentials, and search ignores
 * its inputs and returns a fixed set of generated users.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.List;

import jp.co.cyrera.backlog.dto.ActiveDirectorySearchResult;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ActiveDirectoryService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MockActiveDirectoryServiceImpl implements ActiveDirectoryService {
    private static final Log LOG = LogFactory.getLog(MockActiveDirectoryServiceImpl.class);

    @Override
    public boolean login(String userId, String password) {
        LOG.debug("ActiveDirectoryService のモックがログイン許可しました");
        return true;
    }

    @Override
    public ActiveDirectorySearchResult search(String userId, String password, String searchDomain,
            String searchUserName, List<User> exceptUsers) {
        // The password is logged as asterisks rather than its value; exceptUsers is not consulted.
        LOG.debug(String.format(
                "ActiveDirectoryService のモックでユーザ検索 [userId=%s,password=%s,searchDomain=%s,searchUserName=%s]", userId,
                "****", searchDomain, searchUserName));

        ActiveDirectorySearchResult result = new ActiveDirectorySearchResult();
        // Builds 100 users numbered 0 to 99; for example, index 5 gives user id adUser5, name
        // adUserName5 and a mail address built from the same id.
        for (int i = 0; i < 100; i++) {
            User user = new User();
            user.setUserId("adUser" + i);
            user.setName("adUserName" + i);
            user.setMailAddress("adUser" + i + "@example.com");
            result.addUser(user);
        }
        return result;
    }

}
