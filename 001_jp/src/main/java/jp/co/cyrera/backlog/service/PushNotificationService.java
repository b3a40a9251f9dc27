/*
 * Declares a single push call that takes an array of boxed user ids.
 */
package jp.co.cyrera.backlog.service;

public interface PushNotificationService {
    void push(Integer[] userIds);
}
