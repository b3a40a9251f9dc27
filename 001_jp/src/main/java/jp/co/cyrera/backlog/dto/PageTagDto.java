/*
 * Extends a page tag with a page count and a size rate for display. It is built by copying the ID,
 * project ID and name from an existing tag.
 */
package jp.co.cyrera.backlog.dto;

import jp.co.cyrera.backlog.entity.PageTag;

/**
 * PageTagのDTO
 * タグの表示の大きさ調整のための属性
 *
 */
public class PageTagDto extends PageTag {

    private static final long serialVersionUID = -4383235706555235273L;

    /**
     * Copies only the ID, project ID and name. Any other PageTag state keeps its default.
     */
    public PageTagDto(PageTag pageTag) {
        this.setId(pageTag.getId());
        this.setProjectId(pageTag.getProjectId());
        this.setName(pageTag.getName());
    }

    /**
     * Starts at 0 and is only changed through the setter.
     */
    private int pageNum = 0;
    /**
     * pageNumを取得します。
     *
     * @return pageNum
     */
    public int getPageNum() {
        return pageNum;
    }
    /**
     * pageNumを設定します。
     * @param pageNum pageNum
     */
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * Starts at 1 rather than 0, so a tag whose rate is never set still has a non-zero rate.
     */
    private int rate = 1;
    /**
     * rateを取得します。
     *
     * @return rate
     */
    public int getRate() {
        return rate;
    }
    /**
     * rateを設定します。
     * @param rate rate
     */
    public void setRate(int rate) {
        this.rate = rate;
    }

}
