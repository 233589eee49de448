package dalveza.esp.core.repository;

import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.repository.exception.UnknownFileException;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.exception.RequiredParameterNotFoundException;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * A store of files named by fuid.
 */
public interface RepositoryIF
{
	/**
	 * Prepares space for uploads and returns the upload URL of each fuid.
	 */
	Map prepareUploads(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, InternalRepositoryException;

	/**
	 * Checks uploaded files and returns, per fuid, whether each is good.
	 */
	Map verifyUploads(Map[] fileSpecs, boolean strictAssetChecking) throws InvalidUuidException, RequiredParameterNotFoundException,
			UnknownFileException;

	/**
	 * Deletes prepared uploads.
	 */
	void abortUploads(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException;

	/**
	 * Deletes files and returns, per fuid, whether each was deleted.
	 */
	Map deleteFiles(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException;

	/**
	 * Deletes every file; false when that failed.
	 */
	boolean empty();

	/**
	 * Returns the fuids of every stored file.
	 */
	Set<String> enumerateFuids(boolean sorted) throws InternalRepositoryException;

	/**
	 * Stores a file.
	 */
	void addFile(String fuid, boolean overwriteExistingFile, InputStream is) throws InternalRepositoryException, InvalidUuidException;

	/**
	 * Opens a stored file.
	 */
	InputStream getFile(String fuid) throws InternalRepositoryException, InvalidUuidException;
}
