/*
 * Calls CoreServiceImpl directly, without a server, to test the entity jobs: schema domains,
 * adding, querying, counting, query by example, versioned update, attribute and entity deletion,
 * refusal of bad input, and the asset vault. One service instance and one empty Credentials serve
 * every test, and the datastore is created once in @BeforeClass. Entities added by one test stay
 * for the next, so each test uses its own names and values and its counts see only its own rows.
 */
package dalveza.esp.core.service;

import static dalveza.esp.core.service.TestDatastore.entity;
import static org.junit.Assert.*;

import dalveza.esp.core.repository.Vault;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.UUID;

import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityJobsTest
{
	private static final CoreServiceImpl service = new CoreServiceImpl();
	private static final Credentials creds = new Credentials();

	@BeforeClass
	public static void createDatastore() throws Exception
	{
		TestDatastore.create();
	}

	/**
	 * QueryTerm takes the attribute before the entity definition, so the helper swaps them:
	 * criterion, attribute, definition, value.
	 */
	private static QueryTerm equalsTerm(String def, String attr, String value)
	{
		return new QueryTerm("query.criterion.attribute.equals", attr, def, value);
	}

	@Test
	public void getDomainsNamesTheSchemaDomains() throws Exception
	{
		// Asking for the named domain returns exactly one, whose entity definitions include
		// font.user; a null list asks for all domains, at least two.
		Domain[] domains = service.getDomains(creds, new String[] { "font" });
		assertEquals(1, domains.length);
		assertTrue(java.util.Arrays.asList(domains[0].getEntityDefNames()).contains("font.user"));
		assertTrue(service.getDomains(creds, null).length >= 2);
	}

	@Test
	public void addedEntitiesAreQueriedCountedAndFoundByExample() throws Exception
	{
		Entity role = service.addEntities(creds, new Entity[] { entity("esp.role", "esp.role.name", "Editors") })[0];
		Entity user = entity("font.user", "esp.user.shortname", "ann", "font.user.fromLdap", "true");
		user.addRelation(new Relation("esp.user.role", role.getGUID()));
		user = service.addEntities(creds, new Entity[] { user })[0];
		assertTrue(UUID.isValidUUID(user.getGUID()));
		// A newly added entity starts at version 1, which the update test relies on.
		assertEquals(1, user.getVersion());

		QueryTerm byName = equalsTerm("esp.user", "esp.user.shortname", "ann");
		// The query names esp.user but finds the font.user entity with its own definition and its
		// relation to the role.
		Entity[] found = service.queryForEntities(creds, byName, null, null);
		assertEquals(1, found.length);
		assertEquals("font.user", found[0].getEntityDef());
		assertEquals("true", found[0].getAttributeValueString("font.user.fromLdap"));
		assertEquals(role.getGUID(), found[0].getSoleRelationTargetGUID("esp.user.role"));

		// The relation.sources criterion matches users whose esp.user.role relation points at the
		// role's GUID, and AND requires both terms, so exactly this user is found.
		QueryTerm byRole = new QueryTerm("query.criterion.relation.sources", "esp.user.role", "esp.user", role.getGUID());
		QueryTerm both = new QueryTerm("query.operator.AND", "esp.user", new QueryTerm[] { byName, byRole });
		assertArrayEquals(new String[] { user.getGUID() }, service.queryForGuids(creds, both, null));
		assertEquals(1L, service.queryForCount(creds, both, null));

		Entity match = entity("esp.user", "esp.user.shortname", "ann");
		// The template asks only for the short name, so the result carries no fromLdap value and
		// no relations.
		Entity template = new Entity();
		template.addAttribute(new Attribute("esp.user.shortname", "*"));
		found = service.queryByExample(creds, match, template, null);
		assertEquals(1, found.length);
		assertNull(found[0].getAttributeValueString("font.user.fromLdap"));
		assertNull(found[0].getRelations());
	}

	@Test
	public void updateSetsValuesBumpsVersionAndRefusesAStaleVersion() throws Exception
	{
		Entity group = service.addEntities(creds, new Entity[] { entity("esp.group", "esp.group.name", "a") })[0];
		Entity update = entity("esp.group", "esp.group.name", "b");
		update.setGUID(group.getGUID());
		// Version 1 matches the stored one, so the update goes through and returns, per entity,
		// its GUID as name and its new version as value.
		update.setVersion(1);
		Attribute[] versions = service.updateEntitiesEx(creds, new Entity[] { update });
		assertEquals(group.getGUID(), versions[0].getName());
		assertEquals("2", versions[0].getValue());
		try
		{
			// The same object still carries version 1, now stale after the bump to 2, so the
			// service must throw.
			service.updateEntities(creds, new Entity[] { update });
			fail("stale version accepted");
		}
		catch (EspException expected)
		{
		}
		// Version -1 is expected to skip the version check, so this update succeeds and one group
		// named b remains.
		update.setVersion(-1);
		service.updateEntities(creds, new Entity[] { update });
		assertEquals(1, service.queryForCount(creds, equalsTerm("esp.group", "esp.group.name", "b"), null));
	}

	@Test
	public void deleteAttributesReturnsOldValuesAndDeleteRemovesTheEntity() throws Exception
	{
		Entity user = service.addEntities(creds, new Entity[] { entity("esp.user", "esp.user.shortname", "bob", "esp.user.email", "b@x") })[0];
		// An empty value only names the attribute to delete; the Ex variant returns the value it
		// removed.
		Entity clear = entity("esp.user", "esp.user.email", "");
		clear.setGUID(user.getGUID());
		Attribute[] removed = service.deleteAttributesFromEntitiesEx(creds, new Entity[] { clear });
		assertEquals("b@x", removed[0].getValue());
		assertEquals(0, service.queryForCount(creds, equalsTerm("esp.user", "esp.user.email", "*"), null));
		// The user entity passed here still has the GUID from the add, which is what
		// deleteEntities needs.
		service.deleteEntities(creds, new Entity[] { user });
		assertEquals(0, service.queryForCount(creds, equalsTerm("esp.user", "esp.user.shortname", "bob"), null));
	}

	@Test
	public void unknownNamesAndBadQueriesAreRefused() throws Exception
	{
		// One entity with an unknown definition and one with an unknown attribute name; each batch
		// must be refused on its own.
		Entity[][] bad = { { entity("esp.nothing") }, { entity("esp.user", "esp.user.nothing", "x") } };
		for (Entity[] entities : bad)
		{
			try
			{
				service.addEntities(creds, entities);
				fail("unknown name accepted");
			}
			catch (EspException expected)
			{
			}
		}
		// A null term, the unknown operator XOR, AND with no sub-terms, and a criterion with no
		// entity definition must each throw.
		QueryTerm[] terms = { null, new QueryTerm("query.operator.XOR", "esp.user", new QueryTerm[] { equalsTerm("esp.user", "a", "b") }),
				new QueryTerm("query.operator.AND", "esp.user", null), equalsTerm(null, "esp.user.shortname", "x") };
		for (QueryTerm term : terms)
		{
			try
			{
				service.queryForEntities(creds, term, null, null);
				fail("bad term accepted: " + term);
			}
			catch (EspException expected)
			{
			}
		}
		try
		{
			// A match value of 1025 characters must be refused.
			service.queryByExample(creds, entity("esp.user", "esp.user.shortname", "x".repeat(1025)), null, null);
			fail("long match value accepted");
		}
		catch (EspException expected)
		{
		}
	}

	@Test
	public void assetsAreUploadedVerifiedAbortedAndCreatedWithData() throws Exception
	{
		Entity prepared = service.prepareToAddAssets(creds, new Entity[] { entity("esp.asset", "esp.asset.name", "f") })[0];
		String fuid = prepared.getAttributeValueString("esp.asset.fuid");
		String url = prepared.getAttributeValueString("esp.asset.uploadURL");
		assertTrue(url.endsWith("/vault?fuid=" + fuid));
		byte[] data = "hello".getBytes();
		// The bytes are written straight to the file the fuid maps to, instead of going through
		// the HTTP upload.
		try (FileOutputStream out = new FileOutputStream(new Vault().fuidToFilePath(fuid)))
		{
			out.write(data);
		}
		// The SHA-1 fits the five bytes but the size says 4, so the add must fail; with size 5
		// below it succeeds, and the reserved fuid can still be used after the failed add.
		Entity bad = entity("esp.asset", "esp.asset.fuid", fuid, "esp.asset.size", "4", "esp.asset.sha1",
				UUID.fromByteArray(Vault.calculateSignature(data)));
		try
		{
			service.addEntities(creds, new Entity[] { bad });
			fail("bad upload accepted");
		}
		catch (EspException expected)
		{
		}
		bad.setAttributeValue("esp.asset.size", "5");
		assertEquals(1, service.addEntities(creds, new Entity[] { bad }).length);

		Entity aborted = service.prepareToAddAssets(creds, new Entity[] { entity("esp.asset") })[0];
		service.abortAddAssets(creds, new Entity[] { aborted });
		// Aborting deletes the file reserved for the fuid.
		assertFalse(new java.io.File(new Vault().fuidToFilePath(aborted.getAttributeValueString("esp.asset.fuid"))).exists());

		// The data travel Base64-encoded in esp.asset.data; the result has size 5 filled in and no
		// data attribute, and the vault file holds the decoded bytes.
		Entity withData = entity("esp.asset", "esp.asset.name", "g", "esp.asset.data", Base64.getEncoder().encodeToString(data));
		Entity created = service.createAssetsWithData(creds, new Entity[] { withData })[0];
		assertEquals("5", created.getAttributeValueString("esp.asset.size"));
		assertNull(created.getAttributeValueString("esp.asset.data"));
		String file = new Vault().fuidToFilePath(created.getAttributeValueString("esp.asset.fuid"));
		assertArrayEquals(data, java.nio.file.Files.readAllBytes(new java.io.File(file).toPath()));
		service.deleteEntities(creds, new Entity[] { created });
		// Deleting the asset entity also deletes its vault file.
		assertFalse(new java.io.File(file).exists());
	}
}
