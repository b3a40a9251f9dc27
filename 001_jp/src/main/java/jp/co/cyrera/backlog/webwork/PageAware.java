/*
 * Exposes the current Page entity to views through getPage.
 */
package jp.co.cyrera.backlog.webwork;

import jp.co.cyrera.backlog.entity.Page;

public interface PageAware {

    Page getPage();

}
