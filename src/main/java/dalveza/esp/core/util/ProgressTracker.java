package dalveza.esp.core.util;

/**
 * The percent complete of a running datastore operation, set by the operation.
 */
public class ProgressTracker
{
	private volatile int percentComplete;

	/**
	 * Returns the percent complete.
	 */
	public int getPercentComplete()
	{
		return percentComplete;
	}

	/**
	 * Sets the percent complete.
	 */
	public void setPercentComplete(int percentComplete)
	{
		this.percentComplete = percentComplete;
	}
}
