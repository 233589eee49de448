package dalveza.esp.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The server's settings: a properties file named by the system property esp.preferences
 * (default esp.properties in the working directory), read at each use.
 */
public class PreferencesManager
{
	/**
	 * Returns the settings file.
	 */
	public static File getPreferencesFile()
	{
		return new File(System.getProperty("esp.preferences", "esp.properties"));
	}

	/**
	 * Returns the value of a setting, null when it is not set.
	 */
	public String getDefaultPreference(String key)
	{
		return load(getPreferencesFile()).getProperty(key);
	}

	/**
	 * Sets a setting and writes the file.
	 */
	public synchronized void addDefaultPreference(String key, String value)
	{
		Properties props = load(getPreferencesFile());
		props.setProperty(key, value);
		store(props, getPreferencesFile());
	}

	/**
	 * Removes a setting and writes the file.
	 */
	public synchronized void removeDefaultPreference(String key)
	{
		Properties props = load(getPreferencesFile());
		props.remove(key);
		store(props, getPreferencesFile());
	}

	/**
	 * Reads a properties file; an empty set when it does not exist.
	 */
	public static Properties load(File file)
	{
		Properties props = new Properties();
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				props.load(in);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return props;
	}

	/**
	 * Writes a properties file.
	 */
	public static void store(Properties props, File file)
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			props.store(out, null);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
