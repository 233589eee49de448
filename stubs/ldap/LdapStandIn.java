// Stand-in for a directory server (Active Directory / Open Directory), not the product's code:
// UnboundID's in-memory LDAP server on 127.0.0.1, serving an LDIF file. Run with Java's
// single-file launcher:
//   java -cp ~/.m2/repository/com/unboundid/unboundid-ldapsdk/6.0.11/unboundid-ldapsdk-6.0.11.jar \
//     stubs/ldap/LdapStandIn.java PORT stubs/ldap/sample.ldif

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

public class LdapStandIn
{
	public static void main(String[] args) throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=com");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0]), null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, args[1]);
		server.startListening();
		System.out.println("Directory stand-in at ldap://127.0.0.1:" + server.getListenPort() + "/ (Ctrl-C stops it)");
	}
}
