/*
 * Turns the comma-separated list given to setUrls into a JSON array string, e.g. "a,b" becomes
 * ["a","b"]; setUrls must run first.
 */
package jp.co.cyrera.backlog.support;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Cacoo ヘルパー
 *
 */
public class CacooSupport {

    private String urls;

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public String getUrlsJson() {
        List urlList = Arrays.asList(urls.split(","));
        JSONArray json = new JSONArray(urlList);
        return json.toString();
    }


}
