package dalveza.esp.core.facade;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.Schema;
import dalveza.esp.core.manager.AccessControlsCascadeStrategy;
import dalveza.esp.core.manager.AclProducer;
import dalveza.esp.core.manager.DirectoryMultiRoleAccessCtlCascadeStrategy;
import dalveza.esp.core.manager.DirectoryMultiRolePermsCascadeStrategy;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.manager.PermsCascadeStrategy;
import dalveza.esp.core.manager.StandardAccessControlsCascadeStrategy;
import dalveza.esp.core.manager.StandardPermsCascadeStrategy;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.util.ServiceLocator;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The entity, asset, permission and access-control jobs.
 */
public class EntityFacade
{
	private static final String ASSET_DEF = "esp.asset";
	private static final String ASSET_FUID = "esp.asset.fuid";
	private static final String ASSET_SIZE = "esp.asset.size";
	private static final String ASSET_SHA1 = "esp.asset.sha1";
	private static final String ASSET_DATA = "esp.asset.data";
	private static final String ASSET_UPLOAD_URL = "esp.asset.uploadURL";
	private static final String PERMSET_DEF = "esp.permset";
	private static final String ROLE_DEF = "esp.role";
	private static final String ROLE_PERMSET = "esp.role.permset";
	private static final String CONTEXT_ROLE = "esp.user-in-group-role-context.role";
	private static final String USER_FROM_LDAP = "font.user.fromLdap";
	private static final String PERMS_TO_ACLS = "PermsToAcls.xml";

	private final EntityManager entityManager = new EntityManager();

	private boolean isAsset(Entity entity)
	{
		Schema.EntityDef def = Schema.getInstance().getEntityDef(entity.getEntityDef());
		return def != null && def.isKindOf(ASSET_DEF);
	}

	private void checkAsset(Entity entity) throws EspException
	{
		if (!isAsset(entity))
		{
			throw new EspException(entity.getEntityDef() + " is not an asset definition.");
		}
	}

	private Map<String, Object> fileSpec(Entity entity)
	{
		Map<String, Object> spec = new HashMap<String, Object>();
		spec.put("fuid", entity.getAttributeValueString(ASSET_FUID));
		return spec;
	}

	private Map[] fileSpecs(Collection<Entity> entities)
	{
		List<Map<String, Object>> specs = new ArrayList<Map<String, Object>>();
		for (Entity entity : entities)
		{
			specs.add(fileSpec(entity));
		}
		return specs.toArray(new Map[specs.size()]);
	}

	/**
	 * Stores new entities and returns them.
	 */
	public Collection<Entity> addEntities(Collection<Entity> entities, Credentials creds) throws EspException
	{
		for (Entity entity : entities)
		{
			String fuid = entity.getAttributeValueString(ASSET_FUID);
			if (isAsset(entity) && fuid != null)
			{
				Map<String, Object> spec = fileSpec(entity);
				String size = entity.getAttributeValueString(ASSET_SIZE);
				String sha1 = entity.getAttributeValueString(ASSET_SHA1);
				boolean strict = size != null && sha1 != null;
				if (strict)
				{
					spec.put("size", Integer.valueOf(size));
					spec.put("SHA1", HexFormat.of().parseHex(sha1));
				}
				if (!Boolean.TRUE.equals(RepositoryFactoryOutlet.getServerRepository().verifyUploads(new Map[] { spec }, strict).get(fuid)))
				{
					throw new EspException("The upload of asset file " + fuid + " does not match its size and SHA-1.");
				}
			}
		}
		return entityManager.addEntities(entities, creds);
	}

	/**
	 * Updates entities and returns one Attribute (GUID, new version) per entity.
	 */
	public Attribute[] updateEntities(Collection<Entity> entities, Credentials creds) throws EspException
	{
		return entityManager.updateEntities(entities, creds);
	}

	/**
	 * Deletes entities.
	 */
	public void deleteEntities(Collection<Entity> entities, Credentials creds) throws EspException
	{
		List<Map<String, Object>> specs = new ArrayList<Map<String, Object>>();
		for (Entity entity : entities)
		{
			Entity stored = entityManager.getPersistor().getCommonQueriesIF().getEntityForGuid(entity.getEntityDef(), entity.getGUID(),
					null, false, creds);
			if (stored != null && isAsset(stored) && stored.getAttributeValueString(ASSET_FUID) != null)
			{
				specs.add(fileSpec(stored));
			}
		}
		entityManager.deleteEntities(entities, creds);
		if (!specs.isEmpty())
		{
			RepositoryFactoryOutlet.getServerRepository().deleteFiles(specs.toArray(new Map[specs.size()]));
		}
	}

	/**
	 * Clears the named attributes and relations and returns the removed ones.
	 */
	public Attribute[] deleteAttributesFromEntities(Collection<Entity> entities, Credentials creds) throws EspException
	{
		return entityManager.deleteAttributesFromEntities(entities, creds);
	}

	/**
	 * Returns the entities that match the query term.
	 */
	public Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options) throws EspException
	{
		return entityManager.getPersistor().getQueryIF().queryForEntities(qt, returnTemplate, options, creds);
	}

	/**
	 * Returns the GUIDs of the entities that match the query term.
	 */
	public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException
	{
		Entity[] entities = queryForEntities(creds, qt, new Entity(), options);
		String[] guids = new String[entities.length];
		for (int i = 0; i < entities.length; i++)
		{
			guids[i] = entities[i].getGUID();
		}
		return guids;
	}

	/**
	 * Returns the number of entities that match the query term.
	 */
	public Long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException
	{
		return Long.valueOf(queryForEntities(creds, qt, new Entity(), options).length);
	}

	/**
	 * Returns the entities that match the template.
	 */
	public Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options) throws EspException
	{
		return entityManager.getPersistor().getQueryIF().queryByExample(matchTemplate, returnTemplate, options, creds);
	}

	/**
	 * Prepares uploads for new assets and returns them with their upload URLs.
	 */
	public Collection<Entity> prepareToAddAssets(Collection<Entity> entities, Credentials creds) throws EspException
	{
		for (Entity entity : entities)
		{
			checkAsset(entity);
			entity.setAttributeValue(ASSET_FUID, UUID.randomUUID().toString().toUpperCase());
		}
		Map urls = RepositoryFactoryOutlet.getServerRepository().prepareUploads(fileSpecs(entities));
		for (Entity entity : entities)
		{
			entity.setAttributeValue(ASSET_UPLOAD_URL, (String) urls.get(entity.getAttributeValueString(ASSET_FUID)));
		}
		return new ArrayList<Entity>(entities);
	}

	/**
	 * Aborts prepared uploads.
	 */
	public void abortAddAssets(Collection<Entity> entities, Credentials creds) throws EspException
	{
		RepositoryFactoryOutlet.getServerRepository().abortUploads(fileSpecs(entities));
	}

	/**
	 * Stores assets whose file comes base64 in esp.asset.data.
	 */
	public Collection<Entity> createAssetsWithData(Collection<Entity> entities, Credentials creds) throws EspException
	{
		for (Entity entity : entities)
		{
			checkAsset(entity);
			byte[] data = Base64.getDecoder().decode(entity.getAttributeValueString(ASSET_DATA));
			List<Attribute> attrs = new ArrayList<Attribute>();
			for (Attribute attr : entity.getAttributes())
			{
				if (!ASSET_DATA.equals(attr.getName()))
				{
					attrs.add(attr);
				}
			}
			entity.setAttributes(attrs.toArray(new Attribute[attrs.size()]));
			String fuid = UUID.randomUUID().toString().toUpperCase();
			RepositoryFactoryOutlet.getServerRepository().addFile(fuid, false, new ByteArrayInputStream(data));
			entity.setAttributeValue(ASSET_FUID, fuid);
			entity.setAttributeValue(ASSET_SIZE, Integer.toString(data.length));
			entity.setAttributeValue(ASSET_SHA1, dalveza.esp.util.UUID.fromByteArray(Vault.calculateSignature(data)));
		}
		return entityManager.addEntities(entities, creds);
	}

	/**
	 * Returns, in the cascade strategies' argument order, the permission sets of the definition (or
	 * one extending it) of the user's seven sources: its own, its role's, its user-in-group
	 * contexts', the roles' of its user-in-group-role contexts, its groups', its groups' default
	 * roles' and, for a directory user, the roles' of its user-in-group-role contexts in groups that
	 * an identity mapping targets (empty for another user).
	 */
	private List<Collection<Entity>> permsetSources(Entity user, String permSetDefname, Credentials creds) throws EspException
	{
		CommonQueriesIF queries = entityManager.getPersistor().getCommonQueriesIF();
		List<Entity> users = Collections.singletonList(user);
		List<Entity> groups = Arrays.asList(queries.getSourceEntitiesForTargetGuidAndRelationName(user.getGUID(), "esp.group.user",
				null, creds));
		List<Entity> contexts = Arrays.asList(queries.getSourceEntitiesForTargetGuidAndRelationName(user.getGUID(),
				"esp.user-in-group-context.user", null, creds));
		List<Entity> roleContexts = Arrays.asList(queries.getSourceEntitiesForTargetGuidAndRelationName(user.getGUID(),
				"esp.user-in-group-role-context.user", null, creds));
		List<Entity> directoryRoleContexts = new ArrayList<Entity>();
		if (isDirectoryUser(user))
		{
			List<String> mappedGroups = entityManager.getPersistor().getCrudIF().getIdentityMappingTargetGroupGuids(creds);
			for (Entity roleContext : roleContexts)
			{
				if (mappedGroups.contains(roleContext.getSoleRelationTargetGUID("esp.user-in-group-role-context.group")))
				{
					directoryRoleContexts.add(roleContext);
				}
			}
		}
		List<Collection<Entity>> sources = new ArrayList<Collection<Entity>>();
		sources.add(targets(users, "esp.user.permset", permSetDefname, creds));
		sources.add(targets(targets(users, "esp.user.role", ROLE_DEF, creds), ROLE_PERMSET, permSetDefname, creds));
		sources.add(targets(contexts, "esp.user-in-group-context.permset", permSetDefname, creds));
		sources.add(targets(targets(roleContexts, CONTEXT_ROLE, ROLE_DEF, creds), ROLE_PERMSET, permSetDefname, creds));
		sources.add(targets(groups, "esp.group.permset", permSetDefname, creds));
		sources.add(targets(targets(groups, "esp.group.defaultRole", ROLE_DEF, creds), ROLE_PERMSET, permSetDefname, creds));
		sources.add(targets(targets(directoryRoleContexts, CONTEXT_ROLE, ROLE_DEF, creds), ROLE_PERMSET, permSetDefname, creds));
		return sources;
	}

	/**
	 * Returns the entities of the definition (or one extending it) that the relation of the
	 * sources points at, each once.
	 */
	private Collection<Entity> targets(Collection<Entity> sources, String relationName, String entityDef, Credentials creds)
			throws EspException
	{
		Set<String> guids = new LinkedHashSet<String>();
		for (Entity source : sources)
		{
			guids.addAll(source.getRelationTargetGuidsByDefName(relationName));
		}
		return entityManager.getPersistor().getCommonQueriesIF().getEntitiesForGuids(entityDef, guids, null, false, creds);
	}

	private boolean isDirectoryUser(Entity user)
	{
		return "true".equals(user.getAttributeValueString(USER_FROM_LDAP));
	}

	/**
	 * Returns the authenticated user's cascaded permission set of the definition: an entity of
	 * that definition holding the permissions the cascade strategy makes of the permission sets of
	 * the user's seven sources (the directory multi-role strategy for a directory user, else the
	 * standard one).
	 */
	public Entity getCascadedPermissionSet(String permSetDefname, Credentials creds) throws EspException
	{
		Entity user = ServiceLocator.getSystemFacade().authenticate(creds);
		List<List<Attribute>> perms = new ArrayList<List<Attribute>>();
		for (Collection<Entity> permsets : permsetSources(user, permSetDefname, creds))
		{
			List<Attribute> attrs = new ArrayList<Attribute>();
			for (Entity permset : permsets)
			{
				if (permset.getAttributes() != null)
				{
					attrs.addAll(Arrays.asList(permset.getAttributes()));
				}
			}
			perms.add(attrs);
		}
		PermsCascadeStrategy strategy = isDirectoryUser(user) ? new DirectoryMultiRolePermsCascadeStrategy()
				: new StandardPermsCascadeStrategy();
		List<Attribute> cascaded = strategy.getCascadedPermissions(perms.get(0), perms.get(1), perms.get(2), perms.get(3), perms.get(4),
				perms.get(5), perms.get(6));
		Entity result = new Entity();
		result.setEntityDef(permSetDefname);
		result.setAttributes(cascaded.toArray(new Attribute[cascaded.size()]));
		return result;
	}

	/**
	 * Stores access controls and returns them with their new GUIDs.
	 */
	public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs) throws EspException
	{
		return entityManager.getPersistor().getCrudIF().addAccessControls(acs, creds);
	}

	/**
	 * Updates stored access controls, each found by its GUID.
	 */
	public void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException
	{
		entityManager.getPersistor().getCrudIF().updateAccessControls(acs, creds);
	}

	/**
	 * Deletes stored access controls.
	 */
	public void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException
	{
		entityManager.getPersistor().getCrudIF().deleteAccessControls(acGUIDs, creds);
	}

	/**
	 * Returns the authenticated user's cascaded access controls that equal every condition. Each
	 * esp.permset of the user's seven sources gives its stored access controls (subject = its GUID)
	 * followed by those the resource PermsToAcls.xml, when present, makes of its attributes; the
	 * directory multi-role strategy (directory user) or the standard one merges them, with the
	 * directory roles' map passed only when it holds a permission set. A condition names an
	 * AccessControl property (guid, subject, action, targetScope, targetScopeInt, targetDefName,
	 * targetGuid, targetGrantableAction, grant) and holds its value as text ("true"/"false" for
	 * grant); another name matches nothing. No conditions keep every access control.
	 */
	public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions) throws EspException
	{
		Entity user = ServiceLocator.getSystemFacade().authenticate(creds);
		AclProducer producer = null;
		try (InputStream in = EntityFacade.class.getClassLoader().getResourceAsStream(PERMS_TO_ACLS))
		{
			if (in != null)
			{
				producer = new AclProducer(in);
			}
		}
		catch (IOException e)
		{
			throw new EspException("Cannot read " + PERMS_TO_ACLS, e);
		}
		List<Map<String, Set<AccessControl>>> maps = new ArrayList<Map<String, Set<AccessControl>>>();
		for (Collection<Entity> permsets : permsetSources(user, PERMSET_DEF, creds))
		{
			Map<String, Set<AccessControl>> map = new LinkedHashMap<String, Set<AccessControl>>();
			for (Entity permset : permsets)
			{
				Set<AccessControl> acs = new LinkedHashSet<AccessControl>(
						entityManager.getPersistor().getCrudIF().getAccessControlsForSubject(permset.getGUID(), creds));
				if (producer != null && permset.getAttributes() != null)
				{
					for (Attribute permission : permset.getAttributes())
					{
						acs.addAll(producer.makeACLsForPermission(permission, permset.getGUID()));
					}
				}
				map.put(permset.getGUID(), acs);
			}
			maps.add(map);
		}
		AccessControlsCascadeStrategy strategy = isDirectoryUser(user) ? new DirectoryMultiRoleAccessCtlCascadeStrategy()
				: new StandardAccessControlsCascadeStrategy();
		List<AccessControl> cascaded = strategy.getCascadedAccessControls(maps.get(0), maps.get(1), maps.get(2), maps.get(3),
				maps.get(4), maps.get(5), maps.get(6).isEmpty() ? null : maps.get(6));
		List<AccessControl> kept = new ArrayList<AccessControl>();
		for (AccessControl ac : cascaded)
		{
			if (matches(ac, conditions))
			{
				kept.add(ac);
			}
		}
		return kept.toArray(new AccessControl[kept.size()]);
	}

	private boolean matches(AccessControl ac, Attribute[] conditions)
	{
		if (conditions == null)
		{
			return true;
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("guid", ac.getGuid());
		properties.put("subject", ac.getSubject());
		properties.put("action", ac.getAction());
		properties.put("targetScope", ac.getTargetScope());
		properties.put("targetScopeInt", ac.getTargetScopeInt());
		properties.put("targetDefName", ac.getTargetDefName());
		properties.put("targetGuid", ac.getTargetGuid());
		properties.put("targetGrantableAction", ac.getTargetGrantableAction());
		properties.put("grant", ac.getGrant());
		for (Attribute condition : conditions)
		{
			if (!properties.containsKey(condition.getName())
					|| !Objects.equals(Objects.toString(properties.get(condition.getName()), null), condition.getValue()))
			{
				return false;
			}
		}
		return true;
	}
}
