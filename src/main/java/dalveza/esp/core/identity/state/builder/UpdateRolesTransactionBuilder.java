/*
 * Builds, for each non-excluded directory uuid the mapping state gives roles, the set of role
 * GUIDs that uuid should hold in the workgroup. On execution it looks up the ESP users with those
 * source uids and makes their user-in-group-role-context entities match that set: unwanted or
 * duplicate contexts are deleted and missing ones are created. The workgroup GUID is kept on the
 * builder between build and execute, so both must run on the same instance.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes the user-in-group-role contexts of each mapped directory user in the workgroup exactly
 * its mapped roles. The data is a map of directory uuid to role GUIDs; the users are looked up
 * when it executes, so that users just created are found.
 */
public class UpdateRolesTransactionBuilder implements DirectorySyncTransactionBuilderIF
{
	private static final String CONTEXT = "esp.user-in-group-role-context";

	private String workgroupGuid;

	public void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
	{
		if (null == mappingState.getWorkgroup())
		{
			return;
		}
		workgroupGuid = mappingState.getWorkgroup().getGUID();
		Map<String, Set<String>> rolesByLdapUuid = new HashMap<String, Set<String>>();
		for (String ldapUuid : mappingState.getUserLdapUuidsForRoles())
		{
			if (!mappingState.getExcludedUserLdapUUIDs().contains(ldapUuid))
			{
				rolesByLdapUuid.put(ldapUuid, new HashSet<String>(mappingState.getRoleGuidsForUserLdapUuid(ldapUuid)));
			}
		}
		// This is appended even when the map is empty; an empty map finds no users and changes
		// nothing.
		data.appendData(getTransactionType(), rolesByLdapUuid, -1, this);
	}

	public DirectorySyncTransactionType getTransactionType()
	{
		return DirectorySyncTransactionType.UPDATE_ROLES;
	}

	public void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
	{
		Map<String, Set<String>> rolesByLdapUuid = (Map<String, Set<String>>) data.getData(getTransactionType());
		Entity[] users = IdentityServiceLocalQueries.queryForUserEntitiesByLdapUUIDs(delegate.getEntityMgr(), delegate.getCreds(),
				rolesByLdapUuid.keySet());
		for (Entity user : users)
		{
			// The set is copied so the one stored in the data stays intact. A null role GUID is
			// dropped so that no context is made with a null role. An empty set deletes all of
			// this user's contexts in the workgroup.
			Set<String> roles = new HashSet<String>(rolesByLdapUuid.get(user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF)));
			roles.remove(null);
			QueryTerm query = new QueryTerm(Query.OPERATOR_AND, CONTEXT, new QueryTerm[] {
					new QueryTerm(Query.CRITERION_RELATION_SOURCES, CONTEXT + ".user", CONTEXT, user.getGUID()),
					new QueryTerm(Query.CRITERION_RELATION_SOURCES, CONTEXT + ".group", CONTEXT, workgroupGuid) });
			List<Entity> stale = new ArrayList<Entity>();
			for (Entity context : delegate.getEntityMgr().getPersistor().getQueryIF().queryForEntities(query,
					Query.makeReturnTemplate(false, true), null, delegate.getCreds()))
			{
				// remove returns true only for the first context of each wanted role, so the set
				// ends up holding just the roles still missing. For example, with wanted roles {A,
				// B} and existing contexts for A, A and C, the first A stays, the second A and C
				// are deleted, and one context for B is created.
				if (!roles.remove(context.getSoleRelationTargetGUID(CONTEXT + ".role")))
				{
					stale.add(context);
				}
			}
			delegate.getEntityMgr().deleteEntities(stale, delegate.getCreds());
			List<Entity> contexts = new ArrayList<Entity>();
			for (String role : roles)
			{
				Entity context = new Entity();
				context.setEntityDef(CONTEXT);
				context.addRelation(new Relation(CONTEXT + ".user", user.getGUID()));
				context.addRelation(new Relation(CONTEXT + ".group", workgroupGuid));
				context.addRelation(new Relation(CONTEXT + ".role", role));
				contexts.add(context);
			}
			delegate.getEntityMgr().addEntities(contexts, delegate.getCreds());
		}
	}
}
