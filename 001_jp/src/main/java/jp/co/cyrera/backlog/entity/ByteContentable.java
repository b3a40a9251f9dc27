/*
 * Exposes an object's content as a byte array.
 */
package jp.co.cyrera.backlog.entity;

public interface ByteContentable {
	byte[] getContent();
}
