/*
 * Builds TLS sockets for one destination URL and, before each handshake, sets that URL's host as
 * the only SNI server name. The host is captured once in the constructor and read again in
 * prepareSocket for every connection.
 */
package jp.co.cyrera.backlog.job;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;

/**
 * Webhook の送信先に TLS で接続するとき、送信先 URL のホスト名を SNI (server_name) で送る。
 * 名前ベースの仮想ホストの送信先でも正しい証明書が返るようにするため。ホスト名として使えない値 (SNIHostName が受け付けないもの) には送らない。
 */
public class SNISSLConnectionSocketFactory extends SSLConnectionSocketFactory {

	private final String host;

	public SNISSLConnectionSocketFactory(URL url) {
		super(SSLContexts.createDefault(), getDefaultHostnameVerifier());
		// The host is fixed per factory, so every connection made through it sends this one host
		// as SNI.
		this.host = url.getHost();
	}

	@Override
	protected void prepareSocket(SSLSocket socket) throws IOException {
		SNIHostName serverName;
		try {
			serverName = new SNIHostName(host);
		} catch (IllegalArgumentException e) {
			return; // IP アドレスなど、ホスト名でないもの
		}
		// getSSLParameters returns a copy, so the edited parameters take effect only after they
		// are written back with setSSLParameters.
		SSLParameters parameters = socket.getSSLParameters();
		parameters.setServerNames(Collections.<javax.net.ssl.SNIServerName> singletonList(serverName));
		socket.setSSLParameters(parameters);
	}
}
