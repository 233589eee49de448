package dalveza.esp.core.repository;

import dalveza.esp.exception.InvalidUuidException;

/**
 * Maps a fuid to the relative path of its file in the vault, and back.
 */
public interface VaultMappingStrategy
{
	/**
	 * Returns the relative path of the file for the fuid.
	 */
	String UrlForFuid(String fuid) throws InvalidUuidException;

	/**
	 * Returns the fuid of the file at the relative path.
	 */
	String FuidForUrl(String url);
}
