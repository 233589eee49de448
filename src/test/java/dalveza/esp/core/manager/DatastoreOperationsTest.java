/*
 * Runs DatastoreManager's backup, restore, move, cancel and refusal paths against one datastore
 * that TestDatastore.create() builds once for the class. Each test starts an operation, which runs
 * apart from the calling thread, waits with TestDatastore.awaitOperation() and then reads the
 * outcome from checkDatastoreOperationStatus() through status(). The manager, service and
 * datastore directory are shared static state, and restore and move change the vault location for
 * any test that runs after them. Two tests hold the manager's monitor so that they can act while
 * an operation has been queued but is not yet running.
 */
package dalveza.esp.core.manager;

import static org.junit.Assert.*;

import dalveza.esp.core.manager.DatastoreManager.ServerState;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.service.CoreServiceImpl;
import dalveza.esp.core.service.TestDatastore;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatastoreOperationsTest
{
	private static final CoreServiceImpl service = new CoreServiceImpl();
	private static final Credentials creds = new Credentials();
	private static final DatastoreManager manager = DatastoreManager.getInstance();
	private static File dir;

	@BeforeClass
	public static void createDatastore() throws Exception
	{
		dir = TestDatastore.create();
	}

	/**
	 * Pairs are read as name, value; an odd last string is dropped because the length is halved,
	 * so five strings give two attributes.
	 */
	private static Attribute[] spec(String... pairs)
	{
		Attribute[] spec = new Attribute[pairs.length / 2];
		for (int i = 0; i < spec.length; i++)
		{
			spec[i] = new Attribute(pairs[2 * i], pairs[2 * i + 1]);
		}
		return spec;
	}

	/**
	 * Returns the value of the first status attribute with this name, or null when the status does
	 * not report it.
	 */
	private static String status(String key)
	{
		for (Attribute attr : manager.checkDatastoreOperationStatus())
		{
			if (key.equals(attr.getName()))
			{
				return attr.getValue();
			}
		}
		return null;
	}

	/**
	 * The repository is fetched on every call, so after a restore or move the helpers reach the
	 * vault that is current at that time.
	 */
	private static RepositoryIF vault()
	{
		return RepositoryFactoryOutlet.getServerRepository();
	}

	/**
	 * Stores the text under a fresh random fuid and returns that fuid so the test can read the
	 * file back.
	 */
	private static String addFile(String text) throws Exception
	{
		String fuid = UUID.randomUUID().toString();
		vault().addFile(fuid, false, new ByteArrayInputStream(text.getBytes()));
		return fuid;
	}

	private static String readFile(String fuid) throws Exception
	{
		try (InputStream in = vault().getFile(fuid))
		{
			return IOUtils.toString(in, "UTF-8");
		}
	}

	/**
	 * Counts esp.user entities whose shortname equals name exactly.
	 */
	private static long countUsers(String name) throws Exception
	{
		return service.queryForCount(creds, new QueryTerm("query.criterion.attribute.equals", "esp.user.shortname", "esp.user", name), null);
	}

	@Test
	public void backupThenRestoreIntoANewRepositoryBringsBackEntitiesAndFiles() throws Exception
	{
		Entity user = new Entity();
		user.setEntityDef("esp.user");
		user.addAttribute(new Attribute("esp.user.shortname", "carl"));
		user = service.addEntities(creds, new Entity[] { user })[0];
		String fuid = addFile("kept");
		// The standby option is given, but the server is started again after the backup because
		// staying quiescent was not asked for.
		manager.backupDatastore(spec(DatastoreManager.BACKUP_SPEC_LOCATION, dir.getPath(), DatastoreManager.BACKUP_SPEC_FILENAME, "full.zip"),
				spec(DatastoreManager.OPT_SERVER_STATE, "standby"));
		TestDatastore.awaitOperation();
		assertEquals("esp.status.state.complete", status("esp.status.state"));
		assertEquals(ServerState.started, manager.getServerState());

		// Deletes the user and empties the vault so that only the restore can bring back both the
		// entity and the file.
		service.deleteEntities(creds, new Entity[] { user });
		vault().empty();
		assertEquals(0, countUsers("carl"));

		String restored = new File(dir, "restored").getPath();
		// Restores into a directory that did not exist before; the check below shows the vault now
		// points there.
		manager.restoreDatastore(spec(DatastoreManager.BACKUP_SPEC_FILENAME, new File(dir, "full.zip").getPath()),
				spec(DatastoreManager.REPO_SPEC_TYPE, DatastoreManager.REPO_VAULT_TYPE, DatastoreManager.REPO_SPEC_DIR, restored), null, null);
		TestDatastore.awaitOperation();
		assertEquals("esp.status.state.complete", status("esp.status.state"));
		assertEquals(1, countUsers("carl"));
		assertEquals(restored, Vault.getVaultLocation());
		assertEquals("kept", readFile(fuid));
	}

	@Test
	public void moveRepositoryCopiesTheFilesAndRemovesTheOldOnes() throws Exception
	{
		String fuid = addFile("moved");
		RepositoryIF old = vault();
		String target = new File(dir, "moved").getPath();
		manager.moveRepository(spec(DatastoreManager.REPO_SPEC_TYPE, DatastoreManager.REPO_VAULT_TYPE, DatastoreManager.REPO_SPEC_DIR, target), null);
		TestDatastore.awaitOperation();
		assertEquals("esp.status.state.complete", status("esp.status.state"));
		assertEquals(target, Vault.getVaultLocation());
		assertEquals("moved", readFile(fuid));
		// The old repository object must no longer list the fuid, so the move removed the source
		// file.
		assertFalse(old.enumerateFuids(false).contains(fuid));
	}

	@Test
	public void aCancelledBackupLeavesNoFileAndStaysInStandbyWhenAsked() throws Exception
	{
		addFile("any");
		// Holding the manager's monitor keeps the worker from starting before the cancel is asked.
		synchronized (manager)
		{
			manager.backupDatastore(spec(DatastoreManager.BACKUP_SPEC_LOCATION, dir.getPath(), DatastoreManager.BACKUP_SPEC_FILENAME, "cancelled.zip"),
					spec(DatastoreManager.OPT_SERVER_STATE, "standby", DatastoreManager.OPT_STAY_IN_QUIESCENT_MODE, "true"));
			manager.cancelDatastoreOperation();
		}
		TestDatastore.awaitOperation();
		assertEquals("esp.status.state.cancelled", status("esp.status.state"));
		assertFalse(new File(dir, "cancelled.zip").exists());
		assertEquals(ServerState.standby, manager.getServerState());
		// Puts the server back in the started state so that later tests do not run against a
		// server in standby.
		manager.setServerState(ServerState.started);
	}

	@Test
	public void aCreateWithoutADatabaseSpecIsRefusedWhileAnotherOperationRuns() throws Exception
	{
		// Holding the manager's monitor keeps the backup running until the create is refused.
		synchronized (manager)
		{
			// The backup is queued but cannot run while this monitor is held, so the create below
			// meets an operation that is still in progress.
			manager.backupDatastore(spec(DatastoreManager.BACKUP_SPEC_LOCATION, dir.getPath(), DatastoreManager.BACKUP_SPEC_FILENAME, "busy.zip"), null);
			try
			{
				manager.createDatastore(spec(DatastoreManager.REPO_SPEC_TYPE, DatastoreManager.REPO_VAULT_TYPE, DatastoreManager.REPO_SPEC_DIR,
						Vault.getVaultLocation()), null, null);
				fail("The create was started over the running backup.");
			}
			catch (DatastoreOperationFailedException e)
			{
			}
		}
		TestDatastore.awaitOperation();
		// The status still names the backup, which shows the refused create never replaced it.
		assertEquals("esp.status.operation.backupDatastore", status("esp.status.operation"));
		assertEquals("esp.status.state.complete", status("esp.status.state"));
	}

	@Test
	public void aWakeupWithNoNewOperationRunsNothing() throws Exception
	{
		File backup = new File(dir, "once.zip");
		manager.backupDatastore(spec(DatastoreManager.BACKUP_SPEC_LOCATION, dir.getPath(), DatastoreManager.BACKUP_SPEC_FILENAME, backup.getName()), null);
		TestDatastore.awaitOperation();
		assertTrue(backup.delete());
		synchronized (manager)
		{
			// A bare notify wakes the worker without any new request, and the sleep gives it time
			// to act; the backup file must not come back.
			manager.notify();
		}
		Thread.sleep(200);
		TestDatastore.awaitOperation();
		assertFalse(backup.exists());
	}

	@Test
	public void restoreFromAMissingBackupFileEndsInError() throws Exception
	{
		// An absolute path is used so the error message check can match the exact text.
		String missing = new File(dir, "missing.zip").getAbsolutePath();
		manager.restoreDatastore(spec(DatastoreManager.BACKUP_SPEC_FILENAME, missing), null, null, null);
		TestDatastore.awaitOperation();
		assertEquals("esp.status.state.error", status("esp.status.state"));
		assertTrue(status("esp.status.error-message").contains(missing));
	}
}
