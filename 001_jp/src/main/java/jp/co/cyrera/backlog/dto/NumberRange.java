/*
 * A begin/end pair of Numbers that serves as a Range<Number>. The range interface methods hand
 * back the same values as the plain getters. Nothing checks that begin is below end or that either
 * is set.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;

public class NumberRange implements Serializable, Range<Number> {

    private static final long serialVersionUID = 3121038412472599411L;

    private Number begin;
    private Number end;

    /**
     * Leaves both ends null until the setters are called.
     */
    public NumberRange() {
    }

    public NumberRange(Number begin, Number end) {
        this.begin = begin;
        this.end = end;
    }

    /**
     * @return begin
     */
    public Number getBegin() {
        return begin;
    }

    /**
     * @param begin セットする begin
     */
    public void setBegin(Number begin) {
        this.begin = begin;
    }

    /**
     * @return end
     */
    public Number getEnd() {
        return end;
    }

    /**
     * @param end セットする end
     */
    public void setEnd(Number end) {
        this.end = end;
    }

    /**
     * Backs the Range contract by delegating to the bean getter, so either access path sees the
     * same value.
     */
    @Override
    public Number getEndValue() {
        return getEnd();
    }

    @Override
    public Number getBeginValue() {
        return getBegin();
    }}
