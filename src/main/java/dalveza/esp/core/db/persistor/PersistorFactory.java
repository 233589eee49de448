package dalveza.esp.core.db.persistor;

/**
 * Hands out the persistor of a type.
 */
public class PersistorFactory
{
	/**
	 * The persistor types.
	 */
	public enum PersistorType
	{
		HIBERNATE_PERSISTOR
	}

	private static final PersistorIF hibernatePersistor = new HibernatePersistor();

	/**
	 * Returns the one persistor of the type.
	 */
	public static PersistorIF getPersistor(PersistorType type)
	{
		return hibernatePersistor;
	}
}
