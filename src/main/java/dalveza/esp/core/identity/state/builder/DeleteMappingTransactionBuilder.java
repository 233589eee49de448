package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;

/**
 * Transaction builder that knows how to delete an identity mapping in ESP.
 *
 */
public class DeleteMappingTransactionBuilder implements DirectorySyncTransactionBuilderIF {

	/**
	 * Builds the transaction data necessary to delete the current identity mapping when
	 * the mapping state has no workgroup.
	 * 
	 */
	public void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
	{
		// Only when no workgroup is set
		if ( null == mappingState.getWorkgroup() )
		{
			// Past the time budget, no data is appended. Only the deferred-work flag is set.
			if ( data.getWorkDeferralTimer().isInOvertime() )
			{
				data.setHasDeferredWork();
			}
			else
			{
				data.appendData(getTransactionType(), mappingState.getMapping(), -1, this);
			}
		}
	}

	public void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
	{
		IdentityMapping mapping = (IdentityMapping)data.getData(getTransactionType());
		if ( null != mapping )
		{
			// The budget is checked again at execution. If it has run out by then, the mapping is
			// left in place for this pass and the work is flagged as deferred.
			if ( data.getWorkDeferralTimer().isInOvertime() )
			{
				data.setHasDeferredWork();
			}
			else
			{
				// deleteIdentityMappings takes an array, and here it is given only the one mapping
				// UUID.
				String[] param = new String[] {mapping.getUuid()};
				CoreServiceLog.debug("DIRSYNCTA: deleteIdentityMapping " + mapping.getUuid());
				delegate.getEntityMgr().getPersistor().getCrudIF().deleteIdentityMappings(param, delegate.getCreds());
			}
		}
	}

	public DirectorySyncTransactionType getTransactionType()
	{
		return DirectorySyncTransactionType.DELETE_MAPPING;
	}

}
