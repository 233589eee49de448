/*
 * Tests access controls and cascaded permission sets in CoreServiceImpl, sharing one datastore
 * made in @BeforeClass. The add helper stores any entity from name/value pairs, making a relation
 * wherever the schema knows the name as one, and stores it without credentials. The tests then
 * read as a user whose password is on the user entity. The cascade helper turns the cascaded
 * test.permissions set into a name-to-value map, so a test can compare the whole outcome at once.
 * The final test mixes a directory user and a local user in user, group and role contexts to show
 * that only mapped groups count for the directory user.
 */
package dalveza.esp.core.service;

import static org.junit.Assert.*;

import dalveza.esp.core.db.persistor.Schema;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.TestDirectory;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.util.UUID;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class PermissionJobsTest
{
	private static final CoreServiceImpl service = new CoreServiceImpl();
	private static final String PERMS = "test.permissions";
	private static final String CREATE = "test.permissions.canCreateTestAnytype";
	private static final String MODIFY = "test.permissions.canModifyTestAnytypeAttrs";
	private static final String USER = "font.user";
	private static final String NAME = "esp.user.shortname";
	private static final String PW = "esp.user.password";
	// Every test user has the password of the stand-in directory's Ann, whom the directory user is.
	private static final String SECRET = "ann-secret";

	@BeforeClass
	public static void createDatastore() throws Exception
	{
		TestDatastore.create();
	}

	/**
	 * Stores an entity from name/value pairs (a relation name makes a relation) and returns its GUID.
	 */
	private static String add(String def, String... pairs) throws Exception
	{
		Entity e = new Entity();
		e.setEntityDef(def);
		// Pairs are read two at a time, so the arguments must come as whole name/value pairs.
		for (int i = 0; i < pairs.length; i += 2)
		{
			// A name with a relation target in the schema is a relation, and its value is then the
			// GUID of the target entity.
			if (Schema.getInstance().getEntityDef(def).getRelationTarget(pairs[i]) != null)
			{
				e.addRelation(new Relation(pairs[i], pairs[i + 1]));
			}
			else
			{
				e.addAttribute(new Attribute(pairs[i], pairs[i + 1]));
			}
		}
		// Entities are stored with empty Credentials rather than as the test user.
		return service.addEntities(new Credentials(), new Entity[] { e })[0].getGUID();
	}

	private static Credentials creds(String name)
	{
		Credentials creds = new Credentials();
		creds.setUserName(name);
		creds.setPassword(SECRET);
		return creds;
	}

	private static Map<String, String> cascade(String name) throws Exception
	{
		// The cascaded set must have the requested definition even though it merges sets from
		// user, groups and roles.
		Entity permset = service.getCascadedPermissionSet(creds(name), PERMS);
		assertEquals(PERMS, permset.getEntityDef());
		Map<String, String> perms = new HashMap<String, String>();
		for (Attribute attr : permset.getAttributes())
		{
			perms.put(attr.getName(), attr.getValue());
		}
		return perms;
	}

	@Test
	public void storedAccessControlsAreAddedUpdatedDeletedAndMatched() throws Exception
	{
		String permset = add("esp.permset", "esp.permset.name", "perm-own");
		add(USER, NAME, "perm-ann", PW, SECRET, "esp.user.permset", permset);
		Credentials creds = creds("perm-ann");
		AccessControl ac = new AccessControl();
		ac.setSubject(permset);
		ac.setAction("read");
		// The three-attribute filter below matches this control only while targetScopeInt is 1 and
		// grant is true.
		ac.setTargetScopeInt(1);
		ac.setGrant(true);
		ac = service.addAccessControls(creds, new AccessControl[] { ac })[0];
		assertTrue(UUID.isValidUUID(ac.getGuid()));
		Attribute[] read = { new Attribute("guid", ac.getGuid()), new Attribute("targetScopeInt", "1"), new Attribute("grant", "true") };
		assertEquals(1, service.getAccessControls(creds, read).length);

		ac.setAction("write");
		ac.setGrant(false);
		service.updateAccessControls(creds, new AccessControl[] { ac });
		// After the update the control is a denied write, so the read filter finds nothing, while
		// a filter on action write finds it.
		assertEquals(0, service.getAccessControls(creds, read).length);
		AccessControl[] found = service.getAccessControls(creds, new Attribute[] { new Attribute("action", "write") });
		assertEquals(ac.getGuid(), found[0].getGuid());
		assertFalse(found[0].getGrant());
		// An unknown filter name gives an empty result, not an error.
		assertEquals(0, service.getAccessControls(creds, new Attribute[] { new Attribute("nothing", "write") }).length);

		service.deleteAccessControls(creds, new String[] { ac.getGuid() });
		// With no filter, nothing is left for this user once its only control is deleted.
		assertEquals(0, service.getAccessControls(creds, null).length);
	}

	@Test
	public void userPermissionOutranksItsGroupsAndPermissionsGiveTheirAcls() throws Exception
	{
		String own = add(PERMS, "esp.permset.name", "perm-own", CREATE, "true");
		String user = add(USER, NAME, "perm-bob", PW, SECRET, "esp.user.permset", own);
		String role = add("esp.role", "esp.role.permset", add(PERMS, MODIFY, "true"));
		// The user's own set grants create while its group's set denies it, and the group's
		// default role adds modify.
		add("esp.group", "esp.group.user", user, "esp.group.permset", add(PERMS, CREATE, "false"), "esp.group.defaultRole", role);
		// The user's own true outranks the group's false, and modify arrives only through the
		// group's default role, so both end up true.
		assertEquals(Map.of(CREATE, "true", MODIFY, "true"), cascade("perm-bob"));

		// Two add-entity controls come back, the user's own granted one first and the group's
		// denied one second.
		AccessControl[] acs = service.getAccessControls(creds("perm-bob"), new Attribute[] { new Attribute("action", "add-entity") });
		assertEquals(2, acs.length);
		assertEquals(own, acs[0].getSubject());
		assertTrue(acs[0].getGrant());
		assertFalse(acs[1].getGrant());
	}

	@Test
	public void grantAllCullsTheGrantedPermissions() throws Exception
	{
		// With grant-all as default, the granted create is dropped from the cascade as redundant,
		// while the default and the denied modify stay.
		String role = add("esp.role", "esp.role.permset", add(PERMS, "esp.permset.default-permission", "grant-all", CREATE, "true",
				MODIFY, "false"));
		add(USER, NAME, "perm-cy", PW, SECRET, "esp.user.role", role);
		assertEquals(Map.of("esp.permset.default-permission", "grant-all", MODIFY, "false"), cascade("perm-cy"));
	}

	@Test
	public void directoryUserTakesOnlyTheRolesOfItsMappedGroups() throws Exception
	{
		InMemoryDirectoryServer directory = TestDirectory.start();
		IdentityServiceDescription desc = new IdentityServiceDescription();
		desc.setServiceType("ActiveDirectory");
		desc.setLdapURL("ldap://127.0.0.1:" + directory.getListenPort());
		desc.setDefaultSearchBase("DC=example,DC=com");
		String serviceUuid = service.createIdentityService(new Credentials(), desc).getUuid();
		String mapped = add("esp.group");
		IdentityMapping mapping = new IdentityMapping();
		mapping.setIdentityServiceUuid(serviceUuid);
		mapping.setTargetGroupGuid(mapped);
		service.createIdentityMappings(new Credentials(), new IdentityMapping[] { mapping });

		String createPerms = add(PERMS, CREATE, "true");
		// The contexts come in group/role pairs: the mapped group with a role granting create,
		// then an unmapped group with a role granting modify.
		String[] contexts = { mapped, add("esp.role", "esp.role.permset", createPerms), add("esp.group"),
				add("esp.role", "esp.role.permset", add(PERMS, MODIFY, "true")) };
		String[] users = { add(USER, NAME, "perm-dir", "font.user.fromLdap", "true", "font.user.identSvcUuid", serviceUuid,
				"font.user.ldapSourceDN", "CN=Ann Lee,OU=Staff,DC=example,DC=com"), add(USER, NAME, "perm-local", PW, SECRET) };
		for (String user : users)
		{
			// Each user is put into both group/role pairs.
			for (int i = 0; i < contexts.length; i += 2)
			{
				add("esp.user-in-group-role-context", "esp.user-in-group-role-context.user", user, "esp.user-in-group-role-context.group",
						contexts[i], "esp.user-in-group-role-context.role", contexts[i + 1]);
			}
		}
		assertEquals(Map.of(CREATE, "true"), cascade("perm-dir"));
		// The directory user gets only create, from its mapped group's context, while the local
		// user gets both; the directory user also sees a single control, whose subject is the
		// create set.
		assertEquals(Map.of(CREATE, "true", MODIFY, "true"), cascade("perm-local"));
		AccessControl[] acs = service.getAccessControls(creds("perm-dir"), null);
		assertEquals(1, acs.length);
		assertEquals(createPerms, acs[0].getSubject());
		directory.shutDown(true);
	}
}
