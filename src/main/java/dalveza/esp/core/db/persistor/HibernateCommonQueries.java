/*
 * Answers the shared entity lookups by reading whole tables through EntityTables and filtering the
 * rows in memory, not in SQL. Rows become entities only at the end, so the return template decides
 * which attributes and relations are read out.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.db.persistor.EntityTables.Row;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The common queries over the entity tables.
 */
public class HibernateCommonQueries implements CommonQueriesIF
{
	@Override
	public Collection<Entity> getEntitiesForGuids(String entityDef, Set<String> guids, Entity returnTemplate, boolean failIfMissing,
			Credentials creds) throws EspException
	{
		Collection<Entity> entities = new ArrayList<Entity>();
		// Each GUID is looked up separately. With failIfMissing the first missing one throws;
		// without it, missing GUIDs are simply left out.
		for (String guid : guids)
		{
			Entity entity = getEntityForGuid(entityDef, guid, returnTemplate, failIfMissing, creds);
			if (entity != null)
			{
				entities.add(entity);
			}
		}
		return entities;
	}

	@Override
	public Entity[] getEntitiesWithAttributeValue(String entityDef, String attrDefName, String value, Entity returnTemplate,
			Attribute[] options, Credentials creds) throws EspException
	{
		List<Row> matches = new ArrayList<Row>();
		// rowsOfKind throws for an unknown definition. A null stored value never matches. Boolean
		// columns come back as "true" or "false", so the query value must use that form.
		for (Row row : EntityTables.rowsOfKind(entityDef))
		{
			if (EntityTables.matches(row.values.get(attrDefName), value))
			{
				matches.add(row);
			}
		}
		return EntityTables.toEntities(matches, returnTemplate).toArray(new Entity[0]);
	}

	@Override
	public Collection<Entity> getEntitiesForDefname(String entityDef, Entity returnTemplate, Credentials creds) throws EspException
	{
		return EntityTables.toEntities(EntityTables.rowsOfKind(entityDef), returnTemplate);
	}

	@Override
	public Entity[] getSourceEntitiesForTargetGuidAndRelationName(String targetGuid, String relationName, Entity returnTemplate,
			Credentials creds) throws EspException
	{
		List<Entity> sources = new ArrayList<Entity>();
		for (Schema.EntityDef def : Schema.getInstance().getEntityDefs())
		{
			// Only definitions that declare this relation name are scanned, and each row costs one
			// target query per target kind.
			if (def.getRelationTarget(relationName) != null)
			{
				for (Row row : EntityTables.rows(def, null, null))
				{
					if (EntityTables.relationTargets(row, relationName).contains(targetGuid))
					{
						sources.add(EntityTables.toEntity(row, returnTemplate));
					}
				}
			}
		}
		return sources.toArray(new Entity[0]);
	}

	@Override
	public Entity getEntityForGuid(String entityDef, String guid, Entity returnTemplate, boolean failIfMissing, Credentials creds)
			throws EspException
	{
		// A null entityDef makes findByGuid search every definition.
		Row row = EntityTables.findByGuid(entityDef, guid);
		if (row == null)
		{
			if (failIfMissing)
			{
				throw new EspException("No " + entityDef + " entity with GUID " + guid);
			}
			return null;
		}
		return EntityTables.toEntity(row, returnTemplate);
	}
}
