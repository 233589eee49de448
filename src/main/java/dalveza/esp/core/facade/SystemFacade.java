package dalveza.esp.core.facade;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.HibernateDatastore;
import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.manager.BonjourManager;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.JBossPortConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The system jobs: sessions, changes, server, events, reports, identity services and directory sync.
 */
public class SystemFacade
{
	private static final String USER_DEF = "esp.user";
	private static final String USER_SHORTNAME = "esp.user.shortname";
	private static final String USER_PASSWORD = "esp.user.password";
	private static final String CHANGE_SEQUENCE = "esp.change.sequence";
	private static final String SERVER_NAME_SETTING = "server.bonjour.advertise.name";
	private static final String EVENT_DEF = "esp.event";
	private static final String EVENT_TYPE = "esp.event.type";
	private static final String EVENT_TIME = "esp.event.time";
	private static final String EVENT_USER = "esp.event.user";
	private static final String EVENT_DETAIL = "esp.event.detail";
	private static final String REPORT_DEF = "esp.report";
	private static final String REPORT_NAME = "esp.report.name";
	private static final String REPORT_EVENT_TYPE = "esp.report.eventType";
	private static final String REPORT_START = "esp.report.start";
	private static final String REPORT_END = "esp.report.end";
	private static final String REPORT_COUNT = "esp.report.count";
	private static final String REPORT_GENERATED = "esp.report.generated";
	private static final String LDAP_OBJECT_DEF = "esp.ldap-object";
	private static final String LDAP_OBJECT_UUID = "esp.ldap-object.uuid";

	private final EntityManager entityManager = new EntityManager();
	/** The live login sessions by uuid, in login order. */
	private final Map<String, LoginSession> sessions = Collections.synchronizedMap(new LinkedHashMap<String, LoginSession>());

	/**
	 * Returns the stored user that the credentials authenticate: the user of a live login session,
	 * else the user whose short name and password are the credentials'; an EspException otherwise.
	 */
	public Entity authenticate(Credentials creds) throws EspException
	{
		LoginSession session = sessions.get(creds.getLoginUuid());
		if (session != null)
		{
			return entityManager.getPersistor().getCommonQueriesIF().getEntityForGuid(USER_DEF, session.getUserGuid(), null, true, creds);
		}
		Entity user = findByAttribute(USER_DEF, USER_SHORTNAME, creds.getUserName(), creds);
		if (user != null && "true".equals(user.getAttributeValueString(IdentityConstants.USER_FROMLDAP_ATTR_DEF)))
		{
			bindDirectoryUser(user, creds.getPassword());
			return user;
		}
		if (user != null && isLocalPassword(user, creds.getPassword()))
		{
			return user;
		}
		throw new EspException("Wrong user name or password.");
	}

	/**
	 * The local-user check: the stored esp.user.password equals the password as given.
	 */
	private boolean isLocalPassword(Entity user, String password)
	{
		return password != null && password.equals(user.getAttributeValueString(USER_PASSWORD));
	}

	/**
	 * Returns the entity of the definition whose attribute equals the value, null when there is none.
	 */
	private Entity findByAttribute(String entityDef, String attrName, String value, Credentials creds) throws EspException
	{
		for (Entity entity : entityManager.getPersistor().getCommonQueriesIF().getEntitiesWithAttributeValue(entityDef, attrName, value,
				null, null, creds))
		{
			// the query takes "*" for any value; only an equal one counts here
			if (entity.getAttributeValueString(attrName).equals(value))
			{
				return entity;
			}
		}
		return null;
	}

	/**
	 * Returns a new entity of the definition with the attributes whose values are not null.
	 */
	private static Entity entity(String entityDef, String... namesAndValues)
	{
		Entity entity = new Entity();
		entity.setEntityDef(entityDef);
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			if (namesAndValues[i + 1] != null)
			{
				entity.addAttribute(new Attribute(namesAndValues[i], namesAndValues[i + 1]));
			}
		}
		return entity;
	}

	/**
	 * Authenticates and returns the uuid of a new login session.
	 */
	public String login(Credentials creds, LoginSession clientInfo) throws EspException
	{
		Entity user = authenticate(creds);
		LoginSession session = new LoginSession();
		session.setUuid(UUID.randomUUID().toString().toUpperCase());
		session.setUserName(user.getAttributeValueString(USER_SHORTNAME));
		session.setUserGuid(user.getGUID());
		session.setLoginTime(System.currentTimeMillis());
		Attribute[] attrs = clientInfo.getAttributes();
		session.setAttributes(attrs == null ? new Attribute[0] : attrs);
		sessions.put(session.getUuid(), session);
		return session.getUuid();
	}

	/**
	 * Ends the login session named by the credentials.
	 */
	public void logout(Credentials creds) throws EspException
	{
		if (sessions.remove(creds.getLoginUuid()) == null)
		{
			throw new InvalidUuidException("No login session " + creds.getLoginUuid());
		}
	}

	/**
	 * Ends the named login sessions.
	 */
	public void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException
	{
		for (String uuid : loginUUIDs)
		{
			sessions.remove(uuid);
		}
	}

	/**
	 * Returns the login sessions that match every criterion.
	 */
	public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException
	{
		List<LoginSession> found = new ArrayList<LoginSession>();
		synchronized (sessions)
		{
			for (LoginSession session : sessions.values())
			{
				if (matches(session, matchCriteria))
				{
					found.add(session);
				}
			}
		}
		return found.toArray(new LoginSession[found.size()]);
	}

	private boolean matches(LoginSession session, Attribute[] criteria)
	{
		if (criteria != null)
		{
			for (Attribute criterion : criteria)
			{
				if (!Objects.equals(criterion.getValue(), sessionValue(session, criterion.getName())))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the session's uuid, userName or userGuid, else the value of its client attribute of
	 * the name.
	 */
	private String sessionValue(LoginSession session, String name)
	{
		if ("uuid".equals(name))
		{
			return session.getUuid();
		}
		if ("userName".equals(name))
		{
			return session.getUserName();
		}
		if ("userGuid".equals(name))
		{
			return session.getUserGuid();
		}
		for (Attribute attr : session.getAttributes())
		{
			if (attr.getName().equals(name))
			{
				return attr.getValue();
			}
		}
		return null;
	}

	/**
	 * Authenticates and stores the new password.
	 */
	public void changePassword(Credentials creds, String hashedPassword) throws EspException
	{
		Entity user = authenticate(creds);
		Entity update = entity(user.getEntityDef(), USER_PASSWORD, hashedPassword);
		update.setGUID(user.getGUID());
		update.setVersion(-1);
		entityManager.updateEntities(Collections.singletonList(update), creds);
	}

	/**
	 * Returns the GUID of the user with the credentials' user name, "" when there is none.
	 */
	public String checkUserName(Credentials creds) throws EspException
	{
		Entity user = findByAttribute(USER_DEF, USER_SHORTNAME, creds.getUserName(), creds);
		return user == null ? "" : user.getGUID();
	}

	/**
	 * Returns the change log after the sequence option.
	 */
	public Change[] getChanges(Attribute[] options, Credentials creds) throws EspException
	{
		String sequence = HibernateDatastore.specValue(options, CHANGE_SEQUENCE);
		// sequences start at 1, so 0 takes them all
		List<Change> changes = entityManager.getPersistor().getCrudIF().getChanges(sequence == null ? 0 : Long.parseLong(sequence));
		return changes.toArray(new Change[changes.size()]);
	}

	/**
	 * Deletes the change log up to the sequence option.
	 */
	public void deleteChanges(Attribute[] options, Credentials creds) throws EspException
	{
		String sequence = HibernateDatastore.specValue(options, CHANGE_SEQUENCE);
		entityManager.getPersistor().getCrudIF().deleteChanges(sequence == null ? Long.MAX_VALUE : Long.parseLong(sequence));
	}

	/**
	 * Deletes every entity, change and access control and empties the repository.
	 */
	public void cleanDatabase(Credentials creds) throws EspException
	{
		CriticalOperationSemaphore.getInstance().lock();
		try
		{
			entityManager.getPersistor().getCrudIF().deleteEverything();
			// committed before the files go, so that a failed delete leaves the repository whole
			entityManager.getPersistor().getSessionIF().commitCurrentSession();
			DatastoreManager.getInstance().emptyRepository();
		}
		finally
		{
			CriticalOperationSemaphore.getInstance().unlock();
		}
	}

	/**
	 * Returns the number of users.
	 */
	public Integer seatCount(Credentials creds) throws EspException
	{
		return entityManager.getPersistor().getCommonQueriesIF().getEntitiesForDefname(USER_DEF, new Entity(), creds).size();
	}

	/**
	 * Returns information about the server.
	 */
	public Collection<Attribute> getServerInfo(Credentials creds) throws EspException
	{
		PreferencesManager prefs = new PreferencesManager();
		String name = prefs.getDefaultPreference(SERVER_NAME_SETTING);
		List<Attribute> info = new ArrayList<Attribute>();
		info.add(new Attribute("esp.server.name", name == null ? BonjourManager.DEFAULT_SERVER_NAME : name));
		info.add(new Attribute("esp.server.http-port", Integer.toString(JBossPortConfigurator.getHttpPort())));
		info.add(new Attribute("esp.server.database-driver", prefs.getDefaultPreference(DatastoreManager.DB_SPEC_DRIVER)));
		info.add(new Attribute("esp.server.repository-directory", Vault.getVaultLocation()));
		info.add(new Attribute("esp.server.state", DatastoreManager.getInstance().getServerState().toString()));
		info.addAll(Arrays.asList(DatastoreManager.getInstance().checkDatastoreOperationStatus()));
		return info;
	}

	/**
	 * Stores events, shifted by the reference time.
	 */
	public void addEvents(Credentials creds, Event[] events, Long referenceTime) throws EspException
	{
		long shift = referenceTime == null ? 0 : System.currentTimeMillis() - referenceTime;
		List<Entity> entities = new ArrayList<Entity>();
		for (Event event : events)
		{
			entities.add(entity(EVENT_DEF, EVENT_TYPE, event.getType(), EVENT_TIME, Long.toString(event.getTime() + shift), EVENT_USER,
					event.getUser(), EVENT_DETAIL, event.getDetail()));
		}
		entityManager.addEntities(entities, creds);
	}

	/**
	 * Counts events into a stored report and returns it.
	 */
	public Entity generateReport(Credentials creds, ReportConfiguration config) throws EspException
	{
		return storeReport(config.getName(), config.getEventType(), config.getStartTime(), config.getEndTime(), creds);
	}

	/**
	 * Recounts a stored report.
	 */
	public void regenerateReport(Credentials creds, String reportName) throws EspException
	{
		Entity report = findByAttribute(REPORT_DEF, REPORT_NAME, reportName, creds);
		if (report == null)
		{
			throw new EspException("No report named " + reportName);
		}
		storeReport(reportName, report.getAttributeValueString(REPORT_EVENT_TYPE), Long.parseLong(report.getAttributeValueString(REPORT_START)),
				Long.parseLong(report.getAttributeValueString(REPORT_END)), creds);
	}

	/**
	 * Counts the events of the type (all types when empty) from start to end, both included, and
	 * stores the report in place of one with the same name.
	 */
	private Entity storeReport(String name, String eventType, long start, long end, Credentials creds) throws EspException
	{
		int count = 0;
		for (Entity event : entityManager.getPersistor().getCommonQueriesIF().getEntitiesForDefname(EVENT_DEF, null, creds))
		{
			long time = Long.parseLong(event.getAttributeValueString(EVENT_TIME));
			if ((eventType == null || eventType.isEmpty() || eventType.equals(event.getAttributeValueString(EVENT_TYPE))) && start <= time
					&& time <= end)
			{
				count++;
			}
		}
		Entity old = findByAttribute(REPORT_DEF, REPORT_NAME, name, creds);
		if (old != null)
		{
			entityManager.deleteEntities(Collections.singletonList(old), creds);
		}
		Entity report = entity(REPORT_DEF, REPORT_NAME, name, REPORT_EVENT_TYPE, eventType, REPORT_START, Long.toString(start), REPORT_END,
				Long.toString(end), REPORT_COUNT, Integer.toString(count), REPORT_GENERATED, Long.toString(System.currentTimeMillis()));
		return entityManager.addEntities(Collections.singletonList(report), creds).iterator().next();
	}

	/**
	 * Stores a new identity service; with no default search base it is read from the server's RootDSE.
	 */
	public IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException
	{
		if (service.getDefaultSearchBase() == null || service.getDefaultSearchBase().length() == 0)
		{
			IdentityServiceConnection connection = new IdentityServiceConnection(service);
			try
			{
				connection.connect();
				if (service.isServiceTypeActiveDirectory())
				{
					service.setDefaultSearchBase(connection.queryActiveDirectoryLDAPForDefaultSearchBase());
				}
				else
				{
					Collection<String> namingContexts = connection.queryForRootDSEAttributes().get(IdentityConstants.LDAPATTR_NAMINGCONTEXTS);
					if (namingContexts != null && !namingContexts.isEmpty())
					{
						service.setDefaultSearchBase(namingContexts.iterator().next());
					}
				}
			}
			catch (Exception e)
			{
				throw new EspException("The RootDSE of " + service.getLdapURL() + " cannot be read.", e);
			}
			finally
			{
				closeDirectory(connection);
			}
		}
		identityCrud().createIdentityService(service, creds);
		return service;
	}

	/**
	 * Updates a stored identity service.
	 */
	public void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException
	{
		identityCrud().updateIdentityService(service, creds);
	}

	/**
	 * Deletes an identity service and its mappings.
	 */
	public void deleteIdentityService(Credentials creds, String serviceUuid) throws EspException
	{
		identityCrud().deleteIdentityService(serviceUuid, creds);
	}

	/**
	 * Returns the stored identity services.
	 */
	public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws EspException
	{
		return identityCrud().getIdentityServices(creds);
	}

	/**
	 * Searches an identity service (the stored one when the uuid names one) from its default search base for
	 * the entries matching every criterion, with the restricted attributes (all when none).
	 */
	public IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs) throws EspException
	{
		IdentityServiceDescription stored = identityCrud().getIdentityService(service.getUuid(), creds);
		IdentityServiceDescription desc = stored != null ? stored : service;
		StringBuffer filter = new StringBuffer("(&");
		if (searchCriteria != null)
		{
			for (Attribute criterion : searchCriteria)
			{
				filter.append("(").append(criterion.getName()).append("=").append(criterion.getValue()).append(")");
			}
		}
		filter.append(")");
		IdentityServiceQueryResult result = new IdentityServiceQueryResult();
		IdentityServiceConnection connection = new IdentityServiceConnection(desc);
		try
		{
			connection.connect();
			NamingEnumeration<SearchResult> found = connection.search(desc.getDefaultSearchBase(), filter.toString(),
					restrictAttrs == null || restrictAttrs.length == 0 ? null : restrictAttrs, SearchControls.SUBTREE_SCOPE);
			if (found != null)
			{
				result.setItems(IdentityServiceLDAPQueries.convertJndiResultsToItems(found));
			}
		}
		catch (Exception e)
		{
			throw new EspException("The identity service " + desc.getLdapURL() + " cannot be queried.", e);
		}
		finally
		{
			closeDirectory(connection);
		}
		return result;
	}

	/**
	 * Stores new identity mappings, marked dirty, and the esp.ldap-objects their entries lack.
	 */
	public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws EspException
	{
		for (IdentityMapping mapping : mappings)
		{
			mapping.setDirty(true);
		}
		identityCrud().createIdentityMappings(mappings, creds);
		addLdapObjects(mappings, creds);
		return mappings;
	}

	/**
	 * Replaces a stored identity mapping, marked dirty, and stores the esp.ldap-objects its entries lack.
	 */
	public void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws EspException
	{
		mapping.setDirty(true);
		identityCrud().updateIdentityMapping(mapping, creds);
		addLdapObjects(new IdentityMapping[] { mapping }, creds);
	}

	/**
	 * Deletes identity mappings.
	 */
	public void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws EspException
	{
		identityCrud().deleteIdentityMappings(mappingUuids, creds);
	}

	/**
	 * Returns the mappings of an identity service.
	 */
	public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid) throws EspException
	{
		return identityCrud().getIdentityMappingsForService(serviceUuid, creds);
	}

	/**
	 * Returns the create / update / delete calls that store identity services and mappings.
	 */
	private CrudIF identityCrud()
	{
		return entityManager.getPersistor().getCrudIF();
	}

	/**
	 * Adds an esp.ldap-object (uuid, dn, type = source type) for each entry whose uuid has none yet.
	 */
	private void addLdapObjects(IdentityMapping[] mappings, Credentials creds) throws EspException
	{
		Map<String, Entity> ldapObjects = new LinkedHashMap<String, Entity>();
		for (IdentityMapping mapping : mappings)
		{
			for (IdentityMappingEntry entry : mapping.getEntries())
			{
				String uuid = entry.getSourceUUID();
				if (uuid != null && !ldapObjects.containsKey(uuid) && findByAttribute(LDAP_OBJECT_DEF, LDAP_OBJECT_UUID, uuid, creds) == null)
				{
					ldapObjects.put(uuid, entity(LDAP_OBJECT_DEF, LDAP_OBJECT_UUID, uuid, "esp.ldap-object.dn", entry.getSourceDN(),
							"esp.ldap-object.type", Objects.toString(entry.getSourceType(), null)));
				}
			}
		}
		entityManager.addEntities(ldapObjects.values(), creds);
	}

	/**
	 * The directory-user check: binds to the user's identity service as the user's DN (for Open
	 * Directory the DN found for its short name) with the password; an EspException when that fails.
	 */
	private void bindDirectoryUser(Entity user, String password) throws EspException
	{
		// the connection leaves out an empty password, and a bind without one is anonymous
		if (password == null || password.length() == 0)
		{
			throw new EspException("Wrong user name or password.");
		}
		IdentityServiceDescription service = identityCrud().getIdentityService(
				user.getAttributeValueString(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF), null);
		IdentityServiceConnection connection = new IdentityServiceConnection(service);
		try
		{
			String dn = user.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
			if (service.isServiceTypeOpenDirectory())
			{
				connection.connect();
				dn = connection.resolveOpenDirectoryUserDN(user.getAttributeValueString(USER_SHORTNAME));
			}
			connection.connectAs(dn, password);
		}
		catch (Exception e)
		{
			throw new EspException("Wrong user name or password.", e);
		}
		finally
		{
			closeDirectory(connection);
		}
	}

	/**
	 * Closes a directory connection; a failure to close is only logged.
	 */
	private static void closeDirectory(IdentityServiceConnection connection)
	{
		try
		{
			connection.disconnect();
		}
		catch (Exception e)
		{
			CoreServiceLog.warn("The directory connection did not close.", e);
		}
	}

	/**
	 * Syncs the named mappings, all dirty ones when none are named.
	 */
	public void synchronizeIdentityMappings(Credentials creds, String[] mappingUuids, Attribute[] options) throws EspException
	{
		List<IdentityMapping> mappings = new ArrayList<IdentityMapping>();
		if (mappingUuids == null || mappingUuids.length == 0)
		{
			mappings.addAll(Arrays.asList(identityCrud().getDirtyIdentityMappings(creds)));
		}
		else
		{
			for (String uuid : mappingUuids)
			{
				IdentityMapping mapping = identityCrud().getIdentityMapping(uuid, creds);
				if (mapping == null)
				{
					throw new InvalidUuidException("No identity mapping " + uuid);
				}
				mappings.add(mapping);
			}
		}
		synchronize(mappings, options, creds);
	}

	/**
	 * Syncs each mapping with its identity service.
	 */
	private void synchronize(Collection<IdentityMapping> mappings, Attribute[] options, Credentials creds) throws EspException
	{
		DirectorySyncDelegate delegate = new DirectorySyncDelegate(entityManager, creds);
		for (IdentityMapping mapping : mappings)
		{
			delegate.synchronizeMapping(mapping, identityCrud().getIdentityService(mapping.getIdentityServiceUuid(), creds), options);
		}
	}

	/**
	 * Syncs the mappings that hold one of the changed directory objects.
	 */
	public void handleLDAPObjectChanges(Credentials creds, Entity[] objectsChanged) throws EspException
	{
		Map<String, Entity> objectsByUuid = new LinkedHashMap<String, Entity>();
		for (Entity changed : objectsChanged)
		{
			Entity stored = entityManager.getPersistor().getCommonQueriesIF().getEntityForGuid(LDAP_OBJECT_DEF, changed.getGUID(), null, true, creds);
			objectsByUuid.put(stored.getAttributeValueString(LDAP_OBJECT_UUID), stored);
		}
		DirectorySyncDelegate delegate = new DirectorySyncDelegate(entityManager, creds);
		for (IdentityServiceDescription service : identityCrud().getIdentityServices(creds))
		{
			List<Entity> serviceObjects = new ArrayList<Entity>();
			List<IdentityMapping> mappings = new ArrayList<IdentityMapping>();
			for (IdentityMapping mapping : identityCrud().getIdentityMappingsForService(service.getUuid(), creds))
			{
				boolean holdsOne = false;
				for (IdentityMappingEntry entry : mapping.getEntries())
				{
					Entity object = objectsByUuid.get(entry.getSourceUUID());
					if (object != null)
					{
						holdsOne = true;
						if (!serviceObjects.contains(object))
						{
							serviceObjects.add(object);
						}
					}
				}
				if (holdsOne)
				{
					mappings.add(mapping);
				}
			}
			if (!serviceObjects.isEmpty())
			{
				delegate.synchronizeLdapObjects(serviceObjects, service);
				synchronize(mappings, null, creds);
			}
		}
	}

	/**
	 * Syncs every mapping of the service and returns their workgroups.
	 */
	public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws EspException
	{
		IdentityMapping[] mappings = identityCrud().getIdentityMappingsForService(service.getUuid(), creds);
		synchronize(Arrays.asList(mappings), null, creds);
		List<Entity> workgroups = new ArrayList<Entity>();
		for (IdentityMapping mapping : mappings)
		{
			Entity workgroup = entityManager.getPersistor().getCommonQueriesIF().getEntityForGuid("esp.group", mapping.getTargetGroupGuid(),
					null, false, creds);
			if (workgroup != null)
			{
				workgroups.add(workgroup);
			}
		}
		return workgroups.toArray(new Entity[workgroups.size()]);
	}
}
