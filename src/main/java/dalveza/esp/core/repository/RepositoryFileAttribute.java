package dalveza.esp.core.repository;

/**
 * The file information a repository reports.
 */
public enum RepositoryFileAttribute
{
	FILE_SIZE, FILE_SHA1
}
