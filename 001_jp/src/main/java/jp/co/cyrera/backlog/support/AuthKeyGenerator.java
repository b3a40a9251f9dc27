/*
 * Contract for producing an authentication key string whose length the caller gives.
 */
package jp.co.cyrera.backlog.support;

/**
 * 認証キージェネレータ
 *
 */
public interface AuthKeyGenerator {
    String generate(int length);
}
