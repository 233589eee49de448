package dalveza.esp.state;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Keeps the server's access state and last tracked state in esp-state.properties beside the
 * settings file.
 */
public class StateManager
{
	private static final String ACCESS_STATE = "server.access.state";
	private static final String LAST_TRACKED_STATE = "server.last.tracked.state";
	private static final StateManager instance = new StateManager();

	/**
	 * Returns the one state manager.
	 */
	public static StateManager getInstance()
	{
		return instance;
	}

	private File getStateFile()
	{
		File prefs = PreferencesManager.getPreferencesFile().getAbsoluteFile();
		return new File(prefs.getParentFile(), "esp-state.properties");
	}

	/**
	 * Returns the access state, null when the server is started.
	 */
	public synchronized String getServerAccessState() throws IOException
	{
		try
		{
			return PreferencesManager.load(getStateFile()).getProperty(ACCESS_STATE);
		}
		catch (UncheckedIOException e)
		{
			throw e.getCause();
		}
	}

	/**
	 * Sets the access state; null for started.
	 */
	public synchronized void setServerAccessState(State state)
	{
		Properties props = PreferencesManager.load(getStateFile());
		if (state == null)
		{
			props.remove(ACCESS_STATE);
		}
		else
		{
			props.setProperty(ACCESS_STATE, state.toString());
		}
		PreferencesManager.store(props, getStateFile());
	}

	/**
	 * Records the last state the server was put in.
	 */
	public synchronized void setLastTrackedState(String state)
	{
		Properties props = PreferencesManager.load(getStateFile());
		props.setProperty(LAST_TRACKED_STATE, state);
		PreferencesManager.store(props, getStateFile());
	}
}
