/*
 * Builds, backs up, restores and relocates the datastore. Each public operation method returns a
 * DatastoreOperationIF whose run reports progress and its end state to the DatastoreManager
 * singleton. Create and restore first write the repository and database specs into the settings,
 * which resets the shared session factory. They then issue DDL built by tableColumns on the
 * thread's session. Backup and restore share one zip layout, with serialized row lists under
 * "tables/" and vault files under "vault/", and both walk the tables in the same tableColumns
 * order. Every path that runs SQL rolls back the thread's session on failure or cancel, so the
 * next call starts a fresh one.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.db.persistor.Schema.EntityDef;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.manager.DatastoreOperation.DatastoreOperationIF;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.util.ProgressTracker;
import dalveza.esp.dto.Attribute;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.hibernate.SessionFactory;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.jdbc.Work;

/**
 * The datastore on Hibernate: its connections, its tables and the operations the datastore
 * manager runs on it.
 */
public class HibernateDatastore implements DatastoreIF
{
	/**
	 * Settings whose key starts with this belong to the database spec, and all of them are
	 * replaced when a new spec is applied.
	 */
	private static final String DB_SPEC_PREFIX = "esp.database.";
	/**
	 * Zip entry prefixes: an entry name is a prefix plus a table name or a vault fuid, and restore
	 * strips the vault prefix again to get the fuid back.
	 */
	private static final String TABLE_ENTRY = "tables/";
	private static final String VAULT_ENTRY = "vault/";

	/**
	 * Reaches through Hibernate's implementor interface for the JDBC connection provider; the
	 * result is null while no driver setting exists, since no factory is built then.
	 */
	@Override
	public ConnectionProvider getConnectionProvider()
	{
		SessionFactory factory = HibernateSession.getSessionFactory();
		return factory == null ? null : ((SessionFactoryImplementor) factory).getConnectionProvider();
	}

	@Override
	public DatastoreOperationIF createDatastoreOperation(final PersistorIF persistor, final Attribute[] repositorySpec,
			final Attribute[] databaseSpec, Attribute[] options)
	{
		// Nothing happens until run is called, so the captured specs are only read at that point.
		return new DatastoreOperationIF()
		{
			public void run(ConnectionProvider connectionProvider, ProgressTracker progressTracker) throws Exception
			{
				DatastoreManager manager = DatastoreManager.getInstance();
				try
				{
					// The settings are written before the cancel check, so a cancel at 30 percent
					// leaves the new settings applied but no tables created.
					applyRepositorySpec(repositorySpec);
					applyDatabaseSpec(databaseSpec);
					// Fixed milestones: 30 once the settings are written and 100 once the tables
					// exist.
					progressTracker.setPercentComplete(30);
					if (manager.isCancelled())
					{
						manager.setCancelled();
						return;
					}
					createTables(persistor);
					progressTracker.setPercentComplete(100);
					manager.setCompleted();
				}
				catch (Exception e)
				{
					// Drops the thread's session so that its transaction is not reused by the next
					// call on this thread.
					persistor.getSessionIF().rollbackCurrentSession();
					manager.setCompletedInError("Create datastore failed: ", e);
				}
			}
		};
	}

	/**
	 * Points vault.home at the directory of the spec, if it names one.
	 */
	public static void applyRepositorySpec(Attribute[] repositorySpec)
	{
		// When the spec names the directory more than once, the last value wins (see specValue).
		String dir = specValue(repositorySpec, DatastoreManager.REPO_SPEC_DIR);
		if (dir != null)
		{
			Vault.setVaultLocation(dir);
		}
	}

	/**
	 * Replaces the esp.database.* settings with those of the spec, if it has any, and makes the
	 * session factory be built from them again.
	 */
	public static void applyDatabaseSpec(Attribute[] databaseSpec)
	{
		// A null or empty spec keeps the current settings, but the factory is still reset below.
		if (databaseSpec != null && databaseSpec.length > 0)
		{
			PreferencesManager prefs = new PreferencesManager();
			// The keys are read from the saved preferences file, so every esp.database.* key is
			// dropped, including ones the new spec leaves out; a spec with only a driver and a
			// host thus clears an older user and password.
			for (Object key : PreferencesManager.load(PreferencesManager.getPreferencesFile()).keySet())
			{
				if (key.toString().startsWith(DB_SPEC_PREFIX))
				{
					prefs.removeDefaultPreference(key.toString());
				}
			}
			for (Attribute attr : databaseSpec)
			{
				prefs.addDefaultPreference(attr.getName(), attr.getValue());
			}
		}
		// Runs in every case, so the next getSessionFactory call builds from whatever settings are
		// now in place.
		HibernateSession.resetSessionFactory();
	}

	/**
	 * Returns the value of the named spec attribute, null when the spec has none.
	 */
	public static String specValue(Attribute[] spec, String name)
	{
		String value = null;
		if (spec != null)
		{
			for (Attribute attr : spec)
			{
				// There is no break, so with duplicate names the last match is kept: [dir=a,
				// dir=b] gives "b".
				if (name.equals(attr.getName()))
				{
					value = attr.getValue();
				}
			}
		}
		return value;
	}

	/**
	 * Returns the DDL of every table: the entity and relation tables of the schema and the plain
	 * tables beside them.
	 */
	static Map<String, String> tableColumns()
	{
		// MySQL gets TEXT for free-text columns and every other driver gets VARCHAR(4000); guids,
		// keys and type codes use the short VARCHAR(64).
		String text = DatastoreManager.DB_DRIVER_MYSQL.equals(new PreferencesManager().getDefaultPreference(DatastoreManager.DB_SPEC_DRIVER))
				? "TEXT" : "VARCHAR(4000)";
		String key = "VARCHAR(64)";
		// Insertion order is kept, so creation, backup and restore all visit the entity tables
		// first, in schema order, and then the fixed tables.
		Map<String, String> tables = new LinkedHashMap<String, String>();
		for (EntityDef def : Schema.getInstance().getEntityDefs())
		{
			// Every entity table has the same three leading columns, then one text column per
			// attribute with inherited attributes first, named by Schema.toSqlName; for example,
			// attribute "display-name" becomes column display_name.
			StringBuffer cols = new StringBuffer("id BIGINT PRIMARY KEY, guid " + key + " NOT NULL, version INT NOT NULL");
			for (String attr : def.getAttributeNames())
			{
				cols.append(", ").append(Schema.toSqlName(attr)).append(" ").append(text);
			}
			tables.put(def.getTableName(), cols.toString());
			for (String relation : def.getRelationNames())
			{
				// Each relation gets its own link table of id pairs, named by
				// getRelationTableName, which shortens names longer than 63 characters.
				tables.put(def.getRelationTableName(relation), "eid1 BIGINT NOT NULL, eid2 BIGINT NOT NULL");
			}
		}
		// Holds the named counters; createTables seeds "id" and "change" at 0.
		tables.put(Sql.COUNTER_TABLE, "name " + key + " PRIMARY KEY, counter_value BIGINT NOT NULL");
		tables.put(Sql.CHANGE_TABLE, "change_sequence BIGINT PRIMARY KEY, guid " + key + ", entity_def " + text
				+ ", change_type " + key + ", version INT, change_time BIGINT");
		tables.put(Sql.ACCESS_CONTROL_TABLE, "guid " + key + " PRIMARY KEY, subject " + key + ", action " + text
				+ ", target_scope " + text + ", target_scope_int INT, target_def_name " + text + ", target_guid " + key
				+ ", target_grantable_action " + text + ", grant_flag VARCHAR(1)");
		tables.put(Sql.IDENTITY_SERVICE_TABLE, "uuid " + key + " PRIMARY KEY, name " + text + ", service_type " + key
				+ ", ldap_url " + text + ", use_ldaps VARCHAR(1), login_dn " + text + ", credential " + text
				+ ", kerberos_realm " + text + ", default_search_base " + text + ", delete_missing_users VARCHAR(1)");
		tables.put(Sql.IDENTITY_MAPPING_TABLE, "uuid " + key + " PRIMARY KEY, identity_service_uuid " + key
				+ ", target_group_guid " + key + ", dirty VARCHAR(1)");
		tables.put(Sql.IDENTITY_ENTRY_TABLE, "mapping_uuid " + key + " NOT NULL, source_dn " + text + ", source_uuid " + text
				+ ", source_type INT, role_override_guid " + key + ", mapping_order INT");
		return tables;
	}

	/**
	 * Creates every table that does not exist yet and the counters, in one committed session.
	 */
	public static void createTables(PersistorIF persistor)
	{
		// Built once outside the callback and read by the anonymous Work class, which is why it is
		// final.
		final Map<String, String> tables = tableColumns();
		// doWork passes the session's own JDBC connection to the callback, the same session that
		// the commit at the end of this method finishes.
		persistor.getSessionIF().getCurrentSession().doWork(new Work()
		{
			public void execute(Connection connection) throws SQLException
			{
				DatabaseMetaData meta = connection.getMetaData();
				Statement statement = connection.createStatement();
				try
				{
					for (Map.Entry<String, String> table : tables.entrySet())
					{
						// Only missing tables are created, so a rerun keeps existing data and the
						// existing column layout; a table whose definition has changed is not
						// altered.
						if (!exists(meta, connection.getCatalog(), table.getKey()))
						{
							statement.executeUpdate("CREATE TABLE " + table.getKey() + " (" + table.getValue() + ")");
						}
					}
				}
				finally
				{
					// One statement serves all CREATE TABLE calls and is closed even when one of
					// them fails.
					statement.close();
				}
			}
		});
		// Seeds each of the two counters at 0 only when no row for its name exists, so a rerun
		// keeps the counts already reached.
		for (String counter : new String[] { "id", "change" })
		{
			if (Sql.list("SELECT counter_value FROM " + Sql.COUNTER_TABLE + " WHERE name = ?", counter).isEmpty())
			{
				Sql.update("INSERT INTO " + Sql.COUNTER_TABLE + " (name, counter_value) VALUES (?, ?)", counter, 0L);
			}
		}
		// The commit also ends the thread's session, so later calls open a new one.
		persistor.getSessionIF().commitCurrentSession();
	}

	private static boolean exists(DatabaseMetaData meta, String catalog, String table) throws SQLException
	{
		// Looks up the name as given and then upper-cased, since databases such as H2 store
		// unquoted names in upper case; font__x is also looked for as FONT__X.
		for (String name : new String[] { table, table.toUpperCase() })
		{
			ResultSet rs = meta.getTables(catalog, null, name, null);
			try
			{
				if (rs.next())
				{
					return true;
				}
			}
			finally
			{
				// Each metadata result set is closed before the next lookup or the return.
				rs.close();
			}
		}
		return false;
	}

	@Override
	public DatastoreOperationIF backupDatastoreOperation(final PersistorIF persistor, final Attribute[] backupSpec, final Attribute[] options)
	{
		return new DatastoreOperationIF()
		{
			public void run(ConnectionProvider connectionProvider, ProgressTracker progressTracker) throws Exception
			{
				DatastoreManager manager = DatastoreManager.getInstance();
				// Only the exact value "standby" of the server-state option puts the server into
				// standby for the backup.
				boolean standby = DatastoreManager.ServerState.standby.toString().equals(specValue(options, DatastoreManager.OPT_SERVER_STATE));
				File file = null;
				ZipOutputStream zip = null;
				try
				{
					if (standby)
					{
						manager.setServerState(DatastoreManager.ServerState.standby);
					}
					// A missing location yields a file name relative to the working directory,
					// because java.io.File treats a null parent that way.
					file = backupFile(backupSpec);
					zip = new ZipOutputStream(new FileOutputStream(file));
					Set<String> tables = tableColumns().keySet();
					int done = 0;
					for (String table : tables)
					{
						if (cancelled(persistor))
						{
							return;
						}
						zip.putNextEntry(new ZipEntry(TABLE_ENTRY + table));
						// The object stream is flushed but not closed, because closing it would
						// close the zip stream underneath.
						ObjectOutputStream out = new ObjectOutputStream(zip);
						out.writeObject(rows(table));
						out.flush();
						zip.closeEntry();
						// Tables take the first half of the range: after 3 of 12 tables, 3 * 50 /
						// 12 gives 12 percent by integer division.
						progressTracker.setPercentComplete(++done * 50 / tables.size());
					}
					// Ends the session used to read the tables before the vault files are copied.
					persistor.getSessionIF().commitCurrentSession();
					RepositoryIF vault = RepositoryFactoryOutlet.getServerRepository();
					Set<String> fuids = vault.enumerateFuids(true);
					done = 0;
					for (String fuid : fuids)
					{
						if (cancelled(persistor))
						{
							return;
						}
						// Vault files are copied byte for byte into the zip under their fuid.
						zip.putNextEntry(new ZipEntry(VAULT_ENTRY + fuid));
						InputStream in = vault.getFile(fuid);
						try
						{
							IOUtils.copy(in, zip);
						}
						finally
						{
							in.close();
						}
						zip.closeEntry();
						// Files take the second half: with 4 files, the second gives 50 + 2 * 50 /
						// 4 = 75; an empty vault skips the loop, so there is no division by zero.
						progressTracker.setPercentComplete(50 + ++done * 50 / fuids.size());
					}
					zip.close();
					// Nulled after a successful close so that the finally block does not delete
					// the finished archive.
					zip = null;
					progressTracker.setPercentComplete(100);
					manager.setCompleted();
				}
				catch (Exception e)
				{
					persistor.getSessionIF().rollbackCurrentSession();
					manager.setCompletedInError("Backup datastore failed: ", e);
				}
				finally
				{
					// zip is still set here only after a cancel or a failure, and the partial
					// archive is then closed and deleted.
					if (zip != null)
					{
						zip.close();
						file.delete();
					}
					// After a standby backup the server returns to started, unless the
					// stay-in-quiescent option is exactly "true".
					if (standby && !"true".equals(specValue(options, DatastoreManager.OPT_STAY_IN_QUIESCENT_MODE)))
					{
						manager.setServerState(DatastoreManager.ServerState.started);
					}
				}
			}
		};
	}

	@Override
	public DatastoreOperationIF restoreDatastoreOperation(final PersistorIF persistor, final Attribute[] backupSpec, final Attribute[] repositorySpec,
			final Attribute[] databaseSpec, Attribute[] options)
	{
		return new DatastoreOperationIF()
		{
			public void run(ConnectionProvider connectionProvider, ProgressTracker progressTracker) throws Exception
			{
				DatastoreManager manager = DatastoreManager.getInstance();
				ZipFile zip = null;
				try
				{
					File file = backupFile(backupSpec);
					// Checked before any setting or table is touched, so a wrong path leaves the
					// datastore as it was.
					if (!file.isFile())
					{
						manager.setCompletedInError("The backup file " + file.getAbsolutePath() + " does not exist.");
						return;
					}
					zip = new ZipFile(file);
					// This first cancel check comes before the specs are applied, so a cancel here
					// changes nothing.
					if (cancelled(persistor))
					{
						return;
					}
					applyRepositorySpec(repositorySpec);
					applyDatabaseSpec(databaseSpec);
					// Makes sure every table of the current schema exists before rows are loaded
					// into it.
					createTables(persistor);
					progressTracker.setPercentComplete(20);
					if (cancelled(persistor))
					{
						return;
					}
					Set<String> tables = tableColumns().keySet();
					// Every table is emptied before any is filled, so rows present before the
					// restore never mix with the backup's rows.
					for (String table : tables)
					{
						Sql.update("DELETE FROM " + table);
					}
					for (String table : tables)
					{
						// The archive needs an entry for each table; a table it lacks throws here,
						// and the catch below rolls the session back.
						insertRows(table, zip.getInputStream(zip.getEntry(TABLE_ENTRY + table)));
					}
					// The deletes and inserts of all tables are committed together in one step.
					persistor.getSessionIF().commitCurrentSession();
					progressTracker.setPercentComplete(60);
					RepositoryIF vault = RepositoryFactoryOutlet.getServerRepository();
					// The vault is emptied only after the table data is committed, then refilled
					// from every "vault/" entry with the prefix removed to get the fuid.
					vault.empty();
					for (ZipEntry entry : Collections.list(zip.entries()))
					{
						if (entry.getName().startsWith(VAULT_ENTRY))
						{
							InputStream in = zip.getInputStream(entry);
							try
							{
								vault.addFile(entry.getName().substring(VAULT_ENTRY.length()), true, in);
							}
							finally
							{
								in.close();
							}
						}
					}
					progressTracker.setPercentComplete(100);
					manager.setCompleted();
				}
				catch (Exception e)
				{
					persistor.getSessionIF().rollbackCurrentSession();
					manager.setCompletedInError("Restore datastore failed: ", e);
				}
				finally
				{
					if (zip != null)
					{
						// Once opened, the archive is closed on every path, including a cancel or
						// a failure.
						zip.close();
					}
				}
			}
		};
	}

	@Override
	public DatastoreOperationIF moveRepositoryDatastoreOperation(final PersistorIF persistor, final Attribute[] repositorySpec, Attribute[] options)
	{
		return new DatastoreOperationIF()
		{
			public void run(ConnectionProvider connectionProvider, ProgressTracker progressTracker) throws Exception
			{
				DatastoreManager manager = DatastoreManager.getInstance();
				try
				{
					// Files are read from the current server repository and written to a new vault
					// at the spec's directory.
					RepositoryIF source = RepositoryFactoryOutlet.getServerRepository();
					RepositoryIF target = new Vault(specValue(repositorySpec, DatastoreManager.REPO_SPEC_DIR));
					Set<String> fuids = source.enumerateFuids(false);
					List<String> copied = new ArrayList<String>();
					for (String fuid : fuids)
					{
						// A cancel removes the files already copied, so the target keeps nothing
						// from this run, and the source is left untouched.
						if (cancelled(persistor))
						{
							removeFiles(target, copied);
							return;
						}
						InputStream in = source.getFile(fuid);
						try
						{
							target.addFile(fuid, true, in);
						}
						finally
						{
							in.close();
						}
						copied.add(fuid);
						// Copying takes 90 percent: 3 of 10 files gives 3 * 90 / 10 = 27.
						progressTracker.setPercentComplete(copied.size() * 90 / fuids.size());
					}
					// The vault is pointed at the new directory only after every file is copied,
					// and only then are the originals deleted.
					applyRepositorySpec(repositorySpec);
					removeFiles(source, fuids);
					progressTracker.setPercentComplete(100);
					manager.setCompleted();
				}
				catch (Exception e)
				{
					// This operation runs no SQL, so unlike the other operations it has no session
					// to roll back.
					manager.setCompletedInError("Move repository failed: ", e);
				}
			}
		};
	}

	/**
	 * Rolls back the thread's session and marks the operation cancelled, if a cancel was asked for.
	 */
	private static boolean cancelled(PersistorIF persistor)
	{
		// Callers return as soon as this reports true, so work stops at the point of the check.
		DatastoreManager manager = DatastoreManager.getInstance();
		if (!manager.isCancelled())
		{
			return false;
		}
		persistor.getSessionIF().rollbackCurrentSession();
		manager.setCancelled();
		return true;
	}

	/**
	 * Returns the backup file of the spec: its file name in its location, else in the working
	 * directory.
	 */
	private static File backupFile(Attribute[] backupSpec)
	{
		return new File(specValue(backupSpec, DatastoreManager.BACKUP_SPEC_LOCATION), specValue(backupSpec, DatastoreManager.BACKUP_SPEC_FILENAME));
	}

	/**
	 * Returns every row of a table, big integers as longs so that they bind again.
	 */
	private static ArrayList<Object[]> rows(String table)
	{
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// The rows come from a native SELECT *, so their values follow the table's column order,
		// which insertRows relies on.
		for (Object row : Sql.list("SELECT * FROM " + table))
		{
			Object[] values = (Object[]) row;
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] instanceof BigInteger)
				{
					values[i] = ((BigInteger) values[i]).longValue();
				}
			}
			rows.add(values);
		}
		return rows;
	}

	/**
	 * Inserts the rows that rows() wrote to the stream into a table.
	 */
	private static void insertRows(String table, InputStream in) throws Exception
	{
		ObjectInputStream rows = new ObjectInputStream(in);
		try
		{
			// The stream holds one serialized list per table, as rows() wrote it.
			for (Object row : (List<?>) rows.readObject())
			{
				Object[] values = (Object[]) row;
				// There is one placeholder per stored value and no column list, so values bind by
				// position: a row of 3 values gives INSERT INTO t VALUES (?, ?, ?). The table must
				// therefore have the same column order it had when it was backed up.
				StringBuffer sql = new StringBuffer("INSERT INTO " + table + " VALUES (?");
				for (int i = 1; i < values.length; i++)
				{
					sql.append(", ?");
				}
				Sql.update(sql.append(")").toString(), values);
			}
		}
		finally
		{
			rows.close();
		}
	}

	/**
	 * Deletes the files of the given fuids from a repository.
	 */
	private static void removeFiles(RepositoryIF repository, Collection<String> fuids) throws Exception
	{
		// deleteFiles takes one map per file, each with a single "fuid" key; the array is sized to
		// the collection and filled in its iteration order.
		Map<?, ?>[] specs = new Map<?, ?>[fuids.size()];
		int i = 0;
		for (String fuid : fuids)
		{
			specs[i++] = Collections.singletonMap("fuid", fuid);
		}
		repository.deleteFiles(specs);
	}
}
