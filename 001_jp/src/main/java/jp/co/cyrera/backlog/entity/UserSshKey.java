package jp.co.cyrera.backlog.entity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Entity for the user_ssh_key table.
 */
public class UserSshKey extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "user_ssh_key";

	private Integer id;
	private Integer spaceId;
	private Integer userId;
	private String content;
	private String memo;
	private String fingerprint;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	/**
	 * 対応している鍵の種類
	 */
	private static final List<String> SUPPORTED_TYPES = Arrays.asList("ssh-rsa", "ssh-dss", "ssh-ed25519",
			"ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521");

	/**
	 * "種類 base64 [コメント]" の形の公開鍵で、base64 部分が鍵の種類から始まるなら true です。
	 */
	public boolean isValidKey() {
		String[] parts = splitKey();
		if (parts == null) {
			return false;
		}
		byte[] blob = decode(parts[1]);
		if (blob == null || blob.length < 4) {
			return false;
		}
		int len = ((blob[0] & 0xff) << 24) | ((blob[1] & 0xff) << 16) | ((blob[2] & 0xff) << 8) | (blob[3] & 0xff);
		return len > 0 && 4 + len <= blob.length && parts[0].equals(new String(blob, 4, len, StandardCharsets.US_ASCII));
	}

	public boolean isSupportedKey() {
		String[] parts = splitKey();
		return parts != null && SUPPORTED_TYPES.contains(parts[0]);
	}

	/**
	 * 鍵の MD5 フィンガープリント(xx:xx:...)を計算して fingerprint に入れます。
	 */
	public void updateFingerprint() {
		String[] parts = splitKey();
		byte[] blob = (parts == null) ? null : decode(parts[1]);
		if (blob == null) {
			this.fingerprint = null;
			return;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(blob);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				sb.append(String.format("%02x", b & 0xff));
			}
			this.fingerprint = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String[] splitKey() {
		if (content == null) {
			return null;
		}
		String[] parts = content.trim().split("\\s+");
		return parts.length >= 2 ? parts : null;
	}

	private static byte[] decode(String base64) {
		try {
			return Base64.getDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
