package dalveza.esp.core.identity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The socket factory that JNDI uses for ldaps connections to an identity service
 * (IdentityConstants.JNDI_LDAP_ENV_SOCKET_FACTORY). Its SSL sockets accept any server
 * certificate, so self-signed directory servers can be reached; the server is not authenticated.
 */
public class CertificateAcceptor extends SocketFactory
{
	private final SSLSocketFactory sslSocketFactory;

	/**
	 * Returns a new factory; JNDI calls this by reflection.
	 */
	public static SocketFactory getDefault()
	{
		return new CertificateAcceptor();
	}

	/**
	 * Creates a factory whose SSL context trusts every certificate.
	 */
	public CertificateAcceptor()
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new AcceptAllTrustManager() }, null);
			sslSocketFactory = context.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Cannot set up the SSL context", e);
		}
	}

	/**
	 * Returns an unconnected SSL socket.
	 */
	@Override
	public Socket createSocket() throws IOException
	{
		return sslSocketFactory.createSocket();
	}

	/**
	 * Returns an SSL socket connected to host:port.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return sslSocketFactory.createSocket(host, port);
	}

	/**
	 * Returns an SSL socket connected to host:port from the local address and port.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return sslSocketFactory.createSocket(host, port, localHost, localPort);
	}

	/**
	 * Returns an SSL socket connected to host:port.
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return sslSocketFactory.createSocket(host, port);
	}

	/**
	 * Returns an SSL socket connected to address:port from the local address and port.
	 */
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return sslSocketFactory.createSocket(address, port, localAddress, localPort);
	}

	// Accepts every certificate chain. Being an X509ExtendedTrustManager, it is not wrapped with
	// the JDK's host name check either.
	private static class AcceptAllTrustManager extends X509ExtendedTrustManager
	{
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
		{
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
		{
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
