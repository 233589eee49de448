package dalveza.esp.core.db.persistor;

import dalveza.esp.core.db.persistor.Schema.EntityDef;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads entities from their tables: one table per definition, one column per attribute, one
 * table per relation.
 */
final class EntityTables
{
	/**
	 * One stored entity as read from its table.
	 */
	static class Row
	{
		EntityDef def;
		long id;
		String guid;
		int version;
		Map<String, String> values = new LinkedHashMap<String, String>();
	}

	private EntityTables()
	{
	}

	/**
	 * Returns the definition, or an EspException when the schema has none of that name.
	 */
	static EntityDef def(String defName) throws EspException
	{
		EntityDef def = Schema.getInstance().getEntityDef(defName);
		if (def == null)
		{
			throw new EspException("Unknown entity definition: " + defName);
		}
		return def;
	}

	/**
	 * Throws an EspException for an attribute or relation that the definition does not have.
	 */
	static void checkNames(EntityDef def, Attribute[] attrs, Relation[] rels) throws EspException
	{
		if (attrs != null)
		{
			for (Attribute attr : attrs)
			{
				if (!def.getAttributeNames().contains(attr.getName()))
				{
					throw new EspException("Unknown attribute " + attr.getName() + " of " + def.getName());
				}
			}
		}
		if (rels != null)
		{
			for (Relation rel : rels)
			{
				if (def.getRelationTarget(rel.getName()) == null)
				{
					throw new EspException("Unknown relation " + rel.getName() + " of " + def.getName());
				}
			}
		}
	}

	/**
	 * Returns whether a stored value matches a query value: "*" matches any stored value.
	 */
	static boolean matches(String stored, String value)
	{
		return stored != null && (Query.ALL.equals(value) || stored.equals(value));
	}

	/**
	 * Returns the rows of the definition's own table, all or those whose column equals the value.
	 */
	static List<Row> rows(EntityDef def, String column, Object value)
	{
		List<String> attrs = def.getAttributeNames();
		StringBuffer sql = new StringBuffer("SELECT id, guid, version");
		for (String attr : attrs)
		{
			sql.append(", ").append(Schema.toSqlName(attr));
		}
		sql.append(" FROM ").append(def.getTableName());
		List<?> results;
		if (column == null)
		{
			results = Sql.list(sql.toString());
		}
		else
		{
			results = Sql.list(sql.append(" WHERE ").append(column).append(" = ?").toString(), value);
		}
		List<Row> rows = new ArrayList<Row>();
		for (Object result : results)
		{
			Object[] cols = (Object[]) result;
			Row row = new Row();
			row.def = def;
			row.id = Sql.toLong(cols[0]);
			row.guid = Sql.toStr(cols[1]);
			row.version = (int) Sql.toLong(cols[2]);
			for (int i = 0; i < attrs.size(); i++)
			{
				String val = Sql.toStr(cols[i + 3]);
				if (val != null && def.isBooleanAttribute(attrs.get(i)))
				{
					val = Boolean.toString("T".equals(val));
				}
				row.values.put(attrs.get(i), val);
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Returns the rows of the definition and of every definition that extends it.
	 */
	static List<Row> rowsOfKind(String defName) throws EspException
	{
		def(defName);
		List<Row> rows = new ArrayList<Row>();
		for (EntityDef kind : Schema.getInstance().getKindsOf(defName))
		{
			rows.addAll(rows(kind, null, null));
		}
		return rows;
	}

	/**
	 * Returns the row with the GUID among the kinds of the definition (every definition when
	 * defName is null), null when there is none.
	 */
	static Row findByGuid(String defName, String guid) throws EspException
	{
		List<EntityDef> kinds = defName == null ? new ArrayList<EntityDef>(Schema.getInstance().getEntityDefs())
				: Schema.getInstance().getKindsOf(def(defName).getName());
		for (EntityDef kind : kinds)
		{
			List<Row> rows = rows(kind, "guid", guid);
			if (!rows.isEmpty())
			{
				return rows.get(0);
			}
		}
		return null;
	}

	/**
	 * Returns the GUIDs of the targets of one relation of the row.
	 */
	static List<String> relationTargets(Row row, String relationName)
	{
		List<String> guids = new ArrayList<String>();
		for (EntityDef target : Schema.getInstance().getKindsOf(row.def.getRelationTarget(relationName)))
		{
			List<?> results = Sql.list("SELECT t.guid FROM " + row.def.getRelationTableName(relationName) + " r JOIN "
					+ target.getTableName() + " t ON t.id = r.eid2 WHERE r.eid1 = ?", row.id);
			for (Object result : results)
			{
				guids.add(Sql.toStr(result));
			}
		}
		return guids;
	}

	/**
	 * Builds the entity of a row with the attributes and relations the template asks for: all for
	 * a null template, else the names listed ("*" for all); names the definition lacks are skipped.
	 */
	static Entity toEntity(Row row, Entity template)
	{
		Entity entity = new Entity();
		entity.setEntityDef(row.def.getName());
		entity.setGUID(row.guid);
		entity.setVersion(row.version);
		for (Map.Entry<String, String> value : row.values.entrySet())
		{
			if (value.getValue() != null && (template == null || asks(template.getAttributes(), value.getKey())))
			{
				entity.addAttribute(new Attribute(value.getKey(), value.getValue()));
			}
		}
		for (String relationName : row.def.getRelationNames())
		{
			if (template == null || asks(template.getRelations(), relationName))
			{
				for (String target : relationTargets(row, relationName))
				{
					entity.addRelation(new Relation(relationName, target));
				}
			}
		}
		return entity;
	}

	private static boolean asks(Object[] namedItems, String name)
	{
		if (namedItems != null)
		{
			for (Object item : namedItems)
			{
				String itemName = item instanceof Attribute ? ((Attribute) item).getName() : ((Relation) item).getName();
				if (Query.ALL.equals(itemName) || name.equals(itemName))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the entities of the rows.
	 */
	static List<Entity> toEntities(List<Row> rows, Entity template)
	{
		List<Entity> entities = new ArrayList<Entity>();
		for (Row row : rows)
		{
			entities.add(toEntity(row, template));
		}
		return entities;
	}
}
