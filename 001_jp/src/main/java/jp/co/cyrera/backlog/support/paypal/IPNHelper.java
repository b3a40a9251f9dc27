package jp.co.cyrera.backlog.support.paypal;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * <p>
 * IPNHelper.
 * </p>
 *
 */
public class IPNHelper {

	private static final String KEY = "BLOWFISH_KEY_PLACEHOLDER";
	private static final String CIPHER_TYPE = "Blowfish";

	/**
	 * <p>
	 * encrypt.
	 * </p>
	 *
	 * @param num a {@link java.lang.Integer} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static final String encrypt(Integer num) {
		String text = num.toString();
		SecretKeySpec sksSpec = getSecretKey();

		try {
			Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
			byte[] encrypted = cipher.doFinal(text.getBytes());
			return new String(Hex.encodeHex(encrypted));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * <p>
	 * decrypt.
	 * </p>
	 *
	 * @param invoice a {@link java.lang.String} object.
	 * @return a int.
	 */
	public static final int decrypt(String invoice) {
		SecretKeySpec sksSpec = getSecretKey();
		try {
			byte[] encrypted = Hex.decodeHex(invoice.toCharArray());
			Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
			cipher.init(Cipher.DECRYPT_MODE, sksSpec);
			byte[] decrypted = cipher.doFinal(encrypted);
			String val = new String(decrypted);
			return Integer.parseInt(val);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static final SecretKeySpec getSecretKey() {
		return new SecretKeySpec(KEY.getBytes(), CIPHER_TYPE);
	}

}
