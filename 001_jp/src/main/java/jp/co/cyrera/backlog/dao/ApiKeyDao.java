/*
 * Stores, removes and looks up API keys. The find query matches the API_KEY column exactly against
 * the given string, and findByUserId matches USER_ID and returns a list.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.ApiKey;

public interface ApiKeyDao {

    final Class<?> BEAN = ApiKey.class;
    final String find_ARGS = "apiKey";
    final String find_QUERY = "api_key.API_KEY = /*apiKey*/''";
    final String findByUserId_ARGS = "userId";
    final String findByUserId_QUERY = "api_key.USER_ID = /*userId*/1";

    public void insert(ApiKey apiKey);

    public void delete(ApiKey apiKey);

    public ApiKey find(String key);

    public List<ApiKey> findByUserId(Integer userId);
}
