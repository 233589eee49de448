package dalveza.esp.core.identity.state;

import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;

public class DirectorySyncMappingState {
	//inputs:
	IdentityMapping mapping;
	Entity workgroup;
	String groupDefaultRole;
	EntityManager entityMgr;
	Credentials credentials;
	IdentityServiceConnectionIF ldapConn;


	// normal mapping sync stuff:
	Map<String /*userguid*/, Entity /*ESP user*/> espUsersInGroupByGuid = new HashMap<String /*userguid*/, Entity /*ESP user*/>();
	Map<String /*roleguid*/, Entity /*ESP role*/> espRolesByGuid = new HashMap<String /*roleguid*/, Entity /*ESP role*/>();
	Map<String /*groupuserguid*/, Entity /*ESP user-in-group-context*/> espUGContextsByGuid = new HashMap<String /*groupuserguid*/, Entity /*ESP user-in-group-context*/>();
	Map<String /*objuid*/, Entity /*ESP ldap-object*/> espLdapObjectsByLdapUuid = new HashMap<String /*objuid*/, Entity /*ESP ldap-object*/>();

	Entity[] allESPLdapUsers = null;

	Map<String /*uuid*/, IdentityServiceQueryResultItem /*ldapItem*/> ldapItemsByUuid = // all OU, user or group items
		new HashMap<String /*uuid*/, IdentityServiceQueryResultItem /*ldapItem*/>(); 

	/**
	 * Only current DNs; stale DNs are kept in oldToChangedLdapDNs.
	 */
	Map<String /*current dn*/, String /*current uuid*/> currentLdapDnsToUuids = // keeps track of current dns discovered during 
		new HashMap<String /*current dn*/, String /*current uuid*/>();           // processing of groups/ous

	/**
	 * Holds current DNs and also stale DNs that were reconciled to a new one.
	 */
	Set<String /*dn*/> ldapDNsProcessed = new HashSet<String /*dn*/>(); // to avoid re-processing same dn

	Set<String /*uuid*/> missingLdapUUIDs = new HashSet<String /*uuid*/>();
	Set<String /*dn*/> missingLdapDNs = new HashSet<String /*dn*/>();

	/**
	 * Disabled users also appear in the missing uuid and DN sets.
	 */
	Map<String /*uuid*/, IdentityServiceQueryResultItem> disabledUserItemMap = 
		new HashMap<String /*uuid*/, IdentityServiceQueryResultItem>();

	Set<String /*uuid*/> excludedUserLdapUUIDs = new HashSet<String /*uuid*/>(); // this list contains ldap uuids for
	                                                                     // excluded users with specific uuids

	Map<String /*old dn*/, String /*changed dn*/> oldToChangedLdapDNs = // map of old to changed dns - may not be
		new HashMap<String /*old dn*/, String /*changed dn*/>();        // needed, but store it just in case


	// contingent (on prior mapping sync stuff) sync stuff:
	Set<String /*uuid*/> ldapUserUUIDsNotInWorkgroup = new HashSet<String /*uuid*/>();

	Map<String /*userguid*/, Entity /*ESP user*/> espUsersNotInWorkgroupByGuid =
		new HashMap<String /*userguid*/, Entity /*ESP user*/>();

	// state for role sync:
	Map<String /*user LDAP uuid*/, Set<String /*roleGuid*/>> ldapUserUuidToMappedRoleGuidSet = 
		new HashMap<String /*user LDAP uuid*/, Set<String /*roleGuid*/>>();


	Map<String /*userguid*/, Entity /*ESP user*/> promotedUsers = 
		new HashMap<String /*userguid*/, Entity /*ESP user*/>();
	
	List<Entity /*ESP user*/> dupeUsersToDemote = new ArrayList<Entity>();
	
	/**
	 * Set for each mapping entry during buildDirectoryStateData and null otherwise.
	 */
	String currentEntryRoleGuid = null; // temp var to track role guid 

	/**
	 * workgroup stays null until buildStateData loads it.
	 */
	public DirectorySyncMappingState(IdentityMapping mapping, EntityManager entMgr,
			Credentials creds, IdentityServiceConnectionIF connection)
	{
		this.mapping = mapping; 
		this.workgroup = null;
		this.entityMgr = entMgr;
		this.credentials = creds;
		this.ldapConn = connection;
	}

	/**
	 * Order matters. The workgroup step supplies the default role given to entries. The directory
	 * step fills ldapItemsByUuid, which the contingent step compares against workgroup members.
	 */
	public void buildStateData() 
		throws EspException
	{
		// The mapping must name a target group.
		if (mapping == null 
				|| entityMgr == null 
				|| credentials == null
				|| ldapConn == null 
				|| mapping.getTargetGroupGuid() == null)
		{
			throw new EspException(
				"InvalidParameterData - DirectoryMappingState was not propertly constructed for mapping sync.");
		}
		
		buildLocalWorkgroupStateData();

		buildDirectoryStateData();

		buildContingentStateData();
	}

	/**
	 * Needs no mapping. No entry role is set here, so no roles are recorded. Excluded objects are
	 * looked up as well as recorded.
	 */
	public void buildLdapObjectStateData(Collection<Entity /*ESP ldap-object*/> ldapObjects) 
		throws EspException
	{
		if (entityMgr == null || credentials == null || ldapConn == null) {
			throw new EspException(
				"InvalidParameterData -DirectoryMappingState was not properly constructed for ldap object sync.");
		}
		
		for (Entity ldapObject : ldapObjects) {
			String ldapUuid = ldapObject.getAttributeValueString("esp.ldap-object.uuid");
			espLdapObjectsByLdapUuid.put(ldapUuid, ldapObject);

			// build map of old ldap dns to uuids so we can properly look things up by dn
			String ldapDN = ldapObject.getAttributeValueString("esp.ldap-object.dn");
			String objTypeStr = ldapObject.getAttributeValueString("esp.ldap-object.type");
			// A null or non-numeric type string throws NumberFormatException and aborts the
			// remaining objects. The codes match the source types in buildDirectoryStateData.
			switch(Integer.parseInt(objTypeStr))
			{
			case IdentityMappingEntry.SOURCE_TYPE_OU:
				queryLDAPAndCacheResultsForOU(ldapUuid, ldapDN);
				break;
			case IdentityMappingEntry.SOURCE_TYPE_GROUP:
			case IdentityMappingEntry.SOURCE_TYPE_SAME_NAMED_GROUP:
				queryLDAPAndCacheResultsForGroup(ldapUuid, ldapDN);
				break;
			case IdentityMappingEntry.SOURCE_TYPE_USER:
				queryLDAPAndCacheResultsForUser(ldapUuid, ldapDN);
				break;
			case IdentityMappingEntry.SOURCE_TYPE_USER_EXCLUSION:
				excludedUserLdapUUIDs.add(ldapUuid);
				queryLDAPAndCacheResultsForUser(ldapUuid, ldapDN);
				break;
			default:
				CoreServiceLog.warn("Unknown mapping entry source-type: " + objTypeStr);
				break;
			}
		}
	}

	/**
	 * Selects ESP users flagged as from LDAP whose group-user relations all have eid1 equal to 1.
	 * A user with any relation where eid1 differs is left out, and so is a user with no relation
	 * at all.
	 */
	private static String UTS_SPECIFIC_LDAP_USER_IN_NO_GROUP_QUERY_SQL =
		"SELECT guid, esp_user_shortname, font_user_ldapsourcedn,  font_user_ldapsourceuid " +
		"FROM font__font_user " +
		"WHERE id IN (" +
		"    SELECT eid2 " +
		"FROM font__font_workgroup__esp_group_user " +
		"WHERE eid2 NOT IN (" +
		"        SELECT eid2 " +
		"FROM font__font_workgroup__esp_group_user " +
		"WHERE eid1 <> 1" +
		"    )" +
		") AND font_user_fromldap = 'T'";

	/**
	 * Replaces allESPLdapUsers with those users as partial entities: guid, short name, DN and
	 * source uid only, version -1. Each one is then looked up in the directory. Found items are
	 * not cached; only misses go into the missing sets.
	 */
	public void buildGlobalUserStateData()
		throws EspException
	{
		SQLQuery query = getEntityMgr().getPersistor().getSessionIF().getCurrentSession().createSQLQuery(UTS_SPECIFIC_LDAP_USER_IN_NO_GROUP_QUERY_SQL);
		query.addScalar("guid", Hibernate.STRING);
		query.addScalar("esp_user_shortname", Hibernate.STRING);
		query.addScalar("font_user_ldapsourcedn", Hibernate.STRING);
		query.addScalar("font_user_ldapsourceuid", Hibernate.STRING);

		List results = query.list();

		Collection<Entity> orphanedLdapUsers = new ArrayList<Entity>();

        if (null != results && results.size() > 0) {
			for (Object result : results) {
				Object[] resultArray = (Object[]) result;
				// Rows of any other width are skipped.
				if (null != resultArray && resultArray.length == 4) {
					Entity userEnt = new Entity();
					userEnt.setEntityDef(IdentityConstants.USER_ENTITY_DEF);
					userEnt.setVersion(-1);
					userEnt.setGUID(resultArray[0].toString());
					userEnt.setAttributeValue("esp.user.shortname", resultArray[1].toString());
					userEnt.setAttributeValue(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, (String)resultArray[2]);
					userEnt.setAttributeValue(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, (String)resultArray[3]);

					orphanedLdapUsers.add(userEnt);
				}
			}
        }
        
		allESPLdapUsers = orphanedLdapUsers.toArray(new Entity[0]);

		for (Entity orphanedLdapUser : orphanedLdapUsers) {
			String ldapUuid = orphanedLdapUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
			String ldapDN = orphanedLdapUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);

			IdentityServiceQueryResultItem ldapItem = null;
			if (null != ldapUuid) {
				// now is the time to have a search base immediately available
				String searchBase = IdentityUtils.extractSearchBaseFromDN(ldapDN);
				// Falls back to the connection's default search base when none can be derived from
				// the DN.
				if (null == searchBase) searchBase = ldapConn.getDesc().getDefaultSearchBase();

				ldapItem = IdentityServiceLDAPQueries.queryForObjectBySourceUid(ldapUuid, searchBase, ldapConn);

				if (null == ldapItem) {
					missingLdapUUIDs.add(ldapUuid);
					if (null != ldapDN) missingLdapDNs.add(ldapDN);
				}
			} else if (null != ldapDN) {
				ldapItem = IdentityServiceLDAPQueries.queryForLdapUserByDN(ldapDN, ldapConn);
				// in this case we don't need an 'ldapItemsByUuid' cache entry since there won't be a mapping to 
				// this item anyhow. However, we DO need an entry to cache if it's not found.

				if (null == ldapItem) {
					missingLdapDNs.add(ldapDN);
				}
			} else {
				CoreServiceLog.warn("User " + orphanedLdapUser.getAttributeValueString("esp.user.shortname")
					+ " marked as ldap user but has no ldap uuid or dn.");
			}
		}
	}

	
	private void buildLocalWorkgroupStateData()
		throws EspException
	{
		String wgGuid = mapping.getTargetGroupGuid();

		//get base WG w/GUID, name and users (to be stored on 'workgroup' field):
		workgroup = 
			IdentityServiceLocalQueries.getWorkgroupByGuidReturningNameAndUsers(entityMgr, credentials, wgGuid);
		// With no workgroup, the roles, the connection's ESP users and the ldap objects are not
		// loaded either. groupDefaultRole stays null, so entries get a null default role.
		if (workgroup == null) {
			// log in method should be enough
			return;
		}
		
		// get groupDefaultRole
		groupDefaultRole = workgroup.getSoleRelationTargetGUID("esp.group.defaultRole");
		if (null == groupDefaultRole) {
		    CoreServiceLog.debug("groupDefaultRole came back NULL! will set to regular user downstream.");
		}

		// get group users (if any)
		Collection<String> targetUserGuids = workgroup.getRelationTargetGuidsByDefName("esp.group.user");
		if (null != targetUserGuids && targetUserGuids.size() > 0) {
			// Get current users in WG and the user-to-group context entities:
			Set<String> userGuidSet = new HashSet<String>();
			userGuidSet.addAll(workgroup.getRelationTargetGuidsByDefName("esp.group.user"));

			//store entity map so we can get at attributes w/o the loading state going to DB multiple times:
			Entity returnTemplate = Query.makeReturnTemplate(true, false);

			// fetch clientSettings too
			returnTemplate.addRelation(new Relation("font.user.clientSettings", "*"));

			Collection<Entity> users = 
				entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForGuids(
					"esp.user", userGuidSet, returnTemplate, false, credentials);

			if (null != users) {
				for (Entity user : users) {
					espUsersInGroupByGuid.put(user.getGUID(), user);
				}
			}
			
			// UG contexts
			Entity matchTemplate = new Entity();
			matchTemplate.setEntityDef("esp.user-in-group-context");
			matchTemplate.addRelation(new Relation("esp.user-in-group-context.group", wgGuid));

			returnTemplate = Query.makeReturnTemplate(true, true);
			Entity[] contexts = entityMgr.getPersistor().getQueryIF().queryByExample(
				matchTemplate, returnTemplate, null, credentials);
			if (null != contexts) {
			    for (Entity context: contexts) {
			        espUGContextsByGuid.put(context.getGUID(), context);
			    }
			}
		}

		// discover all local Active or OpenDirectory users - we need this to help in things like processing role mappings
		Entity returnTemplate = new Entity();
		returnTemplate.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, "*")); // may be ActiveDir guid or OD uuid
		// Users tied to this connection's identity service uuid. buildGlobalUserStateData
		// overwrites this field, so whichever runs last decides its content.
		allESPLdapUsers = getEntityMgr().getPersistor().getCommonQueriesIF().getEntitiesWithAttributeValue("esp.user", 
			IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF, getLdapConn().getDesc().getUuid(), returnTemplate, null, getCredentials());
		
		
		// get ESP roles
		Collection<Entity> roles = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForDefname("esp.role", 
				Query.makeReturnTemplate(true, true), credentials);
		if (null != roles) {
		    for (Entity role: roles) {
		        espRolesByGuid.put(role.getGUID(), role);
		        
		
		        // attempt to discover 'Regular User' role here if groupDefaultRole is null:
		        if (null == groupDefaultRole) {
		            String roleName = role.getAttributeValueString("esp.role.name");
		            // The first role named "Regular User" in any case wins; once groupDefaultRole
		            // is set, later matches are ignored.
		            if (null != roleName && roleName.equalsIgnoreCase("Regular User")) {
		                groupDefaultRole = role.getGUID();
		            }
		        }
		    }
		}

		// get current ESP ldap objects
		Collection<Entity> ldapObjects = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForDefname(
			"esp.ldap-object", Query.makeReturnTemplate(true, false), credentials);
		if (null != ldapObjects) {
			for (Entity ldapObj: ldapObjects) {
				String ldapUuid = ldapObj.getAttributeValueString("esp.ldap-object.uuid");
				espLdapObjectsByLdapUuid.put(ldapUuid, ldapObj);
			}
		}
	}
	
	private void buildDirectoryStateData()
		throws EspException
	{
		Collection<IdentityMappingEntry> entries = mapping.getEntries();
		if (null != entries) {
			for (IdentityMappingEntry entry : entries) {

				//////////////////////////////////////////
				// put default role in all non-excluded entries without a role:
				currentEntryRoleGuid = entry.getRoleOverrideGuid();
				if (currentEntryRoleGuid == null || currentEntryRoleGuid.length() == 0) {
					// Excluded entries never get the default role. The default itself is
					// null when the workgroup has none and no role is named "Regular User".
					if (entry.getSourceType() != IdentityMappingEntry.SOURCE_TYPE_USER_EXCLUSION) {
						String defaultRoleGuid = getGroupDefaultRole();

						CoreServiceLog.debug("SETTING ROLE GUID for entry " + entry.getSourceDN() + " to " + defaultRoleGuid);
						entry.setRoleOverrideGuid(defaultRoleGuid);
						currentEntryRoleGuid = defaultRoleGuid;
					}
				}
				////////////////////////////////

				// first query for the source item and build state data for the ldap item
				// (for nested this is only the parent)
				IdentityServiceQueryResultItem queryResult = null;
				switch(entry.getSourceType())
				{
				case IdentityMappingEntry.SOURCE_TYPE_OU:
					queryResult = queryLDAPAndCacheResultsForOU(entry.getSourceUUID(), entry.getSourceDN());
					break;
				case IdentityMappingEntry.SOURCE_TYPE_GROUP:
				case IdentityMappingEntry.SOURCE_TYPE_SAME_NAMED_GROUP:
					queryResult = queryLDAPAndCacheResultsForGroup(entry.getSourceUUID(), entry.getSourceDN());
					break;
				case IdentityMappingEntry.SOURCE_TYPE_USER:
					queryResult = queryLDAPAndCacheResultsForUser(entry.getSourceUUID(), entry.getSourceDN());
					break;
				case IdentityMappingEntry.SOURCE_TYPE_USER_EXCLUSION:
					// for excluded item, we can get the ldap uuid either from the entry or from the current dns map:
					boolean uuidWasNull = (null == entry.getSourceUUID() || entry.getSourceUUID().length() == 0); 
					// An excluded entry without a uuid relies on currentLdapDnsToUuids. That map
					// holds only DNs discovered by entries earlier in this loop; otherwise the
					// directory is queried.
					if (!uuidWasNull) {
						excludedUserLdapUUIDs.add(entry.getSourceUUID());
					} else {
						// look in currentDNs map.
						String ldapUuid = currentLdapDnsToUuids.get(entry.getSourceDN());
						if (null != ldapUuid && ldapUuid.length() > 0) {
							CoreServiceLog.debug("devuser - found cached uuid for excluded entry: " + ldapUuid);
							excludedUserLdapUUIDs.add(ldapUuid);
						} else {
							IdentityServiceQueryResultItem excludeItem = queryLDAPAndCacheResultsForUser(entry.getSourceUUID(), entry.getSourceDN());
							if (null != excludeItem) {
								excludedUserLdapUUIDs.add(excludeItem.getSourceUid());
								queryResult = excludeItem;
							}
						}
					}
					break;
				default:
					CoreServiceLog.warn("Unknown mapping entry source-type: " + entry.getSourceType());
					break;
				}

				// okay... if entry is missing uuid, set it - we can fetch the appropriate one from queryResult
				if (null != queryResult && (null == entry.getSourceUUID() || entry.getSourceUUID().length() == 0)){
					entry.setSourceUUID(queryResult.getSourceUid());
				}
			}
			
			// reset the role guid since we're done
			currentEntryRoleGuid = null;
		}
	}

	/**
	 * This bit of state builds on the data from the prior two: mapping and directory state.
	 */
	private void buildContingentStateData()
		throws EspException
	{
		// Every discovered user uuid is compared against every workgroup member's source uid. A
		// uuid that matches no member goes into ldapUserUUIDsNotInWorkgroup.
		Set<String> userLdapUUIDs = getLdapUserItemUuids();
		Set<String> espUserGuids = espUsersInGroupByGuid.keySet();

		// First get check all our UUIDs against our current mapping info to see if we need
		// to cache any that are not in our workgroup...
		for (String ldapUUID : userLdapUUIDs) {
			boolean foundUuid = false;

			for (String espUserGuid : espUserGuids) {
				Entity espUser = espUsersInGroupByGuid.get(espUserGuid);

				String checkUUID = espUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);

				if (null != checkUUID && checkUUID.equals(ldapUUID)) {
					foundUuid = true;

					break;
				}
			}

			if (!foundUuid) {
				ldapUserUUIDsNotInWorkgroup.add(ldapUUID);
			}
		}

		// now grab all the users that are not in the workgroup:
		if (ldapUserUUIDsNotInWorkgroup.size() > 0) {

			Entity[] results = IdentityServiceLocalQueries.queryForUserEntitiesByLdapUUIDs(
				getEntityMgr(), getCredentials(), ldapUserUUIDsNotInWorkgroup);
			if (null != results) {
				for (Entity result : results) {
					espUsersNotInWorkgroupByGuid.put(result.getGUID(), result);
				}
			}
		}
		
		// reset current role tracking var:
		currentEntryRoleGuid = null;
		
		// Iterate over workgroup users and check for missing LDAP items:
		for (String espUserGuid : espUserGuids) {
			Entity espUser = espUsersInGroupByGuid.get(espUserGuid);
			String ldapUUID = espUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
			String ldapDN = espUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);

			// skip if no uuid or dn - cannot process.
			if (null == ldapUUID && null == ldapDN) continue;

			IdentityServiceQueryResultItem result = null;
			if (null == ldapUUID) {
				// ldapDNsProcessed also holds stale DNs, so a member still carrying an old,
				// already reconciled DN is skipped too.
				if (ldapDNsProcessed.contains(ldapDN)) continue; //already seen - skipping.
				if (missingLdapDNs.contains(ldapDN)) continue; //already seen and not found - skipping.

				result = IdentityServiceLDAPQueries.queryForLdapUserByDN(ldapDN, ldapConn);
			} else {
				if (ldapItemsByUuid.containsKey(ldapUUID)) continue; // already seen and found - skipping.
				if (missingLdapUUIDs.contains(ldapUUID)) continue; // already seen and not found - skipping.
				
				// now is the time to have a search base immediately available
				String searchBase = IdentityUtils.extractSearchBaseFromDN(ldapDN);
				if (null == searchBase) searchBase = ldapConn.getDesc().getDefaultSearchBase();

				result = IdentityServiceLDAPQueries.queryForObjectBySourceUid(ldapUUID, searchBase, ldapConn);
			}

			if (null == result) {
				if (null != ldapUUID) missingLdapUUIDs.add(ldapUUID);
				if (null != ldapDN) missingLdapDNs.add(ldapDN);

				// no cache item for missing ldap items.
			}
		}
	}

	/**
	 * Central lookup. It returns the item only on its first discovery. It returns null when the
	 * item is already cached, already known missing, disabled or an administrator account. Callers
	 * walk group and OU children only on a non-null result, which stops endless recursion when
	 * groups contain each other. It needs a non-empty uuid or a non-null DN; an empty uuid counts
	 * as absent.
	 */
	private IdentityServiceQueryResultItem queryLDAPAndCacheResultsByUuidOrDN(String ldapUuid, String ldapDN)
		throws EspException
	{
		IdentityServiceQueryResultItem queryResult = null;

		if (null != ldapUuid && 0 < ldapUuid.length() ) {
			if (missingLdapUUIDs.contains(ldapUuid)) return null;
			else {
				queryResult = ldapItemsByUuid.get(ldapUuid);
				if (null != queryResult) {
					// Even a repeat hit records the current entry's role, so a user reached by
					// several mapping entries collects the role of each one.
					cacheCurrentRoleGuidForMappedLdapUser(ldapUuid);

					return null; //already discovered - return null
				}

				String searchBase = IdentityUtils.extractSearchBaseFromDN(ldapDN);
				if (null == searchBase) searchBase = ldapConn.getDesc().getDefaultSearchBase();

				queryResult = IdentityServiceLDAPQueries.queryForObjectBySourceUid(ldapUuid, searchBase, ldapConn);
			}
		} else if (null != ldapDN) {
			if (ldapDNsProcessed.contains(ldapDN)) {
				ldapUuid = currentLdapDnsToUuids.get(ldapDN);

				if (null != ldapUuid) {
					cacheCurrentRoleGuidForMappedLdapUser(ldapUuid);
				}

				return null;  // already discovered - return null
			}

			// search from root since we have no uuid (could target exact search base if needed):
			queryResult = IdentityServiceLDAPQueries.queryForLdapUnknownByDN(ldapDN, ldapConn);

			if (null != queryResult) ldapUuid = queryResult.getSourceUid();
		} else {
			// must have either uuid or dn - both are null - this is a problem:
			throw new IllegalArgumentException("Either ldapUuid or ldapDN must be non-null");
		}

		if (null == queryResult) {
			if (null != ldapUuid) missingLdapUUIDs.add(ldapUuid);
			if (null != ldapDN) {
				missingLdapDNs.add(ldapDN); 
				ldapDNsProcessed.add(ldapDN); // so we don't go through this again
			}
		} else {
			if (queryResult.isUser()) {
				if (IdentityUtils.isUserDisabled(queryResult)) {
					// A disabled user's uuid goes into the missing set below, so a second lookup
					// by uuid already stops at the missing check. This guard matters for DN
					// lookups: the DN is not added to the processed set and would be queried
					// again.
					if (disabledUserItemMap.containsKey(queryResult.getSourceUid())) {
						// we don't do the below for disabled users - if multiple entries
						// exist, the sync code would potentially add this to the missing items list twice
						// (once for each mapping entry) if we don't exit here.
						return null;
					}

					missingLdapUUIDs.add(queryResult.getSourceUid());
					missingLdapDNs.add(queryResult.getDn());

					CoreServiceLog.debug(
						"Sync code encountered a disabled user:\n" + queryResult.toString());

					disabledUserItemMap.put(queryResult.getSourceUid(), queryResult);
					return null; // can't process further (in the method that calls this)
				}
				
				String shortName = IdentityUtils.getLdapUserItemShortName(queryResult);
				
				// Administrator accounts are neither cached nor marked missing, so each encounter
				// queries the directory again.
				if (null != shortName && shortName.equalsIgnoreCase("administrator")) {
                    // skip - don't process administrator accounts in any way, shape or form.
				    return null;
				}
			}

			cacheLDAPQueryResultItem(queryResult);

			if (queryResult.isUser()) {
				cacheCurrentRoleGuidForMappedLdapUser(queryResult.getSourceUid());
			}

			// keep track of reconciled entry:
			if (null != ldapDN && !ldapDN.equalsIgnoreCase(queryResult.getDn())) {
				ldapDNsProcessed.add(ldapDN); // so we don't go through this again
				oldToChangedLdapDNs.put(ldapDN, queryResult.getDn());
			}
		}

		return queryResult;
	}
	
	/**
	 * Records the role of the mapping entry being processed against the user. currentEntryRoleGuid
	 * is set only inside buildDirectoryStateData, so ldap-object and contingent processing record
	 * nothing.
	 */
	private void cacheCurrentRoleGuidForMappedLdapUser(String ldapUuid) {
		if (currentEntryRoleGuid != null) {
			// cache role here for future use
			Set<String> roleGuids = ldapUserUuidToMappedRoleGuidSet.get(ldapUuid);
			if (null == roleGuids) {
				roleGuids = new HashSet<String>();
				ldapUserUuidToMappedRoleGuidSet.put(ldapUuid, roleGuids);
			}
			roleGuids.add(currentEntryRoleGuid);
		}
	}

	private void cacheLDAPQueryResultItem(IdentityServiceQueryResultItem queryResult) {
		// ok... at this point we have a query result item - cache it
		if (!ldapItemsByUuid.containsKey(queryResult.getSourceUid())) {
			ldapItemsByUuid.put(queryResult.getSourceUid(), queryResult);
		}

		// Finding an item clears any earlier miss recorded for its uuid or current DN.
		if (missingLdapUUIDs.contains(queryResult.getSourceUid())) missingLdapUUIDs.remove(queryResult.getSourceUid());

		ldapDNsProcessed.add(queryResult.getDn()); // so we don't go through this again
		currentLdapDnsToUuids.put(queryResult.getDn(), queryResult.getSourceUid());
	
		// remove from missing DNs if necessary
		if (missingLdapDNs.contains(queryResult.getDn())) missingLdapDNs.remove(queryResult.getDn());
	}


	private IdentityServiceQueryResultItem queryLDAPAndCacheResultsForUser(String ldapUuid, String ldapDN)
		throws EspException
	{
		return queryLDAPAndCacheResultsByUuidOrDN(ldapUuid, ldapDN);
	}

	private IdentityServiceQueryResultItem queryLDAPAndCacheResultsForGroup(String ldapUuid, String ldapDN)
		throws EspException
	{
		IdentityServiceQueryResultItem queryResult = 
			queryLDAPAndCacheResultsByUuidOrDN(ldapUuid, ldapDN);

		// now - with the group item we need to now get the child items, both user and group.
		if (null != queryResult && null != mapping) {
			queryAndCacheLDAPGroupChildren(queryResult);
		}

		return queryResult;
	}

	private void queryAndCacheLDAPGroupChildren(IdentityServiceQueryResultItem groupItem)
		throws EspException
	{
		// Iterate over group item memberIDs and get each user and group (var groupItem has memberID attribute)
		Collection<String> memberIDs = groupItem.getLDAPGroupMembers();
		for (String memberID : memberIDs) {
			IdentityServiceQueryResultItem childResultItem = null;

			// Active Directory members are looked up by dn, OpenDirectory members by uuid:
			if (ldapConn.isActiveDirectory()) {
				childResultItem = queryLDAPAndCacheResultsByUuidOrDN(null, memberID);
			} else if (ldapConn.isOpenDirectory()) {
				childResultItem = queryLDAPAndCacheResultsByUuidOrDN(memberID, null);
			}

			// A member seen before returns null and is not descended again.
			if (childResultItem != null) {
				if (childResultItem.isGroup()) queryAndCacheLDAPGroupChildren(childResultItem);
				else if (childResultItem.isOU()) queryAndCacheLDAPOUChildren(childResultItem);
			}
		}
	}

	private IdentityServiceQueryResultItem queryLDAPAndCacheResultsForOU(String ldapUuid, String ldapDN)
		throws EspException
	{
		IdentityServiceQueryResultItem queryResult = 
			queryLDAPAndCacheResultsByUuidOrDN(ldapUuid, ldapDN);

		// now - with the OU item we need to now get the child items, both user and group.
		if (null != queryResult) {
			queryAndCacheLDAPOUChildren(queryResult);
		}

		return queryResult;
	}

	private void queryAndCacheLDAPOUChildren(IdentityServiceQueryResultItem ouItem)
		throws EspException
	{
		// Query the OU's child users and groups and cache each of them
		Collection<IdentityServiceQueryResultItem> childItems = 
			IdentityServiceLDAPQueries.queryForOUChildUserOrGroupItems(ouItem.getDn(), ldapConn, false);

		if (childItems == null || childItems.size() == 0) return;

		for (IdentityServiceQueryResultItem childItem : childItems) {
			// Users go through the full lookup with its disabled and administrator checks, while
			// groups and OUs are cached directly. Nested OUs are cached but their contents are not
			// listed here.
			if (childItem.isUser()) {
				queryLDAPAndCacheResultsByUuidOrDN(childItem.getSourceUid(), childItem.getDn());
				// Runs whatever the lookup returned, so the role is recorded even for a repeat,
				// disabled or administrator user found under the OU.
				cacheCurrentRoleGuidForMappedLdapUser(childItem.getSourceUid());
			} else if (childItem.isGroup()) {
				cacheLDAPQueryResultItem(childItem);
				queryAndCacheLDAPGroupChildren(childItem);
			} else if (childItem.isOU()) {
				cacheLDAPQueryResultItem(childItem);
			}
		}
	}

	// accessors and modifiers:
	public Map<String /*uuid*/, IdentityServiceQueryResultItem /*ldapItem*/> getLdapItemsByUuidMap() { // all OU, user or group items
		return ldapItemsByUuid;
	}

	/**
	 * Live key-set view: removing from it removes the cached item.
	 */
	public Set<String /*uuid*/> getLdapItemUuids() {
		return ldapItemsByUuid.keySet();
	}

	/**
	 * Returns a new set, so changing it leaves the cache untouched.
	 */
	public Set<String> getAllUserItemUuids() {
		Set<String> userItemUuids = new HashSet<String>();

		for (String ldapUuid : getLdapItemUuids()) {
			IdentityServiceQueryResultItem ldapItem = getLdapItemByUuid(ldapUuid);
			if (ldapItem != null && ldapItem.isUser()) userItemUuids.add(ldapUuid);
		}

		return userItemUuids;
	}

 	public Set<String /*uuid*/> getLdapUserItemUuids() {
		Set<String /*uuid*/> userItemUuids = new HashSet<String /*uuid*/>();

		Set<String /*uuid*/> allItemUuids = this.getLdapItemUuids();

		for (String ldapUuid: allItemUuids) {
			IdentityServiceQueryResultItem item = this.getLdapItemByUuid(ldapUuid);

			if (null != item && item.isUser()) {
				userItemUuids.add(ldapUuid);
			}
		}

		return userItemUuids;
	}

	public IdentityServiceQueryResultItem getLdapItemByUuid(String ldapUuid) {
		return ldapItemsByUuid.get(ldapUuid);
	}
	
	public String getLdapUuidByCurrentDN(String dn) {
	    return currentLdapDnsToUuids.get(dn);
	}

	/**
	 * Overwrites any item cached for the same uuid and leaves the DN maps untouched.
	 */
	public void addLdapItem(IdentityServiceQueryResultItem item) {
		ldapItemsByUuid.put(item.getSourceUid(), item);
	}

	/**
	 * Removes only the uuid entry; the DN tracking still holds the item's DN.
	 */
	public void removeLdapItemByUuid(String ldapUuid) {
		if (ldapItemsByUuid.containsKey(ldapUuid)) ldapItemsByUuid.remove(ldapUuid);
	}

	public Entity getESPUserByGuid(String guid) {
		return espUsersInGroupByGuid.get(guid);
	}

	public Set<String> getESPUserGuids() {
		return espUsersInGroupByGuid.keySet();
	}

	public EntityManager getEntityMgr() {
		return entityMgr;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public IdentityServiceConnectionIF getLdapConn() {
		return ldapConn;
	}

	public Set<String> getEspLdapObjectLdapUuids() {
		return espLdapObjectsByLdapUuid.keySet();
	}

	public Map<String, Entity> getEspLdapObjectsByLdapUuidMap() {
		return espLdapObjectsByLdapUuid;
	}

	public Entity getEspLdapObjectByLdapUuid(String ldapUuid) {
		return espLdapObjectsByLdapUuid.get(ldapUuid);
	}

	public IdentityMapping getMapping() {
		return mapping;
	}

	public Entity getWorkgroup() {
		return workgroup;
	}
	
	public Set<String> getMissingLdapUUIDs() {
		return missingLdapUUIDs;
	}

	public Set<String> getMissingLdapDNs() {
		return missingLdapDNs;
	}

	public Map<String, String> getOldToChangedLdapDNs() {
		return oldToChangedLdapDNs;
	}

	public Set<String> getLdapUserUUIDsNotInWorkgroup() {
		return ldapUserUUIDsNotInWorkgroup;
	}

	public Set<String> getESPUsersNotInWorkgroupGuids() {
		return espUsersNotInWorkgroupByGuid.keySet();
	}

	public Entity getESPUserNotInWorkgroup(String guid) {
		return espUsersNotInWorkgroupByGuid.get(guid);
	}

	/**
	 * Linear scan over users not in the workgroup. Returns null for a null or empty uuid or when
	 * nothing matches.
	 */
	public Entity getESPUserNotInWorkgroupByLdapUuid(String ldapUuid) {
		Entity foundUser = null;
		if (null != ldapUuid && ldapUuid.length() != 0) {
			for (Entity tryUser : espUsersNotInWorkgroupByGuid.values()) {
				String checkLdapUuid = tryUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
				if (null != checkLdapUuid && checkLdapUuid.equals(ldapUuid)) {
					foundUser = tryUser;
					break;
				}
			}
		} else {
			return null;
		}

		return foundUser;
	}

	public void addPromotedUser(String userGuid, Entity promotedUser) {
		promotedUsers.put(userGuid, promotedUser);
	}

	public Set<String> getPromotedUserGuids() {
		return promotedUsers.keySet();
	}

	public Entity getPromotedUserEntity(String userGuid) {
		return promotedUsers.get(userGuid);
	}

	public String getPromotedUserLdapUUID(String userGuid) {
		String result = null;
		Entity ent = getPromotedUserEntity(userGuid);
		if (null != ent) {
			result = ent.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
		}

		return result;
	}

	/**
	 * Returns a set of the LDAP uuids mapped to Roles
	 */
	public Set<String> getUserLdapUuidsForRoles() {
		return ldapUserUuidToMappedRoleGuidSet.keySet();
	}

	public Set<String> getRoleGuidsForUserLdapUuid(String ldapUuid) {
		return ldapUserUuidToMappedRoleGuidSet.get(ldapUuid);
	}

	public Map<String /*roleguid*/, Entity /*ESP role*/> getESPRolesByGuid() {
		return espRolesByGuid;
	}

	public Collection<Entity> getAllESPRoles() {
		return espRolesByGuid.values();
	}

	public Set<String> getExcludedUserLdapUUIDs() {
		return excludedUserLdapUUIDs;
	}

	public Entity[] getAllESPLdapUsers() {
		return allESPLdapUsers;
	}

	public Set<String> getDisabledUserLdapUUIDs() {
		return disabledUserItemMap.keySet();
	}

	public IdentityServiceQueryResultItem getDisabledUserItem(String uuid)
	{
		return disabledUserItemMap.get(uuid);
	}

	public synchronized String getGroupDefaultRole() {
		return groupDefaultRole;
	}

	public List<Entity> getDupeUsersToDemote() {
		return dupeUsersToDemote;
	}

	public boolean isUserInDupeDemotionList(Entity user) {
		for (Entity dupeUser : dupeUsersToDemote) {
			// GUIDs are compared ignoring case.
			if (dupeUser.getGUID().equalsIgnoreCase(user.getGUID())) return true;
		}
		return false;
	}

	/**
	 * Dupes are ESP users that share one LDAP uuid, read from the first entry that has one.
	 * Nothing happens for fewer than two entries or when that uuid was never discovered. Users
	 * whose short name matches the directory's, ignoring case, are kept and the rest are demoted.
	 * If nothing matches, the first non-matching user is kept. Example: short names "bob", "bob2",
	 * "bob3" with directory name "bob" demote the second and third; with directory name "carl" the
	 * first is kept and the other two are demoted.
	 */
	public void determineDupeUsersToDemote(Entity[] dupeLdapUserResults) {
		if (null != dupeLdapUserResults && dupeLdapUserResults.length > 1) {
			String ldapUuid = null;
			IdentityServiceQueryResultItem item = null;
			String ldapShortName = null;
			List <Entity> tempUsersToDemote = new ArrayList<Entity>();
			Entity userToPreserve = null;
			for (Entity userEnt : dupeLdapUserResults){
				// for first iteration, get ldap uuid
				if (null == ldapUuid) {
					ldapUuid = userEnt.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
					if (null == ldapUuid) {
						CoreServiceLog.warn("determineUsersToDemote called for user with no ldap uuid!\n" + 
							userEnt.toString());
						// Entries before the first one with a uuid are skipped entirely, neither
						// kept nor demoted.
						continue;
					}
				}

				// for first iteration, get ldap item
				if (null == item) {
					item = ldapItemsByUuid.get(ldapUuid);

					if (null == item) {
						CoreServiceLog.debug("No LDAP item exists for dupe user ldap UUID " + ldapUuid + " - probably deleted, skipping this demotion step.");
						return;
					}
				}

				// for first iteration, get ldap 'shortname' attribute
				if (null == ldapShortName) { 
					ldapShortName = IdentityUtils.getLdapUserItemShortName(item);
				}

				// Without a directory short name every remaining entry is demoted directly and
				// none is kept, because the keep-first rule applies only to the temporary list.
				if (null == ldapShortName) {
					// couldn't find a good shortname! 
					CoreServiceLog.warn("Could not get short name from ldap UUID that had dupe UTS users.");

					// just demote anyway since something is wrong.
					dupeUsersToDemote.add(userEnt);
				} else {
					// 1 - compare userEnt shortname to ldap shortname.
					String dbShortName = userEnt.getAttributeValueString("esp.user.shortname");

					// 2 - if match, cache for preservation, else add to 'demote' list
					if (dbShortName.equalsIgnoreCase(ldapShortName)) {
						userToPreserve = userEnt;
					} else {
						tempUsersToDemote.add(userEnt);
					}
				}
			} // end loop through extra users for UUID

			// 3 - if no match was found, keep the first user by taking it off the demote list.
			if (null == userToPreserve && tempUsersToDemote.size() > 0) tempUsersToDemote.remove(0);

			// finally, add the users to demote to the final list for later processing:
			if (tempUsersToDemote.size() > 0)
			{
				for (Entity demoteUser: tempUsersToDemote) {
					dupeUsersToDemote.add(demoteUser);
				}
			}
		}
	}

}
