package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Transaction builder that knows how to delete LDAP object references for any missing (from
 * the remote identity service) objects.
 *
 */
public class DeleteLdapObjectsTransactionBuilder implements DirectorySyncTransactionBuilderIF {

	/**
	 * Builds the transaction data that deletes all missing (from the remote LDAP directory)
	 * objects from the ESP side.
	 * 
	 */
	public void buildTransactionData(DirectorySyncTransactionData data,DirectorySyncMappingState mappingState) throws EspException
	{
		// Check for missing identities
		Set<String> missingLdapUUIDs				= mappingState.getMissingLdapUUIDs();
		// A missing UID that belongs to a disabled user is never deleted here. This set is read
		// whenever the missing set is non-empty.
		Set<String> disabledUserUuids				= mappingState.getDisabledUserLdapUUIDs();
		Map<String, Entity> espObjsByLdapUuid		= mappingState.getEspLdapObjectsByLdapUuidMap();
		Collection<Entity> param					= null;
		
		if ( null != missingLdapUUIDs && missingLdapUUIDs.size() > 0 && null != espObjsByLdapUuid )
		{
			for (String ldapUuid : missingLdapUUIDs)
			{
				if ( disabledUserUuids.contains(ldapUuid) )
				{
					// Disabled user... do nothing
					continue;
				}
				else
				{
					// A missing UID with no matching ESP LDAP object is skipped.
					Entity ldapObj = espObjsByLdapUuid.get(ldapUuid);
					if ( null != ldapObj )
					{
						// We have a missing object; build a minimal Entity transport object
						if ( null == param ) param = new HashSet<Entity>();
						
						// The transport entity carries only the entity def and GUID, because
						// executeTransaction reads no more than these two.
						Entity deleteEnt = new Entity();
						deleteEnt.setVersion(-1);
						deleteEnt.setEntityDef(ldapObj.getEntityDef());
						deleteEnt.setGUID(ldapObj.getGUID());
						
						param.add(deleteEnt);
					}
				}
			}
		}
		
		// Append transaction data
		if ( null != param && param.size() > 0 )
			data.appendData(getTransactionType(), param, -1, this);
	}

	public void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
	{
		Collection<Entity> entities = (Collection<Entity>)data.getData(getTransactionType());
		if ( null != entities && entities.size() > 0 )
		{
			for (Entity ent : entities)
			{
				CoreServiceLog.debug("DIRSYNCTA: deleteEntity (esp.ldap-object)");
				// Deletes run one entity per call. A single flush follows after the loop.
				delegate.getEntityMgr().getPersistor().getCrudIF().deleteEntity(ent.getEntityDef(), ent.getGUID(), delegate.getCreds());
			}
			
			// Flush changes now
			delegate.getEntityMgr().getPersistor().getSessionIF().flushCurrentSession();
		}
	}

	public DirectorySyncTransactionType getTransactionType()
	{
		return DirectorySyncTransactionType.DELETE_LDAP_OBJECTS;
	}

}
