package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidParameterDataException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UpdateGroupTransactionBuilder implements DirectorySyncTransactionBuilderIF
{
  /**
   * Builds one UPDATE_GROUP entry as three parts in a fixed order: a group entity holding only
   * changed attributes, the relate entities of users to add, and the ESP GUIDs of users to remove.
   * executeTransaction reads them back by these positions.
   */
  public void buildTransactionData (DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
  {
    // Nothing to update without a workgroup
    if ( null == ( mappingState.getWorkgroup() ) )
    {
      return;
    }

    /* ********************************************************************** *
     *                  Workgroup Update
     * ********************************************************************** */
    /* Create entity containing just the attributes we may want to update.
     * Check the group name and see if it differs from that of
     * the LDAP source; if it does, set it in the update entity.
     */
    Entity workgroupParam = new Entity();
    // Entity def and GUID identify the group. Attributes are added only when they change, so an
    // unchanged group yields an entity with no attributes.
    workgroupParam.setEntityDef( mappingState.getWorkgroup().getEntityDef() );
    workgroupParam.setGUID( mappingState.getWorkgroup().getGUID() );

    // Only the name of the group is checked; in overtime the change is deferred.
    IdentityServiceDescription serviceDescription = mappingState.getLdapConn().getDesc();
    Collection<IdentityMappingEntry> mappingEntries = mappingState.getMapping().getEntries();
    if ( null != mappingEntries )
    {
      for ( IdentityMappingEntry mappingEntry : mappingEntries )
      {
        // Only the same-named group's entries are checked for a group rename.
        if ( mappingEntry.getSourceType().intValue() == IdentityMappingEntry.SOURCE_TYPE_SAME_NAMED_GROUP )
        {
          IdentityServiceQueryResultItem sourceItem = mappingState.getLdapItemByUuid( mappingEntry.getSourceUUID() );
          if ( null != sourceItem && sourceItem.isGroup() )
          {
            String groupName = mappingState.getWorkgroup().getAttributeValueString( "esp.group.name" );
            String sourceName = IdentityUtils.getLdapGroupItemName( sourceItem, serviceDescription );

            // if the name has changed in the LDAP source
            if ( null != sourceName && null != groupName && !sourceName.equals( groupName ) )
            {
              // In overtime the rename is dropped for this run and only flagged as deferred. The
              // group entity is still appended, without the name.
              if ( data.getWorkDeferralTimer().isInOvertime() )
              {
                data.setHasDeferredWork();
              }
              else
              {
                workgroupParam.addAttribute( new Attribute( "esp.group.name", sourceName ) );
              }
            }
          }
        }
      }
    }

    /* ********************************************************************** *
     * ESP users to add to / remove from this group:
     *   ESP users in the workgroup whose LDAP source UUID is among the LDAP
     *   users (and not excluded) stay. Others owned by this identity service
     *   are removed. LDAP users not yet in the workgroup are added.
     * ********************************************************************** */
    String idsvcUuid = serviceDescription.getUuid();
    Set<String> ldapUserUuids = mappingState.getAllUserItemUuids();
		// LDAP source UUIDs of users already in the workgroup
		Set<String> ldapUserUuidsAlreadyInWorkgroup = new HashSet<String>();

    // ESP GUIDs of users deleted by the DELETE_USERS transaction
    Set<String> espGuidsOfDeletedUsers = ( Set<String> )data.getData( DirectorySyncTransactionType.DELETE_USERS );

    Collection<Entity> paramUsersToAdd = new HashSet<>();
    Set<String> paramUsersToRemove = new HashSet<String>();
		Set<String> espUserGuidsInWg = mappingState.getESPUserGuids();
    for ( String userGuid : espUserGuidsInWg )
    {
      // If the user was just deleted...
      if ( null != espGuidsOfDeletedUsers && espGuidsOfDeletedUsers.contains( userGuid ) )
      {
        // Just-deleted users are neither kept nor removed, so a user whose deletion is under way
        // is never related to or unrelated from the group.
        continue;
      }
      Entity user = mappingState.getESPUserByGuid( userGuid );
      String espLdapUuid = user.getAttributeValueString( IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF );
      if ( null != espLdapUuid && espLdapUuid.length() > 0 )
      {
        // An excluded user who is still in the group falls through to the removal branch.
        if ( ldapUserUuids.contains( espLdapUuid ) && !( mappingState.getExcludedUserLdapUUIDs().contains( espLdapUuid ) ) )
        {
          // Do not add to the remove list, they are in the LDAP group
          ldapUserUuidsAlreadyInWorkgroup.add( espLdapUuid );
        }
        else
        {
          // Not among the LDAP users: remove from the workgroup only if owned by
          // the identity service of this mapping.
          String userIdSvc = user.getAttributeValueString( IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF );
          // Users owned by another identity service, or by none, are never removed by this
          // mapping.
          if ( null != userIdSvc && userIdSvc.equals( idsvcUuid ) )
          {
            if ( data.getWorkDeferralTimer().isInOvertime() )
            {
              data.setHasDeferredWork();
              // After the first deferral no further removals are collected. The removals gathered
              // so far, and the add loop below, still go ahead.
              break;
            }
            else
            {
              paramUsersToRemove.add( user.getGUID() );
            }
          }
        }
      }
    }

    // Now look for users to add using the LDAP source UUIDs
    for ( String userLdapUuid : ldapUserUuids )
    {
      // Do not add those that we know are already there
      if ( ldapUserUuidsAlreadyInWorkgroup.contains( userLdapUuid ) || paramUsersToRemove.contains( userLdapUuid ) )
      {
        continue;
      }

      // We skip excluded users
      if ( mappingState.getExcludedUserLdapUUIDs().contains( userLdapUuid ) )
      {
        continue;
      }

      Entity userToAdd = mappingState.getESPUserNotInWorkgroupByLdapUuid( userLdapUuid );
      if ( null == userToAdd )
      {
        // The user may be among those handled by the UPDATE_USERS transaction
        Object[] param = ( Object[] )data.getData( DirectorySyncTransactionType.UPDATE_USERS );
        if ( null != param )
        {
          Collection<Entity> updateParam = ( Collection<Entity> )param[ 0 ];
          if ( null != updateParam )
          {
            for ( Entity checkUser : updateParam )
            {
              String checkLdapUuid = checkUser.getAttributeValueString( IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF );
              if ( null != checkLdapUuid && checkLdapUuid.equals( userLdapUuid ) )
              {
                // Ensure they were not in the "excluded" list, if so, break with userToAdd null
                if ( !( mappingState.getExcludedUserLdapUUIDs().contains( userLdapUuid ) ) )
                {
                  userToAdd = checkUser;
                }
                // Only the first update entity with this LDAP UUID is considered, whether or not
                // it was taken.
                break;
              }
            }
          }
        }
      }

      if ( null != userToAdd )
      {
        Entity relateParam = makeRelateUserParamEntity( mappingState.getWorkgroup().getGUID(), userToAdd.getGUID() );
        if ( null == relateParam )
        {
          continue;
        }

        // Overtime is checked for each user to add. Relate entities collected before the deferral
        // are kept.
        if ( data.getWorkDeferralTimer().isInOvertime() )
        {
          data.setHasDeferredWork();
          // And break the loop over user items
          break;
        }
        else
        {
          paramUsersToAdd.add( relateParam );
        }
      }
    }

    Object[] paramData = new Object[]{ workgroupParam, paramUsersToAdd, paramUsersToRemove };
    data.appendData( getTransactionType(), paramData, -1, this );
  }

  public DirectorySyncTransactionType getTransactionType ()
  {
    return DirectorySyncTransactionType.UPDATE_GROUP;
  }

  public void executeTransaction (DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
  {
    Object[] paramData = ( Object[] )data.getData( getTransactionType() );
    if ( null == paramData )
    {
      return;
    }
    // Must match the three-element layout appended by buildTransactionData.
    if ( 3 != paramData.length )
    {
      throw new InvalidParameterDataException( "updateGroup requires three parameters." );

    }
    Entity workgroup = ( Entity )paramData[ 0 ];
    if ( null == workgroup )
    {
      throw new InvalidParameterDataException( "Group must be non-null to updateGroup transaction." );
    }
    Collection<Entity> usersToAdd = ( Collection<Entity> )paramData[ 1 ];

    // Also add the users just created by the ADD_USERS transaction
		usersToAdd = updateWithJustCreatedUsers( usersToAdd, workgroup.getGUID(), data );

    Set<String> userGuidsToRemove = ( Set<String> )paramData[ 2 ];
    CoreServiceLog.debug( "DIRSYNCTA: updateGroup: " + workgroup.getGUID() );
    // usersToAdd may still be null here and is passed on as null.
    if ( null != usersToAdd )
    {
      CoreServiceLog.debug("usersToAdd:\n" + usersToAdd.toString() );
    }

    if ( null != userGuidsToRemove )
    {
      CoreServiceLog.debug( "userGuidsToRemove:\n" + userGuidsToRemove.toString() );
    }
    delegate.getIdentityModel().updateGroup( delegate.getCreds(), workgroup, usersToAdd, userGuidsToRemove );
  }

  private Entity makeRelateUserParamEntity ( String workgroupGuid, String userGuid )
  {
    // The relate entity carries only the user GUID and version. workgroupGuid is not used.
    Entity paramEntity = new Entity();
    paramEntity.setGUID( userGuid );
    paramEntity.setVersion( -1 );
    return paramEntity;
  }

	/**
	 * Adds the users created by the ADD_USERS transaction to the users to add to the group.
	 * @param usersToAdd users to add, may be null
	 * @param workgroupGuid
	 * @param data
	 */
	private Collection<Entity> updateWithJustCreatedUsers ( Collection<Entity> usersToAdd, String workgroupGuid, DirectorySyncTransactionData data )
	{
		Object addedUsersObj = data.getResults( DirectorySyncTransactionType.ADD_USERS );
		if ( null != addedUsersObj )
		{
			Collection<Entity> addedUsers = ( Collection )addedUsersObj;
			// A set is created only when there is at least one created user, so a null input with
			// no created users stays null.
			if ( addedUsers.size() > 0 )
			{
				if ( null == usersToAdd )
				{
					// We have to make a set.
					usersToAdd = new HashSet<>();
				}
			}
			for ( Entity addedUser : addedUsers )
			{
				Entity relateParam = makeRelateUserParamEntity( workgroupGuid, addedUser.getGUID() );
				usersToAdd.add( relateParam );
			}
		}

		return usersToAdd;
	}
}
