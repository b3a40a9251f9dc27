/*
 * Default methods read the Intercom settings from environment properties, so implementing actions
 * expose them as getters with no code of their own.
 */
package jp.co.cyrera.backlog.webwork.intercom;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.util.json.TrackingLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * intercom.enableを見てintercomのアプリIDを扱うgetterをデフォルトで取得できるようにするためのmixin interface
 */
public interface IntercomActionMixin {
	Log MIXIN_LOGGER = LogFactory.getLog(IntercomActionMixin.class);

	default Boolean getEnableIntercom() {
		return Backlog.getEnvPropertyAsBoolean("intercom.enable");
	}

	default String getIntercomAppId() {
		String appId = Backlog.getEnvProperty("intercom.appId");
		// Fails fast when Intercom is enabled but the app ID is null or empty; when it is disabled
		// the value is returned as is, even if empty.
		if (getEnableIntercom() && StringUtils.isEmpty(appId)) {
			MIXIN_LOGGER.error("You must set intercom.appId when intercom.enable is true");
			throw new IllegalStateException("intercom.appId is empty while intercom.enable is true");
		}
		return appId;
	}

	/**
	 * Maps a licence type ID to its tracking label.
	 */
	default String getPlanType(Integer licenceTypeId) {
		return TrackingLabelProvider.getLicenceTypeLabel(licenceTypeId);
	}
}
