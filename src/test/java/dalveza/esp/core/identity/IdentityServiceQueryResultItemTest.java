package dalveza.esp.core.identity;

import static org.junit.Assert.*;

import dalveza.esp.dto.Attribute;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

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

	/** The XML reads back the DN and values that hold markup characters. */
	@Test
	public void testToStringEscapesMarkup() throws Exception
	{
		IdentityServiceQueryResultItem item = item("cn", "R<&>D");
		item.setDn("CN=R&D,DC=example,DC=com");
		NodeList attrs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(item.toString()))).getElementsByTagName("attr");
		assertEquals("CN=R&D,DC=example,DC=com", attrs.item(0).getTextContent());
		assertEquals("R<&>D", attrs.item(1).getTextContent());
	}
}
