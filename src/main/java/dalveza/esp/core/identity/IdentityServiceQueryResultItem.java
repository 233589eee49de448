/*
 * Wraps one directory entry as a DN plus a flat list of name/value attributes, where a
 * multi-valued attribute appears as several entries with the same name. Reads scan that list:
 * single-value reads return the last match, multi-value reads collect every match, and the user,
 * group and OU checks test the collected objectClass values. toString renders the DN and each
 * attribute as an XML entity document.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.Attribute;
import dalveza.esp.util.XmlText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * IdentityServiceQueryResultItem provides a convenience wrapper around an LDAP query result item. It generates
 * XML from the result in its toString().
 *
 */
public class IdentityServiceQueryResultItem {
	String dn;
	Collection<Attribute> attributes;

	public String getDn() {
		return dn;
	}

	/**
	 * Set the name of the directory entry including the prefix; E.g. CN=, OU=
	 */
	public void setDn(String dn) {
		this.dn = dn;
	}

	/**
	 * objectGUID is preferred; an absent or empty value falls back to apple-generateduid, and the
	 * result can still be null when neither is present.
	 */
	public String getSourceUid() {
		String value = getAttributeValue("objectGUID");
		if (null == value || value.length() == 0) {
			value = getAttributeValue("apple-generateduid");
		}
		return value;
	}

	/**
	 * Only null counts as missing, so an attribute present with an empty value still returns true.
	 */
	public boolean hasAttributeValue(String key) {
		String value = getAttributeValue(key);
		return (null != value);
	}

	/**
	 * Both class and naming tests must pass; for example, objectClass values person and computer
	 * give false even when uid is set.
	 */
	public boolean isUser() {
		Collection<String> classAttrs = getValuesForAttributeName("objectClass");
		if (classAttrs != null)
			return ((classAttrs.contains("user") || classAttrs.contains("person")) && !classAttrs.contains("computer"))
					&& (hasAttributeValue("sAMAccountName") || hasAttributeValue("uid"));
		else
			return false;
	}

	public boolean isGroup() {
		Collection<String> classAttrs = getValuesForAttributeName("objectClass");
		if (classAttrs != null)
			return (classAttrs.contains("group") || classAttrs.contains("posixGroup"));
		else
			return false;
	}

	public boolean isOU() {
		Collection<String> classAttrs = getValuesForAttributeName("objectClass");
		if (classAttrs != null)
			return (classAttrs.contains("organizationalUnit"));
		else
			return false;
	}

	public Collection<String> getLDAPGroupMembers() {
		Collection<String> members = getValuesForAttributeName("member");
		// Member values win; only when there are none are the GUID list and nested groups
		// combined. The list is built fresh, so addAll does not alter the stored attributes.
		if (members.size() == 0) { // if member does not contain values of interest, then check other member lists
			members = getValuesForAttributeName("apple-group-memberguid");
			Collection<String> nestedGroups = getValuesForAttributeName("apple-group-nestedgroup");
			if (null != nestedGroups && nestedGroups.size() > 0) {
				members.addAll(nestedGroups);
			}
		}
		return members;
	}

	public Collection<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * Duplicate names collapse to the last value put, the same last-wins rule as
	 * getAttributeValue.
	 */
	public Map<String, String> getAttributesAsMap() {
		Map<String, String> map = new HashMap<String, String>();
		if (attributes != null) {
			for (Attribute attr : attributes) {
				map.put(attr.getName(), attr.getValue());
			}
		}
		return map;
	}

	public String getAttributeValue(String attributeKey) {
		String value = null;
		if (attributes != null) {
			for (Attribute attr : attributes) {
				// Names match by exact, case-sensitive equals, so objectclass will not find
				// objectClass.
				if (attr.getName().equals(attributeKey)) {
					value = attr.getValue();
					// no break- want last
				}
			}
		}
		return value;
	}

	public Collection<String> getValuesForAttributeName(String name) {
		Collection<String> values = new ArrayList<String>();
		if (attributes != null) {
			for (Attribute attr : attributes) {
				if (attr.getName().equals(name)) {
					values.add(attr.getValue());
				}
			}
		}
		return values;
	}

	public void setAttributes(Collection<Attribute> attributes) {
		this.attributes = attributes;
	}

	public void addAttribute(Attribute attr) {
		if (attributes == null) {
			attributes = new ArrayList<Attribute>();
		}
		attributes.add(attr);
	}

	/**
	 * Encode the LDAP query result item as a Mock-Entity XML document i.e. flat list of Attributes
	 */
	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append("<!-- LDAP query result encoded as mock-entity -->");
		buf.append("<entity>\n");
		buf.append("  <attr-list>\n");
		// The DN goes through XmlText.escape, while each attribute element comes from its own
		// toString without further change.
		buf.append("    <attr defname=\"DN\">" + XmlText.escape(dn) + "</attr>\n");
		if (attributes != null) {
			for (Attribute attr : attributes) {
				buf.append("    " + attr.toString());
			}
		}
		buf.append("  </attr-list>\n");
		buf.append("</entity>\n");
		return buf.toString();
	}
}
