package dalveza.esp.core.db.persistor;

/**
 * The definition names that the product gives to the shared entity kinds.
 */
public interface CanonicalNamesIF
{
	/**
	 * Returns the definition name of the product's users.
	 */
	String getCanonicalUserDefname();
}
