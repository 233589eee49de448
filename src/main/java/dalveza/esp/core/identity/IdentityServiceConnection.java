package dalveza.esp.core.identity;

import dalveza.esp.core.util.CoreServiceLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * IdentityServiceConnection
 * 
 * This object provides connection functionality for authentication and directory search using
 * LDAP for ActiveDirectory Server and OpenDirectory Server. It allows anonymous connect, bind and unbind for APIs.
 * Using an instance of IdentityServiceDescription provides the connection parameters.
 * 
 * @see dalveza.esp.core.identity.IdentityServiceDescription
 * @see javax.naming.directory.DirContext
 */

public class IdentityServiceConnection implements IdentityServiceConnectionIF {

    IdentityServiceDescription      desc;

    private LdapContext             context;

    private static final String     MATCH_ANY_OBJECT = "(objectClass=*)";

    public void setContext(LdapContext context) {
        this.context = context;
    }

    public LdapContext getContext() throws NamingException {
        return this.context;
    }

    public IdentityServiceConnection(IdentityServiceDescription service) {
        desc = service;
    }

    public IdentityServiceDescription getDesc() {
        return desc;
    }

    public boolean isActiveDirectory() {
        return desc.isServiceTypeActiveDirectory();
    }

    public boolean isOpenDirectory() {
        return desc.isServiceTypeOpenDirectory();
    }

    public void anonymousConnect() throws Exception {
        connectAs(null, null);
    }

    public void connect() throws Exception {
        connectAs(desc.getLoginDN(), desc.getCredential());
    }

    public void connectAs(String principal, String credential) throws Exception {

        if (isConnected()) {
            disconnect();
        }

        boolean md5connectionSuccess = false;
        try {
            if (desc.isServiceTypeActiveDirectory()) {
                connectDigestMd5As(principal, credential);
                md5connectionSuccess = isConnected();
            } else if (desc.isServiceTypeOpenDirectory()) {
                connectCramMd5As(principal, credential);
                md5connectionSuccess = isConnected();
            }
        } catch (Exception md5ex) {
            // fall back to simple authentication below
        }

        if (!md5connectionSuccess) {

            disconnect();
            Hashtable<String, String> env = makeConnectionHashtable();
            context = new InitialLdapContext(env, null);

            bindConnection(principal, credential, "simple", null);
        }

    }

    public void connectCramMd5As(String principal, String credential) throws Exception {

        Hashtable<String, String> env = makeConnectionHashtable();
        context = new InitialLdapContext(env, null);

        bindConnection(principal, credential, "CRAM-MD5", null);
    }

    public void connectDigestMd5As(String principal, String credential) throws Exception {

        Hashtable<String, String> env = makeConnectionHashtable();
        context = new InitialLdapContext(env, null);

        bindConnection(principal, credential, "DIGEST-MD5", getDesc().getKerberosRealm());
    }

    public Hashtable<String, String> makeConnectionHashtable() {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.REFERRAL, "follow");
        env.put(Context.PROVIDER_URL, desc.getLdapURL());
        env.put("java.naming.ldap.attributes.binary", "objectGUID");
        if (desc.useLdaps) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put("java.naming.ldap.factory.socket", CertificateAcceptor.class.getName());
        }
        return env;
    }

    private void bindConnection(String principal, String credential, String authMethod, String saslRealm)
            throws Exception {

        if (null == context) {
            throw new IllegalArgumentException("Cannot bind LDAP context before it is connected!");
        }

        context.removeFromEnvironment(Context.SECURITY_AUTHENTICATION);
        context.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
        context.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
        context.removeFromEnvironment("java.naming.security.sasl.realm");

        if (null != principal && principal.length() > 0) {
            context.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
        }
        if (null != credential && credential.length() > 0) {
            context.addToEnvironment(Context.SECURITY_CREDENTIALS, credential);
        }
        if (null != authMethod && authMethod.length() > 0) {
            context.addToEnvironment(Context.SECURITY_AUTHENTICATION, authMethod); // simple, cram-md5, digest-md5
        }
        if (null != saslRealm && saslRealm.length() > 0) {
            context.addToEnvironment("java.naming.security.sasl.realm", saslRealm);
        }

        context.reconnect(context.getConnectControls());

    }

    public boolean isConnected() {
        return (null != context);
    }

    public void disconnect() throws Exception {
        if (null != context) {
            context.close();
            context = null;
        }
    }

    public NamingEnumeration<SearchResult> search(String searchBaseDN, String searchFilter, String[] restrictAttrs,
            Integer searchScope) throws Exception {

        NamingEnumeration<SearchResult> results = null;
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(searchScope);
        constraints.setReturningAttributes(restrictAttrs); // null to return all

        try {
            results = context.search(searchBaseDN, searchFilter, constraints);
        } catch (SizeLimitExceededException slee) {
            CoreServiceLog.error("ERROR - LDAP search threw SizeLimitExceededException", slee);
        } catch (InvalidNameException ne) {
            CoreServiceLog.error("ERROR - LDAP search threw InvalidNameException", ne);
        }

        return results;
    }

    public NamingEnumeration<SearchResult> fetchByDN(String dn, String[] restrictAttrs, Integer searchScope)
            throws Exception {
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(searchScope);
        constraints.setReturningAttributes(restrictAttrs); // null to return all

        NamingEnumeration<SearchResult> results = null;
        try {
            results = context.search(dn, MATCH_ANY_OBJECT, constraints);
        } catch (NameNotFoundException nnfe) {
            results = null;
        } catch (InvalidNameException ne) {
            CoreServiceLog.error("ERROR - LDAP search threw InvalidNameException", ne);
            results = null;
        }
        return results;
    }

    private static final String[] LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY = { "namingContexts", "defaultNamingContext",
            "ldapServiceName", "krbName", "supportedSASLMechanisms", "dNSHostName" , "dnsHostName"};
    private static final String   FIRST_DC_MATCHER                       = "dc=";

    /**
     * Returns the first top-level DC= value of the RootDSE attribute <it>namingContexts</it>,
     * used as the "top-most" search base for AD/LDAP.
     * 
     * @return String e.g. DC=example,DC=com, or an empty string if none was found
     * @throws Exception
     */
    public String queryActiveDirectoryLDAPForDefaultSearchBase() throws Exception {
        String defaultSearchBase = "";

        NamingEnumeration<SearchResult> results = search("", MATCH_ANY_OBJECT, LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY,
                SearchControls.OBJECT_SCOPE);
        if (null != results && defaultSearchBase.length() == 0) {
            if (results.hasMoreElements()) {
                SearchResult jndiResult = results.next();
                if (null != jndiResult) {
                    Attributes jndiAttrs = jndiResult.getAttributes();
                    Attribute jndiAttr = jndiAttrs.get(LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY[0]);
                    if (null != jndiAttr) {
                        // get first instance of a naming context that is the top-level
                        // ... this does not include CN=Users or other subContainers; just top-level DN
                        for (int index = 0; index < jndiAttr.size(); index++) {
                            String namingContext = (String) jndiAttr.get(index);
                            if ((null != namingContext)
                                    && namingContext.toLowerCase().startsWith(FIRST_DC_MATCHER)) {
                                defaultSearchBase = namingContext;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return defaultSearchBase;

    }

    /**
     * Collects the RootDSE attribute values, keyed by attribute id.
     * 
     * @return map of attribute id to its values
     * @throws Exception
     */
    public Map<String, Collection<String>> queryForRootDSEAttributes() throws Exception {
        Map<String, Collection<String>> rootDseAttrMap = new HashMap<String, Collection<String>>();

        NamingEnumeration<SearchResult> jndiResults = search("", MATCH_ANY_OBJECT,
                LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY, SearchControls.OBJECT_SCOPE);

        if (null != jndiResults) {
            if (jndiResults.hasMoreElements()) {

                SearchResult jndiResult = jndiResults.next();
                while (null != jndiResult) {
                    Attributes jndiAttrs = jndiResult.getAttributes();
                    NamingEnumeration<String> jndiAttrIds = jndiAttrs.getIDs();

                    if (null != jndiAttrIds) {
                        if (jndiAttrIds.hasMoreElements()) {

                            String attrId = jndiAttrIds.next();
                            while (null != attrId) { // finish thru attrIds
                                Attribute jndiAttr = jndiAttrs.get(attrId);
                                if (null != jndiAttr) {
                                    Collection<String> valueCollection = rootDseAttrMap.get(attrId);
                                    if (null == valueCollection) { // new entry
                                        valueCollection = new HashSet<String>();
                                        rootDseAttrMap.put(attrId, valueCollection);
                                    }

                                    for (int index = 0; index < jndiAttr.size(); index++) {
                                        valueCollection.add((String) jndiAttr.get(index));
                                    }
                                }

                                if (jndiAttrIds.hasMore()) {
                                    attrId = jndiAttrIds.next();
                                } else {
                                    attrId = null;
                                }
                            } // eo attr loop
                        }
                    }

                    if (jndiResults.hasMore()) {
                        jndiResult = jndiResults.next();
                    } else {
                        jndiResult = null;
                    }
                } // eo rootDSE object search
            }
        }

        return rootDseAttrMap;
    }

    public String resolveOpenDirectoryUserDN(String uid) throws Exception {
        String fqUserDN = null;

        Map<String, Collection<String>> rootDSE = queryForRootDSEAttributes();
        Collection<String> rootDSEValues = null;

        // we always need the top-level search base (from namingContexts) ... so the first value will do.
        // The namingContexts attribute is not the "DN" per se ... but a DC= base.
        String defaultSearchBase = "";
        rootDSEValues = rootDSE.get("namingContexts");
        if (rootDSEValues != null && rootDSEValues.size() > 0) {
            defaultSearchBase = rootDSEValues.iterator().next();
        }

        StringBuffer strUserFilter = new StringBuffer();

        strUserFilter.append("(&(objectClass=person)(uid=");
        strUserFilter.append(escapeLdapFilterValue(uid));
        strUserFilter.append("))");
        final String[] userAttrs = { "distinguishedName" };
        NamingEnumeration<SearchResult> jndiResults = search(defaultSearchBase, strUserFilter.toString(), userAttrs,
                SearchControls.SUBTREE_SCOPE);
        if (null != jndiResults) {
            while (jndiResults.hasMoreElements()) {
                SearchResult jndiResult = jndiResults.next();
                fqUserDN = jndiResult.getNameInNamespace();
                if (null != fqUserDN && fqUserDN.length() > 0) {
                    break;
                }
            }
        }

        return fqUserDN;
    }

    // escapes the LDAP filter special characters (RFC 4515) in a value; null stays null
    private static String escapeLdapFilterValue(String value) {
        if (null == value) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\u0000':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Returns the RootDSE attribute <it>currentTime</it> if it is available.
     * 
     * @return String the value for current ldap server time, or null
     * @throws Exception
     */
    public String queryForActiveDirectoryCurrentTime() throws Exception {
        NamingEnumeration<SearchResult> results = search("", MATCH_ANY_OBJECT, new String[] { "currentTime" },
                SearchControls.OBJECT_SCOPE);
        if (null != results) {
            if (results.hasMoreElements()) {
                SearchResult jndiResult = results.next();
                if (null != jndiResult) {
                    Attributes jndiAttrs = jndiResult.getAttributes();
                    Attribute jndiAttr = jndiAttrs.get("currentTime");
                    if (null != jndiAttr) {
                        return (String) jndiAttr.get(0);
                    }
                }
            }
        }

        return null;
    }
}
