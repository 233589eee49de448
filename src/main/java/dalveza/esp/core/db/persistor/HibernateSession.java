/*
 * Holds one Hibernate session factory for the whole process and one open session per thread. The
 * factory is built lazily from the esp.database.* preferences and dropped by resetSessionFactory
 * once the settings change. getCurrentSession opens a thread's session with a transaction already
 * begun, and commitCurrentSession or rollbackCurrentSession ends both and clears the slot. The
 * static factory methods are synchronized, so two threads never build a factory at once.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The thread's Hibernate session on the session factory that the esp.database.* settings
 * describe; all SQL of the persistor runs in it.
 */
public class HibernateSession implements SessionIF
{
	/**
	 * Relative path for an H2 file database when no name is set; it is resolved against the
	 * working directory.
	 */
	private static final String DEFAULT_DBNAME = "esp-data/esp";

	/**
	 * Shared by all threads and accessed only through the synchronized static methods.
	 */
	private static SessionFactory sessionFactory;
	/**
	 * Each thread's open session, set by getCurrentSession and cleared on commit or rollback.
	 */
	private static final ThreadLocal<Session> currentSession = new ThreadLocal<Session>();

	/**
	 * Returns the session factory, built from the settings on first use; null when no datastore
	 * has been created.
	 */
	public static synchronized SessionFactory getSessionFactory()
	{
		if (sessionFactory == null && new PreferencesManager().getDefaultPreference(DatastoreManager.DB_SPEC_DRIVER) != null)
		{
			sessionFactory = buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * Closes the session factory, so that the next use builds it from the settings again.
	 */
	public static synchronized void resetSessionFactory()
	{
		if (sessionFactory != null)
		{
			sessionFactory.close();
			sessionFactory = null;
		}
	}

	private static SessionFactory buildSessionFactory()
	{
		PreferencesManager prefs = new PreferencesManager();
		String driver = prefs.getDefaultPreference(DatastoreManager.DB_SPEC_DRIVER);
		String host = prefs.getDefaultPreference(DatastoreManager.DB_SPEC_HOSTNAME);
		String port = prefs.getDefaultPreference(DatastoreManager.DB_SPEC_HOSTPORT);
		String dbname = prefs.getDefaultPreference(DatastoreManager.DB_SPEC_DBNAME);
		String addl = prefs.getDefaultPreference(DatastoreManager.DB_SPEC_ADDLSETTINGS);
		// Host db1 and port 5432 give "db1:5432"; with no port the result is just "db1".
		String hostPort = host + (port == null ? "" : ":" + port);
		// The additional settings are appended to the URL verbatim, so they must carry their own
		// separators in the driver's URL syntax.
		addl = addl == null ? "" : addl;
		Configuration cfg = new Configuration();
		if (DatastoreManager.DB_DRIVER_MYSQL.equals(driver))
		{
			cfg.setProperty("hibernate.connection.driver_class", "org.mariadb.jdbc.Driver");
			cfg.setProperty("hibernate.connection.url", "jdbc:mariadb://" + hostPort + "/" + dbname + addl);
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
		}
		else if (DatastoreManager.DB_DRIVER_POSTGRES.equals(driver))
		{
			cfg.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
			cfg.setProperty("hibernate.connection.url", "jdbc:postgresql://" + hostPort + "/" + dbname + addl);
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
		}
		else if (DatastoreManager.DB_DRIVER_MSSQL.equals(driver))
		{
			cfg.setProperty("hibernate.connection.driver_class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
			cfg.setProperty("hibernate.connection.url", "jdbc:sqlserver://" + hostPort + ";databaseName=" + dbname + addl);
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");
		}
		else
		{
			// Any driver value other than the three named ones falls through to an embedded H2
			// file database.
			String file = new File(dbname == null ? DEFAULT_DBNAME : dbname).getAbsolutePath();
			cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
			cfg.setProperty("hibernate.connection.url", "jdbc:h2:file:" + file + addl);
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
		}
		String user = prefs.getDefaultPreference(DatastoreManager.DB_SPEC_USER);
		String password = prefs.getDefaultPreference(DatastoreManager.DB_SPEC_PASSWORD);
		if (user != null)
		{
			cfg.setProperty("hibernate.connection.username", user);
		}
		if (password != null)
		{
			cfg.setProperty("hibernate.connection.password", password);
		}
		cfg.setProperty("hibernate.connection.pool_size", "10");
		// Autocommit is off, so nothing is written until a session's transaction is committed.
		cfg.setProperty("hibernate.connection.autocommit", "false");
		return cfg.buildSessionFactory();
	}

	@Override
	public Session getCurrentSession()
	{
		Session session = currentSession.get();
		if (session == null)
		{
			SessionFactory factory = getSessionFactory();
			if (factory == null)
			{
				throw new IllegalStateException("No datastore has been created.");
			}
			session = factory.openSession();
			// The transaction begins as soon as the session opens, so every statement on this
			// thread up to the next commit or rollback forms one unit.
			session.beginTransaction();
			currentSession.set(session);
		}
		return session;
	}

	@Override
	public void flushCurrentSession()
	{
		getCurrentSession().flush();
	}

	@Override
	public void commitCurrentSession()
	{
		Session session = currentSession.get();
		if (session != null)
		{
			// The slot is cleared before the commit, so even a failed commit leaves the thread
			// free to open a fresh session, and the session is closed either way.
			currentSession.remove();
			try
			{
				session.getTransaction().commit();
			}
			finally
			{
				session.close();
			}
		}
	}

	@Override
	public void rollbackCurrentSession()
	{
		Session session = currentSession.get();
		if (session != null)
		{
			// Follows the same order as commit; on a thread with no session, both calls do
			// nothing.
			currentSession.remove();
			try
			{
				session.getTransaction().rollback();
			}
			finally
			{
				session.close();
			}
		}
	}
}
