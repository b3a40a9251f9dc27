/*
 * Picks a non-loopback IP address of this machine and stores it in the shared context under
 * "host", as a default for later steps. execute calls getNetworkInterface, which walks the
 * interfaces in the order the platform lists them and asks getInetAddress for a usable address on
 * each; the first non-empty answer wins. The job returns its success outcome whether or not an
 * address is found; when none is found it only logs at CONFIG level and leaves "host" unchanged.
 */
package jp.co.cyrera.peapatch.job.setting;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * デフォルトのHost設定JOB.
 * 当該端末に実在しているNetworkインターフェースから取得
 */
public class DefaultHostSettingJob extends AbstractCommonJob {
	
	/**
	 * Constructor.
	 * @param success String
	 */
	public DefaultHostSettingJob(final String success) {
		super(success);
	}

	/**
	 * デフォルトのネットワークインタフェースからHost情報を取得します.
	 * ネットワークインターフェースがない場合はログに記録します.
	 * @param input IInput
	 * @param display IDisplay
	 * @param context PeapatchContext
	 * @return Outcome
	 */
	@Override
	public String execute(final IInput input,
			final IDisplay display,
			final PeapatchContext context) {

		// Null here covers two cases: no interface gave a usable address, or listing the
		// interfaces threw SocketException.
		String inetAddress = getNetworkInterface();
		if (inetAddress == null) {
			log(context, Level.CONFIG, I18NUtils.i18n("network_interface_was_not_available"));
		} else {
			context.put("host", inetAddress);
		}
		return success;
	}

	/**
	 * 接続可能なネットワークインターフェース（NIC）を取得
	 * @return InetAddress
	 */
	protected String getNetworkInterface() {
		try {
			// The null check lets the loop end cleanly when the platform reports no interfaces at
			// all.
			for (Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
			eni != null && eni.hasMoreElements();) {
				NetworkInterface ni = eni.nextElement();
				String inetAddress = getInetAddress(ni);
				if (StringUtils.isNotEmpty(inetAddress)) {
					return inetAddress;
				}
			}
		} catch (SocketException e) {
			// The trace goes to standard error, not to the job log, and the caller gets the same
			// null as when no address exists.
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * ネットワークインターフェースの接続情報を取得.
	 * @param ni NetworkInterface
	 * @return InetAddress
	 */
	protected String getInetAddress(final NetworkInterface ni) {
		Enumeration<InetAddress> enia = ni.getInetAddresses();
		while (enia != null && enia.hasMoreElements()) {
			InetAddress ia = enia.nextElement();
			String hostAddress = ia.getHostAddress();
			if (StringUtils.isNotEmpty(hostAddress) && !ia.isLoopbackAddress()) {
				try {
					// Builds a throwaway URL only to test that the address can stand as the host
					// of an http URL on port 8080; the object is discarded, and an address that
					// throws MalformedURLException is skipped in favour of the next.
					new URL("http://" + hostAddress + ":8080/");
					return hostAddress;
				} catch (MalformedURLException e) {
					// URLとして使えないアドレスは飛ばす
				}
			}
		}
		return null;
	}


}
