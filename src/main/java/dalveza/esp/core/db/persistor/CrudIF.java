package dalveza.esp.core.db.persistor;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.List;

/**
 * Creates, updates and deletes stored objects.
 */
public interface CrudIF
{
	/**
	 * Stores the row of a new entity (relations aside), setting its GUID when missing and version
	 * 1; an EspException for an unknown definition, attribute or relation name.
	 */
	Entity addEntity(Entity entity, Credentials creds) throws EspException;

	/**
	 * Replaces, for each relation name the entity carries, the stored relations of that name.
	 */
	void setRelations(Entity entity, Credentials creds) throws EspException;

	/**
	 * Sets the attributes and relations the entity carries; version -1 is any, another version
	 * must equal the stored one. Returns an Attribute of the GUID and the new version.
	 */
	Attribute updateEntity(Entity entity, Credentials creds) throws EspException;

	/**
	 * Clears the attributes and relations the entity names and returns them with their old values.
	 */
	List<Attribute> deleteAttributes(Entity entity, Credentials creds) throws EspException;

	/**
	 * Deletes an entity and the relations to and from it.
	 */
	void deleteEntity(String entityDef, String guid, Credentials creds) throws EspException;

	/**
	 * Returns the change log after the sequence, in sequence order.
	 */
	List<Change> getChanges(long afterSequence);

	/**
	 * Deletes the change log up to and including the sequence.
	 */
	void deleteChanges(long upToSequence);

	/**
	 * Deletes every entity, relation, change and access control.
	 */
	void deleteEverything();

	/**
	 * Stores new access controls, each with a new GUID, and returns them.
	 */
	AccessControl[] addAccessControls(AccessControl[] acs, Credentials creds) throws EspException;

	/**
	 * Replaces the stored access controls with the GUIDs of the given ones.
	 */
	void updateAccessControls(AccessControl[] acs, Credentials creds) throws EspException;

	/**
	 * Deletes the stored access controls with the GUIDs.
	 */
	void deleteAccessControls(String[] guids, Credentials creds) throws EspException;

	/**
	 * Returns the stored access controls of the subject (a permission set GUID).
	 */
	List<AccessControl> getAccessControlsForSubject(String subject, Credentials creds) throws EspException;

	/**
	 * Returns the GUIDs of the groups that identity mappings target.
	 */
	List<String> getIdentityMappingTargetGroupGuids(Credentials creds) throws EspException;

	/**
	 * Stores new identity mappings (a uuid set when missing) with their entries and returns them.
	 */
	IdentityMapping[] createIdentityMappings(IdentityMapping[] mappings, Credentials creds) throws EspException;

	/**
	 * Replaces a stored identity mapping.
	 */
	void updateIdentityMapping(IdentityMapping mapping, Credentials creds) throws EspException;

	/**
	 * Deletes the identity mappings with the uuids.
	 */
	void deleteIdentityMappings(String[] mappingUuids, Credentials creds) throws EspException;

	/**
	 * Returns the identity mapping with the uuid, null when there is none.
	 */
	IdentityMapping getIdentityMapping(String mappingUuid, Credentials creds) throws EspException;

	/**
	 * Returns the identity mappings of the service.
	 */
	IdentityMapping[] getIdentityMappingsForService(String serviceUuid, Credentials creds) throws EspException;

	/**
	 * Returns the dirty identity mappings.
	 */
	IdentityMapping[] getDirtyIdentityMappings(Credentials creds) throws EspException;

	/**
	 * Stores a new identity service, setting its uuid when missing.
	 */
	void createIdentityService(IdentityServiceDescription service, Credentials creds) throws EspException;

	/**
	 * Replaces the stored values of the identity service with the uuid.
	 */
	void updateIdentityService(IdentityServiceDescription service, Credentials creds) throws EspException;

	/**
	 * Deletes the identity service and its mappings.
	 */
	void deleteIdentityService(String serviceUuid, Credentials creds) throws EspException;

	/**
	 * Returns the identity service with the uuid, null when there is none.
	 */
	IdentityServiceDescription getIdentityService(String serviceUuid, Credentials creds) throws EspException;

	/**
	 * Returns the stored identity services.
	 */
	IdentityServiceDescription[] getIdentityServices(Credentials creds) throws EspException;
}
