/*
 * Generates random keys containing only letters, of the requested length, from one shared
 * SecureRandom.
 */
package jp.co.cyrera.backlog.support.impl;

import java.security.SecureRandom;

import jp.co.cyrera.backlog.support.AuthKeyGenerator;

import org.apache.commons.lang.RandomStringUtils;

public class AuthKeyGeneratorImpl implements AuthKeyGenerator {

  /**
   * Created once when the class loads and reused by every generate call.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  public String generate(int length) {
    // letters only, drawn from a cryptographically strong source
    return RandomStringUtils.random(length, 0, 0, true, false, null, RANDOM);
  }

}
