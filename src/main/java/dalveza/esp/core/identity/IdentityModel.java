package dalveza.esp.core.identity;

import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The user and workgroup changes a directory sync makes in ESP.
 */
public class IdentityModel
{
	private static final String GROUP_USER = "esp.group.user";

	private final EntityManager entityMgr;

	/**
	 * Creates the model on the entity manager.
	 */
	public IdentityModel(EntityManager entityMgr)
	{
		this.entityMgr = entityMgr;
	}

	/**
	 * Deletes the users with the GUIDs.
	 */
	public void deleteUsers(Credentials creds, Collection<String> userGuids) throws EspException
	{
		List<Entity> users = new ArrayList<Entity>();
		for (String guid : userGuids)
		{
			Entity user = new Entity();
			user.setEntityDef("esp.user");
			user.setGUID(guid);
			users.add(user);
		}
		entityMgr.deleteEntities(users, creds);
	}

	/**
	 * Renames the workgroup when the entity carries a name, relates the users to add (by GUID) and
	 * unrelates the users with the GUIDs to remove.
	 */
	public void updateGroup(Credentials creds, Entity workgroup, Collection<Entity> usersToAdd, Set<String> userGuidsToRemove)
			throws EspException
	{
		Entity template = new Entity();
		template.addRelation(new Relation(GROUP_USER, "*"));
		Set<String> users = new LinkedHashSet<String>(entityMgr.getPersistor().getCommonQueriesIF()
				.getEntityForGuid(workgroup.getEntityDef(), workgroup.getGUID(), template, true, creds).getRelationTargetGuidsByDefName(GROUP_USER));
		if (usersToAdd != null)
		{
			for (Entity user : usersToAdd)
			{
				users.add(user.getGUID());
			}
		}
		if (userGuidsToRemove != null)
		{
			users.removeAll(userGuidsToRemove);
		}
		Entity update = new Entity();
		update.setEntityDef(workgroup.getEntityDef());
		update.setGUID(workgroup.getGUID());
		update.setVersion(-1);
		update.setAttributes(workgroup.getAttributes());
		for (String user : users)
		{
			update.addRelation(new Relation(GROUP_USER, user));
		}
		if (users.isEmpty())
		{
			Entity clear = new Entity();
			clear.setEntityDef(workgroup.getEntityDef());
			clear.setGUID(workgroup.getGUID());
			clear.addRelation(new Relation(GROUP_USER, ""));
			entityMgr.deleteAttributesFromEntities(Collections.singleton(clear), creds);
		}
		entityMgr.updateEntities(Collections.singleton(update), creds);
	}
}
