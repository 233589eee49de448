package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Transaction builder that knows how to create new user-group mappings for the identity
 * sync state machine. This builder will check for user-group relationships in ESP and
 * will persist the user-group mappings to allow the sync service to know which users 
 * should be synchronized per group after the users have been promoted.
 *
 */
public class CreateMappingsTransactionBuilder implements DirectorySyncTransactionBuilderIF {

	private static final String GROUP_DEFAULT_ROLE_RELATION	= "esp.group.defaultRole";
	
	/**
	 * Builds the transaction data to create user-group sync mappings.
	 * 
	 */
	public void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
	{
		// Short-circuit
		if ( null == mappingState.getWorkgroup() ) return;
		
		// Both lists stay null until a first mapping needs them, and executeTransaction treats a
		// null list as having nothing to do.
		Collection<IdentityMapping> mappingsToCreate	= null;
		Collection<IdentityMapping> mappingsToUpdate	= null;
		Set<String> promotedUserGuids = mappingState.getPromotedUserGuids();
		// The mapping of each group, once made or read for a user, takes the entries of later users.
		Map<String, IdentityMapping> mappingsByGroupGuid = new HashMap<String, IdentityMapping>();
		
		// Loop through each promoted user GUID, and resolve group relations for it.
		for (String promotedUserGuid : promotedUserGuids)
		{
			// Resolve group GUIDs for the user.
			Entity[] workgroups = mappingState.getEntityMgr().getPersistor().getCommonQueriesIF().getSourceEntitiesForTargetGuidAndRelationName(
																promotedUserGuid, "esp.group.user",
																Query.makeReturnTemplate(true, false), mappingState.getCredentials());
			Set<String> workgroupGuids = new HashSet<String>();
			if ( null != workgroups )
			{
				// Create set of GUIDs.
				for (Entity wg : workgroups)
				{
					// Skip workgroups without a type and workgroups of type 2
					String wgType = wg.getAttributeValueString("font.workgroup.type");
					// Workgroups with an empty or missing type, or type 2, are never mapped for
					// the user.
					if ( null == wgType || wgType.length() == 0 || Integer.valueOf(wgType).intValue() == 2 ) continue;
					workgroupGuids.add(wg.getGUID());
				}
			}
			
			// Having the group GUIDs for the new user, determine whether or not mappings need to be created or preserved.
			if ( null != workgroupGuids && workgroupGuids.size() > 0 )
			{
				// A user may add entries to several group mappings. Each group passing the filter
				// gets one entry for this user.
				for (String workgroupGuid : workgroupGuids)
				{
					// Filter out two fixed groups and the group that is currently being synced
					if ( !workgroupGuid.equals(mappingState.getWorkgroup().getGUID()) &&
						 !workgroupGuid.equals("55BD3AC3-CEC6-4635-B799-2B4C176392E1") &&
						 !workgroupGuid.equals("05025E77-3D1B-4713-BFC0-DF641148D023") )
					{
						// First see if a mapping exists for this group.
						IdentityMapping mapping = mappingsByGroupGuid.get(workgroupGuid);
						boolean mappingListed = null != mapping;
						if ( !mappingListed ) mapping = IdentityServiceLocalQueries.queryForWorkgroupMapping(
														workgroupGuid, mappingState.getEntityMgr(), mappingState.getCredentials());
						
						// If no mapping exists for this workgroup, create a new mapping to sync the group
						boolean creatingMapping = false;
						// A workgroup with no stored mapping gets a new one. That mapping goes to
						// the create list, and an existing mapping goes to the update list, each once.
						if ( null == mapping )
						{
							creatingMapping = true;
							mapping = new IdentityMapping();
							// The mapping UUID is a random UUID in upper case.
							mapping.setUuid(UUID.randomUUID().toString().toUpperCase());
							mapping.setIdentityServiceUuid(mappingState.getLdapConn().getDesc().getUuid());
							mapping.setTargetGroupGuid(workgroupGuid);
						}
						
						// In any case, append the user entry to the mapping entries list, with the
						// role resolved for the user in this group.
						Entity promotedEntity = mappingState.getPromotedUserEntity(promotedUserGuid);
						IdentityMappingEntry userEntry = new IdentityMappingEntry();
						userEntry.setSourceUUID(promotedEntity.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF));
						userEntry.setSourceDN(promotedEntity.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF));
						userEntry.setSourceType(IdentityMappingEntry.SOURCE_TYPE_USER);
						
						// The role GUID may be null here.
						userEntry.setRoleOverrideGuid(getRoleGuidForUserInWorkgroup(promotedUserGuid, workgroupGuid, mappingState));
						
						// The entry is added in memory only. Nothing is stored until
						// executeTransaction creates or updates the mapping.
						mapping.addEntry(userEntry);
	
						if ( creatingMapping )
						{
							if ( null == mappingsToCreate ) mappingsToCreate = new ArrayList<IdentityMapping>();
							mappingsToCreate.add(mapping);
						}
						else if ( !mappingListed )
						{
							if ( null == mappingsToUpdate ) mappingsToUpdate = new ArrayList<IdentityMapping>();
							mappingsToUpdate.add(mapping);
						}
						mappingsByGroupGuid.put(workgroupGuid, mapping);
					}
				}
			}
		}
		
		// Append data
		Object[] params = new Object[2];
		params[0] = mappingsToCreate;
		params[1] = mappingsToUpdate;
		// The params are appended whenever a workgroup is set, even when both lists are still
		// null.
		data.appendData(getTransactionType(), params, -1, this);
	}

	// Default role cache and utility
	private Map<String, String> groupGuidToDefaultRoleGuidMap	= new HashMap<String, String>();
	private String globalDefaultRoleGuid						= null;
	
	/**
	 * Resolves a user's role in a group, in this order: the explicit user-in-group-role context,
	 * then the group's default role, then the global role named
	 * IdentityConstants.DEFAULT_ROLE_NAME. The result can be null if none of these is found.
	 */
	private String getRoleGuidForUserInWorkgroup(String userGuid, String groupGuid, DirectorySyncMappingState mappingState) throws EspException
	{
		String roleGuid	= null;
		
		QueryTerm matchUserRelation		= new QueryTerm(	"query.criterion.relation.sources", 
															"esp.user-in-group-role-context.user",
															"esp.user-in-group-role-context", userGuid);
		QueryTerm matchGroupRelation	= new QueryTerm(	"query.criterion.relation.sources", 
															"esp.user-in-group-role-context.group",
															"esp.user-in-group-role-context", groupGuid);
		QueryTerm[] subqueries		= new QueryTerm[] {matchUserRelation, matchGroupRelation};
		// The AND means a context must point at both this user and this group to match.
		QueryTerm query				= new QueryTerm(	"query.operator.AND", "esp.user-in-group-role-context", subqueries);
		
		Entity[] contexts = mappingState.getEntityMgr().getPersistor().getQueryIF().queryForEntities(
											query, Query.makeReturnTemplate(true, true), 
											null, mappingState.getCredentials());
		if ( null != contexts && contexts.length > 0 )
		{
			if ( contexts.length > 1 )
			{
				CoreServiceLog.debug("LOGIC/DATA ERROR: more than one user-in-group-role context for this user and group");
				CoreServiceLog.debug(contexts.toString());
			}
			// When several contexts match, only the first one returned is used.
			roleGuid = contexts[0].getSoleRelationTargetGUID("esp.user-in-group-role-context.role");
		}
		
		// No context exists for this user and group association. Now check for default group role.
		if ( null == roleGuid )
		{
			// Retrieve the role for the group if not already retrieved...
			if ( !groupGuidToDefaultRoleGuidMap.containsKey(groupGuid) )
			{
				Entity returnTemp = new Entity();
				returnTemp.addRelation(new Relation(GROUP_DEFAULT_ROLE_RELATION, "*"));
				Entity groupEnt = mappingState.getEntityMgr().getPersistor().getCommonQueriesIF().getEntityForGuid(
															"esp.group", groupGuid, returnTemp,
															false, mappingState.getCredentials());
				
				if ( null != groupEnt )
				{
					roleGuid = groupEnt.getSoleRelationTargetGUID(GROUP_DEFAULT_ROLE_RELATION);
					// Only non-null defaults are cached. A group without a default role is queried
					// again on each call.
					if ( null != roleGuid )
						groupGuidToDefaultRoleGuidMap.put(groupGuid, roleGuid);
				}
			}
			
			// Even if the group^^role relation is null, the map entry will be retrieved here, potentially null.
			roleGuid = groupGuidToDefaultRoleGuidMap.get(groupGuid);
		}
		
		// Still nothing? Use or retrieve the default for ESP global.
		if ( null == roleGuid )
		{
			// If it hasn't been retrieved, retrieve it now and cache the result.
			if ( null == globalDefaultRoleGuid )
			{
				Collection<Entity> roles = mappingState.getAllESPRoles();
				if ( null != roles )
				for (Entity role : roles)
				{
					if ( role.getAttributeValueString("esp.role.name").equals(IdentityConstants.DEFAULT_ROLE_NAME) )
					{
						// If several roles share the default name, the last one in the collection
						// wins. If none matches, the field stays null and the roles are scanned
						// again next call.
						globalDefaultRoleGuid = role.getGUID();
					}
				}
			}
			
			// Use the (possibly cached) global default GUID
			roleGuid = globalDefaultRoleGuid;
		}
		
		return roleGuid;
	}
	
	/**
	 * New mappings are created in one batch call before existing mappings are updated one call
	 * each.
	 */
	public void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
	{
		Object[] params = (Object[])data.getData(getTransactionType());
		if ( null != params )
		{
			Collection<IdentityMapping> mappingsToCreate	= (Collection<IdentityMapping>)params[0];
			Collection<IdentityMapping> mappingsToUpdate	= (Collection<IdentityMapping>)params[1];

			// Store newly created mappings
			if ( null != mappingsToCreate && mappingsToCreate.size() > 0 )
			{
				CoreServiceLog.debug("DIRSYNCTA: createIdentityMappings");
				delegate.getEntityMgr().getPersistor().getCrudIF().createIdentityMappings(mappingsToCreate.toArray(new IdentityMapping[] {}), delegate.getCreds());
			}
			
			// Update existing mappings
			if ( null != mappingsToUpdate )
			{
				for (IdentityMapping mapping : mappingsToUpdate)
				{
					CoreServiceLog.debug("DIRSYNCTA: updateIdentityMapping");
					delegate.getEntityMgr().getPersistor().getCrudIF().updateIdentityMapping(mapping, delegate.getCreds());
				}
			}
		}
	}

	public DirectorySyncTransactionType getTransactionType()
	{
		return DirectorySyncTransactionType.CREATE_MAPPINGS;
	}

}
