/*
 * Tests the identity jobs of CoreServiceImpl against an in-memory LDAP directory that
 * TestDirectory starts once, with its port put into url. Helpers build a service description with
 * a fixed reader login, a mapping with one entry aimed at a random group GUID, and a login with
 * user name and password. The tests cover creating a service, where the search base comes from the
 * directory's root DSE, and updating and deleting services. They also cover directory queries,
 * creating, updating and deleting mappings together with the ldap-object entities kept per source
 * uuid, directory-user login, and an unreachable server. All tests share one datastore, so each
 * one creates its own service.
 */
package dalveza.esp.core.service;

import static org.junit.Assert.*;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.TestDirectory;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class IdentityJobsTest
{
	private static final CoreServiceImpl service = new CoreServiceImpl();
	private static final Credentials creds = new Credentials();
	private static final String BASE = "DC=example,DC=com";
	private static final String ANN_DN = "CN=Ann Lee,OU=Staff," + BASE;
	/**
	 * The source uid the directory is expected to report for the mapped user, written as
	 * backslash-escaped hex bytes.
	 */
	private static final String ANN_UUID = "\\82\\5f\\53\\d1\\60\\da\\5a\\b4\\95\\da\\2b\\95\\b2\\de\\a4\\b5";
	private static String url;

	@BeforeClass
	public static void start() throws Exception
	{
		TestDatastore.create();
		url = "ldap://127.0.0.1:" + TestDirectory.start().getListenPort();
	}

	/**
	 * The type string doubles as the service's name, so services of one type differ only by the
	 * uuid returned on creation.
	 */
	private static IdentityServiceDescription desc(String type, String ldapUrl)
	{
		IdentityServiceDescription desc = new IdentityServiceDescription();
		desc.setName(type);
		desc.setServiceType(type);
		desc.setLdapURL(ldapUrl);
		desc.setLoginDN("CN=esp-reader," + BASE);
		desc.setCredential("reader-secret");
		return desc;
	}

	private static String createService(String type) throws Exception
	{
		return service.createIdentityService(creds, desc(type, url)).getUuid();
	}

	private static IdentityMapping mapping(String serviceUuid, String dn, String uuid, int type)
	{
		IdentityMapping mapping = new IdentityMapping();
		mapping.setIdentityServiceUuid(serviceUuid);
		// The target group GUID is random and names no stored group; these tests only store and
		// read mappings.
		mapping.setTargetGroupGuid(java.util.UUID.randomUUID().toString());
		IdentityMappingEntry entry = new IdentityMappingEntry();
		entry.setSourceDN(dn);
		entry.setSourceUUID(uuid);
		entry.setSourceType(type);
		mapping.addEntry(entry);
		return mapping;
	}

	/**
	 * Looks up ldap-object entities by their uuid attribute; the mapping tests expect one such
	 * entity per distinct source uuid.
	 */
	private static Entity[] ldapObjects(String uuid) throws Exception
	{
		return service.queryForEntities(creds, new QueryTerm("query.criterion.attribute.equals", "esp.ldap-object.uuid",
				"esp.ldap-object", uuid), null, null);
	}

	private static String login(String userName, String password) throws Exception
	{
		Credentials user = new Credentials();
		user.setUserName(userName);
		user.setPassword(password);
		// A successful login returns a session id, which the tests check is a valid UUID; a failed
		// one throws EspException.
		return service.login(user, new LoginSession());
	}

	private static void addDirectoryUser(String shortName, String serviceUuid, String dn) throws Exception
	{
		Entity user = new Entity();
		user.setEntityDef("font.user");
		user.addAttribute(new Attribute("esp.user.shortname", shortName));
		user.addAttribute(new Attribute("font.user.fromLdap", "true"));
		user.addAttribute(new Attribute("font.user.identSvcUuid", serviceUuid));
		// The DN is optional; the OpenDirectory user in the login test is stored without one and
		// must still log in.
		if (dn != null)
		{
			user.addAttribute(new Attribute("font.user.ldapSourceDN", dn));
		}
		service.addEntities(creds, new Entity[] { user });
	}

	@Test
	public void createIdentityServiceReadsTheSearchBaseFromTheRootDSE() throws Exception
	{
		for (String type : new String[] { "ActiveDirectory", "OpenDirectory" })
		{
			// The description sets no search base, so for both directory types the base found on
			// the server must be the one filled in.
			IdentityServiceDescription created = service.createIdentityService(creds, desc(type, url));
			assertTrue(dalveza.esp.util.UUID.isValidUUID(created.getUuid()));
			assertEquals(BASE, created.getDefaultSearchBase());
		}
	}

	@Test
	public void updateIdentityServiceReplacesTheStoredValues() throws Exception
	{
		IdentityServiceDescription desc = desc("ActiveDirectory", url);
		// A search base given up front is stored as is, and the update below must keep it rather
		// than look it up again.
		desc.setDefaultSearchBase("OU=Staff," + BASE);
		desc = service.createIdentityService(creds, desc);
		desc.setName("Renamed");
		desc.setDeleteMissingUsersOnUpdate(true);
		service.updateIdentityService(creds, desc);
		int found = 0;
		for (IdentityServiceDescription stored : service.getIdentityServiceDescription(creds))
		{
			if (stored.getUuid().equals(desc.getUuid()))
			{
				found++;
				assertEquals("Renamed", stored.getName());
				assertTrue(stored.isDeleteMissingUsersOnUpdate());
				assertEquals("OU=Staff," + BASE, stored.getDefaultSearchBase());
				// The update replaces the name and the delete-missing-users flag but must keep the
				// stored reader credential.
				assertEquals("reader-secret", stored.getCredential());
			}
		}
		// Exactly one stored description with this uuid shows that the update replaced the service
		// rather than adding a second one.
		assertEquals(1, found);
	}

	@Test
	public void deleteIdentityServiceDeletesItsMappings() throws Exception
	{
		String uuid = createService("ActiveDirectory");
		service.createIdentityMappings(creds, new IdentityMapping[] { mapping(uuid, ANN_DN, ANN_UUID, 3) });
		// Deleting the service must also delete the mapping created for it just before.
		service.deleteIdentityService(creds, uuid);
		assertEquals(0, service.getIdentityMappingsForService(creds, uuid).length);
		for (IdentityServiceDescription stored : service.getIdentityServiceDescription(creds))
		{
			assertNotEquals(uuid, stored.getUuid());
		}
	}

	@Test
	public void queryIdentityServiceSearchesTheStoredOrTheGivenService() throws Exception
	{
		// A description carrying only a uuid makes the query use the stored service of that uuid.
		IdentityServiceDescription byUuid = new IdentityServiceDescription();
		byUuid.setUuid(createService("ActiveDirectory"));
		// The filter attribute is matched in the directory, and only the requested mail and
		// objectGUID are returned, so cn comes back null; the result's source uid is the
		// objectGUID in escaped hex form.
		List<IdentityServiceQueryResultItem> items = new ArrayList<IdentityServiceQueryResultItem>(service.queryIdentityService(creds,
				byUuid, new Attribute[] { new Attribute("sAMAccountName", "ann") }, new String[] { "mail", "objectGUID" }).getItems());
		assertEquals(1, items.size());
		assertEquals(ANN_DN, items.get(0).getDn());
		assertEquals(ANN_UUID, items.get(0).getSourceUid());
		assertEquals("ann@example.com", items.get(0).getAttributeValue("mail"));
		assertNull(items.get(0).getAttributeValue("cn"));

		// A description that was never stored is queried as given, with its search base set; both
		// filter attributes must match, and the one group found lists two members.
		IdentityServiceDescription given = desc("ActiveDirectory", url);
		given.setDefaultSearchBase(BASE);
		items = new ArrayList<IdentityServiceQueryResultItem>(service.queryIdentityService(creds, given,
				new Attribute[] { new Attribute("objectClass", "group"), new Attribute("cn", "Designers") }, new String[0]).getItems());
		assertEquals(1, items.size());
		assertEquals(2, items.get(0).getLDAPGroupMembers().size());
	}

	@Test
	public void createIdentityMappingsStoresDirtyMappingsAndOneLdapObjectPerUuid() throws Exception
	{
		String uuid = createService("ActiveDirectory");
		// The same DN and uuid twice give two stored mappings, both dirty, but only one
		// ldap-object, since those are kept per uuid.
		IdentityMapping[] created = service.createIdentityMappings(creds, new IdentityMapping[] { mapping(uuid, ANN_DN, ANN_UUID, 3),
				mapping(uuid, ANN_DN, ANN_UUID, 3) });
		assertTrue(dalveza.esp.util.UUID.isValidUUID(created[0].getUuid()));
		IdentityMapping[] stored = service.getIdentityMappingsForService(creds, uuid);
		assertEquals(2, stored.length);
		assertTrue(stored[0].isDirty());
		assertEquals(ANN_DN, stored[0].getEntries().get(0).getSourceDN());
		assertEquals(ANN_UUID, stored[1].getEntries().get(0).getSourceUUID());
		Entity[] objects = ldapObjects(ANN_UUID);
		assertEquals(1, objects.length);
		assertEquals(ANN_DN, objects[0].getAttributeValueString("esp.ldap-object.dn"));
		// The ldap-object stores the entry's DN and its source type as a string.
		assertEquals("3", objects[0].getAttributeValueString("esp.ldap-object.type"));
	}

	@Test
	public void updateIdentityMappingReplacesTheEntriesAndMarksItDirty() throws Exception
	{
		String uuid = createService("ActiveDirectory");
		IdentityMapping mapping = service.createIdentityMappings(creds, new IdentityMapping[] { mapping(uuid, ANN_DN, ANN_UUID, 3) })[0];
		String groupDN = "CN=Designers,OU=Staff," + BASE;
		// The update's single group entry replaces the original user entry instead of being added,
		// and its new uuid gets an ldap-object of type 2.
		IdentityMapping update = mapping(uuid, groupDN, "DESIGNERS-UUID", 2);
		update.setUuid(mapping.getUuid());
		service.updateIdentityMapping(creds, update);
		IdentityMapping stored = service.getIdentityMappingsForService(creds, uuid)[0];
		assertTrue(stored.isDirty());
		assertEquals(1, stored.getEntries().size());
		assertEquals(groupDN, stored.getEntries().get(0).getSourceDN());
		assertEquals("2", ldapObjects("DESIGNERS-UUID")[0].getAttributeValueString("esp.ldap-object.type"));
	}

	@Test
	public void deleteIdentityMappingsRemovesThem() throws Exception
	{
		String uuid = createService("ActiveDirectory");
		IdentityMapping[] created = service.createIdentityMappings(creds, new IdentityMapping[] { mapping(uuid, ANN_DN, ANN_UUID, 3),
				mapping(uuid, ANN_DN, ANN_UUID, 3) });
		// Deleting by uuid removes only the named mapping; the other stays.
		service.deleteIdentityMappings(creds, new String[] { created[0].getUuid() });
		IdentityMapping[] stored = service.getIdentityMappingsForService(creds, uuid);
		assertEquals(1, stored.length);
		assertEquals(created[1].getUuid(), stored[0].getUuid());
	}

	@Test
	public void directoryUsersLogInByBindingToTheirService() throws Exception
	{
		// One user has a DN on an ActiveDirectory service, the other has none on an OpenDirectory
		// service; login binds to each user's own service, and a wrong password must throw.
		addDirectoryUser("ann", createService("ActiveDirectory"), ANN_DN);
		addDirectoryUser("cara", createService("OpenDirectory"), null);
		assertTrue(dalveza.esp.util.UUID.isValidUUID(login("ann", "ann-secret")));
		assertTrue(dalveza.esp.util.UUID.isValidUUID(login("cara", "cara-secret")));
		try
		{
			login("ann", "wrong");
			fail();
		}
		catch (EspException expected)
		{
		}
	}

	@Test(expected = EspException.class)
	public void anUnreachableServerIsAnEspException() throws Exception
	{
		// The port is closed right after binding, so nothing listens there and creating the
		// service must fail with an EspException.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		service.createIdentityService(creds, desc("ActiveDirectory", "ldap://127.0.0.1:" + closedPort));
	}
}
