package jp.co.cyrera.backlog.support.impl;

import jp.co.cyrera.backlog.support.ExportValueConverter;

public class ExportObjectConverter extends
		AbstractExportOgnlConverter implements ExportValueConverter {

	/**
	 * The value is never null here; the base class maps null to an empty string.
	 */
	@Override
	String convertString(Object value) {
		return value.toString();
	}

}
