/*
 * Status row with an added issue count that is set through a setter and starts at 0.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.entity.Status;

/**
 * 状態ごとの課題数。
 */
public class StatusCountDto extends Status {

    private static final long serialVersionUID = 1L;

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
