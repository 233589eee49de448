package dalveza.esp.core.identity;

import dalveza.esp.util.ISO8601;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers that read directory query result items.
 */
public class IdentityUtils
{
	private static final String DC_PREFIX = "dc=";
	private static final int AD_ACCOUNTDISABLE_FLAG = 0x0002;
	private static final String OD_DISABLED_USER_TAG = ";DisabledUser;";

	// LDAP generalized time: yyyyMMddHHmmss, an optional fraction, then Z or an offset (+hh[mm])
	private static final Pattern GENERALIZED_TIME =
		Pattern.compile("^(\\d{14})(?:[.,]\\d+)?(Z|[+-]\\d{2}(?:\\d{2})?)?$");
	private static final DateTimeFormatter GENERALIZED_TIME_DIGITS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/**
	 * Returns the DC= tail of a DN, e.g. DC=example,DC=com for CN=Bob,OU=Staff,DC=example,DC=com;
	 * null when the DN is null or has no DC= part.
	 */
	public static String extractSearchBaseFromDN(String dn)
	{
		if (null == dn)
		{
			return null;
		}

		int rdnStart = 0;
		boolean escaped = false;
		for (int index = 0; index <= dn.length(); index++)
		{
			if (index == dn.length() || (!escaped && dn.charAt(index) == ','))
			{
				String rdn = dn.substring(rdnStart, index).trim();
				if (rdn.toLowerCase().startsWith(DC_PREFIX))
				{
					return dn.substring(rdnStart).trim();
				}
				rdnStart = index + 1;
				escaped = false;
			}
			else
			{
				escaped = !escaped && dn.charAt(index) == '\\';
			}
		}

		return null;
	}

	/**
	 * Returns true for a disabled directory user: Active Directory sets the ACCOUNTDISABLE bit (2)
	 * of userAccountControl, Open Directory puts ";DisabledUser;" in an authAuthority value.
	 */
	public static boolean isUserDisabled(IdentityServiceQueryResultItem item)
	{
		String accountControl = item.getAttributeValue(IdentityConstants.LDAPATTR_AD_USERACCOUNTCONTROL);
		if (null != accountControl && accountControl.trim().length() > 0)
		{
			if ((Long.parseLong(accountControl.trim()) & AD_ACCOUNTDISABLE_FLAG) != 0)
			{
				return true;
			}
		}

		Collection<String> authAuthorities = item.getValuesForAttributeName(IdentityConstants.LDAPATTR_AUTHAUTHORITY);
		for (String authAuthority : authAuthorities)
		{
			if (null != authAuthority && authAuthority.contains(OD_DISABLED_USER_TAG))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the short name of a directory user: sAMAccountName, else uid; null when it has
	 * neither.
	 */
	public static String getLdapUserItemShortName(IdentityServiceQueryResultItem item)
	{
		String shortName = item.getAttributeValue(IdentityConstants.LDAPATTR_AD_ACCOUNTNAME);
		if (null == shortName)
		{
			shortName = item.getAttributeValue(IdentityConstants.LDAPATTR_UID);
		}
		return shortName;
	}

	/**
	 * Returns the name of a directory group: for Active Directory its name, else its cn; for Open
	 * Directory its apple-group-realname, else its cn.
	 */
	public static String getLdapGroupItemName(IdentityServiceQueryResultItem item, IdentityServiceDescription desc)
	{
		String groupName = null;
		if (desc.isServiceTypeActiveDirectory())
		{
			groupName = item.getAttributeValue(IdentityConstants.LDAPATTR_NAME);
		}
		else
		{
			groupName = item.getAttributeValue(IdentityConstants.LDAPATTR_APPLE_GROUP_NAME);
		}
		if (null == groupName)
		{
			groupName = item.getAttributeValue(IdentityConstants.LDAPATTR_CN);
		}
		return groupName;
	}

	/**
	 * Returns the modification time of a directory object (whenChanged, else modifyTimestamp) as
	 * ISO 8601 text; null when it has neither or the value is no LDAP generalized time. A time
	 * without a zone is taken as UTC.
	 */
	public static String getLdapObjectModDateAttrAsISO8601String(IdentityServiceQueryResultItem item)
	{
		String modDate = item.getAttributeValue(IdentityConstants.LDAPATTR_AD_WHENCHANGED);
		if (null == modDate)
		{
			modDate = item.getAttributeValue(IdentityConstants.LDAPATTR_OD_MODIFYTIMESTAMP);
		}
		if (null == modDate)
		{
			return null;
		}

		Matcher matcher = GENERALIZED_TIME.matcher(modDate.trim());
		if (!matcher.matches())
		{
			return null;
		}

		ZoneOffset offset = ZoneOffset.UTC;
		String zone = matcher.group(2);
		if (null != zone && !zone.equals("Z"))
		{
			offset = ZoneOffset.of(zone.length() == 3 ? zone : zone.substring(0, 3) + ":" + zone.substring(3));
		}

		LocalDateTime localTime = LocalDateTime.parse(matcher.group(1), GENERALIZED_TIME_DIGITS);
		return ISO8601.dateToString(Date.from(localTime.toInstant(offset)));
	}
}
