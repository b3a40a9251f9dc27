/*
 * Immutable value/label pair for select options. Both parts are fixed in the constructor and there
 * are no setters.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;

/**
 * 選択肢 (select の option) の値と表示名。値は Integer または String。
 */
public class Option implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Object so either Integer or String fits; callers cast to the type they expect.
     */
    private final Object id;

    private final String label;

    public Option(Object id, String label) {
        this.id = id;
        this.label = label;
    }

    public Object getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
