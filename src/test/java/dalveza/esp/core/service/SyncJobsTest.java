/*
 * Tests synchronization of identity mappings into workgroups against an in-memory directory that
 * the tests fill as they go. @BeforeClass creates the datastore, starts the directory and adds the
 * Everyone workgroup first, then one role and an ActiveDirectory service that deletes missing
 * users on update. Helpers add directory users and groups as LDIF lines, create workgroups with
 * that role as default, and map directory groups or users onto a workgroup. Others run a sync and
 * read back members, users and stored mappings. Directory and datastore persist across tests, so
 * each test uses its own user, group and workgroup names.
 */
package dalveza.esp.core.service;

import static dalveza.esp.core.service.TestDatastore.entity;
import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.TestDirectory;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.util.HexByteString;

import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class SyncJobsTest
{
	private static final CoreServiceImpl service = new CoreServiceImpl();
	private static final Credentials creds = new Credentials();
	private static final String OU = "OU=Staff,DC=example,DC=com";
	private static InMemoryDirectoryServer dir;
	private static String roleGuid;
	/** The first entity, id 1: the group whose members the global user check counts as in no group. */
	private static String everyone;
	private static IdentityServiceDescription ad;

	@BeforeClass
	public static void start() throws Exception
	{
		TestDatastore.create();
		dir = TestDirectory.start();
		everyone = add(entity("font.workgroup", "esp.group.name", "Everyone", "font.workgroup.type", "1")).getGUID();
		roleGuid = add(entity("esp.role", "esp.role.name", "Designer")).getGUID();
		ad = newService();
	}

	private static IdentityServiceDescription newService() throws Exception
	{
		IdentityServiceDescription desc = new IdentityServiceDescription();
		desc.setName("AD");
		desc.setServiceType("ActiveDirectory");
		desc.setLdapURL("ldap://127.0.0.1:" + dir.getListenPort());
		desc.setLoginDN("CN=esp-reader,DC=example,DC=com");
		desc.setCredential("reader-secret");
		desc.setDeleteMissingUsersOnUpdate(true);
		return service.createIdentityService(creds, desc);
	}

	private static Entity add(Entity e) throws Exception
	{
		return service.addEntities(creds, new Entity[] { e })[0];
	}

	/** Adds an enabled (or disabled) directory user and returns its uuid as the sync knows it. */
	private static String dirUser(String name, boolean enabled) throws Exception
	{
		// A random 16-byte objectGUID per user; the escaped-hex string with a backslash before
		// each byte is the form the mapping entries and ldap-objects hold.
		byte[] guid = new byte[16];
		new java.util.Random().nextBytes(guid);
		// An enabled user gets userAccountControl 512 and a disabled one 514.
		dir.add("dn: CN=" + name + "," + OU, "objectClass: person", "objectClass: user", "cn: " + name, "sAMAccountName: " + name,
				"mail: " + name + "@example.com", "userAccountControl: " + (enabled ? 512 : 514),
				"objectGUID:: " + Base64.getEncoder().encodeToString(guid));
		return new HexByteString(guid).getEscapedHexString("\\");
	}

	private static void dirGroup(String name, String... members) throws Exception
	{
		// Four fixed LDIF lines come first, then one member line per name; every member, user or
		// group, is taken to be under the same OU.
		String[] ldif = new String[members.length + 4];
		ldif[0] = "dn: CN=" + name + "," + OU;
		ldif[1] = "objectClass: group";
		ldif[2] = "cn: " + name;
		ldif[3] = "name: " + name;
		for (int i = 0; i < members.length; i++)
		{
			ldif[i + 4] = "member: CN=" + members[i] + "," + OU;
		}
		dir.add(ldif);
	}

	private static String workgroup(String name) throws Exception
	{
		Entity wg = entity("font.workgroup", "esp.group.name", name, "font.workgroup.type", "1");
		// Every workgroup made here defaults to the shared role, which the first test expects on
		// the created user's context.
		wg.addRelation(new Relation("esp.group.defaultRole", roleGuid));
		return add(wg).getGUID();
	}

	private static IdentityMapping map(IdentityServiceDescription svc, String wg, Object... dnsAndTypes) throws Exception
	{
		IdentityMapping mapping = new IdentityMapping();
		mapping.setIdentityServiceUuid(svc.getUuid());
		mapping.setTargetGroupGuid(wg);
		// The varargs alternate a CN and an Integer source type, so an odd count or a non-Integer
		// type fails here.
		for (int i = 0; i < dnsAndTypes.length; i += 2)
		{
			IdentityMappingEntry entry = new IdentityMappingEntry();
			entry.setSourceDN("CN=" + dnsAndTypes[i] + "," + OU);
			entry.setSourceType((Integer) dnsAndTypes[i + 1]);
			entry.setMappingOrder(i);
			mapping.addEntry(entry);
		}
		return service.createIdentityMappings(creds, new IdentityMapping[] { mapping })[0];
	}

	private static void sync(IdentityMapping mapping, Attribute... options) throws Exception
	{
		service.synchronizeIdentityMappings(creds, new String[] { mapping.getUuid() }, options);
	}

	private static Set<String> members(String wg) throws Exception
	{
		Set<String> names = new TreeSet<String>();
		// Starts from the first group found and then takes the one whose GUID matches; members are
		// reported by short name, sorted.
		Entity group = service.queryByExample(creds, entity("esp.group"), null, null)[0];
		for (Entity g : service.queryByExample(creds, entity("esp.group"), null, null))
		{
			group = wg.equals(g.getGUID()) ? g : group;
		}
		for (String user : group.getRelationTargetGuidsByDefName("esp.group.user"))
		{
			names.add(user(user).getAttributeValueString("esp.user.shortname"));
		}
		return names;
	}

	private static Entity user(String guid) throws Exception
	{
		Entity match = entity("esp.user");
		match.setGUID(guid);
		for (Entity u : service.queryByExample(creds, match, null, null))
		{
			// The match carries the GUID, but the loop still checks it and returns null once the
			// user is gone.
			if (u.getGUID().equals(guid))
			{
				return u;
			}
		}
		return null;
	}

	private static Entity userNamed(String name) throws Exception
	{
		Entity[] users = service.queryByExample(creds, entity("esp.user", "esp.user.shortname", name), null, null);
		return users.length == 0 ? null : users[0];
	}

	/**
	 * Returns the stored mapping of the service that targets the workgroup, or null, so a test can
	 * read its dirty flag after a sync.
	 */
	private static IdentityMapping stored(IdentityServiceDescription svc, String wg) throws Exception
	{
		for (IdentityMapping m : service.getIdentityMappingsForService(creds, svc.getUuid()))
		{
			if (wg.equals(m.getTargetGroupGuid()))
			{
				return m;
			}
		}
		return null;
	}

	@Test
	public void syncCreatesTheEnabledUnexcludedUsersWithTheirRole() throws Exception
	{
		dirUser("a1", true);
		dirUser("a2", true);
		dirUser("a3", false);
		dirUser("a4", true);
		dirGroup("G1n", "a2", "a3", "a4");
		dirGroup("G1", "a1", "G1n");
		String wg = workgroup("W1");
		// G1 holds a1 directly and a2, a3, a4 through the nested G1n; a3 is disabled, and a4,
		// though enabled, is left out because of its own entry, so only a1 and a2 join.
		IdentityMapping mapping = map(ad, wg, "G1", 2, "a4", 4);
		sync(mapping);
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("a1", "a2")), members(wg));
		Entity a1 = userNamed("a1");
		assertEquals("true", a1.getAttributeValueString("font.user.fromLdap"));
		QueryTerm contexts = new QueryTerm("query.operator.AND", "esp.user-in-group-role-context", new QueryTerm[] {
				new QueryTerm("query.criterion.relation.sources", "esp.user-in-group-role-context.user", "esp.user-in-group-role-context", a1.getGUID()),
				new QueryTerm("query.criterion.relation.sources", "esp.user-in-group-role-context.group", "esp.user-in-group-role-context", wg) });
		Entity[] found = service.queryForEntities(creds, contexts, null, null);
		assertEquals(1, found.length);
		assertEquals(roleGuid, found[0].getSoleRelationTargetGUID("esp.user-in-group-role-context.role"));
		// A completed sync clears the mapping's dirty flag.
		assertFalse(stored(ad, wg).isDirty());
	}

	@Test
	public void aSecondSyncUpdatesChangedUsersAndRemovesMissingOnes() throws Exception
	{
		dirUser("b1", true);
		dirUser("b2", true);
		dirGroup("G2", "b1", "b2");
		String wg = workgroup("W2");
		IdentityMapping mapping = map(ad, wg, "G2", 2);
		sync(mapping);
		assertEquals(2, members(wg).size());
		dir.modify("dn: CN=b1," + OU, "changetype: modify", "replace: mail", "mail: new@example.com");
		dir.delete("CN=b2," + OU);
		// The second sync copies the changed mail to the stored user and, since the service
		// deletes missing users, removes the user that vanished from the directory.
		sync(mapping);
		assertEquals("new@example.com", userNamed("b1").getAttributeValueString("esp.user.email"));
		assertNull(userNamed("b2"));
		assertEquals(java.util.Collections.singleton("b1"), members(wg));
	}

	@Test
	public void aPromotedLocalUserGetsMappingsForItsOtherGroups() throws Exception
	{
		Entity local = add(entity("font.user", "esp.user.shortname", "c1"));
		Entity local2 = add(entity("font.user", "esp.user.shortname", "c2"));
		Entity other = entity("font.workgroup", "esp.group.name", "Other", "font.workgroup.type", "1");
		other.addRelation(new Relation("esp.group.user", local.getGUID()));
		other.addRelation(new Relation("esp.group.user", local2.getGUID()));
		String otherGuid = add(other).getGUID();
		dirUser("c1", true);
		dirUser("c2", true);
		dirGroup("G3", "c1", "c2");
		String wg = workgroup("W3");
		sync(map(ad, wg, "G3", 2));
		Entity promoted = userNamed("c1");
		// A local user with the same short name is promoted in place: it keeps its GUID and
		// becomes a directory user.
		assertEquals(local.getGUID(), promoted.getGUID());
		assertEquals("true", promoted.getAttributeValueString("font.user.fromLdap"));
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("c1", "c2")), members(wg));
		// Both users' entries go to one new mapping of the other group.
		int mappings = 0;
		Set<String> dns = new TreeSet<String>();
		for (IdentityMapping m : service.getIdentityMappingsForService(creds, ad.getUuid()))
		{
			if (otherGuid.equals(m.getTargetGroupGuid()))
			{
				mappings++;
				for (IdentityMappingEntry entry : m.getEntries())
				{
					dns.add(entry.getSourceDN());
				}
			}
		}
		// Both promoted users were in the other workgroup, so that group must now have exactly one
		// mapping holding both of their DNs.
		assertEquals(1, mappings);
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("CN=c1," + OU, "CN=c2," + OU)), dns);
	}

	@Test
	public void ldapObjectChangesUpdateARenamedAndDeleteARemovedObject() throws Exception
	{
		String d1 = dirUser("d1", true);
		String d2 = dirUser("d2", true);
		IdentityMapping mapping = new IdentityMapping();
		mapping.setIdentityServiceUuid(ad.getUuid());
		mapping.setTargetGroupGuid(workgroup("W4"));
		// The entries carry their source uuids, so creating the mapping stores one ldap-object per
		// user, keyed by that uuid.
		for (String[] user : new String[][] { { "d1", d1 }, { "d2", d2 } })
		{
			IdentityMappingEntry entry = new IdentityMappingEntry();
			entry.setSourceDN("CN=" + user[0] + "," + OU);
			entry.setSourceUUID(user[1]);
			entry.setSourceType(3);
			mapping.addEntry(entry);
		}
		service.createIdentityMappings(creds, new IdentityMapping[] { mapping });
		dir.modifyDN("CN=d1," + OU, "CN=d1x", true);
		dir.delete("CN=d2," + OU);
		Entity[] objects = { ldapObject(d1), ldapObject(d2) };
		// The stored objects still hold the old DNs; handling the changes finds each by uuid,
		// updates the renamed one's DN and deletes the one gone from the directory.
		service.handleLDAPObjectChanges(creds, objects);
		assertEquals("CN=d1x," + OU, ldapObject(d1).getAttributeValueString("esp.ldap-object.dn"));
		assertNull(ldapObject(d2));
	}

	private static Entity ldapObject(String uuid) throws Exception
	{
		Entity[] found = service.queryByExample(creds, entity("esp.ldap-object", "esp.ldap-object.uuid", uuid), null, null);
		return found.length == 0 ? null : found[0];
	}

	@Test
	public void updateWorkgroupsFromMappingsSyncsAndReturnsTheServiceWorkgroups() throws Exception
	{
		// A fresh service owns only the mapping made below, so exactly one workgroup is returned
		// and synced.
		IdentityServiceDescription svc = newService();
		dirUser("e1", true);
		dirGroup("G5", "e1");
		String wg = workgroup("W5");
		map(svc, wg, "G5", 2);
		Entity[] workgroups = service.updateWorkgroupsFromMappings(creds, svc);
		assertEquals(1, workgroups.length);
		assertEquals(wg, workgroups[0].getGUID());
		assertEquals(java.util.Collections.singleton("e1"), members(wg));
	}

	@Test
	public void theGlobalUserCheckDeletesADirectoryUserInNoGroupWhoseObjectIsGone() throws Exception
	{
		// Stored with a source uid but no DN.
		String orphan = add(entity("font.user", "esp.user.shortname", "h1", "font.user.fromLdap", "true", "font.user.ldapSourceUid",
				"\\00\\11\\22")).getGUID();
		Entity group = entity("font.workgroup");
		group.setGUID(everyone);
		group.setVersion(-1);
		group.addRelation(new Relation("esp.group.user", orphan));
		// Version -1 skips the version check, so the orphan is added to Everyone without first
		// reading the group.
		service.updateEntities(creds, new Entity[] { group });
		dirUser("h2", true);
		dirGroup("G7", "h2");
		// Only with the global check turned on does the sync look at directory users outside
		// mappings; the orphan's uid is not in the directory, so it is deleted, while the synced
		// user stays.
		sync(map(ad, workgroup("W7"), "G7", 2), new Attribute("esp.sync.checkGlobalUserDeletions", "true"));
		assertNull(user(orphan));
		assertNotNull(userNamed("h2"));
	}

	@Test
	public void aDeferredSyncKeepsTheMappingDirty() throws Exception
	{
		dirUser("f1", true);
		dirGroup("G6", "f1");
		String wg = workgroup("W6");
		// A maximum duration of 0 leaves the sync no time, so it is deferred and the mapping stays
		// dirty.
		sync(map(ad, wg, "G6", 2), new Attribute("esp.sync.maxDuration", "0"));
		assertTrue(stored(ad, wg).isDirty());
	}
}
