/*
 * Turns a changelog's field changes into display text. convert builds a single string of "[
 * label:value ]" pieces from each property's new value, while convertForMail copies each property
 * with both original and new values converted. Values are translated by a FieldConverter looked up
 * by field name: the constructor registers priority and resolution converters, and status or
 * commit converters, being abstract, must be subclassed and added through addConverter. Every
 * converted value is escaped and cut to 300 characters.
 */
package jp.co.cyrera.backlog.util;

import com.opensymphony.xwork.TextProvider;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.CommitInfo;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Status;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ChangelogConverter {
	private TextProvider textProvider;
	private Map<String, FieldConverter> converterMap;

	/**
	 * The property overload forwards the new value to the string overload; CommitConverter
	 * overrides it to read the commit info instead.
	 */
	public static abstract class FieldConverter {
		protected TextProvider textProvider;

		public FieldConverter(TextProvider textProvider) {
		    this.textProvider = textProvider;
        }

		String convert(ChangelogProperty property) {
			return convert(property.getNewValue());
		}

		abstract String convert(String value);
	}

	public static class PriorityConverter extends FieldConverter {
		public PriorityConverter(TextProvider textProvider) {
            super(textProvider);
        }

		public String convert(String value) {
			// Names that Priority.nameOf does not recognise become an empty string; recognised
			// ones map to the message key lbl.priority.<id>, with empty text as the default.
			Priority priority = Priority.nameOf(value);
			if (priority == null)
				return "";

			return textProvider.getText("lbl.priority." + priority.getId(), "");
		}
	}
	public static class ResolutionConverter extends FieldConverter {
		public ResolutionConverter(TextProvider textProvider) {
            super(textProvider);
        }

		public String convert(String value) {
			Resolution resolution = Resolution.nameOf(value);
			if (resolution == null)
				return "";

			// Same pattern as priorities, using lbl.resolution.<id>.
			return textProvider.getText("lbl.resolution." + resolution.getId(), "");
		}
	}

	public abstract static class StatusConverter extends FieldConverter {
		public StatusConverter(TextProvider textProvider) {
            super(textProvider);
        }

		public String convert(String value) {
			Status status = getStatus(value);
			if (status == null)
				return "";

			return textProvider.getText("lbl.status." + status.getId(), "");
		}

		/**
		 * Subclasses decide how a stored value maps to a Status; a null result yields an empty
		 * string.
		 */
		public abstract Status getStatus(String value);
	}

	public abstract static class CommitConverter extends FieldConverter {
		private Integer currentProjectId;

		public CommitConverter(Integer currentProjectId) {
	        // Commit labels use no message texts, so no TextProvider is kept.
	        super(null);
            this.currentProjectId = currentProjectId;
        }

		protected String convert(ChangelogProperty property) {
			CommitInfo info = property.getCommitInfo();
			if (info == null || !info.isValid())
				return "";

			String ret = "r" + info.getRevision();
			// The project key is appended only when no current project is set or the commit
			// belongs to another project; e.g. revision 42 in the current project gives "r42", in
			// a project with key ABC gives "r42(ABC)".
			if (currentProjectId == null || currentProjectId != info.getProjectId().intValue()) {
				String projectKey = getProject(info.getProjectId()).getKey();
				ret = ret + "(" + projectKey + ")";
			}

			return ret;
		}

		/**
		 * convertValue reaches the property overload above only for commit properties; any other
		 * value sent to a commit converter becomes empty.
		 */
		public String convert(String value) {
			return "";
		}

		public abstract Project getProject(Integer projectId);
	}

	public ChangelogConverter(TextProvider textProvider) {
		this.textProvider = textProvider;
		init();
	}

	private void init() {
		converterMap = new HashMap<String, FieldConverter>();
		converterMap.put("priority", new PriorityConverter(textProvider));
		converterMap.put("resolution", new ResolutionConverter(textProvider));
	}

	public void addConverter(String field, FieldConverter converter) {
		converterMap.put(field, converter);
	}

	public String convert(Changelog changelog) {
		// A null changelog or one without properties gives an empty string; convertForMail returns
		// null in the same case.
		if (changelog == null || CollectionUtils.isEmpty(changelog.getProperties()))
			return "";

		StringBuilder buf = new StringBuilder();
		for (ChangelogProperty property : changelog.getProperties()) {
			// Pieces are joined with no separator, so two properties give "[ a:x ][ b:y ]".
			buf.append("[ ").append(toLabel(property)).append(":");
			// convertEmpty is true here, so a blank value shows the lbl.changelog.emptyValue text.
			buf.append(convertValue(property.getNewValue(), property, true));
			buf.append(" ]");
		}

		return buf.toString();
	}

	public Changelog convertForMail(Changelog changelog) {
		if (changelog == null || CollectionUtils.isEmpty(changelog.getProperties()))
			return null;

		Changelog retChangelog = new Changelog();
		for (ChangelogProperty property : changelog.getProperties()) {
			ChangelogProperty converted = new ChangelogProperty();
			converted.setCommitInfo(property.getCommitInfo());
			converted.setField(property.getField());
			// convertEmpty is false, so blank original or new values stay null in the mail copy
			// instead of becoming the empty-value text.
			converted.setOriginalValue(convertValue(property.getOriginalValue(), property, false));
			converted.setNewValue(convertValue(property.getNewValue(), property, false));
			retChangelog.addProperty(converted);
		}

		return retChangelog;
	}

	private String convertValue(String value, ChangelogProperty property, boolean convertEmpty) {
		// A blank value stops here unless the property is a commit, whose text comes from its
		// commit info rather than the value.
		if (!StringUtils.isNotBlank(value) && !property.isCommit()) {
			if (convertEmpty) {
				return getEmpty();
			} else {
				return null;
			}
		}
		// Properties with an attribute skip converter lookup and keep their raw value, matching
		// toLabel, which shows their field name unchanged.
		if (!property.hasAttribute()) {
			FieldConverter converter = converterMap.get(property.getField());
			if (converter != null) {
				if (property.isCommit()) {
					value = converter.convert(property);
				} else {
					value = converter.convert(value);
				}
			}
		}

		// Escaping runs before chopping, so the 300-character limit applies to the escaped text
		// and may append "...".
		return escapeAndChop(value, 300);
	}

	String toLabel(ChangelogProperty property) {
		String field = property.getField();
		if (property.hasAttribute()) {
			return field;
		} else {
			return textProvider.getText("lbl.changelog." + field);
		}
	}

	String getEmpty() {
		return textProvider.getText("lbl.changelog.emptyValue");
	}

	String escapeAndChop(String src, int length) {
		return ConvertUtil.chopByLength(XmlUtil.escapeIllegalCharacter(src), length);
	}
}
