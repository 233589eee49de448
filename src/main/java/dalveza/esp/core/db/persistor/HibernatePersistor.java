/*
 * Bundles one instance of each Hibernate part; every getter returns the same field, so callers
 * share one object of each kind for the persistor's life.
 */
package dalveza.esp.core.db.persistor;

/**
 * The persistor on Hibernate: one instance of each part.
 */
public class HibernatePersistor implements PersistorIF
{
	private final DatastoreIF datastore = new HibernateDatastore();
	/**
	 * HibernateSession keeps its state in static fields, so this instance holds none of its own.
	 */
	private final SessionIF session = new HibernateSession();
	private final CommonQueriesIF commonQueries = new HibernateCommonQueries();
	private final QueryIF query = new HibernateQuery();
	private final CrudIF crud = new HibernateCrud();

	@Override
	public DatastoreIF getDatastoreIF()
	{
		return datastore;
	}

	@Override
	public SessionIF getSessionIF()
	{
		return session;
	}

	@Override
	public CommonQueriesIF getCommonQueriesIF()
	{
		return commonQueries;
	}

	@Override
	public QueryIF getQueryIF()
	{
		return query;
	}

	@Override
	public CrudIF getCrudIF()
	{
		return crud;
	}
}
