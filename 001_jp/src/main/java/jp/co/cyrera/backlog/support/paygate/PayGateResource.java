/*
 * Supplies the payment gateway merchant id and password from paygate.properties. The file is
 * loaded once when the class initializes, and a missing key yields null.
 */
package jp.co.cyrera.backlog.support.paygate;

import java.util.Properties;

import jp.co.cyrera.backlog.Backlog;

public class PayGateResource {

  private static Properties PROPERTIES = Backlog.getProperties("paygate.properties");

  static final String prop(String key) {
    return PROPERTIES.getProperty(key);
  }

  public static final String getMerchantId() {
    return prop("mid");
  }

  public static final String getPassword() {
    return prop("password");
  }

}
