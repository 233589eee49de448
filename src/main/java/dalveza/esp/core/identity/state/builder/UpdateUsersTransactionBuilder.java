/*
 * Compares each non-excluded directory user of the mapping state with the ESP users whose source
 * uid is its uuid. If there is no such user, a local user with the same short name is promoted by
 * an update that gives it the directory attributes, and the promotion is recorded in the mapping
 * state. Where several users share a uuid, the mapping state picks which to demote, and any other
 * user whose names, email or DN differ gets an update. Execution applies all updates in one call,
 * then demotes each picked user. AddUsersTransactionBuilder also uses makeUpdate.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Updates the ESP users of the directory users whose short name, full name, email or DN changed,
 * promotes local users that share a directory user's short name, and demotes duplicate users of
 * one directory user. The data is {Collection of update entities}.
 */
public class UpdateUsersTransactionBuilder implements DirectorySyncTransactionBuilderIF
{
	/**
	 * These directory attributes are removed from a demoted user; once its source uid is gone,
	 * queryForUserEntitiesByLdapUUIDs no longer returns that user.
	 */
	private static final String[] DIRECTORY_ATTRS = { IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF,
			IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF };

	/**
	 * Filled during build and read during execute, outside the transaction data, so execute must
	 * run on the instance that built.
	 */
	private final List<Entity> demotions = new ArrayList<Entity>();

	public void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
	{
		if (null == mappingState.getWorkgroup())
		{
			return;
		}
		Set<String> ldapUuids = mappingState.getAllUserItemUuids();
		ldapUuids.removeAll(mappingState.getExcludedUserLdapUUIDs());
		Map<String, List<Entity>> usersByLdapUuid = new HashMap<String, List<Entity>>();
		// A single query covers all uuids, and results are grouped by source uid, so a uuid with
		// duplicate ESP users maps to a list of more than one user.
		for (Entity user : IdentityServiceLocalQueries.queryForUserEntitiesByLdapUUIDs(mappingState.getEntityMgr(),
				mappingState.getCredentials(), ldapUuids))
		{
			String ldapUuid = user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
			if (!usersByLdapUuid.containsKey(ldapUuid))
			{
				usersByLdapUuid.put(ldapUuid, new ArrayList<Entity>());
			}
			usersByLdapUuid.get(ldapUuid).add(user);
		}
		Collection<Entity> updates = new ArrayList<Entity>();
		for (String ldapUuid : ldapUuids)
		{
			// Checked before each uuid, so on overtime the remaining uuids are neither updated,
			// promoted nor demoted in this sync; what was gathered is still appended.
			if (data.getWorkDeferralTimer().isInOvertime())
			{
				data.setHasDeferredWork();
				break;
			}
			IdentityServiceQueryResultItem item = mappingState.getLdapItemByUuid(ldapUuid);
			List<Entity> users = usersByLdapUuid.get(ldapUuid);
			if (null == users)
			{
				// Promotion happens only when no ESP user has this source uid. findLocalUser
				// returns null for a null short name or when every user with that short name is
				// already from LDAP.
				Entity local = findLocalUser(mappingState, IdentityUtils.getLdapUserItemShortName(item));
				if (null != local)
				{
					Entity promoted = makeUpdate(local, item, mappingState);
					updates.add(promoted);
					// Recorded so that AddUsersTransactionBuilder, which skips the uuids of
					// promoted users, does not also create a user for this directory user.
					mappingState.addPromotedUser(local.getGUID(), promoted);
				}
				continue;
			}
			// The mapping state decides which of the users sharing this uuid are demoted; a user
			// it does not pick is updated only when it differs from the directory item.
			mappingState.determineDupeUsersToDemote(users.toArray(new Entity[users.size()]));
			for (Entity user : users)
			{
				if (mappingState.isUserInDupeDemotionList(user))
				{
					demotions.add(user);
				}
				else if (differs(user, item))
				{
					updates.add(makeUpdate(user, item, mappingState));
				}
			}
		}
		// The updates are wrapped in a one-element array that executeTransaction unpacks. The data
		// is appended even when the collection is empty, so the demotions still run.
		data.appendData(getTransactionType(), new Object[] { updates }, -1, this);
	}

	private Entity findLocalUser(DirectorySyncMappingState mappingState, String shortName) throws EspException
	{
		if (null == shortName)
		{
			return null;
		}
		for (Entity user : mappingState.getEntityMgr().getPersistor().getCommonQueriesIF().getEntitiesWithAttributeValue(
				IdentityConstants.USER_ENTITY_DEF, IdentityConstants.USER_SHORTNAME_ATTR_DEF, shortName, null, null,
				mappingState.getCredentials()))
		{
			// A user without the from-LDAP attribute also counts as local, since only the value
			// "true" is skipped; the first local match wins.
			if (!"true".equals(user.getAttributeValueString(IdentityConstants.USER_FROMLDAP_ATTR_DEF)))
			{
				return user;
			}
		}
		return null;
	}

	private boolean differs(Entity user, IdentityServiceQueryResultItem item)
	{
		String[][] pairs = { { user.getAttributeValueString(IdentityConstants.USER_SHORTNAME_ATTR_DEF), IdentityUtils.getLdapUserItemShortName(item) },
				{ user.getAttributeValueString(IdentityConstants.USER_FULLNAME_ATTR_DEF), item.getAttributeValue(IdentityConstants.LDAPATTR_CN) },
				{ user.getAttributeValueString(IdentityConstants.USER_EMAIL_ATTR_DEF), item.getAttributeValue(IdentityConstants.LDAPATTR_MAIL) },
				{ user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF), item.getDn() } };
		for (String[] pair : pairs)
		{
			// A directory value that is null never counts as a change. For example, a user with
			// email a@x and an item without mail is not updated for that field.
			if (null != pair[1] && !pair[1].equals(pair[0]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes the entity that gives the user the directory user's names, email and directory
	 * attributes.
	 */
	static Entity makeUpdate(Entity user, IdentityServiceQueryResultItem item, DirectorySyncMappingState mappingState)
	{
		Entity update = new Entity();
		// With no user, as when AddUsersTransactionBuilder calls it, the entity is a new user of
		// the canonical definition with no GUID.
		update.setEntityDef(null == user ? IdentityConstants.USER_ENTITY_DEF : user.getEntityDef());
		update.setGUID(null == user ? null : user.getGUID());
		update.setVersion(-1);
		// Names and email are left out when the directory item lacks them. The DN, source uid,
		// service uuid and from-LDAP flag are always set.
		setIfPresent(update, IdentityConstants.USER_SHORTNAME_ATTR_DEF, IdentityUtils.getLdapUserItemShortName(item));
		setIfPresent(update, IdentityConstants.USER_FULLNAME_ATTR_DEF, item.getAttributeValue(IdentityConstants.LDAPATTR_CN));
		setIfPresent(update, IdentityConstants.USER_EMAIL_ATTR_DEF, item.getAttributeValue(IdentityConstants.LDAPATTR_MAIL));
		update.addAttribute(new Attribute(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF, mappingState.getLdapConn().getDesc().getUuid()));
		update.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, item.getDn()));
		update.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, item.getSourceUid()));
		update.addAttribute(new Attribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF, "true"));
		return update;
	}

	private static void setIfPresent(Entity entity, String name, String value)
	{
		if (null != value)
		{
			entity.addAttribute(new Attribute(name, value));
		}
	}

	public DirectorySyncTransactionType getTransactionType()
	{
		return DirectorySyncTransactionType.UPDATE_USERS;
	}

	public void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
	{
		Object[] param = (Object[]) data.getData(getTransactionType());
		Collection<Entity> updates = (Collection<Entity>) param[0];
		if (!updates.isEmpty())
		{
			delegate.getEntityMgr().updateEntities(updates, delegate.getCreds());
		}
		for (Entity user : demotions)
		{
			Entity clear = new Entity();
			clear.setEntityDef(user.getEntityDef());
			clear.setGUID(user.getGUID());
			for (String attr : DIRECTORY_ATTRS)
			{
				clear.addAttribute(new Attribute(attr, ""));
			}
			delegate.getEntityMgr().deleteAttributesFromEntities(java.util.Collections.singleton(clear), delegate.getCreds());
			Entity update = new Entity();
			update.setEntityDef(user.getEntityDef());
			update.setGUID(user.getGUID());
			update.setVersion(-1);
			update.addAttribute(new Attribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF, "false"));
			delegate.getEntityMgr().updateEntities(java.util.Collections.singleton(update), delegate.getCreds());
		}
	}
}
