/*
 * Maps a validated UUID to a relative path nested under single-character directories taken from
 * its leading characters, and recovers the UUID from such a path by taking the text after the last
 * separator.
 */
package dalveza.esp.core.repository;

import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.util.UUID;

import java.io.File;

public class FuidToUrlVaultMappingStrategy implements VaultMappingStrategy {

    private final static int DEFAULT_DEPTH = 4;
    private int depth;		// How many single-character directory levels to put above the file.

    public FuidToUrlVaultMappingStrategy() {
        this.depth = DEFAULT_DEPTH;
    }

    public FuidToUrlVaultMappingStrategy(int depth) {
        this.depth = depth;
    }

    public String UrlForFuid(String fuid) throws InvalidUuidException {
        if ((null == fuid) || !UUID.isValidUUID(fuid)) {
            throw new InvalidUuidException();
        }

        StringBuffer path = new StringBuffer();

        // With depth 4 and fuid "ab12...", this yields a/b/1/2/ab12... on a slash-separated
        // system.
        for (int i = 0; i < this.depth; i++) {
            path.append(fuid.substring(i, i + 1));
            path.append(File.separator);
        }

        path.append(fuid);

        return path.toString();
    }

    public String FuidForUrl(String url) {

        // With no separator, index is -1, so the whole string is returned.
        int index = url.lastIndexOf(File.separator);

        String filename = url.substring(index + 1);
        return filename;
    }
}
