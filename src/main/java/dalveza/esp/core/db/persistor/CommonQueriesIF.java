package dalveza.esp.core.db.persistor;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.Set;

/**
 * The entity lookups that the services share.
 */
public interface CommonQueriesIF
{
	/**
	 * Returns the entities of the definition (or one extending it) with the GUIDs; with
	 * failIfMissing an EspException when one is not there.
	 */
	Collection<Entity> getEntitiesForGuids(String entityDef, Set<String> guids, Entity returnTemplate, boolean failIfMissing,
			Credentials creds) throws EspException;

	/**
	 * Returns the entities of the definition whose attribute has the value ("*" for any).
	 */
	Entity[] getEntitiesWithAttributeValue(String entityDef, String attrDefName, String value, Entity returnTemplate,
			Attribute[] options, Credentials creds) throws EspException;

	/**
	 * Returns every entity of the definition.
	 */
	Collection<Entity> getEntitiesForDefname(String entityDef, Entity returnTemplate, Credentials creds) throws EspException;

	/**
	 * Returns the entities whose relation of the name points at the target GUID.
	 */
	Entity[] getSourceEntitiesForTargetGuidAndRelationName(String targetGuid, String relationName, Entity returnTemplate,
			Credentials creds) throws EspException;

	/**
	 * Returns the entity with the GUID; null when missing, or an EspException with failIfMissing.
	 */
	Entity getEntityForGuid(String entityDef, String guid, Entity returnTemplate, boolean failIfMissing, Credentials creds)
			throws EspException;
}
