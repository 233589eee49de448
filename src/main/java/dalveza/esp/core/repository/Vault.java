package dalveza.esp.core.repository;

import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.repository.exception.UnknownFileException;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.exception.RequiredParameterNotFoundException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.UUID;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

/**
 * <p>File based repository.</p>
 * 
 * Once created, the Vault creates a directory at the "root" location, and creates all new
 * files underneath the root at the path given by its mapping strategy; with the default strategy:
 * <br> [first char of uuid]/[second char of uuid]/[third char of uuid]/[fourth char of uuid]/[full uuid]
 */
public class Vault implements RepositoryIF {

    private static final String SERVLET_STEM = "/vault";
    private static final String VAULT_LOCATION_PREFERENCE_KEY = "vault.home";
    private static final String DEFAULT_HOST = "localhost:8080";
    protected String root;
    private String host;
    private VaultMappingStrategy mapper;

    /**
     * Constructs a Vault class using the root path obtained from getVaultLocation()
     * @throws InternalRepositoryException
     */
    public Vault() throws InternalRepositoryException {
        this(getVaultLocation(), DEFAULT_HOST, new FuidToUrlVaultMappingStrategy());
    }

    /**
     * Constructs a Vault class using the given root path
     * @throws InternalRepositoryException
     */
    public Vault(String root) throws InternalRepositoryException {
        this(root, DEFAULT_HOST, new FuidToUrlVaultMappingStrategy());
    }

    /**
     * Constructs a Vault class using the given root path, host and mapping strategy
     * @throws InternalRepositoryException
     */
    public Vault(String root, String host, VaultMappingStrategy mapper) throws InternalRepositoryException {
        // An existing root must be a readable, writable directory; a missing root is created along
        // with its parents, and failure to create it aborts construction.
        this.root = root;
        this.host = host;
        this.mapper = mapper;

        File rootFile = new File(this.root);

        if (rootFile.exists()) {
            if (!rootFile.isDirectory()) {
                throw new InternalRepositoryException("The root of this vault is not a directory \"" + this.root + "\".");
            }
            if (!rootFile.canRead()) {
                throw new InternalRepositoryException("Unable to read from the root directory of this vault \"" + this.root + "\".");
            }
            if (!rootFile.canWrite()) {
                throw new InternalRepositoryException("Unable to write to the root directory of this vault \"" + this.root + "\".");
            }
        } else {
            if (false == rootFile.mkdirs()) {
                throw new InternalRepositoryException("Unable to create directory tree up to the root of this vault \"" + this.root + "\".");
            }
        }
    }

    /**
     * <p>
     * Prepares file space for uploads, creating the parent directories and an empty file for each fuid.
     * </p>
     * @param fileSpecs An array of maps, that must contain: fuid (String with a UUID)
     * @return
     *      Map is keyed to the fuid of each file, and will return the URL to upload the file to.
     * @throws InvalidUuidException
     * @throws RequiredParameterNotFoundException
     */
    public Map prepareUploads(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, InternalRepositoryException {

        // A null array is rejected; an empty array returns an empty map.
        if (fileSpecs == null) {
            throw new RequiredParameterNotFoundException();
        }

        Map<String, String> returnMap = new HashMap<String, String>();
        String fuid;
        String filepath;
        for (int i = 0; i < fileSpecs.length; i++) {
            // The first bad spec aborts the whole call; files already prepared for earlier specs
            // are left on disk.
            if (fileSpecs[i] == null) {
                throw new RequiredParameterNotFoundException();
            }
            if (!fileSpecs[i].containsKey("fuid")) {
                throw new RequiredParameterNotFoundException();
            }

            fuid = (String) fileSpecs[i].get("fuid");

            if (!UUID.isValidUUID(fuid)) {
                throw new InvalidUuidException();
            }

            filepath = fuidToFilePath(fuid);

            // ensure that file, and all parent directories are created:
            File file = new File(filepath);

            // create parent directories if needed:
            file.getParentFile().mkdirs();

            // allocate the underlying file
            try {
                // createNewFile leaves an existing file untouched, so preparing the same fuid
                // again does not truncate data already uploaded.
                file.createNewFile();
            } catch (IOException e) {
                throw new InternalRepositoryException("File could not be created");
            }


            // Duplicate fuids in the input collapse to one map entry.
            returnMap.put(fuid, fuidToURL(fuid));
        }

        return returnMap;

    }

    /**
     * <p>For the array of fuids that have been uploaded, find
     * out if we received what was expected, and return the results.</p>
     * <p>Mis-matched file sizes or SHA-1 checksums are reported via the return map rather than by exceptions.</p>
     * @param fileSpecs An array of maps, that must contain: fuid (String with a UUID), size (Integer), SHA1 (byte array of the SHA1 signature)
     * @return
     *      Map is keyed to the fuid of each file, set to "true" if all is considered good with the file
     * @throws InvalidUuidException
     * @throws RequiredParameterNotFoundException
     * @throws UnknownFileException
     */
    public Map verifyUploads(Map[] fileSpecs, boolean strictAssetChecking) throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException {

        if (fileSpecs == null) {
            throw new RequiredParameterNotFoundException();
        }

        Map<String, Boolean> returnMaps = new HashMap<String, Boolean>();
        String fuid;
        String filepath;
        // Strict mode needs fuid, size and SHA1 present and non-null; otherwise only a fuid and
        // the file's existence are checked.
        if (strictAssetChecking) {
            for (int i = 0; i < fileSpecs.length; i++) {

                if (fileSpecs[i] == null || !fileSpecs[i].containsKey("fuid") || !fileSpecs[i].containsKey("size") || !fileSpecs[i].containsKey("SHA1")) {
                    throw new RequiredParameterNotFoundException();
                }

                if (fileSpecs[i].get("fuid") == null || fileSpecs[i].get("size") == null || fileSpecs[i].get("SHA1") == null) {
                    throw new RequiredParameterNotFoundException();
                }

                fuid = (String) fileSpecs[i].get("fuid");
                if (!UUID.isValidUUID(fuid)) {
                    throw new InvalidUuidException();
                }

                filepath = fuidToFilePath(fuid);

                File file = new File(filepath);

                // A missing file aborts the whole call instead of yielding a false entry.
                if (!file.exists()) {
                    throw new UnknownFileException();
                }

                // all needed information should be available, verify the file...
                boolean goodFile = true;

                // Sizes are compared first so a short or long upload is rejected without hashing
                // it.
                int filesize = (int) file.length();
                // "size" must be an Integer and "SHA1" a byte array; other types fail on the
                // casts.
                if (filesize != ((Integer) fileSpecs[i].get("size")).intValue()) {
                    goodFile = false;
                    CoreServiceLog.error("Sizes didn't match");
                    CoreServiceLog.error("Our size: "+filesize);
                    CoreServiceLog.error("Their size: "+((Integer) fileSpecs[i].get("size")).intValue());
                }

                if (goodFile) {
                    byte[] signature = calculateSignature(file);
                    byte[] inputSig = (byte[]) fileSpecs[i].get("SHA1");
                    // Both digests are rendered through UUID.fromByteArray and compared ignoring
                    // case, so the caller supplies raw digest bytes rather than hex text.
                    String sigHex = UUID.fromByteArray(signature);
                    String inputSigHex = UUID.fromByteArray(inputSig);

                    if (!sigHex.equalsIgnoreCase(inputSigHex)) {
                        goodFile = false;
                    }

                }

                returnMaps.put(fuid, goodFile);
            }
        } else {
            for (int i = 0; i < fileSpecs.length; i++) {

                if (fileSpecs[i] == null || !fileSpecs[i].containsKey("fuid")) {
                    throw new RequiredParameterNotFoundException();
                }

                fuid = (String) fileSpecs[i].get("fuid");
                // Unlike strict mode, a null fuid here is reported as InvalidUuidException, not
                // RequiredParameterNotFoundException.
                if (fuid == null || !UUID.isValidUUID(fuid)) {
                    throw new InvalidUuidException();
                }

                filepath = fuidToFilePath(fuid);

                File file = new File(filepath);

                if (!file.exists()) {
                    throw new UnknownFileException();
                }

                // Any existing file counts as good, including the empty file prepareUploads
                // created before anything was uploaded.
                returnMaps.put(fuid, true);
            }
        }

        // done
        return returnMaps;
    }

    /**
     * <p>Delete uploaded files prior to verification.</p>
     * @param fileSpecs Maps that must contain: "fuid" String together with a UUID.
     * @throws InvalidUuidException
     * @throws RequiredParameterNotFoundException
     * @throws UnknownFileException
     */
    public void abortUploads(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException {
        // Missing files are logged rather than thrown, and the per-fuid result map is discarded.
        deleteFiles(fileSpecs);
    }

    /**
     * <p>
     * Given an array of file specs, delete those files.
     * </p>
     * @param fileSpecs Maps that must contain: "fuid" String together with a UUID.
     * <p/><B>RETURNS</B><BR/>
     * A map of fuid to boolean which is true if file was actually deleted, false otherwise.
     * @throws InvalidUuidException
     * @throws RequiredParameterNotFoundException
     */
    public Map deleteFiles(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException {

        if (fileSpecs == null) {
            throw new RequiredParameterNotFoundException();
        }

        Map<String, Boolean> returnMap = new HashMap<String, Boolean>();
        for (int i = 0; i < fileSpecs.length; i++) {

            // A bad spec aborts the call; files removed for earlier specs stay removed.
            if (fileSpecs[i] == null || !fileSpecs[i].containsKey("fuid") || fileSpecs[i].get("fuid") == null) {
                throw new RequiredParameterNotFoundException();
            }

            String fuid = (String) fileSpecs[i].get("fuid");

            if (!UUID.isValidUUID(fuid)) {
                throw new InvalidUuidException();
            }

            boolean deleted = false;
            String filepath = fuidToFilePath(fuid);

            File file = new File(filepath);
            // Only the file itself is removed; its fuid-prefixed parent directories are left in
            // place.
            if (file.exists()) {
                deleted = file.delete();
            } else {
                CoreServiceLog.error("Vault: file for fuid: " + fuid + " not found during delete.");
            }

            returnMap.put(fuid, deleted);
        }

        // done
        return returnMap;
    }

    /**
     * Indicates if the vault directory is empty.
     * @return Boolean indicating whether or not the vault directory is empty
     */
    public boolean isEmpty() {
        File root = new File(this.root);
        // A root holding only directories, or no root at all, counts as empty.
        return isEmpty(root);
    }

    private boolean isEmpty(File dir) {

        // listFiles returns null for a missing path or a non-directory, which is treated as empty.
        File files[] = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    return false;
                }
                if (!isEmpty(f)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletes the contents of the vault directory, keeping the directory itself.
     * @return Boolean indicating whether or not the action successful
     */
    public boolean empty() {
        File root = new File(this.root);
        // false keeps the root directory itself so the vault stays usable.
        return deleteDir(root, false);
    }

    /**
     * <p>
     * Returns the servlet URLs needed to download assets.
     * </p>
     * @param fileSpecs Map that must contain at least: "fuid" String together with a UUID
     * @return {Map} of download URLs, with fuid as a key.
     * @throws InvalidUuidException
     * @throws RequiredParameterNotFoundException
     * @throws UnknownFileException
     */
    public Map getDownloadURLs(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException {

        if (fileSpecs == null) {
            throw new RequiredParameterNotFoundException();
        }

        Map<String, String> returnMap = new HashMap<String, String>();
        for (int i = 0; i < fileSpecs.length; i++) {

            if (fileSpecs[i] == null || !fileSpecs[i].containsKey("fuid") || fileSpecs[i].get("fuid") == null) {
                throw new RequiredParameterNotFoundException();
            }

            String fuid = (String) fileSpecs[i].get("fuid");

            if (!UUID.isValidUUID(fuid)) {
                throw new InvalidUuidException();
            }

            String filepath = fuidToFilePath(fuid);

            File file = new File(filepath);

            // Every requested fuid appears in the result; a missing file yields "" instead of an
            // exception.
            if (!file.exists()) {
                // ensure it's in the map, but as a zero length string
                returnMap.put(fuid, "");
            } else {
                returnMap.put(fuid, fuidToURL(fuid));
            }
        }

        // done
        return returnMap;
    }

    /**
     * Returns the name of this repository
     * @return
     */
    public String getRepositoryName() {
        return "Vault";
    }

    /**
     * Get a list of all fuids stored in the repository, i.e. all files under the root whose name is a valid UUID.
     * @param sorted Indicates whether or not the fuids should be sorted in the returned set
     * @return The set of fuids
     * @throws InternalRepositoryException
     */
    public Set<String> enumerateFuids(boolean sorted) throws InternalRepositoryException {

        File rootDir = new File(this.root);

        // Only files whose names are valid UUIDs are counted, so stray files under the root are
        // ignored.
        return enumerateVaultDirectory(rootDir, sorted);
    }

    /**
     * Add a file to the repository
     * @param fuid Unique hex id associated with file
     * @param overwriteExistingFile Boolean flag telling the repository if a file that already exists with
     * the given fuid needs to be overwritten with the given file.
     * @param is Open input stream for file to add
     * @throws InternalRepositoryException
     * @throws InvalidUuidException
     */
    public void addFile(String fuid, boolean overwriteExistingFile, InputStream is) throws InternalRepositoryException, InvalidUuidException {

        if (fuid == null) {
            throw new IllegalArgumentException("fuid parameter cannot be null");
        }

        if (is == null) {
            throw new IllegalArgumentException("is parameter cannot be null");
        }

        // fuidToFilePath asks the mapper, and FuidToUrlVaultMappingStrategy rejects an invalid
        // fuid there with InvalidUuidException.
        File file = new File(fuidToFilePath(fuid));

        // Without overwrite an existing file aborts the add; with overwrite, FileOutputStream
        // truncates the old content before copying.
        if (!overwriteExistingFile) {
            if (file.exists()) {
                throw new InvalidUuidException("A file with the given FUID already exists in the vault: " + file.getAbsolutePath());
            }
        }

        // create parent directories if needed:
        file.getParentFile().mkdirs();

        // allocate the underlying file
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new InternalRepositoryException("File could not be created", e);
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            // IOUtils.copy does not close the input stream; the caller still owns it.
            IOUtils.copy(is, fos);

        } catch (FileNotFoundException e) {
            throw new InternalRepositoryException("File could not be found", e);
        } catch (IOException e) {
            throw new InternalRepositoryException("Could not copy data from input stream to file", e);
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new InternalRepositoryException("Could not close FileOutputStream", e);
                }
            }
        }
    }

    /**
     * Retrieve a file from the repository
     * @param fuid Unique hex id associated with file to retrieve
     * @return Open input stream for file with given fuid. It is the responsibility of the client
     * of this method to close the input stream.
     * @throws InternalRepositoryException
     * @throws InvalidUuidException if the file is not found
     */
    public InputStream getFile(String fuid) throws InternalRepositoryException, InvalidUuidException {

        if (fuid == null) {
            throw new IllegalArgumentException("fuid parameter cannot be null");
        }

        // A missing file is reported as InvalidUuidException; the caller must close the returned
        // stream.
        File file = new File(fuidToFilePath(fuid));
        FileInputStream is = null;

        try {
            is = new FileInputStream(file);
            return is;
        } catch (FileNotFoundException e) {
            throw new InvalidUuidException("Requested FUID does not exist");
        }
    }

    /**
     * Retrieve requested information about a file.
     * @param fuid Unique hex id associated with file to retrieve
     * @param attr Attribute to retrieve
     * @return String value attribute or null if the attribute is unrecognized.
     * @throws InternalRepositoryException
     * @throws InvalidUuidException
     */
    public String getFileInfo(String fuid, RepositoryFileAttribute attr) throws InternalRepositoryException, InvalidUuidException {

        if (fuid == null) {
            throw new IllegalArgumentException("fuid parameter cannot be null");
        }

        File file = new File(fuidToFilePath(fuid));

        // A null attr throws NullPointerException from the enum switch.
        switch (attr) {
            case FILE_SIZE: {
                // File.length returns 0 for a missing file, so this yields "0" rather than an
                // error.
                return Long.toString(file.length());
            }
            case FILE_SHA1: {
                byte[] byteSig = calculateSignature(file);
                // calculateSignature returns null when the file cannot be read.
                return UUID.fromByteArray(byteSig);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Helper method to compute the signature for an existing file.
     * @param file
     * @return byte[]
     */
    public static byte[] calculateSignature(File file) {

        try {
            // Any failure, such as a missing file or a read error, makes this return null.
            MessageDigest sha = MessageDigest.getInstance("sha-1");

            FileInputStream is = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);

            int filesize = (int) file.length();
            // Reads in chunks of 1 << 14 = 16384 bytes, hashing only as many bytes as
            // file.length() reported before reading began.
            byte[] chunk = new byte[(1 << 14)], signature;
            int consume;

            while (filesize > 0) {
                consume = chunk.length;
                if (consume > filesize) {
                    consume = filesize;
                }

                bis.read(chunk, 0, consume);
                sha.update(chunk, 0, consume);

                filesize -= consume;
            }

            bis.close();
            signature = sha.digest();

            return signature;
        } catch (Exception e) {
            // may return null if the file cannot be read
            return null;
        }

    }

    /**
     * Helper method to compute the signature for a byte array.
     * @param data
     * @return byte[]
     */
    public static byte[] calculateSignature(byte[] data) {

        MessageDigest sha;
        byte[] signature;

        try {
            // SHA-1 is a standard MessageDigest algorithm, so the null return is not expected in
            // practice.
            sha = MessageDigest.getInstance("sha-1");
        } catch (Exception e1) {
            // really shouldn't happen
            return null;
        }

        sha.update(data);

        signature = sha.digest();

        return signature;
    }

    /**
     * Sets the host used when building servlet URLs.
     * @param host
     */
    public void setHost(String host) {

        this.host = host;
    }

    /**
     * Converts a fuid to it's absolute path in terms of our file system.
     * @param fuid We expect a validated UUID
     * @return The full path, including the root.
     */
    public String fuidToFilePath(String fuid) throws InvalidUuidException {
        // With root "/vault", the default depth of 4 and separator "/", fuid "abcd1234..." becomes
        // "/vault/a/b/c/d/abcd1234...".
        return this.root + File.separator + this.mapper.UrlForFuid(fuid);
    }

    /**
     * Converts an fuid to a URL that will lead to that objects location within the servlet.
     * @param fuid
     * @return
     */
    public String fuidToURL(String fuid) throws InvalidUuidException {

        if (!UUID.isValidUUID(fuid)) {
            throw new InvalidUuidException();
        }

        return "http://" + this.host + SERVLET_STEM + "?fuid=" + fuid;
    }

    /**
     * Gets a platform dependent location for the file vault
     * @return The vault location
     */
    public static String getVaultLocation() {

        String vaultLocation;
        PreferencesManager preferences = new PreferencesManager();
        vaultLocation = preferences.getDefaultPreference(VAULT_LOCATION_PREFERENCE_KEY);

        // The stored preference wins; only when it is absent is a location chosen from os.name.
        if (null == vaultLocation) {
            String osName = System.getProperty("os.name");

            if (osName.contains("Win")) {
                vaultLocation = "/Program Files/SampleVendor/BoilerplateServer/data/vault";
            } else if (osName.contains("Mac")) {
                vaultLocation = "/Applications/SampleVendor/BoilerplateServer/data/vault";
            } else {
                vaultLocation = "/vault";
            }
        }

        return vaultLocation;
    }

    /**
     * Sets the location for the file vault as a default preference; a null location removes it.
     * @param location The vault location
     */
    public static void setVaultLocation(String location) {

        PreferencesManager preferences = new PreferencesManager();

        // Removing the preference makes getVaultLocation fall back to the os.name default.
        if (null == location) {
            preferences.removeDefaultPreference(VAULT_LOCATION_PREFERENCE_KEY);
        } else {
            preferences.addDefaultPreference(VAULT_LOCATION_PREFERENCE_KEY, location);
        }
    }

    /**
     * Enumerate the contents of the vault directory
     * @param dir
     * @param sorted Indicates whether or not the fuids should be sorted in the returned set
     * @return The set of fuids, empty if the directory does not exist
     * @throws InternalRepositoryException
     */
    private Set<String> enumerateVaultDirectory(File dir, boolean sorted) throws InternalRepositoryException {

        Set<String> returnSet = null;

        if (sorted) {
            returnSet = new TreeSet<String>();
        } else {
            returnSet = new HashSet<String>();
        }

        // A missing directory yields an empty set; an existing non-directory throws.
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new InternalRepositoryException("File passed to enumerateVaultDirectory is not a directory (" + dir.getPath() + ").");
            }

            File[] files = dir.listFiles();

            // Each level builds its own set of the same kind, so the sorted choice holds after
            // merging.
            for (File file : files) {

                if (file.isDirectory()) {
                    // if directory, recurse:
                    returnSet.addAll(enumerateVaultDirectory(file, sorted));
                } else if (file.isFile()) {
                    String fileName = file.getName();

                    // for leaf nodes, peg to a UUID;
                    if (UUID.isValidUUID(fileName)) {
                        // add it
                        returnSet.add(fileName);
                    }
                }

                // ignore anything else (sym links, etc...)...

            }
        }

        return returnSet;
    }

    /**
     * Delete all the contents of a directory
     * @param dir
     * @param deleteRoot Indicates if the root directory should be deleted
     * @return
     */
    public static boolean deleteDir(File dir, boolean deleteRoot) {

        // Deletes depth-first and stops at the first failure, leaving any remaining entries in
        // place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String f : children) {
                boolean success = deleteDir(new File(dir, f), true);
                if (!success) {
                    return false;
                }
            }
        }

        boolean ret = true;
        if (deleteRoot) {
            // For a plain file with deleteRoot true, only the file itself is deleted.
            ret = dir.delete();
        }
        return ret;
    }
}
