package dalveza.esp.core.service;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.SessionIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

/**
 * One call of a web method: runs doIt in the thread's session, commits it on success and rolls it
 * back on failure.
 *
 * @param <I> the input type
 * @param <O> the output type
 */
public abstract class ServiceMethod<I, O>
{
	protected Credentials creds;
	protected I inputObject;
	protected String msg;

	/**
	 * Creates the call with its credentials, input and log label.
	 */
	public ServiceMethod(Credentials creds, I inputObject, String msg)
	{
		this.creds = creds;
		this.inputObject = inputObject;
		this.msg = msg;
	}

	/**
	 * Does the work of the call.
	 */
	public abstract O doIt() throws Exception;

	/**
	 * Logs the label, runs doIt and commits; on failure rolls back and throws an EspException.
	 */
	public O invokeServiceMethod() throws EspException
	{
		CoreServiceLog.debug(msg);
		SessionIF session = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR).getSessionIF();
		try
		{
			O result = doIt();
			session.commitCurrentSession();
			return result;
		}
		catch (Exception e)
		{
			session.rollbackCurrentSession();
			CoreServiceLog.debug(msg + " failed", e);
			if (e instanceof EspException)
			{
				throw (EspException) e;
			}
			throw new EspException(e.getMessage(), e);
		}
	}
}
