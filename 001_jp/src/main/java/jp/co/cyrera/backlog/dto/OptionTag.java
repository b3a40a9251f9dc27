/*
 * An Option that carries an extra typed value alongside its ID and label.
 */
package jp.co.cyrera.backlog.dto;

public class OptionTag<T> extends Option {
    private static final long serialVersionUID = 3947293812292870284L;

    private T tag;

    /**
     * Only the ID and label are taken from the given option. Nothing else about it is kept.
     */
    public OptionTag(Option option, T tag) {
        super(option.getId(), option.getLabel());
        this.tag = tag;
    }

    public T getTag() {
        return this.tag;
    }
}
