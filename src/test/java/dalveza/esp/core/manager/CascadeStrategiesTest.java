package dalveza.esp.core.manager;

import static org.junit.Assert.*;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Tests the permission and access control cascade strategies.
 */
public class CascadeStrategiesTest
{
	private static final String DEF = "esp.permset.default-permission";
	private final PermsCascadeStrategy std = new StandardPermsCascadeStrategy();
	private final PermsCascadeStrategy multi = new DirectoryMultiRolePermsCascadeStrategy();
	private final AccessControlsCascadeStrategy stdAc = new StandardAccessControlsCascadeStrategy();
	private final AccessControlsCascadeStrategy multiAc = new DirectoryMultiRoleAccessCtlCascadeStrategy();

	private static List<Attribute> l(String... nv)
	{
		List<Attribute> list = new ArrayList<Attribute>();
		for (int i = 0; i < nv.length; i += 2)
		{
			list.add(new Attribute(nv[i], nv[i + 1]));
		}
		return list;
	}

	private static Map<String, String> m(List<Attribute> list)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (Attribute a : list)
		{
			map.put(a.getName(), a.getValue());
		}
		return map;
	}

	/** Each list from group role up to user-specific overrides the ones before it. */
	@Test
	public void testPermsOverlayOrder()
	{
		for (PermsCascadeStrategy s : Arrays.asList(std, multi))
		{
			Map<String, String> r = m(s.getCascadedPermissions(l("p6", "u"), l("p5", "ur", "p6", "ur"),
					l("p4", "ig", "p5", "ig", "p6", "ig"), l("p3", "igr", "p4", "igr"), l("p2", "g", "p3", "g"),
					l("p1", "gr", "p2", "gr"), null));
			assertEquals(m(l("p1", "gr", "p2", "g", "p3", "igr", "p4", "ig", "p5", "ur", "p6", "u")), r);
		}
	}

	/** A default-permission entry drops what came before its list but not its own or later entries; the permset name is dropped. */
	@Test
	public void testPermsDefaultClears()
	{
		for (PermsCascadeStrategy s : Arrays.asList(std, multi))
		{
			Map<String, String> r = m(s.getCascadedPermissions(l("esp.permset.name", "n", "c", "1"), null,
					l(DEF, "x", "b", "1"), null, l("a", "1"), null, null));
			assertEquals(m(l(DEF, "x", "b", "1", "c", "1")), r);
		}
	}

	/** grant-all culls "true" entries and deny-all culls "false" entries. */
	@Test
	public void testPermsCull()
	{
		for (PermsCascadeStrategy s : Arrays.asList(std, multi))
		{
			assertEquals(m(l(DEF, "grant-all", "b", "false")),
					m(s.getCascadedPermissions(l(DEF, "grant-all", "a", "true", "b", "false"), null, null, null, null, null, null)));
			assertEquals(m(l(DEF, "deny-all", "a", "true")),
					m(s.getCascadedPermissions(l(DEF, "deny-all", "a", "true", "b", "false"), null, null, null, null, null, null)));
		}
	}

	/** Multi-role puts the directory role list in place of the in-group role list; standard ignores it. */
	@Test
	public void testPermsDirectoryRoles()
	{
		assertEquals(m(l("p", "dr", "q", "dr")),
				m(multi.getCascadedPermissions(null, null, null, l("p", "igr", "r", "igr"), null, null, l("p", "dr", "q", "dr"))));
		assertEquals(m(l("p", "igr", "r", "igr")),
				m(std.getCascadedPermissions(null, null, null, l("p", "igr", "r", "igr"), null, null, l("p", "dr", "q", "dr"))));
	}

	private static AccessControl ac(String guid, String subject)
	{
		AccessControl a = new AccessControl();
		a.setGuid(guid);
		a.setSubject(subject);
		a.setAction("read");
		return a;
	}

	private static Map<String, Set<AccessControl>> acs(AccessControl... a)
	{
		Map<String, Set<AccessControl>> map = new LinkedHashMap<String, Set<AccessControl>>();
		map.put("k", new LinkedHashSet<AccessControl>(Arrays.asList(a)));
		return map;
	}

	private static List<String> guids(List<AccessControl> list)
	{
		List<String> r = new ArrayList<String>();
		for (AccessControl a : list)
		{
			r.add(a.getGuid());
		}
		return r;
	}

	/** Access controls are listed from user-specific down to group role. */
	@Test
	public void testAccessControlsOrder()
	{
		for (AccessControlsCascadeStrategy s : Arrays.asList(stdAc, multiAc))
		{
			assertEquals(Arrays.asList("u", "ur", "ig", "igr", "g", "gr"), guids(s.getUncascadedAccessControls(acs(ac("u", "s")),
					acs(ac("ur", "s")), acs(ac("ig", "s")), acs(ac("igr", "s")), acs(ac("g", "s")), acs(ac("gr", "s")), null)));
		}
	}

	/** Standard uses LDAP only when its first set holds any; multi-role uses any non-null LDAP map. */
	@Test
	public void testAccessControlsLdapChoice()
	{
		Map<String, Set<AccessControl>> ldap = acs();
		ldap.put("k2", acs(ac("l", "s")).get("k"));
		Map<String, Set<AccessControl>> e = acs();
		assertEquals(Arrays.asList("igr"), guids(stdAc.getUncascadedAccessControls(e, e, e, acs(ac("igr", "s")), e, e, ldap)));
		assertEquals(Arrays.asList("l"), guids(multiAc.getUncascadedAccessControls(e, e, e, acs(ac("igr", "s")), e, e, ldap)));
		assertEquals(Arrays.asList("l"), guids(stdAc.getUncascadedAccessControls(e, e, e, acs(ac("igr", "s")), e, e, acs(ac("l", "s")))));
	}

	/** Duplicates keep the first copy whatever its grant flag; a null field differs from a set one. */
	@Test
	public void testAccessControlsDuplicates()
	{
		for (AccessControlsCascadeStrategy s : Arrays.asList(stdAc, multiAc))
		{
			AccessControl grant = ac("gr", "s");
			grant.setGrant(true);
			Map<String, Set<AccessControl>> e = acs();
			List<AccessControl> r = s.getCascadedAccessControls(acs(ac("u", "s")), e, e, e, e, acs(grant, ac("n", null)), null);
			assertEquals(Arrays.asList("u", "n"), guids(r));
		}
	}
}
