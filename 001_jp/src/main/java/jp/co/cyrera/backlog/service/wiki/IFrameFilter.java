/*
 * Converts #iframe(src,width,height) into an iframe element, but only when isEnabled allows it.
 * isEnabled reads the current space from the BacklogContext held by the injected container and the
 * project key from the filter context. Any failed check returns the text untouched.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.regex.Pattern;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.S2Container;

/**
 * iframe記法を変換するフィルタ。
 * 使用条件を設けて、内容を変換する箇所を切り替えるために実装しています
 * renderメソッド呼出し時点で、フィルタのスローが呼ばれる対象は決まっているのですが
 * テキストの責任範囲(プロジェクトやwiki)ごとにテキストの変換可否を切り替えるためには
 * それに適した場所でこのフィルタの利用可否を処理する必要があります。
 */
public final class IFrameFilter implements Filter {

    private static final Pattern pattern = Pattern.compile("#iframe\\(([^,]+),([^,]+),([^,]+)\\)");
    private static final String  replacement =
            "<iframe src=\"h$1\" width=\"$2\" height=\"$3\" style=\"border: solid 1px #777;\"></iframe>";

    /**
     * Must be set through setConatainer before render, because isEnabled looks up BacklogContext
     * from it.
     */
    private S2Container container;

    public void setConatainer(S2Container container) {
        this.container = container;
    }

    @Override
    public CharSequence render(CharSequence text, FilterContext filterContext) {
        if (!isEnabled(filterContext)) {
            return text;
        }
        return pattern.matcher(text).replaceAll(replacement);
    }

    /**
     * このフィルタが利用可能かを返すメソッド
     * @param filterContext フィルタの実行時コンテキスト
     * @return フィルタを適用させる場合true to 適用させない場合false
     */
    private boolean isEnabled(FilterContext filterContext) {
        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;

        BacklogContext backlog = (BacklogContext) container.getComponent(BacklogContext.class);
        // Disabled when there is no current space or its key differs from one fixed value.
        if (backlog.getSpace() == null || !"cyrera".equals(backlog.getSpace().getKey())) {
            return false;
        }

        if (StringUtils.isEmpty(ctx.getCurrentProjectKey())) {
            return false;
        }
        // A project passes only if its key starts with one fixed prefix or equals one other fixed
        // key.
        if (!ctx.getCurrentProjectKey().startsWith("BLG") &&
            !ctx.getCurrentProjectKey().equals("SHAPEUP")) {
            return false;
        }

        return true;
    }
}
