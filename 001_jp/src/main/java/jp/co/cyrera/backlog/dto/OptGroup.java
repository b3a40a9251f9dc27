/*
 * A labelled group of option values, with a check for whether the group has any.
 */
package jp.co.cyrera.backlog.dto;

import java.util.List;

public interface OptGroup<T> {
    String getGroupLabel();

    List<T> getOptionValues();

    boolean hasOptionValues();
}
