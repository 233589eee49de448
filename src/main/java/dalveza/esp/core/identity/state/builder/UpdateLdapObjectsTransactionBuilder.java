/*
 * Merges the UUIDs of live LDAP items and disabled user items, and for each UUID that has both a
 * source item and an existing esp.ldap-object entity, builds a sparse updater entity holding only
 * a newer lastModified value and/or a changed DN. buildTransactionData appends the collected
 * updaters under UPDATE_LDAP_OBJECTS only when at least one exists. executeTransaction reads that
 * collection back and sends it in one updateEntities call, unless the deferral timer is already in
 * overtime, in which case it only flags deferred work. Only updates are built here; nothing is
 * created or deleted.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.ISO8601;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class UpdateLdapObjectsTransactionBuilder implements DirectorySyncTransactionBuilderIF
{
  public void buildTransactionData (DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
  {
    // A set is used so that a UUID found both among live items and among disabled users is
    // processed once.
    Set<String> allLdapUuids = new HashSet<>();
    Set<String>ldapUuids = mappingState.getLdapItemUuids();
    if ( null != ldapUuids )
    {
      for ( String ldapUuid : ldapUuids )
      {
        allLdapUuids.add( ldapUuid );
      }
    }

    // Also check the disabled user items
    Set<String> disabledUserUuids = mappingState.getDisabledUserLdapUUIDs();
    if ( null != disabledUserUuids )
    {
      for ( String disabledUuid : disabledUserUuids )
      {
        allLdapUuids.add( disabledUuid );
      }
    }

    // Only updates are built here, for items matching existing ESP LDAP objects.
    Collection<Entity> updateEntitiesParam = null;
    // For each UUID the live item is looked up first; the disabled user item is used only when no
    // live item exists.
    for ( String ldapUuid : allLdapUuids )
    {
      IdentityServiceQueryResultItem ldapItem = mappingState.getLdapItemByUuid( ldapUuid );

      // Fall back to the disabled user items
      if ( null == ldapItem )
      {
        ldapItem = mappingState.getDisabledUserItem( ldapUuid );
      }

      Entity espLdapObj = mappingState.getEspLdapObjectByLdapUuid( ldapUuid );
      // UUIDs with no existing ESP LDAP object are skipped, as are UUIDs with no item in either
      // source.
      if ( null != ldapItem && null != espLdapObj )
      {
        // The objects are already there, so construct updates
        Entity updateEntity = null;

        String ldapItemDate8601 = IdentityUtils.getLdapObjectModDateAttrAsISO8601String( ldapItem );
        String espLdapObjDate8601 = espLdapObj.getAttributeValueString( "esp.ldap-object.lastModified" );
        // The dates are compared only when both strings are present; if either is missing,
        // lastModified is left untouched.
        if ( null != ldapItemDate8601 && null != espLdapObjDate8601 )
        {
          Date ldapItemDate = ISO8601.stringToDate( ldapItemDate8601 );
          Date espLdapObjDate = ISO8601.stringToDate( espLdapObjDate8601 );
          // Only a strictly later LDAP date triggers the update; an equal or older date changes
          // nothing, and the stored value is the LDAP ISO8601 string itself.
          if ( ldapItemDate.after( espLdapObjDate ) )
          {
            // The updater is created lazily, so a date change and a DN change on the same object
            // share one updater entity.
            if ( null == updateEntity )
            {
              updateEntity = makeLdapObjectUpdaterEntity( espLdapObj );
            }
            // The modification date is stored as an ISO8601 string
            updateEntity.addAttribute( new Attribute( "esp.ldap-object.lastModified", ldapItemDate8601 ) );
          }
        }
        String ldapItemDN = ldapItem.getDn();
        String espObjDN = espLdapObj.getAttributeValueString( "esp.ldap-object.dn" );
        // DNs are compared by exact string equality, so a DN differing only in letter case counts
        // as changed.
        if ( null != ldapItemDN && null != espObjDN && !ldapItemDN.equals( espObjDN ) )
        {
          if ( null == updateEntity )
          {
            updateEntity = makeLdapObjectUpdaterEntity( espLdapObj );
          }
          updateEntity.addAttribute( new Attribute( "esp.ldap-object.dn", ldapItemDN ) );
        }

        // Objects with neither change add nothing, so updateEntitiesParam stays null if no object
        // changed.
        if ( null != updateEntity )
        {
          if ( null == updateEntitiesParam )
          {
            updateEntitiesParam = new HashSet<>();
          }
          updateEntitiesParam.add( updateEntity );
        }
      }
    }

    if ( null != updateEntitiesParam && updateEntitiesParam.size() > 0 )
    {
      CoreServiceLog.debug("Appending esp.ldap-object entities for update transaction:\n" + updateEntitiesParam.toString() );
      // Add to transaction
      data.appendData( getTransactionType(), updateEntitiesParam, -1, this );
    }
    else
    {
      CoreServiceLog.debug("No esp.ldap-object entities are being updated." );
    }
  }

  /**
   * The updater carries only the entity definition, the GUID of the existing object and version
   * -1; the caller adds the changed attributes.
   */
  private Entity makeLdapObjectUpdaterEntity (Entity espLdapObj)
  {
    Entity updater = new Entity();
    updater.setEntityDef( "esp.ldap-object" );
    updater.setGUID( espLdapObj.getGUID() );
    updater.setVersion( -1 );
    return updater;
  }

  @Override
  public void executeTransaction (DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
  {
    Collection<Entity> updateParam = ( Collection<Entity> )data.getData( getTransactionType() );
    if ( null != updateParam && updateParam.size() > 0 )
    {
      // The overtime check happens at execute time, so the whole batch is skipped for this run
      // rather than sent partly.
      if ( data.getWorkDeferralTimer().isInOvertime() )
      {
        // Abort and let the next run deal with it!
        data.setHasDeferredWork();
      }
      else
      {
        // Issue update entities
        CoreServiceLog.debug( "DIRSYNCTA: updateEntities  (esp.ldap-object)" );
        delegate.getEntityMgr().updateEntities( updateParam, delegate.getCreds() );
      }
    }
    else
    {
      CoreServiceLog.debug("In update transaction for esp.ldap-object - nothing to do, param was null/empty.");
    }
  }

  @Override
  public DirectorySyncTransactionType getTransactionType ()
  {
    return DirectorySyncTransactionType.UPDATE_LDAP_OBJECTS;
  }
}
