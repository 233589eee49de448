/*
 * Holds the string names used to query LDAP directories, both Active Directory and Open Directory,
 * and to configure JNDI LDAP contexts, plus user attribute definition names built at class load.
 * The static block fetches a CanonicalNamesIF through ProductImplLookup into canonicalNames_. The
 * user entity definition name comes from it, and six attribute names append fixed suffixes to that
 * name. The string-literal constants are compile-time constants that javac inlines, so reading
 * them does not load this class. Reading USER_ENTITY_DEF, the derived names or DEFAULT_ROLE_NAME
 * does trigger the lookup.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.db.persistor.CanonicalNamesIF;
import dalveza.esp.util.ProductImplLookup;

public class IdentityConstants
  {

  // Error messages
  public static final String EXCEPTION_UNKNOWNIDENTITYSERVICE = "UnknownIdentityService";

  // LDAP attribute constants
  public static final String LDAPATTR_DISTINGUISHEDNAME = "distinguishedName";
  public static final String LDAPATTR_CN = "cn";
  public static final String LDAPATTR_OBJECTCLASS = "objectClass";

  public static final String LDAPATTR_NAME = "name";
  public static final String LDAPATTR_MAIL = "mail";
  public static final String LDAPATTR_AD_ACCOUNTNAME = "sAMAccountName";
  public static final String LDAPATTR_MEMBEROF = "memberOf";
  public static final String LDAPATTR_MEMBER = "member";
  public static final String LDAPATTR_USERPRINCIPALNAME = "userPrincipalName";
  public static final String LDAPATTR_GROUPTYPE = "groupType";
  public static final String LDAPATTR_UID = "uid";
  public static final String LDAPATTR_APPLEGUID = "apple-generateduid";
  public static final String LDAPATTR_MEMBERUID = "memberUid";
  public static final String LDAPATTR_APPLEMEMBERGUID = "apple-group-memberguid";
  public static final String LDAPATTR_APPLENESTEDGROUP = "apple-group-nestedgroup";
  public static final String LDAPATTR_APPLE_GROUP_NAME = "apple-group-realname";
  public static final String LDAPATTR_AUTHAUTHORITY = "authAuthority";
  public static final String LDAPATTR_APPLEMAILATTRIBUTE = "apple-user-mailattribute";

  public static final String LDAPATTR_AD_GUID = "objectGUID";
  /**
   * Holds the same value as LDAPATTR_APPLEGUID. It is still a constant expression, so it is
   * inlined like the literals.
   */
  public static final String LDAPATTR_OD_GUID = LDAPATTR_APPLEGUID;

  /**
   * Holds the same value as LDAPATTR_MEMBER. Both names resolve to the one attribute.
   */
  public static final String LDAPATTR_AD_GROUPMEMBERDN = "member";
  public static final String LDAPATTR_OD_GROUPMEMBERUUID = LDAPATTR_APPLEMEMBERGUID;

  /**
   * Holds the same value as LDAPATTR_MEMBEROF.
   */
  public static final String LDAPATTR_AD_MEMBEROF = "memberOf";
  
  // Root DSE / server attributes
  public static final String LDAPATTR_NAMINGCONTEXTS = "namingContexts";  // Both AD and OD
  public static final String LDAPATTR_DEFAULTNAMINGCONTEXT = "defaultNamingContext";  // AD only
  public static final String LDAPATTR_LDAPSERVICENAME = "ldapServiceName"; // AD only
  public static final String LDAPATTR_KRB5NAME = "krbName";  // OD only
  public static final String LDAPATTR_SUPPORTEDSASLMECHANISMS = "supportedSASLMechanisms";  // Both AD and OD
  /**
   * Differs from LDAPATTR_DNSHOSTNAME_AD only in letter case.
   */
  public static final String LDAPATTR_DNSHOSTNAME_OD = "dNSHostName";  // OD only
  public static final String LDAPATTR_DNSHOSTNAME_AD = "dnsHostName";  // AD only
  
  public static final String LDAPATTR_AD_CURRENTTIME = "currentTime";
  public static final String LDAPATTR_AD_WHENCHANGED = "whenChanged";
  public static final String LDAPATTR_OD_MODIFYTIMESTAMP = "modifyTimestamp";
  
  public static final String LDAPATTR_AD_USERACCOUNTCONTROL = "userAccountControl";

  // LDAP object class constants
  public static final String LDAP_OBJECTCLASS_USER = "user";
  public static final String LDAP_OBJECTCLASS_PERSON = "person";
  public static final String LDAP_OBJECTCLASS_COMPUTER = "computer";
  public static final String LDAP_OBJECTCLASS_GROUP = "group";
  public static final String LDAP_OBJECTCLASS_POSIXGROUP = "posixGroup";
  public static final String LDAP_OBJECTCLASS_ORGANIZATIONALUNIT = "organizationalUnit";

  public static final String USER_EMAIL_ATTR_DEF = "esp.user.email";
  public static final String USER_SHORTNAME_ATTR_DEF = "esp.user.shortname";
  public static final String USER_FULLNAME_ATTR_DEF = "esp.user.fullname";

  /**
   * Set once by the static block below and read only while USER_ENTITY_DEF is initialized.
   */
  private static CanonicalNamesIF canonicalNames_ = null;

  /**
   * Static initializers run in source order, so this block must stay above USER_ENTITY_DEF, which
   * reads canonicalNames_. An exception here fails the class initialization with it as the cause.
   */
  static
    {
    try 
      {
      // A ClassCastException from this cast is a RuntimeException, so the catch wraps it too. A
      // null result is not caught here; it surfaces when USER_ENTITY_DEF calls
      // getCanonicalUserDefname.
      canonicalNames_ = (CanonicalNamesIF)
        ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.CANONICAL_DEF_NAMES);
      }
    catch (Exception e) 
      {
      throw new ExceptionInInitializerError(e);
      }
    }

  // Suffixes appended to the user entity definition name
  public static final String USER_IDENTSVCUUID_ATTR_SUFFIX = ".identSvcUuid";
  public static final String USER_LDAPSOURCEDN_ATTR_SUFFIX = ".ldapSourceDN";
  public static final String USER_LDAPSOURCEUID_ATTR_SUFFIX = ".ldapSourceUid";
  public static final String USER_FROMLDAP_ATTR_SUFFIX = ".fromLdap";
  public static final String USER_USESSSO_ATTR_SUFFIX = ".usesSSO";
  public static final String USER_SSOPRINCIPAL_ATTR_SUFFIX = ".ssoPrincipal";

  // Product specific attribute definition names
  public static final String USER_ENTITY_DEF = canonicalNames_.getCanonicalUserDefname();
  public static final String USER_IDENTSVCUUID_ATTR_DEF = USER_ENTITY_DEF + USER_IDENTSVCUUID_ATTR_SUFFIX;
  public static final String USER_LDAPSOURCEDN_ATTR_DEF = USER_ENTITY_DEF + USER_LDAPSOURCEDN_ATTR_SUFFIX;
  public static final String USER_LDAPSOURCEUID_ATTR_DEF = USER_ENTITY_DEF + USER_LDAPSOURCEUID_ATTR_SUFFIX;
  public static final String USER_FROMLDAP_ATTR_DEF = USER_ENTITY_DEF + USER_FROMLDAP_ATTR_SUFFIX;
  public static final String USER_USESSSO_ATTR_DEF = USER_ENTITY_DEF + USER_USESSSO_ATTR_SUFFIX;
  public static final String USER_SSOPRINCIPAL_ATTR_DEF = USER_ENTITY_DEF + USER_SSOPRINCIPAL_ATTR_SUFFIX;

  /**
   * Typed Object, so it is not a compile-time constant. Any read of it initializes this class and
   * runs the lookup.
   */
  public static final Object DEFAULT_ROLE_NAME = "Regular User";

  // LDAP service types
  public static final String LDAP_SERVICETYPE_ACTIVEDIRECTORY = "ActiveDirectory";
  public static final String LDAP_SERVICETYPE_OPENDIRECTORY = "OpenDirectory";

  // LDAP auth types
  public static final String LDAP_AUTHTYPE_SIMPLE = "simple";
  /**
   * Like DIGEST-MD5 on the next line, this is a SASL mechanism name, comparable with values read
   * from LDAPATTR_SUPPORTEDSASLMECHANISMS.
   */
  public static final String LDAP_AUTHTYPE_CRAM_MD5 = "CRAM-MD5";
  public static final String LDAP_AUTHTYPE_DIGEST_MD5 = "DIGEST-MD5";

  // JNDI LDAP constants
  public static final String JNDI_LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
  /**
   * Value for the java.naming.referral property.
   */
  public static final String JNDI_LDAP_REFERRAL_FOLLOW = "follow";
  /**
   * Value for the java.naming.security.protocol property.
   */
  public static final String JNDI_LDAP_PROTOCOL_SSL = "ssl";
  /**
   * The next two constants are environment property keys, not values.
   */
  public static final String JNDI_LDAP_ENV_SOCKET_FACTORY = "java.naming.ldap.factory.socket";
  public static final String JNDI_LDAP_ENV_SASL_REALM = "java.naming.security.sasl.realm";
  }
