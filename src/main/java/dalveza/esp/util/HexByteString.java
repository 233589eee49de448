package dalveza.esp.util;

/**
 * Renders binary values, such as an objectGUID, as escaped hex text for LDAP filters.
 */
public class HexByteString
{
	private byte[] bytes;

	/**
	 * Wraps the bytes.
	 */
	public HexByteString(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * Returns each byte as the prefix followed by two hex digits, e.g. "\0a\ff" for prefix "\".
	 */
	public String getEscapedHexString(String prefix)
	{
		StringBuffer buf = new StringBuffer();
		for (byte b : bytes)
		{
			buf.append(prefix).append(String.format("%02x", b & 0xff));
		}
		return buf.toString();
	}
}
