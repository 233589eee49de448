package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;

import java.util.Map;
import java.util.Set;

public class UpdateMappingTransactionBuilder implements DirectorySyncTransactionBuilderIF
{
	@Override
	public void buildTransactionData (DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
	{
		// No mapping update is built without a workgroup.
		if ( null == mappingState.getWorkgroup() )
		{
			return;
		}

		// Copy the mapping for the update, marked clean
		IdentityMapping mappingUpdate = new IdentityMapping( mappingState.getMapping() );
		// The copy is built clean. executeTransaction marks it dirty again only if work was
		// deferred.
		mappingUpdate.setDirty( false );

		// remove any entries that match missing UUIDs
		Set<String> missingLdapUUIDs = mappingState.getMissingLdapUUIDs();
		if ( null != missingLdapUUIDs && missingLdapUUIDs.size() > 0 )
		{
			for ( String missingUUID : missingLdapUUIDs )
			{
				mappingUpdate.removeEntryByLdapUUID( missingUUID );
			}
		}
		// remove any entries that match missing DNs
		Set<String> missingLdapDNs = mappingState.getMissingLdapDNs();
		if ( null != missingLdapDNs && missingLdapDNs.size() > 0 )
		{
			for ( String missingDN : missingLdapDNs )
			{
				mappingUpdate.removeEntryByLdapDN( missingDN );
			}
		}

		Map<String,String> renamedDNMap = mappingState.getOldToChangedLdapDNs();
		Set<String> oldRenamedDNs = renamedDNMap.keySet();
		// Each key is an old DN mapped to its new DN. For example, an entry with source DN "cn=a"
		// becomes "cn=b" when the map holds "cn=a" → "cn=b".
		if ( oldRenamedDNs.size() > 0 )
		{
			for ( IdentityMappingEntry entry : mappingUpdate.getEntries() )
			{
				String entryDN = entry.getSourceDN();
				if ( oldRenamedDNs.contains( entryDN ) )
				{
					entry.setSourceDN( renamedDNMap.get( entryDN ) );
				}
			}
		}

		// Fill in missing UUIDs from the current DN, and missing role guids from the group default role
		for ( IdentityMappingEntry entry : mappingUpdate.getEntries() )
		{
			if ( entry.getSourceUUID() == null || entry.getSourceUUID().isEmpty() )
			{
				entry.setSourceUUID( mappingState.getLdapUuidByCurrentDN( entry.getSourceDN() ) );
			}


			// Excluded user entries never get a default role. For other types, an empty role
			// GUID is treated the same as a missing one.
			if (( entry.getSourceType().intValue() != IdentityMappingEntry.SOURCE_TYPE_USER_EXCLUSION ) && ( entry.getRoleOverrideGuid() == null || entry.getRoleOverrideGuid().isEmpty() ))
			{
				String defaultRole = mappingState.getGroupDefaultRole();
				CoreServiceLog.debug( "Setting role guid for entry " + entry.getSourceDN() + " to " + defaultRole );
				entry.setRoleOverrideGuid( mappingState.getGroupDefaultRole() );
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
		if ( mapping != null )
		{
			CoreServiceLog.debug( "DIRSYNCTA: updateMapping: " + mapping.getUuid() );
			// Checked at execution rather than at build, so deferrals flagged by transactions
			// executed after the build also keep the mapping dirty.
			if ( data.hasDeferredWork() )
			{
				// Keep the mapping dirty while deferred work remains
				CoreServiceLog.debug("DIRSYNCTA - Leaving mapping marked dirty for deferred work completion.");
				mapping.setDirty( true );
			}
			delegate.getEntityMgr().getPersistor().getCrudIF().updateIdentityMapping( mapping, delegate.getCreds() );
		}
	}
}
