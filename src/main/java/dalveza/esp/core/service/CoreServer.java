package dalveza.esp.core.service;

import dalveza.esp.core.manager.BonjourManager;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.JBossPortConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.xml.ws.Endpoint;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the core server: the datastore manager, the SOAP endpoint on /core, the vault's uploads
 * and downloads on /vault and the Bonjour advertising.
 */
public class CoreServer
{
	private static final String FUID_PARAM = "fuid=";

	/**
	 * Starts the server; it stops when the JVM exits.
	 */
	public static void main(String[] args) throws Exception
	{
		final HttpServer server = start();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				BonjourManager.getInstance().shutDown();
				server.stop(0);
			}
		});
	}

	/**
	 * Starts the datastore manager, creates the datastore on first start, serves the endpoint and
	 * the vault on the configured port, advertises the server and returns its HTTP server.
	 */
	public static HttpServer start() throws Exception
	{
		DatastoreManager manager = startManager();
		if (new PreferencesManager().getDefaultPreference(DatastoreManager.DB_SPEC_DRIVER) == null)
		{
			manager.createDatastore(new Attribute[] { new Attribute(DatastoreManager.REPO_SPEC_TYPE, DatastoreManager.REPO_VAULT_TYPE),
					new Attribute(DatastoreManager.REPO_SPEC_DIR, Vault.getVaultLocation()) },
					new Attribute[] { new Attribute(DatastoreManager.DB_SPEC_DRIVER, DatastoreManager.DB_DRIVER_EMBEDDED) }, null);
			awaitManager(manager);
		}

		int port = JBossPortConfigurator.getHttpPort();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		Endpoint.create(new CoreServiceImpl()).publish(server.createContext("/core"));
		server.createContext("/vault", new VaultHandler());
		RepositoryFactoryOutlet.setHost("localhost:" + port);
		server.start();
		BonjourManager.getInstance().startUp();
		return server;
	}

	/**
	 * Starts the datastore manager's thread, if it has not run yet.
	 */
	static DatastoreManager startManager()
	{
		DatastoreManager manager = DatastoreManager.getInstance();
		synchronized (manager)
		{
			if (manager.getState() == Thread.State.NEW)
			{
				manager.start();
			}
		}
		return manager;
	}

	/**
	 * Waits until no datastore operation runs and the manager waits for the next one.
	 */
	static void awaitManager(DatastoreManager manager) throws InterruptedException
	{
		while (manager.getOperationState() == DatastoreManager.State.STATE_RUNNING || manager.getState() != Thread.State.WAITING)
		{
			Thread.sleep(10);
		}
	}

	/**
	 * Stores the body of a PUT in the vault and sends the file of a GET, named by the query's fuid.
	 */
	private static class VaultHandler implements HttpHandler
	{
		public void handle(HttpExchange exchange) throws IOException
		{
			String query = exchange.getRequestURI().getQuery();
			String fuid = query.substring(query.indexOf(FUID_PARAM) + FUID_PARAM.length());
			try
			{
				if ("PUT".equals(exchange.getRequestMethod()))
				{
					RepositoryFactoryOutlet.getServerRepository().addFile(fuid, true, exchange.getRequestBody());
					exchange.sendResponseHeaders(200, -1);
				}
				else
				{
					try (InputStream in = RepositoryFactoryOutlet.getServerRepository().getFile(fuid);
							OutputStream out = exchange.getResponseBody())
					{
						exchange.sendResponseHeaders(200, 0);
						IOUtils.copy(in, out);
					}
				}
			}
			catch (InvalidUuidException e)
			{
				exchange.sendResponseHeaders(404, -1);
			}
			catch (InternalRepositoryException e)
			{
				exchange.sendResponseHeaders(500, -1);
			}
			finally
			{
				exchange.close();
			}
		}
	}
}
