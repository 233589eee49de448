package dalveza.esp.core.identity;

import dalveza.esp.dto.DTO;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Describes an identity service (an Active Directory or Open Directory server reached over LDAP)
 * and the account used to connect to it.
 */
public class IdentityServiceDescription extends DTO
{
	private static final long serialVersionUID = 1L;

	private String uuid;
	private String name;
	private String serviceType;
	private String ldapURL;
	/**
	 * Read directly by IdentityServiceConnection when it builds the connection environment.
	 */
	boolean useLdaps;
	private String loginDN;
	private String credential;
	private String kerberosRealm;
	private String defaultSearchBase;
	private boolean deleteMissingUsersOnUpdate;

	/**
	 * Creates an empty description.
	 */
	public IdentityServiceDescription()
	{
	}

	/**
	 * Returns the uuid of the service.
	 */
	public String getUuid()
	{
		return uuid;
	}

	/**
	 * Sets the uuid of the service.
	 */
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * Returns the display name of the service.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the display name of the service.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the service type, IdentityConstants.LDAP_SERVICETYPE_ACTIVEDIRECTORY or
	 * LDAP_SERVICETYPE_OPENDIRECTORY.
	 */
	public String getServiceType()
	{
		return serviceType;
	}

	/**
	 * Sets the service type.
	 */
	public void setServiceType(String serviceType)
	{
		this.serviceType = serviceType;
	}

	/**
	 * Returns the LDAP URL of the server, e.g. ldap://host:389.
	 */
	public String getLdapURL()
	{
		return ldapURL;
	}

	/**
	 * Sets the LDAP URL of the server.
	 */
	public void setLdapURL(String ldapURL)
	{
		this.ldapURL = ldapURL;
	}

	/**
	 * Returns true when the connection uses SSL (ldaps).
	 */
	public boolean isUseLdaps()
	{
		return useLdaps;
	}

	/**
	 * Sets whether the connection uses SSL (ldaps).
	 */
	public void setUseLdaps(boolean useLdaps)
	{
		this.useLdaps = useLdaps;
	}

	/**
	 * Returns the DN used to bind to the server.
	 */
	public String getLoginDN()
	{
		return loginDN;
	}

	/**
	 * Sets the DN used to bind to the server.
	 */
	public void setLoginDN(String loginDN)
	{
		this.loginDN = loginDN;
	}

	/**
	 * Returns the password of the login DN.
	 */
	public String getCredential()
	{
		return credential;
	}

	/**
	 * Sets the password of the login DN.
	 */
	public void setCredential(String credential)
	{
		this.credential = credential;
	}

	/**
	 * Returns the Kerberos (SASL) realm.
	 */
	public String getKerberosRealm()
	{
		return kerberosRealm;
	}

	/**
	 * Sets the Kerberos (SASL) realm.
	 */
	public void setKerberosRealm(String kerberosRealm)
	{
		this.kerberosRealm = kerberosRealm;
	}

	/**
	 * Returns the search base used when no other is known, e.g. DC=example,DC=com.
	 */
	public String getDefaultSearchBase()
	{
		return defaultSearchBase;
	}

	/**
	 * Sets the default search base.
	 */
	public void setDefaultSearchBase(String defaultSearchBase)
	{
		this.defaultSearchBase = defaultSearchBase;
	}

	/**
	 * Returns true when a sync deletes the ESP users whose directory entry has gone.
	 */
	public boolean isDeleteMissingUsersOnUpdate()
	{
		return deleteMissingUsersOnUpdate;
	}

	/**
	 * Sets whether a sync deletes the ESP users whose directory entry has gone.
	 */
	public void setDeleteMissingUsersOnUpdate(boolean deleteMissingUsersOnUpdate)
	{
		this.deleteMissingUsersOnUpdate = deleteMissingUsersOnUpdate;
	}

	/**
	 * Returns true when the service type is Active Directory.
	 */
	@XmlTransient
	public boolean isServiceTypeActiveDirectory()
	{
		return IdentityConstants.LDAP_SERVICETYPE_ACTIVEDIRECTORY.equals(serviceType);
	}

	/**
	 * Returns true when the service type is Open Directory.
	 */
	@XmlTransient
	public boolean isServiceTypeOpenDirectory()
	{
		return IdentityConstants.LDAP_SERVICETYPE_OPENDIRECTORY.equals(serviceType);
	}
}
