/*
 * Holds one answer in a keyed set of questionnaire fields tied to a space: fieldKey picks the
 * question, value holds the raw answer and title a label. getFieldValue turns the stored value
 * into display text by sending each known key to one of the private mappers. Choice keys map short
 * codes to fixed English phrases, while free-text keys pass through getNoLineBreakValue. An
 * unanswered field shows "--".
 */
package jp.co.cyrera.backlog.entity;

public class SpaceField extends Entity {
	private static final long serialVersionUID = -8785715033237709100L;
	public static final String TABLE = "space_field";
	public static final String fieldKey_COLUMN = "FIELD_KEY";

	private Integer spaceId;
	private String fieldKey;
	private String value;
	private String title;

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFieldValue() throws NoSuchFieldException {
		// This check comes before the key is examined, so a null value returns "--" even when the
		// key is unknown or null.
		if (this.value == null) {
			return "--"; // 未回答の場合は「--」を返却する
		}
		// From here value is non-null, and fieldKey must also be set, since a null key throws
		// NullPointerException on this line. Keys are compared exactly and are case-sensitive.
		if (this.fieldKey.equals("deleteSpace.2.q1")) {
			return getQ1DispValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q211")) {
			return getNoLineBreakValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q212")) {
			return getQ212DispValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q213")) {
			return getNoLineBreakValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q214")) {
			return getNoLineBreakValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q221")) {
			return getQ221DispValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q222")) {
			return getNoLineBreakValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q231")) {
			return getQ231DispValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q232")) {
			return getNoLineBreakValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q233")) {
			return getQ233DispValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q234")) {
			return getNoLineBreakValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q235")) {
			return getNoLineBreakValue();
		} else if (this.fieldKey.equals("deleteSpace.2.q3")) {
			return getNoLineBreakValue();
		} else {
			// Any key not listed above raises the checked NoSuchFieldException, which callers must
			// catch or declare.
			throw new NoSuchFieldException("No such key:" + this.fieldKey);
		}
	}

	public SpaceField() {
	}

	/**
	 * Leaves value null, so getFieldValue returns "--" until setValue is called.
	 */
	public SpaceField(String fieldKey, String title) {
		super();
		this.fieldKey = fieldKey;
		this.title = title;
	}

	private String getQ1DispValue() throws NoSuchFieldException {
		if (this.value.equals("moving")) {
			return "Switching to another service";
		} else if (this.value.equals("unused")) {
			return "The space was not used often";
		} else if (this.value.equals("other")) {
			return "The space is no longer needed";
		} else {
			// Unlike the other mappers, an unrecognized q1 code throws instead of falling back to
			// "--".
			throw new NoSuchFieldException("No such q1:" + this.value);
		}
	}

	private String getQ212DispValue() {
		if (this.value.equals("useful")) {
			return "Easier to use";
		} else if (this.value.equals("price")) {
			return "Less cost";
		} else if (this.value.equals("function")) {
			return "Has the functions we need";
		} else if (this.value.equals("other")) {
			return "Other";
		}
		// Any other code, including an empty string, falls back to "--".
		return "--";
	}

	private String getQ221DispValue() {
		if (this.value.equals("unuseful")) {
			return "It was too difficult to use";
		} else if (this.value.equals("mailchat")) {
			return "Used other means (i.e. emails and chat tools)";
		} else if (this.value.equals("unnecessary")) {
			return "Not many situations for Backlog";
		} else if (this.value.equals("other")) {
			return "Other";
		}
		return "--";
	}

	private String getQ231DispValue() {
		if (this.value.equals("closeproject")) {
			return "Finished the project";
		} else if (this.value.equals("backlog")) {
			return "Merging to another Backlog Space";
		} else if (this.value.equals("other")) {
			return "Other";
		}
		return "--";
	}

	private String getQ233DispValue() {
		if (this.value.equals("yes")) {
			return "Yes";
		} else if (this.value.equals("no")) {
			return "No";
		}
		return "--";
	}

	private String getNoLineBreakValue() {
		// The regex \n matches line feeds only: "a\nb" becomes "a b", while "a\r\nb" becomes "a\r
		// b" with the carriage return kept.
		return this.value.replaceAll("\\n", " ");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// title is not printed, and the superclass output follows value with no comma between
		// them.
		sb.append("spaceId=").append(this.spaceId);
		sb.append(",");
		sb.append("fieldKey=").append(this.fieldKey);
		sb.append(",");
		sb.append("value=").append(this.value);
		sb.append(super.toString());
		return sb.toString();
	}
}
