/*
 * Adds to the inherited engine the insertion of a filter just before or just after an existing
 * one, found by its exact runtime class; both throw when no such filter is in the list from
 * getFilters.
 */
package jp.co.cyrera.backlog.service.wiki;

import jp.co.cyrera.loom.filter.Filter;

public class BasicWikiEngine extends jp.co.cyrera.loom.engine.impl.BasicWikiEngine {

    public void addAfterFilter(Class<?> targetClass, Filter filter) {
        // findFilter compares classes with ==, so a subclass instance does not match its parent's
        // class, and the first matching filter in list order is the anchor.
        Filter targetFilter = findFilter(targetClass);
        if (targetFilter == null)
            throw new RuntimeException("Filter not found : target class=" + targetClass);
        // When the anchor is last, index equals the size and the new filter is appended.
        int index = getFilters().indexOf(targetFilter) + 1;
        if (index < getFilters().size())
            getFilters().add(index, filter);
        else
            getFilters().add(filter);
    }

    public void addBeforeFilter(Class<?> targetClass, Filter filter) {
        Filter targetFilter = findFilter(targetClass);
        if (targetFilter == null) {
            throw new RuntimeException("Filter not found : target class=" + targetClass);
        } else {
            int index = getFilters().indexOf(targetFilter);
            getFilters().add(index, filter);
            return;
        }
    }

    public Filter findFilter(Class<?> targetClass) {
        for (Filter f : getFilters()) {
            if (f.getClass() == targetClass)
                return f;
        }
        return null;
    }
}
