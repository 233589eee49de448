package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

/**
 * Reads the server's HTTP port from the setting server.http.port (default 8080).
 */
public class JBossPortConfigurator
{
	private static final String HTTP_PORT_KEY = "server.http.port";
	private static final int DEFAULT_HTTP_PORT = 8080;

	/**
	 * Returns the HTTP port; ConfigException when the setting is not a number.
	 */
	public static int getHttpPort() throws ConfigException
	{
		String value = new PreferencesManager().getDefaultPreference(HTTP_PORT_KEY);
		if (value == null)
		{
			return DEFAULT_HTTP_PORT;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ConfigException("The setting " + HTTP_PORT_KEY + " is not a number: " + value, e);
		}
	}
}
