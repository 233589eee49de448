package dalveza.esp.core.repository;

import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.dto.RepositoryInfo;

/**
 * Hands out the server's file repository: the one Vault at the vault.home location.
 */
public class RepositoryFactoryOutlet
{
	private static final String VAULT_TYPE = "esp.repository.type.vault";

	private static Vault vault;

	private static String host;

	/**
	 * Describes every repository of the server.
	 */
	public static RepositoryInfo[] getAllRepositories()
	{
		RepositoryInfo info = new RepositoryInfo();
		info.setDisplayName("Vault");
		info.setType(VAULT_TYPE);
		info.setDirectory(Vault.getVaultLocation());
		return new RepositoryInfo[] { info };
	}

	/**
	 * Returns the repository the info describes, made again when its location has changed;
	 * IllegalStateException when its directory cannot be used.
	 */
	public static synchronized RepositoryIF getRepositoryInstance(RepositoryInfo info)
	{
		if (vault == null || !vault.root.equals(info.getDirectory()))
		{
			try
			{
				vault = new Vault(info.getDirectory());
				if (host != null)
				{
					vault.setHost(host);
				}
			}
			catch (InternalRepositoryException e)
			{
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return vault;
	}

	/**
	 * Returns the server's repository, the first that getAllRepositories describes.
	 */
	public static RepositoryIF getServerRepository()
	{
		return getRepositoryInstance(getAllRepositories()[0]);
	}

	/**
	 * Sets the host of the URLs the repository hands out, kept when it is made again.
	 */
	public static synchronized void setHost(String host)
	{
		RepositoryFactoryOutlet.host = host;
		if (vault != null)
		{
			vault.setHost(host);
		}
	}
}
