package dalveza.esp.core.identity;

import static org.junit.Assert.*;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Tests equality and ordering of identity mapping entries.
 */
public class IdentityMappingEntryTest
{
	private static IdentityMappingEntry e(String dn, String uuid, Integer type, int order)
	{
		IdentityMappingEntry e = new IdentityMappingEntry();
		e.setSourceDN(dn);
		e.setSourceUUID(uuid);
		e.setSourceType(type);
		e.setMappingOrder(order);
		return e;
	}

	/** Null here matches empty or unknown there; mappingOrder is ignored; other values must match. */
	@Test
	public void testEquals()
	{
		assertTrue(e(null, null, null, 1).equals(e("", "", IdentityMappingEntry.SOURCE_TYPE_UNKNOWN, 2)));
		assertTrue(e("cn=a", "u", 2, 1).equals(e("cn=a", "u", 2, 2)));
		assertFalse(e("cn=a", "u", 2, 1).equals(e("cn=a", "u", 1, 1)));
		assertFalse(e(null, null, null, 1).equals(e("cn=a", null, null, 1)));
		assertTrue(e("", "", IdentityMappingEntry.SOURCE_TYPE_UNKNOWN, 2).equals(e(null, null, null, 1)));
		assertFalse(e("cn=a", "u", 2, 1).equals("cn=a"));
	}

	/** User entries sort first, then lower mappingOrder, then sourceDN. */
	@Test
	public void testCompareTo()
	{
		IdentityMappingEntry user = e("cn=z", null, IdentityMappingEntry.SOURCE_TYPE_USER, 5);
		IdentityMappingEntry group = e("cn=a", null, IdentityMappingEntry.SOURCE_TYPE_GROUP, 0);
		assertTrue(user.compareTo(group) < 0);
		assertTrue(group.compareTo(user) > 0);
		assertTrue(e("cn=z", null, 2, 1).compareTo(e("cn=a", null, 2, 2)) < 0);
		assertTrue(e("cn=a", null, 2, 200).compareTo(e("cn=b", null, 2, 200)) < 0);
		assertEquals(0, e("cn=a", null, 2, 1).compareTo(e("cn=a", null, 2, 7)));
		assertTrue(group.compareTo(e("cn=b", null, null, 0)) < 0);
		assertTrue(e("cn=b", null, null, 0).compareTo(user) > 0);
	}

	/** The XML reads back a DN with markup characters, and an unset source type. */
	@Test
	public void testToXML() throws Exception
	{
		Element entry = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(e("CN=R&D \"<x>\"", null, null, 0).toXML(1)))).getDocumentElement();
		assertEquals("CN=R&D \"<x>\"", entry.getAttribute("sourceDN"));
		assertEquals("null", entry.getAttribute("sourceType"));
	}
}
