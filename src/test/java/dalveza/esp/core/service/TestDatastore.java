package dalveza.esp.core.service;

import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;

import java.io.File;
import java.nio.file.Files;

/**
 * Makes a fresh embedded datastore, settings file and vault in a temp directory, through
 * DatastoreManager as the server does.
 */
public class TestDatastore
{
	/**
	 * Points the settings at a new temp directory, creates the datastore there and returns the
	 * directory.
	 */
	public static File create() throws Exception
	{
		File dir = Files.createTempDirectory("esp").toFile();
		System.setProperty("esp.preferences", new File(dir, "esp.properties").getPath());
		DatastoreManager manager = CoreServer.startManager();
		manager.createDatastore(new Attribute[] { new Attribute(DatastoreManager.REPO_SPEC_TYPE, DatastoreManager.REPO_VAULT_TYPE),
				new Attribute(DatastoreManager.REPO_SPEC_DIR, new File(dir, "vault").getPath()) },
				new Attribute[] { new Attribute(DatastoreManager.DB_SPEC_DRIVER, DatastoreManager.DB_DRIVER_EMBEDDED),
						new Attribute(DatastoreManager.DB_SPEC_DBNAME, new File(dir, "db").getPath()) }, null);
		awaitOperation();
		return dir;
	}

	/**
	 * Waits until the running datastore operation has ended and the manager waits for the next.
	 */
	public static void awaitOperation() throws InterruptedException
	{
		CoreServer.awaitManager(DatastoreManager.getInstance());
	}

	/**
	 * Makes an entity of the definition with the attribute names and values given in turn.
	 */
	public static Entity entity(String def, String... attrs)
	{
		Entity e = new Entity();
		e.setEntityDef(def);
		for (int i = 0; i < attrs.length; i += 2)
		{
			e.addAttribute(new Attribute(attrs[i], attrs[i + 1]));
		}
		return e;
	}
}
