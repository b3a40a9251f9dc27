/*
 * Turns emoticon notations in rendered text into image tags built from the context's asset base
 * path, handling a newer notation and a legacy one. Before converting, render hides colons and
 * double quotes inside top-level code blocks behind placeholder strings, so the newer notation is
 * not converted there. It restores them after both conversion passes. The escape and decode
 * helpers share only the placeholder constants, and decoding must come after both loops.
 */
package jp.co.cyrera.backlog.service.wiki;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.apache.commons.lang.StringUtils;

/**
 * 絵文字の変換を行うフィルタ
 */
public final class EmoticonImageFilter implements Filter {
    /**
     * エスケープ用の文字列(コロン)
     */
    private static final String ESCAPE_TARGET_COLON  = ":";
    /**
     * エスケープ用の文字列(ダブルクォーテーション)
     */
    private static final String ESCAPE_TARGET_DQUOTE = "\"";
    /**
     * エスケープ後の文字列(コロン)
     */
    private static String ESCAPE_STRING_COLON  = "=backlog_escaped_colon=";
    /**
     * エスケープ後の文字列(ダブルクォーテーション)
     */
    private static String ESCAPE_STRING_DQUOTE = "=backlog_escaped_dquote=";

    @Override
    public CharSequence render(CharSequence text, FilterContext filterContext) {
        String result = text.toString();
        // The context must be a BacklogFilterContext; it supplies the asset base path for every
        // image tag.
        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;
        
        // 新絵文字記法はコードシンタックス以外のテキストにのみ変換する為、コードシンタックス部分の新絵文字記法はエスケープする
        result = this.escapeNewEmoticonSyntaxInCodeSyntax(result);
        
        // 新絵文字記法を変換する
        for(String emoticon : NewEmoticonConverter.getAllEmoticons()){
            String emoticonWithSyntax = NewEmoticonConverter.getEmoticonWithSyntax(emoticon);
            // The contains check only skips the replace call when the notation is absent;
            // StringUtils.replace then swaps every occurrence at once.
            if (result.contains(emoticonWithSyntax)) {
                String imgTag = NewEmoticonConverter.getImageTag(emoticon, ctx.getAssetBasePath());
                result = StringUtils.replace(result, emoticonWithSyntax, imgTag);
            }
        }
        // 絵文字記法を変換する
        for (EmoticonConverter emoticonConverter : EmoticonConverter.EMOTICONS) {
            if (result.indexOf(emoticonConverter.getEmoticonString()) != -1) {
                String imgTag = emoticonConverter.getImageTag(ctx.getAssetBasePath());
                result = StringUtils.replace(result, emoticonConverter.getEmoticonString(), imgTag);
            }
        }
        
        // エスケープで置換した部分をデコードする
        result = this.decodeNewEmoticonSyntaxInCodeSyntax(result);
        
        return result;
    }
    
    /**
     * コードシンタックス部に含まれる新絵文字記法をエスケープする
     * @param text 置換前のテキスト
     * @return エスケープ後のテキスト
     */
    private String escapeNewEmoticonSyntaxInCodeSyntax(String text){
        String opeText = text; // 処理の為のテキスト
        String startCode = "<pre class=\"loom_code prettyprint\">"; // コードシンタックスの開始タグ(構文解析対象)
        String endCode = "</pre>"; // コードシンタックスの終了タグ(構文解析対象)
        int stack = 0; // 開始・終了タグの出現数を数える
        StringBuffer result = new StringBuffer(); // 戻り値
        StringBuffer inCodeText = new StringBuffer(); // コードシンタックス処理中のテキストを保持する
        
        // 開始・終了タグの位置を取得(見つからなかった場合は-1)
        int startPos = opeText.indexOf(startCode);
        int endPos = opeText.indexOf(endCode);
        int count = 0;
        // Each step consumes the text up to and including the nearer tag, so opeText shrinks until
        // no tag remains. Example: for a:b<pre class="loom_code prettyprint">x:y</pre>c the first
        // step appends a:b and the start tag to result. The second step escapes x:y</pre> to
        // x=backlog_escaped_colon=y</pre>, and c is appended after the loop.
        while( startPos >= 0 || endPos >= 0){ // 開始か終了どちらかが存在している間は処理を行う
            if((startPos >= 0 && startPos < endPos) || endPos < 0){ // 開始タグが先に出現 もしくは 終了タグが存在しない
                if(stack == 0){ // 対応する終了タグを待つ為、走査を開始
                    // The outermost start tag goes to result unescaped, so its own quotes stay
                    // intact; nested start tags go into inCodeText and are escaped with their
                    // block.
                    result.append(opeText.substring(0, startPos + startCode.length()));
                    inCodeText = new StringBuffer();
                }else{ // 既にタグ内のテキストを走査中
                    inCodeText.append(opeText.substring(0, startPos + startCode.length()));
                }
                opeText = opeText.substring( startPos + startCode.length(), opeText.length() );
                stack ++;
            }else if((endPos >= 0 && startPos > endPos) || startPos < 0){ // 終了タグが先に出現 もしくは 開始タグが存在しない
                // An end tag with no open start drives stack below zero, and from then on text
                // collects in inCodeText and is appended unescaped at the end.
                stack --;
                if(stack == 0){ // 対応する開始タグが既に出現している場合はタグ内処理を行う
                    String escaped = inCodeText + opeText.substring(0, endPos + endCode.length());
                    escaped = escaped.replace(ESCAPE_TARGET_COLON,  ESCAPE_STRING_COLON); // コロンをエスケープ
                    escaped = escaped.replace(ESCAPE_TARGET_DQUOTE, ESCAPE_STRING_DQUOTE); // ダブルクォーテーションをエスケープ
                    result.append(escaped);
                    inCodeText = new StringBuffer();
                }else{ // 既に他のタグ内のテキストを走査中(ネストの内部)
                    inCodeText.append(opeText.substring(0, endPos + endCode.length()));
                }
                opeText = opeText.substring(  endPos + endCode.length(), opeText.length() );
            }
            startPos = opeText.indexOf(startCode);
            endPos = opeText.indexOf(endCode); 
            // If the number of steps ever exceeds the input length, the original text is returned
            // with nothing escaped.
            if(++count > text.length()) return text; // ループ対策
        }
        // Text after the last tag, plus any block left open without a matching end tag, is
        // appended without escaping.
        result.append(inCodeText + opeText);
        
        return result.toString();
    }
    
    
    /**
     * エスケープされたコロンとダブルクォーテーションを戻す
     * @param text 置換前のテキスト
     * @return デコード済みテキスト
     */
    private String decodeNewEmoticonSyntaxInCodeSyntax(String text){
        // Replaces the placeholders throughout the whole text, not just inside code blocks.
        text = text.replace(ESCAPE_STRING_COLON,  ESCAPE_TARGET_COLON);
        text = text.replace(ESCAPE_STRING_DQUOTE, ESCAPE_TARGET_DQUOTE);
        return text;
    }
}
