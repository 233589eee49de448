package dalveza.esp.core.db.persistor;

import org.hibernate.Session;

/**
 * The thread's Hibernate session and its transaction.
 */
public interface SessionIF
{
	/**
	 * Returns the thread's session, with a transaction begun on first use.
	 */
	Session getCurrentSession();

	/**
	 * Flushes the thread's session.
	 */
	void flushCurrentSession();

	/**
	 * Commits and closes the thread's session, if it has one.
	 */
	void commitCurrentSession();

	/**
	 * Rolls back and closes the thread's session, if it has one.
	 */
	void rollbackCurrentSession();
}
