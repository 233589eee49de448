package dalveza.esp.core.db.persistor;

import dalveza.esp.dto.Domain;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The entity definitions of every esp-schema.xml resource on the class path, and the names of
 * their tables and columns.
 */
public class Schema
{
	private static final String RESOURCE = "esp-schema.xml";
	private static final String TABLE_PREFIX = "font__";

	private static Schema instance;

	private final Map<String, List<EntityDef>> domains = new LinkedHashMap<String, List<EntityDef>>();
	private final Map<String, EntityDef> defs = new LinkedHashMap<String, EntityDef>();

	/**
	 * An entity definition: its own attributes and relations and those of its parents.
	 */
	public class EntityDef
	{
		private final String name;
		private final String parent;
		private final Map<String, Boolean> ownAttributes = new LinkedHashMap<String, Boolean>();
		private final Map<String, String> ownRelations = new LinkedHashMap<String, String>();

		EntityDef(String name, String parent)
		{
			this.name = name;
			this.parent = parent;
		}

		/**
		 * Returns the definition name.
		 */
		public String getName()
		{
			return name;
		}

		private EntityDef getParentDef()
		{
			return parent == null ? null : defs.get(parent);
		}

		/**
		 * Returns whether this definition is the named one or extends it.
		 */
		public boolean isKindOf(String defName)
		{
			return name.equals(defName) || (getParentDef() != null && getParentDef().isKindOf(defName));
		}

		/**
		 * Returns the attribute names, inherited ones first.
		 */
		public List<String> getAttributeNames()
		{
			List<String> names = getParentDef() == null ? new ArrayList<String>() : getParentDef().getAttributeNames();
			names.addAll(ownAttributes.keySet());
			return names;
		}

		/**
		 * Returns whether the named attribute is stored as a boolean.
		 */
		public boolean isBooleanAttribute(String attrName)
		{
			Boolean bool = ownAttributes.get(attrName);
			return bool != null ? bool : getParentDef() != null && getParentDef().isBooleanAttribute(attrName);
		}

		/**
		 * Returns the relation names, inherited ones first.
		 */
		public List<String> getRelationNames()
		{
			List<String> names = getParentDef() == null ? new ArrayList<String>() : getParentDef().getRelationNames();
			names.addAll(ownRelations.keySet());
			return names;
		}

		/**
		 * Returns the target definition of the named relation, null when the definition has none.
		 */
		public String getRelationTarget(String relationName)
		{
			String target = ownRelations.get(relationName);
			return target != null || getParentDef() == null ? target : getParentDef().getRelationTarget(relationName);
		}

		/**
		 * Returns the name of the definition's table.
		 */
		public String getTableName()
		{
			return TABLE_PREFIX + toSqlName(name);
		}

		/**
		 * Returns the name of the table of one of the definition's relations; a name longer than 63
		 * characters is cut and made unique by a short hash of the whole name.
		 */
		public String getRelationTableName(String relationName)
		{
			String tableName = getTableName() + "__" + toSqlName(relationName);
			return tableName.length() <= 63 ? tableName : tableName.substring(0, 54) + "_" + Integer.toHexString(tableName.hashCode());
		}
	}

	/**
	 * Returns the schema, read on first use.
	 */
	public static synchronized Schema getInstance()
	{
		if (instance == null)
		{
			instance = new Schema();
		}
		return instance;
	}

	private Schema()
	{
		try
		{
			Enumeration<URL> urls = Schema.class.getClassLoader().getResources(RESOURCE);
			while (urls.hasMoreElements())
			{
				InputStream in = urls.nextElement().openStream();
				try
				{
					read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read " + RESOURCE, e);
		}
	}

	private void read(Document doc)
	{
		NodeList domainNodes = doc.getElementsByTagName("domain");
		for (int d = 0; d < domainNodes.getLength(); d++)
		{
			Element domain = (Element) domainNodes.item(d);
			List<EntityDef> domainDefs = new ArrayList<EntityDef>();
			domains.put(domain.getAttribute("name"), domainDefs);
			NodeList defNodes = domain.getElementsByTagName("entity-def");
			for (int e = 0; e < defNodes.getLength(); e++)
			{
				Element defElem = (Element) defNodes.item(e);
				String parent = defElem.getAttribute("parent");
				EntityDef def = new EntityDef(defElem.getAttribute("name"), parent.length() == 0 ? null : parent);
				NodeList attrs = defElem.getElementsByTagName("attr");
				for (int a = 0; a < attrs.getLength(); a++)
				{
					Element attr = (Element) attrs.item(a);
					def.ownAttributes.put(attr.getAttribute("name"), "boolean".equals(attr.getAttribute("type")));
				}
				NodeList rels = defElem.getElementsByTagName("relation");
				for (int r = 0; r < rels.getLength(); r++)
				{
					Element rel = (Element) rels.item(r);
					def.ownRelations.put(rel.getAttribute("name"), rel.getAttribute("target"));
				}
				domainDefs.add(def);
				defs.put(def.getName(), def);
			}
		}
	}

	/**
	 * Turns a definition name into a table or column name: lower case, '.' and '-' as '_'.
	 */
	public static String toSqlName(String name)
	{
		return name.toLowerCase().replace('.', '_').replace('-', '_');
	}

	/**
	 * Returns the named definition, null when there is none.
	 */
	public EntityDef getEntityDef(String name)
	{
		return name == null ? null : defs.get(name);
	}

	/**
	 * Returns every definition.
	 */
	public Collection<EntityDef> getEntityDefs()
	{
		return defs.values();
	}

	/**
	 * Returns the named definition and every definition that extends it.
	 */
	public List<EntityDef> getKindsOf(String name)
	{
		List<EntityDef> kinds = new ArrayList<EntityDef>();
		for (EntityDef def : defs.values())
		{
			if (def.isKindOf(name))
			{
				kinds.add(def);
			}
		}
		return kinds;
	}

	/**
	 * Returns the named domains, all when names is null or empty; an unknown name is skipped.
	 */
	public List<Domain> getDomains(String[] names)
	{
		List<Domain> result = new ArrayList<Domain>();
		for (Map.Entry<String, List<EntityDef>> entry : domains.entrySet())
		{
			if (names != null && names.length > 0 && !java.util.Arrays.asList(names).contains(entry.getKey()))
			{
				continue;
			}
			List<String> defNames = new ArrayList<String>();
			List<String> attrNames = new ArrayList<String>();
			List<String> relNames = new ArrayList<String>();
			for (EntityDef def : entry.getValue())
			{
				defNames.add(def.getName());
				attrNames.addAll(def.ownAttributes.keySet());
				relNames.addAll(def.ownRelations.keySet());
			}
			Domain domain = new Domain();
			domain.setName(entry.getKey());
			domain.setEntityDefNames(defNames.toArray(new String[0]));
			domain.setAttributeDefNames(attrNames.toArray(new String[0]));
			domain.setRelationDefNames(relNames.toArray(new String[0]));
			result.add(domain);
		}
		return result;
	}
}
