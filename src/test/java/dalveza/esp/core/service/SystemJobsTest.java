/*
 * Runs the service's session, password, change-log, maintenance, server-info, event and report
 * operations against one embedded datastore that is built once before any test. Every test shares
 * the one static service and the empty credentials, and nothing is reset between tests. So each
 * test picks its own user names, event types and report names, and reads any baseline count inside
 * the test before checking relative results.
 */
package dalveza.esp.core.service;

import static dalveza.esp.core.service.TestDatastore.entity;
import static org.junit.Assert.*;

import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidUuidException;

import java.io.File;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

public class SystemJobsTest
{
	/**
	 * Shared by every test, so entities, sessions, events and changes written by one test stay
	 * visible to the others.
	 */
	private static final CoreServiceImpl service = new CoreServiceImpl();
	/**
	 * Has no name, password or login uuid, and is passed to each call whose caller does not matter
	 * to the test.
	 */
	private static final Credentials none = new Credentials();

	/**
	 * Runs once for the class before any test, pointing the settings at a fresh temp directory and
	 * waiting until the datastore exists.
	 */
	@BeforeClass
	public static void createDatastore() throws Exception
	{
		TestDatastore.create();
	}

	/**
	 * Returns the first element of the array addEntities gives back, and tests compare its GUID
	 * with what sessions and lookups report.
	 */
	private static Entity addUser(String def, String name, String password) throws Exception
	{
		return service.addEntities(none, new Entity[] { entity(def, "esp.user.shortname", name, "esp.user.password", password) })[0];
	}

	/**
	 * Tests fill either the name and password or only the login uuid, leaving the other fields
	 * null.
	 */
	private static Credentials creds(String name, String password, String loginUuid)
	{
		Credentials c = new Credentials();
		c.setUserName(name);
		c.setPassword(password);
		c.setLoginUuid(loginUuid);
		return c;
	}

	/**
	 * Each session gets the attribute client=app, which the session query in the first test then
	 * matches on.
	 */
	private static String login(Credentials c) throws Exception
	{
		LoginSession info = new LoginSession();
		info.setAttributes(new Attribute[] { new Attribute("client", "app") });
		return service.login(c, info);
	}

	/**
	 * Equality query on one attribute of one definition; the cleanDatabase test passes "*" as the
	 * value to match any stored fuid.
	 */
	private static Entity[] stored(String def, String attr, String value) throws Exception
	{
		return service.queryForEntities(none, new QueryTerm("query.criterion.attribute.equals", attr, def, value), null, null);
	}

	private static Event event(String type, long time)
	{
		Event e = new Event();
		e.setType(type);
		e.setTime(time);
		return e;
	}

	private static ReportConfiguration config(String name, String type, long start, long end)
	{
		ReportConfiguration c = new ReportConfiguration();
		c.setName(name);
		c.setEventType(type);
		c.setStartTime(start);
		c.setEndTime(end);
		return c;
	}

	@Test
	public void loginKeepsASessionThatTheCriteriaMatchAndItsUuidAuthenticates() throws Exception
	{
		Entity user = addUser("font.user", "carl", "h1");
		String uuid = login(creds("carl", "h1", null));
		LoginSession[] found = service.getLoginSessions(none,
				new Attribute[] { new Attribute("userName", "carl"), new Attribute("client", "app") });
		assertEquals(1, found.length);
		assertEquals(uuid, found[0].getUuid());
		assertEquals(user.getGUID(), found[0].getUserGuid());
		// A matching uuid with a client that does not match returns nothing, so every given
		// attribute must match.
		assertEquals(0, service.getLoginSessions(none, new Attribute[] { new Attribute("uuid", uuid), new Attribute("client", "x") }).length);

		// Logging in with only a live session's uuid gives a new uuid, which is bound to the same
		// user GUID.
		String second = login(creds(null, null, uuid));
		assertEquals(user.getGUID(), service.getLoginSessions(none, new Attribute[] { new Attribute("uuid", second) })[0].getUserGuid());
	}

	@Test
	public void logoutEndsTheSessionAndRefusesAnEndedOne() throws Exception
	{
		addUser("esp.user", "dora", "h1");
		Credentials session = creds(null, null, login(creds("dora", "h1", null)));
		service.logout(session);
		assertEquals(0, service.getLoginSessions(none, new Attribute[] { new Attribute("uuid", session.getLoginUuid()) }).length);
		try
		{
			// The uuid is already ended, so this second logout must throw InvalidUuidException.
			service.logout(session);
			fail("ended session logged out");
		}
		catch (InvalidUuidException expected)
		{
		}
	}

	@Test
	public void forceLogoutsEndsTheNamedSessions() throws Exception
	{
		addUser("esp.user", "emil", "h1");
		String a = login(creds("emil", "h1", null));
		String b = login(creds("emil", "h1", null));
		// Only session a is named, so b, from the same user, must be the one session left.
		service.forceLogouts(none, new String[] { a });
		LoginSession[] left = service.getLoginSessions(none, new Attribute[] { new Attribute("userName", "emil") });
		assertEquals(1, left.length);
		assertEquals(b, left[0].getUuid());
	}

	@Test
	public void changePasswordStoresTheNewValueAndAWrongPasswordIsRefused() throws Exception
	{
		addUser("esp.user", "fay", "old");
		service.changePassword(creds("fay", "old", null), "new");
		login(creds("fay", "new", null));
		// After the change, both the old password and an unknown user must make login throw.
		Credentials[] wrong = { creds("fay", "old", null), creds("nobody", "new", null) };
		for (Credentials c : wrong)
		{
			try
			{
				login(c);
				fail("wrong credentials accepted: " + c.getUserName());
			}
			catch (EspException expected)
			{
			}
		}
		try
		{
			service.changePassword(creds("fay", "old", null), "other");
			fail("wrong password accepted");
		}
		catch (EspException expected)
		{
		}
	}

	@Test
	public void checkUserNameReturnsTheGuidOrEmpty() throws Exception
	{
		Entity user = addUser("esp.user", "gus", "h1");
		assertEquals(user.getGUID(), service.checkUserName(creds("gus", null, null)));
		assertEquals("", service.checkUserName(creds("nobody", null, null)));
		// "*" gives the empty string, so checkUserName does not treat it as a wildcard.
		assertEquals("", service.checkUserName(creds("*", null, null)));
	}

	@Test
	public void changesAreReadAndDeletedBySequence() throws Exception
	{
		Entity role = service.addEntities(none, new Entity[] { entity("esp.role", "esp.role.name", "r") })[0];
		Change[] all = service.getChanges(none, null);
		// The newest change is taken as the last element, which relies on getChanges returning the
		// log in sequence order.
		Change last = all[all.length - 1];
		assertEquals(role.getGUID(), last.getGuid());
		assertEquals("add", last.getChangeType());
		service.deleteEntities(none, new Entity[] { role });
		// With the last sequence n as the filter, only the later delete (n+1) comes back, so the
		// filter returns sequences strictly greater than n.
		Attribute[] after = { new Attribute("esp.change.sequence", Long.toString(last.getSequence())) };
		Change[] later = service.getChanges(none, after);
		assertEquals(1, later.length);
		assertEquals("delete", later[0].getChangeType());
		// After deleting with the same filter, the oldest remaining entry is the delete at n+1, so
		// deleteChanges removes entries up to and including n.
		service.deleteChanges(none, after);
		assertEquals(later[0].getSequence(), service.getChanges(none, null)[0].getSequence());
		service.deleteChanges(none, null);
		assertEquals(0, service.getChanges(none, null).length);
	}

	@Test
	public void cleanDatabaseDeletesEntitiesChangesAndFiles() throws Exception
	{
		addUser("esp.user", "hal", "h1");
		// Asset data goes in as Base64 text, and the stored entity comes back with an
		// esp.asset.fuid that Vault maps to a file path.
		Entity asset = entity("esp.asset", "esp.asset.data", Base64.getEncoder().encodeToString("x".getBytes()));
		asset = service.createAssetsWithData(none, new Entity[] { asset })[0];
		File file = new File(new Vault().fuidToFilePath(asset.getAttributeValueString("esp.asset.fuid")));
		assertTrue(file.exists());
		// Afterwards there must be no users, no assets, no changes and no vault file.
		service.cleanDatabase(none);
		assertEquals(0, (int) service.seatCount(none));
		assertEquals(0, stored("esp.asset", "esp.asset.fuid", "*").length);
		assertEquals(0, service.getChanges(none, null).length);
		assertFalse(file.exists());
	}

	@Test
	public void seatCountCountsUsersOfEveryKind() throws Exception
	{
		// Read first because other tests add users to the same datastore in an order JUnit does
		// not fix.
		int before = service.seatCount(none);
		addUser("esp.user", "ida", "h1");
		addUser("font.user", "jon", "h1");
		assertEquals(before + 2, (int) service.seatCount(none));
	}

	@Test
	public void getServerInfoNamesTheServerAndItsDatastore() throws Exception
	{
		// Pairs are keyed by name, so a later attribute with a repeated name would replace an
		// earlier one.
		java.util.Map<String, String> info = new java.util.HashMap<String, String>();
		for (Attribute attr : service.getServerInfo(none))
		{
			info.put(attr.getName(), attr.getValue());
		}
		assertEquals("Universal Type Server", info.get("esp.server.name"));
		assertEquals("8080", info.get("esp.server.http-port"));
		assertEquals(DatastoreManager.DB_DRIVER_EMBEDDED, info.get("esp.server.database-driver"));
		assertEquals(Vault.getVaultLocation(), info.get("esp.server.repository-directory"));
		assertEquals("started", info.get("esp.server.state"));
		// The last operation reported is the createDatastore run by the class setup.
		assertEquals("esp.status.operation.createDatastore", info.get("esp.status.operation"));
	}

	@Test
	public void addEventsStoresThemShiftedByTheReferenceTime() throws Exception
	{
		long now = System.currentTimeMillis();
		// With a null reference time the stored time stays 1000.
		service.addEvents(none, new Event[] { event("ev.plain", 1000) }, null);
		// With a reference 5000 ms in the past, the stored time is 1000 plus the gap between
		// server time and the reference, at least 1000 + 5000 = 6000. The 60000 ms margin allows
		// for delay.
		service.addEvents(none, new Event[] { event("ev.shifted", 1000) }, now - 5000);
		assertEquals("1000", stored("esp.event", "esp.event.type", "ev.plain")[0].getAttributeValueString("esp.event.time"));
		long shifted = Long.parseLong(stored("esp.event", "esp.event.type", "ev.shifted")[0].getAttributeValueString("esp.event.time"));
		assertTrue(shifted >= 6000 && shifted < 6000 + 60000);
	}

	@Test
	public void generateReportCountsByTypeAndRangeAndReplacesTheNamedReport() throws Exception
	{
		service.addEvents(none, new Event[] { event("rep.a", 100), event("rep.a", 200), event("rep.a", 300), event("rep.b", 200) }, null);
		// Of rep.a at 100, 200 and 300, range 150..300 counts 200 and 300, giving 2, so the end
		// bound is included.
		Entity report = service.generateReport(none, config("r", "rep.a", 150, 300));
		assertEquals("2", report.getAttributeValueString("esp.report.count"));
		// An empty type counts every type in range: rep.a at 200 and 300 plus rep.b at 200 gives
		// 3.
		report = service.generateReport(none, config("r", "", 150, 300));
		assertEquals("3", report.getAttributeValueString("esp.report.count"));
		// Generating again under the name r replaced the stored report, leaving one with the newer
		// count 3.
		Entity[] reports = stored("esp.report", "esp.report.name", "r");
		assertEquals(1, reports.length);
		assertEquals("3", reports[0].getAttributeValueString("esp.report.count"));
	}

	@Test
	public void regenerateReportRecountsAndRefusesAnUnknownName() throws Exception
	{
		service.addEvents(none, new Event[] { event("reg.a", 400) }, null);
		service.generateReport(none, config("g", "reg.a", 400, 500));
		service.addEvents(none, new Event[] { event("reg.a", 500) }, null);
		// Regenerating reuses the stored range 400..500 and now finds the events at 400 and 500,
		// giving 2.
		service.regenerateReport(none, "g");
		assertEquals("2", stored("esp.report", "esp.report.name", "g")[0].getAttributeValueString("esp.report.count"));
		try
		{
			// There is no stored report with this name, so the call must throw EspException.
			service.regenerateReport(none, "unknown");
			fail("unknown report regenerated");
		}
		catch (EspException expected)
		{
		}
	}
}
