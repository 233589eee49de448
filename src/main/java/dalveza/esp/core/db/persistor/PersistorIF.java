package dalveza.esp.core.db.persistor;

/**
 * The persistence layer: the datastore, the thread's session, the common queries, the query
 * terms and the create / update / delete calls.
 */
public interface PersistorIF
{
	/**
	 * Returns the datastore part.
	 */
	DatastoreIF getDatastoreIF();

	/**
	 * Returns the session part.
	 */
	SessionIF getSessionIF();

	/**
	 * Returns the common queries.
	 */
	CommonQueriesIF getCommonQueriesIF();

	/**
	 * Returns the query-term and query-by-example queries.
	 */
	QueryIF getQueryIF();

	/**
	 * Returns the create / update / delete calls.
	 */
	CrudIF getCrudIF();
}
