/*
 * Defines the fixed set of five issue resolutions as shared constants, each with a numeric id and
 * a fixed Japanese name. The private constructor means no other instances are created here. An
 * internal array indexed by id backs lookup by id, lookup by name, and a read-only list of all
 * resolutions. Localized display text comes from the text provider under a key built from the id.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.util.TextProviderUtil;

/**
 * 課題の完了理由を表すエンティティクラスです。<br>
 * 以下の5種類が定義されています。
 * <ul>
 * <li><b>0</b> 対応済み</li>
 * <li><b>1</b> 対応しない</li>
 * <li><b>2</b> 無効</li>
 * <li><b>3</b> 重複</li>
 * <li><b>4</b> 再現しない</li>
 * </ul>
 */
public class Resolution implements Serializable, Namable {

	private static final long serialVersionUID = -194804884874458063L;

	/**
	 * 対応済み
	 */
	public static final Resolution RESOLUTION_0 = new Resolution(0, "対応済み");
	/**
	 * 対応しない
	 */
	public static final Resolution RESOLUTION_1 = new Resolution(1, "対応しない");
	/**
	 * 無効
	 */
	public static final Resolution RESOLUTION_2 = new Resolution(2, "無効");
	/**
	 * 重複
	 */
	public static final Resolution RESOLUTION_3 = new Resolution(3, "重複");
	/**
	 * 再現しない
	 */
	public static final Resolution RESOLUTION_4 = new Resolution(4, "再現しない");

	/**
	 * The array position equals each constant's id (0 to 4), which is what lets valueOf index it
	 * directly.
	 */
	private static final Resolution[] resolutions = {
		Resolution.RESOLUTION_0, Resolution.RESOLUTION_1,
		Resolution.RESOLUTION_2, Resolution.RESOLUTION_3,
		Resolution.RESOLUTION_4
	};

	private final Integer id;
	private final String name;

	private Resolution(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * ローカリゼーション用のラベルを取得します。
	 * @return ローカリゼーション用のラベル
	 */
	public String getLocalizedLabel() {
		if (getId() == null) {
			return "";
		}
		// The key is built from the id, so id 2 looks up "lbl.resolution.2".
		return TextProviderUtil.getTextProvider().getText("lbl.resolution." + getId().intValue());
	}

	/**
	 * ID値に対応する{@link Resolution}を返します。
	 * @param id ID値
	 * @return ID値に対応する{@link Resolution}インスタンス
	 */
	public static final Resolution valueOf(Integer id) {
		// Accepts ids 0 to 4 only: valueOf(3) returns RESOLUTION_3, while null, -1 or 5 throws
		// IllegalArgumentException.
		if (id == null || id.intValue() < 0 || id.intValue() > resolutions.length - 1) {
			throw new IllegalArgumentException("id is invalid [" + id + "]");
		}
		return resolutions[id.intValue()];
	}

	public static final Resolution nameOf(String name) {
		// Matches against the fixed Japanese name, not the localized label. A null or empty name
		// returns null, and so does an unknown name.
		if (name == null || name.length() == 0 || "".equals(name)) {
			return null;
		}

		for (final Resolution resolution : resolutions) {
			if (resolution.getName().equals(name)) {
				return resolution;
			}
		}
		return null;
	}

	public static final List<Resolution> resolutions() {
		// Returns a read-only list over the array, so callers cannot add, remove or replace
		// resolutions through it.
		return Collections.unmodifiableList(Arrays.asList(resolutions));
	}

}
