package dalveza.esp.core.identity.query;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Queries of the local ESP store that the directory sync needs. All the query functions are
 * static.
 */
public class IdentityServiceLocalQueries
{
	/**
	 * Returns the workgroup with the GUID, carrying its name, default role and users; null when
	 * there is none.
	 */
	public static Entity getWorkgroupByGuidReturningNameAndUsers(EntityManager entityMgr, Credentials creds, String workgroupGuid)
			throws EspException
	{
		Entity template = new Entity();
		template.addAttribute(new Attribute("esp.group.name", "*"));
		template.addRelation(new Relation("esp.group.user", "*"));
		template.addRelation(new Relation("esp.group.defaultRole", "*"));
		return entityMgr.getPersistor().getCommonQueriesIF().getEntityForGuid("esp.group", workgroupGuid, template, false, creds);
	}

	/**
	 * Returns the ESP users whose directory source uid is one of the LDAP uuids.
	 */
	public static Entity[] queryForUserEntitiesByLdapUUIDs(EntityManager entityMgr, Credentials creds, Set<String> ldapUuids)
			throws EspException
	{
		List<Entity> users = new ArrayList<Entity>();
		for (Entity user : entityMgr.getPersistor().getCommonQueriesIF().getEntitiesWithAttributeValue("esp.user",
				IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, "*", null, null, creds))
		{
			if (ldapUuids.contains(user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF)))
			{
				users.add(user);
			}
		}
		return users.toArray(new Entity[users.size()]);
	}

	/**
	 * Returns the identity mapping that targets the workgroup, null when there is none.
	 */
	public static IdentityMapping queryForWorkgroupMapping(String workgroupGuid, EntityManager entityMgr, Credentials creds)
			throws EspException
	{
		CrudIF crud = entityMgr.getPersistor().getCrudIF();
		for (IdentityServiceDescription service : crud.getIdentityServices(creds))
		{
			for (IdentityMapping mapping : crud.getIdentityMappingsForService(service.getUuid(), creds))
			{
				if (workgroupGuid.equals(mapping.getTargetGroupGuid()))
				{
					return mapping;
				}
			}
		}
		return null;
	}
}
