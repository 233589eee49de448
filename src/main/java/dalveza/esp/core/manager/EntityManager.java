package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adds, updates and deletes entities for the entity facade and the directory sync.
 */
public class EntityManager
{
	/**
	 * Returns the persistor.
	 */
	public PersistorIF getPersistor()
	{
		return PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
	}

	/**
	 * Stores new entities, each with a GUID and version 1, and returns them.
	 */
	public Collection<Entity> addEntities(Collection<Entity> entities, Credentials creds) throws EspException
	{
		for (Entity entity : entities)
		{
			getPersistor().getCrudIF().addEntity(entity, creds);
		}
		for (Entity entity : entities)
		{
			getPersistor().getCrudIF().setRelations(entity, creds);
		}
		return new ArrayList<Entity>(entities);
	}

	/**
	 * Updates entities and returns one Attribute (GUID, new version) per entity.
	 */
	public Attribute[] updateEntities(Collection<Entity> entities, Credentials creds) throws EspException
	{
		List<Attribute> versions = new ArrayList<Attribute>();
		for (Entity entity : entities)
		{
			versions.add(getPersistor().getCrudIF().updateEntity(entity, creds));
		}
		return versions.toArray(new Attribute[versions.size()]);
	}

	/**
	 * Clears the attributes and relations each entity names and returns the removed ones.
	 */
	public Attribute[] deleteAttributesFromEntities(Collection<Entity> entities, Credentials creds) throws EspException
	{
		List<Attribute> removed = new ArrayList<Attribute>();
		for (Entity entity : entities)
		{
			removed.addAll(getPersistor().getCrudIF().deleteAttributes(entity, creds));
		}
		return removed.toArray(new Attribute[removed.size()]);
	}

	/**
	 * Deletes entities with their relations.
	 */
	public void deleteEntities(Collection<Entity> entities, Credentials creds) throws EspException
	{
		for (Entity entity : entities)
		{
			getPersistor().getCrudIF().deleteEntity(entity.getEntityDef(), entity.getGUID(), creds);
		}
	}
}
