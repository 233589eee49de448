package dalveza.esp.core.db.persistor;

import dalveza.esp.core.manager.DatastoreOperation.DatastoreOperationIF;
import dalveza.esp.dto.Attribute;

import org.hibernate.connection.ConnectionProvider;

/**
 * The datastore: its connections and the operations the datastore manager runs on it.
 */
public interface DatastoreIF
{
	/**
	 * Returns the connection provider of the current session factory.
	 */
	ConnectionProvider getConnectionProvider();

	/**
	 * Makes the operation that creates the datastore.
	 */
	DatastoreOperationIF createDatastoreOperation(PersistorIF persistor, Attribute[] repositorySpec, Attribute[] databaseSpec,
			Attribute[] options);

	/**
	 * Makes the operation that backs up the datastore.
	 */
	DatastoreOperationIF backupDatastoreOperation(PersistorIF persistor, Attribute[] backupSpec, Attribute[] options);

	/**
	 * Makes the operation that restores a backup.
	 */
	DatastoreOperationIF restoreDatastoreOperation(PersistorIF persistor, Attribute[] backupSpec, Attribute[] repositorySpec,
			Attribute[] databaseSpec, Attribute[] options);

	/**
	 * Makes the operation that moves the file repository.
	 */
	DatastoreOperationIF moveRepositoryDatastoreOperation(PersistorIF persistor, Attribute[] repositorySpec, Attribute[] options);
}
