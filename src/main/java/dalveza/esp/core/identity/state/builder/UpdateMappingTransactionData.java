/*
 * Builds an identity mapping update from the mapping state with its dirty flag set false, removes
 * any entries whose LDAP UUID is listed as missing, and appends it under UPDATE_MAPPING.
 * executeTransaction later reads that mapping back and persists it through updateIdentityMapping.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.exception.EspException;

import java.util.Set;

public class UpdateMappingTransactionData implements DirectorySyncTransactionBuilderIF
{
	@Override
	public void buildTransactionData (DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
	{
		IdentityMapping mappingUpdate = new IdentityMapping( mappingState.getMapping() );
		mappingUpdate.setDirty( Boolean.FALSE );

		// remove any entries that match missing UUIDs.
		Set<String> missingLdapUUIDs = mappingState.getMissingLdapUUIDs();
		// A null or empty set of missing UUIDs leaves every entry in place.
		if ( null != missingLdapUUIDs && missingLdapUUIDs.size() > 0 )
		{
			for ( String missingUUID : missingLdapUUIDs )
			{
				mappingUpdate.removeEntryByLdapUUID( missingUUID );
			}
		}
		// Add transaction
		data.appendData( getTransactionType(), mappingUpdate, -1, this );
	}

	@Override
	public DirectorySyncTransactionType getTransactionType ()
	{
		return DirectorySyncTransactionType.UPDATE_MAPPING;
	}

	@Override
	public void executeTransaction (DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
	{
		IdentityMapping mapping = ( IdentityMapping )data.getData( getTransactionType() );
		// If nothing was appended under UPDATE_MAPPING, no update is persisted.
		if ( mapping != null )
		{
			delegate.getEntityMgr().getPersistor().getCrudIF().updateIdentityMapping( mapping, delegate.getCreds() );
		}
	}
}
