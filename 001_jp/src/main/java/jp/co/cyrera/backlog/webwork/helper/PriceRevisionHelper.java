/*
 * Works out a licence plan's price under a domestic price revision, falling back to the plan's
 * stored price in every case the revision does not cover.
 */
package jp.co.cyrera.backlog.webwork.helper;

import java.util.Date;

import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.util.DateUtil;

public final class PriceRevisionHelper {
	/**
	 * ライセンスの改定後の金額を返す
	 * <pre>
	 *   ライセンス契約日が未設定、海外ユーザー、または今日が2015年12月1日以降の場合は、現在の金額を返す
	 *   国内ユーザーで、ライセンス契約日が2015年12月1日以降、かつ以下のプランの場合のみ改定後の金額を返す
	 *  			／<改定後>
	 *  			／　ID 20, 21:  2,000
	 *  			／　ID 40, 41:  9,800
	 *  			／　ID 50, 51: 16,800
	 * </pre>
	 * @param licenceType ライセンスプラン
	 * @param startedDate ライセンス契約日
	 * @param isOverseas　海外ユーザーのフラグ
	 * @return ライセンスの改定後の金額
	 */
	public static int newPrice2015(LicenceType licenceType, Date startedDate, boolean isOverseas) {
		if (startedDate == null) return licenceType.getPrice();
		if (isOverseas) return licenceType.getPrice();

		Date START_JAPAN_PRICE_CHANGED_ON_2015_12_01 = DateUtil.convert(2015, 12, 1);

		// 今日が2015年12月1日以降、または、ライセンス契約日が2015年12月1日よりも前の場合、手を加えずに元々の金額を返却
		if (START_JAPAN_PRICE_CHANGED_ON_2015_12_01.compareTo(DateUtil.today()) <= 0) return licenceType.getPrice();
		// A licence started before the cutoff keeps the stored price; a start on the cutoff day
		// itself compares equal and goes on to the plan switch.
		if (START_JAPAN_PRICE_CHANGED_ON_2015_12_01.compareTo(startedDate) > 0) return licenceType.getPrice();

		// Only plan ids 20/21, 40/41 and 50/51 are revised, e.g. id 41 returns 9800; any other id
		// falls through to the stored price.
		switch (licenceType.getId()) {
			case 20:
			case 21:
				return 2000;

			case 40:
			case 41:
				return 9800;

			case 50:
			case 51:
				return 16800;
		}

		return licenceType.getPrice();
	}
}
