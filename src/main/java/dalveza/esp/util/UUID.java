package dalveza.esp.util;

import java.util.regex.Pattern;

/**
 * Checks and renders the uuids that name entities, files and sessions.
 */
public class UUID
{
	private static final Pattern UUID_PATTERN = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	/**
	 * Returns whether the value is a uuid of the form 8-4-4-4-12 hex digits, in any case.
	 */
	public static boolean isValidUUID(String value)
	{
		return value != null && UUID_PATTERN.matcher(value).matches();
	}

	/**
	 * Returns the bytes as a string of two hex digits each; null for null.
	 */
	public static String fromByteArray(byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (byte b : bytes)
		{
			buf.append(String.format("%02x", b & 0xff));
		}
		return buf.toString();
	}
}
