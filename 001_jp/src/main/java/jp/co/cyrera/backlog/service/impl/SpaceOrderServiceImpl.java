/*
 * Manages pending space orders: it checks whether a requested space key is still free, builds and
 * stores an order with a generated auth key, and looks up or deletes pending orders. A key is
 * refused when it equals a reserved key, fully matches a reserved regular expression ignoring
 * case, or is already used by a space or a pending order. The existence check, order lookup, order
 * deletion and registration each first purge orders older than spaceOrderExpire hours through
 * deleteByAuthLimit, so an expired order neither blocks its key nor can be fetched. On
 * registration the licence is rebuilt from the stored licence type and takes only a few fields
 * from the caller.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.dao.LicenceTypeDao;
import jp.co.cyrera.backlog.dao.ReservedSpaceKeyDao;
import jp.co.cyrera.backlog.dao.SpaceOrderDao;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.ReservedSpaceKey;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.entity.SpaceField;
import jp.co.cyrera.backlog.entity.SpaceOrder;
import jp.co.cyrera.backlog.entity.SpaceOrderItem;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SpaceOrderService;
import jp.co.cyrera.backlog.support.AuthKeyGenerator;

public class SpaceOrderServiceImpl extends BaseService implements SpaceOrderService {
	private SpaceOrderDao spaceOrderDao;
	private ReservedSpaceKeyDao reservedSpaceKeyDao;
	private LicenceTypeDao licenceTypeDao;
	private CommonDao commonDao;
	private AuthKeyGenerator authKeyGenerator;
	/**
	 * Auth key length used by registerSpaceOrder when setKeyLength is never called.
	 */
	private static final int DEFAULT_KEY_LENGTH = 10;

	public void setSpaceOrderDao(SpaceOrderDao spaceOrderDao) {
		this.spaceOrderDao = spaceOrderDao;
	}

	public void setReservedSpaceKeyDao(ReservedSpaceKeyDao reservedSpaceKeyDao) {
		this.reservedSpaceKeyDao = reservedSpaceKeyDao;
	}

	public void setLicenceTypeDao(LicenceTypeDao licenceTypeDao) {
		this.licenceTypeDao = licenceTypeDao;
	}

	public void setCommonDao(CommonDao commonDao) {
		this.commonDao = commonDao;
	}

	public void setAuthKeyGenerator(AuthKeyGenerator authKeyGenerator) {
		this.authKeyGenerator = authKeyGenerator;
	}

	private int keyLength = DEFAULT_KEY_LENGTH;

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	/**
	 * スペース注文有効期限[h]
	 */
	private int spaceOrderExpire = 24;

	/**
	 * The exact reserved-key lookup runs first, and the regex list is read only when it finds
	 * nothing. Patterns use matches(), so they must cover the whole key: "admin.*" blocks "ADMIN1"
	 * but not "myadmin".
	 */
	@Override
	public boolean canCreateSpaceOrder(String key) {
		boolean keyIsReserved = false;

		// 以下の時利用できない
		// - 予備キーの設定がされている
		// - すでに同じキーのスペースが存在する
		if (reservedSpaceKeyDao.findBySpaceKey(key) != null) {
			keyIsReserved = true;
		} else {
			List<ReservedSpaceKey> reservedSpaceKeyRegexp = reservedSpaceKeyDao.findRegexp();
			for (ReservedSpaceKey reservedSpaceKey : reservedSpaceKeyRegexp) {
				Pattern p = Pattern.compile(reservedSpaceKey.getSpaceKey(), Pattern.CASE_INSENSITIVE);
				Matcher matcher = p.matcher(key);
				if (matcher.matches()) {
					keyIsReserved = true;
					break;
				}
			}
		}

		if (keyIsReserved) {
			log.debug("スペースキーは利用できない文字列です。[" + key + "]");
		}

		// Short-circuits, so when the key is reserved, the space and order lookups and their purge
		// of expired orders are not run.
		return !keyIsReserved && !existSpaceAndSpaceOrder(key);
	}

	@Override
	public void createSpaceOrder(SpaceOrderItem spaceOrderItem) {
		registerSpaceOrder(spaceOrderItem);
	}

	/**
	 * Throws BacklogRuntimeException "err.invalid.licenceType" before anything is stored when no
	 * licence type exists for the given id and service type, or when that type is not selectable.
	 */
	@Override
	public void registerSpaceOrder(SpaceOrderItem spaceOrderItem) {
		deleteByAuthLimit();

		Space space = spaceOrderItem.getSpace();
		User owner = spaceOrderItem.getOwnerUser();
		Licence licence = spaceOrderItem.getLicence();
		SpaceContact spaceContact = spaceOrderItem.getSpaceContact();
		String remarks = spaceOrderItem.getRemarks();
		List<SpaceField> spaceFields = spaceOrderItem.getSpaceFields();

		// 処理のためのモデルを作成
		SpaceOrderItem item = new SpaceOrderItem();
		item.setSpace(space);
		item.setOwnerUser(owner);

		// ---------- LicenceType ----------

		LicenceType licenceType = licenceTypeDao.getLicenceType(licence.getLicenceTypeId(), space.getServiceType());
		if (licenceType == null || !licenceType.isSelectable()) {
			throw new BacklogRuntimeException("err.invalid.licenceType");
		}

		// Field values come from the licence type; from the caller it takes only the type id, the
		// payment and the trial expiry.
		Licence newlicence = new Licence();
		newlicence.copyFromLicenceType(licenceType);
		newlicence.setLicenceTypeId(licence.getLicenceTypeId());

		// FREE ?
		if (licenceType.isFree()) {
			item.setTrial(false);
		} else {
			newlicence.setPayment(licence.getPayment());

			item.setTrial(spaceOrderItem.isTrial());
			if (item.isTrial()) {
				newlicence.setTrialExpiryDate(licence.getTrialExpiryDate());
			}
		}
		newlicence.setActive(true);
		item.setLicence(newlicence);

		// ----- 無料スペースにもライセンス情報をセット -----
		space.setLicence(newlicence);
		space.getLicence().setLicenceType(licenceType);

		// ---------- スペースコンタクト ----------

		item.setSpaceContact(spaceContact == null ? new SpaceContact() : spaceContact);

		// ---------- 備考 ----------

		item.setRemarks(remarks);

		// ---------- スペースフィールド ----------

		item.setSpaceFields(spaceFields);

		// ---------- 保存 ----------

		SpaceOrder order = new SpaceOrder();
		// The order is stored under the space key, so existSpaceAndSpaceOrder and getSpaceOrder
		// find it by that key until it expires or is deleted.
		order.setKey(space.getKey());
		order.setAuthKey(authKeyGenerator.generate(keyLength));
		order.setSpaceOrderItem(item);
		spaceOrderDao.insert(order);
	}

	/**
	 * Returns true when a space with this key exists or a pending order that has not expired still
	 * holds it.
	 */
	@Override
	public boolean existSpaceAndSpaceOrder(String key) {
		deleteByAuthLimit();

		return (spaceDao.getSpaceByKey(key) != null || spaceOrderDao.getSpaceOrder(key) != null);
	}

	@Override
	public SpaceOrder getSpaceOrder(String key) {
		deleteByAuthLimit();

		return spaceOrderDao.getSpaceOrder(key);
	}

	@Override
	public void deleteSpaceOrder(SpaceOrder spaceOrder) {
		deleteByAuthLimit();

		spaceOrderDao.delete(spaceOrder);
	}

	/**
	 * Only existing spaces are checked, not pending orders, and no purge runs. The returned list
	 * must be non-null because size() is called on it.
	 */
	@Override
	public boolean canCreateSpaceOrderMailAddress(String mailAddress) {
		// 以下の時利用できない
		// - すでに同じメールアドレスのスペースが存在する

		List<Space> spaces = spaceDao.getSpaceByMailAddress(mailAddress);
		if (spaces.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The cutoff is the time from commonDao.getNow() minus spaceOrderExpire hours. With 24 hours
	 * and a now of 12:00, the cutoff is 12:00 the previous day, and the DAO gets that instant to
	 * delete by.
	 */
	private void deleteByAuthLimit() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(commonDao.getNow());
		calendar.add(Calendar.HOUR, -spaceOrderExpire);
		spaceOrderDao.deleteByAuthLimit(calendar.getTime());
	}

}
