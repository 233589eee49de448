package dalveza.esp.core.util;

import java.util.concurrent.Semaphore;

/**
 * Lets one critical operation (a datastore operation, a database clean) run at a time.
 */
public class CriticalOperationSemaphore
{
	private static final CriticalOperationSemaphore instance = new CriticalOperationSemaphore();

	private final Semaphore semaphore = new Semaphore(1);

	/**
	 * Returns the one semaphore.
	 */
	public static CriticalOperationSemaphore getInstance()
	{
		return instance;
	}

	/**
	 * Waits until no other holder has it, then takes it.
	 */
	public void lock()
	{
		semaphore.acquireUninterruptibly();
	}

	/**
	 * Gives it back.
	 */
	public void unlock()
	{
		semaphore.release();
	}
}
