/*
 * Records the property changes of one update as an ordered list and converts itself to and from
 * XML through a shared XStream instance set up once. Lookups scan the list by field name, and
 * isUpdateIssue tells updates apart from entries made only of commits.
 */
package jp.co.cyrera.backlog.entity;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class Changelog implements Serializable {
	
	private static final long serialVersionUID = 2091947006037625957L;
	
	private static final XStream xstream;
	static {
		xstream = new XStream(new DomDriver());
		// Lets XStream build only types whose names fall under the jp.co.cyrera.backlog package
		// tree when reading XML.
		xstream.allowTypesByWildcard(new String[] { "jp.co.cyrera.backlog.**" });
		xstream.alias("changelog", Changelog.class);
		xstream.alias("property", ChangelogProperty.class);
		xstream.alias("attribute", AttributeProperty.class);
		xstream.alias("commit", CommitInfo.class);
		xstream.alias("attachment", AttachmentInfo.class);
		// Dates are read and written in the JVM default time zone, so changing that zone shifts
		// parsed times.
		xstream.registerConverter(new DateConverter(TimeZone.getDefault()));
	}
	
	private List<ChangelogProperty> properties = new ArrayList<ChangelogProperty>();
	
	public List<ChangelogProperty> getProperties() {
		return properties;
	}
	
	public void addProperty(ChangelogProperty property) {
		properties.add(property);
	}
	
	public boolean hasProperty(String fieldName) {
		return getProperty(fieldName) != null;
	}
	
	public ChangelogProperty getProperty(String fieldName) {
		for(ChangelogProperty property:properties) {
			// Returns the first match; fieldName must be non-null.
			if(fieldName.equals(property.getField())) {
				return property;
			}
		}
		return null;
	}
	
	public List<ChangelogProperty> getProperties(String fieldName) {
		List<ChangelogProperty> ret = new ArrayList<ChangelogProperty>(properties.size());
		for(ChangelogProperty property:properties) {
			if(fieldName.equals(property.getField())) {
				ret.add(property);
			}
		}
		return ret;
	}
	
	public boolean isUpdateIssue() {
		// True once any property is not a commit; an empty list gives false.
		for(ChangelogProperty property:properties) {
			if(!property.isCommit()) {
				return true;
			}
		}
		return false;
	}
	
	public String toXml() {
		return xstream.toXML(this);
	}
	
	public void fromXml(String xml) {
		// Fills this existing object from the XML instead of returning a new one.
		xstream.fromXML(xml, this);
	}
	
}
