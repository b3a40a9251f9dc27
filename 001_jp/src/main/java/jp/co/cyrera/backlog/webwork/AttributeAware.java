/*
 * Declares an empty marker interface with no methods.
 */
package jp.co.cyrera.backlog.webwork;

public interface AttributeAware {

}
