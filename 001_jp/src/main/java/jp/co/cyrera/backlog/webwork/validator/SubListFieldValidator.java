/*
 * Checks that the list-attribute identities submitted on an object are all among a configured set
 * of list items, and can optionally also accept the other-text identity. The items are set from
 * outside. getDefinedIdentities turns them into the allowed id list that validate compares
 * against, and getList joins their escaped labels into one comma-separated string.
 */
package jp.co.cyrera.backlog.webwork.validator;

import com.opensymphony.xwork.validator.ValidationException;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListItem;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

class SubListFieldValidator extends ListAttributeValidatorSupport {

	private boolean addOtherTextIdentities;
	private List<ListItem> items;

	SubListFieldValidator() {
		this(false);
	}

	SubListFieldValidator(boolean addOtherTextIdentities) {
		this.addOtherTextIdentities = addOtherTextIdentities;
	}

	void setAddOtherTextIdentities(boolean addOtherTextIdentities) {
		this.addOtherTextIdentities = addOtherTextIdentities;
	}

	public void setItems(List<ListItem> items) {
		this.items = items;
	}

	public List<ListItem> getItems() {
		return items;
	}

	/**
	 * Returns null when no items are set; otherwise it returns the item ids in item order, so ids
	 * 1 and 2 with the flag on give [1, 2, OTHER_TEXT_IDENTITY].
	 */
	public List<Integer> getDefinedIdentities() {
		if (items == null)
			return null;

		List<Integer> ret = new ArrayList<Integer>(items.size());
		for (ListItem item : items) {
			ret.add(item.getId());
		}

		if (addOtherTextIdentities) {
			ret.add(ListAttributeValue.OTHER_TEXT_IDENTITY);
		}
		return ret;
	}

	public String getList() {
		if (items == null)
			return null;

		List<String> escaped = new ArrayList<String>(items.size());
		for (ListItem item : items) {
			escaped.add(AttributeValidatorSupport.escape(item.getLabel()));
		}
		return StringUtils.join(escaped, ",");
	}

	@Override
	public void validate(Object object) throws ValidationException {
		List<Integer> value = getIdentities(object);

		// When nothing is submitted, or when no items are configured, there is nothing to check
		// and no error is added.
		if (CollectionUtils.isEmpty(value))
			return;
		if (items == null)
			return;

		// isSubCollection counts repeats, so a submitted [2, 2] fails against defined [1, 2], and
		// so does [4].
		if (!CollectionUtils.isSubCollection(value, getDefinedIdentities())) {
			addFieldError(getFieldName(), object);
		}
	}

}
