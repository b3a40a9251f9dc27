package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;

public interface LoginService {

    public User login(Space space, String userId, String password);

    public void passwordReminder(Space space, String userIdOrMailAddress);

    /**
     * Takes a private key string in place of the user id and password that login uses.
     */
    public User loginByPrivateKey(Space space, String privateKey);

}
