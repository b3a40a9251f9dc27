package jp.co.cyrera.backlog.support.account;

import net.smartam.leeloo.client.URLConnectionClient;

/**
 * アカウントサービスのトークンエンドポイントと HttpURLConnection で通信する OAuth クライアント
 */
public class CyreraAccountConnectionClient extends URLConnectionClient {
}
