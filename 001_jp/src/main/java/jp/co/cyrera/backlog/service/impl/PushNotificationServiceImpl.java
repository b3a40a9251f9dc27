/*
 * Posts one push request to a messaging server for a set of users. Each user id is looked up for
 * its space key, and a single JSON body listing userid, space and domain per user is sent to
 * pushUrl. The four setters must run before push, and an empty pushUrl turns pushing off. Any
 * exception, from lookup through HTTP, is caught and logged, so callers never see it.
 */
package jp.co.cyrera.backlog.service.impl;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PushNotificationService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class PushNotificationServiceImpl extends BaseService implements PushNotificationService {

    private UserService userService;
    private SpaceService spaceService;
    private String backlogDomain;
    private String pushUrl;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setSpaceService(SpaceService spaceService) {
        this.spaceService = spaceService;
    }

    public void setBacklogDomain(String backlogDomain) {
        this.backlogDomain = backlogDomain;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    @Override
    public void push(Integer[] notifiedUsers) {
        if (notifiedUsers == null || notifiedUsers.length == 0) {
            return;
        }
        if (StringUtils.isEmpty(pushUrl)) {
            return;
        }
        try {
            // Builds {"users":[{"userid":...,"space":...,"domain":...}, ...]}. A failed user or
            // space lookup aborts the whole request before anything is sent.
            JsonArray<Object> userArray = array();
            for (Integer userID : notifiedUsers) {
                User user = userService.getUser(userID);
                Space space = spaceService.getSpace(user.getSpaceId());
                userArray.add(json(property("userid", userID), property("space", space.getKey()), property("domain", backlogDomain)));
            }
            Json json = json(property("users", userArray));
            String jsonText = json.build();

            // A fresh client per call, closed by try-with-resources. The response is closed at
            // once because its content is not read, and its status code is not checked.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost request = new HttpPost(pushUrl);
            request.addHeader("content-type", "application/json");
            request.setEntity(new StringEntity(jsonText));
            httpClient.execute(request).close();
            }
            // Reached only when the POST returned without an exception.
            log.debug("PushNotification: " + jsonText);
        } catch (Exception e) {
            log.error("Failed to notify messaging server", e);
        }
    }

}
