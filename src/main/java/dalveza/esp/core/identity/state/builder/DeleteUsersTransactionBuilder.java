package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.CollectionUtilities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Transaction builder that knows how to delete users that became missing from the remote
 * server, when the sync profile specifies to delete missing users upon update.
 *
 */
public class DeleteUsersTransactionBuilder implements DirectorySyncTransactionBuilderIF {

	/**
	 * Builds the transaction data necessary to delete previously synchronized users if the user
	 * was deleted from the remote side. Note that the sync profile is checked before going
	 * through the full-list check of all missing users.
	 * 
	 */
	public void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
	{
		// The start time is used only for the profiling log lines.
		long startTime = System.currentTimeMillis();

		// Only when the sync profile deletes missing users on update.
		if ( !mappingState.getLdapConn().getDesc().isDeleteMissingUsersOnUpdate() ) 
		{
			return;
		}
		
		Set<String> missingUuids			= mappingState.getMissingLdapUUIDs();
		Set<String> ldapUserUuids			= mappingState.getAllUserItemUuids();
		Set<String> deleteUsersParam		= new HashSet<String>();
		
		CoreServiceLog.debug("DIRSYNCPROFILE - deleteUsers data build - before first query: " + Long.toString(System.currentTimeMillis() - startTime));
		Entity returnTemplate = new Entity();
		returnTemplate.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, "*"));
		
		// Check every ESP user known to be synced from LDAP.
		Entity[] utsLdapUsers = mappingState.getAllESPLdapUsers();
		CoreServiceLog.debug("DIRSYNCPROFILE - deleteUsers data build - after getAllESPLdapUsers: " + Long.toString(System.currentTimeMillis() - startTime));
		if ( null != utsLdapUsers )
			for (Entity utsUser : utsLdapUsers)	// for every LDAP user we know about...
			{
				String ldapUuid	= utsUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
				String ldapDN	= utsUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
				
				// ESP users without a source UID are never marked for deletion by this builder.
				if ( null != ldapUuid && ldapUuid.length() > 0 ) // we have a UID
				{
					// Locally flagged as missing?
					if ( missingUuids.contains(ldapUuid) )
					{
						deleteUsersParam.add(utsUser.getGUID());
					}
					else
					{
						// Nope, go remote if the user is not in the current user list: this is a set of 1 by 1 ldap
						// queries that try one final time to find this object in the directory.
						if ( !ldapUserUuids.contains(ldapUuid) )
						{
							// The one-by-one LDAP lookup only runs while the global user deletion
							// check is on, since each lookup is a remote query.
							if ( data.isCheckForGlobalUserDeletions() )
							{
								// Check the directory for the user.
								String searchBase = IdentityUtils.extractSearchBaseFromDN(ldapDN);
								// If the DN yields no search base, the profile's default search
								// base is used.
								if ( null == searchBase )
									searchBase = mappingState.getLdapConn().getDesc().getDefaultSearchBase();
								
								// Perform the second (low-level) query to check for complete non-existence.
								IdentityServiceQueryResultItem result = IdentityServiceLDAPQueries.queryForObjectBySourceUid(
																ldapUuid, searchBase, mappingState.getLdapConn());
								// The user is deleted only when the directory returns nothing for
								// its UID under that base.
								if ( result == null )
								{
									// Mark user for deletion:
									deleteUsersParam.add(utsUser.getGUID());
									mappingState.getMissingLdapUUIDs().add(ldapUuid);
								}
							}
						}
					}
				}
				
				// Go ahead and quit the loop before hitting LDAP server again if we've seen over its time limit (batch existing users for deletion).
				if ( deleteUsersParam.size() > 0 && data.getWorkDeferralTimer().isInOvertime() )
				{
					data.setHasDeferredWork();
					break;
				}
			}

		CoreServiceLog.debug("DIRSYNCPROFILE - deleteUsers data build - after ldap-object resolve/query loop: " + Long.toString(System.currentTimeMillis() - startTime));
		if ( deleteUsersParam.size() > 0 )
			data.appendData(getTransactionType(), deleteUsersParam, -1, this);

		CoreServiceLog.debug("DIRSYNCPROFILE - final: " + Long.toString(System.currentTimeMillis() - startTime));
	}

	public DirectorySyncTransactionType getTransactionType()
	{
		return DirectorySyncTransactionType.DELETE_USERS;
	}

	public void executeTransaction(DirectorySyncTransactionData transactionData, DirectorySyncDelegate delegate) throws EspException
	{
		// This set is the object held in the transaction data, and removals below change it in
		// place.
		Set<String> userGuidsToDelete = (Set<String>)transactionData.getData(getTransactionType());
		if ( null != userGuidsToDelete && userGuidsToDelete.size() != 0 )
		{
			// Get transaction data for UPDATE_GROUP
			Object[] paramData		= (Object[])transactionData.getData(DirectorySyncTransactionType.UPDATE_GROUP);
			Collection<Entity> usersToAdd = null;
			// Index 1 of the UPDATE_GROUP params holds the users being added by that transaction.
			if ( null != paramData && paramData.length >= 2 ) usersToAdd = (Collection<Entity>)paramData[1];
		
			// Check the update group-as-users param for overlap.
			if ( null != usersToAdd )
			{
				// Users that are being added are not deleted.
				for (Entity userAdded : usersToAdd)
				{
					// A user found in both lists is kept, because adding takes priority over
					// deleting.
					if ( userGuidsToDelete.contains(userAdded.getGUID()) )
						userGuidsToDelete.remove(userAdded.getGUID());
				}
			}
			
			if ( null != userGuidsToDelete && userGuidsToDelete.size() > 0 )
			{
				// One user per call
				Collection<Collection<String>> singleUserParams	= CollectionUtilities.partitionStringCollection(
																							userGuidsToDelete, 1);
				int paramCount = singleUserParams.size();
				int callCount = 0;
				
				// Loop through each and delete users.
				for (Collection<String> userParam : singleUserParams)
				{
					CoreServiceLog.debug("DIRSYNCTA: deleteUsers: " + userParam.toString());
					delegate.getIdentityModel().deleteUsers(delegate.getCreds(), userParam);
					
					callCount++;
					// Timing is logged every 10 calls, for example after calls 10, 20 and 30.
					if ( callCount % 10 == 0 )
					{
						CoreServiceLog.debug("DIRSYNCPROFILE current operation time :" + Long.toString(transactionData.getWorkDeferralTimer().getCurrentOperationTime()) + " ... max duration: "+transactionData.getWorkDeferralTimer().getMaximumDurationInMillis());
					}
					if ( transactionData.getWorkDeferralTimer().isInOvertime() )
					{
						// Work is flagged as deferred only when users remain. Running out of time
						// on the last call just returns.
						if ( callCount < paramCount )
						{
							CoreServiceLog.debug("DIRSYNCTA - deleteUsers in overtime, deferring work...");
							transactionData.setHasDeferredWork();
						}

						// Returning here skips the reset below, so the global deletion check stays
						// on for a later pass.
						return;	// short-circuit from loop
					}


					// Once the last delete finishes within budget, the global deletion check is
					// turned off if no work has been deferred.
					if ( callCount == paramCount && transactionData.isCheckForGlobalUserDeletions() && !transactionData.hasDeferredWork() )
					{
						// No work deferred: turn off the global deletion check.
						transactionData.setCheckForGlobalUserDeletions(false);
					}
				}
			}
		}
	}

}
