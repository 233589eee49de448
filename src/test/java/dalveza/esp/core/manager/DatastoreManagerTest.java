package dalveza.esp.core.manager;

import static org.junit.Assert.*;

import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the spec checks and idle status of the datastore manager; no operation is started.
 */
public class DatastoreManagerTest
{
	/** Holds the settings file and repository directory. */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final Attribute[] BACKUP = { new Attribute(DatastoreManager.BACKUP_SPEC_FILENAME, "b.zip") };

	/** Points the settings at the temp folder. */
	@BeforeClass
	public static void setUpClass()
	{
		System.setProperty("esp.preferences", new File(tmp.getRoot(), "esp.properties").getPath());
	}

	/** With no operation only the operation key is reported, as none. */
	@Test
	public void testStatusNone()
	{
		Attribute[] status = DatastoreManager.getInstance().checkDatastoreOperationStatus();
		assertEquals(1, status.length);
		assertEquals("esp.status.operation", status[0].getName());
		assertEquals("esp.status.operation.none", status[0].getValue());
	}

	/** Restore needs a backup spec. */
	@Test(expected = DatastoreOperationFailedException.class)
	public void testRestoreNullBackupSpec() throws Exception
	{
		DatastoreManager.getInstance().restoreDatastore(null, null, null, null);
	}

	/** A blank backup filename is missing. */
	@Test(expected = DatastoreOperationFailedException.class)
	public void testRestoreBlankFilename() throws Exception
	{
		DatastoreManager.getInstance().restoreDatastore(
				new Attribute[] { new Attribute(DatastoreManager.BACKUP_SPEC_FILENAME, " ") }, null, null, null);
	}

	/** Only the vault repository type is accepted. */
	@Test(expected = DatastoreOperationFailedException.class)
	public void testMoveWrongRepositoryType() throws Exception
	{
		DatastoreManager.getInstance().moveRepository(new Attribute[] { new Attribute(DatastoreManager.REPO_SPEC_TYPE, "esp.repository.type.s3"),
				new Attribute(DatastoreManager.REPO_SPEC_DIR, tmp.getRoot().getPath()) }, null);
	}

	/** Only the four known database drivers are accepted. */
	@Test(expected = DatastoreOperationFailedException.class)
	public void testRestoreUnknownDriver() throws Exception
	{
		DatastoreManager.getInstance().restoreDatastore(BACKUP, null,
				new Attribute[] { new Attribute(DatastoreManager.DB_SPEC_DRIVER, "esp.database.driver.Oracle") }, null);
	}
}
