package dalveza.esp.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An entity of the schema: its definition, GUID, version, attributes and relations. As a
 * return template it names the attributes and relations to return ("*" for all).
 */
public class Entity extends DTO
{
	private static final long serialVersionUID = 1L;

	private String entityDef;
	private String guid;
	private int version;
	private Attribute[] attributes;
	private Relation[] relations;

	/**
	 * Creates an empty entity.
	 */
	public Entity()
	{
	}

	/**
	 * Returns the entity definition name.
	 */
	public String getEntityDef()
	{
		return entityDef;
	}

	/**
	 * Sets the entity definition name.
	 */
	public void setEntityDef(String entityDef)
	{
		this.entityDef = entityDef;
	}

	/**
	 * Returns the GUID.
	 */
	public String getGUID()
	{
		return guid;
	}

	/**
	 * Sets the GUID.
	 */
	public void setGUID(String guid)
	{
		this.guid = guid;
	}

	/**
	 * Returns the version.
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * Sets the version; -1 stands for any version.
	 */
	public void setVersion(int version)
	{
		this.version = version;
	}

	/**
	 * Returns the attributes.
	 */
	public Attribute[] getAttributes()
	{
		return attributes;
	}

	/**
	 * Sets the attributes.
	 */
	public void setAttributes(Attribute[] attributes)
	{
		this.attributes = attributes;
	}

	/**
	 * Returns the relations.
	 */
	public Relation[] getRelations()
	{
		return relations;
	}

	/**
	 * Sets the relations.
	 */
	public void setRelations(Relation[] relations)
	{
		this.relations = relations;
	}

	/**
	 * Appends an attribute.
	 */
	public void addAttribute(Attribute attribute)
	{
		List<Attribute> list = attributes == null ? new ArrayList<Attribute>() : new ArrayList<Attribute>(Arrays.asList(attributes));
		list.add(attribute);
		attributes = list.toArray(new Attribute[list.size()]);
	}

	/**
	 * Sets the value of the named attribute, adding the attribute when the entity has none.
	 */
	public void setAttributeValue(String name, String value)
	{
		if (attributes != null)
		{
			for (Attribute attr : attributes)
			{
				if (name.equals(attr.getName()))
				{
					attr.setValue(value);
					return;
				}
			}
		}
		addAttribute(new Attribute(name, value));
	}

	/**
	 * Returns the value of the named attribute, null when the entity has none.
	 */
	public String getAttributeValueString(String name)
	{
		if (attributes != null)
		{
			for (Attribute attr : attributes)
			{
				if (name.equals(attr.getName()))
				{
					return attr.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Appends a relation.
	 */
	public void addRelation(Relation relation)
	{
		List<Relation> list = relations == null ? new ArrayList<Relation>() : new ArrayList<Relation>(Arrays.asList(relations));
		list.add(relation);
		relations = list.toArray(new Relation[list.size()]);
	}

	/**
	 * Returns the target GUID of the first relation with the name, null when there is none.
	 */
	public String getSoleRelationTargetGUID(String name)
	{
		Collection<String> targets = getRelationTargetGuidsByDefName(name);
		return targets.isEmpty() ? null : targets.iterator().next();
	}

	/**
	 * Returns the target GUIDs of the relations with the name.
	 */
	public Collection<String> getRelationTargetGuidsByDefName(String name)
	{
		Collection<String> targets = new ArrayList<String>();
		if (relations != null)
		{
			for (Relation rel : relations)
			{
				if (name.equals(rel.getName()))
				{
					targets.add(rel.getTarget());
				}
			}
		}
		return targets;
	}

	/**
	 * Returns the entity as an XML entity element.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<entity defname=\"" + entityDef + "\" guid=\"" + guid + "\" version=\"" + version + "\">\n");
		if (attributes != null)
		{
			for (Attribute attr : attributes)
			{
				buf.append(attr.toString());
			}
		}
		if (relations != null)
		{
			for (Relation rel : relations)
			{
				buf.append("<relation defname=\"" + rel.getName() + "\">" + rel.getTarget() + "</relation>\n");
			}
		}
		buf.append("</entity>\n");
		return buf.toString();
	}
}
