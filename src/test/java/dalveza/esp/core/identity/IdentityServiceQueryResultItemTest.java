package dalveza.esp.core.identity;

import static org.junit.Assert.*;

import dalveza.esp.dto.Attribute;

import java.util.Arrays;

import org.junit.Test;

/**
 * Tests the classification and member lookup of directory query results.
 */
public class IdentityServiceQueryResultItemTest
{
	private static IdentityServiceQueryResultItem item(String... nv)
	{
		IdentityServiceQueryResultItem item = new IdentityServiceQueryResultItem();
		for (int i = 0; i < nv.length; i += 2)
		{
			item.addAttribute(new Attribute(nv[i], nv[i + 1]));
		}
		return item;
	}

	/** A user or person with sAMAccountName or uid, and not a computer. */
	@Test
	public void testIsUser()
	{
		assertTrue(item("objectClass", "user", "sAMAccountName", "a").isUser());
		assertTrue(item("objectClass", "person", "uid", "a").isUser());
		assertFalse(item("objectClass", "user", "objectClass", "computer", "sAMAccountName", "a").isUser());
		assertFalse(item("objectClass", "person", "cn", "a").isUser());
		assertFalse(item("objectClass", "group", "uid", "a").isUser());
	}

	/** group or posixGroup is a group; organizationalUnit is an OU. */
	@Test
	public void testIsGroupAndOU()
	{
		assertTrue(item("objectClass", "group").isGroup());
		assertTrue(item("objectClass", "posixGroup").isGroup());
		assertFalse(item("objectClass", "organizationalUnit").isGroup());
		assertTrue(item("objectClass", "organizationalUnit").isOU());
		assertFalse(item("objectClass", "group").isOU());
	}

	/** member values win; without them, member GUIDs plus nested groups. */
	@Test
	public void testGetLDAPGroupMembers()
	{
		assertEquals(Arrays.asList("m"), item("member", "m", "apple-group-memberguid", "g").getLDAPGroupMembers());
		assertEquals(Arrays.asList("g", "n"),
				item("apple-group-nestedgroup", "n", "apple-group-memberguid", "g").getLDAPGroupMembers());
	}

	/** objectGUID wins unless empty, then apple-generateduid. */
	@Test
	public void testGetSourceUid()
	{
		assertEquals("o", item("objectGUID", "o", "apple-generateduid", "a").getSourceUid());
		assertEquals("a", item("objectGUID", "", "apple-generateduid", "a").getSourceUid());
	}
}
