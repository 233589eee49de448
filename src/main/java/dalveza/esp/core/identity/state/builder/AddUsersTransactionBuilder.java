/*
 * Collects, while building, a new-user entity for each directory uuid that nothing below already
 * covers, and creates them all in one addEntities call when executed. A uuid is covered when an
 * ESP user of the workgroup has it as source uid, when it belongs to a promoted user, when it is
 * excluded, or when an ESP user outside the workgroup has it. The created users become this type's
 * results, where later transactions can read them.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates a user of the canonical user definition for each directory user that has neither an
 * ESP user nor a promoted one. The data is the collection of new users; the results are the
 * created users.
 */
public class AddUsersTransactionBuilder implements DirectorySyncTransactionBuilderIF
{
	public void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
	{
		if (null == mappingState.getWorkgroup())
		{
			return;
		}
		// Holds the source uids of the workgroup's ESP users plus the uuids the mapping state
		// records for promoted users; a uuid in this set already has a user.
		Set<String> knownUuids = new HashSet<String>();
		for (String guid : mappingState.getESPUserGuids())
		{
			knownUuids.add(mappingState.getESPUserByGuid(guid).getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF));
		}
		for (String guid : mappingState.getPromotedUserGuids())
		{
			knownUuids.add(mappingState.getPromotedUserLdapUUID(guid));
		}
		Collection<Entity> newUsers = new ArrayList<Entity>();
		for (String ldapUuid : mappingState.getAllUserItemUuids())
		{
			if (knownUuids.contains(ldapUuid) || mappingState.getExcludedUserLdapUUIDs().contains(ldapUuid)
					|| null != mappingState.getESPUserNotInWorkgroupByLdapUuid(ldapUuid))
			{
				continue;
			}
			// The timer is checked only for uuids that would get a new user, so skipped uuids
			// never cause deferral. On overtime the remaining uuids wait for a later sync, while
			// the users gathered so far are still added.
			if (data.getWorkDeferralTimer().isInOvertime())
			{
				data.setHasDeferredWork();
				break;
			}
			newUsers.add(UpdateUsersTransactionBuilder.makeUpdate(null, mappingState.getLdapItemByUuid(ldapUuid), mappingState));
		}
		// Nothing is appended when there are no new users, so this builder is then absent from
		// getBuildersInOrder, and its executeTransaction, which expects the collection, is not
		// reached through it.
		if (!newUsers.isEmpty())
		{
			data.appendData(getTransactionType(), newUsers, -1, this);
		}
	}

	public DirectorySyncTransactionType getTransactionType()
	{
		return DirectorySyncTransactionType.ADD_USERS;
	}

	public void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
	{
		Collection<Entity> newUsers = (Collection<Entity>) data.getData(getTransactionType());
		data.setResults(getTransactionType(), delegate.getEntityMgr().addEntities(newUsers, delegate.getCreds()));
	}
}
