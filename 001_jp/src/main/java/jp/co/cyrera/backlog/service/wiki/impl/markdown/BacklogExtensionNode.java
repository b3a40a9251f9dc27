package jp.co.cyrera.backlog.service.wiki.impl.markdown;

/**
 * バックログ拡張Markdown用のASTノードのマーカーインターフェース
 * 
 */
public interface BacklogExtensionNode {

}
