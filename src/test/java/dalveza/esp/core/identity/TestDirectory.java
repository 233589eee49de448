package dalveza.esp.core.identity;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * Starts the directory stand-in in-process: UnboundID's in-memory server with
 * stubs/ldap/sample.ldif on a free loopback port.
 */
public class TestDirectory
{
	/**
	 * Starts a new server; its URL is ldap://127.0.0.1:PORT with PORT its getListenPort().
	 */
	public static InMemoryDirectoryServer start() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=com");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "stubs/ldap/sample.ldif");
		server.startListening();
		return server;
	}
}
