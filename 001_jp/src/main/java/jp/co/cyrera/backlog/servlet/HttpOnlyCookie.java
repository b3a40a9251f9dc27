/*
 * A Cookie subclass whose constructor only passes the name and value to Cookie.
 */
package jp.co.cyrera.backlog.servlet;

import javax.servlet.http.Cookie;

/**
 * httpOnly 属性を付与するための Cookie
 */
public class HttpOnlyCookie extends Cookie {

  public HttpOnlyCookie(String name, String value) {
    super(name, value);
  }

}
